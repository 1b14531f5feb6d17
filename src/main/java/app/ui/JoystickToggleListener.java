package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class JoystickToggleListener extends ClickListener {
    final GameHud hud;

    JoystickToggleListener(GameHud hud) {
        this.hud = hud;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        // The flag is flipped before the relayout so it sees the new value.
        hud.joystickOn = !hud.joystickOn;
        hud.relayoutHud();
    }
}
