/*
 * Handles a left click on a depot slot by asking the server to move that slot's item into the
 * first empty hotbar slot, or by showing a translated notice when none is free. Depot positions
 * are sent one-based, so slotIndex 0 goes out as position 1.
 */
package dorvabex.game.ui;

import app.ui.Assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class DepotTakeListener extends ClickListener {
    final int slotIndex;
    final GameHud owner;

    DepotTakeListener(GameHud owner, int slotIndex) {
        this.owner = owner;
        this.slotIndex = slotIndex;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (event.getButton() != 0) return;

        // A locked slot sends a take request with target 0 and stops there, whatever item it
        // holds.
        if (owner.slotLocked[slotIndex]) {
            try {
                owner.net.requestTakeDepotItem(slotIndex + 1, 0);
            } catch (Exception e) {
                Gdx.app.error("Depot", "openMarket", e);
            }
            return;
        }

        final int itemId = owner.depotItems[slotIndex];
        if (itemId == 0) return;

        final int freeSlot = owner.firstEmptyHotbarSlot();
        // A result of 0 from firstEmptyHotbarSlot means no free slot.
        if (freeSlot == 0) {
            final String lang = owner.player.getLanguage();
            owner.net.showSign(Assets.translate(lang, "id_no_free_backpack_position_found"));
            return;
        }

        try {
            owner.net.requestTakeDepotItem(slotIndex + 1, freeSlot);
        } catch (Exception e) {
            Gdx.app.error("Depot", "RequestTakeDepotItem", e);
        }
    }
}
