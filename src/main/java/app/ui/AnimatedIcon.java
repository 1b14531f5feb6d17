/*
 * Holds one icon's frames with a duration in seconds, a pixel offset and light settings, and picks
 * the frame and offset for a running time. The frame arrays are parallel and share one index.
 * getFrame and getOffset walk the durations the same way, so the same stateTime gives a matching
 * frame and offset.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class AnimatedIcon {
    private final int id;
    private final TextureRegion[] regions;
    private final float[] durations;
    private final int[] xs;
    private final int[] ys;
    private final int lightLevel;
    private final Color lightColor;

    public AnimatedIcon(int id, TextureRegion[] regions, float[] durations, int[] xs, int[] ys, int lightLevel,
            Color lightColor) {
        this.id = id;
        this.regions = regions;
        this.durations = durations;
        this.xs = xs;
        this.ys = ys;
        this.lightLevel = lightLevel;
        this.lightColor = lightColor;
    }

    public boolean isAnimated() {
        return regions.length > 1;
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public Color getLightColor() {
        return lightColor;
    }

    /**
     * Wraps stateTime into one cycle, then subtracts each duration until the remainder fits.
     * Example: durations 0.1 and 0.2 with stateTime 0.45 give total 0.3 and t 0.15, which passes
     * frame 0 and lands in frame 1. The final return covers float rounding at the end of the
     * cycle. If every duration is zero, t is NaN, no comparison holds, and the last frame is
     * returned.
     */
    public TextureRegion getFrame(float stateTime) {
        if (!isAnimated())
            return regions[0];

        float total = 0;
        for (float d : durations)
            total += d;
        float t = stateTime % total;

        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i])
                return regions[i];
            t -= durations[i];
        }
        return regions[regions.length - 1];
    }

    public Vector2 getOffset(float stateTime) {
        if (!isAnimated())
            return new Vector2(xs[0], ys[0]);

        float total = 0;
        for (float d : durations)
            total += d;
        float t = stateTime % total;

        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i])
                return new Vector2(xs[i], ys[i]);
            t -= durations[i];
        }
        return new Vector2(xs[xs.length - 1], ys[ys.length - 1]);
    }

    public float getTotalDuration() {
        float t = 0;
        for (float d : durations)
            t += d;
        return t;
    }
}
