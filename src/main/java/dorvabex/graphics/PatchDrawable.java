package dorvabex.graphics;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

/** A nine-patch drawable cut from a whole texture with the given edge insets. */
public class PatchDrawable extends NinePatchDrawable {
    public PatchDrawable(Texture texture, int left, int right, int top, int bottom) {
        super(new NinePatch(texture, left, right, top, bottom));
    }
}
