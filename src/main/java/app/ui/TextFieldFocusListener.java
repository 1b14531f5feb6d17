/*
 * On each keyboard focus change, restyles the password field and its container together: focused
 * style with secondary button art, or unfocused style with primary art.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener.FocusEvent;

class TextFieldFocusListener extends FocusListener {
	final TextFieldStyle focusedStyle;
	final TextFieldStyle unfocusedStyle;
	final Table container;
	final PasswordScreen owner;

	TextFieldFocusListener(PasswordScreen owner, TextFieldStyle focusedStyle, TextFieldStyle unfocusedStyle, Table container) {
		this.owner = owner;
		this.focusedStyle = focusedStyle;
		this.unfocusedStyle = unfocusedStyle;
		this.container = container;
	}

	@Override
	public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
		// The actor argument is unused; the owner's password field is restyled whichever actor the
		// event concerns.
		owner.passwordField.setStyle(focused ? focusedStyle : unfocusedStyle);
		container.setBackground(focused ? Skin.secondaryButtonUp : Skin.primaryButtonUp);
	}
}
