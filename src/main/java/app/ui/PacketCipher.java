package app.ui;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Per-session packet cipher of the game connection. Each direction is a ChaCha20 keystream applied
 * in place; it stays off until the server's 209 switches it on.
 */
public final class PacketCipher {
    private final ChaChaCipher tx;
    private final ChaChaCipher rx;
    private volatile boolean txEnabled = false;
    private volatile boolean rxEnabled = false;

    private PacketCipher(byte[] key) {
        tx = new ChaChaCipher(key, sha256(key, "tx"));
        rx = new ChaChaCipher(key, sha256(key, "rx"));
    }

    /** The key is SHA-256 of "keyHex|version|sessionId|timestamp|nonce": the packet key, then what the handshake (208) sent. */
    public static PacketCipher create(String keyHex, int version, String sessionId, long timestamp, String nonce) {
        String material = keyHex + "|" + version + "|" + (sessionId == null ? "" : sessionId) + "|" + timestamp + "|" + nonce;
        return new PacketCipher(sha256(material.getBytes(StandardCharsets.UTF_8), ""));
    }

    public boolean isTxEnabled() { return txEnabled; }
    public boolean isRxEnabled() { return rxEnabled; }
    public void enableTx() { txEnabled = true; }
    public void enableRx() { rxEnabled = true; }

    /** Server-to-client payloads. */
    public void applyTx(byte[] buf, int off, int len) { tx.process(buf, off, len); }

    /** Client-to-server bodies. */
    public void applyRx(byte[] buf, int off, int len) { rx.process(buf, off, len); }

    private static byte[] sha256(byte[] data, String label) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data);
            return md.digest(label.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
