/*
 * Drives character creation end to end, with two FakeServers standing in for the login server and
 * the game server. create() picks a card on VocationScreen and answers the login server's op 100
 * with a world on the local host. It then fills in the CharacterCreateScreen fields on the render
 * thread and parses the create request that reaches the game server. Each test then replies to
 * that request: one reply leads to NameProposalScreen, another to LoadingScreen and a saved
 * character. After each test the client's disconnect listener is cleared before both servers
 * close.
 */
package app.ui;

import static app.ui.GameWorldTest.await;
import static app.ui.GameWorldTest.onRenderThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A new character from the vocation screen through GameClient's create request (12) and its reply;
 * the test plays the login server and the game server.
 */
class CharacterCreateTest {
    /**
     * Each test gets its own pair of servers, and login.listen() supplies the port the game is
     * built to connect to.
     */
    final FakeServer login = new FakeServer(), world = new FakeServer();
    MainGame game;

    /** Picks the third card (wizard, male), gets the game server, submits the name; returns the 12's fields. */
    String create(String name) throws Exception {
        game = OptionsMenusTest.game(login.listen());
        game.settings.clearCharacters();
        VocationScreen vocations = new VocationScreen(game, game.getServices().getGameClient(), game.getServices().getLoginClient());
        game.setScreen(vocations);
        vocations.vocationButtons.get(2).toggle();
        OptionsMenusTest.button(vocations.getStage(), "OK").toggle();
        login.accept();
        // The login connection must open with op 3 and then op 16; op() reads them in arrival
        // order, so a reordering fails here.
        assertEquals(3, login.op());
        assertEquals(16, login.op());
        // 100: world 1 at 127.0.0.1, the game server's port.
        int port = world.listen();
        login.send(100, 1, 0, 9, '1', '2', '7', '.', '0', '.', '0', '.', '1', port, port >> 8);
        await(() -> game.getScreen() instanceof CharacterCreateScreen);
        CharacterCreateScreen screen = (CharacterCreateScreen) game.getScreen();
        // The field edits and the button toggle run through onRenderThread, so they happen on the
        // thread that renders the live screen.
        onRenderThread(() -> {
            screen.nameField.setText(name);
            screen.passwordField.setText("secret1");
            screen.repeatField.setText("secret1");
            OptionsMenusTest.button(screen.stage, "Start Game").toggle();
            return null;
        });
        world.accept();
        assertEquals(3, world.op());
        assertEquals(208, world.op());
        // 12: wstr session, i32 0, i32 0, wstr name, wstr password, u8 vocation, u8 gender.
        byte[] b = world.frame();
        assertEquals(12, b[0]);
        // b[0] is the op and b[1] the session string's length, so 2 + b[1] passes the op, that
        // length byte and the session. Adding 8 passes the two i32 zeros and lands on the name's
        // length byte. Skipping the name and the password leaves b[p] as vocation and b[p + 1] as
        // gender.
        int p = 2 + b[1] + 8;
        String sent = new String(b, p + 1, b[p], StandardCharsets.UTF_8);
        p += 1 + b[p];
        p += 1 + b[p];
        return sent + " " + b[p] + " " + b[p + 1];
    }

    @AfterEach
    void close() throws Exception {
        game.getServices().getGameClient().setDisconnectListener(null);
        world.close();
        login.close();
    }

    @Test
    void proposedNamesAreShownAndAPickFillsTheNameField() throws Exception {
        // The name typed as "tester" reaches the server capitalised. Vocation 2 and gender 1 come
        // from the third card, index 2.
        assertEquals("Tester 2 1", create("tester"));
        // A 12 reply whose body carries two length-prefixed names, Testa and Testo, which the
        // client shows as proposals.
        world.send(12, 2, 5, 'T', 'e', 's', 't', 'a', 5, 'T', 'e', 's', 't', 'o');
        await(() -> game.getScreen() instanceof NameProposalScreen);
        NameProposalScreen proposals = (NameProposalScreen) game.getScreen();
        CharacterCreateScreen back = onRenderThread(() -> {
            OptionsMenusTest.button(proposals.getStage(), "Testo").toggle();
            // The panel slides out, then the create screen comes back.
            proposals.render(1f);
            proposals.render(1f);
            return (CharacterCreateScreen) game.getScreen();
        });
        // The pick goes back into the name field of the same create screen, ready to submit again.
        assertEquals("Testo", back.nameField.getText());
    }

    @Test
    void aCreatedCharacterLogsInOnTheOpenLoginConnectionAndIsKept() throws Exception {
        assertEquals("Mira 2 1", create("mira"));
        // A 12 reply of 0 leads to loading. The login ops 3 and 19 are read without a new accept,
        // so they arrived on the connection create() already opened.
        world.send(12, 0);
        await(() -> game.getScreen() instanceof LoadingScreen);
        assertEquals(3, login.op());
        assertEquals(19, login.op());
        // The creating flag is cleared, and the saved character keeps the world number 1 from the
        // op 100 reply.
        assertFalse(game.settings.isCreatingCharacter());
        Settings loaded = new Settings();
        SettingsManager.loadSettings(loaded);
        assertEquals("Mira", loaded.getCharacters().get(0).name);
        assertEquals(1, loaded.getCharacters().get(0).worldNr);
    }
}
