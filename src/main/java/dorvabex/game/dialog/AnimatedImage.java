/*
 * Shows a FrameAnimation inside an Image. Each act() adds the frame delta to a running clock and
 * asks the animation for the frame at that time. One TextureRegionDrawable is reused, and only its
 * region is swapped, and only when the frame changes. Without an animation, or when the animation
 * returns null, the fallback region stays on screen, drawn unscaled and ignoring touches.
 */
package dorvabex.game.dialog;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

class AnimatedImage extends Image {
    AnimatedImage(FrameAnimation animation, TextureRegion fallbackRegion) {
        this.animation = animation;
        // With no fallback, the starting region comes from DialogUtils.regionOf(null).
        TextureRegion base = fallbackRegion != null ? fallbackRegion : DialogUtils.regionOf(null);
        this.drawable = new TextureRegionDrawable(base);
        setDrawable(drawable);
        setScaling(Scaling.none);
        setTouchable(Touchable.disabled);
        currentRegion = base;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (animation == null) return;
        elapsed += delta;
        TextureRegion frame = animation.get(elapsed);
        if (frame != null && frame != currentRegion) {
            drawable.setRegion(frame);
            currentRegion = frame;
        }
    }

    private final FrameAnimation animation;
    private final TextureRegionDrawable drawable;
    private TextureRegion currentRegion;
    private float elapsed = 0f;
}
