/*
 * A click on the password field's area focuses the text field, opens the on-screen keyboard and
 * puts the cursor after the last character.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class PasswordFieldClickListener extends ClickListener {
    final PasswordScreen screen;
    final TextField field;

    PasswordFieldClickListener(PasswordScreen screen, TextField field) {
        this.screen = screen;
        this.field = field;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        Actor t = event.getTarget();
        // A click on an image button, or on a direct child of one, is left to that button, so the
        // field does not take the focus.
        if (t instanceof ImageButton || t.getParent() instanceof ImageButton) return;
        screen.stage.setKeyboardFocus(field);
        Gdx.input.setOnscreenKeyboardVisible(true);
        field.setCursorPosition(field.getText().length());
    }
}
