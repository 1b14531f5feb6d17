/*
 * Holds an effect's frames with per-frame display times and pixel offsets, and picks the frame and
 * offset for an elapsed time by looping over the summed durations; both lookups walk the same
 * timeline, so the arrays must share indexes.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class EffectSprite {
        private final int id;
        private final TextureRegion[] frames;
        public final float[] durations;
        private final int[] offsetX;
        private final int[] offsetY;

        public EffectSprite(int id, TextureRegion[] frames, float[] durations, int[] offsetX, int[] offsetY) {
            this.id = id;
            this.frames = frames;
            this.durations = durations;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public boolean isAnimated(){
            return frames.length > 1;
        }

        /**
         * Wraps time into one loop, then subtracts durations until one exceeds the remainder:
         * durations {0.1, 0.2}, elapsed 0.55 gives total 0.3, time 0.25, then 0.15 after frame 0,
         * so frame 1.
         */
        public TextureRegion getFrame(float elapsedTime) {
            if (!isAnimated()) return frames[0];

            float total = 0f;
            for (float d : durations) total += d;

            float time = elapsedTime % total;

            for (int i = 0; i < durations.length; i++) {
                if (time < durations[i]) {
                    return frames[i];
                }
                time -= durations[i];
            }

            // Reached only if float rounding leaves the remainder at or above the last duration.
            return frames[frames.length - 1];
        }

        public Vector2 getOffset(float elapsedTime) {
            // A single frame uses the first offset and never reads durations.
            if (!isAnimated()) {
                return new Vector2(offsetX[0], offsetY[0]);
            }

            float total = 0f;
            for (float d : durations) total += d;

            float time = elapsedTime % total;

            for (int i = 0; i < durations.length; i++) {
                if (time < durations[i]) {
                    return new Vector2(offsetX[i], offsetY[i]);
                }
                time -= durations[i];
            }

            return new Vector2(offsetX[offsetX.length - 1], offsetY[offsetY.length - 1]);
        }
    }
