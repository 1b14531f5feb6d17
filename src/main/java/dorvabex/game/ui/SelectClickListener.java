/*
 * Forwards a click on a recipe tile to the panel's PanelListener as onSelect, passing the index
 * into the arrays given to showShelves.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class SelectClickListener extends ClickListener {
    final int index;
    final RecipePanel panel;
    SelectClickListener(RecipePanel panel, int index) { this.panel = panel; this.index = index; }
    @Override
    public void clicked(InputEvent e, float x, float y) {
        panel.listener.onSelect(index);
    }
}
