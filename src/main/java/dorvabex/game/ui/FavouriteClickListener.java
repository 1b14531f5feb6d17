/*
 * Passes a click on the favourite control to the onFavourite callback of the panel's listener.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Toggles the shown recipe as a favourite.
 */
class FavouriteClickListener extends ClickListener {
    final RecipePanel panel;
    FavouriteClickListener(RecipePanel panel) { this.panel = panel; }
    @Override
    public void clicked(InputEvent e, float x, float y) {
        // The listener is read from the panel at each click, not stored when this is built.
        panel.listener.onFavourite();
    }
}
