/*
 * Drop target on a depot cell. It accepts only DepotDragData payloads not marked fromDepot, and
 * only while the cell is unlocked and empty. A drop then sends requestStoreDepotItem with the
 * dragged slot and this target's index. slotIndex is the 0-based array index used for the checks,
 * while targetIndex is the value sent.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Payload;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Source;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Target;

/**
 * DnD Target para guardar itens no depósito.
 */
class DepotStoreDropTarget extends Target {
    DepotStoreDropTarget(GameHud owner, Actor actor, int slotIndex, int targetIndex) {
        super(actor);
        this.owner = owner;
        this.slotIndex = slotIndex;
        this.targetIndex = targetIndex;
    }

    @Override
    public boolean drag(Source source, Payload payload, float x, float y, int pointer) {
        if (!owner.isTouchBlocked()) return false;
        if (payload == null || !(payload.getObject() instanceof DepotDragData)) return false;
        DepotDragData data = (DepotDragData) payload.getObject();
        if (data.fromDepot) return false;
        // A null lock array counts as unlocked. A null item array counts as not empty, so
        // nothing is accepted.
        boolean locked = owner.slotLocked != null && owner.slotLocked[slotIndex];
        boolean emptySlot = owner.depotItems != null && owner.depotItems[slotIndex] == 0;
        return !locked && emptySlot;
    }

    @Override
    public void drop(Source source, Payload payload, float x, float y, int pointer) {
        // DragAndDrop calls drop only after drag() accepted the payload, and drag() accepted only
        // DepotDragData.
        DepotDragData data = (DepotDragData) payload.getObject();
        // Send errors are logged under Depot/DnD rather than rethrown.
        try { owner.net.requestStoreDepotItem(data.slot, targetIndex); }
        catch (Exception ex) { Gdx.app.error("Depot/DnD", "RequestStoreDepotItem falhou", ex); }
    }

    final GameHud owner;
    final int slotIndex;
    final int targetIndex;
}
