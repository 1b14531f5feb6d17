package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds frame animations keyed by si from the numbered xml files in each pack folder under
 * basePath. When two packs define the same si, the one with the higher or equal pack index wins.
 */
public class EffectLoader {

    private final Map<Integer, EffectSprite> effects = new HashMap<>();
    // Mapa de Effect si para o index do Pack de onde ele veio
    private final Map<Integer, Integer> effectPacks = new HashMap<>();

    private final AssetManager assets;
    private final String basePath;

    public EffectLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        // Paths are built with "/" throughout, so backslashes are turned into forward slashes
        // first.
        this.basePath = basePath.replace('\\', '/');
    }


    public void loadEffects() {
        FileHandle dir = PackFileResolver.fromPath(basePath);
        XmlReader reader = new XmlReader();

        // Encontra packs e ordena do menor para o maior
        List<FileHandle> packDirs = new ArrayList<>();
        for (FileHandle child : dir.list()) {
            if (child.isDirectory() && child.name().startsWith("pack")) packDirs.add(child);
        }
        Collections.sort(packDirs, new PackFolderComparator(this));

        // LOOP PRINCIPAL: Percorre os packs
        for (FileHandle pack : packDirs) {

            // A folder name that is not a number after "pack" is removed (for example "packA")
            // gets index 0.
            final int packIndex = parsePackNumber(pack);


            FileHandle[] xmlFiles = pack.list("xml");
            // Numeric names sort by value, so 2.xml comes before 10.xml. Other names sort last
            // with MAX_VALUE and are skipped below.
            Arrays.sort(xmlFiles, (f1, f2) -> {
                String n1 = f1.nameWithoutExtension(), n2 = f2.nameWithoutExtension();
                int i1 = numberPattern.matcher(n1).matches() ? Integer.parseInt(n1) : Integer.MAX_VALUE;
                int i2 = numberPattern.matcher(n2).matches() ? Integer.parseInt(n2) : Integer.MAX_VALUE;
                return Integer.compare(i1, i2);
            });

            for (FileHandle xmlFile : xmlFiles) {
                String fileName = xmlFile.nameWithoutExtension();
                if (!numberPattern.matcher(fileName).matches()) continue;

                // Any exception, including a missing texture or an unparsable number, abandons the
                // rest of this file only. The caller logs it and continues with the next file.
                try {
                    String xmlText = xmlFile.readString("UTF-8");
                    // A leading byte order mark is removed before parsing.
                    if (!xmlText.isEmpty() && xmlText.charAt(0) == '\uFEFF') xmlText = xmlText.substring(1);

                    XmlReader.Element root = reader.parse(xmlText);
                    XmlReader.Element effectsNode = root.getChildByName("effects");
                    if (effectsNode == null) continue;

                    // If packid is absent, the folder's own index is used. This id is only a
                    // second place to look for textures.
                    int declaredPackId = effectsNode.getIntAttribute("packid", packIndex);
                    Map<Integer, PackTile> packImages =
                        loadTextureRegions(root, packIndex, declaredPackId);

                    for (XmlReader.Element x : effectsNode.getChildrenByName("x")) {
                        // si has no default, so a missing si throws and ends this file.
                        int si = x.getIntAttribute("si");
                        XmlReader.Element animNode = x.getChildByName("a");
                        if (animNode == null) continue;

                        Array<XmlReader.Element> frameNodes = animNode.getChildrenByName("f");

                        Array<TextureRegion> tmpRegions = new Array<>();
                        Array<Vector2> tmpOffsets = new Array<>();
                        Array<Float> tmpDurations = new Array<>();

                        for (XmlReader.Element f : frameNodes) {
                            int id = f.getIntAttribute("id");
                            PackTile ro = packImages.get(id);
                            // A frame whose image id is not defined in this file's images is
                            // dropped together with its duration. This keeps the three arrays the
                            // same length.
                            if (ro == null) continue;

                            tmpRegions.add(ro.region);
                            tmpOffsets.add(new Vector2(ro.offsetX, ro.offsetY));

                            String raw = f.getAttribute("p", "150");
                            // p is in milliseconds, with a default of 150. For a range, only the
                            // first number counts: "200,400" or "200-400" gives 0.2 s.
                            String ms = raw.contains(",") ? raw.split(",")[0] : raw.contains("-") ? raw.split("-")[0] : raw;
                            float seconds = Integer.parseInt(ms) / 1000f;
                            tmpDurations.add(seconds);
                        }

                        // If an animation resolves no frames, nothing is registered, so a version
                        // from an earlier pack stays in place.
                        if (tmpRegions.size == 0) continue;

                        TextureRegion[] frames = tmpRegions.toArray(TextureRegion.class);
                        float[] durations = new float[tmpDurations.size];
                        for (int i = 0; i < durations.length; i++) durations[i] = tmpDurations.get(i);
                        int[] offsX = new int[tmpOffsets.size];
                        int[] offsY = new int[tmpOffsets.size];
                        for (int i = 0; i < offsX.length; i++) {
                            offsX[i] = (int) tmpOffsets.get(i).x;
                            offsY[i] = (int) tmpOffsets.get(i).y;
                        }

                        // --- AQUI ESTÁ A LÓGICA DE REGISTRO E SOBRESCRITA ---

                        Integer existingPackIndex = effectPacks.get(si);
                        // An equal index also replaces. Within one pack, a later file in the
                        // sorted order overrides an earlier one.
                        if (existingPackIndex != null) {
                            // Se o novo pack é menor que o existente, ignora
                            if (packIndex < existingPackIndex) {
                                Gdx.app.log("EffectLoader", "Ignorando effect si=" + si + " do pack " + packIndex + " (já existe do pack " + existingPackIndex + ").");
                                continue;
                            } else {
                                // Se o novo pack é maior ou igual, substitui o efeito antigo
                                Gdx.app.log("EffectLoader", "Substituindo effect si=" + si + " do pack " + existingPackIndex + " pelo do pack " + packIndex + ".");
                            }
                        }

                        // effects and effectPacks must be updated together, because the next
                        // override check reads effectPacks.
                        effects.put(si, new EffectSprite(si, frames, durations, offsX, offsY));
                        effectPacks.put(si, packIndex); // Registra o novo pack de origem
                    }
                } catch (Exception e) {
                    Gdx.app.error("EffectLoader", "Erro ao parsear " + xmlFile.path(), e);
                }
            }
        }
    }

    // ---------------------------------------------------------------
// Em EffectLoader.loadTextureRegions: aceita "../packX/arquivo" e "packX/arquivo"
    private Map<Integer, PackTile> loadTextureRegions(XmlReader.Element root, int packIndex, int declaredPackId) {

        // Returns a map from image id to region and offset for this file. If there is no images
        // node, the map is empty.
        Map<Integer, PackTile> map = new HashMap<>();
        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return map;

        // 1) coleta handles e enfileira loads
        List<PackTexture> pairs = new ArrayList<>();

        // The first pass queues every texture. The second pass below walks the same children in
        // the same order and reads pairs by position. Any skip here would pair regions with the
        // wrong texture.
        for (XmlReader.Element img : images.getChildrenByName("texture")) {
            String fileRel = img.getAttribute("file").replace('\\','/');
            int origScale = scaleFromName(fileRel);

            // Detecta alias do pack e nome de arquivo
            int resolvedPack = packIndex;   // pack "local" do XML (fallback por efeito)
            String fileName  = fileRel;     // relativo ao pack resolvido

            // Matches "pack3/a.png", "./pack3/a.png" and "../pack3/a.png". Group 1 is the pack
            // number and group 2 is the path inside that pack.
            Matcher mPack = packPathPattern.matcher(fileRel); // ^(?:\.?\./)?pack(\d+)/(.+)$
            if (mPack.matches()) {
                resolvedPack = Integer.parseInt(mPack.group(1));
                fileName = mPack.group(2);
            }

            // Resolve arquivo com o pack explícito e fallbacks 4x/2x/1x
            FileHandle handle = resolveTexture(resolvedPack, fileName);

            // The declared pack is tried only for paths without an explicit pack prefix. An
            // explicit pack is never redirected.
            if (!mPack.matches() && handle == null) {
                if (declaredPackId != resolvedPack) {
                    handle = resolveTexture(declaredPackId, fileName);
                }
            }

            // Se mesmo assim não achou, lance erro claro para diagnóstico
            if (handle == null) {
                // Textures already queued for this file stay in the asset manager when this is
                // thrown.
                throw new GdxRuntimeException(
                    "Texture não encontrada: pack=" + resolvedPack +
                        (declaredPackId != resolvedPack ? ", fallback=" + declaredPackId : "") +
                        " file=\"" + fileName + "\" base=" + basePath
                );
            }

            // Índice de assets por caminho absoluto normalizado
            String assetPath = handle.file().getAbsolutePath().replace('\\', '/');

            // Ajusta o scale conforme o arquivo escolhido (ex.: ...4.png → scale 4)
            int selectedScale = scaleFromName(handle.name());
            // scale = chosen file's scale / requested scale. For example, if the XML names a.1.png
            // and only a.4.png exists, the scale is 4.0. The s, p and o values are multiplied by it.
            float textureScale = computeScale(origScale, selectedScale);

            // These parameters only take effect on the first load of a path.
            if (!assets.isLoaded(assetPath, Texture.class)) {
                TextureLoader.TextureParameter params = new TextureLoader.TextureParameter();
                params.minFilter = Texture.TextureFilter.Nearest;
                params.magFilter = Texture.TextureFilter.Nearest;
                params.genMipMaps = false;
                assets.load(assetPath, Texture.class, params);
            }

            PackTexture packTexture = new PackTexture();
            packTexture.path = assetPath;
            packTexture.scale = textureScale;
            pairs.add(packTexture);
        }

        // 2) aguarda carregamentos enfileirados
        assets.finishLoading();

        // 3) MONTA os TextureRegions (agora Texture já está carregado)
        int idx = 0;
        for (XmlReader.Element img : images.getChildrenByName("texture")) {
            PackTexture tp = pairs.get(idx++);
            Texture tex = assets.get(tp.path, Texture.class);
            // Filter and wrap are set again here because a texture that was already loaded may
            // have been loaded with other settings.
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            float scale = tp.scale;

            for (XmlReader.Element t : img.getChildrenByName("t")) {
                int id = t.getIntAttribute("id");

                // s is "w,h" and p is "x,y". A missing or short value throws and ends the file.
                String[] sizeArr = t.getAttribute("s").split(",");
                String[] posArr  = t.getAttribute("p").split(",");

                int w = Math.round(Integer.parseInt(sizeArr[0]) * scale), h = Math.round(Integer.parseInt(sizeArr[1]) * scale);
                TextureRegion region = cropRegion(tex,
                    Math.round(Integer.parseInt(posArr[0]) * scale), Math.round(Integer.parseInt(posArr[1]) * scale),
                    w, h, 0.1f
                );

                String[] offArr = t.getAttribute("o", "0,0").split(",");
                int offX = Integer.parseInt(offArr[0]), offY = Integer.parseInt(offArr[1]);
                // Rounded after scaling. For example, an offset of 3 at scale 0.5 becomes 2.
                offX = Math.round(offX * scale);
                offY = Math.round(offY * scale);

                map.put(id, new PackTile(region, offX, offY));
            }
        }

        return map;
    }
// ---------------------------------------------------------------


    private FileHandle resolveTexture(int resolvedPack, String fileName) { // filename relativo ao pack
        // Looks only inside basePath/pack<N>/. Returns null when nothing exists.
        String basePackDir = basePath + "/pack" + resolvedPack + "/";

        // 1) tentar como veio (respeita scale explícito: 4.png / 2.png / 1.png)
        fileName = fileName.replace('\\', '/');
        FileHandle exact = Gdx.files.absolute(basePackDir + fileName);
        if (exact.exists()) {
            return exact;
        }

        // 2) remover sufixo .N.png se existir e tentar 4x, 2x e 1x
        int requested = scaleFromName(fileName); // 1, 2, 4 ou 1 (fallback)
        String[] tryOrder = {"4", "2", "1"};

        // extrai base removendo tudo a partir do penúltimo '.', se houver dois pontos
        String baseNoExt;
        // A scale suffix between the last two dots is removed with the extension: "fx/a.2.png"
        // becomes "fx/a", while "fx/a.png" and "fx/a.b.png" lose only the extension.
        int lastDot = fileName.lastIndexOf('.');
        int secondLast = (lastDot > 0) ? fileName.lastIndexOf('.', lastDot - 1) : -1;
        if (lastDot > 0 && secondLast >= 0 && fileName.substring(secondLast + 1, lastDot).matches("[124]")) {
            // pega base até o penúltimo '.'
            baseNoExt = fileName.substring(0, secondLast);
        } else {
            // sem padrão de scale: remove a extensão
            int dot = fileName.lastIndexOf('.');
            baseNoExt = (dot > 0) ? fileName.substring(0, dot) : fileName;
        }

        // determina extensão alvo (.png)
        String ext = ".png";

        // Larger scales are preferred: 4, then 2, then 1.
        for (String s : tryOrder) {
            int scaleInt = Integer.parseInt(s);
            if (scaleInt == requested && fileName.endsWith("." + s + ext)) continue; // já tentado com fileName original
            FileHandle candidate = Gdx.files.absolute(basePackDir + baseNoExt + "." + s + ext);
            if (candidate.exists()) {
                return candidate;
            }
        }

        return null; // não achou
    }



    /**
     * Insets the UV rectangle by pad texels on every side so that filtering does not sample
     * neighbouring atlas pixels. For example, a 32 px region at x=0 in a 256 px texture spans u
     * from 0.1/256 to 31.9/256.
     */
    private static TextureRegion cropRegion(Texture tex, int x, int y, int w, int h, float pad) {
        TextureRegion tr = new TextureRegion(tex, x, y, w, h);
        float invW = 1f / tex.getWidth(), invH = 1f / tex.getHeight();
        tr.setRegion((x + pad) * invW, (y + pad) * invH, (x + w - pad) * invW, (y + h - pad) * invH);
        return tr;
    }

    public EffectSprite getEffect(int si) {
        return effects.get(si);
    }

    private static int parsePackNumber(FileHandle dir) {
        try {
            // Every occurrence of "pack" is removed before parsing. "pack12" gives 12, and any
            // parse failure gives 0.
            return Integer.parseInt(dir.name().replace("pack", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    private final static Pattern numberPattern = Pattern.compile("\\d+");

// ---------------------------------------------------------------

    private static int scaleFromName(String fileName) {
        // espera padrão: base.scale.ext (ex.: file.4.png)
        // fallback: considera scale 1 (mantém compat)
        int lastDot = fileName.lastIndexOf('.');        // antes da ext
        // A name whose last dot is at index 0 or 1 has no room for a "base.N.ext" pattern.
        if (lastDot <= 1) return 1;

        int secondLastDot = fileName.lastIndexOf('.', lastDot - 1);
        if (secondLastDot < 0) return 1;

        String candidate = fileName.substring(secondLastDot + 1, lastDot); // entre os pontos
        // Only 1, 2 and 4 are recognised. "fx.3.png" is treated as scale 1.
        if ("1".equals(candidate) || "2".equals(candidate) || "4".equals(candidate)) {
            return Integer.parseInt(candidate);
        }

        // fallback para compat: se nada claro, assume 1
        if (fileName.endsWith(".1.png")) return 1;
        if (fileName.endsWith(".2.png")) return 2;
        if (fileName.endsWith(".4.png")) return 4;

        return 1; // default seguro
    }

    private static float computeScale(int originalScale, int textureScale) {
        // Values of zero or below count as 1. For example, original 2 and texture 4 gives 2.0.
        if (originalScale <= 0) originalScale = 1;
        if (textureScale <= 0) textureScale = 1;
        return (float) textureScale / originalScale;
    }

    private static final Pattern packPathPattern =
        Pattern.compile("^(?:\\.?\\./)?pack(\\d+)/(.+)$");


    /** Orders pack folders by pack number, lowest first. */
    private static class PackFolderComparator implements Comparator<FileHandle> {
        PackFolderComparator(EffectLoader loader) {
        }

        @Override
        public int compare(FileHandle a, FileHandle b) {
            return Integer.compare(parsePackNumber(a), parsePackNumber(b));
        }
    }
}
