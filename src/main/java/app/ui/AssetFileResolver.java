/*
 * Resolves asset names for an asset loader. Absolute paths go straight to the pack resolver. Other
 * names try internal files first and then the pack, and fall back to the internal handle even when
 * neither exists.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;

class AssetFileResolver implements FileHandleResolver {
    @Override
    public FileHandle resolve(String fileName) {
        if (Assets.isAbsolutePath(fileName)) {
            return PackFileResolver.fromPath(fileName);
        }

        FileHandle internal = Gdx.files.internal(fileName);
        if (internal.exists()) return internal;

        FileHandle pack = PackFileResolver.fromPath(fileName);
        if (pack.exists()) return pack;

        return internal;
    }
}
