package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class PasswordScreenTest {

    @Test
    void neverDoesNotStoreThePassword() throws Exception {
        // The login goes to a port where nothing listens.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        MainGame game = OptionsMenusTest.game(closedPort);
        game.settings.clearOverlays();
        game.settings.addOverlay(new CharacterRecord("1.6", "Alda", UiUtils.encodeBinary("old1234"), 1, 1, "0",
                "warrior", "male", "always"));
        PasswordScreen screen = new PasswordScreen(game, "Alda", 1, game.getScreenManager().getCrashUploader(),
                game.getScreenManager().getNetworkCallbacks());
        game.setScreen(screen);
        assertEquals("old1234", screen.passwordField.getText());

        OptionsMenusTest.button(screen.stage, "Save Password: Always").toggle();
        screen.passwordField.setText("secret1");
        OptionsMenusTest.button(screen.stage, "Save Password: Never");
        OptionsMenusTest.button(screen.stage, "OK").toggle();
        assertInstanceOf(LoadingScreen.class, game.getScreen());

        Settings loaded = new Settings();
        SettingsManager.loadSettings(loaded);
        CharacterRecord rec = loaded.getOverlays().get(0);
        assertEquals("never", rec.savePassword);
        assertEquals("", rec.password);
    }
}
