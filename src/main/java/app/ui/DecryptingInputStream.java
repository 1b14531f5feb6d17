package app.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a {@link InputStream} and transparently decrypts the bytes as they are
 * read, keeping the cipher in step with skipped bytes. Used for reading
 * encrypted pack files.
 */
final class DecryptingInputStream extends FilterInputStream {

    /**
     * Decryption is stateful: the cipher must see every byte the stream passes, in order, either
     * through process or through skip.
     */
    private final ChaChaCipher cipher;
    private final byte[] oneByte = new byte[1];

    DecryptingInputStream(InputStream in, ChaChaCipher cipher) {
        super(in);
        this.cipher = cipher;
    }

    @Override
    public int read() throws IOException {
        int r = read(oneByte, 0, 1);
        return r < 0 ? -1 : (oneByte[0] & 0xFF);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Only the n bytes actually returned are decrypted, so the cipher's position stays in step
        // with the underlying stream.
        int n = in.read(b, off, len);
        if (n > 0) {
            cipher.process(b, off, n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // The cipher advances by the count actually skipped, which can be less than the requested
        // n.
        long skipped = in.skip(n);
        if (skipped > 0) cipher.skip(skipped);
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
        // not supported
    }

    @Override
    public synchronized void reset() throws IOException {
        // The cipher here only moves forward, so a rewound stream would be decrypted with the
        // wrong keystream.
        throw new IOException("mark/reset not supported on encrypted pack files");
    }
}
