/*
 * Reacts to Escape or the Android back key on a stage and plays a sound. Built for a character
 * creation screen, it slides that screen out and then opens a VocationScreen. Built with the
 * one-argument constructor, it slides the account list out and exits the application.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class BackKeyListener extends InputListener {

    final CharacterCreateScreen screen;
    final MainGame game;
    final GameClient gameClient;
    final LoginClient loginClient;
    /**
     * Set only by the one-argument constructor, and then it takes precedence over screen in
     * keyDown.
     */
    AccountListScreen menu;

    BackKeyListener(CharacterCreateScreen screen, MainGame game, GameClient gameClient, LoginClient loginClient) {
        this.screen = screen;
        this.game = game;
        this.gameClient = gameClient;
        this.loginClient = loginClient;
    }

    /** The main menu's: the menu slides out and the program ends. */
    BackKeyListener(AccountListScreen menu) {
        this(null, null, null, null);
        this.menu = menu;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        // Escape or Android back key
        if (keycode != Input.Keys.ESCAPE && keycode != Input.Keys.BACK) {
            // Other keys stay unhandled and pass on to further listeners.
            return false;
        }

        Assets.playSound(3);
        if (menu != null) menu.transitionOut(Gdx.app::exit);
        else screen.transitionOut(() -> game.setScreen(new VocationScreen(game, gameClient, loginClient)));
        return true;
    }
}
