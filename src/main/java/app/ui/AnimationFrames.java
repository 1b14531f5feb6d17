package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * Represents the frames for an animation, with positions and durations.
 */
public class AnimationFrames {
    private final TextureRegion[][] regions; // [frame][part]
    private final Vector2[][] positions; // [frame][part] — offsets (x, y)
    private final String[][] names; // [frame][part] — atributo tf bruto
    private final int[][] flags; // [frame][part] — valor p
    private final int[][] indices; // [frame][part] — valor mo
    private final float[] durations; // duration per frame
    private final boolean looping;
    private final boolean mirror;
    private float totalDuration;
    private final int count;
    private final Color tint;

    public AnimationFrames(TextureRegion[][] regions, Vector2[][] positions, String[][] names,
            int[][] flags, int[][] indices, float[] durations,
            boolean looping, boolean mirror, int count, Color tint) {
        this.regions = regions;
        this.positions = positions;
        this.names = names;
        this.flags = flags;
        this.indices = indices;
        this.durations = durations;
        this.looping = looping;
        this.mirror = mirror;
        this.count = count;
        this.tint = tint;

        // The total is the sum of per-frame durations, so zero-length frames add nothing: {0.1, 0,
        // 0.1} gives 0.2.
        float total = 0f;
        for (float d : durations)
            total += d;
        this.totalDuration = total;
    }

    // ── Helpers internos ───────────────────────────────────────────────────────

    /** Ajusta o tempo à duração total: em loop usa o resto, senão limita ao fim. */
    private float wrapTime(float time) {
        // A zero total would make the remainder NaN, so looping time falls back to 0. With a 0.2
        // total, 0.25 wraps to 0.05.
        if (looping)
            return totalDuration > 0 ? time % totalDuration : 0;
        return Math.min(time, totalDuration);
    }

    /**
     * Subtracts durations until time falls inside a frame, so zero-length frames are never chosen.
     * With durations {0.1, 0.1}, time 0.15 gives index 1. Time past the end stays on the last
     * frame.
     */
    private int frameIndexAt(float time) {
        for (int i = 0; i < durations.length; i++) {
            if (time < durations[i])
                return i;
            time -= durations[i];
        }
        return durations.length - 1;
    }

    /**
     * Retorna o array de regions para o momento {@code time}.
     */
    public TextureRegion[] getRegions(float time) {
        // Absent or empty data yields an empty array, and a single frame is returned whatever the
        // time. All getters hand back the stored arrays themselves, not copies.
        if (regions == null || regions.length == 0)
            return new TextureRegion[0];
        if (regions.length == 1)
            return regions[0];
        return regions[frameIndexAt(wrapTime(time))];
    }

    /**
     * Retorna o array de valores mo para o momento {@code time}.
     */
    public int[] getIndices(float time) {
        if (indices == null || indices.length == 0)
            return new int[0];
        if (indices.length == 1)
            return indices[0];
        return indices[frameIndexAt(wrapTime(time))];
    }

    /**
     * Retorna o array de offsets para o momento {@code time}.
     */
    public Vector2[] getPositions(float time) {
        if (positions == null || positions.length == 0)
            return new Vector2[0];
        if (positions.length == 1)
            return positions[0];
        return positions[frameIndexAt(wrapTime(time))];
    }

    /**
     * Retorna o array de valores p para o momento {@code time}.
     */
    public int[] getFlags(float time) {
        if (flags == null || flags.length == 0)
            return new int[0];
        if (flags.length == 1)
            return flags[0];
        return flags[frameIndexAt(wrapTime(time))];
    }

    public float getTotalDuration() {
        return totalDuration;
    }
}
