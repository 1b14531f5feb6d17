/*
 * Builds FrameSequence light animations from numbered XML files in every "pack" folder under the
 * base path. It reads the lightsources element in place of items. For each file, loadTextures
 * loads its textures through the shared AssetManager and cuts inset regions by tile id. Each x
 * entry then gathers its frames, offsets and durations in seconds from that map. load() must run
 * before getLight returns anything. Any failure logs the file path and abandons the rest of that
 * file.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class LightSourceLoader {

    private final AssetManager assets;
    private final String basePath;

    /**
     * Keyed by si alone, without the packid, so the same si in two pack files keeps whichever file
     * is read last.
     */
    private final Map<Integer, FrameSequence> lights = new HashMap<>();

    private static final Pattern digitsPattern = Pattern.compile("\\d+");

    public LightSourceLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        this.basePath = basePath;
    }

    public void load() {
        FileHandle resources = PackFileResolver.fromPath(basePath);
        XmlReader xml = new XmlReader();

        for (FileHandle packDir : resources.list()) {
            if (!packDir.isDirectory() || !packDir.name().startsWith("pack"))
                continue;

            for (FileHandle xmlfile : packDir.list("xml")) {
                String fname = xmlfile.nameWithoutExtension();
                if (!digitsPattern.matcher(fname).matches())
                    continue;

                try {
                    String xmlString = xmlfile.readString("UTF-8");
                    // Drops a leading byte order mark so the parser starts at the markup.
                    if (!xmlString.isEmpty() && xmlString.charAt(0) == '\uFEFF')
                        xmlString = xmlString.substring(1);

                    XmlReader.Element root = xml.parse(xmlString);
                    XmlReader.Element lightEl = root.getChildByName("lightsources");
                    // Files without a lightsources element are skipped before any texture is
                    // loaded.
                    if (lightEl == null)
                        continue;

                    int packid = lightEl.getIntAttribute("packid");
                    // Tile ids resolve only against this file's own images.
                    Map<Integer, PackTile> frameCache =
                            loadTextures(root, packid);

                    for (XmlReader.Element x : lightEl.getChildrenByName("x")) {
                        int si = x.getIntAttribute("si");

                        Array<XmlReader.Element> frameEls =
                                x.getChildByName("a").getChildrenByName("f");

                        Array<TextureRegion> regionList = new Array<>();
                        Array<Vector2> offsetList = new Array<>();
                        Array<Float> weightList = new Array<>();

                        for (XmlReader.Element f : frameEls) {
                            // An id missing from frameCache gives null, and the field access
                            // throws into the catch below, ending this file's parse.
                            PackTile frame = frameCache.get(f.getIntAttribute("id"));
                            regionList.add(frame.region);
                            offsetList.add(new Vector2(frame.offsetX, frame.offsetY));

                            // p is in milliseconds and defaults to 150. Only the first value of
                            // "a,b" or "a-b" is kept, then divided by 1000. For example, "90-120"
                            // gives 0.09 s.
                            String p = f.getAttribute("p", "150");
                            if (p.contains(","))
                                p = p.split(",")[0];
                            else if (p.contains("-"))
                                p = p.split("-")[0];
                            weightList.add(Integer.parseInt(p) / 1000f);
                        }

                        TextureRegion[] regions = regionList.toArray(TextureRegion.class);
                        float[] weights = new float[weightList.size];
                        for (int i = 0; i < weightList.size; i++)
                            weights[i] = weightList.get(i);

                        int[] offX = new int[offsetList.size];
                        int[] offY = new int[offsetList.size];
                        for (int i = 0; i < offsetList.size; i++) {
                            offX[i] = (int) offsetList.get(i).x;
                            offY[i] = (int) offsetList.get(i).y;
                        }

                        // The sequence takes si as its id, and a repeated si replaces the earlier
                        // sequence.
                        FrameSequence sequence = new FrameSequence(si, regions, weights, offX, offY);
                        lights.put(si, sequence);
                    }

                } catch (Exception e) {
                    // Catches any failure in this file, including a missing texture, and logs it
                    // with the path.
                    Gdx.app.error("LightLoader",
                            "Erro ao parsear " + xmlfile.path(), e);
                }
            }
        }
    }

    /**
     * Queues every texture, loads them all, then cuts tiles in a second pass over the same
     * elements. Regions come from cropRegion with a 0.1-pixel inset. Filter and wrap are left as
     * the texture already has them.
     */
    private Map<Integer, PackTile> loadTextures(XmlReader.Element root, int packid) {
        Map<Integer, PackTile> map = new HashMap<>();
        XmlReader.Element imagesEl = root.getChildByName("images");
        if (imagesEl == null)
            return map;

        List<String> texturePaths = new ArrayList<>();
        for (XmlReader.Element tex : imagesEl.getChildrenByName("texture")) {
            String filename = tex.getAttribute("file");
            FileHandle f = AssetFinder.findAsset(basePath, filename, packid);
            // A missing file throws, and load() logs it and skips the whole pack file.
            if (f == null)
                throw new GdxRuntimeException(
                        "Texture não encontrada: file=\"" + filename +
                                "\" pack=" + packid + " base=" + basePath);
            String path = f.file().getAbsolutePath();
            // A texture loaded by an earlier file is reused rather than queued again.
            if (!assets.isLoaded(path, Texture.class))
                assets.load(path, Texture.class);
            texturePaths.add(path);
        }
        // Blocks until every queued texture is loaded, so the assets.get calls below find each
        // one.
        assets.finishLoading();

        int i = 0;
        for (XmlReader.Element tex : imagesEl.getChildrenByName("texture")) {
            // i follows the same element order as the first loop, so it picks the matching path.
            Texture texture = assets.get(texturePaths.get(i++), Texture.class);

            for (XmlReader.Element t : tex.getChildrenByName("t")) {
                int id = t.getIntAttribute("id");

                String[] ss = t.getAttribute("s").split(",");
                int w = Integer.parseInt(ss[0]);
                int h = Integer.parseInt(ss[1]);

                String[] pp = t.getAttribute("p").split(",");
                int x = Integer.parseInt(pp[0]);
                int y = Integer.parseInt(pp[1]);

                // recua 0,1 texel em cada borda da região.
                TextureRegion region = cropRegion(texture, x, y, w, h, 0.1f);

                String[] os = t.getAttribute("o", "0,0").split(",");
                int offsetX = Integer.parseInt(os[0]);
                int offsetY = Integer.parseInt(os[1]);

                map.put(id, new PackTile(region, offsetX, offsetY));
            }
        }

        return map;
    }

    // Região (x, y, w, h) em pixels, com as coordenadas UV recuadas em "inset" pixels.
    private static TextureRegion cropRegion(Texture texture, int x, int y, int w, int h, float inset) {
        // The constructor sets the pixel bounds, and setRegion then replaces the UVs with inset
        // ones. For example, x = 32 and w = 16 on a 256-wide texture with inset 0.1 give u = 32.1
        // / 256 ≈ 0.1254 and u2 = 47.9 / 256 ≈ 0.1871.
        TextureRegion region = new TextureRegion(texture, x, y, w, h);
        float invW = 1.0f / texture.getWidth();
        float invH = 1.0f / texture.getHeight();
        region.setRegion(
                (x + inset) * invW,
                (y + inset) * invH,
                (x + w - inset) * invW,
                (y + h - inset) * invH
        );
        return region;
    }

    /**
     * Returns null for an si that was never loaded, or before load has run.
     */
    public FrameSequence getLight(int id) {
        return lights.get(id);
    }

    /**
     * Delegates to getLight and gives the same result.
     */
    public FrameSequence lookupLight(int id) {
        return getLight(id);
    }
}
