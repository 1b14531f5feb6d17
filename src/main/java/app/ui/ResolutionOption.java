package app.ui;

import com.badlogic.gdx.math.Vector2;

/** A window size preset and the asset tier it uses. */
public class ResolutionOption {
    public final Vector2 size;
    public final int tier;

    public ResolutionOption(Vector2 size, int tier) {
        this.size = size;
        this.tier = tier;
    }
}
