/*
 * Persists the game's Settings as an XML string in a libGDX Preferences store, with separate keys
 * for the last news and the last error. loadSettings reads the cached XML. If that is missing, it
 * migrates a local legacy file or writes the current values as defaults. It then copies each value
 * into Settings, keeping the current value when one is absent. Any exception resets the cache.
 * saveSettings serializes Settings back through XmlWriter, and saveCharacter merges one character
 * into the list before saving.
 */
package app.ui;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SettingsManager {

    // --- NEWS / LAST ACTIVITY CACHE ---
    public static int getLastNewsId() {
        // Returns 0 when no news id has been stored.
        return getPreferences().getInteger("last_news_id", 0);
    }

    public static String getLastNewsText() {
        return getPreferences().getString("last_news_text", "");
    }

    /**
     * Negative ids are stored as 0 and null text leaves the earlier text in place. Only a positive
     * id with a non-null ctx also updates Settings and rewrites the XML.
     */
    public static void saveLastNews(Settings ctx, int summaryId, String summaryText) {
        Preferences prefs = getPreferences();
        prefs.putInteger("last_news_id", Math.max(0, summaryId));
        if (summaryText != null) {
            prefs.putString("last_news_text", summaryText);
        }
        prefs.flush();

        if (ctx != null && summaryId > 0) {
            ctx.setMessageOfTheDayNumber(summaryId);
            saveSettings(ctx);
        }
    }

    public static boolean isNewsUnread(int summaryId) {
        // Ids of 0 or below are never unread and id 2 always is. Otherwise the id must exceed the
        // stored one: with 5 stored, 6 is unread and 5 is not.
        if (summaryId <= 0) {
            return false;
        }
        if (summaryId == 2) {
            return true;
        }
        return summaryId > getLastNewsId();
    }

    public static void saveLastError(int errorId, String errorText) {
        Preferences prefs = getPreferences();
        // Same storage rules as saveLastNews: negative ids become 0 and null text is not written.
        prefs.putInteger("last_error_id", Math.max(0, errorId));
        if (errorText != null) {
            prefs.putString("last_error_text", errorText);
        }
        prefs.flush();
    }

    // ================= LOAD (KOMPLETTE VERWALTUNG) =================
    public static void loadSettings(Settings ctx) {
        // Source order is the cached XML, then the legacy file, which is copied into the cache,
        // then a fresh save of the current ctx values.
        try {
            String xml = readCachedSettings();

            if (xml == null || xml.trim().isEmpty()) {
                String legacyXml = readLegacySettingsFile();
                if (legacyXml != null && !legacyXml.isEmpty()) {
                    xml = legacyXml;
                    // Migration: Alte Datei in App-Cache kopieren
                    cacheSettingsXml(xml);
                } else {
                    saveSettings(ctx); // Erstelle frische Standard-Einstellungen
                    xml = readCachedSettings();
                }
            }

            // The cache write only logs its failures, so the XML can still be empty here; that
            // case resets instead of parsing.
            if (xml == null || xml.trim().isEmpty()) {
                resetSettings(ctx);
                return;
            }

            XmlReader reader = new XmlReader();
            XmlReader.Element root = reader.parse(xml);
            if (root == null) {
                resetSettings(ctx);
                return;
            }

            // Each lookup falls back to the current ctx value, so a missing element keeps what
            // Settings already holds.
            ctx.setMessageOfTheDayNumber(root.getInt("lastMessageOfTheDayNumber", ctx.getMessageOfTheDayNumber()));
            ctx.setLanguage(root.get("language", ctx.getLanguage()));

            // Boolean.parseBoolean gives false for any text other than a case-insensitive true.
            ctx.setCircularBars(Boolean.parseBoolean(root.get("circleBarsEnabled", Boolean.toString(ctx.isCircularBars()))));
            ctx.setQuestIndicator(Boolean.parseBoolean(root.get("questIndicatorEnabled", Boolean.toString(ctx.isQuestIndicator()))));
            ctx.setShowCreatureLevels(Boolean.parseBoolean(root.get("showCreatureLevels", Boolean.toString(ctx.isShowCreatureLevels()))));
            ctx.setHpMpShowPercent(Boolean.parseBoolean(root.get("hpMpShowPercent", Boolean.toString(ctx.isHpMpShowPercent()))));

            ctx.setShowFps(Boolean.parseBoolean(root.get("showFps", Boolean.toString(ctx.isShowFps()))));

            String savedRegion = root.get("proxyRegion", ctx.getRegion());
            // A blank region is ignored, and a non-blank one is stored trimmed.
            if (savedRegion != null && !savedRegion.trim().isEmpty()) {
                ctx.setRegion(savedRegion.trim());
            }

            ctx.setLandscapeMode(Boolean.parseBoolean(root.get("landscapeMode", Boolean.toString(ctx.isLandscapeMode()))));
            // Non-numeric text makes parseInt throw; the outer catch then resets all settings
            // rather than skipping this value.
            ctx.setZoomPercent(Integer.parseInt(root.get("mobileZoomPercent", Integer.toString(ctx.getZoomPercent()))));
            ctx.setHudOnRight(Boolean.parseBoolean(root.get("landscapeHudMirrored", Boolean.toString(ctx.isHudOnRight()))));
            ctx.setJoystickOutsideHud(Boolean.parseBoolean(root.get("joystickOutsideHud", Boolean.toString(ctx.isJoystickOutsideHud()))));

            // Resolution
            String resStr = root.get("gameResolution", ctx.getBaseWidth() + "x" + ctx.getBaseHeight());
            // Expects text of the form width x height, such as 1280x720 giving 1280 and 720;
            // anything that does not split into two integers is silently skipped.
            String[] parts = resStr.split("x");
            if (parts.length == 2) {
                try {
                    int baseW = Integer.parseInt(parts[0].trim());
                    int baseH = Integer.parseInt(parts[1].trim());
                    ctx.setBaseWidth(baseW);
                    ctx.setBaseHeight(baseH);
                } catch (NumberFormatException ignored) {}
            }

            // Audio
            float masterAudio = root.getFloat("sound", ctx.getMasterVolume());
            // Missing effects or music values fall back to the master volume, and the soundMusic
            // value feeds the ambient volume.
            float sfxVolume = root.getFloat("soundSfx", masterAudio);
            float uiVolume = root.getFloat("soundMusic", masterAudio);
            ctx.setMasterVolume(masterAudio);
            ctx.setSfxVolume(sfxVolume);
            ctx.setAmbientVolume(uiVolume);
            ctx.setTileSize(root.getInt("res", ctx.getTileSize()));

            // ---- SPEZIELLE PC LOGIK ----
            boolean isDesktop = Gdx.app.getType() == ApplicationType.Desktop;
            // On desktop this replaces the loaded resolution and tile size in memory, so the next
            // save writes these values instead of the saved ones.
            if (isDesktop) {
                ctx.setBaseWidth(1468);
                ctx.setBaseHeight(918);
                ctx.setTileSize(64);
            }

            // The view is computed only after the final base size is known.
            ctx.computeView(ctx.getBaseWidth(), ctx.getBaseHeight(), 3);

            // Characters
            ctx.clearCharacters();
            // The list is cleared before reading so repeated loads do not duplicate entries;
            // without a savedCharacters element it stays empty.
            XmlReader.Element saved = root.getChildByName("savedCharacters");
            if (saved != null) {
                for (XmlReader.Element e : saved.getChildrenByName("character")) {
                    // Missing attributes become empty strings or 0.
                    CharacterRecord r = new CharacterRecord(
                            e.getAttribute("version", ""),
                            e.getAttribute("name", ""),
                            e.getAttribute("password", ""),
                            e.getIntAttribute("worldNr", 0),
                            e.getIntAttribute("levelNr", 0),
                            e.getAttribute("lastLogin", ""),
                            e.getAttribute("vocation", ""),
                            e.getAttribute("gender", ""),
                            e.getAttribute("savePassword", "")
                    );
                    ctx.addCharacter(r);
                }
            }
            Gdx.app.log("ConfigManager", "Settings loaded successfully.");

        } catch (Exception e) {
            // Values applied before the failure stay in ctx, so the reset saves that partly loaded
            // state.
            Gdx.app.error("ConfigManager", "Config file corrupt or outdated. Resetting to defaults...", e);
            resetSettings(ctx);
        }
    }

    /**
     * Drops the cached XML, then writes whatever ctx currently holds back into the cache.
     */
    private static void resetSettings(Settings ctx) {
        Preferences prefs = getPreferences();
        prefs.remove("settings_xml");
        prefs.flush();
        saveSettings(ctx);
        Gdx.app.log("ConfigManager", "Settings reset successfully.");
    }

    // ================= SAVE (KOMPLETTE VERWALTUNG) =================

    public static void saveSettings(Settings ctx) {
        writeSettings(null, ctx);
    }

    private static void writeSettings(FileHandle unused, Settings ctx) {
        StringWriter sw = new StringWriter();
        XmlWriter xw = new XmlWriter(sw);
        try {
            // The XML declaration is written to the StringWriter before XmlWriter emits anything,
            // so it comes first in the output.
            sw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            // load does not read this version attribute.
            xw.element("settings").attribute("version", "1.6");

            xw.element("lastMessageOfTheDayNumber").text(Integer.toString(ctx.getMessageOfTheDayNumber())).pop();
            xw.element("language").text(ctx.getLanguage()).pop();
            xw.element("circleBarsEnabled").text(Boolean.toString(ctx.isCircularBars())).pop();
            xw.element("questIndicatorEnabled").text(Boolean.toString(ctx.isQuestIndicator())).pop();
            xw.element("showCreatureLevels").text(Boolean.toString(ctx.isShowCreatureLevels())).pop();

            xw.element("landscapeMode").text(Boolean.toString(ctx.isLandscapeMode())).pop();
            xw.element("mobileZoomPercent").text(Integer.toString(ctx.getZoomPercent())).pop();
            xw.element("landscapeHudMirrored").text(Boolean.toString(ctx.isHudOnRight())).pop();
            xw.element("joystickOutsideHud").text(Boolean.toString(ctx.isJoystickOutsideHud())).pop();

            xw.element("hpMpShowPercent").text(Boolean.toString(ctx.isHpMpShowPercent())).pop();
            xw.element("showFps").text(Boolean.toString(ctx.isShowFps())).pop();
            // A null region is saved as AUTO, which a later load keeps as a non-blank region
            // string.
            xw.element("proxyRegion").text(ctx.getRegion() == null ? "AUTO" : ctx.getRegion()).pop();

            // Uses the same width x height form that loadSettings splits.
            xw.element("gameResolution").text(ctx.getBaseWidth() + "x" + ctx.getBaseHeight()).pop();

            xw.element("sound").text(Float.toString(ctx.getMasterVolume())).pop();
            xw.element("soundSfx").text(Float.toString(ctx.getSfxVolume())).pop();
            xw.element("soundMusic").text(Float.toString(ctx.getAmbientVolume())).pop();
            xw.element("res").text(Integer.toString(ctx.getTileSize())).pop();

            xw.element("savedCharacters");
            for (CharacterRecord r : ctx.getCharacters()) {
                xw.element("character")
                        .attribute("version", r.version)
                        .attribute("name", r.name)
                        .attribute("password", r.password)
                        .attribute("worldNr", Integer.toString(r.worldNr))
                        .attribute("levelNr", Integer.toString(r.levelNr))
                        .attribute("lastLogin", r.lastLogin)
                        .attribute("vocation", r.vocation)
                        .attribute("gender", r.gender)
                        .attribute("savePassword", r.savePassword)
                        .pop();
            }
            // The first pop closes savedCharacters and the second closes settings; they must
            // balance the opened elements.
            xw.pop();
            xw.pop();
            xw.close();
            // The cache is written only if serialization finished without an IOException.
            cacheSettingsXml(sw.toString());
        } catch (IOException e) {
            Gdx.app.error("ConfigManager", "Error creating settings (cache/file)", e);
        }
    }

    // ================= CHARACTER SAVE =================
    public static void saveCharacter(Settings ctx, String name, int worldNr, String vocation, String gender, String lastLogin) {
        // Characters match by name, ignoring case, and by world number. For a match, version,
        // password, savePassword and level carry over. A null vocation or gender keeps the
        // previous value. An empty lastLogin keeps the previous one, or else takes the current
        // local time.
        int idx = indexOfCharacter(ctx, name, worldNr);
        String version = "1.6";
        String password = "";
        String savePassword = "false";
        int levelNr = 0;
        String prevVocation = "";
        String prevGender = "";
        String prevLastLogin = "";
        if (idx >= 0) {
            CharacterRecord cur = ctx.getCharacters().get(idx);
            if (cur != null) {
                version = (cur.version == null || cur.version.isEmpty()) ? "1.6" : cur.version;
                password = cur.password == null ? "" : cur.password;
                savePassword = cur.savePassword == null ? "false" : cur.savePassword;
                levelNr = cur.levelNr;
                prevVocation = cur.vocation == null ? "" : cur.vocation;
                prevGender = cur.gender == null ? "" : cur.gender;
                prevLastLogin = cur.lastLogin == null ? "" : cur.lastLogin;
            }
        }
        String safeVoc = (vocation != null) ? vocation : prevVocation;
        String safeGen = (gender != null) ? gender : prevGender;
        String safeLast;
        if (lastLogin != null && !lastLogin.isEmpty()) {
            safeLast = lastLogin;
        } else if (!prevLastLogin.isEmpty()) {
            safeLast = prevLastLogin;
        } else {
            safeLast = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        }
        // The record takes the passed name, so saving ANN over an entry stored as Ann replaces it
        // with ANN.
        CharacterRecord rec = new CharacterRecord(version, name, password, worldNr, levelNr, safeLast, safeVoc, safeGen, savePassword);
        setCharacter(ctx, idx, rec);
        // Every character save rewrites the whole settings XML.
        saveSettings(ctx);
    }

    private static int indexOfCharacter(Settings ctx, String name, int worldNr) {
        List<CharacterRecord> list = ctx.getCharacters();
        for (int i = 0; i < list.size(); i++) {
            CharacterRecord r = list.get(i);
            // A null name never matches, so it always leads to an append.
            if (r != null && r.name.equalsIgnoreCase(name) && r.worldNr == worldNr) return i;
        }
        return -1;
    }

    private static void setCharacter(Settings ctx, int idx, CharacterRecord rec) {
        List<CharacterRecord> list = ctx.getCharacters();
        // An index of -1 or one out of range appends the record instead of replacing one.
        if (idx >= 0 && idx < list.size()) {
            list.set(idx, rec);
        } else {
            list.add(rec);
        }
    }

    // ================= HELPER =================

    private static Preferences getPreferences() {
        // The news, error and settings XML keys all live in this one named store.
        return Gdx.app.getPreferences("DORVABEX_SETTINGS_CACHE");
    }

    /**
     * Failures are only logged, so a later readCachedSettings can return null.
     */
    private static void cacheSettingsXml(String xml) {
        try {
            Preferences prefs = getPreferences();
            prefs.putString("settings_xml", xml);
            prefs.flush();
        } catch (Exception e) {
            Gdx.app.error("ConfigManager", "Error writing to cache", e);
        }
    }

    private static String readCachedSettings() {
        // Returns null when the key is absent; loadSettings treats null and blank alike.
        return getPreferences().getString("settings_xml", null);
    }

    private static String readLegacySettingsFile() {
        try {
            // Reads from local app storage; a missing file gives null, and read errors are logged
            // and also give null.
            FileHandle legacyFile = Gdx.files.local("DORVABEX/settings.xml");
            if (!legacyFile.exists()) return null;
            return legacyFile.readString("UTF-8");
        } catch (Exception e) {
            Gdx.app.error("ConfigManager", "Failed to read legacy file.", e);
            return null;
        }
    }
}
