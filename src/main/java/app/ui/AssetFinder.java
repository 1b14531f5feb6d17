/*
 * Turns an asset path into an existing FileHandle, or null, by trying a fixed chain of places.
 * Absolute paths are handled on their own. A path starting with packN/, or a bare path with
 * fallbackPack as N, is tried in four places in turn: the packN folder under dataRoot, then any
 * pack* folder under dataRoot by file name, then the internal packN folder, then the internal
 * index assets.txt. Two static caches back the name lookups and are built on first use: packFiles
 * for the last scanned root and packIndex for the index.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AssetFinder {
	/**
	 * Lowercased file name to the internal paths listed for it in assets.txt; null until the first
	 * index lookup.
	 */
	private static Map<String, List<String>> packIndex;
	private static String indexName;
	/**
	 * Lowercased file name to every png found under the pack* folders of packRoot; rebuilt only
	 * when a different root is scanned.
	 */
	private static Map<String, List<FileHandle>> packFiles;
	private static String packRoot;

	private static boolean isAbsolutePath(String path) {
		if (path == null)
			return false;
		// Matches a drive letter, colon and slash or backslash, as in C:/data, or a leading slash;
		// C:data does not count.
		return path.matches("^[A-Za-z]:[\\\\/].*") || path.startsWith("/");
	}

	private static String normalizePath(String path) {
		return path == null ? "" : path.replace('\\', '/');
	}

	private static boolean isExistingDirectory(String path) {
		if (path == null || path.isEmpty())
			return false;
		FileHandle dir = Gdx.files.absolute(path);
		return dir.exists() && dir.isDirectory();
	}

	private static void scanPackDirectory(String root) {
		if (packFiles != null && Objects.equals(packRoot, root))
			return;
		// The map is reset before the directory check, so a root that does not exist caches an
		// empty result until another root is passed.
		packFiles = new HashMap<>();
		packRoot = root;
		if (!isExistingDirectory(root))
			return;
		// Only direct png children of folders whose name starts with pack are indexed, and the
		// extension test ignores case. Equal names from several packs collect in one list in
		// listing order, and lookups take the first.
		for (FileHandle packDir : PackFileResolver.fromPath(root).list()) {
			if (!packDir.isDirectory())
				continue;
			if (!packDir.name().startsWith("pack"))
				continue;
			for (FileHandle file : packDir.list()) {
				if (file.isDirectory())
					continue;
				if (!"png".equalsIgnoreCase(file.extension()))
					continue;
				String key = file.name().toLowerCase(Locale.ROOT);
				CollectionUtils.getOrCreate(packFiles, key, () -> new ArrayList<>()).add(file);
			}
		}
	}

	private static void loadAssetIndex() {
		String name = "assets.txt";
		// The name is fixed, so the index is read at most once per run; a missing file leaves an
		// empty map that stays cached.
		if (packIndex != null && Objects.equals(indexName, name))
			return;
		packIndex = new HashMap<>();
		indexName = name;
		FileHandle fh = Gdx.files.internal(name);
		if (!fh.exists())
			return;
		// Any read error is swallowed, leaving whatever lines were read before it in the map.
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(fh.read(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = normalizePath(line).trim();
				if (trimmed.isEmpty())
					continue;
				// Unlike the directory scan these tests are case sensitive: a line must end in
				// .png and begin with pack, after backslashes become slashes and whitespace is
				// trimmed.
				if (!trimmed.endsWith(".png"))
					continue;
				if (!trimmed.startsWith("pack"))
					continue;
				// The key is the last path segment lowercased, so pack2/ui/Btn.png is found under
				// btn.png, while the whole line is kept as the internal path.
				String fileName = trimmed.substring(trimmed.lastIndexOf('/') + 1);
				String key = fileName.toLowerCase(Locale.ROOT);
				CollectionUtils.getOrCreate(packIndex, key, () -> new ArrayList<>()).add(trimmed);
			}
		} catch (Exception ignored) {
		}
	}

	// The exact name first, then the same image at scale suffixes .4, .2 and .1
	private static List<String> candidateNames(String name) {
		// For dir/tree.2.png the list is dir/tree.2.png, dir/tree.2.png again, dir/tree.4.png,
		// dir/tree.2.png and dir/tree.1.png; for dir/tree.png the last three are dir/tree.4.png,
		// .2 and .1. Names not ending in .png get only themselves.
		String normalized = normalizePath(name);
		ArrayList<String> candidates = new ArrayList<>();
		candidates.add(normalized);
		if (normalized.endsWith(".png")) {
			String base = normalized.substring(0, normalized.length() - 4);
			candidates.add(base + ".png");
			String base2 = base.replaceFirst("\\.\\d+$", "");
			candidates.add(base2 + ".4.png");
			candidates.add(base2 + ".2.png");
			candidates.add(base2 + ".1.png");
		}
		return candidates;
	}

	private static FileHandle findInPackDir(String root, int pack, String name) {
		FileHandle dir = PackFileResolver.fromPath(root).child("pack" + pack);
		if (!dir.exists())
			return null;
		for (String candidate : candidateNames(name)) {
			FileHandle file = dir.child(candidate);
			if (file.exists())
				return file;
		}
		return null;
	}

	private static FileHandle findByName(String root, String name) {
		scanPackDirectory(root);
		// Only the file name is matched, ignoring case, so the pack number and subfolders of the
		// request play no part.
		List<FileHandle> matches = packFiles.get(name.toLowerCase(Locale.ROOT));
		return matches == null || matches.isEmpty() ? null : matches.get(0);
	}

	private static FileHandle findInInternalPack(int pack, String name) {
		String prefix = "pack" + pack + "/";
		for (String candidate : candidateNames(name)) {
			FileHandle fh = Gdx.files.internal(prefix + candidate);
			if (fh.exists())
				return fh;
		}
		return null;
	}

	private static FileHandle findInIndex(String name) {
		loadAssetIndex();
		// Only the first path listed for the name is tried; if that internal file is missing the
		// result is null even when other entries exist.
		List<String> matches = packIndex.get(name.toLowerCase(Locale.ROOT));
		if (matches == null || matches.isEmpty())
			return null;
		FileHandle fh = Gdx.files.internal(matches.get(0));
		if (fh.exists())
			return fh;
		return null;
	}

	public static FileHandle resolveAsset(String dataRoot, String path, int fallbackPack) {
		String normalized = normalizePath(path);
		if (isAbsolutePath(normalized)) {
			// An absolute path never reaches the pack folders or the index: only the file itself
			// and scale variants beside it are tried.
			FileHandle direct = PackFileResolver.fromPath(normalized);
			if (direct.exists())
				return direct;
			FileHandle parent = direct.parent();
			for (String candidate : candidateNames(direct.name())) {
				FileHandle file = parent.child(candidate);
				if (file.exists())
					return file;
			}
			return null;
		}

		// For pack3/ui/btn.png this gives pack 3, restRaw ui/btn.png and restName btn.png. A digit
		// run past the int range makes parseInt throw NumberFormatException.
		Matcher m = Pattern.compile("^pack(\\d+)/(.*)$").matcher(normalized);
		if (m.find()) {
			int pack = Integer.parseInt(m.group(1));
			String restRaw = m.group(2);
			int idx = restRaw.lastIndexOf('/');
			String restName = idx >= 0 ? restRaw.substring(idx + 1) : restRaw;
			// The dataRoot steps run only when it names an existing directory; otherwise the
			// search goes straight to the internal files.
			if (isExistingDirectory(dataRoot)) {
				FileHandle viaPack = findInPackDir(dataRoot, pack, restRaw);
				if (viaPack != null)
					return viaPack;
				FileHandle viaName = findByName(dataRoot, restName);
				if (viaName != null)
					return viaName;
			}
			FileHandle internal = findInInternalPack(pack, restRaw);
			if (internal != null)
				return internal;
			return findInIndex(restName);
		}

		int slash = normalized.lastIndexOf('/');
		String name = slash >= 0 ? normalized.substring(slash + 1) : normalized;
		if (isExistingDirectory(dataRoot)) {
			// A path without a packN/ prefix is looked up whole inside pack fallbackPack, so
			// btn.png with fallbackPack 2 is tried as pack2/btn.png.
			FileHandle viaPack = findInPackDir(dataRoot, fallbackPack, normalized);
			if (viaPack != null)
				return viaPack;
			FileHandle viaName = findByName(dataRoot, name);
			if (viaName != null)
				return viaName;
		}
		FileHandle internal = findInInternalPack(fallbackPack, normalized);
		if (internal != null)
			return internal;
		return findInIndex(name);
	}

	public static FileHandle findAsset(String dataRoot, String path, int fallbackPack) {
		return resolveAsset(dataRoot, path, fallbackPack);
	}

}
