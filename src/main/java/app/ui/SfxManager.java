/*
 * Loads a table of sound effects by id from an XML file, then plays them by id. Each libGDX Sound
 * is created on its first play and cached. loadConfig must run before play, since it sets basePath
 * and fills the table, and it first disposes any sounds from an earlier config. A looping effect
 * is started once per Sound and its instance id is kept, so stopAllLoops can stop it. dispose
 * stops loops and frees every cached Sound. The manager volume multiplies each effect's own volume
 * at play time.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.XmlReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Plays the sound effects listed in soundfx.xml, in the format of music.xml: a setting element
 * with a numeric id holding a sound element (file without extension, volume in percent,
 * repetitions "infinite" to loop). Sounds are loaded on first play and kept until dispose.
 */
final class SfxManager {
    /**
     * Effect entries keyed by the setting's id attribute; a later duplicate id replaces an earlier
     * one.
     */
    private final Map<Integer, MusicTrack> effects = new HashMap<Integer, MusicTrack>();
    private final Map<Integer, Sound> loaded = new HashMap<Integer, Sound>();
    /**
     * Maps each looping Sound to the instance id that loop() returned, which stopAllLoops needs to
     * stop it.
     */
    private final Map<Sound, Long> loops = new HashMap<Sound, Long>();
    private final Random rng = new Random();
    private float volume = 1f;
    /**
     * Joined directly to file names with no separator added, so it has to end with one.
     */
    private String basePath;

    void loadConfig(String basePath, String fileName) {
        // Cached sounds are keyed by id, and a new config may point an id at another file, so the
        // old ones are freed first.
        dispose();
        this.basePath = basePath;
        effects.clear();
        FileHandle xml = Gdx.files.absolute(basePath + fileName);
        // With no file the table stays empty, and play then does nothing.
        if (!xml.exists())
            return;
        try {
            // Strips the byte-order mark character so parsing starts at the root element.
            XmlReader.Element root = new XmlReader().parse(xml.readString("UTF-8").replace("\ufeff", ""));
            for (XmlReader.Element setting : root.getChildrenByName("setting")) {
                XmlReader.Element sound = setting.getChildByName("sound");
                String file = sound == null ? null : sound.getAttribute("file", null);
                // A setting with no sound child or an empty file attribute is skipped.
                if (file == null || file.isEmpty())
                    continue;
                boolean looping = "infinite".equalsIgnoreCase(sound.getAttribute("repetitions", ""));
                // Throws if id is missing or not a number; the catch below then ends the loop, and
                // entries already added stay.
                int id = setting.getIntAttribute("id");
                effects.put(id, new MusicTrack(id, file, MusicManager.parseVolume(sound.getAttribute("volume", "100"), 100f), 0f, looping));
            }
        } catch (Exception e) {
            Gdx.app.error("SfxManager", "Failed parsing " + xml.path(), e);
        }
    }

    void setVolume(float volume) {
        // Clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0. It affects only later plays; loops
        // already running keep their volume.
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    void play(int id) {
        MusicTrack effect = effects.get(id);
        if (effect == null)
            return;
        Sound sound = loaded.get(id);
        if (sound == null) {
            // Extensions are tried in this order, and the first file that exists is used.
            for (String ext : new String[] { ".ogg", ".wav", ".mp3" }) {
                FileHandle h = Gdx.files.absolute(basePath + effect.file + ext);
                if (h.exists()) {
                    sound = Gdx.audio.newSound(h);
                    break;
                }
            }
            // A missing file is not cached, so every later play searches again and logs again.
            if (sound == null) {
                Gdx.app.error("SfxManager", "Sound file not found: " + effect.file);
                return;
            }
            loaded.put(id, sound);
        }
        // Combines the effect's own volume, drawn from rng, with the manager volume.
        float v = effect.volume.next(rng) * volume;
        if (effect.looping) {
            // A looping effect already running is not started a second time.
            if (!loops.containsKey(sound))
                loops.put(sound, sound.loop(v));
        } else {
            sound.play(v);
        }
    }

    void stopAllLoops() {
        for (Map.Entry<Sound, Long> e : loops.entrySet())
            e.getKey().stop(e.getValue());
        loops.clear();
    }

    void dispose() {
        stopAllLoops();
        // Frees each cached Sound; the next play of an id loads it again.
        for (Sound s : loaded.values())
            s.dispose();
        loaded.clear();
    }
}
