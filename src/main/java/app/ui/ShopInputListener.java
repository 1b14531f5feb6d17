/*
 * Key handler for the outfit shop: escape or back calls leave() and returns true to mark the key
 * handled, while any other key returns false so it passes on.
 */
package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/** The back or escape key leaves the outfit shop. */
class ShopInputListener extends InputListener {
    final OutfitShop shop;

    ShopInputListener(OutfitShop shop) {
        this.shop = shop;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        if (keycode != Input.Keys.ESCAPE && keycode != Input.Keys.BACK) return false;
        shop.leave();
        return true;
    }
}
