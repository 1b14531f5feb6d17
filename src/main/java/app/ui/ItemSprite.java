/*
 * Holds one item's animation frames, with a duration in seconds and a pixel offset for each frame
 * plus an optional light, and picks the frame and offset for a running time. getFrame and
 * getOffset walk frameWeights in the same way, so regions, offsetX and offsetY must line up index
 * for index with it and hold at least one entry.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * Sprite de um item: possivelmente animado (vários quadros em loop), com
 * região de textura e offset por quadro e uma luz opcional.
 */
public class ItemSprite {

    private final int id;
    private final TextureRegion[] regions;
    /**
     * Duration in seconds of each frame. Index i goes with regions[i], offsetX[i] and offsetY[i].
     * The arrays are kept as given, not copied.
     */
    private final float[] frameWeights;
    private final int[] offsetX;
    private final int[] offsetY;
    private final int lightStyle;
    private final Color lightColor;

    /**
     * As <i>regions</i> já vêm prontas do {@link ItemSpriteLoader}.
     */
    public ItemSprite(
            int id,
            TextureRegion[] regions,
            float[] frameWeights,
            int[] offsetX,
            int[] offsetY,
            int lightStyle,
            Color lightColor
    ) {
        this.id = id;
        this.regions = regions;
        this.frameWeights = frameWeights;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.lightStyle = lightStyle;
        this.lightColor = lightColor;
    }

    public boolean isAnimated() {
        return regions.length > 1;
    }

    public int getLightStyle() {
        return lightStyle;
    }

    public Color getLightColor() {
        return lightColor;
    }

    public TextureRegion getFrame(float delta) {
        if (!isAnimated()) {
            return regions[0];
        }

        float duration = 0f;
        for (float weight : frameWeights) {
            duration += weight;
        }

        // Wraps the time into one loop of the animation. For example, weights 0.1, 0.2 and 0.3 add
        // up to 0.6, so a delta of 0.75 becomes 0.15. That is past frame 0 (0.15 - 0.1 = 0.05) and
        // lands in frame 1. A negative delta stays negative here, so it picks frame 0.
        delta = delta % duration;

        for (int i = 0; i < frameWeights.length; i++) {
            if (delta < frameWeights[i]) {
                return regions[i];
            }
            delta -= frameWeights[i];
        }

        // Reached when no comparison passes. For example, a zero total duration turns the modulo
        // into NaN.
        return regions[regions.length - 1];
    }

    /**
     * Offset <b>original do frame como está no XML</b> para o instante dado.
     */
    public Vector2 getOffset(float delta) {
        if (!isAnimated()) {
            return new Vector2(offsetX[0], offsetY[0]);
        }

        float duration = 0f;
        for (float weight : frameWeights) {
            duration += weight;
        }

        // Uses the same walk as getFrame, so for equal delta the offset belongs to the frame that
        // getFrame returns.
        delta = delta % duration;

        for (int i = 0; i < frameWeights.length; i++) {
            if (delta < frameWeights[i]) {
                return new Vector2(offsetX[i], offsetY[i]);
            }
            delta -= frameWeights[i];
        }

        return new Vector2(
                offsetX[offsetX.length - 1],
                offsetY[offsetY.length - 1]
        );
    }
}
