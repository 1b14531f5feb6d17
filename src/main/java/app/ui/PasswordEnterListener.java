package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/** Enter submits; focus is dropped first so the field's own listener does not submit again. */
class PasswordEnterListener extends InputListener {
    final CharacterCreateScreen2 screen;

    PasswordEnterListener(CharacterCreateScreen2 screen) {
        this.screen = screen;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
            screen.stage.setKeyboardFocus(null);
            Gdx.input.setOnscreenKeyboardVisible(false);
            screen.submit();
            return true;
        }
        return false;
    }
}
