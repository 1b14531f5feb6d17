/*
 * Plays a sequence of frames, each with its own duration and offset, and carries a light strength
 * and colour. getFrame and getOffset both map a state time into the clip through wrapTime. They
 * then walk the durations, subtracting each one until the remaining time falls inside one entry.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class CreatureClip {

    private final TextureRegion[] frames;
    private final float[] durations; // duration of each frame
    private final Vector2[] offsets;
    private final String[] names;
    private final boolean looping;
    private final boolean reversed;
    /**
     * The sum of all frame durations, computed once in the constructor.
     */
    private float totalDuration;

    private final int lightStrength;
    private final Color lightColor;

    public CreatureClip(TextureRegion[] frames, float[] durations, Vector2[] offsets,
            String[] names, boolean looping, boolean reversed, int lightStrength, Color lightColor) {
        this.frames = frames;
        this.durations = durations;
        this.offsets = offsets;
        this.names = names;
        this.looping = looping;
        this.reversed = reversed;
        this.lightStrength = lightStrength;
        this.lightColor = lightColor;

        totalDuration = 0;
        for (float d : durations) {
            totalDuration += d;
        }
    }

    public TextureRegion getFrame(float stateTime) {
        if (frames.length == 0) {
            return null;
        }
        if (frames.length == 1) {
            return frames[0];
        }

        return frameAt(wrapTime(stateTime));
    }

    public Vector2 getOffset(float stateTime) {
        if (offsets.length == 0) {
            return new Vector2();
        }
        if (offsets.length == 1) {
            return offsets[0];
        }

        return offsetAt(wrapTime(stateTime));
    }

    public float getDuration() {
        return totalDuration;
    }

    public int getLightStrength() {
        return lightStrength;
    }

    public Color getLightColor() {
        return lightColor;
    }

    private float wrapTime(float stateTime) {
        // Take durations 0.1, 0.2 and 0.3, for a total of 0.6. Looping at a state time of 0.75
        // gives 0.15, which picks frames[1]. Reversed, that becomes 0.45, which picks frames[2]. A
        // clip that does not loop stops at 0.6 and holds there.
        float time = looping ? (stateTime % totalDuration) : Math.min(stateTime, totalDuration);
        return reversed ? totalDuration - time : time;
    }

    private TextureRegion frameAt(float t) {
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) {
                return frames[i];
            }
            t -= durations[i];
        }
        // A time equal to the total passes every duration and lands here. That happens at the end
        // of a non-looping clip or at the start of a reversed one, and gives the last frame.
        return frames[frames.length - 1];
    }

    private Vector2 offsetAt(float t) {
        // Offsets are indexed by the position in durations, so the two arrays are expected to have
        // the same length.
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) {
                return offsets[i];
            }
            t -= durations[i];
        }
        return offsets[offsets.length - 1];
    }
}
