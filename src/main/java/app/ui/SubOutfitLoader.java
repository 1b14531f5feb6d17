/*
 * Scans the pack directories under basePath and reads each numerically named XML file. The images
 * section is turned into texture regions loaded through the AssetManager, and the suboutfits
 * section into SubOutfitFrames keyed by sub-outfit id. Packs are visited in ascending pack number
 * and files in ascending numeric name, and a repeated id is replaced whenever the newer entry's
 * pack number is equal or higher. Textures are found by their declared path, with other scale
 * variants as a fallback, and tile coordinates are rescaled to the file actually found. load must
 * run before getOutfit or findOutfit, which return null for ids that were never loaded.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SubOutfitLoader {
    private final AssetManager assetManager;
    private final String basePath;
    private final Map<Integer, SubOutfitFrames> outfits = new HashMap<>();
    /**
     * Records which pack number supplied each stored outfit, used to decide whether a later
     * definition may replace it.
     */
    private final Map<Integer, Integer> outfitPriorities = new HashMap<>();
    private static final java.util.regex.Pattern digitsPattern = java.util.regex.Pattern.compile("\\d+");
    /**
     * Accepts an optional "./" or "../" prefix, then "packN/" and the rest of the path. For
     * example, "../pack3/img/a.2.png" gives group 1 = "3" and group 2 = "img/a.2.png".
     */
    private static final java.util.regex.Pattern packPathPattern = java.util.regex.Pattern.compile("^(?:\\.?\\./)?pack(\\d+)/(.+)$");

    public SubOutfitLoader(AssetManager assetManager, String basePath) {
        this.assetManager = assetManager;
        // Backslashes are normalised so the later concatenation with "/" builds consistent paths.
        this.basePath = basePath.replace('\\', '/');
    }

    public void load() {
        FileHandle packsRoot = PackFileResolver.fromPath(basePath);
        ArrayList<FileHandle> packDirs = new ArrayList<>();
        for (FileHandle dir : packsRoot.list()) {
            // Only subdirectories whose names start with "pack" are scanned.
            if (dir.isDirectory() && dir.name().startsWith("pack")) {
                packDirs.add(dir);
            }
        }
        Collections.sort(packDirs, new OutfitPackComparator(this));

        XmlReader xml = new XmlReader();

        for (FileHandle packDir : packDirs) {
            int packNum = packNumber(packDir);
            FileHandle[] files = packDir.list("xml");
            // Numeric names are ordered by value, so "10" comes after "9". Other names sort last
            // and are then skipped by the filter below.
            Arrays.sort(files, (f1, f2) -> {
                String name1 = f1.nameWithoutExtension();
                String name2 = f2.nameWithoutExtension();
                int num1 = digitsPattern.matcher(name1).matches() ? Integer.parseInt(name1) : Integer.MAX_VALUE;
                int num2 = digitsPattern.matcher(name2).matches() ? Integer.parseInt(name2) : Integer.MAX_VALUE;
                return Integer.compare(num1, num2);
            });

            for (FileHandle xmlFile : files) {
                String base = xmlFile.nameWithoutExtension();
                if (!digitsPattern.matcher(base).matches()) continue;

                try {
                    String xmlText = xmlFile.readString("UTF-8");
                    // A leading byte order mark is dropped so that parsing starts at the markup.
                    if (!xmlText.isEmpty() && xmlText.charAt(0) == '\uFEFF') xmlText = xmlText.substring(1);

                    XmlReader.Element root = xml.parse(xmlText);
                    XmlReader.Element suboutfits = root.getChildByName("suboutfits");
                    if (suboutfits == null) continue;

                    // If packid is absent, the directory's own pack number is used. This value
                    // serves as the fallback pack when looking up texture paths.
                    int rootPackId = suboutfits.getIntAttribute("packid", packNum);

                    // Regions are built per XML file before the outfit nodes that refer to their
                    // tile ids.
                    Map<Integer, PackTile> regionsById = loadTextures(root, packNum, rootPackId);

                    for (XmlReader.Element xNode : suboutfits.getChildrenByName("x")) {
                        // getIntAttribute without a default throws if "si" is missing, which sends
                        // the rest of this file to the catch below.
                        int subOutfitId = xNode.getIntAttribute("si");

                        // light
                        int lightStrength = 0;
                        Color lightColor = null;
                        XmlReader.Element lightNode = xNode.getChildByName("light");
                        // The "c" attribute holds four 0–255 components in the order r,g,b,a. For
                        // example, "255,128,0,255" gives (1, ~0.502, 0, 1). Without a light node,
                        // the strength is 0 and the colour is null.
                        if (lightNode != null) {
                            lightStrength = lightNode.getIntAttribute("s", 0);
                            String colorStr = lightNode.getAttribute("c");
                            String[] parts = colorStr.split(",");
                            float r = Integer.parseInt(parts[0]) / 255f;
                            float g = Integer.parseInt(parts[1]) / 255f;
                            float b = Integer.parseInt(parts[2]) / 255f;
                            float a = Integer.parseInt(parts[3]) / 255f;
                            lightColor = new Color(r, g, b, a);
                        }

                        Array<TextureRegion> regions = new Array<>();
                        Array<Vector2> offsets = new Array<>();
                        Array<Float> durations = new Array<>();

                        // Frames from every "a" node are joined in document order. A frame whose
                        // tile id was not loaded is dropped together with its duration.
                        for (XmlReader.Element anim : xNode.getChildrenByName("a")) {
                            for (XmlReader.Element fNode : anim.getChildrenByName("f")) {
                                int tid = fNode.getIntAttribute("id");
                                PackTile sr = regionsById.get(tid);
                                if (sr == null) continue;
                                regions.add(sr.region);
                                offsets.add(new Vector2(sr.offsetX, sr.offsetY));

                                // "p" is in milliseconds and defaults to 150. For a list or range,
                                // only the first number is used: "100-200" gives 100 ms, which is
                                // 0.1 s.
                                String dur = fNode.getAttribute("p", "150");
                                int ms = 150;
                                if (dur.contains(",")) ms = Integer.parseInt(dur.split(",")[0]);
                                else if (dur.contains("-")) ms = Integer.parseInt(dur.split("-")[0]);
                                else ms = Integer.parseInt(dur);
                                durations.add(ms / 1000f);
                            }
                        }

                        // An outfit with no resolvable frames is skipped and does not replace an
                        // earlier definition.
                        if (regions.size == 0) continue;
                        TextureRegion[] regArray = regions.toArray(TextureRegion.class);
                        float[] durArray = new float[durations.size];
                        for (int i = 0; i < durations.size; i++) durArray[i] = durations.get(i);

                        int[] offX = new int[offsets.size];
                        int[] offY = new int[offsets.size];
                        for (int i = 0; i < offsets.size; i++) {
                            offX[i] = (int) offsets.get(i).x;
                            offY[i] = (int) offsets.get(i).y;
                        }

                        Integer prev = outfitPriorities.get(subOutfitId);
                        // Using >= lets a later file in the same pack, or a later node in the same
                        // file, override an earlier entry.
                        if (prev == null || packNum >= prev) {
                            SubOutfitFrames subFrames = new SubOutfitFrames(
                                    subOutfitId, regArray, durArray, offX, offY,
                                    lightStrength, lightColor
                            );
                            outfits.put(subOutfitId, subFrames);
                            outfitPriorities.put(subOutfitId, packNum);
                        }
                    }
                } catch (Exception e) {
                    // Any failure skips the rest of this file and is logged, and loading goes on
                    // with the next file. Outfits already stored from this file before the failure
                    // are kept.
                    Gdx.app.error("SubOutfitLoader", "Erro ao parsear " + xmlFile.path(), e);
                }
            }
        }
    }

    /**
     * Works in two passes over the same texture nodes. The first pass resolves each file, queues
     * it with the AssetManager and records its scale ratio. finishLoading then blocks until every
     * queued texture is loaded. The second pass pairs nodes with the recorded entries by index and
     * cuts the tiles into regions. A texture that cannot be found throws, which the caller's catch
     * handles.
     */
    private Map<Integer, PackTile> loadTextures(XmlReader.Element root, int packNum, int rootPackId) {
        Map<Integer, PackTile> regionsById = new HashMap<>();

        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return regionsById;

        ArrayList<PackTexture> texEntries = new ArrayList<>();

        for (XmlReader.Element texNode : images.getChildrenByName("texture")) {
            String filePath = texNode.getAttribute("file").replace('\\', '/');
            int requestedScale = scaleFromName(filePath);

            // 1) Resolve by declared relative path in the XML.
            int packId = packNum;
            String packRelPath = filePath;
            java.util.regex.Matcher pm = packPathPattern.matcher(filePath);
            // An explicit packN/ prefix overrides the current directory's pack.
            if (pm.matches()) {
                packId = Integer.parseInt(pm.group(1));
                packRelPath = pm.group(2);
            }
            FileHandle fileHandle = findTexture(packId, packRelPath);
            // 2) Fallback when the reference cannot be found: if the path did not
            //    declare an explicit pack, also try the XML's packid.
            if (fileHandle == null && !pm.matches() && rootPackId != packId) {
                fileHandle = findTexture(rootPackId, packRelPath);
            }
            if (fileHandle == null)
                throw new com.badlogic.gdx.utils.GdxRuntimeException(
                        "Texture não encontrada: tentou pack " + packId
                        + (rootPackId != packId ? (" e pack " + rootPackId) : "")
                        + " para \"" + packRelPath + "\" base=" + basePath);
            // Keying by absolute path means a file referenced from several XML files is queued and
            // loaded only once.
            String key = fileHandle.file().getAbsolutePath().replace('\\', '/');
            // Ratio between the requested scale and the scale of the file actually found
            int scale = scaleFromName(fileHandle.name());
            // For example, if a .4.png is requested but only the .2.png exists, ratio = 2/4 = 0.5,
            // so a tile declared at x=64, w=32 is cut at x=32, w=16.
            float ratio = ratio(requestedScale, scale);
            if (!assetManager.isLoaded(key, Texture.class)) {
                TextureLoader.TextureParameter p = new TextureLoader.TextureParameter();
                p.minFilter = Texture.TextureFilter.Nearest;
                p.magFilter = Texture.TextureFilter.Nearest;
                p.genMipMaps = false;
                assetManager.load(key, Texture.class, p);
            }
            PackTexture tex = new PackTexture();
            tex.path = key;
            tex.scale = ratio;
            texEntries.add(tex);
        }

        assetManager.finishLoading();

        int idx = 0;
        for (XmlReader.Element texNode : images.getChildrenByName("texture")) {
            PackTexture tex = texEntries.get(idx++);
            Texture source = assetManager.get(tex.path, Texture.class);
            // Filter and wrap are set again because the texture may have been loaded earlier with
            // different parameters.
            source.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            source.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

            float sc = tex.scale;

            for (XmlReader.Element tNode : texNode.getChildrenByName("t")) {
                int regId = tNode.getIntAttribute("id");
                String s = tNode.getAttribute("s"); // "w,h"
                String p = tNode.getAttribute("p"); // "x,y"
                String[] ss = s.split(",");
                String[] pp = p.split(",");
                int w = Integer.parseInt(ss[0]);
                int h = Integer.parseInt(ss[1]);
                int x = Integer.parseInt(pp[0]);
                int y = Integer.parseInt(pp[1]);

                // Tile coordinates in the XML are at the requested scale and are rounded after
                // multiplying by the ratio.
                int rx = Math.round(x * sc);
                int ry = Math.round(y * sc);
                int rw = Math.round(w * sc);
                int rh = Math.round(h * sc);

                TextureRegion reg = new TextureRegion(source, rx, ry, rw, rh);
                String oStr = tNode.getAttribute("o", "0,0");
                String[] oo = oStr.split(",");
                int ofx = Integer.parseInt(oo[0]);
                int ofy = Integer.parseInt(oo[1]);

                int offsetX = Math.round(ofx * sc);
                int offsetY = Math.round(ofy * sc);

                regionsById.put(regId, new PackTile(reg, offsetX, offsetY));
            }
        }
        return regionsById;
    }

    // Locate texture by suffixes 4>2>1 (preferring the requested one).
    private FileHandle findTexture(int packId, String relativePath) {
        // The exact file is tried first, then the .4, .2 and .1 variants of the same stem,
        // skipping the requested scale; null is returned if none exists. For example,
        // "img/a.2.png" gives the stem "img/a" and then tries "img/a.4.png" and "img/a.1.png".
        // Alternatives always use the .png extension.
        String baseDir = basePath + "/pack" + packId + "/";
        // Clean up the relative path (normalize slash).
        String rel = relativePath.replace('\\', '/');
        // a) requested file exactly
        FileHandle req = Gdx.files.absolute(baseDir + rel);
        if (req.exists()) return req;
        // b) try alternative scales around the stem.
        int requestedScale = scaleFromName(rel);
        int lastDot = rel.lastIndexOf('.');
        int prevDot = rel.lastIndexOf('.', lastDot - 1);
        String stem = (lastDot > 0 && prevDot >= 0)
                ? rel.substring(0, prevDot) // remove .N.png -> stem
                : (rel.lastIndexOf('.') > 0 ? rel.substring(0, rel.lastIndexOf('.')) : rel);
        String[] scales = {"4", "2", "1"};
        String ext = ".png";
        for (String s : scales) {
            if (Integer.parseInt(s) == requestedScale) continue; // already tested
            FileHandle c = Gdx.files.absolute(baseDir + stem + "." + s + ext);
            if (c.exists()) return c;
        }
        return null;
    }

    public SubOutfitFrames getOutfit(int id) {
        return outfits.get(id);
    }

    /**
     * Every occurrence of "pack" is removed before parsing, so "pack12" gives 12. A non-numeric
     * remainder gives 0.
     */
    private static int packNumber(FileHandle p) {
        try {
            return Integer.parseInt(p.name().replace("pack", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the segment between the last two dots when it is 1, 2 or 4; anything else counts as 1.
     * For example, "a.2.png" gives 2 and "a.3.png" gives 1.
     */
    private static int scaleFromName(String name) {
        // Scale suffix before the extension, e.g. "name.2.png"
        int dot = name.lastIndexOf('.');
        if (dot > 1) {
            int i = name.lastIndexOf('.', dot - 1);
            if (i >= 0) {
                String s = name.substring(i + 1, dot);
                if ("1".equals(s) || "2".equals(s) || "4".equals(s)) return Integer.parseInt(s);
            }
        }
        // Fallback suffix checks
        if (name.endsWith(".1.png")) return 1;
        if (name.endsWith(".2.png")) return 2;
        if (name.endsWith(".4.png")) return 4;
        return 1;
    }

    private static float ratio(int requiredScale, int sourceScale) {
        // Non-positive scales are treated as 1, which keeps the division finite.
        if (requiredScale <= 0) requiredScale = 1;
        if (sourceScale <= 0) sourceScale = 1;
        // Factor converting coordinates at the requested scale to the source file's scale
        return (float) sourceScale / (float) requiredScale;
    }

    public SubOutfitFrames findOutfit(int id) {
        return getOutfit(id);
    }

    /** Orders pack folders by pack number, lowest first. */
    private static class OutfitPackComparator implements Comparator<FileHandle> {
        OutfitPackComparator(SubOutfitLoader loader) {
        }

        @Override
        public int compare(FileHandle a, FileHandle b) {
            return Integer.compare(packNumber(a), packNumber(b));
        }
    }
}
