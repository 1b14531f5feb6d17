package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/** Turns touches on the D-pad into directions; lifting the finger clears the last one sent. */
class JoystickListener extends InputListener {
    final GameHud hud;

    JoystickListener(GameHud hud) {
        this.hud = hud;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        hud.updateJoystickDirection(x, y);
        return true;
    }

    @Override
    public void touchDragged(InputEvent event, float x, float y, int pointer) {
        hud.updateJoystickDirection(x, y);
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        hud.direction = 0;
    }
}
