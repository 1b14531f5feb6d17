/*
 * Runs the given action on each completed click, and a null action makes clicks do nothing. Press,
 * drag and release behaviour is ClickListener's own.
 */
package dorvabex.game.dialog;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Listener para clique que executa um Runnable.
 */
class RunnableClickListener extends ClickListener {
    RunnableClickListener(Runnable action) {
        this.action = action;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (action != null) {
            action.run();
        }
    }

    final Runnable action;
}
