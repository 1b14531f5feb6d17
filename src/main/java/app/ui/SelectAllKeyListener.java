/*
 * Adds Ctrl+A to the password field: with either Control key held, pressing A selects all text and
 * consumes the event; other keys pass on.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class SelectAllKeyListener extends InputListener {
	final PasswordScreen owner;

	SelectAllKeyListener(PasswordScreen owner) {
		this.owner = owner;
	}

	@Override
	public boolean keyDown(InputEvent event, int keycode) {
		final boolean ctrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
				|| Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
		if (ctrl && keycode == Input.Keys.A) {
			owner.passwordField.selectAll();
			return true;
		}
		return false;
	}
}
