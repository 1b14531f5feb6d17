package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Goes back from the brew dialog to the shelves.
 */
class BackClickListener extends ClickListener {
    final RecipePanel panel;
    BackClickListener(RecipePanel panel) { this.panel = panel; }
    @Override
    public void clicked(InputEvent e, float x, float y) {
        panel.listener.onBack();
    }
}
