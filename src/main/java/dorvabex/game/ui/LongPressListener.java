/*
 * Handles taps, right clicks and long presses on a hotbar or depot slot. A left press schedules a
 * 0.7-second action on the target actor that marks the press as long and runs longPressItem;
 * moving more than 20 px or releasing cancels it. When the owner reports touch blocked, presses
 * skip the timer and a click stores a filled slot into the depot; otherwise a click uses or takes
 * the item. Slot indices start at 1 for the hotbar and at 101 for the depot.
 */
package dorvabex.game.ui;

import app.ui.Assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class LongPressListener extends ClickListener {
    private final int slotIndex;
    private final boolean fromDepot;
    private final Actor target;
    private Action longPressAction;
    /**
     * Set only when the timer fires, and reset on each left press so the next click is handled
     * again.
     */
    private boolean longPressed = false;
    private final Vector2 pressPoint = new Vector2();
    final GameHud owner;

    public LongPressListener(GameHud owner, int slotIndex, boolean fromDepot, Actor target) {
        this.owner = owner;
        this.slotIndex = slotIndex;
        this.fromDepot = fromDepot;
        this.target = target;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (button == 0) longPressed = false;
        if (owner.isTouchBlocked()) return super.touchDown(event, x, y, pointer, button);
        if (owner.slotPopup != null) {
            // Close popup; swallow the click to prevent the slot underneath from activating
            owner.closeSlotPopup();
            return true;
        }
        // A right press acts as an immediate long press; returning true without calling super
        // means no click follows it.
        if (button == 1) {
            longPressItem();
            return true;
        }
        if (button == 0) {
            pressPoint.set(x, y);
            // Removing any earlier pending action leaves a single timer per press.
            if (longPressAction != null) target.removeAction(longPressAction);
            longPressAction = Actions.sequence(
                Actions.delay(0.7f),
                Actions.run(() -> {
                    longPressed = true;
                    longPressItem();
                })
            );
            target.addAction(longPressAction);
        }
        return super.touchDown(event, x, y, pointer, button);
    }

    @Override
    public void touchDragged(InputEvent event, float x, float y, int pointer) {
        if (longPressAction != null && !longPressed) {
            float dist = Vector2.dst(pressPoint.x, pressPoint.y, x, y);
            // Drift is measured from the press point in local coordinates, and once the timer has
            // fired, movement no longer matters.
            if (dist > 20f) {
                target.removeAction(longPressAction);
                longPressAction = null;
            }
        }
        super.touchDragged(event, x, y, pointer);
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        if (longPressAction != null) {
            target.removeAction(longPressAction);
            longPressAction = null;
        }
        super.touchUp(event, x, y, pointer, button);
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        // Blocks the release that ends a long press, and any click while a popup is open,
        // including one just opened by longPressItem.
        if (longPressed) return;
        if (owner.slotPopup != null) return;
        if (event.getButton() == 1) return;
        if (owner.isTouchBlocked()) {
            storeItem(event);
        } else {
            useItem();
        }
    }

    private void useItem() {
        // Hotbar slot 1 maps to slotItems[0] and depot slot 101 maps to depotItems[0].
        if (isSlotFilled(fromDepot ? slotIndex - 101 : slotIndex - 1)) {
            try {
                owner.net.sendUseItem(slotIndex);
            } catch (Exception e) {
                Gdx.app.error("GameUI", "UseItem: " + slotIndex, e);
            }
        } else {
            // An empty hotbar slot sends a take request only when the owner reports slots usable;
            // an empty depot slot always sends one.
            if (fromDepot || owner.isSlotUsable()) {
                try {
                    owner.net.requestTake(slotIndex);
                } catch (Exception e) {
                    Gdx.app.error("GameUI", "RequestTake: " + slotIndex, e);
                }
            }
        }
    }

    private void longPressItem() {
        // The slot's bottom-left corner in stage coordinates is passed on to useHotbarSlot or
        // showTakePopup.
        Vector2 slotPos = target.localToStageCoordinates(new Vector2(0, 0));
        if (isSlotFilled(fromDepot ? slotIndex - 101 : slotIndex - 1)) {
            owner.useHotbarSlot(slotIndex, slotPos.x, slotPos.y);
        } else {
            if (fromDepot) {
                try {
                    owner.net.requestTake(slotIndex);
                } catch (Exception e) {
                    Gdx.app.error("GameUI", "RequestTake: " + slotIndex, e);
                }
            } else {
                if (owner.isSlotUsable()) owner.showTakePopup(slotIndex, slotPos.x, slotPos.y);
            }
        }
    }

    private void storeItem(InputEvent event) {
        if (owner.inputLocked) return;
        if (event.getButton() != 0) return;
        if (isSlotFilled(fromDepot ? slotIndex - 101 : slotIndex - 1)) {
            // A result of 0 from firstFreeSlot means there is no free depot position, so a
            // translated notice is shown instead of a request.
            int freeSlot = owner.firstFreeSlot();
            if (freeSlot != 0) {
                try {
                    // The raw slot index is sent here, not the array index that isSlotFilled uses.
                    owner.net.requestStoreDepotItem(slotIndex, freeSlot);
                } catch (Exception e) {
                    Gdx.app.error("Depot", "Store fail", e);
                }
            } else {
                String lang = owner.player.getLanguage();
                owner.net.showSign(Assets.translate(lang, "id_no_free_depot_position_found"));
            }
        }
    }

    private boolean isSlotFilled(int slot) {
        if (fromDepot) {
            // Indices outside the array count as empty instead of throwing.
            return slot >= 0 && slot < owner.depotItems.length && owner.depotItems[slot] != 0;
        }
        return slot >= 0 && slot < owner.slotItems.length && owner.slotItems[slot] != 0;
    }
}
