/*
 * Scans pack folders under a base directory for XML files with purely numeric names and turns each
 * file into creature animation sets stored in creatureSets. For each file, loadAll first calls
 * loadTextures, which loads the referenced textures through the AssetManager and cuts them into
 * tiles keyed by id, each with a drawing offset. It then builds one CreatureClip per animation
 * element from those tiles and groups a creature's clips into an AnimationSet. The getters only
 * read the map, so loadAll must run first.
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

public class MobLoader {

    /**
     * Textures already loaded in this manager are reused rather than queued again.
     */
    private final AssetManager assets;
    private final String baseDir;

    /**
     * Keyed by (packid << 8) | si; a later file or creature producing the same key replaces the
     * earlier entry.
     */
    public final Map<Integer, AnimationSet> creatureSets = new HashMap<>();

    /**
     * Only names made wholly of digits count, so 12.xml is read while 12a.xml is skipped.
     */
    private static final Pattern numericName = Pattern.compile("\\d+");

    /**
     * Frame width used to mirror the offsets of horizontally flipped frames.
     */
    private final int width;

    public MobLoader(AssetManager assets, String baseDir, int width) {
        this.assets = assets;
        this.baseDir = baseDir;
        this.width = width;

    }

    public void loadAll() {
        FileHandle root = PackFileResolver.fromPath(this.baseDir);
        XmlReader xmlReader = new XmlReader();

        for (FileHandle folder : root.list()) {
            if (!folder.isDirectory())
                continue;
            // Only directories whose names start with pack are searched, and only one level deep.
            if (!folder.name().startsWith("pack"))
                continue;

            FileHandle[] files = folder.list("xml");
            for (FileHandle xmlFile : files) {

                String fileName = xmlFile.nameWithoutExtension();

                if (!numericName.matcher(fileName).matches()) {
                    continue;
                }

                try {

                    String content = xmlFile.readString("UTF-8");

                    // A leading byte order mark is dropped so the text handed to the parser starts
                    // at the XML itself.
                    if (!content.isEmpty() && content.charAt(0) == '\ufeff') {
                        content = content.substring(1);
                    }
                    XmlReader.Element xml = xmlReader.parse(content);
                    XmlReader.Element creatures = xml.getChildByName("creatures");
                    if (creatures == null)
                        continue;

                    // packid is required; if it is missing, the call throws and the rest of the
                    // file is skipped through the catch below.
                    int packID = creatures.getIntAttribute("packid");
                    // Textures must be ready before clips are built, since frames copy regions
                    // from this map.
                    Map<Integer, PackTile> textures = loadTextures(xml, packID);

                    for (XmlReader.Element creature : creatures.getChildrenByName("x")) {

                        int creatureID = creature.getIntAttribute("si");
                        Map<Integer, CreatureClip> anims = new HashMap<>();

                        for (XmlReader.Element animEl : creature.getChildrenByName("a")) {

                            int animID = animEl.getIntAttribute("id");
                            // A clip loops unless l is present with a value other than 1; s counts
                            // as set only when it is exactly 1.
                            boolean looping = animEl.getIntAttribute("l", 1) == 1;
                            boolean reversed = animEl.getIntAttribute("s", 0) == 1;

                            int lightStrength = 0;
                            Color lightColor = null;
                            // The light child is read from the creature element, so every clip of
                            // a creature gets the same strength and colour. c must hold four
                            // comma-separated 0-255 integers: 255,128,0,255 gives r=1, g≈0.5, b=0,
                            // a=1.
                            XmlReader.Element lightEl = creature.getChildByName("light");
                            if (lightEl != null) {
                                lightStrength = lightEl.getIntAttribute("s", 0);
                                String[] c = lightEl.getAttribute("c").split(",");
                                float r = Integer.parseInt(c[0]) / 255f;
                                float g = Integer.parseInt(c[1]) / 255f;
                                float b = Integer.parseInt(c[2]) / 255f;
                                float a = Integer.parseInt(c[3]) / 255f;
                                lightColor = new Color(r, g, b, a);
                            }

                            // The four lists grow together, one entry per kept frame, so index i
                            // in each refers to the same frame.
                            Array<TextureRegion> frames = new Array<>();
                            Array<Vector2> offsets = new Array<>();
                            Array<Float> durations = new Array<>();
                            Array<String> transforms = new Array<>();

                            for (XmlReader.Element frameEl : animEl.getChildrenByName("f")) {

                                int frameID = frameEl.getIntAttribute("id");

                                PackTile sprite = textures.get(frameID);

                                // A frame whose id has no tile is dropped rather than failing the
                                // clip, which makes the clip shorter.
                                if (sprite == null) {
                                    continue;
                                }

                                // A copy is taken so flipping does not alter the shared tile that
                                // other frames also use.
                                TextureRegion region = new TextureRegion(sprite.region);

                                int offsetX = sprite.offsetX;
                                int offsetY = sprite.offsetY;

                                String transformStr = frameEl.getAttribute("tf", "0,0,0,0,0");
                                String[] tf = transformStr.split(",");
                                // Only the second field of tf is read, as the horizontal flip
                                // flag; the full string is still stored for the clip.
                                boolean flipX = tf.length > 1 && "1".equals(tf[1]);

                                if (flipX) {
                                    region.flip(true, false);
                                    // Mirrors the offset across the frame width: with width 64, a
                                    // region 20 wide and an offset of 10, the flipped offset is 64
                                    // - 20 - 10 = 34.
                                    offsetX = width - region.getRegionWidth() - offsetX;
                                }

                                frames.add(region);
                                offsets.add(new Vector2(offsetX, offsetY));

                                // p is in milliseconds, and only the first number of a comma or
                                // dash pair is used: 150 gives 0.15 s, 200,300 gives 0.2 s and
                                // 100-250 gives 0.1 s. A non-numeric value throws and skips the
                                // file.
                                String pValue = frameEl.getAttribute("p", "150");

                                String firstPart;
                                if (pValue.contains(",")) {
                                    firstPart = pValue.split(",")[0];
                                } else if (pValue.contains("-")) {
                                    firstPart = pValue.split("-")[0];
                                } else {
                                    firstPart = pValue;
                                }
                                durations.add(Integer.parseInt(firstPart) / 1000f);

                                transforms.add(transformStr);
                            }

                            // The libGDX Arrays are copied into plain arrays in the order the
                            // frames were read.
                            TextureRegion[] arr = frames.toArray(TextureRegion.class);
                            float[] dur = new float[durations.size];
                            for (int i = 0; i < durations.size; i++)
                                dur[i] = durations.get(i);
                            Vector2[] off = new Vector2[offsets.size];
                            for (int i = 0; i < offsets.size; i++)
                                off[i] = offsets.get(i);
                            String[] transformsArray = transforms.toArray(String.class);

                            CreatureClip anim = new CreatureClip(arr, dur, off, transformsArray, looping, reversed,
                                    lightStrength, lightColor);

                            // Adiciona ao mapa de anims do creature
                            anims.put(animID, anim);
                        }

                        // Puts the pack id above the low eight bits: pack 3 with creature 5 gives
                        // 3*256 + 5 = 773.
                        int key = (packID << 8) | creatureID;
                        creatureSets.put(key, new AnimationSet(key, anims));
                    }

                } catch (Exception e) {
                    // Any failure, including a texture that cannot be resolved, ends only this
                    // file. Creatures already stored from it stay in the map, and loading
                    // continues with the next file.
                    Gdx.app.error("MobLoader", "Falha ao parsear XML: " + e.getMessage());
                }
            }
        }

    }

    /**
     * Makes two passes over the texture elements. The first resolves and queues each file, and the
     * second reads them back by the same index, so the order of textureFiles must match the
     * element order.
     */
    private Map<Integer, PackTile> loadTextures(XmlReader.Element rootXml, int packID) {

        Map<Integer, PackTile> sprites = new HashMap<>();

        XmlReader.Element images = rootXml.getChildByName("images");
        if (images == null)
            return sprites;

        List<String> textureFiles = new ArrayList<>();

        for (XmlReader.Element img : images.getChildrenByName("texture")) {

            String fileName = img.getAttribute("file");

            FileHandle texHandle = IconPackLoader.resolveFile(baseDir, fileName, packID);

            if (texHandle == null) {
                // A texture that cannot be resolved aborts the whole XML file rather than leaving
                // frames without images.
                throw new GdxRuntimeException(
                        "Texture não encontrada: file=\"" + fileName + "\" pack=" + packID + " base=" + baseDir);
            }

            String absolutePath = texHandle.file().getAbsolutePath();

            // Absolute paths serve as asset keys, so a file referenced from several packs loads
            // once.
            if (!assets.isLoaded(absolutePath, Texture.class)) {
                assets.load(absolutePath, Texture.class);
            }

            textureFiles.add(absolutePath);
        }

        // Blocks until every queued texture is loaded, so the assets.get calls below find them.
        assets.finishLoading();

        int texIndex = 0;

        for (XmlReader.Element img : images.getChildrenByName("texture")) {

            String sourcePath = textureFiles.get(texIndex++);
            Texture texture = assets.get(sourcePath, Texture.class);

            for (XmlReader.Element sprite : img.getChildrenByName("t")) {

                int code = sprite.getIntAttribute("id");

                // s holds width,height and p holds x,y in texture pixels; o, the drawing offset,
                // defaults to 0,0.
                String[] sParts = sprite.getAttribute("s").split(",");
                int width = Integer.parseInt(sParts[0]);
                int height = Integer.parseInt(sParts[1]);

                String[] pParts = sprite.getAttribute("p").split(",");
                int srcX = Integer.parseInt(pParts[0]);
                int srcY = Integer.parseInt(pParts[1]);

                float margin = 0.1f;
                TextureRegion region = createRegion(texture, srcX, srcY, width, height, margin);

                String[] oParts = sprite.getAttribute("o", "0,0").split(",");
                int offX = Integer.parseInt(oParts[0]);
                int offY = Integer.parseInt(oParts[1]);

                // A repeated id within the file replaces the earlier tile.
                sprites.put(code, new PackTile(region, offX, offY));
            }
        }

        return sprites;
    }

    /**
     * Builds the region from pixel bounds, then pulls its texture coordinates in by margin texels
     * on every side so sampling at the border stays inside the sprite. For a texture 256 wide,
     * srcX 32 and width 16 with a margin of 0.1, u = 32.1/256 and u2 = 47.9/256.
     */
    private static TextureRegion createRegion(Texture tex, int srcX, int srcY, int width, int height, float margin) {

        TextureRegion region = new TextureRegion(tex, srcX, srcY, width, height);

        float texWidth = 1.0f / tex.getWidth();
        float texHeight = 1.0f / tex.getHeight();

        float u = (srcX + margin) * texWidth;
        float v = (srcY + margin) * texHeight;
        float u2 = (srcX + width - margin) * texWidth;
        float v2 = (srcY + height - margin) * texHeight;

        region.setRegion(u, v, u2, v2);
        return region;
    }

    /**
     * Returns null when no set has the key, including before loadAll runs.
     */
    public AnimationSet getCreatureSet(int key) {
        return creatureSets.get(key);
    }

    /**
     * Delegates to getCreatureSet and returns the same result.
     */
    public AnimationSet findCreatureSet(int key) {
        return getCreatureSet(key);
    }
}
