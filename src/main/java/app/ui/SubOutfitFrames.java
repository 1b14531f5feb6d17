/*
 * Holds one sub-outfit's frames as parallel arrays of regions, per-frame durations in seconds and
 * pixel offsets, plus a light strength and colour. frameAt and offsetAt map elapsed time onto the
 * looping cycle in the same way, so the frame and the offset chosen for a given time always belong
 * together.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class SubOutfitFrames {
    private final int id;
    private final TextureRegion[] regions;
    public final float[] durations;
    private final int[] offsetX;
    private final int[] offsetY;
    private final int lightStrength;
    private final Color lightColor;
    
    public SubOutfitFrames(int id, TextureRegion[] regions, float[] durations, int[] offsetX, int[] offsetY, int lightStrength, Color lightColor) {
        this.id = id;
        this.regions = regions;
        this.durations = durations;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.lightStrength = lightStrength;
        this.lightColor = lightColor;
    }
    
    /**
     * A single region counts as static, and its durations are then ignored.
     */
    public boolean isAnimated() {
        return regions.length > 1;
    }
    
    public int getLightStrength() {
        return lightStrength;
    }
    
    public Color getLightColor() {
        return lightColor;
    }
    
    /**
     * The cycle length is the sum of the durations, and the time is wrapped with modulo before
     * durations are subtracted in order. For example, with durations 0.1 and 0.2, a stateTime of
     * 0.45 wraps to 0.15, which falls in frame 1. The final return covers float rounding that
     * leaves t at or beyond the last boundary.
     */
    public TextureRegion frameAt(float stateTime) {
        if (!isAnimated()) return regions[0];
        float total = 0f;
        for (float d : durations) total += d;
        float t = stateTime % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) return regions[i];
            t -= durations[i];
        }
        return regions[regions.length - 1];
    }

    /**
     * Uses the same time walk as frameAt and returns a new Vector2 on each call.
     */
    public com.badlogic.gdx.math.Vector2 offsetAt(float stateTime) {
        if (!isAnimated()) return new com.badlogic.gdx.math.Vector2(offsetX[0], offsetY[0]);
        float total = 0f;
        for (float d : durations) total += d;
        float t = stateTime % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) return new com.badlogic.gdx.math.Vector2(offsetX[i], offsetY[i]);
            t -= durations[i];
        }
        return new com.badlogic.gdx.math.Vector2(offsetX[offsetX.length - 1], offsetY[offsetY.length - 1]);
    }
}
