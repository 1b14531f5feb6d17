/*
 * Drag source for a numbered slot's item. dragStart checks that touch is blocked and that the slot
 * holds an item. It then returns a payload carrying a DepotDragData for the slot, with an unscaled
 * image of the item's first frame as the drag actor. It leaves the owner's dragging flag alone.
 */
package dorvabex.game.ui;

import app.ui.Assets;
import app.ui.ItemSprite;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Payload;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Source;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

/**
 * DnD Source para itens do depósito.
 */
class DepotItemDragSource extends Source {
    DepotItemDragSource(GameHud owner, Actor actor, int slot) {
        super(actor);
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public Payload dragStart(InputEvent evt, float dragX, float dragY, int pointer) {
        if (!owner.isTouchBlocked()) return null;
        // slot is 1-based, and an item id of 0 means the slot is empty, so no drag begins.
        int itemId = owner.slotItems[slot - 1];
        if (itemId == 0) return null;
        Payload payload = new Payload();
        payload.setObject(new DepotDragData(false, slot));

        float tile = owner.player.getTileSize();
        ItemSprite dragSprite = Assets.itemLoader.getItem(itemId);
        // The frame at time 0 is used. With no sprite or frame, the image falls back to
        // owner.fallbackDrawable at one tile size.
        TextureRegion dragFrame = dragSprite != null ? dragSprite.getFrame(0f) : null;
        float dragW = dragFrame != null ? dragFrame.getRegionWidth() : tile;
        float dragH = dragFrame != null ? dragFrame.getRegionHeight() : tile;
        Drawable dim = dragFrame != null ? new TextureRegionDrawable(dragFrame) : owner.fallbackDrawable;

        Image dragImg = new Image(dim);
        dragImg.setScaling(Scaling.none);
        dragImg.setSize(dragW, dragH);
        payload.setDragActor(dragImg);
        // Shifts the drag image so it sits centred in a tile under the grab point. With a tile of
        // 32 and a 32x32 frame, the offset is simply -dragX, -dragY.
        owner.dragAndDrop.setDragActorPosition(-(dragX - (tile - dragW) * 0.5f), -(dragY - (tile - dragH) * 0.5f));
        return payload;
    }

    final GameHud owner;
    final int slot;
}
