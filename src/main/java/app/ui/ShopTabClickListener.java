/*
 * Click listener for an OutfitShop tab: each completed click runs the stored Runnable, and does
 * nothing when that Runnable is null.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ShopTabClickListener extends ClickListener {
    final Runnable action;
    final OutfitShop owner;

    ShopTabClickListener(OutfitShop owner, Runnable on) {
        this.owner = owner;
        this.action = on;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (action != null) {
            action.run();
        }
    }
}
