/*
 * Pairs an EffectSprite with a weight; total adds up the sprite's durations and does not use the
 * weight.
 */
package app.ui;

class WeightedTotal {
	final EffectSprite source;
	final float weight;

	WeightedTotal(EffectSprite set, float weight) {
		source = set;
		this.weight = weight;
	}

	float total() {
		float sum = 0;
		for (float duration : source.durations) {
			sum += duration;
		}
		return sum;
	}
}
