/*
 * Runs a close action when Escape or the platform Back key reaches the actor. It consumes that key
 * even when no action is set, so the key stops here either way.
 */
package dorvabex.game.dialog;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Listener para tecla de retorno/fechamento em diálogos.
 */
class BackKeyListener extends InputListener {
    BackKeyListener(Runnable action) {
        this.action = action;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        boolean isBack = keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK;
        if (isBack) {
            if (action != null) {
                action.run();
            }
            return true;
        }
        return false;
    }

    final Runnable action;
}
