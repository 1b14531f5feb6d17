/*
 * Builds ItemSprite objects from numbered XML files found in every folder whose name starts with
 * "pack" under the base path. For each file, the images element is turned into a map from tile id
 * to cut region and offset, loading textures through the shared AssetManager. Each x entry under
 * items then looks up its frames by id in that map and turns per-frame times in milliseconds into
 * seconds. It also reads an optional light colour. load() must run before getItem returns
 * anything. Any failure abandons the rest of that file but keeps the sprites already stored from
 * it.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Loader de sprites de itens (packX/Y.xml). Lê <code>&lt;items&gt;</code>
 * e mapeia cada par (packid, <b>si</b>) para um {@link ItemSprite} com todos
 * os seus quadros de animação já recortados.
 */
public class ItemSpriteLoader {

    /**
     * Textures are queued, loaded and fetched here by absolute file path, so files that share a
     * texture reuse it.
     */
    private final AssetManager assets;
    private final String basePath;

    /**
     * Filled by load(), keyed by (packid << 8) | si. It stays empty until load runs.
     */
    private final Map<Integer, ItemSprite> items = new HashMap<>();

    /**
     * Matches names made only of digits, such as "12", so other XML files in a pack folder are
     * skipped.
     */
    private static final Pattern digitsPattern = Pattern.compile("\\d+");

    public ItemSpriteLoader(AssetManager assets, String basePath) {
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
                    XmlReader.Element itemsEl = root.getChildByName("items");
                    // Files without an items element are skipped before any texture is loaded for
                    // them.
                    if (itemsEl == null)
                        continue;

                    int packid = itemsEl.getIntAttribute("packid");
                    // Tile ids resolve only against this file's own images, never against another
                    // pack file.
                    Map<Integer, PackTile> frameCache = loadTextures(root, packid);

                    for (XmlReader.Element x : itemsEl.getChildrenByName("x")) {
                        int si = x.getIntAttribute("si");

                        // (f id="NNN" p="VVV") — p vem em ms; usa-se só o primeiro valor
                        // quando separado por "," ou "-".
                        Array<XmlReader.Element> frameEls =
                                x.getChildByName("a").getChildrenByName("f");

                        XmlReader.Element lightEl = x.getChildByName("light");

                        int lightStyle = 0;
                        Color lightColor = null;
                        if (lightEl != null) {
                            lightStyle = lightEl.getIntAttribute("s", 0);
                            // The "c" colour is four 0–255 integers in r,g,b,a order. For example,
                            // "255,128,0,255" becomes (1, about 0.502, 0, 1). A light element with
                            // no "c" or fewer than four parts throws, which ends this file's
                            // parse.
                            String[] c = lightEl.getAttribute("c").split(",");
                            float r = Integer.parseInt(c[0]) / 255f;
                            float g = Integer.parseInt(c[1]) / 255f;
                            float b = Integer.parseInt(c[2]) / 255f;
                            float a = Integer.parseInt(c[3]) / 255f;
                            lightColor = new Color(r, g, b, a);
                        }

                        Array<TextureRegion> regionList = new Array<>();
                        Array<Vector2> offsetList = new Array<>();
                        Array<Float> weightList = new Array<>();

                        for (XmlReader.Element f : frameEls) {
                            // Each frame id must exist in this file's tiles. An unknown id gives
                            // null here, and the field access throws into the catch below.
                            PackTile frame = frameCache.get(f.getIntAttribute("id"));
                            regionList.add(frame.region);
                            offsetList.add(new Vector2(frame.offsetX, frame.offsetY));

                            // For example, a missing p gives 0.15 s, "200,300" keeps 200, and
                            // "100-250" keeps 100.
                            String p = f.getAttribute("p", "150");
                            if (p.contains(","))
                                p = p.split(",")[0];
                            else if (p.contains("-"))
                                p = p.split("-")[0];

                            // /1000 converte ms para segundos.
                            weightList.add(Integer.parseInt(p) / 1000f);
                        }

                        TextureRegion[] regions = regionList.toArray(TextureRegion.class);
                        float[] weights = new float[weightList.size];
                        for (int i = 0; i < weightList.size; i++)
                            weights[i] = weightList.get(i);

                        // The int casts give back the offsets exactly as they were read from the
                        // tile.
                        int[] offX = new int[offsetList.size];
                        int[] offY = new int[offsetList.size];
                        for (int i = 0; i < offsetList.size; i++) {
                            offX[i] = (int) offsetList.get(i).x;
                            offY[i] = (int) offsetList.get(i).y;
                        }

                        // chave do mapa: packid nos bits altos, si nos 8 bits baixos.
                        int key = (packid << 8) | si;
                        // For example, packid 3 and si 5 give 3 * 256 + 5 = 773. The sprite stores
                        // this same key as its id.
                        ItemSprite sprite = new ItemSprite(
                                key,
                                regions, weights, offX, offY,
                                lightStyle, lightColor
                        );

                        // A later entry with the same key, from this file or another, replaces the
                        // earlier sprite.
                        items.put(key, sprite);
                    }

                } catch (Exception e) {
                    // Catches any failure in this file, including a texture that loadTextures
                    // cannot find. It logs the failure with the path and moves on to the next
                    // file.
                    Gdx.app.error("ItemLoader",
                            "Erro ao parsear " + xmlfile.path(), e);
                }
            }
        }
    }

    /**
     * Makes two passes over the texture elements. The first queues each file and blocks in
     * finishLoading until all of them are ready. The second cuts the regions. Both loops see the
     * texture elements in the same order, so texturePaths[i] matches the i-th element.
     */
    private Map<Integer, PackTile> loadTextures(XmlReader.Element root, int packid) {
        Map<Integer, PackTile> map = new HashMap<>();
        XmlReader.Element imagesEl = root.getChildByName("images");
        if (imagesEl == null)
            return map;

        // enfileirar todas as texturas antes de carregar
        List<String> texturePaths = new ArrayList<>();
        for (XmlReader.Element tex : imagesEl.getChildrenByName("texture")) {
            String filename = tex.getAttribute("file");
            // A missing file throws here, and the caller logs it and skips the whole pack file.
            FileHandle f = AssetFinder.findAsset(basePath, filename, packid);
            if (f == null)
                throw new GdxRuntimeException(
                        "Texture não encontrada: file=\"" + filename +
                                "\" pack=" + packid + " base=" + basePath);
            String path = f.file().getAbsolutePath();
            // A texture already loaded by an earlier pack file is reused rather than queued again.
            if (!assets.isLoaded(path, Texture.class))
                assets.load(path, Texture.class);
            texturePaths.add(path);
        }
        assets.finishLoading();

        // em seguida, criar regions
        int i = 0;
        for (XmlReader.Element tex : imagesEl.getChildrenByName("texture")) {
            Texture texture = assets.get(texturePaths.get(i++), Texture.class);
            // CLAMP, não REPEAT: evita sangramento de bordas nos tiles.
            texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            int texW = texture.getWidth();
            int texH = texture.getHeight();

            for (XmlReader.Element t : tex.getChildrenByName("t")) {
                int id = t.getIntAttribute("id");

                // "s" holds "width,height" and "p" holds "x,y", both in pixels, as TextureRegion
                // expects with its origin at the top-left.
                String[] ss = t.getAttribute("s").split(",");
                int w = Integer.parseInt(ss[0]);
                int h = Integer.parseInt(ss[1]);

                String[] pp = t.getAttribute("p").split(",");
                int x = Integer.parseInt(pp[0]);
                int y = Integer.parseInt(pp[1]);

                TextureRegion region = new TextureRegion(texture, x, y, w, h);

                // recua 0,25 texel em cada borda da região.
                float pad = 0.25f;
                // For example, a texture 512 pixels wide gives uPad = 0.25 / 512 ≈ 0.00049. u
                // grows and u2 shrinks by that amount, so sampling stays inside the tile.
                float uPad = pad / texW;
                float vPad = pad / texH;
                region.setU(region.getU() + uPad);
                region.setV(region.getV() + vPad);
                region.setU2(region.getU2() - uPad);
                region.setV2(region.getV2() - vPad);

                String[] os = t.getAttribute("o", "0,0").split(",");
                int offsetX = Integer.parseInt(os[0]);
                int offsetY = Integer.parseInt(os[1]);

                // A repeated tile id within the file replaces the earlier tile.
                map.put(id, new PackTile(region, offsetX, offsetY));
            }
        }

        return map;
    }

    /**
     * Returns null for a key that was never loaded, or before load has run. Callers must build the
     * key as (packid << 8) | si.
     */
    public ItemSprite getItem(int key) {
        return items.get(key);
    }
}
