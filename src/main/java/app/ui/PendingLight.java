package app.ui;

import com.badlogic.gdx.graphics.Color;

/** A light source queued for this frame: its frames, tint and world position. */
public class PendingLight {
    public FrameSequence sequence;
    public Color color;
    public float x;
    public float y;
}
