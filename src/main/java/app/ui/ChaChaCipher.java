/*
 * Produces a ChaCha20 keystream and XORs it over data, so the same call both encrypts and
 * decrypts. The keystream comes from the first 32 bytes of the key and the first 12 of the nonce.
 * The 16-word state holds constants, key, a block counter and nonce; nextBlock turns it into 64
 * keystream bytes and advances the counter. process and skip share the position cursor into the
 * current block, so bytes must go through in stream order. skip lets later process calls line up
 * with a given file offset.
 */
package app.ui;

/** The keystream cipher itself -- one fresh instance per file, consumed front to back. */
public final class ChaChaCipher {
    /**
     * Word layout: 0-3 constants, 4-11 key, 12 block counter, 13-15 nonce. Only word 12 changes
     * after construction.
     */
    private final int[] state = new int[16];
    /**
     * Holds the most recently generated block; its bytes are valid only while position is below
     * 64.
     */
    private final byte[] keystream = new byte[64];
    private int position = 64; // 64 = keystream block exhausted, refill before next use

    ChaChaCipher(byte[] key, byte[] nonce) {
        state[0] = 0x61707865; state[1] = 0x3320646E; // "expa" "nd 3"
        state[2] = 0x79622D32; state[3] = 0x6B206574; // "2-by" "te k"
        for (int i = 0; i < 8; i++) state[4 + i] = CipherKeys.readIntLE(key, i * 4);
        // The counter starts at block 0, so keystream byte n comes from block n/64 at offset n%64.
        state[12] = 0;
        state[13] = CipherKeys.readIntLE(nonce, 0);
        state[14] = CipherKeys.readIntLE(nonce, 4);
        state[15] = CipherKeys.readIntLE(nonce, 8);
    }

    /** XOR {@code len} bytes of {@code data} with the keystream, in place. */
    public void process(byte[] data, int offset, int len) {
        int end = offset + len;
        while (offset < end) {
            // The refill is lazy, so a call that ends exactly on a block boundary leaves position
            // at 64 and generates no unused block.
            if (position == 64) { nextBlock(); position = 0; }
            // Example: with position 60 and 10 bytes requested, the first pass XORs 4 bytes, then
            // the loop refills and XORs the other 6, leaving position at 6.
            int n = Math.min(64 - position, end - offset);
            for (int i = 0; i < n; i++) data[offset + i] ^= keystream[position + i];
            offset += n; position += n;
        }
    }

    /** Burn {@code count} keystream bytes without touching any data -- reproduces a seek. */
    public void skip(long count) {
        // A count of zero or less does nothing. Skipping 130 bytes from a fresh cipher generates
        // blocks 0, 1 and 2 and leaves position at 2, the same state process reaches after 130
        // bytes.
        while (count > 0) {
            if (position == 64) { nextBlock(); position = 0; }
            // The min is taken in long before the cast, so n never exceeds 64 even when count is
            // huge.
            int n = (int) Math.min(64 - position, count);
            position += n; count -= n;
        }
    }

    // RFC 8439 ChaCha20 block function, 10 double-rounds. Adds are mod 2^32 (plain int overflow wraps,
    // exactly as the RFC specifies); rotations are by 16/12/8/7 bits.
    private void nextBlock() {
        // The rounds work on local copies so the untouched input state is still available for the
        // final add below.
        int x0 = state[0], x1 = state[1], x2 = state[2], x3 = state[3];
        int x4 = state[4], x5 = state[5], x6 = state[6], x7 = state[7];
        int x8 = state[8], x9 = state[9], x10 = state[10], x11 = state[11];
        int x12 = state[12], x13 = state[13], x14 = state[14], x15 = state[15];

        // Each iteration applies four column quarter-rounds and then four diagonal quarter-rounds,
        // which gives 20 rounds in total.
        for (int i = 0; i < 10; i++) {
            x0 = x0 + x4;  x12 = x12 ^ x0;  x12 = (x12 << 16) | (x12 >>> 16);
            x8 = x8 + x12; x4 = x4 ^ x8;    x4 = (x4 << 12) | (x4 >>> 20);
            x0 = x0 + x4;  x12 = x12 ^ x0;  x12 = (x12 << 8) | (x12 >>> 24);
            x8 = x8 + x12; x4 = x4 ^ x8;    x4 = (x4 << 7) | (x4 >>> 25);

            x1 = x1 + x5;  x13 = x13 ^ x1;  x13 = (x13 << 16) | (x13 >>> 16);
            x9 = x9 + x13; x5 = x5 ^ x9;    x5 = (x5 << 12) | (x5 >>> 20);
            x1 = x1 + x5;  x13 = x13 ^ x1;  x13 = (x13 << 8) | (x13 >>> 24);
            x9 = x9 + x13; x5 = x5 ^ x9;    x5 = (x5 << 7) | (x5 >>> 25);

            x2 = x2 + x6;  x14 = x14 ^ x2;  x14 = (x14 << 16) | (x14 >>> 16);
            x10 = x10 + x14; x6 = x6 ^ x10; x6 = (x6 << 12) | (x6 >>> 20);
            x2 = x2 + x6;  x14 = x14 ^ x2;  x14 = (x14 << 8) | (x14 >>> 24);
            x10 = x10 + x14; x6 = x6 ^ x10; x6 = (x6 << 7) | (x6 >>> 25);

            x3 = x3 + x7;  x15 = x15 ^ x3;  x15 = (x15 << 16) | (x15 >>> 16);
            x11 = x11 + x15; x7 = x7 ^ x11; x7 = (x7 << 12) | (x7 >>> 20);
            x3 = x3 + x7;  x15 = x15 ^ x3;  x15 = (x15 << 8) | (x15 >>> 24);
            x11 = x11 + x15; x7 = x7 ^ x11; x7 = (x7 << 7) | (x7 >>> 25);

            // These diagonal quarter-rounds mix words (0,5,10,15), (1,6,11,12), (2,7,8,13) and
            // (3,4,9,14).
            x0 = x0 + x5;  x15 = x15 ^ x0;  x15 = (x15 << 16) | (x15 >>> 16);
            x10 = x10 + x15; x5 = x5 ^ x10; x5 = (x5 << 12) | (x5 >>> 20);
            x0 = x0 + x5;  x15 = x15 ^ x0;  x15 = (x15 << 8) | (x15 >>> 24);
            x10 = x10 + x15; x5 = x5 ^ x10; x5 = (x5 << 7) | (x5 >>> 25);

            x1 = x1 + x6;  x12 = x12 ^ x1;  x12 = (x12 << 16) | (x12 >>> 16);
            x11 = x11 + x12; x6 = x6 ^ x11; x6 = (x6 << 12) | (x6 >>> 20);
            x1 = x1 + x6;  x12 = x12 ^ x1;  x12 = (x12 << 8) | (x12 >>> 24);
            x11 = x11 + x12; x6 = x6 ^ x11; x6 = (x6 << 7) | (x6 >>> 25);

            x2 = x2 + x7;  x13 = x13 ^ x2;  x13 = (x13 << 16) | (x13 >>> 16);
            x8 = x8 + x13;  x7 = x7 ^ x8;   x7 = (x7 << 12) | (x7 >>> 20);
            x2 = x2 + x7;  x13 = x13 ^ x2;  x13 = (x13 << 8) | (x13 >>> 24);
            x8 = x8 + x13;  x7 = x7 ^ x8;   x7 = (x7 << 7) | (x7 >>> 25);

            x3 = x3 + x4;  x14 = x14 ^ x3;  x14 = (x14 << 16) | (x14 >>> 16);
            x9 = x9 + x14;  x4 = x4 ^ x9;   x4 = (x4 << 12) | (x4 >>> 20);
            x3 = x3 + x4;  x14 = x14 ^ x3;  x14 = (x14 << 8) | (x14 >>> 24);
            x9 = x9 + x14;  x4 = x4 ^ x9;   x4 = (x4 << 7) | (x4 >>> 25);
        }

        // Adding each input word back to its mixed word finishes the block. Each sum is written
        // little-endian into its own 4-byte slot, so word k fills bytes 4k to 4k+3.
        CipherKeys.writeIntLE(keystream, 0, x0 + state[0]);
        CipherKeys.writeIntLE(keystream, 4, x1 + state[1]);
        CipherKeys.writeIntLE(keystream, 8, x2 + state[2]);
        CipherKeys.writeIntLE(keystream, 12, x3 + state[3]);
        CipherKeys.writeIntLE(keystream, 16, x4 + state[4]);
        CipherKeys.writeIntLE(keystream, 20, x5 + state[5]);
        CipherKeys.writeIntLE(keystream, 24, x6 + state[6]);
        CipherKeys.writeIntLE(keystream, 28, x7 + state[7]);
        CipherKeys.writeIntLE(keystream, 32, x8 + state[8]);
        CipherKeys.writeIntLE(keystream, 36, x9 + state[9]);
        CipherKeys.writeIntLE(keystream, 40, x10 + state[10]);
        CipherKeys.writeIntLE(keystream, 44, x11 + state[11]);
        CipherKeys.writeIntLE(keystream, 48, x12 + state[12]);
        CipherKeys.writeIntLE(keystream, 52, x13 + state[13]);
        CipherKeys.writeIntLE(keystream, 56, x14 + state[14]);
        CipherKeys.writeIntLE(keystream, 60, x15 + state[15]);

        // Advance the 32-bit block counter
        state[12]++;
    }
}
