/*
 * Passes a click on the close control to the onClose callback of the panel's listener.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Closes the recipe panel.
 */
class CloseClickListener extends ClickListener {
    final RecipePanel panel;
    CloseClickListener(RecipePanel panel) { this.panel = panel; }
    @Override
    public void clicked(InputEvent e, float x, float y) {
        // Only the callback runs here; this listener does not hide the panel itself.
        panel.listener.onClose();
    }
}
