/*
 * Gives the given text field keyboard focus when a click lands on it or on the area this listener
 * is attached to, opens the on-screen keyboard and moves the cursor after the last character.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class AddCharacterFieldClickListener extends ClickListener {
    final AddCharacterScreen owner;
    final TextField field;
    AddCharacterFieldClickListener(AddCharacterScreen owner, TextField field) {
        this.owner = owner;
        this.field = field;
    }
    @Override
    public void clicked(InputEvent event, float x, float y) {
        // A click on an image button, or on a direct child of one such as its image, is left to
        // that button, so pressing it does not also take focus.
        if (event.getTarget() instanceof ImageButton
                || event.getTarget().getParent() instanceof ImageButton) {
            return;
        }
        owner.stage.setKeyboardFocus(field);
        Gdx.input.setOnscreenKeyboardVisible(true);
        field.setCursorPosition(field.getText().length());
    }
}
