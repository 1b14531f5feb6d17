/*
 * On a tap on a field's holder table, gives that field keyboard focus on the screen's stage, shows
 * the on-screen keyboard and puts the cursor after the last character, so typing appends.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class FieldClickListener extends ClickListener {

    final CharacterCreateScreen screen;
    final TextField field;

    FieldClickListener(CharacterCreateScreen screen, TextField field) {
        this.screen = screen;
        this.field = field;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        screen.stage.setKeyboardFocus(field);
        Gdx.input.setOnscreenKeyboardVisible(true);
        field.setCursorPosition(field.getText().length());
    }
}
