/*
 * Passes a click on the brew control to the onBrew callback of the panel's listener.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Brews the recipe shown in the brew dialog.
 */
class BrewClickListener extends ClickListener {
    final RecipePanel panel;
    BrewClickListener(RecipePanel panel) { this.panel = panel; }
    @Override
    public void clicked(InputEvent e, float x, float y) {
        // The listener is read from the panel at each click, not stored when this is built.
        panel.listener.onBrew();
    }
}
