/*
 * Holds one tile's images and flags in final fields, with helpers that choose an animation frame
 * from elapsed time. TileLoader builds these with one duration and one offset pair per region for
 * animated tiles. frameIndexAt is the shared step behind regionAt and positionAt, so the region
 * and the offset always come from the same frame.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class TileSprite {
    private final int id;
    private final TextureRegion[] regions;
    private final float[] frameDurations;
    private final int[] offsetsX;
    private final int[] offsetsY;
    private final boolean blocking;
    /**
     * Set by TileLoader from the XML mc attribute, -1 when absent.
     */
    private final int layer;
    private final boolean shadow;
    private final boolean overlay;
    private final boolean floating;
    private final int lightStrength;
    private final Color lightColor;

    public TileSprite(int id, TextureRegion[] regions, float[] frameDurations,
                      int[] offsetsX, int[] offsetsY, boolean blocking, int layer,
                      boolean shadow, boolean overlay, boolean floating,
                      int lightStrength, Color lightColor) {
        this.id = id;
        this.regions = regions;
        this.frameDurations = frameDurations;
        this.offsetsX = offsetsX;
        this.offsetsY = offsetsY;
        this.blocking = blocking;
        this.layer = layer;
        this.shadow = shadow;
        this.overlay = overlay;
        this.floating = floating;
        this.lightStrength = lightStrength;
        this.lightColor = lightColor;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public int getLayer() {
        return layer;
    }

    public boolean isShadow() {
        return shadow;
    }

    public boolean isOverlay() {
        return overlay;
    }

    public boolean isFloating() {
        return floating;
    }

    public int getLightStrength() {
        return lightStrength;
    }

    public Color getLightColor() {
        return lightColor;
    }

    /**
     * Decided by region count, not durations; frameDurations must have one entry per region, since
     * its indices pick the region.
     */
    public boolean isAnimated() {
        return regions.length > 1;
    }

    // Picks the frame for the given time, looping over the summed frame durations
    public int frameIndexAt(float time) {
        if (!isAnimated()) return 0;
        float total = 0;
        for (float d : frameDurations) total += d;
        float t = time % total;
        for (int i = 0; i < frameDurations.length; i++) {
            if (t < frameDurations[i]) return i;
            t -= frameDurations[i];
        }
        return frameDurations.length - 1;
    }

    /**
     * A sprite built with no regions has no index 0, so callers must not ask it for a region.
     */
    public TextureRegion regionAt(float time) {
        return regions[frameIndexAt(time)];
    }

    public Vector2 positionAt(float time) {
        int frame = frameIndexAt(time);
        // A new Vector2 on every call, so callers may change it freely.
        return new Vector2(offsetsX[frame], offsetsY[frame]);
    }
}
