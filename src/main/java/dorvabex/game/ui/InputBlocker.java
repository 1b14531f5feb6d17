/*
 * Consumes every touch-down and scroll on its actor by returning true, which marks those events as
 * handled.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class InputBlocker extends InputListener {
    final GameHud owner;

    InputBlocker(GameHud owner) {
        this.owner = owner;
    }

    @Override
    public boolean touchDown(InputEvent e, float x, float y, int p, int b) {
        return true;
    }

    @Override
    public boolean scrolled(InputEvent e, float x, float y, float a1, float a2) {
        return true;
    }
}
