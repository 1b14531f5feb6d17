package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

class DrawCommand {
    TextureRegion region;
    Vector2 offset;
    int tint;
    int priority;
    int slotIndex;

    /**
     * tint is stored as the tint index and order as the secondary sort key.
     */
    void init(TextureRegion region, Vector2 offset, int flags, int tint, int order, int[] layerOrder) {
        this.region = region;
        this.offset = offset;
        this.tint = tint;
        this.priority = order;
        this.slotIndex = findSlot(flags, layerOrder);
    }

    /**
     * Flags not in the list get length + 1 (9 for the eight-entry orders), so they draw after
     * every listed slot.
     */
    private int findSlot(int flags, int[] layers) {
        for(int i=0;i<layers.length;i++) if(layers[i]==flags) return i;
        return layers.length+1;
    }
}
