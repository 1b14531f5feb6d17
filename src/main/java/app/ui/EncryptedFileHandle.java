package app.ui;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * FileHandle for a possibly encrypted pack file. read() is overridden to return a fresh
 * decrypting stream per call.
 */
final class EncryptedFileHandle extends FileHandle {
    /**
     * Passed to CipherKeys.cipherFor as the path that fixes the nonce; null means bytes are read
     * as stored.
     */
    private final String encryptionKey;

    EncryptedFileHandle(File file, String encryptionKey) {
        super(file, Files.FileType.Absolute);
        this.encryptionKey = encryptionKey;
    }

    @Override
    public InputStream read() {
        InputStream plain = super.read();
        // Each call builds a new cipher at counter 0, so every stream decrypts from the start of
        // the file.
        return encryptionKey == null ? plain : new DecryptingInputStream(plain, CipherKeys.cipherFor(encryptionKey));
    }

    // Children, siblings and parents are wrapped as pack handles too.
    @Override
    public FileHandle child(String name) {
        // Wrapping keeps navigation inside pack handles, so paths reached from here still resolve
        // through PackFileResolver.
        return PackFileResolver.wrapPackHandle(super.child(name));
    }

    @Override
    public FileHandle sibling(String name) {
        return PackFileResolver.wrapPackHandle(super.sibling(name));
    }

    @Override
    public FileHandle parent() {
        return PackFileResolver.wrapPackHandle(super.parent());
    }

    // An encrypted file cannot be memory-mapped: the mapping would expose the ciphertext.
    @Override
    public ByteBuffer map() {
        if (encryptionKey != null) throw new GdxRuntimeException("Cannot memory-map an encrypted pack file: " + encryptionKey);
        return super.map();
    }

    @Override
    public ByteBuffer map(FileChannel.MapMode mode) {
        if (encryptionKey != null) throw new GdxRuntimeException("Cannot memory-map an encrypted pack file: " + encryptionKey);
        return super.map(mode);
    }
}
