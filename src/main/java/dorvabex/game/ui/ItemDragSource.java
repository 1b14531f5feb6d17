/*
 * Starts a drag from a depot slot only when the owner reports touch as blocked, the slot is not
 * locked and it holds an item. In every other case dragStart returns null and no drag begins. The
 * payload carries a DepotDragData for this page. The drag actor is the item's first animation
 * frame at its native size, or the owner's fallback drawable sized to one tile.
 */
package dorvabex.game.ui;

import app.ui.Assets;
import app.ui.ItemSprite;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

class ItemDragSource extends DragAndDrop.Source {
    final int slotIndex;
    final int pageIndex;
    final GameHud owner;

    ItemDragSource(GameHud owner, Actor actor, int slotIndex, int pageIndex) {
        super(actor);
        this.owner = owner;
        this.slotIndex = slotIndex;
        this.pageIndex = pageIndex;
    }

    @Override
    public DragAndDrop.Payload dragStart(InputEvent event, float x, float y, int pointer) {
        if (!owner.isTouchBlocked()) return null;
        if (owner.slotLocked != null && owner.slotLocked[slotIndex]) return null;
        // depotItems holds the item id per slot here, and 0 means the slot is empty, so nothing
        // is dragged.
        final int itemId = owner.depotItems != null ? owner.depotItems[slotIndex] : 0;
        if (itemId == 0) return null;

        final DragAndDrop.Payload payload = new DragAndDrop.Payload();
        payload.setObject(new DepotDragData(true, pageIndex));

        final float slot = owner.player.getTileSize();
        final ItemSprite sprite = Assets.itemLoader.getItem(itemId);
        final TextureRegion frame0 = sprite != null ? sprite.getFrame(0f) : null;
        final float iconW = frame0 != null ? frame0.getRegionWidth() : slot;
        final float iconH = frame0 != null ? frame0.getRegionHeight() : slot;
        final Image image = new Image(frame0 != null ? new TextureRegionDrawable(frame0) : owner.fallbackDrawable);
        image.setScaling(Scaling.none);
        image.setSize(iconW, iconH);
        payload.setDragActor(image);
        // The offset keeps the icon where it sat, centred in the slot, relative to the grab point:
        // with tile 32, icon 24 and a grab at x 10 the offset is -(10 - 4) = -6, so the icon's
        // left edge stays 4 px into the slot.
        owner.dragAndDrop.setDragActorPosition(-(x - (slot - iconW) * 0.5f), -(y - (slot - iconH) * 0.5f));
        return payload;
    }
}
