/*
 * Keeps one TCP session with the game server. It sends client requests as framed messages and
 * turns the server's framed messages into listener calls, map state and render-thread UI changes.
 * connect opens the socket on a background thread, starts a daemon listener thread, and then sends
 * the client info frame, a handshake and a login frame, in that order. Every outgoing body is
 * built with ByteWriter as an opcode byte followed by fields and goes through sendFrame, which
 * adds a 2-byte length and, once the cipher has switched on, enciphers the body. The listener
 * reads each frame, finishes the cipher switch when a payload starts with 209, and hands the rest
 * to dispatchPacket, which reads sub-messages back to back and routes each one by its first byte.
 * Map, menu and dialog sub-messages build shared state (tiles, currentMenu, currentNpcDialog, the
 * chunk buffer), and disconnect tears the session down and clears that state.
 */
package app.ui;

import app.util.Callback;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Stage;
import dorvabex.game.dialog.CellStyle;
import dorvabex.game.dialog.DialogBuilder;
import dorvabex.game.dialog.DialogSpec;
import dorvabex.game.dialog.DialogUtils;
import dorvabex.game.ui.GameHud;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GameClient {
    /**
     * Set by the constructor. disconnect and disconnectWithMessage clear it only while it still
     * points at the client being shut down, so an older client going away never unregisters a
     * newer one.
     */
    private static volatile GameClient instance = null;

    /**
     * Returns null before any client has been constructed and after the current client has
     * disconnected.
     */
    public static GameClient getInstance() {
        return instance;
    }
    /**
     * Written by the listener thread when a menu titled "Death" arrives and read by showMenu on
     * the render thread, hence volatile. connect resets it to false at the start of every session.
     */
    private volatile boolean dead = false;
    /** True once the server has sent us a death menu. */
    public boolean isDead() { return dead; }

    private final MainGame game;
    /**
     * Null until sendHandshake creates it. Volatile because sendFrame can run on the render,
     * connection and listener threads, and all of them read it together with the listener's switch
     * logic.
     */
    private volatile PacketCipher packetCipher;

    /**
     * Assigned on the connection thread started by connect. disconnect closes it and sets it to
     * null.
     */
    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;

    /**
     * The configuration is shared with the screens and holds the view size, the player position,
     * the language and the protocol flags that decide field widths in several sub-messages.
     */
    private final Settings clientConfig;
    private LoginClient loginClient;
    private LoginListener loadingListener;
    MapListener mapListener;
    private SkillListener skillListener;
    private ItemListener itemListener;
    private PlayerListener playerListener;
    private DisconnectListener disconnectListener;
    /**
     * World cells mapped to their decoded tile ids. Case 100 refills it completely, handleMove
     * adds one edge and drops the opposite one, and disconnect empties it. Only the listener
     * thread writes it, except for the clear in disconnect.
     */
    private final Map<CellPos, TileIds> tiles = new HashMap<>();
    /**
     * Guards disconnect against running twice. While it is true, the listener's finally block
     * neither prints the IOException nor calls disconnect, so an intentional close raises no
     * second teardown.
     */
    private volatile boolean disconnecting = false;
    private Thread listenerThread;

    /**
     * Holds a System.nanoTime value set by case 105. Case 176 compares it with the nanoTime it
     * captured itself, so both values must come from the same clock.
     */
    private volatile long lastActionTime = 0;
    /**
     * Set by sendRequestNext and markAwaitingResponse and consumed once by the first case 176
     * handler that sees it.
     */
    private volatile boolean awaitingResponse = false;


    private Socket serverSocket;
    /**
     * Aliases of out and in, set together with them in connect. sendFrame writes only through
     * rawOut, so a frame sent before connect has set these fails with "not connected".
     */
    private DataOutputStream rawOut;
    private DataInputStream rawIn;

    /**
     * Adopted lazily from Assets.dictionary by getDictionary, and reloaded and set back to null by
     * disconnect. decodeTile reads this field directly, so every path that decodes tiles calls
     * getDictionary first.
     */
    private ShortTable dictionary;

    /**
     * pingStart is a nanoTime stamp that is only meaningful while pinging is true. clearPing puts
     * it back to -1.
     */
    private volatile long pingStart = -1L;
    private volatile boolean pinging = false;


    /**
     * The new client registers itself as the instance at once, before connect runs, so the client
     * constructed last is the one getInstance returns.
     */
    public GameClient(Settings clientConfig, MainGame game, LoginClient loginClient) {
        GameClient.instance = this;
        this.clientConfig = clientConfig;
        this.game = game;
        this.loginClient = loginClient;
    }

    public void setDisconnectListener(DisconnectListener l) {
        this.disconnectListener = l;
    }
    /**
     * Milliseconds between the last sendAction and the move frame that answered it. It stays 0
     * until the first measurement.
     */
    private int lastLatency = 0;
    /**
     * Millisecond stamp of the last sendAction. A value of 0 means no action is waiting for a move
     * frame.
     */
    private long actionStartTime = 0;


    public void setPlayerListener(PlayerListener l) {
        this.playerListener = l;
    }

    public void setItemListener(ItemListener l) {
        this.itemListener = l;
    }

    public void setSkillListener(SkillListener l) {
        this.skillListener = l;
    }

    public void setLoadingListener(LoginListener l) {
        this.loadingListener = l;
    }

    public void setMapListener(MapListener l) {
        this.mapListener = l;
    }
    public int getLatency() {
        return lastLatency;
    }

    /**
     * Called by the move sub-messages 101 to 104. For example, an action sent at 1000 ms and a
     * move frame handled at 1085 ms give a latency of 85. The start time is then reset, so later
     * move frames without a new action keep the last value.
     */
    private void updateLatency() {
        if (actionStartTime > 0) {
            lastLatency = (int)(System.currentTimeMillis() - actionStartTime);
            actionStartTime = 0;
        }
    }
    /**
     * Called when a server text message (case 11) arrives, so that disconnect can tell whether the
     * connection ended right after such a message.
     */
    private void startPing() {
        pinging = true;
        pingStart = System.nanoTime();
    }

    /**
     * True only while a ping is marked and at most 2,000,000,000 ns (2 seconds) have passed. A
     * check 1.5 s after startPing returns true and one 2.5 s after returns false. The elapsed >= 0
     * test rejects a start stamp that lies after the current reading.
     */
    private boolean isPingPending() {
        if (!pinging) {
            return false;
        }

        long elapsed = System.nanoTime() - pingStart;
        return elapsed >= 0 && elapsed <= 2_000_000_000L;
    }

    private void clearPing() {
        pinging = false;
        pingStart = -1L;
    }


    /**
     * Sets the same flag that sendRequestNext sets. The 75/76 handler calls both, one after the
     * other.
     */
    @Deprecated
    public void markAwaitingResponse() {
        awaitingResponse = true;
    }

    /**
     * Starts a new session. It first tears down any previous socket on the calling thread, then
     * connects and logs in on a new thread, so the caller returns before the network work is done.
     * Failures are reported to loadingListener, or logged if there is none.
     */
    public void connect(String host, int port) {
        dead = false;
        clearPing();

        clientConfig.setLayoutFrozen(false);

        // Raising the flag before the old socket is closed makes the old listener thread end
        // quietly instead of calling disconnect on the state of the session that is starting.
        disconnecting = true;

        try {
            // Closing the old socket makes the old listener's blocking read throw, which ends its
            // loop.
            if (socket != null && !socket.isClosed()) socket.close();
        } catch (Exception ignored) {
        }

        // The join is skipped when connect is called from the listener thread itself, because a
        // thread would otherwise wait up to 500 ms for itself.
        if (listenerThread != null && listenerThread != Thread.currentThread()) {
            try {
                listenerThread.join(500);
            } catch (InterruptedException ignored) {
            }
        }
        listenerThread = null;
        // Lowered again before the new connection starts, so a real failure in the new session is
        // handled by disconnect.
        disconnecting = false;

        new Thread(() -> {
            try {
                if (clientConfig.isTlsTransport()) {
                    // In this mode the connection goes through TlsSockets on getProxyPort,
                    // and the port argument is not used.
                    socket = TlsSockets.connect(host, clientConfig.getProxyPort(), 5000);
                } else {
                    socket = new Socket();
                    // Plain TCP connection to the given host and port, with a 5000 ms timeout.
                    socket.connect(new InetSocketAddress(host, port), 5000);
                }

                try {
                    // Turning off Nagle's algorithm sends the many small frames at once. A failure
                    // here is ignored because the connection still works without it.
                    socket.setTcpNoDelay(true);
                } catch (Exception ignored) {
                }

                out = new DataOutputStream(socket.getOutputStream());
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 4096));

                // Must be set before the first frame is sent, because sendFrame writes through
                // rawOut.
                rawOut = out;
                rawIn = in;

                // The listener is started before any frame is sent, so the server's replies,
                // including the 209 switch, are read as they arrive.
                startListener();
                // The client info frame goes out before the handshake and login frames that
                // follow.
                sendClientInfo();

                // A new character logs in with opcode 12 (sendCharacterLogin), otherwise with opcode 13
                // (sendNewCharacterLogin). Both send the handshake first.
                if (clientConfig.isCreatingCharacter()) {
                    sendCharacterLogin();
                } else {
                    sendNewCharacterLogin();
                }

            } catch (IOException ex) {
                // Covers connect timeouts and write failures in the steps above. The user sees the
                // translated connection-lost text with error code 1.
                LoginListener dp = loadingListener;
                if (dp != null) {
                    dp.showError(1, Assets.translate(clientConfig.getLanguage(), "id_connection_to_game_server_lost"));
                } else {
                    com.badlogic.gdx.Gdx.app.error("GameClient", "connect failed with no loading listener", ex);
                }
            }
        }, "GameConnectionThread").start();
    }

    /**
     * Synchronized, so frames from different threads are never interleaved on the stream and the
     * cipher is applied to one body at a time. The cipher works on the caller's array in place.
     * The body must fit in the 2-byte length: a 3-byte body becomes a 5-byte frame.
     */
    private synchronized void sendFrame(byte[] body) throws IOException {
        PacketCipher c = packetCipher;
        // The body is enciphered before framing, so the cipher never sees the length prefix.
        if (c != null && c.isRxEnabled()) {
            c.applyRx(body, 0, body.length);
        }
        // The capacity of body length plus 8 leaves room for the prefix without growing the
        // buffer.
        ByteWriter prefix = new ByteWriter(body.length + 8);
        prefix.writeShort(body.length);
        prefix.writeBytes(body);
        byte[] frame = prefix.toBytes();
        logPacket("C->S", frame);
        OutputStream o = rawOut;
        // Throws an IOException instead of a NullPointerException when no session is open, so
        // callers handle it like any other send failure.
        if (o == null) throw new IOException("not connected");
        o.write(frame);
        o.flush();
    }

    /**
     * Fixes the view size for the session and announces it to the server. The header and footer
     * heights sent here are the column and row counts the client later uses to decode map frames,
     * so both sides depend on them staying fixed.
     */
    public void sendClientInfo() throws IOException {

        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        // With a zero-size window (for example while minimized), the view is not recomputed and
        // the previous size is sent.
        if (w > 0 && h > 0) {
            clientConfig.setLayoutFrozen(false);
            clientConfig.computeView(w, h, 3);
        }
        // The layout stays frozen until disconnect or the next connect unfreezes it, so the view
        // used to decode tiles matches the view announced here.
        clientConfig.setLayoutFrozen(true);
        ByteWriter writer = new ByteWriter();
        // Opcode 3 opens the client info frame. The 36 that follows also appears in the handshake,
        // chat and the closing field of this frame.
        writer.writeByte(3);

        writer.writeByte(36);


        writer.writeString(clientConfig.getLanguage());

        writer.writeByte(clientConfig.getProtocolVersion());

        writer.writeShort(clientConfig.getClientVersion());

        // Mode 5 is sent only in night mode with a loaded chunk store. Otherwise 0 is sent. Case
        // 100 checks the same two conditions before it places the player.
        if (clientConfig.isNightMode() && Assets.chunkStore != null) {
            writer.writeByte(5);
        } else {
            writer.writeByte(0);
        }

        String platform = getPlatformName();
        // The app name is joined with the platform, so an app named "client" running on Android
        // sends "client/android".
        writer.writeString(clientConfig.getAppName() + "/" + platform);
        writer.writeShort(12);

        // Number of view columns. Case 100 and handleMove decode exactly this many tiles per row.
        writer.writeByte(clientConfig.getHeaderHeight());

        // Number of view rows. Case 100 and handleMove decode exactly this many tiles per column.
        writer.writeByte(clientConfig.getFooterHeight());

        writer.writeByte(0);

        writer.writeShort(36);

        sendFrame(writer.toBytes());
    }

    /**
     * Maps libGDX's application type to a lowercase platform tag. Types not listed become
     * "unknown".
     */
    private static String getPlatformName() {
        switch (Gdx.app.getType()) {
            case Android: return "android";
            case iOS: return "ios";
            case Desktop: return "desktop";
            case WebGL: return "web";
            default: return "unknown";
        }
    }

    /**
     * Sends opcode 208 with the millisecond timestamp, a nonce, the HMAC signature computed from
     * both and the session id, the session id itself and "36". The nonce joins the timestamp in
     * hex with a random int in hex, so ts 255 gives "ff-" followed by the random part.
     */
    private void sendHandshake() throws IOException {
        long ts = System.currentTimeMillis();
        String nonce = Long.toHexString(ts) + "-" + Integer.toHexString(new java.security.SecureRandom().nextInt());
        String sid = null;
        try {
            // Any failure reading the session id is swallowed, and the handshake then goes out
            // with an empty session id and a signature computed with null.
            sid = clientConfig.getSessionId();
        } catch (Throwable ignored) {}

        ByteWriter w = new ByteWriter();
        w.writeByte(208);
        w.writeString(String.valueOf(ts));
        w.writeString(nonce);
        w.writeString(LoginClient.hmacSignature(ts, nonce, sid));
        // A missing session id is sent as an empty string, so the frame always holds five strings.
        w.writeString(sid == null ? "" : sid);
        w.writeString(String.valueOf(36));
        sendFrame(w.toBytes());

        // The cipher is created only after the handshake frame is written, so that frame is
        // never enciphered. The cipher stays unswitched until the server answers with 209.
        packetCipher = PacketCipher.create(
                "REPLACE_WITH_PACKET_KEY_HEX", 36, sid, ts, nonce);
    }

    /**
     * Sends the handshake first. The login frame that follows is also sent in plain text, because
     * the new cipher's outgoing side stays off until the server's 209 arrives.
     */
    public void sendCharacterLogin() throws IOException {
        sendHandshake();
        ByteWriter writer = new ByteWriter();
        writer.writeByte(12);

        writer.writeString(clientConfig.getSessionId());
        // Two zero ints fill fixed fields of the login layout.
        writer.writeInt(0);
        writer.writeInt(0);

        writer.writeString(clientConfig.getUsername());
        writer.writeString(clientConfig.getPassword());

        // Class and subclass bytes. openLoginScreen later reads them as 1 = warrior, 2 = wizard
        // and 1 = male, 2 = female.
        writer.writeByte(clientConfig.getVocationClass());
        writer.writeByte(clientConfig.getVocationSubclass());

        sendFrame(writer.toBytes());

    }

    /**
     * Opcode 13 login: the same handshake and credential fields as opcode 12, followed by the icon
     * size and a fixed run of settings.
     */
    public void sendNewCharacterLogin() throws IOException {
        sendHandshake();
        ByteWriter writer = new ByteWriter();
        writer.writeByte(13);

        writer.writeString(clientConfig.getSessionId());
        writer.writeInt(0);
        writer.writeInt(0);

        writer.writeString(clientConfig.getUsername());
        writer.writeString(clientConfig.getPassword());

        writer.writeByte(clientConfig.getIconSize());

        // Each setting below is written as one byte followed by one short, and the sequence ends
        // with the lone byte 40. The server reads them by position, so their order must not
        // change.
        writer.writeByte(2);
        writer.writeShort(62);


        writer.writeByte(10);
        writer.writeShort(45);
        writer.writeByte(11);
        writer.writeShort(57);
        writer.writeByte(20);
        writer.writeShort(61);
        writer.writeByte(21);
        writer.writeShort(63);
        writer.writeByte(22);
        writer.writeShort(70);
        writer.writeByte(23);
        writer.writeShort(67);
        writer.writeByte(24);
        writer.writeShort(60);
        writer.writeByte(25);
        writer.writeShort(67);
        writer.writeByte(26);
        writer.writeShort(66);
        writer.writeByte(27);
        writer.writeShort(46);
        writer.writeByte(30);
        writer.writeShort(45);
        writer.writeByte(33);
        writer.writeShort(24);

        writer.writeByte(3);
        writer.writeShort(73);

        writer.writeByte(40);

        sendFrame(writer.toBytes());
    }

    /**
     * Runs on the listener thread once case 13 has been parsed. The loading bar is set to full and
     * a preloading line is shown. Everything else is posted to the render thread, because
     * setScreen must run there.
     */
    private void enterGame() {
        if (loadingListener != null) {
            loadingListener.setProgress(1.0f);
            loadingListener.showLine(Assets.translate(clientConfig.getLanguage(), "id_connection_to_game_server_preloading"));
        }

        Gdx.app.postRunnable(() -> {
            try {

                // GameScreen is constructed before opcode 14 is sent. If construction throws, the
                // exception is rethrown, opcode 14 is never sent and no crash reports are
                // uploaded.
                game.setScreen(new GameScreen(game, this, clientConfig));
            } catch (Throwable t) {
                System.out.println("[ENTERGAME] GameScreen construction FAILED: " + t);
                t.printStackTrace();
                System.out.flush();
                throw t;
            }

            try {
                ByteWriter writer = new ByteWriter();
                // Opcode 14 follows the screen switch. A send failure is only printed, and the
                // crash report upload still runs.
                writer.writeByte(14);
                sendFrame(writer.toBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }

            CrashReporter.uploadPendingReports(this);
        });
    }

    /**
     * Null or whitespace-only text is dropped without sending anything. The capacity allows up to
     * 3 bytes per character plus 64 bytes for the header.
     */
    public void sendChat(String text) throws IOException {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        ByteWriter w = new ByteWriter(text.length() * 3 + 64);
        // Opcode 206, the fixed short 36, then the text as a long string.
        w.writeByte(206);
        w.writeShort(36);
        w.writeLongString(String.valueOf(text));
        sendFrame(w.toBytes());
    }

    /**
     * Shuts down on a best-effort basis: chat text, then logout opcode 20, flush, close. Each step
     * has its own try, so a failure does not skip the next one. It returns true once sendChat
     * returned normally, which includes the early return for blank text. It does not call
     * disconnect itself. Closing the socket ends the listener, whose finally block then calls
     * disconnect.
     */
    public boolean disconnectWithMessage(String text) {
        boolean sent = false;
        try {

            sendChat(text);
            sent = true;
        } catch (Throwable ignored) {}
        try {

            ByteWriter w = new ByteWriter();
            w.writeByte(20);
            sendFrame(w.toBytes());
        } catch (Throwable ignored) {}

        try { if (rawOut != null) rawOut.flush(); } catch (Throwable ignored) {}
        try { if (socket != null) socket.close(); } catch (Throwable ignored) {}
        // Unregisters only if no newer client has replaced this one.
        if (GameClient.instance == this) {
            GameClient.instance = null;
        }
        return sent;
    }

    /**
     * Music and sounds are stopped before the frame is written, so they stop even if the send
     * throws.
     */
    public void sendLogout() throws IOException {
        SoundManager.stopMusic();
        SoundManager.stopSounds();
        ByteWriter writer = new ByteWriter();
        writer.writeByte(20);
        sendFrame(writer.toBytes());
    }
    /**
     * Opcode 30. It is also sent automatically in answer to the server's sub-message 20.
     */
    public void sendRefresh() throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(30);
        sendFrame(writer.toBytes());
    }

    /**
     * Opcode 31. It is also sent after every absolute position sub-message (105).
     */
    public void sendStatusRequest() throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(31);
        sendFrame(writer.toBytes());
    }
    /**
     * Records the send time so the next move sub-message (101 to 104) can compute the latency. The
     * id byte is the opcode itself.
     */
    public void sendAction(byte id) throws IOException {
        actionStartTime = System.currentTimeMillis();
        ByteWriter writer = new ByteWriter();
        writer.writeByte(id);
        sendFrame(writer.toBytes());
    }
    public void sendSelect(int slot) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(110);
        writer.writeByte(slot);
        sendFrame(writer.toBytes());
    }
    public void sendInteract(int id) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(111);
        writer.writeByte(id);
        sendFrame(writer.toBytes());
    }
    public void sendUseItem(int slot) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(120);
        writer.writeByte(slot);
        sendFrame(writer.toBytes());
    }

    /**
     * Opcode 130 with the two coordinates in writeSmallInts' encoding. sendTargetAt uses the same
     * layout with opcode 160.
     */
    public void sendTileSelect(int x, int y) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(130);

        writer.writeSmallInts(new int[] { x, y });
        sendFrame(writer.toBytes());
    }
    public void sendDrop(int id) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(131);
        writer.writeByte(id);
        sendFrame(writer.toBytes());
    }

    public void sendTrade(int id) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(140);
        writer.writeByte(id);
        sendFrame(writer.toBytes());
    }


    public void sendCommand(String text) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(150);
        writer.writeString(text);
        sendFrame(writer.toBytes());
    }

    public void sendTextPair(String a, String b) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(151);
        writer.writeString(a);
        writer.writeString(b);
        sendFrame(writer.toBytes());
    }

    public void sendOption(int id) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(152);
        writer.writeByte(id);
        sendFrame(writer.toBytes());
    }
    public void sendClose(int id) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(154);
        writer.writeByte(id);
        sendFrame(writer.toBytes());
    }
    /**
     * Only the low 8 bits of each value are sent, so slot 300 goes out as 44.
     */
    public void sendSlotAction(int slot, int action) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(171);

        writer.writeByte(slot & 0xFF);
        writer.writeByte(action & 0xFF);
        sendFrame(writer.toBytes());
    }
    public void sendTargetAt(int x, int y) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(160);

        writer.writeSmallInts(new int[]{x, y});
        sendFrame(writer.toBytes());
    }

    /**
     * The flag is set before the frame is written, so it is already visible when the reply
     * (sub-message 176) is handled.
     */
    public void sendRequestNext() throws IOException {

        awaitingResponse = true;
        ByteWriter writer = new ByteWriter();
        writer.writeByte(161);
        sendFrame(writer.toBytes());
    }

    public void sendSwapSlots(int a, int b) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(164);
        writer.writeByte(a);
        writer.writeByte(b);
        sendFrame(writer.toBytes());
    }
    public void sendMoveItem(int from, int to) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(165);
        writer.writeByte(from);
        writer.writeByte(to);
        sendFrame(writer.toBytes());
    }

    public void sendCastSpell(int slot) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(169);
        writer.writeByte(slot);
        sendFrame(writer.toBytes());
    }

    /**
     * The HUD's item, depot and recipe requests. Hotbar slots are those of the ring's page, depot
     * slots those of the depot page shown, both 1-based; a recipe is its drink id.
     */
    public void wearItem(int slot) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(135);
        writer.writeByte(slot);
        sendFrame(writer.toBytes());
    }
    public void requestTake(int slot) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(166);
        writer.writeByte(slot);
        sendFrame(writer.toBytes());
    }
    /**
     * Opcode 168 takes the depot slot first and the hotbar slot second. requestStoreDepotItem
     * (167) writes them in the opposite order.
     */
    public void requestTakeDepotItem(int depotSlot, int slot) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(168);
        writer.writeByte(depotSlot);
        writer.writeByte(slot);
        sendFrame(writer.toBytes());
    }
    public void requestStoreDepotItem(int slot, int depotSlot) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(167);
        writer.writeByte(slot);
        writer.writeByte(depotSlot);
        sendFrame(writer.toBytes());
    }
    public void requestSwitchDepotPage(int page) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(163);
        writer.writeByte(page);
        sendFrame(writer.toBytes());
    }
    /**
     * The recipe id is sent as a short, like in sendFavourite (145).
     */
    public void sendBrew(int recipe) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(144);
        writer.writeShort(recipe);
        sendFrame(writer.toBytes());
    }
    public void sendFavourite(int recipe) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(145);
        writer.writeShort(recipe);
        sendFrame(writer.toBytes());
    }
    /**
     * The text of one saved crash report, which may be several KB long. Past 20000 chars (a deep
     * stack overflow trace) it is cut, so the frame stays within its 2-byte length.
     */
    public void sendCrashReport(String report) throws IOException {
        // 20000 characters at up to 3 UTF-8 bytes each is at most 60000 bytes, which leaves room
        // for the opcode and string header below 65536.
        report = report.substring(0, Math.min(report.length(), 20000));
        ByteWriter writer = new ByteWriter(report.length() * 3 + 64);
        writer.writeByte(207);
        writer.writeLongString(report);
        sendFrame(writer.toBytes());
    }
    /**
     * Opcode 170 followed by nine shorts, a 19-byte body.
     */
    public void sendBulkAction(int p1, int p2, int p3, int p4,
                               int p5, int p6, int p7, int p8, int p9) throws IOException {

        ByteWriter writer = new ByteWriter();
        writer.writeByte(170);

        writer.writeShort(p1);
        writer.writeShort(p2);
        writer.writeShort(p3);
        writer.writeShort(p4);
        writer.writeShort(p5);
        writer.writeShort(p6);
        writer.writeShort(p7);
        writer.writeShort(p8);
        writer.writeShort(p9);
        sendFrame(writer.toBytes());
    }
    /**
     * Opcode 73: two shorts and a byte. showMenu sends it with (menu id, 0, 0) when a menu is
     * dismissed.
     */
    public void sendTripleAction(int a, int b, int c) throws IOException {

        ByteWriter writer = new ByteWriter();
        writer.writeByte(73);
        writer.writeShort(a);
        writer.writeShort(b);

        writer.writeByte(c);
        sendFrame(writer.toBytes());
    }


    /**
     * Menu replies 70, 71 and 72 share a head: opcode, short menu id, short 0, byte 0, byte slot,
     * short 0, byte 0. Each then adds its own tail. Sound 3 plays before the send, and an
     * IOException is only logged, so UI callbacks can call these methods without handling
     * exceptions.
     */
    public void sendMenuFooterChoice(int menuId, int slot) {
        try {
            SoundManager.playSound(3);
            ByteWriter w = new ByteWriter();
            w.writeByte(70);
            w.writeShort(menuId);
            w.writeShort(0);
            w.writeByte(0);
            w.writeByte(slot);
            w.writeShort(0);
            w.writeByte(0);
            sendFrame(w.toBytes());
        } catch (IOException e) {
            Gdx.app.error("MenuSend", "sendMenuFooterChoice failed", e);
        }
    }

    public void sendMenuOptionChoice(int menuId, int selected, int requestId) {
        try {
            SoundManager.playSound(3);
            ByteWriter w = new ByteWriter();
            w.writeByte(71);
            w.writeShort(menuId);
            w.writeShort(0);
            w.writeByte(0);
            // A selection of 0 is sent as 1. Other values keep their low 8 bits: 5 is sent as 5
            // and 260 as 4.
            w.writeByte(selected == 0 ? 1 : (selected & 0xFF));
            w.writeShort(0);
            w.writeByte(0);
            // The trailing int ties the reply to an item. showMenu passes the menu item id here.
            w.writeInt(requestId);
            sendFrame(w.toBytes());
        } catch (IOException e) {
            Gdx.app.error("MenuSend", "sendMenuOptionChoice failed", e);
        }
    }

    public void sendMenuTextInput(int menuId, int inputId, String text) {
        try {
            SoundManager.playSound(3);
            ByteWriter w = new ByteWriter();
            w.writeByte(72);
            w.writeShort(menuId);
            w.writeShort(0);
            w.writeByte(0);
            w.writeByte(inputId);
            w.writeShort(0);
            w.writeByte(0);
            // Null text is sent as an empty string, so the string field is always present.
            w.writeString(text != null ? text : "");
            sendFrame(w.toBytes());
        } catch (IOException e) {
            Gdx.app.error("MenuSend", "sendMenuTextInput failed", e);
        }
    }


    /**
     * Built by sub-message 70, filled by 71 to 73, and shown and cleared by 74. Sub-messages 71 to
     * 74 that arrive with no open menu are read but not stored.
     */
    private MenuData currentMenu = null;

    /**
     * Adopts the table loaded into Assets on first use. If neither is set, it throws
     * IllegalStateException, which the map handlers catch as Exception, so the tile data of that
     * sub-message is not applied.
     */
    private ShortTable getDictionary() {
        if (dictionary == null && Assets.dictionary != null) {
            dictionary = Assets.dictionary;
        }
        if (dictionary == null) {
            throw new IllegalStateException(
                    "Dictionary not loaded but received map packet from server."
            );
        }
        return dictionary;
    }

    // Walks the decoding tree bit by bit; negative entries point to inner nodes.
    private int decodeSymbol(BitReader br, short[] tree) throws Exception {
        // i starts at the root, node 0.
        int i = 0;
        int bit;
        do {
            bit = br.readBit();
            if (bit == -1) {
                throw new Exception("Unexpected end of bit stream");
            }
        } while ((i = tree[-i * 2 + bit]) < 0);
        return i;
    }

    /**
     * Reads symbols until one maps to dictionary value 0. Every other value is added as a tile id,
     * so symbols mapping to 12, 40 and 0 give a tile with ids [12, 40]. It uses the dictionary
     * field directly, so getDictionary must have run first.
     */
    private TileIds decodeTile(BitReader br, short[] tree, int lx, int ly) throws Exception {
        TileIds tile = new TileIds(lx, ly, 0);
        while (true) {
            int id = decodeSymbol(br, tree);

            short dictId = dictionary.valueAt(id);

            // The table is reordered after every lookup, including the terminating 0. The sender
            // must apply the same reordering to encode the next symbol, which is why tiles have to
            // be decoded in exactly the order they were sent.
            dictionary.swapAdjacent(id);

            if (dictId == 0) {
                break;
            }
            tile.addTileId((int) dictId);
        }
        return tile;
    }

    /**
     * The column offset of the player in the view: 15 columns give 7, 16 give 8.
     */
    private int halfViewWidth() {
        return clientConfig.getHeaderHeight() / 2;
    }

    private int halfViewHeight() {
        return clientConfig.getFooterHeight() / 2;
    }

    /**
     * The columns to the right of the player: 15 columns give 15 - 1 - 7 = 7, and 16 give 16 - 1 -
     * 8 = 7. Left offset, player column and right span always add up to the column count.
     */
    private int rightSpan() {
        return clientConfig.getHeaderHeight() - 1 - halfViewWidth();
    }

    private int bottomSpan() {
        return clientConfig.getFooterHeight() - 1 - halfViewHeight();
    }

    /**
     * Turns a row-major view index into a world cell. With 15 columns, 11 rows and the player at
     * (100, 50), index 32 gives local (2, 2) and world (93 + 2, 45 + 2) = (95, 47) on the player's
     * floor.
     */
    CellPos indexToPosition(int idx) {
        int vw = clientConfig.getHeaderHeight();
        int lx = idx % vw;
        int ly = idx / vw;
        int mx = clientConfig.getPosX() - halfViewWidth();
        int my = clientConfig.getPosY() - halfViewHeight();
        return new CellPos(mx + lx, my + ly, clientConfig.getPosZ());
    }
    /**
     * Called for every frame in both directions, with "C->S" or "S->C".
     */
    private void logPacket(String dir, byte[] data) {
    }

    /**
     * Menu item categories: server types 1 and 2 are kept, and every other value becomes 0.
     */
    private int mapCategory(int serverType) {
        switch (serverType) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * ASCII digit key codes '0' to '9'.
     */
    private static boolean isDigit(int keyCode) {
        return (keyCode >= 0x30 && keyCode <= 0x39);
    }
    /**
     * True if some digit-keyed option is not a toggle. showMenu then gives items no tap action of
     * their own.
     */
    private static boolean hasSelectableOption(MenuData m) {
        if (m == null || m.entries == null) {
            return false;
        }
        for (MenuOption o : m.entries) {
            if (o.keyCode == 0x2D) {
                continue;
            }
            if (!isDigit(o.keyCode)) {
                continue;
            }
            if (!o.toggle) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if some digit-keyed option is a toggle. hasOptionFor uses this for filled cells.
     */
    private static boolean hasToggleOption(MenuData m) {
        if (m == null || m.entries == null) {
            return false;
        }
        for (MenuOption o : m.entries) {
            if (o.keyCode == 0x2D) {
                continue;
            }
            if (!isDigit(o.keyCode)) {
                continue;
            }
            if (o.toggle) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dialog text (174) and options (172) are kept here between sub-messages. closeNpcDialog
     * clears it on the render thread.
     */
    private NpcDialogData currentNpcDialog = null;

    /**
     * The toast variant with the extra true flag, used for sub-message 201. The popup is skipped
     * if the screen is not a GameScreen when the runnable runs.
     */
    public void showNpcDialog(int image, int imageType, String sender, String message, String hint) {
        Gdx.app.postRunnable(() -> {
            com.badlogic.gdx.Screen cs = game.getScreen();
            if (cs instanceof GameScreen) {
                ToastNotifier.showToast(((GameScreen) cs).getStage(), image, imageType, sender, message, hint, clientConfig, true);
            }
        });
    }

    /**
     * Used for sub-message 182. Like the other show methods, it posts to the render thread because
     * it touches the Stage.
     */
    public void showDialog(int image, int imageType, String sender, String message, String hint) {
        Gdx.app.postRunnable(() -> {
            com.badlogic.gdx.Screen cs = game.getScreen();
            if (cs instanceof GameScreen) {
                ToastNotifier.show(((GameScreen) cs).getStage(), image, imageType, sender, message, hint, clientConfig);
            }
        });
    }


    public void showSign(String text) {
        Gdx.app.postRunnable(() -> {
            com.badlogic.gdx.Screen cs = game.getScreen();
            if (cs instanceof GameScreen) PopupMessage.show(((GameScreen) cs).getStage(), text);
        });
    }

    public void showNotice(String text) {
        Gdx.app.postRunnable(() -> {
            com.badlogic.gdx.Screen cs = game.getScreen();
            if (cs instanceof GameScreen) NoticePopup.show(((GameScreen) cs).getStage(), text);
        });
    }
    /**
     * Read and written only inside runnables posted to the render thread, so it needs no
     * synchronization.
     */
    private NpcDialog dialogWindow = null;

    /**
     * The first call creates the window, puts it into the HUD overlay and closes the plain NPC
     * chat. Later calls only replace title, lines and options and raise the window. The callbacks
     * are built every time but used only when a window is created.
     */
    private void openNpcDialog(NpcDialogData data) {
        Gdx.app.postRunnable(() -> {
            if (!(game.getScreen() instanceof GameScreen gs)) return;
            Stage stage = gs.getStage();

            Runnable closeAction = () -> {
                try {
                    // Closing the window sends 0, the same value as choosing the farewell line.
                    sendClose(0x00);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                closeNpcDialog();
            };

            Callback<Integer> responseAction = (Integer optionIndex) -> {
                // Index 0 is the farewell line. Index n is option n-1 of the page shown (later data
                // updates the window). Out-of-range indexes give "", which is neither echoed to chat
                // nor blocks the reply.
                NpcDialogData shown = currentNpcDialog != null ? currentNpcDialog : data;
                String responseText = (optionIndex == 0)
                        ? Assets.translate(clientConfig.getLanguage(), "id_npc_farewell")
                        : (optionIndex - 1 >= 0 && optionIndex - 1 < shown.options.size())
                        ? shown.options.get(optionIndex - 1)
                        : "";

                if (playerListener != null && responseText != null && !responseText.isEmpty()) {
                    playerListener.onChatMessage(responseText);
                }

                try {
                    // The chosen index is sent as is, with 0 for farewell and n for option n-1.
                    sendClose(optionIndex);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only farewell closes the window locally. For any other choice, the window stays
                // open until the server sends new data or sub-message 173.
                if (optionIndex == 0) {
                    closeNpcDialog();
                }
            };

            // The cleanup posts again, so it runs after the dialog's own dismissal has finished on
            // the render thread. closeNpcDialog has already let go of the window: a window opened
            // since then stays the one that later data updates.
            Runnable cleanupAction = () -> {
                Gdx.app.postRunnable(() -> {
                    Screen currentScreen = game.getScreen();
                    if (currentScreen instanceof GameScreen) {
                        ((GameScreen) currentScreen).dismissNpcChat();
                    }
                });
            };


            // After closeNpcDialog has set the field to null, the next data creates a fresh window
            // instead of updating the dismissed one.
            if (dialogWindow == null) {
                dialogWindow = NpcDialog.create(stage, clientConfig, data.title, data.lines, data.options, closeAction, responseAction, cleanupAction);
                gs.getHud().getOverlayGroup().addActor(dialogWindow.root);
                gs.closeNpcChat();
            } else {
                dialogWindow.update(data.title, data.lines, data.options);
                dialogWindow.bringToFront();
            }
        });
    }



    /**
     * Posts to the render thread. If a window exists, it is dismissed and released. Otherwise the
     * screen's NPC chat is dismissed. Both paths clear the dialog data, so the next options-only
     * sub-message (172) starts with a blank title.
     */
    public void closeNpcDialog() {
        Gdx.app.postRunnable(() -> {
            if (dialogWindow != null) {
                dialogWindow.dismiss();
                dialogWindow = null;
                currentNpcDialog = null;
            } else {
                Screen screen = game.getScreen();
                if (screen instanceof GameScreen) {
                    ((GameScreen) screen).dismissNpcChat();
                }
                currentNpcDialog = null;
            }
        });
    }




    /**
     * Runs on the render thread when the server sends no name tags for a new character. The
     * loading screen is made the game state, the login listener and the visible screen before any
     * login request is sent, so the replies reach it.
     */
    public void openLoginScreen() {

        LoadingScreen dp = new LoadingScreen(game, loginClient, clientConfig.getUsername(), clientConfig.getWorldNr());

        game.setState(dp);
        loginClient.setListener(dp);
        game.setScreen(dp);

        try {
            // Cleared before logging in, so the next connect takes the opcode 13 login path.
            clientConfig.setCreatingCharacter(false);

            loginClient.sendLogin(clientConfig.getClientVersion(), clientConfig.getLanguage(), clientConfig.getAppName(), clientConfig.getProtocolVersion());
            loginClient.sendJoinGame(clientConfig.getTileSize(), 1);

            String firstName = UiUtils.capitalize(clientConfig.getUsername());
            // Class 1 maps to "warrior" and 2 to "wizard", subclass 1 to "male" and 2 to "female".
            // Any other value maps to "none".
            String spell = (clientConfig.getVocationClass() == 1) ? "warrior" : (clientConfig.getVocationClass() == 2 ? "wizard" : "none");
            String preaching = (clientConfig.getVocationSubclass() == 1) ? "male" : (clientConfig.getVocationSubclass() == 2 ? "female" : "none");

            // The character is stored locally with fixed placeholder fields and saved straight
            // away.
            CharacterRecord info = new CharacterRecord("102", firstName, "", clientConfig.getWorldNr(), 1, "0", spell, preaching, "never");
            game.settings.addCharacter(info);
            SettingsManager.saveSettings(game.settings);

        } catch (IOException e) {
            loginClient.onConnectionLost();
        }
    }


    /**
     * Reads length-prefixed frames until the stream ends. An end or socket error before the first
     * length byte ends the loop quietly. An end after it throws EOFException, which is caught
     * below as an IOException.
     */
    private void startListener() {

        listenerThread = new Thread(() -> {
            try {
                while (true) {
                    int b1, b2;
                    try {
                        b1 = in.readUnsignedByte();
                    } catch (EOFException wx) {
                        break;
                    } catch (java.net.SocketException wx) {
                        break;
                    }
                    b2 = in.readUnsignedByte();
                    // The length is little-endian: b1 = 0x05 and b2 = 0x01 give 0x0105 = 261
                    // payload bytes.
                    int len = (b2 << 8) | b1;
                    // The value can only be 0 to 65535, so only empty frames are skipped here.
                    if (len <= 0) {
                        continue;
                    }

                    byte[] payload = new byte[len];
                    // Blocks until the whole payload has arrived, so a frame is never handled
                    // half-read.
                    in.readFully(payload);

                    PacketCipher c = packetCipher;
                    // While a cipher exists but its incoming side is still off, this client
                    // waits for a payload that starts with 209. Any other frame in this window is
                    // dispatched without being deciphered.
                    if (c != null && !c.isTxEnabled()) {
                        if (len >= 1 && ((payload[0] & 0xFF) == 209)) {

                            // Incoming deciphering is enabled before the 210 ack goes out. Outgoing
                            // enciphering is enabled only after the ack is sent, because sendFrame
                            // enciphers only while isRxEnabled is true. This keeps the ack itself
                            // in plain text.
                            c.enableTx();
                            try {
                                ByteWriter ack = new ByteWriter();
                                ack.writeByte(210);
                                sendFrame(ack.toBytes());
                            } catch (IOException ignored) {}
                            c.enableRx();
                            continue;
                        }
                    } else if (c != null) {

                        // Once switched, every incoming payload is deciphered before dispatch,
                        // excluding the two length bytes. Outgoing bodies are enciphered in
                        // sendFrame through applyRx.
                        c.applyTx(payload, 0, len);
                    }

                    // Puts the two length bytes back in front of the payload, because
                    // dispatchPacket skips a 2-byte prefix before it reads sub-messages.
                    byte[] frame = new byte[2 + len];
                    frame[0] = (byte) b1;
                    frame[1] = (byte) b2;
                    System.arraycopy(payload, 0, frame, 2, len);

                    logPacket("S->C", frame);
                    handlePacket(frame);
                }
            } catch (IOException e) {
                // An error is printed only when the connection was not being closed on purpose.
                if (!disconnecting) e.printStackTrace();
            } finally {
                // An unexpected end of the stream tears the session down and notifies the
                // listeners. This is skipped while connect or disconnect is already doing so.
                if (!disconnecting) {
                    disconnect();
                }
            }
        }, "GameResponseListener");
        // A daemon thread does not keep the JVM running after the game exits.
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    /**
     * A RuntimeException thrown while parsing, such as a read past the end, drops the rest of that
     * frame but keeps the listener running. The frame is logged and appended to
     * crashes/desync.log. Errors from writing the log are ignored.
     */
    private void handlePacket(byte[] data) {
        try {
            dispatchPacket(data);
        } catch (RuntimeException markRuntime) {

            int len = data.length;
            // The first sub-opcode is the byte after the 2-byte prefix, or -1 if the frame has no
            // payload.
            int op0 = len > 2 ? (data[2] & 0xFF) : -1;
            StringBuilder hex = new StringBuilder();
            // The log head holds at most the first 32 bytes, prefix included.
            for (int h = 0, lim = Math.min(len, 32); h < lim; h++) {
                hex.append(String.format("%02X ", data[h] & 0xFF));
            }
            String summary = "len=" + len + " firstOpcode=" + op0
                    + " cause=" + markRuntime
                    + " head=[" + hex.toString().trim() + "]";
            Gdx.app.error("PKTDESYNC",
                    "Dropped a malformed frame: " + summary, markRuntime);

            try {
                java.io.File dir = new java.io.File("crashes");
                if (!dir.exists()) dir.mkdirs();
                try (java.io.PrintWriter pw = new java.io.PrintWriter(
                        new java.io.FileWriter(new java.io.File(dir, "desync.log"), true))) {
                    pw.println(new java.util.Date() + "  " + summary);

                    java.io.File bin = new java.io.File(dir, "desync-frame.hex");
                    // Only the first bad frame is dumped in full. Later ones appear only as
                    // summary lines in the log.
                    if (!bin.exists()) {
                        try (java.io.PrintWriter bw = new java.io.PrintWriter(bin)) {
                            for (int i = 0; i < data.length; i++) {
                                bw.print(String.format("%02X", data[i] & 0xFF));
                                // 32 bytes per line, separated by spaces.
                                if ((i & 0x1F) == 0x1F) bw.println();
                                else bw.print(' ');
                            }
                        }
                    }
                    for (StackTraceElement e : markRuntime.getStackTrace()) {
                        pw.println("    at " + e);
                        // Frames are printed from the throw site down to the first frame whose
                        // class name contains GameClient.
                        if (e.getClassName().contains("GameClient")) break;
                    }
                }
            } catch (Throwable ignored) {}

        }
    }

    /**
     * One frame can carry several sub-messages back to back. Each case must read exactly its own
     * fields, because the next sub-opcode is read where it stops. An unknown sub-opcode reads
     * nothing, so its next byte is taken as the next sub-opcode.
     */
    private void dispatchPacket(byte[] data) {
        ByteReader r = new ByteReader(data, 0);

        // frame length prefix
        r.readUnsignedShort();
        while (r.remaining() > 0) {
            r.position();
            int sub = r.readUnsignedByte() & 0xFF;

            switch (sub) {

                case 1: {
                    // The player id is stored in the config before listeners are told about it.
                    int playerId = r.readUnsignedShort();
                    clientConfig.setPlayerId(playerId);
                    if (playerListener != null) {
                        playerListener.onPlayerIdChanged(playerId);
                    }
                    break;
                }

                case 11: {
                    // A leading short is skipped.
                    r.readUnsignedShort();
                    String text = r.readUtf8String();

                    // Marks a ping, so a disconnect within the next 2 seconds does not call the
                    // disconnect listener.
                    startPing();

                    Gdx.app.postRunnable(() -> {
                        Screen currentScreen = game.getScreen();

                        // Any screen with a stage shows the text as a popup. Without one, the
                        // loading listener shows it as error 1.
                        if (currentScreen instanceof StageProvider) {
                            Stage stage = ((StageProvider) currentScreen).getStage();
                            PopupMessage.show(stage, text);
                        } else if (loadingListener != null) {
                            loadingListener.showError(1, text);
                        }
                    });

                    break;
                }

                case 12: {
                    int count = r.readUnsignedByte() & 0xFF;
                    // With no tags for a new character, the login screen is opened on the render thread
                    // instead.
                    if (count == 0 && clientConfig.isCreatingCharacter()) {

                        Gdx.app.postRunnable(() -> openLoginScreen());
                        break;
                    }
                    ArrayList<String> tags = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        tags.add(r.readUtf8String());
                    }
                    clientConfig.setTags(tags);

                    Gdx.app.postRunnable(() -> {
                        Screen currentScreen = game.getScreen();
                        // The name proposal screen opens only from the character creation screen.
                        // Otherwise only the config's tags change.
                        if (currentScreen instanceof CharacterCreateScreen) {
                            game.setScreen(new NameProposalScreen(game, (CharacterCreateScreen) currentScreen, tags));
                        }
                    });

                    break;
                }
                // Entering the game. The payload is read in the same decoding order the other map
                // sub-messages use, then enterGame runs. An Exception at any point (including a
                // missing dictionary) is printed and enterGame is not called.
                case 13: {
                    try {
                        ShortTable dict = getDictionary();

                        short[] tree = dict.getSecondary();

                        BitReader br = new BitReader(r);

                        ArrayList<Integer> rawDictIds = new ArrayList<>();
                        while (true) {

                            // Ids are decoded like one tile: symbols until the table yields 0,
                            // with the table reordered at each step.
                            int symbol = decodeSymbol(br, tree);

                            short dictId = dict.valueAt(symbol);

                            dict.swapAdjacent(symbol);

                            if (dictId == 0) {
                                break;
                            }
                            rawDictIds.add((int) dictId);
                        }

                        // The bit reader may have stopped inside a byte. The count bytes that
                        // follow start at the next whole byte.
                        br.alignToByte();

                        int n = r.readUnsignedByte() & 0xff;
                        ArrayList<Integer> res = new ArrayList<>();
                        for (int i = 0; i < n; i++) {
                            int v = r.readUnsignedShort() & 0xffff;
                            res.add(v);
                        }

                        int tailCount = r.readUnsignedByte() & 0xff;
                        ArrayList<PlayerAppearance> appearances = new ArrayList<>();
                        for (int i = 0; i < tailCount; i++) {

                            int pa_aura = r.readUnsignedByte();

                            int pa_code1 = r.readUnsignedShort();

                            int pa_value1 = 0, pa_value2 = 0, pa_value3 = 0, pa_value4 = 0;
                            byte[] t0 = new byte[3];
                            byte[] t1 = new byte[3];
                            byte[] t2 = new byte[3];
                            byte[] t3 = new byte[3];
                            byte[] t4 = new byte[3];
                            // Each entry is 3 bytes when its code passes UiUtils.isValidCode.
                            // Otherwise it has four more shorts and five 3-byte values, 26 bytes
                            // in all.
                            boolean plainColor = UiUtils.isValidCode(pa_code1);
                            if (!plainColor) {
                                pa_value1 = r.readUnsignedShort();
                                pa_value2 = r.readUnsignedShort();
                                pa_value3 = r.readUnsignedShort();
                                pa_value4 = r.readUnsignedShort();
                                r.readUnsigned24();
                                r.readUnsigned24();
                                r.readUnsigned24();
                                r.readUnsigned24();
                                r.readUnsigned24();
                            }

                            appearances.add(new PlayerAppearance(pa_aura, pa_code1, pa_value1, pa_value2, pa_value3, pa_value4, t0, t1, t2, t3, t4));
                        }

                        // One optional trailing byte is consumed if any data remains.
                        if (r.remaining() > 0) {
                            r.readUnsignedByte();
                        }

                        enterGame();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 20: {
                    try {
                        // The server's sub-message 20 is answered with the refresh opcode 30.
                        sendRefresh();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case 26: {

                    int statusMask = r.readInt();

                    // The mask is logged in hex before the listener gets it.
                    Gdx.app.log("WIDESTATUS",
                            "mask=0x" + Integer.toHexString(statusMask));
                    if (playerListener != null) {
                        playerListener.onStageChanged(statusMask);
                    }
                    break;
                }

                case 27: {
                    int gw = r.readInt();
                    if (playerListener != null) {
                        playerListener.onFlagChanged(gw);
                    }
                    break;
                }


                case 28: {
                    int hand = r.readInt();
                    int voteLogic = r.readInt();
                    if (playerListener != null) {
                        playerListener.onSizeChanged(hand, voteLogic);
                    }
                    break;
                }

                case 29: {
                    int dx = r.readInt();
                    int will_start = r.readInt();
                    if (playerListener != null) {
                        playerListener.onRectChanged(dx, will_start);
                    }
                    break;
                }

                case 30: {
                    // Any non-zero byte turns the effects on.
                    boolean on = (r.readUnsignedByte() != 0);
                    Gdx.app.postRunnable(() -> {
                        Screen cs = game.getScreen();
                        if (cs instanceof GameScreen) ((GameScreen) cs).setEffectsEnabled(on);
                    });
                    break;
                }

                case 31: {
                    int type = r.readUnsignedByte();
                    int subtype = r.readUnsignedByte();
                    System.out.println("[SMOGDBG] smog density=" + type + " style=" + subtype);

                    // Screen changes are posted to the render thread. If the screen is not a
                    // GameScreen by then, the value is dropped.
                    Gdx.app.postRunnable(() -> {
                        Screen cs = game.getScreen();
                        if (cs instanceof GameScreen) ((GameScreen) cs).setSmog(type, subtype);
                    });
                    break;
                }

                case 32: {
                    int type = r.readUnsignedByte();
                    Gdx.app.postRunnable(() -> {
                        Screen cs = game.getScreen();
                        if (cs instanceof GameScreen) ((GameScreen) cs).setWeather(type);
                    });
                    break;
                }

                case 33: {
                    int x = r.readUnsignedByte();
                    int y = r.readUnsignedByte();
                    if (playerListener != null) {
                        playerListener.onPairChanged(x, y);
                    }
                    break;
                }

                case 34: {
                    int slot = r.readUnsignedByte();
                    int value = r.readInt();
                    if (mapListener != null) {
                        mapListener.onStatusValue(slot, value);
                    }
                    break;
                }

                case 40: {
                    // The fields are read only to move the reader past them.
                    int dist = r.readUnsignedShort();
                    int y = r.readUnsignedShort();
                    int direction = r.readUnsignedByte();

                    // Skips a run-length row: each byte adds its high nibble plus 1 to x until x
                    // reaches 1024. A byte of 0xF0 covers 16 columns, so 64 such bytes end the
                    // loop.
                    for (int i = 0, x = 0; 1024 > x; x += (r.readUnsignedByte() >> 4) + 1) {

                    }
                    break;
                }

                case 41: {

                    // Read only to keep the reader aligned with the next sub-message.
                    int dist = r.readUnsignedShort();
                    int y = r.readUnsignedShort();
                    int direction = r.readUnsignedByte();
                    break;
                }

                case 51: {
                    // Read only to keep the reader aligned. Sub-messages 60, 65, 66, 186 and 195
                    // likewise read their strings and drop them.
                    int winner = r.readUnsignedShort();
                    int rank = r.readUnsignedByte();
                    break;
                }

                case 52: {
                    int a = r.readInt();
                    int b = r.readUnsignedByte();
                    if (playerListener != null) {
                        playerListener.onMoneyChanged(a);
                    }
                    break;
                }

                case 60: {

                    String text = r.readUtf8String();
                    String tab2_date = r.readUtf8String();
                    String footer_date = r.readUtf8String();
                    break;
                }
                case 65: {

                    String message = r.readUtf8String();
                    break;
                }

                case 66: {

                    String text2 = r.readUtf8String();
                    int char_map_i = r.readUnsignedByte();
                    String footer_msg = r.readUtf8String();

                    break;
                }
                case 67:
                case 68: {
                    String title = r.readLatin1String();
                    String url = r.readLatin1String();
                    // The URL is opened only if UiUtils.normalizeUrl returns a value. The open
                    // call runs on the render thread, and any failure is logged.
                    if (url != null) {
                        String safe = UiUtils.normalizeUrl(url);
                        if (safe != null) {
                            Gdx.app.postRunnable(() -> {
                                try {
                                    Gdx.net.openURI(safe);
                                } catch (Throwable t) {
                                    Gdx.app.error("ServerClient", "Failed to open URL: " + safe, t);
                                }
                            });
                        } else {
                            Gdx.app.error("ServerClient", "Invalid/blocked URL from server: " + url);
                        }
                    }
                    break;
                }


                case 69: {
                    boolean on = (r.readUnsignedByte() != 0);
                    Gdx.app.postRunnable(() -> {
                        Screen cs = game.getScreen();
                        // The screen effect needs a GameScreen, but the event sound plays in any
                        // case.
                        if (cs instanceof GameScreen) ((GameScreen) cs).setBloodMoon(on);
                        SoundManager.playEventStream(on ? "bloodmoon_start" : "bloodmoon_end");
                    });
                    break;
                }

                case 70: {
                    // A new menu replaces any menu still being built.
                    currentMenu = new MenuData();
                    int menu = r.readUnsignedShort() & 0xFFFF;
                    currentMenu.id = menu;


                    // The first short and the first string are skipped, and the second string
                    // becomes the title.
                    int d1 = r.readUnsignedShort();
                    String d2 = r.readUtf8String();
                    String d3 = r.readUtf8String();
                    currentMenu.title = d3;
                    int d4 = r.readUnsignedByte();


                    // A menu titled exactly "Death" marks the player as dead. showMenu then uses
                    // an opaque scrim and answers dismissal with footer choice 1.
                    if ("Death".equals(currentMenu.title)) {
                        dead = true;
                    }
                    Gdx.app.postRunnable(() -> {
                        Screen cs = game.getScreen();
                        if (cs instanceof GameScreen) {
                            GameHud hud = ((GameScreen) cs).getHud();
                            // If the HUD blocks touch input, the craft window is opened as the
                            // menu arrives.
                            if (hud != null && hud.isTouchBlocked()) {
                                hud.openCraftWindow();
                            }
                        }
                    });
                    break;
                }

                case 71: {
                    String label = r.readUtf8String();
                    int value = r.readUnsignedByte() & 0xFF;
                    if (currentMenu == null) {
                        break;
                    }
                    LeftChoice lc = new LeftChoice();
                    lc.label = label;
                    // Value 1 is kept, and every other value becomes 0.
                    lc.value = (value == 1) ? 1 : 0;
                    currentMenu.leftChoices.add(lc);
                    break;
                }

                case 72: {
                    String hintLabel = r.readUtf8String();
                    String hintValue = r.readUtf8String();
                    int hintNum = r.readUnsignedShort();
                    int code = r.readUnsignedByte();
                    if (currentMenu == null) {
                        break;
                    }
                    MenuHeader hdr = new MenuHeader();
                    hdr.label = hintLabel;
                    hdr.count = hintNum;
                    hdr.kind = code;
                    // The slot is always 0, so the text reply is sent with input id 1.
                    hdr.slot = 0;
                    hdr.hint = hintValue;
                    currentMenu.header = hdr;
                    break;
                }


                case 73: {
                    String footer1 = r.readUtf8String();
                    String footer2 = r.readUtf8String();
                    String footer3 = r.readUtf8String();
                    String message = r.readUtf8String();
                    if (currentMenu != null) {
                        currentMenu.footerTop = footer1;
                        currentMenu.footerMiddle = footer2;
                        currentMenu.footerBottom = footer3;
                        currentMenu.message = message;
                    }
                    // The items are read even when no menu is open, so the reader stays aligned.
                    int u1 = r.readUnsignedShort();
                    int u2 = r.readUnsignedByte();
                    int itemCount = r.readUnsignedShort() & 0xFFFF;
                    for (int i = 0; i < itemCount; i++) {
                        int itemId = r.readInt();
                        int di = r.readUnsignedByte() & 0xFF;


                        Integer styleKind = null;
                        Integer styleValue = null;
                        CellStyle cellStyle = null;

                        // Style by kind. Kinds 1, 2, 4 and 5 keep a non-zero short. Kind 3 reads a
                        // flag and a code, and its low flag bit adds four shorts and five 3-byte
                        // values for a full cell style. Kinds 6 to 8 keep their short even when it
                        // is 0. Any other kind stores its non-zero short as kind 4, so kind 9 with
                        // 16 becomes kind 4, value 16.
                        switch (di) {
                            case 1:
                            case 2:
                            case 4:
                                int colorId = r.readUnsignedShort() & 0xFFFF;
                                if (colorId > 0) {
                                    styleKind = di;
                                    styleValue = colorId;
                                }
                                break;
                            case 5:
                                int kmdCode = r.readUnsignedShort() & 0xFFFF;
                                if (kmdCode > 0) {
                                    styleKind = di;
                                    styleValue = kmdCode;
                                }
                                break;
                            case 3:
                                int flag = r.readUnsignedByte() & 0xFF;
                                int code = r.readUnsignedShort() & 0xFFFF;

                                if ((flag & 1) != 0) {
                                    int bg1 = r.readUnsignedShort() & 0xFFFF;
                                    int fr = r.readUnsignedShort() & 0xFFFF;
                                    int ac = r.readUnsignedShort() & 0xFFFF;
                                    int fn = r.readUnsignedShort() & 0xFFFF;
                                    int bd32 = r.readUnsigned24();
                                    int bd22 = r.readUnsigned24();
                                    int bd12 = r.readUnsigned24();
                                    int spellname2 = r.readUnsigned24();
                                    int styleflags = r.readUnsigned24();
                                    cellStyle = new CellStyle(flag, code, fr, bg1, ac, fn, bd32, bd22, bd12, spellname2, styleflags);
                                } else {
                                    if (code > 0) {
                                        styleKind = 3;
                                        styleValue = code;
                                    }
                                }
                                break;
                            case 6:
                            case 7:
                            case 8:
                                int value = r.readUnsignedShort() & 0xFFFF;
                                styleKind = di;
                                styleValue = value;
                                break;

                            default:
                                int more = r.readUnsignedShort() & 0xFFFF;
                                if (more > 0) {
                                    styleKind = 4;
                                    styleValue = more;
                                }
                                break;
                        }

                        String text = r.readUtf8String();
                        String detail = r.readUtf8String();
                        String extra = r.readUtf8String();
                        // Unknown categories become 0 through mapCategory.
                        int cat = r.readUnsignedByte() & 0xFF;
                        MenuItem item = new MenuItem();
                        item.id = itemId;
                        item.text = text;
                        item.detail = detail;
                        item.extra = extra;
                        item.type = mapCategory(cat);
                        item.styleKind = styleKind;
                        item.styleValue = styleValue;
                        item.cellStyle = cellStyle;

                        if (currentMenu != null) {
                            currentMenu.items.add(item);
                        }
                    }
                    break;
                }

                case 74: {
                    // Options end the menu. After the loop, the built menu is shown and cleared.
                    int optCount = r.readUnsignedShort() & 0xFFFF;

                    for (int i = 0; i < optCount; i++) {
                        int id = r.readInt();
                        String label = r.readUtf8String();
                        int keyCode = r.readUnsignedByte() & 0xFF;
                        int opt = r.readUnsignedByte() & 0xFF;
                        // Only option byte 0x08 marks a toggle option.
                        boolean optHighlight = (opt == 0x08);
                        // Key code 0x2D ('-') marks the close option. Its id's low byte becomes
                        // the slot sent when the menu is closed.
                        if (keyCode == 0x2D) {
                            if (currentMenu != null) {
                                currentMenu.closeSlot = id & 0xFF;
                            }
                            continue;
                        }
                        // Only digit-keyed options reach the menu.
                        if (!isDigit(keyCode)) {
                            continue;
                        }
                        if (currentMenu == null) {
                            continue;
                        }
                        MenuOption mo = new MenuOption();
                        mo.id = id;
                        mo.label = label;
                        mo.toggle = optHighlight;
                        mo.keyCode = keyCode;
                        currentMenu.entries.add(mo);
                    }
                    if (currentMenu != null) {
                        showMenu(currentMenu);
                        currentMenu = null;
                    }
                    break;
                }

                case 75:
                case 76: {
                    // The byte is read only to advance.
                    int dx = r.readUnsignedByte();

                    Gdx.app.postRunnable(() -> {
                        Screen cs = game.getScreen();
                        if (cs instanceof GameScreen) {
                            GameScreen gs = (GameScreen) cs;
                            // With a menu open, the server is asked for the next step. Otherwise
                            // the client resets its UI: it dismisses the dialog, reopens the craft
                            // window if touch is blocked, clears the pending task, unlocks input
                            // and closes the NPC dialog.
                            if (gs.hasOpenMenu()) {
                                try {
                                    markAwaitingResponse();
                                    sendRequestNext();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                DialogUtils.dismiss();
                                if (gs.getHud() != null && gs.getHud().isTouchBlocked()) {
                                    gs.getHud().openCraftWindow();
                                }

                                gs.clearPendingTask();
                                gs.getHud().setInputLocked(false);
                                closeNpcDialog();
                            }
                        }
                    });
                    break;
                }
                case 100: {
                    try {
                        // The table is reloaded before a full map is decoded, so decoding starts
                        // from the same table state the sender used.
                        getDictionary().reload();

                        BitReader br = new BitReader(r);

                        short[] tree = getDictionary().getSecondary();
                        int halfW = clientConfig.getPosX() - halfViewWidth();
                        int halfH = clientConfig.getPosY() - halfViewHeight();
                        int z = clientConfig.getPosZ();

                        // The stored map is replaced. handleMove later edits only its edges.
                        tiles.clear();

                        // Row-major from the top-left cell (posX - half width, posY - half
                        // height). 15 columns and 11 rows read 165 tiles.
                        for (int y = 0; y < clientConfig.getFooterHeight(); y++) {
                            for (int x = 0; x < clientConfig.getHeaderHeight(); x++) {
                                TileIds td = decodeTile(br, tree, x, y);
                                CellPos mp = new CellPos(halfW + x, halfH + y, z);
                                tiles.put(mp, td);
                                if (td.getAllTileIds().size() > 1) {
                                    System.out.println("[MULTI] " + (halfW + x) + "," + (halfH + y) + " = " + td.getAllTileIds());
                                }
                            }
                        }


                        br.alignToByte();

                        if (mapListener != null) {
                            // The listener gets a copy, so later edge updates do not change the
                            // map it was given.
                            mapListener.onTilesLoaded(new HashMap<>(tiles));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This runs even if decoding above threw, because that Exception is caught.
                    if (clientConfig.isNightMode() && Assets.chunkStore != null
                            && mapListener instanceof GameScreen) {
                        ((GameScreen) mapListener).setPlayerPosition(
                                clientConfig.getPosX(), clientConfig.getPosY(), clientConfig.getPosZ());
                    }
                    break;
                }

                // The player is moved one cell first (101 y-1, 102 x+1, 103 y+1, 104 x-1), so
                // handleMove computes the new edge from the updated position.
                case 101:
                    updateLatency();
                    clientConfig.pushPosition(clientConfig.getPosX(), clientConfig.getPosY() - 1, clientConfig.getPosZ());
                    handleMove(r, sub);
                    break;
                case 102:
                    updateLatency();
                    clientConfig.pushPosition(clientConfig.getPosX() + 1, clientConfig.getPosY(), clientConfig.getPosZ());
                    handleMove(r, sub);
                    break;
                case 103:
                    updateLatency();
                    clientConfig.pushPosition(clientConfig.getPosX(), clientConfig.getPosY() + 1, clientConfig.getPosZ());
                    handleMove(r, sub);
                    break;
                case 104:
                    updateLatency();
                    clientConfig.pushPosition(clientConfig.getPosX() - 1, clientConfig.getPosY(), clientConfig.getPosZ());
                    handleMove(r, sub);
                    break;

                case 105: {

                    // The absolute position replaces the current one. moved tells the map listener
                    // whether anything changed.
                    int fix_x = r.readUnsignedShort();
                    int fix_y = r.readUnsignedShort();
                    int z = r.readUnsignedByte();

                    boolean moved = (fix_x != clientConfig.getPosX()
                            || fix_y != clientConfig.getPosY()
                            || z != clientConfig.getPosZ());

                    clientConfig.pushPosition(fix_x, fix_y, z);
                    if (mapListener != null) {
                        Gdx.app.postRunnable(() -> mapListener.onPositionSet(moved));
                    }

                    try {
                        // Every absolute position is answered with a status request.
                        sendStatusRequest();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Makes any sub-message 176 captured before this point count as overtaken by a
                    // player action.
                    lastActionTime = System.nanoTime();
                    break;
                }

                case 110: {
                    // The index is read with readPackedInt, whose encoding depends on the view
                    // column count and autoStart. Sub-messages 111, 115, 127, 128, 130 and 131
                    // read indexes the same way.
                    int idx = r.readPackedInt(clientConfig.getHeaderHeight(), clientConfig.autoStart);
                    int spriteId = r.readUnsignedShort() & 0xFFFF;
                    int z = r.readUnsignedByte();
                    if (mapListener != null) {
                        mapListener.onObjectAdded(idx, spriteId, z);
                    }
                    break;
                }

                case 111: {

                    int fix_id = r.readPackedInt(clientConfig.getHeaderHeight(), clientConfig.autoStart);
                    if (mapListener != null) {
                        mapListener.onObjectRemoved(fix_id);
                    }
                    break;
                }

                case 112: {

                    r.readUnsignedShort();
                    break;
                }

                case 115: {

                    // A single-cell update at a view index. The table is not reloaded, so decoding
                    // continues from its current state.
                    int caSetDat = r.readPackedInt(clientConfig.getHeaderHeight(), clientConfig.autoStart);
                    CellPos mp = indexToPosition(caSetDat);
                    try {
                        BitReader br = new BitReader(r);

                        TileIds td = decodeTile(br, getDictionary().getSecondary(), 0, 0);

                        br.alignToByte();

                        if (td != null) {
                            List<Integer> ids = td.getAllTileIds();
                            int[] arr = new int[ids.size()];
                            for (int i = 0; i < ids.size(); i++) {
                                arr[i] = ids.get(i) & 0xFFFF;
                            }
                            // The decoded ids go only to a map listener that is a GameScreen.
                            if (mapListener instanceof GameScreen) {
                                ((GameScreen) mapListener).onTileList(mp.getX(), mp.getY(), mp.getZ(), arr);
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                }

                case 116: {

                    // Coordinates arrive as little-endian shorts and are used as they are, on the
                    // player's current floor.
                    int relX = r.readUnsignedShortLE();
                    int relY = r.readUnsignedShortLE();
                    try {
                        BitReader br = new BitReader(r);

                        TileIds td = decodeTile(br, getDictionary().getSecondary(), 0, 0);

                        br.alignToByte();

                        if (td != null) {
                            List<Integer> ids = td.getAllTileIds();
                            int[] arr = new int[ids.size()];
                            for (int i = 0; i < ids.size(); i++) {
                                arr[i] = ids.get(i) & 0xFFFF;
                            }
                            if (mapListener instanceof GameScreen) {
                                ((GameScreen) mapListener).onTileList(relX, relY, clientConfig.getPosZ(), arr);
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    break;
                }

                case 117: {
                    int a1 = r.readUnsignedByte();
                    int a2 = r.readUnsignedByte();
                    int a3 = r.readUnsignedByte();
                    int a4 = r.readUnsignedByte();
                    if (playerListener != null) {
                        playerListener.onRegionChanged(a1, a2, a3, a4);
                    }
                    break;
                }

                case 118: {
                    int num_rows = r.readUnsignedByte();
                    int num_cols = r.readUnsignedByte();
                    int src = r.readUnsignedByte();
                    if (playerListener != null) {
                        playerListener.onEventTriggered(num_rows, num_cols, src);
                    }
                    break;
                }

                case 119: {
                    int mvx = r.readUnsignedByte();
                    int mvy = r.readUnsignedByte();
                    if (playerListener != null) {
                        playerListener.onSlotChanged(mvx, mvy);
                    }
                    break;
                }

                case 120: {
                    int id_min = r.readUnsignedByte();
                    int id_max = r.readUnsignedByte();
                    int fixstyi = r.readUnsignedShort() & 0xFFFF;


                    int fun_hi = 0, fun_lo = 0;
                    int b0 = 0, b1 = 0;
                    int b01 = 0, b12 = 0, b23 = 0, b4 = 0, b5 = 0;
                    // A code that fails UiUtils.isValidCode adds four shorts and five 3-byte
                    // values, 23 bytes in all.
                    boolean packed32bit = !UiUtils.isValidCode(fixstyi);
                    if (packed32bit) {
                        fun_lo = r.readUnsignedShort();
                        fun_hi = r.readUnsignedShort();
                        b0 = r.readUnsignedShort();
                        b1 = r.readUnsignedShort();
                        b01 = r.readUnsigned24();
                        b12 = r.readUnsigned24();
                        b23 = r.readUnsigned24();
                        b4 = r.readUnsigned24();
                        b5 = r.readUnsigned24();
                    }
                    if (mapListener != null) {
                        mapListener.onCreatureSpawned(
                                id_min, id_max, fixstyi,
                                fun_hi, fun_lo, b0, b1,
                                b12, b01, b23, b4, b5
                        );
                    }
                    break;
                }

                case 121:
                case 122:
                case 123:
                case 124: {
                    int creatureId = r.readUnsignedByte();
                    // Sub-messages 121 to 124 become event types 0 to 3, so 123 gives 2.
                    int eventType = sub - 121;
                    if (mapListener != null) {
                        mapListener.onCreatureAction(creatureId, eventType);
                    }
                    break;
                }

                case 125: {
                    int spec_index = r.readUnsignedByte();
                    if (mapListener != null) {
                        mapListener.onCreatureRemoved(spec_index);
                    }
                    break;
                }

                case 126: {
                    int a = r.readUnsignedByte();
                    int b = r.readUnsignedByte();
                    if (playerListener != null) {
                        playerListener.onMoneyAdded(a, b);
                    }
                    break;
                }


                case 127: {
                    int leftWidth = r.readUnsignedByte();
                    int healthBar = r.readPackedInt(clientConfig.getHeaderHeight(), clientConfig.autoStart);
                    int halfWidth = r.readUnsignedByte();
                    String killerLabel = r.readUtf8String();
                    int padding = r.readUnsignedByte();
                    int frameHeight = r.readUnsignedByte();
                    int nameColor = r.readUnsignedShort();

                    int g0 = 0, g1 = 0;
                    int b0 = 0, b1 = 0;
                    int g20 = 0, g21 = 0, g22 = 0, g3 = 0, g4 = 0;
                    // This sub-message tests with UiUtils.isKnownCode, while 120 and 160 use
                    // isValidCode.
                    boolean packed32bit = !UiUtils.isKnownCode(nameColor);
                    if (packed32bit) {
                        g1 = r.readUnsignedShort();
                        g0 = r.readUnsignedShort();
                        b0 = r.readUnsignedShort();
                        b1 = r.readUnsignedShort();
                        g21 = r.readUnsigned24();
                        g20 = r.readUnsigned24();
                        g22 = r.readUnsigned24();
                        g3 = r.readUnsigned24();
                        g4 = r.readUnsigned24();
                    }

                    int g6 = r.readUnsignedShort();
                    int g7 = 0;
                    // The extra byte exists only when the configured app name equals one fixed
                    // client name, ignoring case. Client and server must agree on this, or the
                    // following sub-messages are misread.
                    if (clientConfig.getAppName().equalsIgnoreCase("dorvabex_client")) {
                        g7 = r.readUnsignedByte();
                    }
                    if (mapListener != null) {
                        mapListener.onCreatureUpdated(
                                leftWidth, healthBar, halfWidth, killerLabel, padding, nameColor,
                                frameHeight, g0, g1, b0, b1, g20, g21, g22, g3, g4,
                                g6, g7
                        );
                    }
                    break;
                }

                case 128: {
                    int idx = r.readUnsignedByte();
                    int culprit = r.readPackedInt(clientConfig.getHeaderHeight(), clientConfig.autoStart);
                    int code = r.readUnsignedByte();
                    if (mapListener != null) {
                        mapListener.onCreatureState(idx, culprit, (byte) code);
                    }
                    break;
                }

                case 129: {
                    int walker = r.readUnsignedByte();
                    int mover = r.readUnsignedByte();
                    if (mapListener != null) {
                        mapListener.onCreatureDirection(walker, mover);
                    }
                    break;
                }

                case 130: {
                    int unit = r.readPackedInt(clientConfig.getHeaderHeight(), clientConfig.autoStart);
                    int type = r.readUnsignedByte();
                    if (mapListener != null) {
                        mapListener.onCreatureMove(unit, type);
                    }
                    break;
                }

                case 131: {
                    int caster = r.readPackedInt(clientConfig.getHeaderHeight(), clientConfig.autoStart);
                    int spellCode = r.readUnsignedByte();
                    String spellName = r.readUtf8String();
                    if (mapListener != null) {
                        mapListener.onCreatureText(caster, spellCode, spellName);
                    }
                    break;
                }

                case 132: {
                    int target = r.readUnsignedByte();
                    int dir = r.readUnsignedByte();
                    if (mapListener != null) {
                        mapListener.onEffectChanged(target, dir);
                    }
                    break;
                }

                case 133: {
                    int obj = r.readUnsignedByte();
                    if (mapListener != null) {
                        mapListener.onEffectRemoved(obj);
                    }
                    break;
                }

                case 134: {
                    int objType = r.readUnsignedByte();
                    if (mapListener != null) {
                        mapListener.onEffectTick(objType);
                    }
                    break;
                }

                case 140: {

                    // Always 16 shorts, then 16 kind bytes: 48 bytes.
                    int[] ids = new int[16];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = r.readUnsignedShort() & 0xFFFF;

                    }
                    int[] kinds = new int[16];
                    for (int i = 0; i < kinds.length; i++) {
                        kinds[i] = r.readUnsignedByte();
                    }
                    if (skillListener != null) {
                        skillListener.onSkills(ids, kinds);
                    }
                    break;
                }

                case 141: {
                    int slot = r.readUnsignedByte();
                    int skillId = r.readUnsignedShort();
                    int worth = r.readUnsignedByte();
                    if (skillListener != null) {
                        skillListener.onSkillSlot(slot, skillId, worth);
                    }
                    break;
                }

                case 142: {
                    int page = r.readUnsignedByte();
                    if (skillListener != null) {
                        skillListener.onSkillPage(page);
                    }
                    break;
                }

                case 143: {
                    int a = r.readUnsignedByte();
                    int b = r.readInt();
                    int c = r.readInt();

                    if (playerListener != null) {
                        playerListener.onPositionChanged(a, b, c);
                    }
                    break;
                }

                case 150: {
                    int health = r.readUnsignedShort();
                    int maxHealth = r.readUnsignedShort();
                    int mana = r.readUnsignedShort();
                    int maxMana = r.readUnsignedShort();
                    long experience, nextLevel;
                    int stamina;
                    // With autoStart set, both experience fields are 8 bytes and stamina 2 bytes.
                    // Otherwise they are unsigned 4 bytes and 1 byte. Both sides must agree on
                    // this flag.
                    if (clientConfig.autoStart) {
                        experience = r.readLong();
                        nextLevel = r.readLong();
                        stamina = r.readUnsignedShort() & 0xFFFF;
                    } else {
                        experience = r.readInt() & 0xFFFFFFFFL;
                        nextLevel = r.readInt() & 0xFFFFFFFFL;
                        stamina = r.readUnsignedByte() & 0xFF;
                    }
                    // Masking keeps unsigned 32-bit values positive: bytes FF FF FF FF give
                    // 4294967295, not -1.
                    long money = r.readInt() & 0xFFFFFFFFL;
                    int level = (r.readUnsignedShort() & 0xFFFF);
                    int maxStamina = (r.readUnsignedShort() & 0xFFFF);
                    if (playerListener != null) {
                        playerListener.onPlayerSnapshot(health, maxHealth, mana, maxMana,
                                stamina, experience, nextLevel, money, level, maxStamina);
                    }
                    break;
                }

                case 151: {

                    int hp = r.readUnsignedShort();
                    if (playerListener != null) {
                        playerListener.onHealthChanged(hp);
                    }
                    break;
                }

                case 152: {

                    int mana = r.readUnsignedShort();
                    if (playerListener != null) {
                        playerListener.onManaChanged(mana);
                    }
                    break;
                }

                case 153: {
                    long experience, nextLevel;
                    // Same width rule as in 150: 8-byte values with autoStart, 4-byte values
                    // without.
                    if (clientConfig.autoStart) {
                        experience = r.readLong();
                        nextLevel = r.readLong();
                    } else {
                        experience = r.readInt();
                        nextLevel = r.readInt();
                    }
                    if (playerListener != null) {
                        playerListener.onExperienceChanged(experience, nextLevel);
                    }
                    break;
                }

                case 154: {

                    // Stamina is 2 bytes with autoStart and 1 byte without, matching 150.
                    int stamina = clientConfig.autoStart ? r.readUnsignedShort() : r.readUnsignedByte();
                    if (playerListener != null) {
                        playerListener.onStaminaChanged(stamina);
                    }
                    break;
                }

                case 155: {
                    int ms = r.readInt();
                    if (playerListener != null) {
                        playerListener.onTickReceived(ms);
                    }
                    break;
                }

                case 156: {
                    int level = r.readUnsignedShort();
                    if (playerListener != null) {
                        playerListener.onLevelChanged(level);
                    }
                    break;
                }

                case 157: {
                    int mode = r.readUnsignedShort();
                    if (playerListener != null) {
                        playerListener.onTurnChanged(mode);
                    }
                    break;
                }

                case 159: {
                    int mode = r.readInt();
                    if (playerListener != null) {
                        playerListener.onModeChanged(mode);
                    }
                    break;
                }

                case 160: {
                    int index = r.readUnsignedByte();
                    int code = r.readUnsignedShort() & 0xFFFF;
                    int fun_hi = 0, fun_lo = 0;
                    int b0 = 0, b1 = 0;
                    int b01 = 0, b12 = 0, b23 = 0, b4 = 0, b5 = 0;
                    // Same extended layout as 120: a code that fails isValidCode adds 23 bytes.
                    boolean packed32bit = !UiUtils.isValidCode(code);
                    if (packed32bit) {
                        fun_lo = r.readUnsignedShort();
                        fun_hi = r.readUnsignedShort();
                        b0 = r.readUnsignedShort();
                        b1 = r.readUnsignedShort();
                        b01 = r.readUnsigned24();
                        b12 = r.readUnsigned24();
                        b23 = r.readUnsigned24();
                        b4 = r.readUnsigned24();
                        b5 = r.readUnsigned24();
                    }
                    if (mapListener != null) {
                        mapListener.onObjectState(index, code, fun_hi, fun_lo, b0, b1,
                                b12, b01, b23, b4, b5);
                    }
                    break;
                }
                case 161: {
                    int id = r.readUnsignedByte();
                    byte kind = (byte) r.readUnsignedByte();
                    int slot = 0;
                    // For kind 3, three bytes follow, plus 23 more when the first one's low bit is
                    // set. For other kinds, a slot short follows. Kind 3 with a first byte of 0x01
                    // thus reads 26 bytes before the locked byte.
                    if (kind == 3) {
                        int above_icon = r.readUnsignedByte();
                        int below_text = r.readUnsignedByte();
                        int next_shitcode8 = r.readUnsignedByte();

                        if ((above_icon & 1) != 0) {
                            for (int i = 0; i < 23; i++) r.readUnsignedByte();
                        }
                    } else {
                        slot = r.readUnsignedShort() & 0xFFFF;
                    }
                    int locked = r.readUnsignedByte();
                    int count = r.readUnsignedShort();
                    if (itemListener != null) {
                        itemListener.onInventoryChanged(id, slot, locked, count);
                    }
                    break;
                }

                case 162: {
                    int a = r.readUnsignedByte();
                    int b = r.readUnsignedByte();
                    int c = r.readUnsignedShort();
                    if (itemListener != null) {
                        itemListener.onItemSlotChanged(a, b, c);
                    }
                    break;
                }

                case 169: {
                    String name = r.readUtf8String();
                    String job = r.readUtf8String();
                    if (playerListener != null) {
                        playerListener.onNameChanged(name, job);
                    }
                    break;
                }

                case 170: {
                    int id = r.readUnsignedByte();
                    String name = r.readUtf8String();
                    if (mapListener != null) {
                        mapListener.onNamedObject(id, name);
                    }
                    break;
                }

                case 171: {
                    String channel = r.readUtf8String();
                    String message = r.readUtf8String();
                    if (playerListener != null) {
                        playerListener.onMessageReceived(channel, message);
                    }
                    break;
                }

                case 172: {
                    int count = r.readUnsignedByte();

                    ArrayList<String> options = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        options.add(r.readUtf8String());
                    }

                    // Options can arrive before any text, and then the dialog starts with a blank
                    // title.
                    if (currentNpcDialog == null) {
                        currentNpcDialog = new NpcDialogData();
                        currentNpcDialog.title = "";
                    }
                    // The new options replace the old ones.
                    currentNpcDialog.options.clear();
                    currentNpcDialog.options.addAll(options);

                    openNpcDialog(currentNpcDialog);
                    break;
                }

                case 174: {
                    String unknown1 = r.readUtf8String();
                    int count = r.readUnsignedByte();

                    // New dialog text replaces the current dialog. It has no options until a 172
                    // arrives.
                    NpcDialogData msg = new NpcDialogData();
                    msg.title = unknown1;

                    for (int i = 0; i < count; i++) {
                        msg.lines.add(r.readUtf8String());
                    }

                    currentNpcDialog = msg;
                    openNpcDialog(currentNpcDialog);
                    break;
                }

                case 173: {
                    closeNpcDialog();
                    break;
                }
                case 176: {

                    // The time and the target position are captured on the listener thread. The
                    // target is the player's cell as it stands now.
                    long time1 = System.nanoTime();
                    CellPos target = new CellPos(clientConfig.getPosX(), clientConfig.getPosY(), clientConfig.getPosZ());
                    Gdx.app.postRunnable(() -> {
                        if (game.getScreen() instanceof GameScreen) {
                            GameScreen gscreen = ((GameScreen) game.getScreen());
                            boolean userActionSinceRequest = lastActionTime > time1;
                            boolean ok = false;
                            // A pending next-step request always accepts the step and consumes the
                            // flag. Otherwise the step plays only if no absolute position arrived
                            // since the capture and the screen can step to the target. In every
                            // other case, the pending task and the action are cancelled.
                            if (awaitingResponse) {
                                awaitingResponse = false;
                                ok = true;
                            } else if (!userActionSinceRequest && gscreen.canStepTo(target)) {
                                ok = true;
                            }

                            if (ok) {
                                gscreen.playStep(target);
                            } else {
                                gscreen.clearPendingTask();
                                gscreen.cancelAction();
                            }
                        }
                    });
                    // Every step answer also closes the NPC dialog.
                    closeNpcDialog();
                    break;
                }

                case 177: {

                    String unknownx4 = r.readUtf8String();
                    int unknownx5 = r.readUnsignedByte();
                    int unknownx6 = r.readUnsignedByte();
                    int unknownx6b = r.readUnsignedByte();
                    int count = r.readUnsignedByte();

                    // The ids and quantities each have count entries: count shorts followed by
                    // count bytes.
                    int[] ids = new int[count];
                    for (int i = 0; i < count; i++) {
                        ids[i] = r.readUnsignedShort() & 0xFFFF;
                    }
                    int[] qtys = new int[count];
                    for (int i = 0; i < count; i++) {
                        qtys[i] = r.readUnsignedByte();
                    }

                    Gdx.app.postRunnable(() -> {
                        Screen currentScreen = game.getScreen();
                        if (currentScreen instanceof GameScreen) {
                            GameScreen dscreen = (GameScreen) currentScreen;
                            dscreen.getHud().setTradeDetails(unknownx4, unknownx5, unknownx6b, count, ids, qtys);
                        }
                    });
                    break;
                }

                case 178: {
                    int cooldownId = r.readUnsignedByte();
                    int cooldownMs = r.readUnsignedShort();
                    int iconId = r.readUnsignedByte();
                    Gdx.app.postRunnable(() -> {
                        com.badlogic.gdx.Screen screen = game.getScreen();
                        if (screen instanceof GameScreen) {
                            ((GameScreen) screen).getHud().setCooldown(cooldownId, cooldownMs, iconId);
                        }
                    });
                    break;
                }
                case 179: {
                    int cooldownId = r.readUnsignedByte();
                    Gdx.app.postRunnable(() -> {
                        com.badlogic.gdx.Screen screen = game.getScreen();
                        if (screen instanceof GameScreen) {
                            ((GameScreen) screen).getHud().setCooldown(cooldownId, 0, 0);
                        }
                    });
                    break;
                }

                case 180: {
                    String noticeMessage = r.readUtf8String();
                    showNotice(noticeMessage);
                    break;
                }
                case 181: {
                    String signMessage = r.readUtf8String();
                    showSign(signMessage);
                    break;
                }
                case 182: {

                    int image = -1;
                    int imageType = r.readUnsignedByte();
                    // Same image layout as 161: kind 3 carries 3 or 26 bytes of style, and other
                    // kinds carry a short image id. Kind 3 leaves the image at -1.
                    if (imageType == 3) {

                        int above_icon = r.readUnsignedByte();
                        int below_text = r.readUnsignedByte();
                        int next_shitcode8 = r.readUnsignedByte();

                        if ((above_icon & 1) != 0) {
                            for (int i = 0; i < 23; i++) r.readUnsignedByte();
                        }
                    } else {
                        image = r.readUnsignedShort() & 0xFFFF;
                    }
                    String sender = r.readUtf8String();
                    String message = r.readUtf8String();
                    String hint = r.readUtf8String();

                    showDialog(image, imageType, sender, message, hint);
                    break;
                }
                case 201: {

                    int image = -1;
                    int imageType = r.readUnsignedByte();
                    if (imageType == 3) {

                        int above_icon = r.readUnsignedByte();
                        int below_text = r.readUnsignedByte();
                        int next_shitcode8 = r.readUnsignedByte();

                        if ((above_icon & 1) != 0) {
                            for (int i = 0; i < 23; i++) r.readUnsignedByte();
                        }
                    } else {
                        image = r.readUnsignedShort() & 0xFFFF;
                    }
                    String title = r.readUtf8String();
                    String textBody = r.readUtf8String();
                    String hintShop = r.readUtf8String();
                    showNpcDialog(image, imageType, title, textBody, hintShop);
                    break;
                }
                case 190: {
                    int x = r.readUnsignedShort();
                    int y = r.readUnsignedShort();
                    int z = r.readUnsignedByte();
                    String name = r.readUtf8String();

                    Gdx.app.postRunnable(() -> {
                        if (game.getScreen() instanceof GameScreen) {
                            GameScreen screen = (GameScreen) game.getScreen();
                            // A position of all zeros clears the target name.
                            if (x == 0 && y == 0 && z == 0) {


                                screen.clearTargetName();
                            } else {
                                CellPos pos = new CellPos(x, y, z);
                                screen.setTargetName(pos, name);
                                try {
                                    screen.updateTargetName();
                                } catch (IOException e) {
                                    // Runs on the render thread, so this exception leaves the
                                    // posted runnable.
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    });
                }
                // The break sits after the block and still ends this case.
                break;

                case 192: {


                    int SOUND_HIT = r.readUnsignedByte();
                    Gdx.app.postRunnable(() -> {
                        SoundManager.playSound(SOUND_HIT);
                    });
                    break;
                }
                case 193: {

                    int sfx_index = r.readUnsignedByte();
                    Gdx.app.postRunnable(() -> {
                        SoundManager.playMusic(sfx_index);
                    });
                    break;

                }

                case 188:
                case 191: {
                    // One byte is read only to advance.
                    int unknown = r.readUnsignedByte();
                    break;
                }

                case 194: {
                    String text = r.readUtf8String();
                    if (skillListener != null) {
                        skillListener.onLocalMessage(text);
                    }
                    break;
                }
                case 195: {
                    String journalText = r.readUtf8String();
                    break;
                }
                case 196: {
                    int unknown1 = r.readUnsignedByte();
                    int unknown2 = r.readUnsignedByte();
                    if (mapListener != null) {
                        mapListener.onTileEffect(unknown1, unknown2);
                    }
                    break;
                }
                case 197: {

                    int mvt_id = r.readInt();
                    if (playerListener != null) {
                        // Passed to the same listener method as 155.
                        playerListener.onTickReceived(mvt_id);
                    }
                    break;
                }

                case 198: {

                    int id = r.readInt();
                    if (playerListener != null) {
                        playerListener.onRoundStarted(id);
                    }
                    break;
                }
                case 199: {
                    boolean ceremonyActive = (r.readUnsignedByte() != 0);
                    Gdx.app.postRunnable(() -> {
                        SoundManager.playEventStream(ceremonyActive ? "shortchange_start" : "shortchange_end");
                    });
                    break;
                }

                case 200: {

                    int id_x = r.readUnsignedByte();
                    int sock_x = r.readUnsignedShort() & 0xFFFF;
                    if (mapListener != null) {
                        mapListener.onTileChanged(id_x, sock_x);
                    }
                    break;
                }

                case 202: {

                    int kind = r.readUnsignedByte();
                    String title = r.readUtf8String();

                    // Kind 0 is a list of entries: short id, name, owned byte, level byte,
                    // favourite byte. Any other kind is one recipe with its ingredients.
                    if (kind == 0) {
                        int t1 = r.readUnsignedByte();


                        int[] rawIds = new int[t1];
                        String[] names = new String[t1];
                        boolean[] owned = new boolean[t1];
                        int[] levels = new int[t1];
                        boolean[] favourites = new boolean[t1];
                        for (int i = 0; i < t1; i++) {
                            int rawId = (r.readUnsignedShort()) & 0xFFFF;
                            rawIds[i] = rawId;
                            names[i] = r.readUtf8String();
                            int u0 = r.readUnsignedByte();
                            owned[i] = (u0 != 0);
                            levels[i] = (r.readUnsignedByte());
                            int u1 = r.readUnsignedByte();
                            favourites[i] = (u1 != 0);
                        }
                        Gdx.app.postRunnable(() -> {
                            Screen currentScreen = game.getScreen();
                            if (currentScreen instanceof GameScreen) {
                                ((GameScreen) currentScreen).getHud().setTradeList(title, rawIds, names, owned, levels, favourites);
                            }
                        });
                        break;
                    }

                    int drinkId = r.readUnsignedShort() & 0xFFFF;
                    String description = r.readUtf8String();


                    int u0 = r.readUnsignedByte();
                    boolean canBrew = (u0 != 0);

                    String notes = r.readUtf8String();
                    int u1 = r.readUnsignedByte();
                    boolean favourite = (u1 != 0);
                    int count = r.readUnsignedByte();
                    int[] rawIds = new int[count];
                    String[] ingredientNames = new String[count];
                    int[] stock = new int[count];
                    int[] required = new int[count];
                    // Each ingredient: short id, name, short stock, short required.
                    for (int i = 0; i < count; i++) {
                        int rawId = (r.readUnsignedShort()) & 0xFFFF;
                        rawIds[i] = rawId;
                        ingredientNames[i] = r.readUtf8String();
                        stock[i] = (r.readUnsignedShort()) & 0xFFFF;
                        required[i] = (r.readUnsignedShort()) & 0xFFFF;

                    }

                    Gdx.app.postRunnable(() -> {
                        Screen currentScreen = game.getScreen();
                        if (currentScreen instanceof GameScreen) {
                            ((GameScreen) currentScreen).getHud().setTradeListWithHeader(title, drinkId, description, canBrew, notes, rawIds, ingredientNames, stock, required, favourite);
                        }
                    });
                    break;
                }

                case 203: {

                    int chunkIndex = r.readUnsignedShort() & 0xFFFF;
                    int chunkTotal = r.readUnsignedShort() & 0xFFFF;
                    int count = r.readUnsignedShort() & 0xFFFF;
                    byte[] chunk = new byte[count];
                    for (int i = 0; i < count; i++) {
                        chunk[i] = (byte) ((r.readUnsignedByte()) & 0xFF);
                    }
                    // Parts are collected by handleChunk until the whole set is present.
                    handleChunk(chunkIndex, chunkTotal, chunk);
                    break;
                }
                case 184: {
                    String outfit_list = r.readUtf8String();

                    int smalltype = r.readUnsignedByte();
                    int shop_that = r.readUnsignedShort();
                    int shop_that2 = r.readUnsignedShort();
                    int shop_that3 = r.readUnsignedShort();
                    int shop_that4 = r.readUnsignedShort();
                    int shop_that5 = r.readUnsignedShort();
                    int shop_that6 = r.readUnsigned24();
                    int shop_neck = r.readUnsigned24();
                    int shop_body = r.readUnsigned24();
                    int shop_legs = r.readUnsigned24();
                    int shop_feet = r.readUnsigned24();
                    ArrayList<int[]> ai = new ArrayList<int[]>(4);
                    // Four lists of (short, byte, short) triples flattened into one array each, so
                    // a length of 2 gives 6 ints.
                    for (int i9 = 0; i9 < 4; i9++) {
                        int len = r.readUnsignedByte();
                        int[] aa1 = new int[len * 3];
                        for (int i10 = 0; i10 < len; i10++) {
                            aa1[i10 * 3 + 0] = r.readUnsignedShort();
                            aa1[i10 * 3 + 1] = r.readUnsignedByte();
                            aa1[i10 * 3 + 2] = r.readUnsignedShort();
                        }
                        ai.add(aa1);
                    }
                    ArrayList<int[]> ai2 = new ArrayList<int[]>(5);
                    // Five lists of (short, int) pairs flattened the same way, so a length of 2
                    // gives 4 ints.
                    for (int i10 = 0; i10 < 5; i10++) {
                        int len = r.readUnsignedByte();
                        int[] aa1 = new int[len * 2];
                        for (int i11 = 0; i11 < len; i11++) {
                            aa1[i11 * 2 + 0] = r.readUnsignedShort();
                            aa1[i11 * 2 + 1] = r.readInt();
                        }
                        ai2.add(aa1);
                    }
                    Gdx.app.postRunnable(() -> {
                        if (game.getScreen() instanceof GameScreen) {
                            GameScreen screen = (GameScreen) game.getScreen();
                            OutfitShop shop = OutfitShop.open(screen.getStage(), clientConfig, outfit_list, smalltype, shop_that, shop_that2, shop_that3, shop_that4, shop_that5,
                                    shop_that6, shop_neck, shop_body, shop_legs, shop_feet, ai, ai2, this);
                            screen.showOutfitShop(shop);


                        }
                    });
                    break;
                }
                case 186: {
                    String result_text = r.readUtf8String();


                    break;
                }

                default:
                    break;
            }
        }
    }


    /**
     * Decodes the row or column that entered the view after a one-cell move and drops the one that
     * left on the opposite side. The position has already been moved by the caller. Errors are
     * printed and the stored map keeps whatever was decoded before the failure.
     */
    private void handleMove(ByteReader reader, int packetId) {
        try {
            BitReader br = new BitReader(reader);
            short[] tree = getDictionary().getSecondary();

            int startX = 0, startY = 0, sizeX2 = 0, sizeY2 = 0;
            // 101 fills the top row, 102 the right column, 103 the bottom row and 104 the left
            // column.
            switch (packetId) {
                case 101:
                    sizeX2 = clientConfig.getHeaderHeight();
                    sizeY2 = 1;
                    break;
                case 102:
                    startX = clientConfig.getHeaderHeight() - 1;
                    sizeX2 = 1;
                    sizeY2 = clientConfig.getFooterHeight();
                    break;
                case 103:
                    startY = clientConfig.getFooterHeight() - 1;
                    sizeX2 = clientConfig.getHeaderHeight();
                    sizeY2 = 1;
                    break;
                case 104:
                    sizeX2 = 1;
                    sizeY2 = clientConfig.getFooterHeight();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown direction: " + packetId);
            }

            int halfW = clientConfig.getPosX() - halfViewWidth();
            int halfH = clientConfig.getPosY() - halfViewHeight();
            int z = clientConfig.getPosZ();

            Map<CellPos, TileIds> batch = new HashMap<>();

            for (int y = 0; y < sizeY2; y++) {
                for (int x = 0; x < sizeX2; x++) {
                    int localX = startX + x;
                    int localY = startY + y;
                    TileIds tileData = decodeTile(br, tree, localX, localY);
                    CellPos cp = new CellPos(halfW + localX, halfH + localY, z);
                    // Each cell goes into both the stored map and the batch sent to the listener.
                    tiles.put(cp, tileData);
                    batch.put(cp, tileData);
                }
            }

            br.alignToByte();

            // With 15 by 11 cells and the new position (100, 50), the view spans x 93 to 107 and y
            // 45 to 55. After 101, row 45 is new and row 56 is dropped.
            int minX = clientConfig.getPosX() - halfViewWidth();
            int maxX = clientConfig.getPosX() + rightSpan();
            int minY = clientConfig.getPosY() - halfViewHeight();
            int maxY = clientConfig.getPosY() + bottomSpan();

            switch (packetId) {
                case 101: {
                    int yEdge = maxY + 1;
                    for (int x = minX; x <= maxX; x++) tiles.remove(new CellPos(x, yEdge, z));
                    break;
                }
                case 102: {
                    int xEdge = minX - 1;
                    for (int y = minY; y <= maxY; y++) tiles.remove(new CellPos(xEdge, y, z));
                    break;
                }
                case 103: {
                    int yEdge = minY - 1;
                    for (int x = minX; x <= maxX; x++) tiles.remove(new CellPos(x, yEdge, z));
                    break;
                }
                case 104: {
                    int xEdge = maxX + 1;
                    for (int y = minY; y <= maxY; y++) tiles.remove(new CellPos(xEdge, y, z));
                    break;
                }
            }

            // A full sweep runs only when the map exceeds twice the view area (330 cells for 15 by
            // 11). It removes cells on other floors or outside the view.
            if (tiles.size() > clientConfig.getHeaderHeight() * clientConfig.getFooterHeight() * 2) {
                CollectionUtils.removeIf(tiles.keySet(), p ->
                        p.getZ() != z ||
                                p.getX() < minX || p.getX() > maxX ||
                                p.getY() < minY || p.getY() > maxY
                );
            }

            // The listener gets only the cells that changed.
            if (mapListener != null && !batch.isEmpty()) {
                mapListener.onTilesLoaded(batch);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flags are computed on the listener thread before the dialog is built on the render
     * thread. With items 5 and 6 and a toggle option only for id 5, the options cover just part of
     * the items. The dialog then gets a close control and shared options.
     */
    private void showMenu(MenuData menu) {
        if (menu == null) {
            return;
        }
        HashSet<Integer> declaredIds = new HashSet<>();
        for (MenuItem it : menu.items) {
            declaredIds.add(it.id);
        }
        HashSet<Integer> togglePrefixes = new HashSet<>();
        for (MenuOption o : menu.entries) {
            if (o.toggle) {
                togglePrefixes.add(o.id);
            }
        }
        boolean hasToggleOpts = !togglePrefixes.isEmpty();
        boolean toggleOptsAllForItems = hasToggleOpts && togglePrefixes.containsAll(declaredIds);
        boolean partialToggleOpts = hasToggleOpts && !toggleOptsAllForItems;
        boolean hasSelectable = hasSelectableOption(menu);
        Gdx.app.postRunnable(() -> {
                    Screen currentScreen = game.getScreen();
                    if (!(currentScreen instanceof GameScreen)) return;


                    // Fixed menu ids pick the layout: compact for a set of ids, wide for 1201, and
                    // 6, 4 or 1 grid columns for 4160, 4161 and 4162, with 3 for any other id.
                    DialogBuilder b = DialogUtils.createBuilder(clientConfig)
                            .setTitle(menu.title != null ? menu.title : "Menu")
                            .setCompact(menu.id == 1109L || menu.id == 4106L || menu.id == 4160L || menu.id == 4161L || menu.id == 4162L)
                            .setWide(menu.id == 1201L)
                            .setGridColumns(menu.id == 4160L ? 6 : menu.id == 4161L ? 4 : menu.id == 4162L ? 1 : 3)
                            .setCloseable(partialToggleOpts)
                            .setSharedOptions(partialToggleOpts)
                            .setScrimAlpha(dead ? 1.0f : 0.55f)
                            .setOnDismiss(() -> {

                                // A dead player's dismissal answers with footer choice 1 instead
                                // of leaving the menu.
                                if (dead) {
                                    sendMenuFooterChoice((int) menu.id, 1);
                                    return;
                                }
                                boolean wasTalking = false;
                                Screen cs = game.getScreen();
                                if (cs instanceof GameScreen) {
                                    wasTalking = ((GameScreen) cs).hasOpenMenu();
                                }
                                try {
                                    // Leaving a menu sends opcode 73 with zeros. If a menu was
                                    // open, the next step is then requested.
                                    sendTripleAction((int) menu.id, 0, 0);
                                    if (wasTalking) {
                                        sendRequestNext();
                                    }
                                } catch (IOException e) {
                                    Gdx.app.error("Menu", "Close/leave failed", e);
                                }
                            });

                    if (menu.header != null) {
                        MenuHeader h = menu.header;
                        boolean isNumericInput = (h.kind == 12);
                        boolean isStringInput = (h.kind == 9);
                        b.setInput(h.label != null ? h.label : "", h.slot, Math.max(0, h.count), isNumericInput, isStringInput,
                                h.hint != null ? h.hint : "",
                                () -> {
                                    String raw;
                                    try {
                                        raw = DialogUtils.getInputText();
                                    } catch (Throwable any) {
                                        raw = "";
                                    }
                                    // Numeric inputs pass through UiUtils.xorCipher before
                                    // sending. Text inputs go out as typed, and a failed read
                                    // becomes an empty string.
                                    String outCid = isNumericInput ? UiUtils.xorCipher(raw) : raw;
                                    sendMenuTextInput((int) menu.id, h.slot + 1, outCid);
                                }
                        );
                    }
                    if (menu.footerTop != null || menu.footerMiddle != null || menu.footerBottom != null) {
                        b.setFooter(menu.footerTop != null ? menu.footerTop : "",
                                menu.footerMiddle != null ? menu.footerMiddle : "",
                                menu.footerBottom != null ? menu.footerBottom : "");
                    }

                    if (menu.message != null && !menu.message.isEmpty()) {
                        b.setMessage(menu.message);
                    }
                    if (menu.rightChoices != null) {
                        for (RightChoice rc : menu.rightChoices) {
                            b.addRightChoice(rc.label != null ? rc.label : "", rc.value);
                        }
                    }
                    for (LeftChoice lc : menu.leftChoices) {

                        b.addLeftChoice(lc.label != null ? lc.label : "", lc.value);
                    }
                    if (menu.closeSlot != null) {
                        int slot = menu.closeSlot & 0xFF;
                        // Only menus that declared a '-' option reply on close, using that
                        // option's slot.
                        b.setOnClose(() -> sendMenuFooterChoice((int) menu.id, slot));
                    }
                    for (MenuItem it : menu.items) {

                        // A cell is filled only when it has a full style whose code fails
                        // isValidCode and at least one of its four flags is set.
                        boolean fill = false;
                        if (it.cellStyle != null) {
                            boolean hasModernTag = UiUtils.isValidCode(it.cellStyle.code);
                            boolean hasAnyStyle = (it.cellStyle.flagA | it.cellStyle.flagB
                                    | it.cellStyle.flagC | it.cellStyle.flagD) != 0;
                            fill = !hasModernTag && hasAnyStyle;
                        }
                        // Kind 6 counts as a text style even with value 0, matching how case 73
                        // keeps kinds 6 to 8 with any value.
                        boolean legacyTextSize = (it.styleKind != null
                                && it.styleValue != null
                                && (it.styleValue > 0 || it.styleKind == 6));
                        boolean hasTextStyle = (fill || legacyTextSize);
                        boolean optionIsDown = hasOptionFor(menu, it.id, fill);
                        // Items get their own tap action only when the menu has no plain digit
                        // option, the item has no matching option and it has a text style. The tap
                        // sends selection 0, which goes out as 1, with the item id.
                        Runnable act = (!hasSelectable && !optionIsDown && hasTextStyle)
                                ? (() -> sendMenuOptionChoice((int) menu.id, 0, it.id))
                                : null;
                        if (fill) {
                            b.addStyledItem(it.id, it.type,
                                    it.text != null ? it.text : "",
                                    it.detail,
                                    it.extra,
                                    it.cellStyle, act);
                        } else if (legacyTextSize) {
                            // Menu 4160 uses the unsized label variant, and other menus use the
                            // sized one.
                            if (menu.id == 4160L) {
                                b.addUnsizedLabeledItem(it.id, it.type,
                                        it.text != null ? it.text : "",
                                        it.detail,
                                        it.extra,
                                        it.styleKind, it.styleValue, act);
                            } else {
                                b.addSizedLabeledItem(it.id, it.type,
                                        it.text != null ? it.text : "",
                                        it.detail,
                                        it.extra,
                                        it.styleKind, it.styleValue, act);
                            }
                        } else {
                            b.addLabeledItem(it.id, it.type,
                                    it.text != null ? it.text : "",
                                    it.detail,
                                    it.extra, act);
                        }
                    }

                    for (MenuOption o : menu.entries) {
                        if (o.keyCode == 0x2D) {
                            continue;
                        }
                        if (!isDigit(o.keyCode)) {
                            continue;
                        }
                        if (o.toggle) {
                            b.addRightOption(o.id, (o.label != null ? o.label : ""), () -> {
                                int outOpt;
                                try {
                                    outOpt = DialogUtils.getSelectedIndex();
                                } catch (Throwable ignored) {
                                    outOpt = -1;
                                }
                                // Nothing is sent while no row is selected.
                                if (outOpt < 0) {
                                    return;
                                }
                                int slot = o.id & 0xFF;
                                sendMenuOptionChoice((int) menu.id, slot, outOpt);
                            });
                        } else {
                            b.addOption(o.id, (o.label != null ? o.label : ""), () -> {
                                int slot = o.id & 0xFF;
                                sendMenuFooterChoice((int) menu.id, slot);
                            });
                        }
                    }
                    // The NPC dialog is closed before the menu opens.
                    closeNpcDialog();
                    DialogSpec spec = b.build();
                    DialogUtils.open(((GameScreen) currentScreen).getStage(), spec);
                }
        );
    }


    /**
     * Teardown order matters. The instance is unregistered first. The socket halves are shut down
     * so the listener's read fails, then the streams and socket are closed, then the listener gets
     * up to 200 ms to end. Only after that are the map, skills, dictionary, popups and fields
     * cleared. The guard flag makes a nested call return at once.
     */
    public void disconnect() {
        if (disconnecting) {
            return;
        }
        disconnecting = true;
        if (GameClient.instance == this) {
            GameClient.instance = null;
        }
        try {
            if (socket != null && !socket.isClosed()) socket.shutdownInput();
        } catch (Exception ignored) {
        }

        try {
            if (socket != null && !socket.isClosed()) socket.shutdownOutput();
        } catch (Exception ignored) {
        }
        try {
            if (rawOut != null) rawOut.close();
        } catch (Exception ignored) {
        }
        try {
            if (rawIn != null) rawIn.close();
        } catch (Exception ignored) {
        }
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {
        }
        try {
            if (out != null) out.close();
        } catch (Exception ignored) {
        }
        try {
            if (in != null) in.close();
        } catch (Exception ignored) {
        }
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }

        // When the listener's own finally block calls this method, it is on that thread and skips
        // the join.
        if (listenerThread != null && listenerThread != Thread.currentThread()) {
            try {
                listenerThread.join(200);
            } catch (InterruptedException ignored) {
            }
        }
        SoundManager.stopMusic();
        tiles.clear();
        if (this.mapListener != null) {
            // An empty map makes the map listener drop the tiles it holds.
            this.mapListener.onTilesLoaded(new HashMap<>());
        }

        if (skillListener != null) {
            // 16 zero entries match the fixed size of sub-message 140.
            skillListener.onSkills(new int[16], new int[16]);
        }
        try {
            // A null dictionary fails here and is ignored. Otherwise the table is reloaded before
            // it is released, because getDictionary takes the same Assets object again in the next
            // session.
            dictionary.reload();
        } catch (Throwable ignored) {
        }
        dictionary = null;

        boolean pending = isPingPending();
        // A connection that ends within 2 seconds of a server text (case 11) does not call
        // onDisconnected.
        if (disconnectListener != null && !pending) {
            disconnectListener.onDisconnected();
        }

        if (PopupMessage.current != null) {
            PopupMessage.current.remove();
            PopupMessage.current = null;
        }
        if (NoticePopup.currentMessage != null) {
            NoticePopup.currentMessage.remove();
            NoticePopup.currentMessage = null;
        }
        listenerThread = null;
        rawOut = null;
        rawIn = null;
        serverSocket = null;
        out = null;
        in = null;
        socket = null;
        dictionary = null;

        clientConfig.setLayoutFrozen(false);

        // The flag is lowered again, so a later session can run disconnect, and the NPC dialog and
        // ping are then reset.
        disconnecting = false;
        closeNpcDialog();
        clearPing();
    }
    /**
     * For a filled cell, this asks whether any toggle option exists. Otherwise it asks whether a
     * digit toggle option has exactly the item's id.
     */
    private static boolean hasOptionFor(app.ui.MenuData m, int prefix, boolean wantToggle) {
        if (m == null || m.entries == null) return false;
        if (wantToggle) return hasToggleOption(m);
        for (app.ui.MenuOption o : m.entries) {
            if (o.keyCode == 0x2D) continue;
            if (!isDigit(o.keyCode)) continue;
            if (o.toggle && o.id == prefix) return true;
        }
        return false;
    }
    /**
     * Sends through the command opcode 150, not the chat opcode 206 that sendChat uses.
     */
    public void sendChatLine(String line) throws IOException {
        sendCommand(line);
    }
    /**
     * Parts of one chunked map transfer, indexed by part number. chunkReceived counts distinct
     * parts.
     */
    private byte[][] chunkBuffer = null;
    private int chunkCount = 0;
    private int chunkReceived = 0;

    private void handleChunk(int curChunk, int totalChunks, byte[] data) {
        try {
            // Parts with a total of zero or less or an index outside 0 to total-1 are ignored.
            if (totalChunks <= 0 || curChunk < 0 || curChunk >= totalChunks) return;
            // A new buffer starts when none exists or the total differs. A new transfer with the
            // same total keeps filling the old buffer.
            if (chunkBuffer == null || chunkCount != totalChunks) {
                chunkBuffer = new byte[totalChunks][];
                chunkCount = totalChunks;
                chunkReceived = 0;
            }
            // A repeated part replaces the data but is counted once. With total 3, parts 0, 2, 2,
            // 1 count 1, 2, 2, 3, and assembly follows.
            if (chunkBuffer[curChunk] == null) {
                chunkReceived++;
            }
            chunkBuffer[curChunk] = data;
            if (chunkReceived != totalChunks) return;
            int totalLen = 0;
            for (byte[] p : chunkBuffer) {
                if (p == null) return;
                totalLen += p.length;
            }
            // Parts are joined in index order, whatever order they arrived in.
            byte[] full = new byte[totalLen];
            int cursor = 0;
            for (byte[] p : chunkBuffer) {
                System.arraycopy(p, 0, full, cursor, p.length);
                cursor += p.length;
            }
            // State is reset before decoding, so a decode failure cannot leave a full buffer
            // behind.
            chunkBuffer = null;
            chunkCount = 0;
            chunkReceived = 0;
            // This local map is separate from the tiles field and goes only to the render-thread
            // runnable. An empty or null result is dropped.
            Map<CellPos, Integer> tiles = CompressedMapReader.decode(full);
            if (tiles == null || tiles.isEmpty()) {
                return;
            }
            Gdx.app.postRunnable(new DeferredMapRunnable(this, tiles));
        } catch (Throwable t) {
            // Any failure discards the partial transfer, and the next part starts a new buffer.
            chunkBuffer = null;
            chunkCount = 0;
            chunkReceived = 0;
        }
    }

}
