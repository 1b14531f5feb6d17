package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

class DrawCommand {
    TextureRegion region;
    Vector2 offset;
    int layer;
    int priority;
    int slotIndex;

    /**
     * srcLayer is stored as the tint index and order as the secondary sort key.
     */
    void init(TextureRegion region, Vector2 offset, int flags, int srcLayer, int order, int[] layerPriority) {
        this.region = region;
        this.offset = offset;
        this.layer = srcLayer;
        this.priority = order;
        this.slotIndex = findSlot(flags, layerPriority);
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
