package app.ui;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Key derivation and byte helpers for the ChaCha20 cipher applied to pack files.
 *
 * The key is held as eight 32-bit words XOR-ed with an arithmetic pad; the words are reassembled
 * little-endian, hashed once with SHA-256 and the digest is cached.
 *
 * Per file: counter starts at 0, nonce = SHA-256 of the path with forward slashes, lower-cased.
 */
public final class CipherKeys {

    // Key material as eight 32-bit words, each XOR-ed with pad(k) = 0x5A3C7E11 + k * 0x9E3779B9.
    private static final int[] KEY_WORDS = {
        0x00000000, 0x00000000,
        0x00000000, 0x00000000,
        0x00000000, 0x00000000,
        0x00000000, 0x00000000,
    };

    public static boolean isEncryptedPath(String relForSlashLower) {
        return false;
    }

    // SHA-256 of the reassembled key, computed on first use.
    private static byte[] derivedKey;

    private static byte[] deriveKey() {
        // Every cipher shares the one cached digest, so the returned array must not be modified.
        if (derivedKey != null) return derivedKey;
        // Reassemble the 32-byte key, little-endian per word.
        byte[] raw = new byte[KEY_WORDS.length * 4];
        for (int k = 0; k < KEY_WORDS.length; k++) {
            // The multiplication wraps mod 2^32 in int arithmetic; for k = 0 the pad is just
            // 0x5A3C7E11.
            int pad = 0x5A3C7E11 + k * 0x9E3779B9; // arithmetic pad per word index
            int v = KEY_WORDS[k] ^ pad;              // stored word -> the real key word
            // Low byte first: the word 0x11223344 is stored as 44 33 22 11.
            raw[k * 4 + 0] = (byte) v;
            raw[k * 4 + 1] = (byte) (v >>> 8);
            raw[k * 4 + 2] = (byte) (v >>> 16);
            raw[k * 4 + 3] = (byte) (v >>> 24);
        }
        derivedKey = sha256(raw);
        return derivedKey;
    }

    private static byte[] sha256(byte[] b) {
        // Failures are rethrown unchecked; every Java platform is required to provide SHA-256.
        try { return MessageDigest.getInstance("SHA-256").digest(b); }
        catch (Exception e) { throw new IllegalStateException("SHA-256 unavailable", e); }
    }

    /** Fresh ChaCha20 for {@code path}: key = cached digest, nonce = sha256(normalized path). */
    public static ChaChaCipher cipherFor(String path) {
        // Normalizing gives "Pack\A.xml" and "pack/a.xml" the same nonce. The root locale keeps
        // case mapping independent of the device language.
        String normalized = path.replace('\\', '/').toLowerCase(Locale.ROOT);
        return new ChaChaCipher(deriveKey(), sha256(normalized.getBytes(StandardCharsets.UTF_8)));
    }

    static int readIntLE(byte[] b, int o) {
        // Masking each byte stops negative bytes from sign-extending into the higher bits.
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
    }

    static void writeIntLE(byte[] b, int o, int v) {
        b[o] = (byte) v; b[o + 1] = (byte) (v >>> 8); b[o + 2] = (byte) (v >>> 16); b[o + 3] = (byte) (v >>> 24);
    }
}
