/*
 * Handles the Escape and Back keys on the vocation screen: it plays sound 3, slides the panel out
 * and then switches to a new account list screen. Returning true marks the key as handled, and any
 * other key returns false so it goes on to other listeners.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class VocationBackKeyListener extends InputListener {
    final VocationScreen screen;
    final MainGame game;
    VocationBackKeyListener(VocationScreen screen, MainGame game) {
        this.screen = screen;
        this.game = game;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        if (keycode == Keys.ESCAPE || keycode == Keys.BACK) {
            Assets.playSound(3);
            screen.animateOut(() -> game.setScreen(new AccountListScreen(game)));
            return true;
        }
        return false;
    }
}
