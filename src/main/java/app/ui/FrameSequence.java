package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

// Animation frames with per-frame durations and offsets
public class FrameSequence
{
	private final int id;
	private final TextureRegion[] frames;
	public final float[] durations;
	private final int[] xs, ys;

	// construct a frame sequence from its frames, durations and offsets
	public FrameSequence(int id, TextureRegion[] frames, float[] durations, int[] xs, int[] ys)
	{
		this.id = id;
		this.frames = frames;
		this.durations = durations;
		this.xs = xs;
		this.ys = ys;
	}

	// does the sequence contain animation
	public boolean isAnimated()
	{
		return frames.length>1;
	}

	// get the current frame in the sequence
	public TextureRegion frameAt(float elapsed)
	{
		if (!isAnimated())
			return frames[0];

		float total = 0;
		for (float duration : durations)
			total += duration;

		// Wrapping loops the animation: durations 0.1, 0.2, 0.3 at elapsed 0.75 wrap to 0.15,
		// selecting frame 1.
		float adjusted = elapsed % total;
		for (int i = 0; i < durations.length; i++)
		{
			if (adjusted < durations[i])
				return frames[i];

			adjusted -= durations[i];
		}

		// Reached if rounding leaves a remainder past the last slot, or all durations are zero and
		// the remainder is NaN.
		return frames[frames.length-1];
	}

	// get the current offset in the sequence
	public Vector2 offsetAt(float elapsed)
	{
		if (!isAnimated())
			return new Vector2(xs[0], ys[0]);

		float total = 0;
		for (float duration : durations)
			total += duration;

		// Mirrors frameAt, so the offset matches the drawn frame.
		float adjusted = elapsed % total;
		for (int i = 0; i < durations.length; i++)
		{
			if (adjusted < durations[i])
				return new Vector2(xs[i], ys[i]);

			adjusted -= durations[i];
		}

		return new Vector2(xs[xs.length-1], ys[ys.length-1]);
	}
}
