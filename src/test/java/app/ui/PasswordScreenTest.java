/*
 * Builds a password screen for one saved character whose password is kept with mode "always", then
 * cycles the save-password button to Never and submits. It reads the record back from storage to
 * check that the mode and an empty password were saved, including after a resize rebuilds the
 * panel.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class PasswordScreenTest {

    /** Alda's password screen, her password saved "always"; the login goes to a port where nothing listens. */
    static PasswordScreen screen() throws Exception {
        int closedPort;
        // The OS picks a free port and the socket is closed at once, so the login has nowhere to
        // connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        MainGame game = OptionsMenusTest.game(closedPort);
        // Cleared so that the record read back at index 0 is this character.
        game.settings.clearCharacters();
        game.settings.addCharacter(new CharacterRecord("1.6", "Alda", UiUtils.encodeBinary("old1234"), 1, 1, "0",
                "warrior", "male", "always"));
        PasswordScreen screen = new PasswordScreen(game, "Alda", 1, game.getServices().getGameClient(),
                game.getServices().getLoginClient());
        game.setScreen(screen);
        return screen;
    }

    /** OK with "secret1", then the record as the settings read it back. */
    static CharacterRecord submitAndReload(PasswordScreen screen) {
        screen.passwordField.setText("secret1");
        OptionsMenusTest.button(screen.stage, "OK").toggle();
        // OK must reach the loading screen before the settings are read back.
        assertInstanceOf(LoadingScreen.class, screen.game.getScreen());
        Settings loaded = new Settings();
        SettingsManager.loadSettings(loaded);
        return loaded.getCharacters().get(0);
    }

    @Test
    void neverDoesNotStoreThePassword() throws Exception {
        PasswordScreen screen = screen();
        // The stored encoded password comes back decoded in the field.
        assertEquals("old1234", screen.passwordField.getText());

        OptionsMenusTest.button(screen.stage, "Save Password: Always").toggle();
        // Only confirms that the button now reads Never; button() throws otherwise.
        OptionsMenusTest.button(screen.stage, "Save Password: Never");
        CharacterRecord rec = submitAndReload(screen);
        assertEquals("never", rec.savePassword);
        assertEquals("", rec.password);
    }

    @Test
    void neverStaysWhenTheLayoutIsRebuilt() throws Exception {
        PasswordScreen screen = screen();
        OptionsMenusTest.button(screen.stage, "Save Password: Always").toggle();
        // A window taller than wide rebuilds the panel in its other layout.
        screen.resize(600, 900);
        OptionsMenusTest.button(screen.stage, "Save Password: Never");
        CharacterRecord rec = submitAndReload(screen);
        assertEquals("never", rec.savePassword);
        assertEquals("", rec.password);
    }
}
