/*
 * Restyles the owner's name field and a surrounding frame as keyboard focus is gained or lost, so
 * the field looks highlighted while it holds focus.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener.FocusEvent;

class FocusStyleListener extends FocusListener {
    final AddCharacterScreen owner;
    final TextFieldStyle focusedStyle;
    final TextFieldStyle blurredStyle;
    final Table frame;
    FocusStyleListener(AddCharacterScreen owner, TextFieldStyle focusedStyle, TextFieldStyle blurredStyle, Table frame) {
        this.owner = owner;
        this.focusedStyle = focusedStyle;
        this.blurredStyle = blurredStyle;
        this.frame = frame;
    }
    @Override
    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
        // The style goes on owner.nameField directly rather than on the reported actor, so this
        // listener belongs on that field.
        owner.nameField.setStyle(focused ? focusedStyle : blurredStyle);
        // A focused field gets the secondary up background on its frame, and losing focus restores
        // the primary up background.
        frame.setBackground(focused ? Skin.secondaryButtonUp : Skin.primaryButtonUp);
    }
}
