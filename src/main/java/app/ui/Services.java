/*
 * Each getter returns the same client on every later call, and the game client depends on the
 * login client.
 */
package app.ui;

/** Owns the login and game-server clients, built on first use since LoginClient needs Gdx.files. */
public class Services {
    private final Settings settings;
    private final MainGame game;
    private LoginClient loginClient;
    private GameClient gameClient;

    public Services(Settings settings, MainGame game) {
        this.settings = settings;
        this.game = game;
    }

    public LoginClient getLoginClient() {
        if (loginClient == null) {
            loginClient = new LoginClient(settings, game);
        }
        return loginClient;
    }

    public GameClient getGameClient() {
        if (gameClient == null) {
            // Goes through getLoginClient rather than the field, so the login client exists before
            // the game client receives it.
            gameClient = new GameClient(settings, game, getLoginClient());
        }
        return gameClient;
    }
}
