/*
 * Restyles the owner's password field and a surrounding frame as keyboard focus is gained or lost,
 * the same way the name field's focus listener does.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener.FocusEvent;

class SecondFieldFocusListener extends FocusListener {
    final AddCharacterScreen owner;
    final TextFieldStyle focusedStyle;
    final TextFieldStyle blurredStyle;
    final Table frame;

    SecondFieldFocusListener(AddCharacterScreen owner,
                             TextFieldStyle focusedStyle,
                             TextFieldStyle blurredStyle,
                             Table frame) {
        this.owner = owner;
        this.focusedStyle = focusedStyle;
        this.blurredStyle = blurredStyle;
        this.frame = frame;
    }

    @Override
    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
        // Works on owner.passwordField directly rather than on the reported actor, so this
        // listener belongs on the password field.
        owner.passwordField.setStyle(focused ? focusedStyle : blurredStyle);
        // A focused field gets the secondary up background on its frame, and losing focus restores
        // the primary up background.
        frame.setBackground(focused ? Skin.secondaryButtonUp : Skin.primaryButtonUp);
    }
}
