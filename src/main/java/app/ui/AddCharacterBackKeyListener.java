/*
 * Handles Back or Escape on the add-character screen: it plays a sound, then asks the host to hide
 * its panel, with a callback that opens the account list screen.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class AddCharacterBackKeyListener extends InputListener {
	final MainGame game;
	final AddCharacterScreen host;

	AddCharacterBackKeyListener(AddCharacterScreen host, MainGame game) {
		this.host = host;
		this.game = game;
	}

	@Override
	public boolean keyDown(InputEvent event, int keycode) {
		if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			Assets.playSound(3);

			host.hidePanel(() -> {
				game.setScreen(new AccountListScreen(game));
			});

			// Returning true marks the key event as handled, so other listeners don't act on it;
			// all other keys return false.
			return true;
		}

		return false;
	}
}
