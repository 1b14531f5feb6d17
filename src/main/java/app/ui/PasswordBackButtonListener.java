/*
 * Handles the password screen's back button with a sound and a dismissal that ends on the account
 * list screen.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class PasswordBackButtonListener extends ChangeListener {
    final PasswordScreen screen;

    PasswordBackButtonListener(PasswordScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        // The screen switch goes in as a callback, so the screen decides when it runs.
        screen.dismiss(() -> screen.game.setScreen(new AccountListScreen(screen.game)));
    }
}
