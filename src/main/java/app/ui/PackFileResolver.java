package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.Locale;

/**
 * Wraps {@link FileHandle}s that point into the {@code DORVABEX} pack directory
 * in an {@link EncryptedFileHandle}. Audio files and paths outside the pack
 * are returned unchanged.
 */
public final class PackFileResolver {

    /** Builds a wrapped handle from an absolute filesystem path. */
    public static FileHandle fromPath(String absolutePath) {
        return wrapPackHandle(Gdx.files.absolute(absolutePath));
    }

    /**
     * Ensures a pack-relative {@link FileHandle} is wrapped in a
     * {@link EncryptedFileHandle}. If {@code h} is already an
     * {@link EncryptedFileHandle} or cannot be mapped to a pack path, it is
     * returned unchanged.
     */
    public static FileHandle wrapPackHandle(FileHandle h) {
        // Already-wrapped handles come back as is, so wrapping twice never nests.
        if (h == null || h instanceof EncryptedFileHandle) return h;
        String path = toPackPath(h.path());
        if (path == null) return h;
        if (isAudioPath(path)) return h;
        boolean encrypted = CipherKeys.isEncryptedPath(path);
        // Files in the pack that CipherKeys does not mark as encrypted are still wrapped, but with
        // a null path.
        return new EncryptedFileHandle(h.file(), encrypted ? path : null);
    }

    /** Extracts the logical pack path (relative to the pack root) from a full path. */
    static String toPackPath(String fullPath) {
        if (fullPath == null) return null;
        // Backslashes are normalised and trailing slashes removed so both path styles match the
        // same patterns; e.g. "C:\x\DORVABEX\" becomes "C:/x/DORVABEX" and maps to "".
        String norm = fullPath.replace('\\', '/');
        while (norm.length() > 1 && norm.endsWith("/")) norm = norm.substring(0, norm.length() - 1);

        // Match "/DORVABEX/" anywhere in the path.
        int idx = norm.lastIndexOf("/DORVABEX/");
        // lastIndexOf picks the innermost DORVABEX directory; e.g. "/a/DORVABEX/b/DORVABEX/c.png" gives
        // "c.png".
        if (idx >= 0) return norm.substring(idx + "/DORVABEX/".length());
        // Pack root itself (no subpath)
        if (norm.equals("DORVABEX") || norm.endsWith("/DORVABEX")) return "";
        // Path relative to the pack's parent directory.
        if (norm.startsWith("DORVABEX/")) return norm.substring("DORVABEX/".length());
        return null;
    }

    /** Audio files (wav, ogg, mp3) are never wrapped. */
    private static boolean isAudioPath(String path) {
        // Locale.ROOT keeps the case conversion independent of the device language.
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".wav") || lower.endsWith(".ogg") || lower.endsWith(".mp3");
    }
}
