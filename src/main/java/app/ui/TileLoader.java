/*
 * Loads tile sprite definitions from pack XML files and keeps them in a map keyed by a global id.
 * loadTileSprites picks the files, either every all-digit XML in pack* directories under the base
 * path or a fixed list of internal pack files, and then parses each file's statics.
 * loadPackTextures resolves and loads that file's textures through the AssetManager and cuts them
 * into regions that the statics' frames refer to by id. getSprite reads the map, so it finds
 * sprites only after loadTileSprites has run.
 */
package app.ui;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class TileLoader {

    private final AssetManager assets;
    private final String basePath;

    /**
     * Filled by loadTileSprites; a later static with the same global id replaces the earlier one.
     */
    private final Map<Integer, TileSprite> sprites = new HashMap<>();

    /**
     * Full-match pattern: "23" passes, "23a" or "pack23" does not.
     */
    private static final Pattern digitsPattern = Pattern.compile("\\d+");

    /**
     * Internal pack ids probed when no base path is given; each maps to pack<id>/<id>.xml.
     */
    private static final int[] packIds = {2, 10, 11, 20, 21, 22, 23, 24, 25, 26, 27, 30, 33, 34, 35, 36, 37};

    public TileLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        this.basePath = basePath;
    }

    public void loadTileSprites() {
        XmlReader reader = new XmlReader();
        boolean hasBase = basePath != null && !basePath.isEmpty();
        ArrayList<FileHandle> packXmls = new ArrayList<>();

        if (hasBase) {
            // Every directory whose name starts with "pack" is scanned, whatever follows, but only
            // XML files with an all-digit name are kept.
            FileHandle baseDir = PackFileResolver.fromPath(basePath);
            for (FileHandle dir : baseDir.list()) {
                if (dir.isDirectory() && dir.name().startsWith("pack")) {
                    for (FileHandle xml : dir.list("xml")) {
                        String name = xml.nameWithoutExtension();
                        if (digitsPattern.matcher(name).matches()) packXmls.add(xml);
                    }
                }
            }
        } else {
            for (int id : packIds) {
                String fileName = id + ".xml";
                FileHandle xml = Gdx.files.internal("pack" + id + "/" + fileName);
                try {
                    // The file is read here only to skip empty or unreadable ones with a log line;
                    // it is read again in the parse loop below.
                    String content = xml.readString("UTF-8");
                    if (content != null && !content.isEmpty()) {
                        packXmls.add(xml);
                    } else {
                        Gdx.app.error("TileLoader", "[SKIP] pack" + id + "/" + fileName + " is empty -- its tiles will have no blocking data");
                    }
                } catch (Exception e) {
                    Gdx.app.error("TileLoader", "[SKIP] cannot read pack" + id + "/" + fileName + " -- its tiles will have no blocking data", e);
                }
            }
        }

        for (FileHandle file : packXmls) {
            try {
                // Any exception inside this try, from a bad attribute to a missing texture, skips
                // the rest of this file only; sprites already put from it stay in the map.
                String xmlText = file.readString("UTF-8");
                // Strip a leading byte order mark
                if (!xmlText.isEmpty() && xmlText.charAt(0) == '\ufeff') xmlText = xmlText.substring(1);
                XmlReader.Element root = reader.parse(xmlText);
                XmlReader.Element statics = root.getChildByName("statics");
                // A file without statics children adds nothing, and its textures are never loaded.
                if (statics == null || statics.getChildCount() == 0) continue;

                // packid has no default, so a missing attribute throws and the file is skipped.
                int packId = statics.getIntAttribute("packid");
                Map<Integer, PackTile> textures = loadPackTextures(root, packId);

                for (XmlReader.Element x : statics.getChildrenByName("x")) {
                    int id = x.getIntAttribute("si");
                    // Each flag is on only for the value 1, and absent attributes count as off; mc
                    // falls back to -1 and becomes the sprite's layer.
                    boolean blocking = x.getIntAttribute("up", 0) == 1;
                    boolean shadow = x.getIntAttribute("sh", 0) == 1;
                    boolean foreground = x.getIntAttribute("fo", 0) == 1;
                    boolean floating = x.getIntAttribute("dl", 0) == 1;
                    int mc = x.getIntAttribute("mc", -1);

                    int lightStrength = 0;
                    Color lightColor = null;
                    XmlReader.Element light = x.getChildByName("light");
                    if (light != null) {
                        lightStrength = light.getIntAttribute("s", 0);
                        // c needs four comma-separated integers in 0..255, e.g. "255,128,0,255"
                        // gives r 1.0, g about 0.502, b 0, a 1.0; a missing c, fewer parts or
                        // spaces around a number throw and skip the file.
                        String[] rgba = light.getAttribute("c").split(",");
                        float r = Integer.parseInt(rgba[0]) / 255f;
                        float g = Integer.parseInt(rgba[1]) / 255f;
                        float b = Integer.parseInt(rgba[2]) / 255f;
                        float a = Integer.parseInt(rgba[3]) / 255f;
                        lightColor = new Color(r, g, b, a);
                    }

                    // More than one "f" frame makes the tile animated. A single frame is static,
                    // and with no frames (or no "a") the sprite has no regions.
                    XmlReader.Element anim = x.getChildByName("a");
                    Array<XmlReader.Element> frames = anim != null ? anim.getChildrenByName("f") : new Array<>();
                    boolean animated = frames.size > 1;
                    Array<TextureRegion> regions = new Array<>();
                    Array<Vector2> offsets = new Array<>();
                    float[] durations;
                    if (animated) {
                        Array<Float> durList = new Array<>();
                        for (XmlReader.Element frame : frames) {
                            int tileId = frame.getIntAttribute("id");
                            // A frame id absent from the pack's textures gives null here, so
                            // reading its region throws and skips the file.
                            PackTile pt = textures.get(tileId);
                            regions.add(pt.region);
                            offsets.add(new Vector2(pt.offsetX, pt.offsetY));
                            // Default 150; only the part before the first comma, or else before
                            // the first dash, is parsed and divided by 1000, so "100-200" becomes
                            // 100 and then 0.1.
                            String delay = frame.getAttribute("p", "150");
                            if (delay.contains(",")) {
                                delay = delay.split(",")[0];
                            } else if (delay.contains("-")) {
                                delay = delay.split("-")[0];
                            }
                            durList.add(Integer.parseInt(delay) / 1000f);
                        }
                        durations = new float[durList.size];
                        for (int i = 0; i < durList.size; i++) durations[i] = durList.get(i);
                    } else {
                        // Only the first frame counts when there is one; with none the sprite gets
                        // empty region and offset arrays.
                        XmlReader.Element frame = frames.size > 0 ? frames.get(0) : null;
                        if (frame != null) {
                            int tileId = frame.getIntAttribute("id");
                            PackTile pt = textures.get(tileId);
                            regions.add(pt.region);
                            offsets.add(new Vector2(pt.offsetX, pt.offsetY));
                        }
                        // A single zero duration; TileSprite does not read it, because one region
                        // or fewer is not animated.
                        durations = new float[]{0};
                    }
                    TextureRegion[] regionArr = regions.toArray(TextureRegion.class);
                    int[] ofxArr = new int[offsets.size];
                    int[] ofyArr = new int[offsets.size];
                    for (int i = 0; i < offsets.size; i++) {
                        // Offsets go through Vector2 floats and back; they started as ints, so the
                        // casts give the same values.
                        ofxArr[i] = (int) offsets.get(i).x;
                        ofyArr[i] = (int) offsets.get(i).y;
                    }
                    // Pack id in the high bits, static id in the low 8 bits
                    int globalId = (packId << 8) | id;
                    sprites.put(globalId, new TileSprite(globalId, regionArr, durations, ofxArr, ofyArr, blocking, mc, shadow, foreground, floating, lightStrength, lightColor));
                }
            } catch (Exception e) {
                Gdx.app.error("TileLoader", "Failed to parse " + file.path(), e);
            }
        }

        // Counts blocking sprites for the summary log line only.
        int blocking = 0;
        for (TileSprite s : sprites.values()) {
            if (s != null && s.isBlocking()) blocking++;
        }
        Gdx.app.log("TileLoader", "loaded " + packXmls.size() + " pack XMLs, " + sprites.size() + " tile sprites, " + blocking + " of them blocking");
    }

    /**
     * Loads every texture of one pack file and returns its "t" entries keyed by id; with no images
     * element the map is empty.
     */
    private Map<Integer, PackTile> loadPackTextures(XmlReader.Element root, int packId) {
        Map<Integer, PackTile> map = new HashMap<>();

        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return map;

        ArrayList<String> texPaths = new ArrayList<>();
        // This first pass only resolves and queues textures, so finishLoading can load them all in
        // one blocking call.
        for (XmlReader.Element te : images.getChildrenByName("texture")) {
            String tf = te.getAttribute("file");
            FileHandle resolved = resolveTexture(basePath, tf, packId);
            if (resolved == null) {
                // A missing texture aborts the whole file; loadTileSprites catches this and logs
                // it.
                throw new GdxRuntimeException("Texture não encontrada: file=\"" + tf + "\" pack=" + packId + " base=" + basePath);
            }
            // The same key is kept in texPaths and reused with assets.get, and the isLoaded check
            // stops a texture shared by several packs from being queued twice.
            String loadPath = resolved.type() == Files.FileType.Internal ? resolved.path() : resolved.file().getAbsolutePath();
            if (!assets.isLoaded(loadPath, Texture.class)) {
                assets.load(loadPath, Texture.class);
            }
            texPaths.add(loadPath);
        }
        assets.finishLoading();

        int texIdx = 0;
        // This second pass walks the same texture children in the same order, so texIdx pairs each
        // one with the path queued for it in the first pass.
        for (XmlReader.Element te : images.getChildrenByName("texture")) {
            String path = texPaths.get(texIdx++);
            Texture tex = assets.get(path, Texture.class);
            for (XmlReader.Element t : te.getChildrenByName("t")) {
                int id = t.getIntAttribute("id");
                // s is "width,height", p is "x,y" in texture pixels and o an optional "x,y" offset
                // defaulting to "0,0"; e.g. s="32,32", p="64,0" cuts the 32 by 32 square starting
                // at x 64.
                String[] s = t.getAttribute("s").split(",");
                int w = Integer.parseInt(s[0]);
                int h = Integer.parseInt(s[1]);
                String[] p = t.getAttribute("p").split(",");
                int srcX = Integer.parseInt(p[0]);
                int srcY = Integer.parseInt(p[1]);
                TextureRegion region = createRegion(tex, srcX, srcY, w, h, 0.1f);
                String[] o = t.getAttribute("o", "0,0").split(",");
                int ofx = Integer.parseInt(o[0]);
                int ofy = Integer.parseInt(o[1]);
                // A repeated id inside one pack replaces the earlier region.
                map.put(id, new PackTile(region, ofx, ofy));
            }
        }
        return map;
    }

    /**
     * Tries base/pack<id>/file, then base/file, then the internal pack<id>/file; the first that
     * exists wins, and null, after a log line, means none did.
     */
    private static FileHandle resolveTexture(String basePath, String file, int packId) {
        if (basePath != null && !basePath.isEmpty()) {
            FileHandle f = Gdx.files.absolute(basePath + "/pack" + packId + "/" + file);
            if (f.exists()) return f;
            f = Gdx.files.absolute(basePath + "/" + file);
            if (f.exists()) return f;
        }
        FileHandle f = Gdx.files.internal("pack" + packId + "/" + file);
        if (f.exists()) return f;
        Gdx.app.error("TileLoader", "[MISS] Texture not found: " + file + " pack=" + packId);
        return null;
    }

    // Shrinks the UV rectangle by the inset (in pixels) on every side
    private static TextureRegion createRegion(Texture tex, int x, int y, int w, int h, float inset) {
        TextureRegion r = new TextureRegion(tex, x, y, w, h);
        float iu = 1f / tex.getWidth();
        float iv = 1f / tex.getHeight();
        r.setRegion((x + inset) * iu, (y + inset) * iv, (x + w - inset) * iu, (y + h - inset) * iv);
        return r;
    }

    /**
     * Returns null for an id not loaded, including before loadTileSprites runs.
     */
    public TileSprite getSprite(int id) {
        return sprites.get(id);
    }
}
