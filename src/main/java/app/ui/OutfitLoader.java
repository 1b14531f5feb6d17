/*
 * Scans the pack-named subfolders of the configured directory for XML files with all-digit names
 * and builds per-outfit animations from them, keyed by pack and slot. For each XML, loadTextures
 * queues and finishes every texture sheet, then cuts frame regions with cropRegion into a frameId
 * map. load then groups frame entries by action and by pn, sorts each group by preset, and packs
 * them into one looping AnimationFrames per action. Results accumulate in the outfits map that
 * getOutfit reads, so lookups return null until load has run. An exception ends work on that XML
 * file, is logged, and loading moves on to the next file.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutfitLoader {

    /**
     * matches() requires the whole base name to be digits, so "102" qualifies while "102a" and
     * "outfit" do not.
     */
    private static final java.util.regex.Pattern NUMERIC_NAME_PATTERN = java.util.regex.Pattern.compile("\\d+");

    private final AssetManager assets;
    private final String dir;
    /**
     * width is the box used to mirror horizontal offsets in load.
     */
    public final int width;
    public final int height;
    /**
     * Keyed by packId << 8 | slotId. A later outfit that produces the same key replaces the
     * earlier ActionSet.
     */
    private final Map<Integer, ActionSet> outfits = new HashMap<>();

    public OutfitLoader(AssetManager assets, String dir, int width, int height) {
        this.assets = assets;
        this.dir = dir;
        this.width = width;
        this.height = height;
    }

    // ── Carregamento principal
    // ────────────────────────────────────────────────────

    public void load() {
        FileHandle raizXmls = PackFileResolver.fromPath(dir);
        XmlReader reader = new XmlReader();

        // Only direct child directories whose name starts with "pack" are scanned; plain files and
        // other folders are skipped.
        for (FileHandle packHandle : raizXmls.list()) {
            if (!packHandle.isDirectory())
                continue;
            if (!packHandle.name().startsWith("pack"))
                continue;

            for (FileHandle xmlFile : packHandle.list("xml")) {
                String nomeBase = xmlFile.nameWithoutExtension();

                if (!NUMERIC_NAME_PATTERN.matcher(nomeBase).matches())
                    continue;

                try {
                    String xmlText = xmlFile.readString("UTF-8");
                    // Removes a leading byte-order mark so that parsing starts at the first tag.
                    if (!xmlText.isEmpty() && xmlText.charAt(0) == '\uFEFF')
                        xmlText = xmlText.substring(1);
                    XmlReader.Element root = reader.parse(xmlText);
                    XmlReader.Element outfitsNode = root.getChildByName("outfits");
                    // A file with no outfits element is skipped before any of its textures are
                    // loaded.
                    if (outfitsNode == null)
                        continue;
                    // packid has no default, so if it is missing the call throws and the whole
                    // file is skipped through the catch below.
                    int packId = outfitsNode.getIntAttribute("packid");

                    Map<Integer, PackTile> texturas = loadTextures(root, packId);

                    for (XmlReader.Element ox : outfitsNode.getChildrenByName("x")) {
                        int slotId = ox.getIntAttribute("si");
                        // Maps action to pn value to frame entries, and is rebuilt for each outfit
                        // element. The pn keys later serve as 1-based frame numbers.
                        Map<Integer, Map<Integer, List<FrameEntry>>> actionMap = new HashMap<>();

                        for (XmlReader.Element ap : ox.getChildrenByName("ap")) {
                            int preset = ap.getIntAttribute("p");
                            int part = ap.getIntAttribute("pn");
                            int action = ap.getIntAttribute("a");

                            for (XmlReader.Element f : ap.getChildrenByName("f")) {
                                int frameId = f.getIntAttribute("id");
                                // A frame id with no cut region is dropped without any message.
                                PackTile tex = texturas.get(frameId);
                                if (tex == null)
                                    continue;

                                // tf: o segundo campo "1" indica espelhamento horizontal
                                String tf = f.getAttribute("tf", "0,0,0,0,0");
                                String[] partesTf = tf.split(",");
                                // Mirroring needs at least two comma fields with the second
                                // exactly "1", so the default "0,0,0,0,0" never mirrors.
                                boolean espelhado = partesTf.length > 1 && "1".equals(partesTf[1]);
                                int moValue = f.getIntAttribute("mo", 0);

                                // Cria cópia local da região para poder flipar sem afetar o
                                // PackTile
                                // (TextureRegion é stateful; flip(true,false) alterna a flag — aplicar em
                                // cópia
                                // garante idempotência)
                                TextureRegion base = new TextureRegion(tex.region);
                                int ox0 = tex.offsetX;
                                int oy0 = tex.offsetY;

                                if (espelhado) {
                                    base.flip(true, false);
                                    // Reflects the offset inside a width-wide box. With width 64,
                                    // a 20-wide region and offsetX 10, the result is 64 - 20 - 10
                                    // = 34, so the old right gap becomes the new left gap.
                                    ox0 = (width - base.getRegionWidth()) - ox0;
                                }

                                FrameEntry entrada = new FrameEntry(base, ox0, oy0, preset, tf, moValue);

                                // getOrCreate aninhado: ação -> pn -> lista de entradas
                                CollectionUtils.getOrCreate(
                                        CollectionUtils.getOrCreate(
                                                actionMap, action, HashMap<Integer, List<FrameEntry>>::new),
                                        part, ArrayList<FrameEntry>::new)
                                        .add(entrada);
                            }
                        }

                        Map<Integer, AnimationFrames> direcoes = new HashMap<>();
                        for (Map.Entry<Integer, Map<Integer, List<FrameEntry>>> ae : actionMap.entrySet()) {
                            int action = ae.getKey();
                            Map<Integer, List<FrameEntry>> porPart = ae.getValue();
                            // The largest pn key sets the frame count, and frames 1..max fill
                            // array slots 0..max-1. For example, keys {1,3} give three frames with
                            // frame 2 left empty. pn values below 1 are never read into a frame.
                            int maxFrames = Collections.max(porPart.keySet());

                            TextureRegion[][] regs = new TextureRegion[maxFrames][];
                            Vector2[][] pos = new Vector2[maxFrames][];
                            String[][] nams = new String[maxFrames][];
                            int[][] fls = new int[maxFrames][];
                            float[] dur = new float[maxFrames];
                            int[][] idxs = new int[maxFrames][];

                            for (int f = 1; f <= maxFrames; f++) {
                                List<FrameEntry> lista = porPart.get(f);
                                if (lista == null || lista.isEmpty()) {
                                    regs[f - 1] = new TextureRegion[0];
                                    pos[f - 1] = new Vector2[0];
                                    nams[f - 1] = new String[0];
                                    fls[f - 1] = new int[0];
                                    // With zero duration, the time lookup in AnimationFrames steps
                                    // past this frame for any non-negative time, except when it is
                                    // the last frame and is returned as the fallback.
                                    dur[f - 1] = 0f;
                                    continue;
                                }
                                // Sorting by preset fixes the order of parts within a frame.
                                // Collections.sort is stable, so parts with equal presets keep
                                // their XML order.
                                Collections.sort(lista, new EntryOrderComparator(this));
                                int size = lista.size();
                                TextureRegion[] pr = new TextureRegion[size];
                                Vector2[] pp = new Vector2[size];
                                String[] pn = new String[size];
                                int[] pf = new int[size];
                                int[] pi = new int[size];
                                for (int i = 0; i < size; i++) {
                                    FrameEntry fe = lista.get(i);
                                    pr[i] = fe.region;
                                    pp[i] = new Vector2(fe.offsetX, fe.offsetY);
                                    pn[i] = fe.tf;
                                    pf[i] = fe.preset;
                                    pi[i] = fe.mo;
                                }
                                regs[f - 1] = pr;
                                pos[f - 1] = pp;
                                nams[f - 1] = pn;
                                fls[f - 1] = pf;
                                idxs[f - 1] = pi;
                                // Every non-empty frame lasts 0.1, so an action with 8 filled
                                // frames has a total duration of 0.8.
                                dur[f - 1] = 0.1f;
                            }

                            // Um único AnimationFrames por ação
                            direcoes.put(action, new AnimationFrames(regs, pos, nams, fls, idxs, dur, true, false, 0,
                                    null));
                        }

                        // Encode a unique outfit key from packId and slotId
                        int outfitKey = packId << 8 | slotId;
                        // Example: packId 3 and slotId 5 give 3 << 8 | 5 = 773. slotId must stay
                        // within 0..255 for keys from different packs to stay distinct.
                        outfits.put(outfitKey, new ActionSet(outfitKey, direcoes));
                    }

                } catch (Exception e) {
                    // Outfits already stored from this file before the failure stay in the map.
                    Gdx.app.error("OutfitLoader", "Falha ao parsear XML: " + e.getMessage(), e);
                }
            }
        }
    }

    // ── Leitura de texturas
    // ─────────────────────────────────────────────────────

    /**
     * @return mapa de frameId -> PackTile (region, offsetX, offsetY)
     */
    private Map<Integer, PackTile> loadTextures(XmlReader.Element root, int packId) {
        Map<Integer, PackTile> frames = new HashMap<>();

        XmlReader.Element images = root.getChildByName("images");
        if (images == null)
            return frames;

        // Primeiro pass: agendar carregamentos para todas as texturas
        List<String> texturePaths = new ArrayList<>();
        for (XmlReader.Element texNode : images.getChildrenByName("texture")) {
            String fileName = texNode.getAttribute("file");
            // If AssetFinder finds no sheet, the exception below propagates to load, which skips
            // the whole XML file.
            FileHandle handle = AssetFinder.findAsset(this.dir, fileName, packId);

            if (handle == null) {
                throw new GdxRuntimeException("Texture não encontrada: " + fileName + " (pack " + packId + ")");
            }

            // The absolute path is the AssetManager key, so a sheet already loaded for an earlier
            // XML file is not queued again.
            String path = handle.file().getAbsolutePath();
            if (!assets.isLoaded(path, Texture.class)) {
                assets.load(path, Texture.class);
                try {
                    // The size check runs only when maxTextureSize is positive. It decodes the
                    // image into a Pixmap just to read its dimensions, and it only logs, never
                    // stopping the load.
                    int maxT = Assets.maxTextureSize;
                    if (maxT > 0) {
                        Pixmap pm = new Pixmap(handle);
                        int w = pm.getWidth(), h = pm.getHeight();
                        pm.dispose();
                        if (w > maxT || h > maxT)
                            Gdx.app.error("ATLASTOOBIG", path + " is " + w + "x" + h
                                    + " but GL_MAX_TEXTURE_SIZE=" + maxT + " -- it will render BLACK");
                    }
                } catch (Throwable ignore) {
                    // falha ao ler as dimensões: segue normalmente
                }
            }
            // A path is recorded for every texture element, whether newly queued or already
            // loaded, so the list matches the second pass one-to-one by index.
            texturePaths.add(path);
        }

        // Finaliza o carregamento enfileirado
        assets.finishLoading();

        // Segundo pass: recortar os frames de cada textura
        int idx = 0;
        // Walks the same texture elements in the same order as the first pass, which keeps idx
        // aligned with texturePaths.
        for (XmlReader.Element texNode : images.getChildrenByName("texture")) {
            String texturePath = texturePaths.get(idx++);
            Texture sheet = assets.get(texturePath, Texture.class);

            for (XmlReader.Element t : texNode.getChildrenByName("t")) {
                int frameId = t.getIntAttribute("id");
                // s is "width,height" and p is "x,y" of the frame within the sheet. A missing
                // attribute or fewer than two fields throws and aborts the file.
                String[] sPartes = t.getAttribute("s").split(",");
                String[] pPartes = t.getAttribute("p").split(",");

                int frameW = Integer.parseInt(sPartes[0]);
                int frameH = Integer.parseInt(sPartes[1]);
                int px = Integer.parseInt(pPartes[0]);
                int py = Integer.parseInt(pPartes[1]);

                // The 0.1 texel inset keeps edge sampling inside the frame's own pixels rather
                // than its neighbours on the sheet.
                TextureRegion reg = cropRegion(sheet, px, py, frameW, frameH, 0.1f);

                // The offset attribute is optional and defaults to no shift.
                String[] oParts = t.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(oParts[0]);
                int oy = Integer.parseInt(oParts[1]);

                // A repeated frameId replaces the earlier region.
                frames.put(frameId, new PackTile(reg, ox, oy));
            }
        }

        return frames;
    }

    // ── Recorte com recuo de subpixel nas bordas
    // ───────────────────────────────────────────────

    private static TextureRegion cropRegion(Texture sheet, int px, int py,
            int frameW, int frameH, float halfPixelOffset) {
        // The constructor sets the pixel rectangle, and setRegion then replaces its UVs with inset
        // ones. For a 32-wide frame at x=64 on a 256-wide sheet, u runs from 64.1/256 to 95.9/256.
        // The recomputed regionWidth rounds 31.8 back to 32, so the mirroring math in load still
        // sees 32.
        TextureRegion roi = new TextureRegion(sheet, px, py, frameW, frameH);
        float tw = 1f / sheet.getWidth();
        float th = 1f / sheet.getHeight();
        roi.setRegion(
                (px + halfPixelOffset) * tw,
                (py + halfPixelOffset) * th,
                (px + frameW - halfPixelOffset) * tw,
                (py + frameH - halfPixelOffset) * th);
        return roi;
    }

    // ── Acessor
    // ───────────────────────────────────────────────────────────────

    public ActionSet getOutfit(int outfitKey) {
        // Returns null for an unknown key or before load has run.
        return outfits.get(outfitKey);
    }

    /** Alias de {@link #getOutfit(int)}. */
    public ActionSet findOutfit(int outfitKey) {
        return getOutfit(outfitKey);
    }


    /** Orders the parts of one frame by their draw slot. */
    private static class EntryOrderComparator implements Comparator<FrameEntry> {
        /**
         * The loader argument is not kept; the ordering depends only on preset.
         */
        EntryOrderComparator(OutfitLoader loader) {
        }

        @Override
        public int compare(FrameEntry a, FrameEntry b) {
            // Ascending order, so lower preset values come first in each frame's part arrays.
            return Integer.compare(a.preset, b.preset);
        }
    }
}
