package dorvabex.game.dialog;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** Gives the frame to show at a time in seconds. */
interface FrameAnimation {
    TextureRegion get(float time);
}
