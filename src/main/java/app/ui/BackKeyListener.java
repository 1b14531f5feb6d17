package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class BackKeyListener extends InputListener {

    final CharacterCreateScreen screen;
    final MainGame game;
    final GameClient loginCallback;
    final LoginClient client;
    AccountListScreen menu;

    BackKeyListener(CharacterCreateScreen screen, MainGame game, GameClient loginCallback, LoginClient client) {
        this.screen = screen;
        this.game = game;
        this.loginCallback = loginCallback;
        this.client = client;
    }

    /** The main menu's: the menu slides out and the program ends. */
    BackKeyListener(AccountListScreen menu) {
        this(null, null, null, null);
        this.menu = menu;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        // Escape or Android back key
        if (keycode != 111 && keycode != 4) {
            return false;
        }

        Assets.playSound(3);
        if (menu != null) menu.transitionOut(Gdx.app::exit);
        else screen.transitionOut(() -> game.setScreen(new VocationScreen(game, loginCallback, client)));
        return true;
    }
}
