/*
 * Runs one item action for a slot when a popup entry is clicked: action 0 sends a drop, 1 wears
 * the item and 2 uses it, each through owner.net with the slot index as given. The owner's slot
 * popup is closed afterwards.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ContextMenuListener extends ClickListener {
    final int action;
    final int slotIndex;
    final GameHud owner;

    ContextMenuListener(GameHud owner, int action, int slotIndex) {
        this.owner = owner;
        this.action = action;
        this.slotIndex = slotIndex;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        try {
            // Any other action value sends nothing.
            switch (action) {
                case 0:
                    owner.net.sendDrop(slotIndex);
                    break;
                case 1:
                    owner.net.wearItem(slotIndex);
                    break;
                case 2:
                    owner.net.sendUseItem(slotIndex);
                    break;
            }
        } catch (Exception e) {
            Gdx.app.error("GameUI", "ContextMenu action " + action, e);
        }
        // Reached after a successful send, a logged failure or an unknown action, so every click
        // closes the popup.
        owner.closeSlotPopup();
    }
}
