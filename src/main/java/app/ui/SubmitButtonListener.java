/*
 * Calls PasswordScreen.submit when the portrait OK button fires a change, the same path that Enter
 * takes in the password field.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class SubmitButtonListener extends ChangeListener {
    final PasswordScreen screen;

    SubmitButtonListener(PasswordScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.submit();
    }
}
