package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** One outfit part in one frame: its region, offset, draw slot, transform and tint index. */
public class FrameEntry {
    public final TextureRegion region;
    public final int offsetX;
    public final int offsetY;
    public final int preset;
    public final String tf;
    public final int mo;

    public FrameEntry(TextureRegion region, int offsetX, int offsetY, int preset, String tf, int mo) {
        this.region = region;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.preset = preset;
        this.tf = tf;
        this.mo = mo;
    }
}
