/*
 * On click, stores its tier as the panel's selected filter and rebuilds the whole shelf view, so
 * the tile highlights, counts and grid all follow the new filter.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class TierClickListener extends ClickListener {
    final int tier;
    final RecipePanel panel;
    TierClickListener(RecipePanel panel, int tier) { this.panel = panel; this.tier = tier; }
    @Override
    public void clicked(InputEvent e, float x, float y) {
        panel.selectedTier = tier;
        panel.rebuild();
    }
}
