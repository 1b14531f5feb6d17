/*
 * Runs a dialog item's onRelease callback when a touch that began on the slider ends; it keeps the
 * item it was built with.
 */
package dorvabex.game.dialog;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Runs the item's onRelease when the slider is let go.
 */
class SliderReleaseListener extends InputListener {
    SliderReleaseListener(DialogItem item) {
        this.item = item;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Claiming the touch makes scene2d send the matching touchUp to this listener.
        return true;
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        if (item.onRelease != null) {
            item.onRelease.run();
        }
    }

    final DialogItem item;
}
