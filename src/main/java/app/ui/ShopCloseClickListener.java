/*
 * Click handler that calls leave() on its OutfitShop whenever the actor it is attached to is
 * clicked.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** The outfit shop's close button: leaves the shop. */
class ShopCloseClickListener extends ClickListener {
    final OutfitShop shop;

    ShopCloseClickListener(OutfitShop shop) {
        this.shop = shop;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        shop.leave();
    }
}
