package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** A tap on a modal's dimmed backdrop ends it: the outfit shop is left, the NPC talk is ended. */
class BackdropClickListener extends ClickListener {
    final OutfitShop shop;
    final NpcDialog dialog;

    BackdropClickListener(OutfitShop shop) {
        this.shop = shop;
        this.dialog = null;
    }

    BackdropClickListener(NpcDialog dialog) {
        this.shop = null;
        this.dialog = dialog;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (shop != null) shop.leave();
        else dialog.fireEnd();
    }
}
