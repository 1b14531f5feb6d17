package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** The outfit shop's close button: leaves the shop. */
class CloseClickListener2 extends ClickListener {
    final OutfitShop shop;

    CloseClickListener2(OutfitShop shop) {
        this.shop = shop;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        shop.leave();
    }
}
