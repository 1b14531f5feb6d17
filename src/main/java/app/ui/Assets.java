/*
 * Loads the client's shared UI resources once and exposes them through static fields: textures,
 * nine-patches, fonts, icon grids, quest-marker animations, translations, a dictionary table and
 * the content loaders. queueAssets records the settings, enqueues every fixed texture path on one
 * shared AssetManager and blocks until they are loaded. initialize then pulls those textures out
 * of the manager by path, slices sprite sheets, builds fonts and translations, and starts sound.
 * reloadGroups builds the content loaders for each AssetGroup not yet recorded in loadedGroups.
 * Calling unloadGroups, clearCacheFiles or a manager rebuild removes groups from that set, so the
 * next reloadGroups builds them again.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;

import dorvabex.graphics.PatchDrawable;
import dorvabex.render.AvatarRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A static registry of UI textures, nine-patches, fonts, translations and content loaders. The
 * expected order is queueAssets, then initialize, then reloadGroups. dispose() releases the fonts,
 * generators, the avatar texture and the AssetManager.
 */
public class Assets 
{
    /**
     * Holds at most twelve entries, keyed 1 to 12, and only for icon files that exist. initialize
     * creates these textures outside the AssetManager and frees the old ones before refilling the
     * map. dispose frees them as well. Looking up a key whose file was missing returns null.
     */
    public static HashMap<Integer, TextureRegion> skillIconMap = new HashMap<>();

    /**
     * Created when the class loads, so queueAssets can enqueue without any earlier setup.
     * finishLoading may replace it with a fresh instance. A reference fetched before such a
     * rebuild still points at the old, disposed manager, so getAssetManager should be called again
     * after one.
     */
    private static AssetManager assetManager = createAssetManager();

    public static Texture newsTexture;
    public static Texture menuBackdrop;
    public static Texture backButtonIdle, backButtonActive, closeButtonIdle, closeButtonActive;
    public static Texture lockIdle, lockActive;

    public static NinePatch mainMenuBackdrop;
    public static NinePatch questLogBackdrop;
    public static NinePatch headerBackdrop;
    public static NinePatch paymentHeaderBackdrop,listboxHeaderBackdrop;
    public static NinePatch listItemIdle, listItemActive, listItemHighlightedIdle, listItemHighlightedActive;
    public static NinePatch conversationBackdrop;
    public static NinePatch defaultButtonIdle, defaultButtonActive;
    public static NinePatch greenButtonIdle, greenButtonActive;
    /**
     * Both fields are always assigned together, to defaultFont, thaiFont or laoFont, by loadFonts
     * and setLanguage. initialize reads currentFont's line height to size blankDrawable, so fonts
     * must exist before that step.
     */
    public static BitmapFont currentFont, currentLabelFont;

    public static Texture playerStatusBackground,monsterStatusBackdrop,greyStatusBar,healthStatusBar,
    manaStatusBar,monsterStatusBar,xpStatusBar;

    /**
     * Built in initialize from the status-bar textures with 2-pixel fixed left and right edges and
     * no fixed top or bottom, so height stretches the whole strip.
     */
    public static NinePatch greyStatusBarPatch, healthStatusBarPatch, manaStatusBarPatch,monsterStatusBarPatch,xpStatusBarPatch;

    public static Texture checkboxActive,checkboxIdle,deleteButtonIdle,deleteButtonActive,
    settingsIdle,settingsActive;

    public static NinePatch smallBoxBackdrop;
    public static NinePatch contextMenuBackdrop;
    public static NinePatch loadingBar, loadingBarBackdrop;
    public static NinePatch userTextIdle, targetWhite, targetRed, targetCyan,userTextActive;

    /**
     * The three Drawables are PatchDrawable instances made from clamped textures, not plain
     * NinePatch fields.
     */
    public static Drawable interfaceBackdrop;
    public static Drawable gridBackgroundIdle;
    public static Drawable gridBackgroundActive;
    public static NinePatch vocationBackgroundIdle, vocationBackgroundActive;

    public static Texture spritesTexture;
    public static TextureRegion spriteFrame0, spriteFrame1, spriteFrame2, spriteFrame3;
    public static Texture characterAddButton;

    /**
     * Keyed by language code. Each non-English map starts as a full copy of the English map, with
     * that language's own strings laid over it, so every language carries every English key.
     */
    public static final Map<String, Map<String, String>> translations = new HashMap<>();
    public static Texture flagEnglish,flagIndonesian,flagMalay,flagPortuguese,flagThai,flagPolish,flagSpanish;
    /**
     * The order here sets the cycle used by nextLanguage and the order in which loadLanguages
     * reads files. A code added here also needs a case in getFlagTexture, or it shows the English
     * flag.
     */
    public static final String[] languageCodes = new String[]{"en", "id", "ms", "pt", "th", "pl", "es"};
    /**
     * Each loader stays null until reloadGroups handles the GRAPHICS group. It is replaced with a
     * fresh instance on every later GRAPHICS reload.
     */
    public static TileLoader tileLoader;
    public static ItemSpriteLoader itemLoader;
    public static EffectLoader effectLoader;
    public static IconPackLoader iconLoader;
    public static SubOutfitLoader subOutfitLoader;
    public static OutfitLoader outfitLoader;
    public static MobLoader mobLoader;
    public static LightSourceLoader lightLoader;
    /**
     * Set by loadDictionary only when the dictionary file is found and parses. Otherwise it keeps
     * its previous value, which starts as null.
     */
    public static ShortTable dictionary;
    public static ChunkStore chunkStore;

    public static NinePatch chatBackdrop, goldPlatinumBackdrop;

    public static Texture skillAttackActive,skillAttackIdle,skillDefenseActive,skillDefenseIdle,
    amuletActive,amuletIdle,armorActive,armorIdle,capeEquippedActive,capeEquippedIdle,
    equippedActive,equippedIdle,helmetActive,helmetIdle,legsActive,legsIdle,
    ringActive,ringIdle,shieldActive,shieldIdle,inventoryActive,inventoryIdle,showChatIdle,showChatActive,
    avatarTexture,menuActive,menuIdle,marketplaceActive,marketplaceIdle,contextAttack,contextTalk,
    contextGo,contextDrop,contextLookMagnifier,contextUseEquip,contextTake,triangleMarker;

    /**
     * A 1-pixel-wide white strip as tall as the current font's line, built in initialize. Being
     * white, it takes on whatever tint a widget draws it with.
     */
    public static Drawable blankDrawable;

    public static Texture chatPublicActive, chatPublicIdle,
    chatGlobalActive, chatGlobalIdle,
    chatGuildActive, chatGuildIdle,
    chatPrivateActive, chatPrivateIdle,
    okChatActive, okChatIdle;

    public static Texture passwordHideIdle, passwordHideActive,
    passwordShowIdle, passwordShowActive,
    randomizeIdle, randomizeActive;

    /**
     * Each array is filled row by row from a sprite sheet, so index = row × columns + column. For
     * example, symbolIcons[18] is row 1, column 3 of the 15-column symbol sheet.
     */
    public static com.badlogic.gdx.graphics.g2d.TextureRegion[] skillIcons;
    public static com.badlogic.gdx.graphics.g2d.TextureRegion[] symbolIcons;
    public static com.badlogic.gdx.graphics.g2d.TextureRegion[] statusSymbolIcons;

    public static Texture gotoIndicator;
    /**
     * Regions wrap the whole indicator textures, which initialize switches to Linear filtering.
     */
    public static com.badlogic.gdx.graphics.g2d.TextureRegion gotoIndicatorRegion;
    public static Texture gotoWalkIndicator;
    public static com.badlogic.gdx.graphics.g2d.TextureRegion gotoWalkIndicatorRegion;

    /**
     * The generators are kept for the life of the fonts because createFont builds incremental
     * fonts, which rasterise new glyphs through their generator on demand. dispose frees them only
     * after the fonts.
     */
    public static com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator defaultFontGenerator;
    public static com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator thaiFontGenerator;
    public static com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator laoFontGenerator;
    public static BitmapFont defaultFont;
    public static BitmapFont thaiFont;
    public static BitmapFont laoFont;

    /**
     * True for a drive-letter path followed by a slash or backslash, such as "C:\data" or "D:/x",
     * or for any path starting with "/". "C:" alone, relative paths and null give false.
     */
    static boolean isAbsolutePath(String path) {
        return path != null && (path.matches("^[A-Za-z]:[\\\\/].*") || path.startsWith("/"));
    }

    /**
     * Null and any code outside the seven cases fall back to the English flag. The result is null
     * if initialize has not yet run.
     */
    public static Texture getFlagTexture(String code) 
    {
        if (code == null) return flagEnglish;
        switch (code) {
            case "en": return flagEnglish;
            case "id": return flagIndonesian;
            case "ms": return flagMalay;
            case "pt": return flagPortuguese;
            case "th": return flagThai;
            case "pl": return flagPolish;
            case "es": return flagSpanish;
            default:   return flagEnglish;
        }
    }

    /**
     * Finds current in languageCodes and returns the code after it, wrapping from the last back to
     * the first. "es", at index 6, gives (6 + 1) % 7 = 0, which is "en". A null or unknown code is
     * treated as index 0, so it returns "id".
     */
    public static String nextLanguage(String current) 
    {
        int idx = -1;
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(current)) { idx = i; break; }
        }
        if (idx == -1) idx = 0;
        int next = (idx + 1) % languageCodes.length;
        return languageCodes[next];
    }

    /**
     * Keyed by marker type; initialize registers types 1, 2 and 3. Every entry loops.
     */
    private static final com.badlogic.gdx.utils.IntMap<com.badlogic.gdx.graphics.g2d.Animation<com.badlogic.gdx.graphics.g2d.TextureRegion>> animations = new com.badlogic.gdx.utils.IntMap<>();

    /**
     * Returns null for type 0 or below and for any unregistered type. Otherwise it picks a looping
     * frame from elapsed time. With 0.15 s frames and 4 frames, stateTime 0.7 gives (int)(0.7 /
     * 0.15) = 4, and 4 % 4 = 0, so the first frame is back on screen.
     */
    public static com.badlogic.gdx.graphics.g2d.TextureRegion getAnimationFrame(int type, float stateTime) 
    {
        if (type <= 0) return null;
        com.badlogic.gdx.graphics.g2d.Animation<com.badlogic.gdx.graphics.g2d.TextureRegion> anim = animations.get(type);
        return anim == null ? null : anim.getKeyFrame(stateTime, true);
    }

    /**
     * Takes the first frames cells of the top row of a grid cut into frameW × frameH cells. The
     * texture must therefore be at least frames × frameW wide, or split[0][i] runs out of bounds.
     * The value passed as fps goes into Animation as the per-frame duration in seconds. yUp flips
     * each region vertically.
     */
    private static void registerAnimation(int type, Texture tex, int frameW, int frameH, int frames, float fps, boolean yUp) 
    {
        com.badlogic.gdx.graphics.g2d.TextureRegion[][] split = com.badlogic.gdx.graphics.g2d.TextureRegion.split(tex, frameW, frameH);
        com.badlogic.gdx.graphics.g2d.TextureRegion[] arr = new com.badlogic.gdx.graphics.g2d.TextureRegion[frames];
        for (int i = 0; i < frames; i++) {
            arr[i] = split[0][i];
            if (yUp) arr[i].flip(false, true);
        }
        com.badlogic.gdx.graphics.g2d.Animation<com.badlogic.gdx.graphics.g2d.TextureRegion> anim = new com.badlogic.gdx.graphics.g2d.Animation<>(fps, arr);
        anim.setPlayMode(com.badlogic.gdx.graphics.g2d.Animation.PlayMode.LOOP);
        animations.put(type, anim);
    }

    public static Texture loadingBackground;

    /**
     * Stores settings first so that a rebuild in finishLoading can queue the same assets again.
     * Each path must be enqueued here before initialize asks for it through loadTexture, which
     * only reads already-loaded assets. Loading creates GL textures on the calling thread, so this
     * needs a current GL context.
     */
    public static void queueAssets(Settings settings) 
    {
        Assets.settings = settings;
        assetManager.load("pack1/news_1.png", Texture.class);
        assetManager.load("pack1/npc_can_take_quest_icon.png", Texture.class);
        assetManager.load("pack1/npc_done_quest_icon.png", Texture.class);
        assetManager.load("pack1/npc_incomplete_quest_icon.png", Texture.class);
        assetManager.load("pack1/icons_symbols.png", Texture.class);
        assetManager.load("pack1/statussymbolsicons_125.png", Texture.class);
        assetManager.load("pack1/goto_indicator.png", Texture.class);
        assetManager.load("pack1/goto_walk_indicator.png", Texture.class);
        assetManager.load("pack1/background_playerstatus_125.png", Texture.class);
        assetManager.load("pack1/backdrop_monsterstatus_125.png", Texture.class);
        assetManager.load("pack1/statusbar_grey_125.png", Texture.class);
        assetManager.load("pack1/statusbar_health_125.png", Texture.class);
        assetManager.load("pack1/statusbar_mana_125.png", Texture.class);
        assetManager.load("pack1/statusbar_monster_125.png", Texture.class);
        assetManager.load("pack1/statusbar_xp_125.png", Texture.class);
        assetManager.load("pack1/target_white.png", Texture.class);
        assetManager.load("pack1/target_red.png", Texture.class);
        assetManager.load("pack1/target_cyan.png", Texture.class);
        assetManager.load("pack1/tile_button_ShowChat_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_ShowChat_active_175.png", Texture.class);
        assetManager.load("pack1/goldplatinum_status.png", Texture.class);
        assetManager.load("pack1/backdrop_chat.png", Texture.class);
        assetManager.load("pack1/grid_background_idle.png", Texture.class);
        assetManager.load("pack1/grid_background_active.png", Texture.class);
        assetManager.load("pack1/backdrop_mainmenu.png", Texture.class);
        assetManager.load("pack1/backdrop_header.png", Texture.class);
        assetManager.load("pack1/backdrop_paymentheader.png", Texture.class);
        assetManager.load("pack1/backdrop_header-listbox.png", Texture.class);
        assetManager.load("pack1/textfield_listitem_idle.png", Texture.class);
        assetManager.load("pack1/textfield_listitem_active.png", Texture.class);
        assetManager.load("pack1/textfield_listitem_highlighted_idle.png", Texture.class);
        assetManager.load("pack1/textfield_listitem_highlighted_active.png", Texture.class);
        assetManager.load("pack1/conversation_backdrop.png", Texture.class);
        assetManager.load("pack1/button_back_idle_125.png", Texture.class);
        assetManager.load("pack1/button_back_active_125.png", Texture.class);
        assetManager.load("pack1/tile_button_close_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_close_active_175.png", Texture.class);
        assetManager.load("pack1/backdrop_menuscreen_125.png", Texture.class);
        assetManager.load("pack1/checkbox_active_125.png", Texture.class);
        assetManager.load("pack1/checkbox_idle_125.png", Texture.class);
        assetManager.load("pack1/button_default_idle.png", Texture.class);
        assetManager.load("pack1/button_default_active.png", Texture.class);
        assetManager.load("pack1/button_green_idle.png", Texture.class);
        assetManager.load("pack1/button_green_active.png", Texture.class);
        assetManager.load("pack1/button_delete_idle_125.png", Texture.class);
        assetManager.load("pack1/button_delete_active_125.png", Texture.class);
        assetManager.load("pack1/lock_idleTexture.png", Texture.class);
        assetManager.load("pack1/lock_activeTexture.png", Texture.class);
        assetManager.load("pack1/settings_idle.png", Texture.class);
        assetManager.load("pack1/settings_active.png", Texture.class);
        assetManager.load("pack1/backdrop_smallbox.png", Texture.class);
        assetManager.load("pack1/textfield_usertext_Idle.png", Texture.class);
        assetManager.load("pack1/textfield_usertext_Active.png", Texture.class);
        assetManager.load("pack1/statusbar_loading.png", Texture.class);
        assetManager.load("pack1/statusbar_loading_backdrop.png", Texture.class);
        assetManager.load("pack1/vocation_background_idle.png", Texture.class);
        assetManager.load("pack1/QuestLog.png", Texture.class);
        assetManager.load("pack1/backdrop_button_contextmenu_idle.png", Texture.class);
        assetManager.load("pack1/backdrop_button_contextmenu_active.png", Texture.class);
        assetManager.load("pack1/vocation_background_active.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_attack_175.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_talk_175.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_go_175.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_drop_175.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_lookmagnifier_175.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_useequip_175.png", Texture.class);
        assetManager.load("pack1/tile_button_contextmenu_take_175.png", Texture.class);
        assetManager.load("pack1/indicator_trianglemarker.png", Texture.class);
        assetManager.load("pack1/backdrop_sprites_125.png", Texture.class);
        assetManager.load("pack1/backdrop_interface.png", Texture.class);
        assetManager.load("pack1/Mainmenu_CharacterAdd_125.png", Texture.class);
        assetManager.load("pack1/button_skillAttack_active.png", Texture.class);
        assetManager.load("pack1/button_skillAttack_idle.png", Texture.class);
        assetManager.load("pack1/button_skillDefense_active.png", Texture.class);
        assetManager.load("pack1/button_skillDefense_idle.png", Texture.class);
        assetManager.load("pack1/button_amulet_active_175.png", Texture.class);
        assetManager.load("pack1/button_amulet_idle_175.png", Texture.class);
        assetManager.load("pack1/button_armor_active_175.png", Texture.class);
        assetManager.load("pack1/button_armor_idle_175.png", Texture.class);
        assetManager.load("pack1/button_equipped_active_175.png", Texture.class);
        assetManager.load("pack1/cape_button_equipped_active_175.png", Texture.class);
        assetManager.load("pack1/cape_button_equipped_idle_175.png", Texture.class);
        assetManager.load("pack1/button_equipped_idle_175.png", Texture.class);
        assetManager.load("pack1/button_helmet_active_175.png", Texture.class);
        assetManager.load("pack1/button_helmet_idle_175.png", Texture.class);
        assetManager.load("pack1/button_legs_active_175.png", Texture.class);
        assetManager.load("pack1/button_legs_idle_175.png", Texture.class);
        assetManager.load("pack1/button_ring_active_175.png", Texture.class);
        assetManager.load("pack1/button_ring_idle_175.png", Texture.class);
        assetManager.load("pack1/button_shield_active_175.png", Texture.class);
        assetManager.load("pack1/button_shield_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_inventory_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_inventory_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_menu_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_menu_idle_175.png", Texture.class);
        assetManager.load("pack1/button_marketplace_active.png", Texture.class);
        assetManager.load("pack1/button_marketplace_idle.png", Texture.class);
        assetManager.load("pack1/button_passwordhide_idle_150.png", Texture.class);
        assetManager.load("pack1/button_passwordhide_active_150.png", Texture.class);
        assetManager.load("pack1/button_passwordshow_idle_150.png", Texture.class);
        assetManager.load("pack1/button_passwordshow_active_150.png", Texture.class);
        assetManager.load("pack1/button_randomize_idle_150.png", Texture.class);
        assetManager.load("pack1/button_randomize_active_150.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-public_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-public_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-global_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-global_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-guild_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-guild_idle_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-private_active_175.png", Texture.class);
        assetManager.load("pack1/tile_button_chat-private_idle_175.png", Texture.class);
        assetManager.load("pack1/button_okchat_active_125.png", Texture.class);
        assetManager.load("pack1/button_okchat_idle_125.png", Texture.class);
        assetManager.load("pack1/flags_eng_125.png", Texture.class);
        assetManager.load("pack1/flags_indo_125.png", Texture.class);
        assetManager.load("pack1/flags_malay_125.png", Texture.class);
        assetManager.load("pack1/flags_pt_125.png", Texture.class);
        assetManager.load("pack1/flags_thai_125.png", Texture.class);
        assetManager.load("pack1/flags_pl_125.png", Texture.class);
        assetManager.load("pack1/flags_es_125.png", Texture.class);
        assetManager.load("pack1/skill_icons.png", Texture.class);
        assetManager.load("pack1/loading_bg.png", Texture.class);
        // Blocks until every queued texture is loaded, so initialize can fetch them right after
        // this returns.
        finishLoading();
    }

    /**
     * Waits for the queue. If the manager reports a shutdown or disposed state, it builds a new
     * manager and re-queues everything once. The re-queue calls back into this method, and a
     * second failure of that kind while rebuilding throws instead of recursing again. Any other
     * loading error is rethrown unchanged.
     */
    private static void finishLoading()
    {
        try
        {
            assetManager.finishLoading();
        }
        catch (com.badlogic.gdx.utils.GdxRuntimeException ex)
        {
            // String.valueOf turns a null message into "null". That text matches neither word, so
            // such an exception is rethrown.
            String msg = String.valueOf(ex.getMessage());
            if (!msg.contains("shutdown") && !msg.contains("disposed")) throw ex;
            Gdx.app.log("Assets", "AssetManager was disposed; rebuilding it and reloading");
            if (rebuilding) throw new com.badlogic.gdx.utils.GdxRuntimeException("AssetManager still unusable after rebuild");
            rebuilding = true;
            try
            {
                assetManager = createAssetManager();
                // Groups built against the old manager are forgotten, so the next reloadGroups
                // reconstructs their loaders on the new one.
                loadedGroups.clear();
                queueAssets(settings);
            }
            finally
            {
                // Reset in finally so that a rebuild which throws does not leave the guard set and
                // block every later recovery.
                rebuilding = false;
            }
        }
    }

    /**
     * True only while finishLoading is re-queuing on a fresh manager. It stops that nested load
     * from starting another rebuild.
     */
    private static boolean rebuilding = false;

    /**
     * Captured by queueAssets solely so a manager rebuild can call queueAssets again with the same
     * value.
     */
    private static Settings settings;

    /**
     * Regions cut from an atlas texture owned by the AssetManager. dispose only drops these
     * references and leaves the texture to the manager.
     */
    private static TextureRegion dpadFace;
    private static TextureRegion dpadFaceSecond;
    /**
     * Set before the GL query runs, so readGlLimits queries at most once per run even if that
     * query fails.
     */
    private static boolean glInfoLogged = false;
    /**
     * Volatile so that a thread other than the one calling readGlLimits sees the finished string.
     */
    private static volatile String glInfo = null;

    /**
     * Requires queueAssets to have finished, because each loadTexture call reads a texture already
     * in the manager. On a second call, the animations, icon arrays and NinePatch fields are
     * simply rebuilt. The skill-icon textures are freed and recreated.
     */
    public static void initialize(Settings settings) 
    {
        // Fonts must come first. setLanguage returns early while defaultFont is null, and
        // blankDrawable below reads currentFont.
        loadFonts();
        setLanguage(settings != null ? settings.getLanguage() : null);
        Texture canTake = loadTexture("pack1/npc_can_take_quest_icon.png");
        canTake.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
        canTake.setWrap(com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge, com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge);
        // Marker types 1, 2 and 3 are the keys getAnimationFrame looks up. Each sheet supplies
        // four 32×32 frames from its top row, so it must be at least 128 pixels wide. Nearest
        // filtering and clamping are set here because registerAnimation only cuts regions.
        registerAnimation(1, canTake, 32, 32, 4, 0.15f, true);
        Texture done = loadTexture("pack1/npc_done_quest_icon.png");
        done.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
        done.setWrap(com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge, com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge);
        registerAnimation(2, done, 32, 32, 4, 0.15f, true);
        Texture inc = loadTexture("pack1/npc_incomplete_quest_icon.png");
        inc.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
        inc.setWrap(com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge, com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge);
        registerAnimation(3, inc, 32, 32, 4, 0.15f, true);

        Texture symbolsTex = loadTexture("pack1/icons_symbols.png");
        // The filter is changed after loadTexture, which always sets Linear; reversing these two
        // steps would leave the icons smoothed.
        symbolsTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        symbolsTex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // The 23-pixel grid needs a sheet at least 345 × 46 pixels (15 × 23 by 2 × 23) to fill all
        // 30 slots. A smaller sheet makes symbolGrid[row][col] throw.
        TextureRegion[][] symbolGrid = TextureRegion.split(symbolsTex, 23, 23);
        symbolIcons = new TextureRegion[30];
        int symbolIndex = 0;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 15; col++) {
                TextureRegion region = symbolGrid[row][col];
                // Shrinks each cell's UVs by a twentieth of a texel. On a 345-pixel-wide sheet
                // that is 0.05 / 345 ≈ 0.000145 in U, which keeps sampling off the neighbouring
                // cell's edge.
                insetRegion(region, 0.05f);
                symbolIcons[symbolIndex++] = region;
            }
        }

        Texture statusSymbolsTex = loadTexture("pack1/statussymbolsicons_125.png");
        statusSymbolsTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        statusSymbolsTex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // Three rows of fifteen 23-pixel cells need a sheet at least 345 × 69 pixels for the 45
        // slots.
        TextureRegion[][] statusGrid = TextureRegion.split(statusSymbolsTex, 23, 23);
        statusSymbolIcons = new TextureRegion[45];
        int statusIndex = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 15; col++) {
                TextureRegion region = statusGrid[row][col];
                insetRegion(region, 0.05f);
                statusSymbolIcons[statusIndex++] = region;
            }
        }

        Texture skillIconsTex = loadTexture("pack1/skill_icons.png");
        skillIconsTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        skillIconsTex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // Six rows of eight 32-pixel cells need a sheet at least 256 × 192 pixels to fill the
        // 48-entry skillIcons array.
        TextureRegion[][] skillGrid = TextureRegion.split(skillIconsTex, 32, 32);
        skillIcons = new TextureRegion[48];
        int skillIndex = 0;
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 8; col++) {
                TextureRegion region = skillGrid[row][col];
                insetRegion(region, 0.05f);
                skillIcons[skillIndex++] = region;
            }
        }

        // Keys are kept as strings and parsed with Integer.parseInt when each entry is stored.
        String[][] skillIconFiles = {
            {"1", "skillicon_warriors_vigor.png"},
            {"2", "skillicon_bloodlust.png"},
            {"3", "skillicon_juggernaut.png"},
            {"4", "skillicon_toughness.png"},
            {"5", "skillicon_titans_body.png"},
            {"6", "skillicon_colossus.png"},
            {"7", "skillicon_focus.png"},
            {"8", "skillicon_arcane_intellect.png"},
            {"9", "skillicon_archon.png"},
            {"10", "skillicon_mana_barrier.png"},
            {"11", "skillicon_runic_skin.png"},
            {"12", "skillicon_archmage.png"}
        };
        // Keys 1–12 map to optional standalone files. A missing file, or any exception, simply
        // leaves that key absent. These textures are created directly, so the AssetManager does
        // not own them; the previous ones are freed here and in dispose.
        for (TextureRegion icon : skillIconMap.values()) disposeSafely(icon.getTexture());
        // Clearing after freeing means a file that has since disappeared leaves no stale entry
        // behind.
        skillIconMap.clear();
        for (String[] entry : skillIconFiles) 
        {
            try 
            {
                FileHandle file = Gdx.files.internal("pack1/" + entry[1]);
                if (file.exists()) 
                {
                    // Loaded directly from the internal file rather than through the AssetManager.
                    // Only the filter is set; the wrap mode stays at the Texture default.
                    Texture tex = new Texture(file);
                    tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    skillIconMap.put(Integer.parseInt(entry[0]), new TextureRegion(tex));
                }
            } catch (Exception e) {}
        }

        // Each loadTexture call also switches the shared texture to Linear filtering. Fetching the
        // same path again elsewhere would undo any Nearest setting made on it.
        playerStatusBackground = loadTexture("pack1/background_playerstatus_125.png");
        monsterStatusBackdrop = loadTexture("pack1/backdrop_monsterstatus_125.png");
        greyStatusBar = loadTexture("pack1/statusbar_grey_125.png");
        healthStatusBar = loadTexture("pack1/statusbar_health_125.png");
        manaStatusBar = loadTexture("pack1/statusbar_mana_125.png");
        monsterStatusBar = loadTexture("pack1/statusbar_monster_125.png");
        xpStatusBar = loadTexture("pack1/statusbar_xp_125.png");

        gotoIndicator = loadTexture("pack1/goto_indicator.png");
        gotoIndicator.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gotoIndicatorRegion = new TextureRegion(gotoIndicator);
        gotoWalkIndicator = loadTexture("pack1/goto_walk_indicator.png");
        gotoWalkIndicator.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gotoWalkIndicatorRegion = new TextureRegion(gotoWalkIndicator);

        // With 2-pixel caps, a bar drawn 100 pixels wide keeps 2 pixels at each end and stretches
        // the middle 96 pixels.
        greyStatusBarPatch = new NinePatch(greyStatusBar, 2, 2, 0, 0);
        healthStatusBarPatch = new NinePatch(healthStatusBar, 2, 2, 0, 0);
        manaStatusBarPatch = new NinePatch(manaStatusBar, 2, 2, 0, 0);
        monsterStatusBarPatch = new NinePatch(monsterStatusBar, 2, 2, 0, 0);
        xpStatusBarPatch = new NinePatch(xpStatusBar, 2, 2, 0, 0);

        // Arguments run left, right, top, bottom. Here 8-pixel borders on every side stay fixed
        // while the centre stretches.
        chatBackdrop = loadNinePatch("pack1/backdrop_chat.png", 8, 8, 8, 8);
        goldPlatinumBackdrop = loadNinePatch("pack1/goldplatinum_status.png", 8, 8, 8, 8);

        skillAttackActive = loadTexture("pack1/button_skillAttack_active.png");
        skillAttackIdle = loadTexture("pack1/button_skillAttack_idle.png");
        skillDefenseActive = loadTexture("pack1/button_skillDefense_active.png");
        skillDefenseIdle = loadTexture("pack1/button_skillDefense_idle.png");

        showChatIdle = loadTexture("pack1/tile_button_ShowChat_idle_175.png");
        showChatActive = loadTexture("pack1/tile_button_ShowChat_active_175.png");
        amuletActive = loadTexture("pack1/button_amulet_active_175.png");
        amuletIdle = loadTexture("pack1/button_amulet_idle_175.png");
        armorActive = loadTexture("pack1/button_armor_active_175.png");
        armorIdle = loadTexture("pack1/button_armor_idle_175.png");

        capeEquippedActive = loadTexture("pack1/cape_button_equipped_active_175.png");
        capeEquippedIdle = loadTexture("pack1/cape_button_equipped_idle_175.png");

        equippedActive = loadTexture("pack1/button_equipped_active_175.png");
        equippedIdle = loadTexture("pack1/button_equipped_idle_175.png");
        helmetActive = loadTexture("pack1/button_helmet_active_175.png");
        helmetIdle = loadTexture("pack1/button_helmet_idle_175.png");
        legsActive = loadTexture("pack1/button_legs_active_175.png");
        legsIdle = loadTexture("pack1/button_legs_idle_175.png");
        ringActive = loadTexture("pack1/button_ring_active_175.png");
        ringIdle = loadTexture("pack1/button_ring_idle_175.png");
        shieldActive = loadTexture("pack1/button_shield_active_175.png");
        shieldIdle = loadTexture("pack1/button_shield_idle_175.png");
        inventoryActive = loadTexture("pack1/tile_button_inventory_active_175.png");
        inventoryIdle = loadTexture("pack1/tile_button_inventory_idle_175.png");
        menuActive = loadTexture("pack1/tile_button_menu_active_175.png");
        menuIdle = loadTexture("pack1/tile_button_menu_idle_175.png");
        marketplaceActive = loadTexture("pack1/button_marketplace_active.png");
        marketplaceIdle = loadTexture("pack1/button_marketplace_idle.png");
        loadingBackground = loadTexture("pack1/loading_bg.png");
        contextAttack = loadTexture("pack1/tile_button_contextmenu_attack_175.png");
        contextTalk = loadTexture("pack1/tile_button_contextmenu_talk_175.png");
        contextGo = loadTexture("pack1/tile_button_contextmenu_go_175.png");
        contextDrop = loadTexture("pack1/tile_button_contextmenu_drop_175.png");
        contextLookMagnifier = loadTexture("pack1/tile_button_contextmenu_lookmagnifier_175.png");
        contextUseEquip = loadTexture("pack1/tile_button_contextmenu_useequip_175.png");
        contextTake = loadTexture("pack1/tile_button_contextmenu_take_175.png");
        triangleMarker = loadTexture("pack1/indicator_trianglemarker.png");

        chatPublicActive = loadTexture("pack1/tile_button_chat-public_active_175.png");
        chatPublicIdle = loadTexture("pack1/tile_button_chat-public_idle_175.png");
        chatGlobalActive = loadTexture("pack1/tile_button_chat-global_active_175.png");
        chatGlobalIdle = loadTexture("pack1/tile_button_chat-global_idle_175.png");
        chatGuildActive = loadTexture("pack1/tile_button_chat-guild_active_175.png");
        chatGuildIdle = loadTexture("pack1/tile_button_chat-guild_idle_175.png");
        chatPrivateActive = loadTexture("pack1/tile_button_chat-private_active_175.png");
        chatPrivateIdle = loadTexture("pack1/tile_button_chat-private_idle_175.png");
        okChatActive = loadTexture("pack1/button_okchat_active_125.png");
        okChatIdle = loadTexture("pack1/button_okchat_idle_125.png");

        passwordHideIdle = loadTexture("pack1/button_passwordhide_idle_150.png");
        passwordHideActive = loadTexture("pack1/button_passwordhide_active_150.png");
        passwordShowIdle = loadTexture("pack1/button_passwordshow_idle_150.png");
        passwordShowActive = loadTexture("pack1/button_passwordshow_active_150.png");
        randomizeIdle = loadTexture("pack1/button_randomize_idle_150.png");
        randomizeActive = loadTexture("pack1/button_randomize_active_150.png");

        // Clamped so the stretched PatchDrawable does not pull colour from the opposite edge of
        // the texture at its borders.
        Texture gridIdleTex = loadTexture("pack1/grid_background_idle.png");
        gridIdleTex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        gridBackgroundIdle = new PatchDrawable(gridIdleTex, 5, 5, 5, 5);

        Texture gridActiveTex = loadTexture("pack1/grid_background_active.png");
        gridActiveTex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        gridBackgroundActive = new PatchDrawable(gridActiveTex, 5, 5, 5, 5);

        Texture rawInterfaceBackdrop = loadTexture("pack1/backdrop_interface.png");
        rawInterfaceBackdrop.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        interfaceBackdrop = new PatchDrawable(rawInterfaceBackdrop, 8, 8, 8, 8);
        newsTexture = loadTexture("pack1/news_1.png");
        menuBackdrop = loadTexture("pack1/backdrop_menuscreen_125.png");
        // The borders vary per texture. headerBackdrop fixes 32 pixels left and right but 16 top
        // and bottom, and paymentHeaderBackdrop uses 32, 16, 20, 16 in left, right, top, bottom
        // order.
        questLogBackdrop = loadNinePatch("pack1/QuestLog.png", 16, 16, 16, 16);
        mainMenuBackdrop = loadNinePatch("pack1/backdrop_mainmenu.png", 16, 16, 16, 16);
        headerBackdrop = loadNinePatch("pack1/backdrop_header.png", 32, 32, 16, 16);
        paymentHeaderBackdrop = loadNinePatch("pack1/backdrop_paymentheader.png", 32, 16, 20, 16);
        listboxHeaderBackdrop = loadNinePatch("pack1/backdrop_header-listbox.png", 16, 16, 8, 8);
        listItemIdle = loadNinePatch("pack1/textfield_listitem_idle.png", 16, 16, 8, 8);
        conversationBackdrop = loadNinePatch("pack1/conversation_backdrop.png", 8, 8, 8, 8);
        listItemActive = loadNinePatch("pack1/textfield_listitem_active.png", 16, 16, 8, 8);
        listItemHighlightedIdle = loadNinePatch("pack1/textfield_listitem_highlighted_idle.png", 16, 16, 8, 8);
        listItemHighlightedActive = loadNinePatch("pack1/textfield_listitem_highlighted_active.png", 16, 16, 8, 8);
        defaultButtonIdle = loadNinePatch("pack1/button_default_idle.png", 16, 16, 16, 16);
        defaultButtonActive = loadNinePatch("pack1/button_default_active.png", 16, 16, 16, 16);
        greenButtonIdle = loadNinePatch("pack1/button_green_idle.png", 16, 16, 16, 16);
        greenButtonActive = loadNinePatch("pack1/button_green_active.png", 16, 16, 16, 16);
        vocationBackgroundIdle = loadNinePatch("pack1/vocation_background_idle.png", 16, 16, 16, 16);
        vocationBackgroundActive = loadNinePatch("pack1/vocation_background_active.png", 16, 16, 16, 16);
        backButtonIdle = loadTexture("pack1/button_back_idle_125.png");
        backButtonActive = loadTexture("pack1/button_back_active_125.png");
        closeButtonIdle = loadTexture("pack1/tile_button_close_idle_175.png");
        closeButtonActive = loadTexture("pack1/tile_button_close_active_175.png");
        lockIdle = loadTexture("pack1/lock_idleTexture.png");
        lockActive = loadTexture("pack1/lock_activeTexture.png");
        checkboxActive = loadTexture("pack1/checkbox_active_125.png");
        checkboxIdle = loadTexture("pack1/checkbox_idle_125.png");
        deleteButtonIdle = loadTexture("pack1/button_delete_idle_125.png");
        deleteButtonActive = loadTexture("pack1/button_delete_active_125.png");
        settingsIdle = loadTexture("pack1/settings_idle.png");
        settingsActive = loadTexture("pack1/settings_active.png");

        contextMenuBackdrop = loadNinePatch("pack1/backdrop_button_contextmenu_idle.png", 8, 8, 8, 8);
        smallBoxBackdrop = loadNinePatch("pack1/backdrop_smallbox.png", 8, 8, 8, 8);
        // Unequal borders match each bar image as drawn: 10 left, 7 right, 8 top and 10 bottom for
        // the fill, and 1, 10, 10, 10 for its backdrop.
        loadingBar = loadNinePatch("pack1/statusbar_loading.png", 10, 7, 8, 10);
        loadingBarBackdrop = loadNinePatch("pack1/statusbar_loading_backdrop.png", 1, 10, 10, 10);
        userTextIdle = loadNinePatch("pack1/textfield_usertext_Idle.png", 8, 8, 8, 8);
        userTextActive = loadNinePatch("pack1/textfield_usertext_Active.png", 8, 8, 8, 8);
        targetWhite = loadNinePatch("pack1/target_white.png", 8, 8, 8, 8);
        targetRed = loadNinePatch("pack1/target_red.png", 8, 8, 8, 8);
        targetCyan = loadNinePatch("pack1/target_cyan.png", 8, 8, 8, 8);
        spritesTexture = loadTexture("pack1/backdrop_sprites_125.png");
        // Four 118-pixel frames side by side at x = 0, 118, 236 and 354, so the sheet must be at
        // least 472 pixels wide and 118 high.
        spriteFrame0 = createRegion(spritesTexture, 0, 0, 118, 118);
        spriteFrame1 = createRegion(spritesTexture, 118, 0, 118, 118);
        spriteFrame2 = createRegion(spritesTexture, 236, 0, 118, 118);
        spriteFrame3 = createRegion(spritesTexture, 354, 0, 118, 118);
        characterAddButton = loadTexture("pack1/Mainmenu_CharacterAdd_125.png");

        flagEnglish = loadTexture("pack1/flags_eng_125.png");
        flagIndonesian = loadTexture("pack1/flags_indo_125.png");
        flagMalay = loadTexture("pack1/flags_malay_125.png");
        flagPortuguese = loadTexture("pack1/flags_pt_125.png");
        flagThai = loadTexture("pack1/flags_thai_125.png");
        flagSpanish = loadTexture("pack1/flags_es_125.png");
        flagPolish = loadTexture("pack1/flags_pl_125.png");

        // The line height is rounded to whole pixels; a line height of 18.6 gives a 1 × 19 strip.
        int blankSize = Math.round(currentFont.getLineHeight());
        com.badlogic.gdx.graphics.Pixmap blankPx = new com.badlogic.gdx.graphics.Pixmap(1, blankSize, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
        blankPx.setColor(1, 1, 1, 1);
        blankPx.fill();
        // The Texture keeps its own uploaded copy of the pixels, so the Pixmap can be freed right
        // after. The texture itself is not owned by the AssetManager.
        Texture blankTex = new Texture(blankPx);
        blankPx.dispose();
        blankDrawable = new TextureRegionDrawable(new TextureRegion(blankTex));

        // Translations, sound and the dictionary load last, after every texture lookup has
        // succeeded. Sound reads from the local-storage pack5 folder.
        loadLanguages();
        String localDir = Gdx.files.getLocalStoragePath() + "DORVABEX/pack5/";
        SoundManager.initialize(localDir);
        // Without settings, SoundManager keeps whatever volumes it starts with.
        if (settings != null) {
            SoundManager.setSoundVolume(settings.getSfxVolume());
            SoundManager.setMusicVolume(settings.getAmbientVolume());
        }
        loadDictionary();
    }

    /**
     * Records which groups reloadGroups has already handled. unloadGroups, clearCacheFiles and a
     * manager rebuild remove entries, so the next reloadGroups handles those groups again.
     */
    private static final Set<AssetGroup> loadedGroups = new HashSet<>();

    /**
     * Only forgets the groups so a later reloadGroups rebuilds them. Nothing is freed here, and
     * the existing loaders stay in their fields until replaced.
     */
    public static void unloadGroups(AssetGroup[] groups) 
    {
        for (AssetGroup group : groups) {
            loadedGroups.remove(group);
        }
    }

    /**
     * For each group not yet recorded, this rebuilds that group's content and then records it.
     * Repeated calls with the same groups do nothing until those groups are unloaded. It also
     * makes sure the local data folder exists and that GL limits have been read once.
     */
    public static void reloadGroups(AssetGroup[] groups, Settings settings) 
    {
        AssetManager manager = getAssetManager();
        // Runs before the loaders are built so maxTextureSize is filled in by the time they work.
        // After the first call it returns at once.
        readGlLimits();
        FileHandle dataHandle = Gdx.files.local("DORVABEX");
        // Created up front so the absolute path below refers to a real folder even on first
        // launch.
        dataHandle.mkdirs();
        String dataDir = dataHandle.file().getAbsolutePath();
        // On Android, a missing or empty pack10 folder makes the loaders receive an empty
        // directory string instead of the local DORVABEX path.
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            FileHandle pack10 = Gdx.files.local("DORVABEX/pack10");
            if (!pack10.exists() || pack10.list().length == 0) {
                dataDir = "";
            }
        }
        for (AssetGroup group : groups) 
        {
            // Skipping recorded groups makes duplicate entries in groups harmless: the first
            // occurrence is handled, and every later one finds it recorded.
            if (!loadedGroups.contains(group)) 
            {
                switch (group) 
                {
                    case GRAPHICS: 
                        // Each loader has its own try, so one failure is logged and the rest still
                        // run. If a constructor throws, the field keeps its old loader. If the
                        // load call throws, the new, partly loaded instance stays assigned.
                        try { iconLoader = new IconPackLoader(manager, dataDir); iconLoader.load(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "IconLoader falhou", t); }
                        try { effectLoader = new EffectLoader(manager, dataDir); effectLoader.loadEffects(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "EffectLoader falhou", t); }
                        try { lightLoader = new LightSourceLoader(manager, dataDir); lightLoader.load(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "LightLoader falhou", t); }
                        try { tileLoader = new TileLoader(manager, dataDir); tileLoader.loadTileSprites(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "TileLoader falhou", t); }
                        try { itemLoader = new ItemSpriteLoader(manager, dataDir); itemLoader.load(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "ItemLoader falhou", t); }
                        // A null settings makes getTileSize throw here. That error is caught and
                        // logged like any other loader failure, and the mob and outfit loaders are
                        // then left unbuilt.
                        try { mobLoader = new MobLoader(manager, dataDir, settings.getTileSize()); mobLoader.loadAll(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "MobLoader falhou", t); }
                        try { subOutfitLoader = new SubOutfitLoader(manager, dataDir); subOutfitLoader.load(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "SubOutfitLoader falhou", t); }
                        try { outfitLoader = new OutfitLoader(manager, dataDir, settings.getTileSize(), settings.getTileSize()); outfitLoader.load(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "OutfitLoader falhou", t); }
                        break;

                    case MAP: 
                        try { loadClientMap(settings); } catch (Throwable t) { Gdx.app.error("Assets.reload", "loadClientMap falhou", t); }
                        break;

                    case LANGUAGE: 
                        // Clearing first means a failed parse leaves an empty translations map
                        // rather than a mix of old and new entries. translate then returns keys
                        // unchanged.
                        try { translations.clear(); loadLanguages(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "loadLanguage falhou", t); }
                        break;

                    case DICTIONARY: 
                        try { loadDictionary(); } catch (Throwable t) { Gdx.app.error("Assets.reload", "loadDictionary falhou", t); }
                        break;

                    // Sound is torn down before it is re-created from pack5. Unlike initialize,
                    // this path uses settings without a null check, so a null value is caught and
                    // logged.
                    case SOUND:
                        try {
                            String pack5Dir = Gdx.files.getLocalStoragePath() + "DORVABEX/pack5/";
                            SoundManager.dispose();
                            SoundManager.initialize(pack5Dir);
                            SoundManager.setSoundVolume(settings.getSfxVolume());
                            SoundManager.setMusicVolume(settings.getAmbientVolume());
                        } catch (Throwable t) {
                            Gdx.app.error("Assets.reload", "Audio reload falhou", t);
                        }
                        break;
                }
                // Recorded even when every step above failed and was only logged, so a failing
                // group is not retried until it is unloaded or the cache is cleared.
                loadedGroups.add(group);
            }
        }
    }

    /**
     * Passes the id straight to SoundManager, which must have been set up by initialize or a SOUND
     * reload.
     */
    public static void playSound(int audioId) 
    {
        SoundManager.playSound(audioId);
    }

    /**
     * Each call builds a fresh AvatarRenderer from settings, passes all ids and colour values to
     * it, and keeps the texture it returns.
     */
    public static void buildAvatarTexture(Settings settings, int effectId, int spriteId, int overlayId, int layerAId, int layerBId, int fallbackId, 
                                    int c1, int c2, int c3, int c4, int tint) 
    {
        // avatarTexture belongs to this class: the previous one is released before a new one replaces
        // it.
        if (avatarTexture != null) avatarTexture.dispose();
        AvatarRenderer avatarRenderer = new AvatarRenderer(settings);
        avatarRenderer.setParameters(effectId, spriteId, overlayId, layerAId, layerBId, fallbackId, c1, c2, c3, c4, tint);
        avatarTexture = avatarRenderer.createTexture();
    }

    /**
     * Falls back to the key itself when the language has no map or the key is missing from it.
     * Because each non-English map already holds every English entry, translate("pt", k) for a k
     * that exists only in English returns the English text. Only keys missing from English come
     * back unchanged. A null language also returns the key.
     */
    public static String translate(String language, String key) 
    {
        Map<String, String> langMap = translations.get(language);
        if (langMap != null && langMap.containsKey(key)) {
            return langMap.get(key);
        }
        return key;
    }

    /**
     * English is parsed first because it is the base for every other language. If the English file
     * is missing, every language holds only its own strings.
     */
    private static void loadLanguages() 
    {
        translations.clear();
        XmlReader reader = new XmlReader();
        Map<String, String> enMap = parseLanguage(reader, "en");
        translations.put("en", enMap);

        for (String code : languageCodes) 
        {
            if (code.equals("en")) continue;
            // Copy, then overlay. If English maps "ok" to "OK" and the Polish file has no "ok",
            // the Polish map still maps "ok" to "OK". A Polish entry with the same id replaces the
            // English one.
            Map<String, String> langMap = new HashMap<>(enMap);
            Map<String, String> overrideMap = parseLanguage(reader, code);
            langMap.putAll(overrideMap);
            translations.put(code, langMap);
        }
    }

    /**
     * Looks first under the local-storage DORVABEX folder, so a downloaded file there overrides
     * the copy bundled with the app. It falls back to the internal asset and returns an empty map
     * if neither exists.
     */
    private static Map<String, String> parseLanguage(XmlReader reader, String code) 
    {
        Map<String, String> map = new HashMap<>();
        String relPath = "lang/" + code + "/dorvabex_lang_" + code + ".xml";
        String baseDir = Gdx.files.getLocalStoragePath() + "DORVABEX/";

        FileHandle file = Gdx.files.absolute(baseDir + relPath);
        if (!file.exists()) {
            file = Gdx.files.internal(relPath);
        }

        if (!file.exists()) {
            Gdx.app.error("Assets", "Arquivo de idioma nao encontrado: " + relPath);
            return map;
        }

        try {
            // Reads root, then its "file" child, then "body", then every "trans-unit" element. A
            // missing "file" or "body" element yields an empty map.
            XmlReader.Element root = reader.parse(file);
            XmlReader.Element fileElement = root.getChildByName("file");
            if (fileElement == null) return map;

            XmlReader.Element body = fileElement.getChildByName("body");
            if (body == null) return map;

            Array<XmlReader.Element> units = body.getChildrenByName("trans-unit");
            for (XmlReader.Element unit : units) 
            {
                // XmlReader's getAttribute throws when the attribute is absent. A trans-unit
                // without an id ends parsing at that point, and the catch below keeps only the
                // units read before it.
                String id = unit.getAttribute("id");
                XmlReader.Element source = unit.getChildByName("source");
                if (id != null && source != null) {
                    // A source element with no text is stored as an empty string rather than
                    // skipped, so translate returns "" for that id instead of the key.
                    map.put(id, source.getText() != null ? source.getText().trim() : "");
                }
            }
        } catch (Exception ex) {
        }
        return map;
    }

    /**
     * Same lookup order as parseLanguage: the local pack3 copy first, then the bundled one.
     */
    private static void loadDictionary() 
    {
        String baseDir = Gdx.files.getLocalStoragePath() + "DORVABEX/pack3/";
        String filename = "dictionary040.cli";
        FileHandle file = Gdx.files.absolute(baseDir + filename);
        if (!file.exists()) {
            file = Gdx.files.internal("pack3/" + filename);
        }
        // With no file, dictionary keeps its previous value, so a reload cannot clear a table that
        // was already loaded. An IOException below does the same.
        if (!file.exists()) return;
        try {
            byte[] data = file.readBytes();
            dictionary = new ShortTable(data);
        } catch (IOException e) {
        }
    }

    public static void loadClientMap(Settings settings) 
    {
    }

    /**
     * Creates the three fonts and their generators once. Later calls only reset the current fonts
     * to the default one, leaving the choice made by setLanguage undone.
     */
    public static void loadFonts() 
    {
        // All three fonts must already exist for this shortcut. If any one is null, all three
        // generators and fonts are created anew.
        if (defaultFont != null && thaiFont != null && laoFont != null) {
            currentFont = defaultFont;
            currentLabelFont = defaultFont;
            return;
        }
        int fontSize;
        com.badlogic.gdx.graphics.Texture.TextureFilter filter;
        if (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS) {
            // Mobile sizes scale with screen density, then the cast truncates: density 3.0 gives
            // 24, density 2.625 gives 21, and density 1.0 gives 8.
            fontSize = (int) (16f * Gdx.graphics.getDensity() * 0.5f);
            filter = com.badlogic.gdx.graphics.Texture.TextureFilter.Linear;
        } else {
            fontSize = 16;
            // The desktop build uses a fixed 16-pixel size with Nearest filtering, which keeps
            // glyph pixels sharp at that size.
            filter = com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest;
        }

        defaultFontGenerator = new com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_default.ttf"));
        defaultFont = createFont(defaultFontGenerator, fontSize, filter);

        thaiFontGenerator = new com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_thai.ttf"));
        thaiFont = createFont(thaiFontGenerator, fontSize, filter);

        laoFontGenerator = new com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_lao.ttf"));
        laoFont = createFont(laoFontGenerator, fontSize, filter);

        currentFont = defaultFont;
        currentLabelFont = defaultFont;
    }

    /**
     * Trims and lowercases the input, so " TH " selects the Thai font. "lo" selects the Lao font,
     * and anything else, including null, selects the default font. It does nothing until loadFonts
     * has created the default font, and Skin is refreshed on every other call.
     */
    public static void setLanguage(String lang) 
    {
        if (defaultFont == null) return;
        String l = lang == null ? "" : lang.trim().toLowerCase();
        if (l.equals("th") && thaiFont != null) {
            currentFont = thaiFont;
            currentLabelFont = thaiFont;
        } else if (l.equals("lo") && laoFont != null) {
            currentFont = laoFont;
            currentLabelFont = laoFont;
        } else {
            currentFont = defaultFont;
            currentLabelFont = defaultFont;
        }
        Skin.refreshFonts();
    }

    /**
     * Incremental fonts render glyphs only when a string first needs them, which suits large
     * scripts. It is also why the generator must outlive the font it returns.
     */
    private static BitmapFont createFont(com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator gen, int size,
            Texture.TextureFilter filter) {
        com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter param =
                new com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter();
        param.size = size;
        param.incremental = true;
        param.hinting = com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.Hinting.Full;
        param.minFilter = filter;
        param.magFilter = filter;
        return gen.generateFont(param);
    }

    /**
     * Chooses a font from the characters in the text rather than from the selected language. Null
     * or empty text, and text with no Thai or Lao character, get defaultFont, or currentFont while
     * defaultFont is null.
     */
    public static BitmapFont getFontForText(String text) 
    {
        if (text == null || text.isEmpty()) return defaultFont != null ? defaultFont : currentFont;
        boolean hasThai = false;
        boolean hasLao = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Checks the Unicode Thai block U+0E00–U+0E7F and the Lao block U+0E80–U+0EFF,
            // stopping at the first match. In mixed text the first such character decides. If that
            // script's font is missing, the text falls through to the default font.
            if (c >= 0x0E00 && c <= 0x0E7F) { hasThai = true; break; }
            if (c >= 0x0E80 && c <= 0x0EFF) { hasLao = true; break; }
        }
        if (hasThai && thaiFont != null) return thaiFont;
        if (hasLao && laoFont != null) return laoFont;
        return defaultFont != null ? defaultFont : currentFont;
    }

    /**
     * Switches the label's font to suit the new text before setting it. A null label is ignored,
     * and null text is shown as empty.
     */
    public static void setLabelText(com.badlogic.gdx.scenes.scene2d.ui.Label label, String text) 
    {
        if (label == null) return;
        BitmapFont desired = getFontForText(text);
        com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle style = label.getStyle();
        // Copies the style before changing the font because LabelStyle objects are often shared.
        // Editing the shared one would change every other label using it.
        if (style != null && style.font != desired) {
            com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle newStyle =
                    new com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle(style);
            newStyle.font = desired;
            label.setStyle(newStyle);
        }
        label.setText(text == null ? "" : text);
    }

    /**
     * Deletes everything under the local DORVABEX folder except map, pack5 and settings.xml. It then
     * marks every group unloaded so that the next reloadGroups rebuilds it.
     */
    public static void clearCacheFiles() 
    {
        String dirPath = Gdx.files.getLocalStoragePath() + "DORVABEX";
        FileHandle file = Gdx.files.absolute(dirPath);
        if (!file.exists() || !file.isDirectory()) return;
        for (FileHandle child : file.list()) 
        {
            String name = child.name();
            // Names are compared exactly and case-sensitively, and only direct children of the
            // folder are checked. The delete result is not checked.
            if ("map".equals(name) || "pack5".equals(name) || "settings.xml".equals(name)) continue;
            boolean removed = child.isDirectory() ? child.deleteDirectory() : child.delete();
        }
        loadedGroups.clear();
    }

    /**
     * Frees what this class created itself, then the manager and every texture it loaded. The
     * assetManager field is not cleared. A later queueAssets reaches the same manager, and
     * finishLoading rebuilds it if the error message mentions shutdown or disposal.
     */
    public static void dispose() 
    {
        disposeSafely(avatarTexture);
        avatarTexture = null;
        for (TextureRegion icon : skillIconMap.values()) disposeSafely(icon.getTexture());
        skillIconMap.clear();
        // The d-pad faces are cut from a texture the manager frees below.
        dpadFace = null;
        dpadFaceSecond = null;
        // Skin goes before the fonts, since its styles refer to them.
        Skin.dispose();
        disposeSafely(currentFont);
        currentFont = null;
        disposeSafely(defaultFont);
        defaultFont = null;
        disposeSafely(thaiFont);
        thaiFont = null;
        disposeSafely(laoFont);
        laoFont = null;
        disposeSafely(defaultFontGenerator);
        defaultFontGenerator = null;
        disposeSafely(thaiFontGenerator);
        thaiFontGenerator = null;
        disposeSafely(laoFontGenerator);
        laoFontGenerator = null;
        disposeSafely(assetManager);
    }

    /**
     * Skips null and catches anything thrown, so one failing resource does not stop dispose from
     * freeing the rest. The failure is only printed.
     */
    private static void disposeSafely(com.badlogic.gdx.utils.Disposable disposable) {
        if (disposable == null) return;
        try {
            disposable.dispose();
        } catch (Throwable t) {
            System.out.println("[Assets] dispose skipped for " + disposable.getClass().getSimpleName()
                    + ": " + t.getMessage());
        }
    }

    /**
     * The path must have been queued and loaded, since AssetManager.get throws for an asset it has
     * not loaded. The filter is set to Linear on every call, and callers that need Nearest set it
     * afterwards.
     */
    private static Texture loadTexture(String assetPath) 
    {
        Texture texture = assetManager.get(assetPath, Texture.class);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return texture;
    }

    /**
     * The order of left, right, top, bottom follows the NinePatch constructor. Each value is a
     * fixed border width in pixels.
     */
    private static NinePatch loadNinePatch(String assetPath, int left, int right, int top, int bottom) 
    {
        return new NinePatch(loadTexture(assetPath), left, right, top, bottom);
    }

    /**
     * Offsets are in texture pixels from the top-left corner.
     */
    private static TextureRegion createRegion(Texture texture, int offsetX, int offsetY, int width, int height) 
    {
        return new TextureRegion(texture, offsetX, offsetY, width, height);
    }

    // Moves the region's UV edges inward by the given number of texels on each side
    private static void insetRegion(TextureRegion region, float pixels) 
    {
        // The inset is converted from texels to UV units per axis. With 0.05 texels on a 256 × 192
        // sheet, U moves by about 0.000195 and V by about 0.00026 on each side, shrinking the
        // region slightly from all four edges.
        Texture texture = region.getTexture();
        float du = pixels / texture.getWidth();
        float dv = pixels / texture.getHeight();
        region.setU(region.getU() + du);
        region.setV(region.getV() + dv);
        region.setU2(region.getU2() - du);
        region.setV2(region.getV2() - dv);
    }

    /**
     * Returns the current manager, which may be a different instance after finishLoading has
     * rebuilt it.
     */
    public static AssetManager getAssetManager() 
    {
        return assetManager;
    }

    /**
     * Stays null until readGlLimits has queried the driver successfully.
     */
    public static String getGlInfo() 
    {
        return glInfo;
    }

    /**
     * Zero until readGlLimits succeeds, and it stays zero if that first query fails.
     */
    public static int maxTextureSize = 0;

    /**
     * Queries the GL driver's maximum texture size, renderer and version once, then stores and
     * logs them. Must run on a thread with a current GL context. Any failure is logged and not
     * retried, because the flag is already set.
     */
    public static void readGlLimits() {
        if (glInfoLogged) return;
        glInfoLogged = true;
        try {
            // A direct buffer is used because glGetIntegerv writes into native memory. Only
            // element 0 is read.
            java.nio.IntBuffer buf = com.badlogic.gdx.utils.BufferUtils.newIntBuffer(16);
            Gdx.gl.glGetIntegerv(com.badlogic.gdx.graphics.GL20.GL_MAX_TEXTURE_SIZE, buf);
            maxTextureSize = buf.get(0);
            glInfo = "maxTex=" + maxTextureSize
                    + " renderer=" + Gdx.gl.glGetString(com.badlogic.gdx.graphics.GL20.GL_RENDERER)
                    + " version=" + Gdx.gl.glGetString(com.badlogic.gdx.graphics.GL20.GL_VERSION);
            Gdx.app.log("GLINFO", "GL_MAX_TEXTURE_SIZE=" + maxTextureSize
                    + " renderer=" + Gdx.gl.glGetString(com.badlogic.gdx.graphics.GL20.GL_RENDERER)
                    + " version=" + Gdx.gl.glGetString(com.badlogic.gdx.graphics.GL20.GL_VERSION));
        } catch (Throwable t) {
            Gdx.app.error("GLINFO", "could not read GL limits", t);
        }
    }

    /**
     * Loads the d-pad atlas through the shared manager on first use and cuts two 128×128 faces
     * from its top-left, side by side. It returns the first face, or null when the atlas file
     * cannot be resolved. Exceptions are logged and leave the cached faces as they were.
     */
    public static TextureRegion loadDpadFace() {
        if (dpadFace != null) return dpadFace;
        try {
            AssetManager manager = Assets.getAssetManager();
            String dataDir = Gdx.files.local("DORVABEX").file().getAbsolutePath();
            // Uses the same Android rule as reloadGroups: with no usable pack10 folder, the
            // directory string passed on is empty.
            if (Gdx.app.getType() == Application.ApplicationType.Android) {
                FileHandle pack10 = Gdx.files.local("DORVABEX/pack10");
                if (!pack10.exists() || pack10.list().length == 0) {
                    dataDir = "";
                }
            }
            FileHandle atlas = IconPackLoader.resolveFile(dataDir, "atlas_15.4.png", 2);
            if (atlas == null) {
                return null;
            }
            String atlasPath = atlas.file().getAbsolutePath();
            // Loaded by absolute path and waited for at once, so the texture is ready to slice.
            // finishLoading here also completes anything else still queued on the manager.
            if (!manager.isLoaded(atlasPath, Texture.class)) {
                manager.load(atlasPath, Texture.class);
                manager.finishLoading();
            }
            Texture sheet = manager.get(atlasPath, Texture.class);
            sheet.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // The sheet must be at least 256 × 128 pixels for both faces to lie inside it.
            dpadFace = new TextureRegion(sheet, 0, 0, 128, 128);
            dpadFaceSecond = new TextureRegion(sheet, 128, 0, 128, 128);
        } catch (Exception ex) {
            Gdx.app.error("Assets", "getDpadFace failed", ex);
        }
        return dpadFace;
    }

    /**
     * Prefers the second face and falls back to the first. It asks loadDpadFace to load only while
     * the second face is still null.
     */
    public static TextureRegion getDpadFace() {
        if (dpadFaceSecond == null) loadDpadFace();
        return dpadFaceSecond != null ? dpadFaceSecond : dpadFace;
    }

    /**
     * Every manager, including one built during a rebuild, resolves file names through
     * AssetFileResolver.
     */
    private static AssetManager createAssetManager() {
        return new AssetManager(new AssetFileResolver());
    }
}
