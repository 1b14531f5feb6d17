package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** A region cut from a pack texture, with its drawing offset. */
public class PackTile {
    public final TextureRegion region;
    public final int offsetX;
    public final int offsetY;

    public PackTile(TextureRegion region, int offsetX, int offsetY) {
        this.region = region;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
