package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * Holds one drawable frame: its region, offset, tint and draw order. It also stores the position
 * of its flags value within a layer order array.
 */
class FrameData {

    TextureRegion region;
    Vector2 offset;
    int tint;
    int order;
    int slotIndex;

    void set(TextureRegion region, Vector2 offset, int flags, int tint, int order, int[] layerOrder) {
        this.region = region;
        this.offset = offset;
        this.tint = tint;
        this.order = order;
        this.slotIndex = indexOf(flags, layerOrder);
    }

    /**
     * Unmatched flags get the array length plus one, which is past every valid index; with a
     * 3-entry layer order that is 4.
     */
    private static int indexOf(int flags, int[] layerOrder) {
        for (int i = 0; i < layerOrder.length; i++) {
            if (layerOrder[i] == flags) return i;
        }
        return layerOrder.length + 1;
    }
}
