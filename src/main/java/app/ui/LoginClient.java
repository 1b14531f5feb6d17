package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

/**
 * Login server client: TCP connection, background reader thread, login handshake,
 * pack download and hand-off to the game server.
 */
public class LoginClient {
    private Socket socket;                              // may be null when disconnected
    private DataOutputStream output;                    // may be null when disconnected
    private DataInputStream input;                      // may be null when disconnected
    private Thread responseThread;                      // background reader thread

    private final Settings context;
    private GameClient gameClient;
    private LoginListener listener;

    private boolean ready = false;                         // true once login was accepted and the game-server request is pending

    private final Deque<DownloadTask> downloadQueue;   // pending download requests
    private final File dataDir;                    // DORVABEX/ root
    private final File packsFile;                  // packs.properties
    private final Properties packs = new Properties();
    private FileOutputStream currentOutput;
    private int downloadTotal = 0;
    private int downloadDone = 0;
    private long totalBytes = 0, baseBytes = 0, receivedBytes = 0;
    private int currentPackId = -1;
    private int currentPackVersion = -1;
    private long expectedSize = 0;                 // pack size announced when the pack download begins
    private File currentDir = null;                // directory incoming files are written to
    private File targetPackDir = null;             // final pack dir after commit
    private File tempPackDir = null;               // temp dir during the active download
    private volatile boolean closing = false;      // true when we are tearing down — don't report a lost connection

    /**
     * Creates the DORVABEX data directory and loads the cached pack versions from packs.properties.
     */
    public LoginClient(Settings context, MainGame game) {
        this.context = context;
        this.downloadQueue = new ArrayDeque<>();
        FileHandle handle = Gdx.files.local("DORVABEX");
        handle.mkdirs();
        this.dataDir = handle.file();
        this.packsFile = new File(dataDir, "packs.properties");
        loadPacksFile();
    }

    /** Routes on-screen progress and dialogs to this handler. */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /** Client used for the game-server connection after login succeeds. */
    public void setGameClient(GameClient gameClient) {
        this.gameClient = gameClient;
    }

    /** Opens a fresh TCP connection, dropping any previous one, and starts the reader thread. */
    public void connect(String host, int port, int timeout) throws IOException {
        closeConnection();
        String resolved = RegionRouter.resolveHost(this.context, host);
        // Reset only after the old connection is gone, so the new reader can report its own
        // failures again.
        closing = false;
        if (this.context.isTlsTransport()) {
            socket = TlsSockets.connect(resolved, this.context.getTlsPort(), timeout);
        } else {
            socket = new Socket();
            socket.connect(new InetSocketAddress(resolved, port), timeout);
        }
        // Login packets are small; disabling Nagle sends each one at once. A failure here only
        // costs latency, so it is ignored.
        try { socket.setTcpNoDelay(true); } catch (Exception ignored) {}

        output = new DataOutputStream(socket.getOutputStream());
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 5000));
        startReader();
    }

    /** Tears down the current connection (if any) and resets all transient state. */
    private void closeConnection() {
        // Interrupting does not unblock a blocking socket read; the socket close below is what
        // ends the reader. The join is capped at 500 ms so teardown cannot hang.
        if (responseThread != null) {
            responseThread.interrupt();
            try { responseThread.join(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            responseThread = null;
        }
        closeQuietly(output); output = null;
        closeQuietly(input);  input = null;
        closeQuietly(socket); socket = null;
        closeOutput();                                // close any open output file stream for pack download
        deleteRecursive(tempPackDir);                 // drop a partial pack download
        downloadQueue.clear();
        this.ready = false;
        this.downloadTotal = downloadDone = 0;
        totalBytes = baseBytes = receivedBytes = 0;
        currentPackId = -1;
        currentPackVersion = -1;
        expectedSize = 0;
        currentDir = targetPackDir = tempPackDir = null;
    }

    /** Background thread reading login server packets; it stops on interrupt or disconnection. */
    private void startReader() {
        // The stream is captured once, so this thread keeps reading its own socket even after the
        // input field is replaced or set to null.
        final DataInputStream in = this.input;
        Thread t = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Frames are a two-byte little-endian length, then a packet id, then totalLen
                    // - 1 payload bytes; the id counts toward the length. For bytes 05 00 14,
                    // totalLen is 5, the id is 20 and 4 payload bytes follow.
                    int totalLen = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
                    int servPacketId = in.readUnsignedByte();
                    byte[] payload = new byte[totalLen - 1];
                    in.readFully(payload);

                    // Rebuilds the whole frame as length, id, payload, so handlePacket must skip
                    // the length short first. With totalLen 5 this array is 7 bytes long.
                    byte[] decoded = new byte[2 + totalLen];
                    decoded[0] = (byte) (totalLen & 0xFF);
                    decoded[1] = (byte) ((totalLen >> 8) & 0xFF);
                    decoded[2] = (byte) servPacketId;
                    System.arraycopy(payload, 0, decoded, 3, payload.length);

                    logTraffic("S->C", decoded);
                    handlePacket(servPacketId, new ByteReader(decoded, 0));
                }
            } catch (IOException ignored) {
                // closeConnection and disconnectQuietly clear responseThread before closing the
                // socket. The IOException raised by that close therefore fails this check and is
                // not reported as a lost connection.
                if (Thread.currentThread() == responseThread && !closing) {
                    onConnectionLost();  // only when this is still the active reader and no close was requested
                }
            }
        }, "LoginClient-Response");
        // Daemon, so a reader blocked on the socket never keeps the JVM alive.
        t.setDaemon(true);
        responseThread = t;
        t.start();
    }

    /** Frames a raw byte array as [short length][bytes] and writes it to the socket. */
    private void sendRaw(byte[] payload) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeShort(payload.length);
        writer.writeBytes(payload);
        byte[] data = writer.toBytes();
        logTraffic("C->S", data);
        // Read the field once; another thread may set it to null during teardown.
        OutputStream out = output;
        if (out == null) throw new IOException("not connected");
        out.write(data);
        out.flush();
    }

    /** Called when the connection breaks unexpectedly: closes everything and shows an error. */
    public void onConnectionLost() {
        closeOutput();
        // Only the temp dir is removed; the installed pack and its .complete marker stay as they
        // were.
        deleteRecursive(tempPackDir);  // discard partial download
        if (responseThread != null) {
            responseThread.interrupt();
            responseThread = null;
        }
        closeQuietly(output);
        output = null;
        closeQuietly(input);
        input = null;
        closeQuietly(socket);
        socket = null;
        downloadQueue.clear();
        this.ready = false;
        if (listener != null) {
            listener.showError(1, Assets.translate(context.getLanguage(), "id_connection_to_login_server_failed"));
        }
    }

    /** Interrupts the reader thread and closes streams without error callbacks. */
    public void disconnectQuietly() {
        closing = true;  // keep the reader thread from reporting a lost connection
        closeOutput();
        deleteRecursive(tempPackDir);  // discard partial download
        if (responseThread != null) {
            responseThread.interrupt();
            responseThread = null;
        }
        closeQuietly(output);
        output = null;
        closeQuietly(input);
        input = null;
        closeQuietly(socket);
        socket = null;
        downloadQueue.clear();
        this.ready = false;
    }

    /**
     * Hex-encoded HMAC-SHA256 over "{ts}|{nonce}|{session}|36"; returns "" on any failure.
     */
    static String hmacSignature(long ts, String nonce, String session) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            // shared key, must match the server
            mac.init(new javax.crypto.spec.SecretKeySpec(
                    "HMAC_KEY_PLACEHOLDER".getBytes("UTF-8"), "HmacSHA256"));
            // The trailing "|36" must match the 36 that sendLogin writes into the packet. A null
            // session signs as an empty string, the same value that is sent.
            byte[] out = mac.doFinal((ts + "|" + nonce + "|" + (session == null ? "" : session) + "|36").getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(out.length * 2);
            // Two lowercase hex digits per byte, so the 32-byte SHA-256 MAC becomes 64 characters.
            for (byte b : out) sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    /**
     * Sends the login request.
     * @param version     client version, written as a short
     * @param channelName channel name; the running platform ("android", "ios", "desktop") is appended
     *                    unless it already contains a "/"
     */
    public void sendLogin(int version, String nationId, String channelName, int protocol) throws IOException {
        if (listener != null) {
            listener.setProgress(0.1f);
            listener.showLine(Assets.translate(context.getLanguage(), "id_connect_to_login_server"));
        }
        ByteWriter writer = new ByteWriter();
        writer.writeByte(3);
        writer.writeByte(36);
        writer.writeString(nationId);
        writer.writeByte(protocol);
        writer.writeShort(version);
        writer.writeByte(0);
        // append the running platform to the channel name unless it already carries one
        String rawChannel = channelName;
        try {
            com.badlogic.gdx.Application.ApplicationType t = com.badlogic.gdx.Gdx.app.getType();
            String rt = (t == com.badlogic.gdx.Application.ApplicationType.Android) ? "android"
                    : (t == com.badlogic.gdx.Application.ApplicationType.iOS) ? "ios"
                    : (t == com.badlogic.gdx.Application.ApplicationType.Desktop) ? "desktop" : "unknown";
            // "web" becomes "web/android" on Android, "web/x" is left as is, and null stays null.
            // If Gdx.app is unavailable the channel is sent unchanged.
            if (rawChannel != null && !rawChannel.contains("/")) rawChannel = rawChannel + "/" + rt;
        } catch (Throwable ignored) {}
        writer.writeString(rawChannel);
        writer.writeShort(36);
        long ts = System.currentTimeMillis();                       // epoch ms timestamp
        String hmacTS = String.valueOf(ts);
        // The nonce is the hex timestamp plus a hex random int. A timestamp of 255 gives "ff-"
        // followed by up to 8 hex digits; negative ints print as 8 digits.
        String nonce = Long.toHexString(ts) + "-" + Integer.toHexString(new java.util.Random().nextInt());
        String session = null;
        try { session = context.getSessionId(); } catch (Throwable ignored) {}
        // Timestamp, nonce, signature and session must stay in this order; the signature covers
        // the same timestamp, nonce and session.
        writer.writeString(hmacTS);
        writer.writeString(nonce);
        writer.writeString(hmacSignature(ts, nonce, session));
        writer.writeString(session == null ? "" : session); // empty when there is no session
        sendRaw(writer.toBytes());
    }

    /** Sends the selected character slot and index. */
    public void sendJoinGame(int characterSlot, int characterIndex) throws IOException {
        if (listener != null) {
            listener.setProgress(0.2f);
            listener.showLine(Assets.translate(context.getLanguage(), "id_connection_to_game_server_established"));
        }
        int slot = passThrough(characterSlot);
        ByteWriter writer = new ByteWriter();
        writer.writeByte(19);
        writer.writeByte(slot);
        writer.writeByte(characterIndex);
        sendRaw(writer.toBytes());
    }

    /** Tells the server that all pack downloads are done. */
    private void sendPackComplete(int packNumber) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(18);
        writer.writeByte(packNumber);
        sendRaw(writer.toBytes());
    }

    /** Requests the dictionary pack. */
    private void sendPackRequest(int packNumber) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(13);
        writer.writeByte(packNumber);
        sendRaw(writer.toBytes());
    }

    /** Requests a map pack. */
    private void sendMapRequest(int mapCode) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(11);
        writer.writeByte(mapCode);
        sendRaw(writer.toBytes());
    }

    /** Requests a graphics pack. */
    private void sendGraphicsRequest(int packageNumber, int buttonHeight, int version) throws IOException {
        int buttonHeightEnc = passThrough(buttonHeight);
        ByteWriter writer = new ByteWriter();
        writer.writeByte(12);
        writer.writeByte(packageNumber);
        writer.writeByte(buttonHeightEnc);
        writer.writeByte(version);
        sendRaw(writer.toBytes());
    }

    /** Requests the sound pack in the given format (e.g. "ogg"). */
    private void sendSoundRequest(String assetFormat) throws IOException {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(20);
        writer.writeString(assetFormat);
        sendRaw(writer.toBytes());
    }

    /** Sends the message-of-the-day request. */
    public void sendMotdRequest(int protocolVersion) throws IOException {
        if (listener != null) {
            listener.setProgress(0.5f);
            listener.showLine(Assets.translate(context.getLanguage(), "id_motd_received"));
        }
        ByteWriter writer = new ByteWriter();
        writer.writeByte(17);
        writer.writeShort(protocolVersion);
        sendRaw(writer.toBytes());
    }

    /** Asks the login server for the game-server endpoint. */
    public void sendGameServerRequest(int protocolVersion) throws IOException {
        if (listener != null) {
            listener.setProgress(0.7f);
            listener.showLine(Assets.translate(context.getLanguage(), "id_connect_to_game_server"));
        }
        ByteWriter writer = new ByteWriter();
        writer.writeByte(16);
        writer.writeShort(protocolVersion);
        sendRaw(writer.toBytes());
    }

    /** Runs on the background reader thread. */
    protected void handlePacket(int packetId, ByteReader payload) {
        // Skips the length short that the reader put back in front of the id.
        payload.readShortValue();     // leading length short, unused
        switch (packetId) {
            case 0x0B: {  // result / error message
                payload.readByteValue();
                int errorCode = payload.readShortValue();
                String errorMessage = payload.readTextSafe();
                String stack = null;
                // Only error code 4 carries an extra stack text after the message.
                if (errorCode == 4) {
                    try { stack = payload.readText(); } catch (Throwable ignored) {}
                }
                if (listener != null) {
                    // Disconnect before showing the dialog so the closing socket is not reported
                    // as a second, lost-connection error. Without a listener the connection stays
                    // open.
                    disconnectQuietly();
                    listener.showError(errorCode, errorMessage);
                }
                if (errorCode == 4) ErrorLog.saveError(errorMessage, stack);
                break;
            }
            case 20: {  // news (message of the day)
                payload.readByteValue();
                int newsNumber = payload.readShortValue();
                String news = payload.readText();
                payload.readText();
                if (listener != null) {
                    listener.showNews(newsNumber, news);
                }
                // Consumed by flushPending, which sends the game-server request once.
                this.ready = true;
                break;
            }
            case 40: {  // pack begin
                payload.readByteValue();
                int packNumber = payload.readByteValue();
                int packVersion = payload.readShortValue();
                long fileSize = payload.readIntValue();
                payload.readByteValue();
                String levelName = payload.readText();
                currentPackId = packNumber;
                currentPackVersion = packVersion;
                expectedSize = fileSize;
                File targetDir = new File(dataDir, "pack" + packNumber);
                // Map packs go under pack4/<levelName>. A name that resolves outside pack4 leaves
                // currentDir null. Every file-begin then fails isWithin, no output opens, and the
                // first chunk ends the connection.
                if (packNumber == 4) {             // map pack: subfolder keyed by map name
                    File mapBase = targetDir;
                    targetDir = new File(targetDir, levelName);
                    if (!isWithin(mapBase, targetDir)) {
                        this.targetPackDir = null;
                        this.tempPackDir = null;
                        this.currentDir = null;
                        this.receivedBytes = 0;
                        break;
                    }
                }
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                this.targetPackDir = targetDir;
                // For pack 3 the staging dir is the sibling "pack3.tmp".
                this.tempPackDir = tempFileFor(targetDir);  // stage the download in a temp sibling; it is
                // renamed to the real pack dir only once the pack end arrives
                deleteRecursive(tempPackDir);      // clean up a partial download from a previous session
                tempPackDir.mkdirs();
                this.currentDir = tempPackDir;     // file data lands in the temp dir
                this.receivedBytes = 0;
                break;
            }
            case 41: {  // file begin
                payload.readByteValue();
                String filepath = payload.readText();
                // Only one file is open at a time; the previous file is closed before the next one
                // starts.
                closeOutput();
                File file = new File(this.currentDir, filepath);
                if (!isWithin(this.currentDir, file)) {
                    break;
                }
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try {
                    // Truncates an existing file. If opening fails currentOutput stays null, and
                    // the next chunk drops the connection.
                    currentOutput = new FileOutputStream(file, false);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 42: {  // file chunk
                payload.readByteValue();
                int chunkSize = payload.readShortValue();
                byte[] chunk = payload.readBytesValue(chunkSize);
                if (currentOutput == null) {
                    onConnectionLost();
                    break;
                }
                try {
                    currentOutput.write(chunk);
                    receivedBytes += chunkSize;
                    long actualBytes = baseBytes + receivedBytes;
                    // Example: totalBytes 1000, baseBytes 200 and receivedBytes 300 give 0.5, so
                    // the bar shows 0.2 + 0.5 * 0.8 = 0.6. With no announced total the bar jumps
                    // to full.
                    float fraction = totalBytes > 0 ? (float) actualBytes / (float) totalBytes : 1.0f;
                    float progress = 0.2f + fraction * (1.0f - 0.2f);  // download fills the bar from 20% to 100%
                    if (progress > 1.0f) progress = 1.0f;
                    if (listener != null) listener.setProgress(progress);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) listener.showError(1, "Error writing dictionary data");
                }
                break;
            }
            case 43: {  // pack end
                payload.readByteValue();
                closeOutput();
                // verify the received and stored byte counts against the announced size;
                // only then promote temp -> pack and record the version
                long expSize = expectedSize;
                long recvSize = receivedBytes;
                // packFilesSize skips dot files, so a stray .complete in the temp dir does not
                // affect the count. With no temp dir the size is -1 and the check fails.
                long fsSize = (tempPackDir != null) ? packFilesSize(tempPackDir) : -1;
                // A zero announced size never verifies, so an empty pack is never committed.
                boolean ok = expSize > 0 && recvSize == expSize && fsSize == expSize;
                if (ok) {
                    // only remove the old pack once the new one verified
                    deleteRecursive(targetPackDir);
                    if (tempPackDir.renameTo(targetPackDir)) {
                        markComplete(targetPackDir);
                        this.packs.setProperty("pack" + currentPackId, String.valueOf(currentPackVersion));
                        if (currentPackId == 3) this.packs.setProperty("dict" + this.context.getLanguageId(), String.valueOf(currentPackVersion));
                        savePacksFile();
                    } else {
                        reportError("renameTo failed...");
                    }
                } else {
                    // discard partial download; the installed pack stays unchanged
                    deleteRecursive(tempPackDir);
                }
                // Only committed packs advance the progress base; bytes from a rejected pack drop
                // out of the bar.
                if (ok) baseBytes += receivedBytes;
                receivedBytes = 0;
                // The queue moves on whether or not this pack verified.
                processNextDownload();
                break;
            }
            case 50: {  // pack manifest
                payload.readByteValue();
                int packageCount = payload.readByteValue();

                // parse the manifest: graphics packs, dictionaries, an unused section, sound packs
                // and map packs. Packs missing or outdated on disk are queued for download;
                // recorded versions are saved once the whole manifest has been read.
                for (int i = 0; i < packageCount; i++) {
                    int packageType = payload.readByteValue();
                    int packageVersion = payload.readShortValue();
                    int packageSize = payload.readIntValue();
                    int packageBtn = payload.readByteValue();
                    // isPackCurrent needs the .complete marker, the exact size and a matching
                    // recorded version; failing any of them queues a new download.
                    if (!isPackCurrent(packageType, packageVersion, packageSize)) {
                        int buttonEnc = passThrough(this.context.getPackRequestFlags());
                        this.downloadQueue.add(new DownloadTask(AssetGroup.GRAPHICS, packageType, buttonEnc, packageBtn, null, packageSize));
                    }
                }
                int dictionaryCount = payload.readByteValue();
                for (int i = 0; i < dictionaryCount; i++) {
                    int dictVersion = payload.readShortValue();
                    int dictSize = payload.readIntValue();
                    int dictLang = payload.readByteValue();
                    // Only the dictionary whose language equals getLanguageId() is queued; the
                    // others are read just to advance the reader. Its version is recorded when the
                    // pack end verifies it.
                    if (dictLang == this.context.getLanguageId() && !isDictionaryCurrent(dictLang, dictVersion, dictSize)) {
                        this.downloadQueue.add(new DownloadTask(AssetGroup.DICTIONARY, dictLang, 0, 0, null, dictSize));
                    }
                }
                // Every field of this section must still be read to keep the reader aligned.
                int ipCount = payload.readByteValue();
                for (int i = 0; i < ipCount; i++) {
                    payload.readShortValue();
                    payload.readIntValue();
                    payload.readText();
                }
                int soundCount = payload.readByteValue();
                for (int i = 0; i < soundCount; i++) {
                    int soundVersion = payload.readShortValue();
                    int soundSize = payload.readIntValue();
                    String soundFormat = payload.readText();
                    this.packs.setProperty("sound" + soundFormat, String.valueOf(soundVersion));
                    // Only the "ogg" format is checked and queued, against the pack5 dir. Versions
                    // for every format are recorded above.
                    if ("ogg".equalsIgnoreCase(soundFormat) && !isSoundPackCurrent("pack5", soundSize)) {
                        this.downloadQueue.add(new DownloadTask(AssetGroup.SOUND, 0, 0, 0, soundFormat, soundSize));
                    }
                }
                // Map packs are not downloaded here; they are only logged.
                int mapCount = payload.readByteValue();
                for (int i = 0; i < mapCount; i++) {
                    int mpVersion = payload.readShortValue();
                    int mpSize = payload.readIntValue();
                    int mpMapId = payload.readByteValue();
                    System.out.println("[MapGuard] skipped map pack " + mpMapId
                            + " (v" + mpVersion + ", " + mpSize + "B) — live-streamed, not downloaded");
                }
                // Versions are written once, after the whole manifest is read.
                savePacksFile();
                this.downloadTotal = this.downloadQueue.size();
                this.downloadDone = 0;
                totalBytes = 0;
                // The progress total covers only the queued packs, not the ones already current.
                for (DownloadTask t : this.downloadQueue) totalBytes += t.size;
                baseBytes = 0;
                receivedBytes = 0;
                // With an empty queue this goes straight to the completion step.
                processNextDownload();
                break;
            }
            case 51: {  // read and ignored
                payload.readByteValue();
                payload.readShortValue();
                payload.readIntValue();
                payload.readText();
                break;
            }
            case 100: {  // game-server endpoint
                payload.readByteValue();
                // One extra byte is present and skipped only when getClientVersion() exceeds 228.
                if (this.context.getClientVersion() > 228) {
                    payload.readByteValue();
                }
                int bufferSize = payload.readShortValue();
                String serverAddress = payload.readText();
                int serverPort = payload.readShortValue();
                Gdx.app.log("LoginClient", "Game server: host=" + serverAddress
                        + " port=" + bufferSize + " localPort=" + serverPort);
                this.context.setGameServerId(bufferSize);
                this.context.setGameHost(serverAddress);
                this.context.setGamePort(serverPort);
                // The endpoint is always stored in the settings; the connection is only opened
                // with a game client set and no character being created.
                if (this.gameClient != null && !this.context.isCreatingCharacter()) {
                    this.gameClient.setLoadingListener(this.listener);
                    // resolve the game-server host the same way as the login host
                    this.gameClient.connect(RegionRouter.resolveHost(this.context, serverAddress), serverPort);
                }
                break;
            }
            default:
                System.out.println("Unknown LOGIN packet ID: 0x" + Integer.toHexString(packetId));
                break;
        }
    }

    //#region helpers

    /** Sends the pending game-server request once login has been accepted. */
    public void flushPending() {
        if (!ready) { return; }
        // Cleared before sending, so repeated calls send at most one request per accepted login.
        ready = false;
        try {
            sendGameServerRequest(context.getWorldNr());
        } catch (IOException e) {
            onConnectionLost();
        }
    }

    /**
     * Requests the next queued pack. When the queue is empty, reloads the asset groups on the
     * GDX thread and tells the server the download phase is complete.
     */
    private void processNextDownload() {
        if (this.downloadQueue.isEmpty()) {
            final Settings ctx = this.context;
            final AssetGroup[] reloadGroups = { AssetGroup.GRAPHICS, AssetGroup.DICTIONARY, AssetGroup.SOUND, AssetGroup.MAP };
            // Captured before posting, because the runnable runs later on the render thread.
            final boolean wasDownloading = downloadDone > 0;
            // reload assets so the following screens see freshly downloaded files
            Gdx.app.postRunnable(() -> {
                // unload first only when something was downloaded
                if (wasDownloading) Assets.unloadGroups(reloadGroups);
                Assets.reloadGroups(reloadGroups, ctx);
            });
            try {
                // The pack-complete message goes before the MOTD request, and the server sees them
                // in that order.
                sendPackComplete(this.context.getWorldNr());
                sendMotdRequest(this.context.getWorldNr());
            } catch (IOException e) {
                onConnectionLost();
            }
            return;
        }

        // Incremented before formatting, so the first request shows "1 of 3" rather than "0 of 3".
        downloadDone++;
        String label = String.format(Assets.translate(this.context.getLanguage(), "id_downloading_game_data_counter_d_of_maxcounter_d"), downloadDone, downloadTotal);

        if (listener != null) {
            listener.showLine(label);  // progress label
        }

        DownloadTask task = this.downloadQueue.poll();
        try {
            switch (task.type) {
                case GRAPHICS:
                    sendGraphicsRequest(task.packNumber, task.buttonHeight, 1);
                    break;
                case DICTIONARY:
                    // Uses the same getLanguageId() language that the manifest filter queued.
                    sendPackRequest(this.context.getLanguageId());
                    break;
                case SOUND:
                    sendSoundRequest("ogg");
                    break;
                case MAP:
                    sendMapRequest(task.packNumber);
                    break;
            }
        } catch (IOException e) {
            onConnectionLost();
        }
    }

    /** True if the pack dir is complete, has the expected size and the recorded version matches. */
    private boolean isPackCurrent(int packNumber, int packVersion, long expectedSize) {
        File dir = new File(dataDir, "pack" + packNumber);
        if (!dir.exists() || !dir.isDirectory()) return false;
        // The marker is zero bytes, so totalFileSize below still matches the content size.
        if (!completeMarkerOf(dir).exists()) return false;  // incomplete
        long actualSize = totalFileSize(dir);
        if (actualSize != expectedSize) return false;
        String key = "pack" + packNumber;
        if (!packs.containsKey(key)) return false;
        int saved = Integer.parseInt(packs.getProperty(key));
        return saved == packVersion;
    }

    /** True if the dictionary pack has the expected size and the recorded version matches. */
    private boolean isDictionaryCurrent(int language, int version, long size) {
        File dir = new File(dataDir, "pack3");
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        long fileSize = totalFileSize(dir);
        if (fileSize != size) {
            return false;
        }
        String key = "dict" + language;
        if (!packs.containsKey(key)) {
            return false;
        }
        int saved = Integer.parseInt(packs.getProperty(key));
        return saved == version;
    }

    /** True if the given pack dir exists with the expected size. */
    private boolean isSoundPackCurrent(String dirName, long expectedSize) {
        File dir = new File(dataDir, dirName);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        long fileSize = totalFileSize(dir);
        return fileSize == expectedSize;
    }

    /** Sibling of the pack dir used as a staging area for in-progress downloads. */
    private File tempFileFor(File packDir) {
        // Built from the absolute path, so the temp dir sits next to the pack dir, not inside it.
        return new File(packDir.getAbsolutePath() + ".tmp");
    }

    /** Zero-byte marker written into a pack dir once fully downloaded. */
    private File completeMarkerOf(File packDir) { return new File(packDir, ".complete"); }

    /** Drop a complete marker — only call after fully downloaded pack. */
    private void markComplete(File packDir) {
        try { completeMarkerOf(packDir).createNewFile(); } catch (IOException ignored) {}
    }

    /** rm -rf for pack dirs. Used when a pack's contents are stale/incomplete. */
    private void deleteRecursive(File file) {
        // A null or missing path is a no-op, so callers may pass tempPackDir when no download is
        // active.
        if (file == null || !file.exists()) return;
        File[] kids = file.listFiles();
        if (kids != null) {
            for (File k : kids) {
                // Children go first because File.delete fails on a non-empty directory.
                if (k.isDirectory()) deleteRecursive(k);
                k.delete();
            }
        }
        file.delete();
    }

    /** Sums the size of real pack content, ignoring files whose name starts with "."; used to
     * verify a download before marking the pack done. */
    private long packFilesSize(File dir) {
        long totalSize = 0;
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        for (File k : kids) {
            if (k.isDirectory()) {
                totalSize += packFilesSize(k);
            } else if (!k.getName().startsWith(".")) {  // ignore .complete etc.
                totalSize += k.length();
            }
        }
        return totalSize;
    }

    /** Sums the size of all files in a pack dir, recursively. */
    private long totalFileSize(File dir) {
        long totalSize = 0;
        File[] kids = dir.listFiles();
        if (kids != null) {
            for (File k : kids) {
                if (k.isFile()) totalSize += k.length(); else totalSize += totalFileSize(k);
            }
        }
        return totalSize;
    }

    /** Closes the currently-open output file handle, if any, for temp pack download. */
    private void closeOutput() {
        if (currentOutput == null) return;
        try {
            currentOutput.flush();
            currentOutput.close();
        } catch (IOException ignored) {
        } finally {
            // Cleared even if close fails, so a broken stream is never reused.
            currentOutput = null;
        }
    }

    /** Reads the cached pack versions from packs.properties. */
    private void loadPacksFile() {
        if (!this.dataDir.exists()) {
            this.dataDir.mkdirs();
        }
        if (!packsFile.exists()) {
            return;
        }
        try (FileInputStream fis = new FileInputStream(packsFile)) {
            packs.load(fis);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes the pack version map back to packs.properties. */
    private void savePacksFile() {
        try (FileOutputStream fos = new FileOutputStream(packsFile)) {
            packs.store(fos, "Packs DORVABEX");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void closeQuietly(AutoCloseable c) {
        if (c != null) try { c.close(); } catch (Exception ignored) {}
    }

    /** True if the file resolves to the base dir itself or a location below it. */
    private static boolean isWithin(File base, File file) {
        // A null base always fails, which is what blocks file writes after a rejected map name.
        if (base == null) return false;
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Canonical paths resolve ".." and symlinks. The separator suffix stops "/d/pack4evil"
            // from passing as inside "/d/pack4".
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /** Returns the value unchanged. */
    private int passThrough(int value) {
        return value;
    }

    private void reportError(String message) {
        // no-op
    }

    private void logTraffic(String direction, byte[] data) {
        // traffic logging hook, no-op
    }
    //#endregion

}
