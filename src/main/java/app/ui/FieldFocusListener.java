/*
 * Keeps a field's look in step with its keyboard focus. On gaining focus it switches the field to
 * the focused style and its holder to the secondary button background. On losing focus it restores
 * the unfocused style and the primary background. Each instance serves exactly one field and
 * holder pair.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;

class FieldFocusListener extends FocusListener {

    final CharacterCreateScreen screen;
    final TextField field;
    final TextFieldStyle focusedStyle;
    final TextFieldStyle unfocusedStyle;
    final Table wrapper;

    FieldFocusListener(CharacterCreateScreen screen, TextField field, TextFieldStyle focusedStyle, TextFieldStyle unfocusedStyle, Table wrapper) {
        this.screen = screen;
        this.field = field;
        this.focusedStyle = focusedStyle;
        this.unfocusedStyle = unfocusedStyle;
        this.wrapper = wrapper;
    }

    @Override
    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
        field.setStyle(focused ? focusedStyle : unfocusedStyle);
        wrapper.setBackground(focused ? Skin.secondaryButtonUp : Skin.primaryButtonUp);
    }
}
