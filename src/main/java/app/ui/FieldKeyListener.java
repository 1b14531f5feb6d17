/*
 * Turns Enter or numpad Enter on a field into one submit: keyboard focus is cleared and the
 * on-screen keyboard hidden before the submit action runs, and the key is consumed; every other
 * key passes on unhandled.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

/** Enter submits; focus is dropped first so the field's own listener does not submit again. */
class FieldKeyListener extends InputListener {
    final Stage stage;
    final Runnable submit;

    FieldKeyListener(PasswordScreen screen) {
        // Binds the password screen's stage and its submit method.
        this(screen.stage, screen::submit);
    }

    FieldKeyListener(Stage stage, Runnable submit) {
        this.stage = stage;
        this.submit = submit;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
            stage.setKeyboardFocus(null);
            Gdx.input.setOnscreenKeyboardVisible(false);
            submit.run();
            return true;
        }
        // Returning false leaves other keys to the stage's remaining listeners.
        return false;
    }
}
