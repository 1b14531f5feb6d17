/*
 * Holds the client's stored preferences, the connection values read from system properties when an
 * instance is built, and the login and game session state. All of these sit behind getters and
 * setters. Several options are reached under two names that read and write one field, so
 * setSfxVolume and setSoundEffectVolume, or setTier and setTileSize, change the same value.
 * computeView derives the view grid from tileSize and autoStart, and fitToScreen derives zoom from
 * baseHeight and zoomPercent, so those values should be set before either is called. The static
 * popup scale fields are shared by every instance.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The client's settings and session values. SettingsManager stores the persisted ones; the options
 * screens reach several of them under a second name, and each such pair shares one field.
 */
public class Settings {

    // Popup sizing: fractions of the screen, capped by the design size.
    public static float minScale = 0.5f;
    public static float maxScale = 0.6f;
    /**
     * Takes minScale's value once, at class load; later writes to minScale do not carry over into
     * widthScale.
     */
    public static float widthScale = minScale;
    /**
     * Takes maxScale's value once, at class load, in the same way as widthScale.
     */
    public static float heightScale = maxScale;
    public static float designWidth = 900f;
    public static float designHeight = 620f;

    /** HUD zoom, derived from the zoom percent and the screen size by fitToScreen. */
    public float zoom = 1f;
    /** Wide ids in the game protocol (8-byte indexes, 2-byte action codes). */
    public boolean autoStart;

    // --- stored ---
    private int messageOfTheDayNumber;
    private String language = "en";
    private boolean circleBarsEnabled;
    private boolean questIndicatorEnabled = true;
    private boolean showCreatureLevels;
    private boolean hpMpShowPercent;
    private boolean showFps;
    private String region;
    private boolean landscapeMode = true;
    /**
     * At 100, fitToScreen applies no extra factor beyond the screen ratio.
     */
    private int zoomPercent = 100;
    private boolean landscapeHudMirrored;
    private boolean joystickOutsideHud;
    private int baseWidth = 1468;
    private int baseHeight = 918;
    private float masterVolume = 1f;
    private float soundEffectVolume = 1f;
    private float musicVolume = 1f;
    /**
     * Pixel size of one tile, which is the divisor in computeView; getTier and setTier read and
     * write this same field.
     */
    private int tileSize = 64;
    /**
     * getCharacters returns this live list, so callers see later addCharacter and clearCharacters
     * calls.
     */
    private final List<CharacterRecord> characters = new ArrayList<>();

    // --- connection, read from system properties so a run can point them at this machine ---
    private final String loginHost = System.getProperty("dorvabex.loginHost", "localhost");
    private final int loginPort = Integer.getInteger("dorvabex.loginPort", 7171);
    private final int clientVersion = Integer.getInteger("dorvabex.clientVersion", 102);
    private final int protocolVersion = Integer.getInteger("dorvabex.protocol", 1);
    private final String appName = System.getProperty("dorvabex.appName", "dorvabex_client");
    /**
     * Boolean.getBoolean is true only when the property's text equals "true", ignoring case.
     */
    private final boolean tlsTransport = Boolean.getBoolean("dorvabex.tls");
    private final int tlsPort = Integer.getInteger("dorvabex.tlsPort", 7443);
    private final int proxyPort = Integer.getInteger("dorvabex.proxyPort", 7444);
    private final String sessionId = System.getProperty("dorvabex.sessionId", "");
    private final int packRequestFlags = 0;
    private final int iconSize = 32;
    private final boolean nightMode = false;

    // --- session ---
    private int playerId;
    /**
     * setTags replaces this reference with the caller's list rather than copying it.
     */
    private List<String> tags = new ArrayList<>();
    private String username = "";
    private String password = "";
    private int worldNr;
    private int gameServerId;
    private String gameHost;
    private int gamePort;
    private boolean creatingCharacter;
    private int vocationClass;
    private int vocationSubclass;
    /**
     * Written together by pushPosition; getPosition builds a new CellPos from them on each call.
     */
    private int posX, posY, posZ;
    /**
     * Defaults that hold until computeView first runs, or for good if the layout is frozen first.
     */
    private int viewColumns = 15;
    private int viewRows = 11;
    /**
     * While true, computeView returns at once, so the grid keeps its last values.
     */
    private boolean layoutFrozen;

    public int getMessageOfTheDayNumber() { return messageOfTheDayNumber; }
    public void setMessageOfTheDayNumber(int number) { this.messageOfTheDayNumber = number; }

    public String getLanguage() { return language; }
    /**
     * Any string is stored; if it is not in Assets.languageCodes, indexOf gives -1 and
     * getLanguageId clamps it to 0.
     */
    public void setLanguage(String language) { this.language = language; }
    /** The language's index in Assets.languageCodes, as the dictionary packs are numbered; 0 if unknown. */
    public int getLanguageId() { return Math.max(0, Arrays.asList(Assets.languageCodes).indexOf(language)); }

    public boolean isCircularBars() { return circleBarsEnabled; }
    public void setCircularBars(boolean on) { this.circleBarsEnabled = on; }

    public boolean isQuestIndicator() { return questIndicatorEnabled; }
    public void setQuestIndicator(boolean on) { this.questIndicatorEnabled = on; }

    public boolean isShowCreatureLevels() { return showCreatureLevels; }
    public void setShowCreatureLevels(boolean on) { this.showCreatureLevels = on; }

    public boolean isHpMpShowPercent() { return hpMpShowPercent; }
    public void setHpMpShowPercent(boolean on) { this.hpMpShowPercent = on; }

    public boolean isShowFps() { return showFps; }
    public void setShowFps(boolean on) { this.showFps = on; }

    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }

    public boolean isLandscapeMode() { return landscapeMode; }
    public void setLandscapeMode(boolean on) { this.landscapeMode = on; }

    public int getZoomPercent() { return zoomPercent; }
    public void setZoomPercent(int percent) { this.zoomPercent = percent; }

    /**
     * isHudOnRight and isLeftHanded both read this one field.
     */
    public boolean isHudOnRight() { return landscapeHudMirrored; }
    public void setHudOnRight(boolean on) { this.landscapeHudMirrored = on; }
    /**
     * Has no setter of its own; setHudOnRight changes what it returns.
     */
    public boolean isLeftHanded() { return landscapeHudMirrored; }

    public boolean isJoystickOutsideHud() { return joystickOutsideHud; }
    public void setJoystickOutsideHud(boolean on) { this.joystickOutsideHud = on; }
    /**
     * Reads the same field as isJoystickOutsideHud, which setJoystickOutsideHud writes.
     */
    public boolean isJoystickBesideButtons() { return joystickOutsideHud; }

    public int getBaseWidth() { return baseWidth; }
    public int getBaseHeight() { return baseHeight; }
    public void setBaseWidth(int width) { this.baseWidth = width; }
    public void setBaseHeight(int height) { this.baseHeight = height; }
    /**
     * setWidth and setHeight write the same fields as setBaseWidth and setBaseHeight.
     */
    public void setWidth(int width) { this.baseWidth = width; }
    public void setHeight(int height) { this.baseHeight = height; }

    public float getMasterVolume() { return masterVolume; }
    public void setMasterVolume(float volume) { this.masterVolume = volume; }
    /**
     * getSfxVolume and getSoundEffectVolume read one field, and either setter changes both.
     */
    public float getSfxVolume() { return soundEffectVolume; }
    public void setSfxVolume(float volume) { this.soundEffectVolume = volume; }
    public float getSoundEffectVolume() { return soundEffectVolume; }
    public void setSoundEffectVolume(float volume) { this.soundEffectVolume = volume; }
    /**
     * The ambient volume is stored in the musicVolume field.
     */
    public float getAmbientVolume() { return musicVolume; }
    public void setAmbientVolume(float volume) { this.musicVolume = volume; }

    public int getTileSize() { return tileSize; }
    public void setTileSize(int size) { this.tileSize = size; }
    public int getTier() { return tileSize; }
    public void setTier(int tier) { this.tileSize = tier; }

    public List<CharacterRecord> getCharacters() { return characters; }
    /**
     * Appends without checking, so the same record can be listed more than once.
     */
    public void addCharacter(CharacterRecord record) { characters.add(record); }
    public void clearCharacters() { characters.clear(); }

    /**
     * Derives the view grid (in tiles, odd so the player stands in the middle) from a pixel size,
     * with {@code margin} extra tiles around it. Without autoStart the server names a view cell by a
     * one-byte index, so the grid stays within 17 x 15 = 255 cells. Nothing changes while the layout
     * is frozen.
     */
    public void computeView(int width, int height, int margin) {
        // A zero or negative tile size returns early, which also keeps the division below from
        // failing.
        if (layoutFrozen || tileSize <= 0) return;
        // Rounds the pixel width up to whole tiles, adds the margin, then ORs with 1 to make an
        // even count odd. For example, width 1000, tile 64 and margin 2 give (1000+63)/64 = 16,
        // then 18, then 19, capped to 17 without autoStart or 255 with it.
        viewColumns = Math.min(autoStart ? 255 : 17, ((width + tileSize - 1) / tileSize + margin) | 1);
        // Same steps for rows. For example, height 700, tile 64 and margin 2 give 763/64 = 11,
        // then 13, which is already odd and below the cap of 15.
        viewRows = Math.min(autoStart ? 255 : 15, ((height + tileSize - 1) / tileSize + margin) | 1);
    }

    /**
     * Forwards to computeView unchanged.
     */
    public void setWindowSize(int width, int height, int margin) { computeView(width, height, margin); }
    /**
     * Returns the view column count set by computeView.
     */
    public int getHeaderHeight() { return viewColumns; }
    /**
     * Returns the view row count set by computeView.
     */
    public int getFooterHeight() { return viewRows; }
    public void setLayoutFrozen(boolean frozen) { this.layoutFrozen = frozen; }

    /** Scales the HUD zoom to a screen side, relative to the base height and the zoom percent. */
    public void fitToScreen(float screenSize) {
        // The screen ratio is floored at 0.5 before the percent is applied. For example, 459 over
        // a base height of 918 gives 0.5, and at 100 percent zoom is 0.5; 1836 at 150 percent
        // gives 2 × 1.5 = 3.
        zoom = Math.max(0.5f, screenSize / baseHeight) * zoomPercent / 100f;
    }

    public CellPos getPosition() { return new CellPos(posX, posY, posZ); }
    public int getPosX() { return posX; }
    public int getPosY() { return posY; }
    public int getPosZ() { return posZ; }
    public void pushPosition(int x, int y, int z) { posX = x; posY = y; posZ = z; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public int getWorldNr() { return worldNr; }
    public void setWorldNr(int worldNr) { this.worldNr = worldNr; }
    public int getGameServerId() { return gameServerId; }
    public void setGameServerId(int id) { this.gameServerId = id; }
    public String getGameHost() { return gameHost; }
    public void setGameHost(String host) { this.gameHost = host; }
    public int getGamePort() { return gamePort; }
    public void setGamePort(int port) { this.gamePort = port; }
    public boolean isCreatingCharacter() { return creatingCharacter; }
    public void setCreatingCharacter(boolean on) { this.creatingCharacter = on; }
    public int getVocationClass() { return vocationClass; }
    public void setVocationClass(int vocation) { this.vocationClass = vocation; }
    public int getVocationSubclass() { return vocationSubclass; }
    public void setVocationSubclass(int subclass) { this.vocationSubclass = subclass; }
    public void setPlayerId(int id) { this.playerId = id; }
    public void setTags(List<String> tags) { this.tags = tags; }

    /**
     * These connection getters return values fixed when the instance was built; none of them has a
     * setter.
     */
    public String getSessionId() { return sessionId; }
    public String getAppName() { return appName; }
    public int getClientVersion() { return clientVersion; }
    public int getProtocolVersion() { return protocolVersion; }
    public String getLoginHost() { return loginHost; }
    public int getLoginPort() { return loginPort; }
    public int getTlsPort() { return tlsPort; }
    public int getProxyPort() { return proxyPort; }
    public boolean isTlsTransport() { return tlsTransport; }
    public int getPackRequestFlags() { return packRequestFlags; }
    public int getIconSize() { return iconSize; }
    public boolean isNightMode() { return nightMode; }
}
