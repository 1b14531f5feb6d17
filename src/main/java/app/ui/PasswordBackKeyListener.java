/*
 * The Escape and Back keys do the same as the password screen's back button: sound 3, then
 * dismissal to the account list screen.
 */
package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class PasswordBackKeyListener extends InputListener {
    final PasswordScreen screen;
    final MainGame game;

    PasswordBackKeyListener(PasswordScreen screen, MainGame game) {
        this.screen = screen;
        this.game = game;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
            Assets.playSound(3);
            screen.dismiss(() -> game.setScreen(new AccountListScreen(game)));
            // True marks the key as handled, while any other key returns false and passes on.
            return true;
        }
        return false;
    }
}
