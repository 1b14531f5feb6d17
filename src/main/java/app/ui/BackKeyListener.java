package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class BackKeyListener extends InputListener {

    final CharacterCreateScreen screen;
    final MainGame game;
    final GameClient loginCallback;
    final LoginClient client;

    BackKeyListener(CharacterCreateScreen screen, MainGame game, GameClient loginCallback, LoginClient client) {
        this.screen = screen;
        this.game = game;
        this.loginCallback = loginCallback;
        this.client = client;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        // Escape or Android back key
        if (keycode != 111 && keycode != 4) {
            return false;
        }

        Assets.setAudioSetting(3);
        screen.transitionOut(() -> game.setScreen(new VocationScreen(game, loginCallback, client)));
        return true;
    }
}
