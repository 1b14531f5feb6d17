/*
 * Scans pack directories under a base path for icon XML files, loads the textures they name
 * through an AssetManager, and builds an AnimatedIcon for each icon entry. Each icon is keyed by a
 * combined pack and slot id. load drives the work: for each XML file it calls loadTextures, which
 * resolves texture files with resolveFile, blocks until they are loaded, and cuts inset regions
 * with cropRegion. The icon frames then refer to those regions by id. Icons can be found through
 * getIcon only after load has run.
 */
package app.ui;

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

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class IconPackLoader {
    private final AssetManager assets;
    private final String basePath;
    /**
     * Filled by load; a later icon with the same combined id replaces the earlier one.
     */
    private final Map<Integer, AnimatedIcon> iconsById = new HashMap<>();
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    public IconPackLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        this.basePath = basePath;
    }

    public void load() {
        FileHandle root = PackFileResolver.fromPath(basePath);
        XmlReader reader = new XmlReader();

        for (FileHandle packDir : root.list()) {
            // Only subdirectories whose name starts with pack are scanned, and inside them only
            // .xml files whose base name is all digits.
            if (!packDir.isDirectory() || !packDir.name().startsWith("pack"))
                continue;
            for (FileHandle xmlFile : packDir.list("xml")) {
                String base = xmlFile.nameWithoutExtension();
                if (!DIGITS.matcher(base).matches())
                    continue;

                // Any failure stops the rest of this file, whether a texture missing in
                // loadTextures or a bad number. Icons already put stay in the map, and later files
                // are still read.
                try {
                    String xml = xmlFile.readString("UTF-8");
                    // A leading byte order mark is dropped so the parser sees the root element
                    // first.
                    if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF')
                        xml = xml.substring(1);
                    XmlReader.Element xmlRoot = reader.parse(xml);
                    XmlReader.Element iconsNode = xmlRoot.getChildByName("icons");
                    if (iconsNode == null)
                        continue;

                    int packId = iconsNode.getIntAttribute("packid");

                    // Textures are loaded for each file before its icons are built, because frames
                    // look up regions by the t ids defined in that file's images element.
                    Map<Integer, PackTile> parts = loadTextures(xmlRoot, packId);

                    for (XmlReader.Element x : iconsNode.getChildrenByName("x")) {
                        int si = x.getIntAttribute("si");
                        XmlReader.Element anim = x.getChildByName("a");
                        Array<XmlReader.Element> frames = anim.getChildrenByName("f");

                        XmlReader.Element lightElem = x.getChildByName("light");
                        int lightStrength = 0;
                        Color lightColor = null;
                        // The light color is four comma-separated values from 0 to 255 for red,
                        // green, blue and alpha. For example, 255,128,0,255 becomes (1, 0.502, 0,
                        // 1). Without a light element, strength is 0 and color is null.
                        if (lightElem != null) {
                            lightStrength = lightElem.getIntAttribute("s", 0);
                            String[] cParts = lightElem.getAttribute("c").split(",");
                            float r = Integer.parseInt(cParts[0]) / 255f;
                            float g = Integer.parseInt(cParts[1]) / 255f;
                            float b = Integer.parseInt(cParts[2]) / 255f;
                            float al = Integer.parseInt(cParts[3]) / 255f;
                            lightColor = new Color(r, g, b, al);
                        }

                        Array<TextureRegion> regions = new Array<>();
                        Array<Vector2> offsets = new Array<>();
                        Array<Float> dursSeconds = new Array<>();

                        for (XmlReader.Element f : frames) {
                            int id = f.getIntAttribute("id");
                            PackTile part = parts.get(id);

                            regions.add(part.region);
                            offsets.add(new Vector2(part.offsetX, part.offsetY));

                            // p is a duration in milliseconds, 150 when absent. For a list or a
                            // range only the first number counts: 200,300 and 200-300 both give
                            // 200 ms, stored as 0.2 seconds.
                            String pAttr = f.getAttribute("p", "150");

                            String firstVal;
                            if (pAttr.contains(","))
                                firstVal = pAttr.split(",")[0];
                            else if (pAttr.contains("-"))
                                firstVal = pAttr.split("-")[0];
                            else
                                firstVal = pAttr;

                            int durationMs = Integer.parseInt(firstVal);
                            dursSeconds.add(durationMs / 1000f);
                        }

                        // Converted to plain arrays of equal length in frame order, because
                        // AnimatedIcon indexes them together.
                        TextureRegion[] regArr = regions.toArray(TextureRegion.class);
                        float[] durArr = new float[dursSeconds.size];
                        for (int i = 0; i < dursSeconds.size; i++)
                            durArr[i] = dursSeconds.get(i);

                        int[] xs = new int[offsets.size];
                        int[] ys = new int[offsets.size];
                        for (int i = 0; i < offsets.size; i++) {
                            xs[i] = (int) offsets.get(i).x;
                            ys[i] = (int) offsets.get(i).y;
                        }

                        // The pack id is shifted above the low eight bits and si is ORed in: pack
                        // 2 with si 5 gives 2 * 256 + 5 = 517.
                        int fullId = (packId << 8) | si;
                        AnimatedIcon icon = new AnimatedIcon(fullId, regArr, durArr, xs, ys, lightStrength, lightColor);
                        iconsById.put(fullId, icon);
                    }
                } catch (Exception e) {
                    Gdx.app.error("IconLoader", "Erro ao parsear " + xmlFile.path(), e);
                }
            }
        }
    }

    /**
     * Makes two passes over the same texture elements. The first resolves and queues every file,
     * and finishLoading blocks until all are loaded. The second reads the textures back in the
     * same order through texturePaths. A file that cannot be resolved throws, and load catches
     * that for the whole XML file.
     */
    private Map<Integer, PackTile> loadTextures(XmlReader.Element doc, int packId) {
        Map<Integer, PackTile> regions = new HashMap<>();
        XmlReader.Element imagesNode = doc.getChildByName("images");
        if (imagesNode == null)
            return regions;

        java.util.List<String> texturePaths = new java.util.ArrayList<>();
        for (XmlReader.Element tex : imagesNode.getChildrenByName("texture")) {
            String file = tex.getAttribute("file");
            FileHandle resolved = resolveFile(basePath, file, packId);
            if (resolved == null) {
                throw new GdxRuntimeException(
                        "Texture não encontrada: file=\"" + file + "\" pack=" + packId + " base=" + basePath);
            }
            // The absolute path is the AssetManager key, so a file already loaded for an earlier
            // pack is reused rather than queued again.
            String internalPath = resolved.file().getAbsolutePath();

            if (!assets.isLoaded(internalPath, Texture.class)) {
                assets.load(internalPath, Texture.class);
            }
            texturePaths.add(internalPath);
        }
        assets.finishLoading();

        int idx = 0;
        for (XmlReader.Element tex : imagesNode.getChildrenByName("texture")) {
            Texture texture = assets.get(texturePaths.get(idx++), Texture.class);

            for (XmlReader.Element t : tex.getChildrenByName("t")) {
                int rid = t.getIntAttribute("id");

                // Each t element gives its size as w,h in s, its position as x,y in p, and an
                // optional offset as x,y in o that defaults to 0,0.
                String[] sParts = t.getAttribute("s").split(",");
                int w = Integer.parseInt(sParts[0]);
                int h = Integer.parseInt(sParts[1]);

                String[] pParts = t.getAttribute("p").split(",");
                int x = Integer.parseInt(pParts[0]);
                int y = Integer.parseInt(pParts[1]);

                TextureRegion atlasRegion = cropRegion(texture, x, y, w, h, 0.1f);

                String[] oParts = t.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(oParts[0]);
                int oy = Integer.parseInt(oParts[1]);

                regions.put(rid, new PackTile(atlasRegion, ox, oy));
            }
        }
        return regions;
    }

    /**
     * Builds the region from pixel bounds, then moves each UV edge inward by padDown texels, so
     * filtering at the edges samples less of the neighbouring texels. Example: x 0 and w 32 on a
     * 256-wide texture with padDown 0.1 give u from 0.1/256 to 31.9/256.
     */
    private static TextureRegion cropRegion(Texture texture, int x, int y, int w, int h, float padDown) {
        TextureRegion region = new TextureRegion(texture, x, y, w, h);
        float invW = 1f / texture.getWidth();
        float invH = 1f / texture.getHeight();
        region.setRegion((x + padDown) * invW,
                (y + padDown) * invH,
                (x + w - padDown) * invW,
                (y + h - padDown) * invH);
        return region;
    }

    /**
     * Returns the first file that exists, checked in this order. For names with a slash or
     * backslash, it tries the name under basePath with backslashes converted in the name only,
     * then in the whole path. Next it tries the name in the given pack's directory, and for names
     * ending in .4.png the .2.png and then the .1.png variant there. Then it repeats those checks
     * for pack1 through pack99 in turn. It returns null when none exists.
     */
    static FileHandle resolveFile(String basePath, String name, int packId) {
        if (name.contains("/") || name.contains("\\")) {
            FileHandle fh = Gdx.files.absolute(basePath + "/" + name.replace('\\', '/'));
            if (fh.exists())
                return fh;
            FileHandle fh2 = Gdx.files.absolute((basePath + "/" + name).replace('\\', '/'));
            if (fh2.exists())
                return fh2;
        }

        String p1 = basePath + "/pack" + packId + "/" + name;
        FileHandle f1 = Gdx.files.absolute(p1);
        if (f1.exists())
            return f1;

        if (name.endsWith(".4.png")) {
            String twoX = name.replace(".4.png", ".2.png");
            FileHandle f2x = Gdx.files.absolute(basePath + "/pack" + packId + "/" + twoX);
            if (f2x.exists())
                return f2x;

            String oneX = name.replace(".4.png", ".1.png");
            FileHandle f1x = Gdx.files.absolute(basePath + "/pack" + packId + "/" + oneX);
            if (f1x.exists())
                return f1x;
        }

        for (int i = 1; i <= 99; i++) {
            String p = basePath + "/pack" + i + "/" + name;
            FileHandle f = Gdx.files.absolute(p);
            if (f.exists())
                return f;

            if (name.endsWith(".4.png")) {
                String twoX = name.replace(".4.png", ".2.png");
                FileHandle f2x = Gdx.files.absolute(basePath + "/pack" + i + "/" + twoX);
                if (f2x.exists())
                    return f2x;

                String oneX = name.replace(".4.png", ".1.png");
                FileHandle f1x = Gdx.files.absolute(basePath + "/pack" + i + "/" + oneX);
                if (f1x.exists())
                    return f1x;
            }
        }
        return null;
    }

    /**
     * Returns null for an id that load has not registered.
     */
    public AnimatedIcon getIcon(int id) {
        return iconsById.get(id);
    }

    public AnimatedIcon findIcon(int iconId) {
        return getIcon(iconId);
    }
}
