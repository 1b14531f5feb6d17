package app.ui;

import static app.ui.GameWorldTest.await;
import static app.ui.GameWorldTest.onRenderThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A new character from the vocation screen through GameClient's create request (12) and its reply;
 * the test plays the login server and the game server.
 */
class CharacterCreateTest {
    ServerSocket loginServer, gameServer;
    Socket login, peer;
    MainGame game;

    /** Picks the third card (wizard, male), gets the game server, submits the name; returns the 12's fields. */
    String create(String name) throws Exception {
        loginServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gameServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("dorvabex.loginPort", Integer.toString(loginServer.getLocalPort()));
        try {
            game = OptionsMenusTest.game();
        } finally {
            System.clearProperty("dorvabex.loginPort");
        }
        game.settings.clearOverlays();
        VocationScreen vocations = new VocationScreen(game, game.getScreenManager().getCrashUploader(), game.getScreenManager().getNetworkCallbacks());
        game.setScreen(vocations);
        vocations.vocationButtons.get(2).toggle();
        OptionsMenusTest.button(vocations.getStage(), "OK").toggle();
        login = loginServer.accept();
        login.setSoTimeout(10_000);
        assertEquals(3, body(login)[0]);
        assertEquals(16, body(login)[0]);
        // 100: world 1 at the game server's port.
        byte[] host = "127.0.0.1".getBytes(StandardCharsets.US_ASCII);
        int port = gameServer.getLocalPort();
        OutputStream out = login.getOutputStream();
        out.write(new byte[] { (byte) (6 + host.length), 0, 100, 1, 0, (byte) host.length });
        out.write(host);
        out.write(new byte[] { (byte) port, (byte) (port >> 8) });
        out.flush();
        await(() -> game.getScreen() instanceof CharacterCreateScreen);
        CharacterCreateScreen screen = (CharacterCreateScreen) game.getScreen();
        onRenderThread(() -> {
            screen.nameField.setText(name);
            screen.passwordField.setText("secret1");
            screen.repeatField.setText("secret1");
            OptionsMenusTest.button(screen.stage, "Start Game").toggle();
            return null;
        });
        peer = gameServer.accept();
        peer.setSoTimeout(10_000);
        assertEquals(3, body(peer)[0]);
        assertEquals(208, body(peer)[0] & 0xFF);
        // 12: wstr session, i32 0, i32 0, wstr name, wstr password, u8 vocation, u8 gender.
        byte[] b = body(peer);
        assertEquals(12, b[0]);
        int p = 2 + b[1] + 8;
        String sent = new String(b, p + 1, b[p], StandardCharsets.UTF_8);
        p += 1 + b[p];
        p += 1 + b[p];
        return sent + " " + b[p] + " " + b[p + 1];
    }

    @AfterEach
    void close() throws Exception {
        game.getScreenManager().getCrashUploader().setDisconnectListener(null);
        for (AutoCloseable c : new AutoCloseable[] { peer, login, gameServer, loginServer }) if (c != null) c.close();
    }

    static byte[] body(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] body = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
        in.readFully(body);
        return body;
    }

    void reply(int... payload) throws Exception {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) frame[i + 2] = (byte) payload[i];
        peer.getOutputStream().write(frame);
    }

    @Test
    void proposedNamesAreShownAndAPickFillsTheNameField() throws Exception {
        assertEquals("Tester 2 1", create("tester"));
        reply(12, 2, 5, 'T', 'e', 's', 't', 'a', 5, 'T', 'e', 's', 't', 'o');
        await(() -> game.getScreen() instanceof ScreenSwitcher);
        ScreenSwitcher proposals = (ScreenSwitcher) game.getScreen();
        CharacterCreateScreen back = onRenderThread(() -> {
            OptionsMenusTest.button(proposals.getStage(), "Testo").toggle();
            // The panel slides out, then the create screen comes back.
            proposals.render(1f);
            proposals.render(1f);
            return (CharacterCreateScreen) game.getScreen();
        });
        assertEquals("Testo", back.nameField.getText());
    }

    @Test
    void aCreatedCharacterLogsInOnTheOpenLoginConnectionAndIsKept() throws Exception {
        assertEquals("Mira 2 1", create("mira"));
        reply(12, 0);
        await(() -> game.getScreen() instanceof LoadingScreen);
        assertEquals(3, body(login)[0]);
        assertEquals(19, body(login)[0]);
        assertFalse(game.settings.isDebugMode());
        Settings loaded = new Settings();
        SettingsManager.loadSettings(loaded);
        assertEquals("Mira", loaded.getOverlays().get(0).name);
        assertEquals(1, loaded.getOverlays().get(0).worldNr);
    }
}
