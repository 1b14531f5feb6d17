/*
 * Drop target on a numbered slot. It accepts a depot item only when this slot is empty and the
 * payload names a usable depot slot. A drop then sends requestTakeDepotItem through owner.net. The
 * payload may be a bare Integer or a DepotDragData, and either way its number is a 1-based depot
 * slot.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Payload;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Source;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Target;

/**
 * DnD Target para retirar itens do depósito.
 */
class DepotDropTarget extends Target {
    DepotDropTarget(GameHud owner, Actor actor, int slot) {
        super(actor);
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public boolean drag(Source source, Payload payload, float x, float y, int pointer) {
        // Nothing is accepted unless isTouchBlocked() returns true, the same condition the drag
        // sources check.
        if (!owner.isTouchBlocked()) return false;
        boolean emptySlot = owner.slotItems[slot - 1] == 0;
        boolean hasFromDepot = false;
        if (payload != null) {
            Object obj = payload.getObject();
            Integer item = null;
            if (obj instanceof Integer) item = (Integer) obj;
            else if (obj instanceof DepotDragData dd) {
                // A DepotDragData not marked as coming from the depot is refused at once, whatever
                // its slot number.
                if (!dd.fromDepot) return false;
                item = dd.slot;
            }
            // The source must be in 1..depotButtons.length, not locked, and hold an item.
            hasFromDepot = item != null && item >= 1 && item <= owner.depotButtons.length && !owner.slotLocked[item - 1] && owner.depotItems[item - 1] != 0;
        }
        // Both conditions must hold. An empty slot with an unusable source is refused, and so is a
        // valid source over a filled slot.
        return emptySlot && hasFromDepot;
    }

    @Override
    public void drop(Source source, Payload payload, float x, float y, int pointer) {
        if (payload == null) return;
        Object obj = payload.getObject();
        int item = 0;
        if (obj instanceof Integer) item = (Integer) obj;
        else if (obj instanceof DepotDragData) item = ((DepotDragData) obj).slot;
        else return;
        // Exceptions from sending are logged under Depot/DnD and not rethrown, so the drag still
        // ends normally.
        try { owner.net.requestTakeDepotItem(item, slot); }
        catch (Exception ex) { Gdx.app.error("Depot/DnD", "RequestTakeDepotItem falhou", ex); }
    }

    final GameHud owner;
    final int slot;
}
