package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

class FrameData {

    TextureRegion region;
    Vector2 offset;
    int width;
    int height;
    int frameIndex;

    void set(TextureRegion region, Vector2 offset, int sprite, int width, int height, int[] frames) {
        this.region = region;
        this.offset = offset;
        this.width = width;
        this.height = height;
        this.frameIndex = indexOf(sprite, frames);
    }

    private static int indexOf(int sprite, int[] frames) {
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] == sprite) return i;
        }
        return frames.length + 1;
    }
}
