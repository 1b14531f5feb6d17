/*
 * Holds a volume range from parseVolume and draws a level within it on each start.
 */
package app.ui;

import java.util.Random;

final class VolumeRange {
    final float min;
    final float max;

    VolumeRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    float next(Random rng) {
        if (min == max)
            return min;
        return min + (rng.nextFloat() * (max - min));
    }
}
