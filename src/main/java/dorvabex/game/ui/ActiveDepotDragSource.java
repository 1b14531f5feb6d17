/*
 * Drag source for a numbered slot. It builds a payload naming the slot and drags an unscaled image
 * of the slot's item. It also sets the owner's dragging flag from dragStart until dragStop. The
 * item id comes from owner.slotItems and the sprite from Assets.itemLoader. When no frame is
 * found, the image uses the owner's fallbackDrawable at one tile size.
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
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Target;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

/**
 * DnD Source para itens do depósito que marca o estado de arrasto.
 */
class ActiveDepotDragSource extends Source {
    ActiveDepotDragSource(GameHud owner, Actor actor, int slot) {
        super(actor);
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public Payload dragStart(InputEvent event, float dragX, float dragY, int pointer) {
        // Returning null makes DragAndDrop start no drag. That happens here when isTouchBlocked()
        // is false, and below when the slot is empty (id 0).
        if (!owner.isTouchBlocked()) return null;
        // slot is 1-based, so slot 1 reads index 0.
        int itemId = owner.slotItems[slot - 1];
        if (itemId == 0) return null;
        Payload payload = new Payload();
        payload.setObject(new DepotDragData(false, slot));
        float tile = owner.player.getTileSize();
        ItemSprite sprite = Assets.itemLoader.getItem(itemId);
        TextureRegion frame = sprite != null ? sprite.getFrame(0f) : null;
        float w = frame != null ? frame.getRegionWidth() : tile;
        float h = frame != null ? frame.getRegionHeight() : tile;
        Drawable drawable = frame != null ? new TextureRegionDrawable(frame) : owner.fallbackDrawable;
        Image dragImg = new Image(drawable);
        dragImg.setScaling(Scaling.none);
        dragImg.setSize(w, h);
        payload.setDragActor(dragImg);
        // Centres the item image in a tile-sized cell under the grab point. With a tile of 32, a
        // 20x24 frame and a drag point of (10,10), the offsets are -(10-6) = -4 and -(10-4) = -6.
        owner.dragAndDrop.setDragActorPosition(-(dragX - (tile - w) * 0.5f), -(dragY - (tile - h) * 0.5f));
        owner.dragging = true;
        return payload;
    }

    @Override
    public void dragStop(InputEvent event, float x, float y, int pointer, Payload payload, Target target) {
        // DragAndDrop calls dragStop for every drag that started, whether or not it hit a target,
        // so the flag is cleared in both cases.
        owner.dragging = false;
    }

    final GameHud owner;
    final int slot;
}
