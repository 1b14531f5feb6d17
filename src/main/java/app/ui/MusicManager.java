/*
 * Plays background music tracks described by an XML settings file, fading a single track in or out
 * and crossfading between two tracks. loadSettings fills a map from setting id to MusicTrack.
 * playTrack looks the id up, finds an audio file under basePath and starts either a fade-in or a
 * crossfade. update advances the active fade by elapsed time and rewrites volumes through
 * setVolume. current, next and state are shared by all of these, so update must be called
 * regularly for fades to finish, and loadSettings must run before playTrack can find anything.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class MusicManager {
    /**
     * Paths that already failed to open; kept only so each such failure is logged once.
     */
    private final Set<String> failedPaths = new HashSet<String>();
    private final Map<Integer, MusicTrack> tracks = new HashMap<Integer, MusicTrack>();
    /**
     * Seconds used when a track has no positive fadeInDuration, and when an unknown id fades the
     * music out.
     */
    private static final float DEFAULT_FADE = 0.45f;
    private final Random rng = new Random();

    /**
     * Multiplies every track's volume; changing it rescales any fade or crossfade in progress.
     */
    private float masterVolume = 1f;
    String basePath;

    /**
     * current is the audible track. next exists only during CROSSFADE and becomes current when the
     * crossfade ends.
     */
    private Music current;
    private Music next;
    private float currentVolume = 1f;
    private float nextVolume = 1f;

    /**
     * Fade timers count down from their duration to zero, and the fraction left drives the volume
     * ramp.
     */
    private float fadeTime = 0f;
    private float fadeDuration = 0f;
    private float crossfadeTime = 0f;
    private float crossfadeDuration = 0f;
    private MusicState state = MusicState.IDLE;

    void setMasterVolume(float volume) {
        this.masterVolume = clamp01(volume);
        // Reapplies volumes at the present fade position so the change is heard at once.
        applyVolumes();
    }

    void loadSettings(String basePath, String fileName) {
        this.basePath = basePath;
        // Old tracks are dropped first, so a missing or broken settings file leaves no tracks and
        // every later playTrack fades out.
        tracks.clear();

        // basePath is joined by plain concatenation, so it needs its own trailing separator.
        FileHandle xml = Gdx.files.absolute(basePath + fileName);
        if (!xml.exists())
            return;

        try {
            String xmlString = xml.readString("UTF-8");
            if (!xmlString.isEmpty() && xmlString.charAt(0) == '\ufeff') {
                xmlString = xmlString.substring(1);
            }

            XmlReader reader = new XmlReader();
            XmlReader.Element root = reader.parse(xmlString);

            for (XmlReader.Element setting : root.getChildrenByName("setting")) {

                String idString = setting.getAttribute("id", null);
                if (idString == null)
                    continue;

                // A non-numeric id throws and ends parsing, but settings already read stay in the
                // map.
                int id = Integer.parseInt(idString);
                // The first sound element found depth-first, possibly nested, supplies the file.
                XmlReader.Element sound = findSoundElement(setting);

                if (sound == null)
                    continue;

                String file = sound.getAttribute("file", null);
                if (file == null || file.isEmpty())
                    continue;

                // Volume is given in percent; when it is absent, 100 means full volume.
                VolumeRange vol = parseVolume(sound.getAttribute("volume", "100"), 100f);

                float fadeIn = sound.getFloatAttribute("fadeInDuration", 0f);

                // Only repetitions=infinite loops; anything else plays once.
                boolean looping = "infinite".equalsIgnoreCase(sound.getAttribute("repetitions", ""));

                tracks.put(id, new MusicTrack(id, file, vol, fadeIn, looping));
            }

        } catch (Exception e) {
            Gdx.app.error("MusicManager", "Failed parsing " + xml.path(), e);
        }
    }

    void playTrack(int musicId) {
        MusicTrack track = tracks.get(musicId);
        if (track == null) {
            // An unknown id is treated as a request for silence.
            fadeOut(DEFAULT_FADE);
            return;
        }

        // The setting stores no extension, so .ogg, .mp3 and .wav are tried in that order.
        FileHandle handle = findAudioFile(basePath, track.file);

        if (handle == null) {
            Gdx.app.error("MusicManager", "Music file not found: " + track.file);
            return;
        }

        float fade = track.fadeIn > 0 ? track.fadeIn : DEFAULT_FADE;

        // With nothing playing there is nothing to blend with, so the new track simply fades in.
        if (current == null) {
            startFadeIn(handle, track, fade);
        } else {
            startCrossfade(handle, track, fade);
        }
    }

    /**
     * Advances whichever fade is active; a delta of zero or less, as on a paused frame, changes
     * nothing.
     */
    void update(float delta) {
        if (delta <= 0f)
            return;

        switch (state) {

            case FADING_IN -> {
                if (current == null) {
                    state = MusicState.IDLE;
                    return;
                }

                fadeTime -= delta;

                if (fadeTime <= 0f) {
                    fadeTime = 0f;
                    state = MusicState.PLAYING;
                    setVolume(current, currentVolume, 1f);
                } else {
                    // With a 2 s fade, 0.5 s in leaves fadeTime at 1.5, so the multiplier is 1 -
                    // 1.5/2 = 0.25.
                    float inAlpha = 1f - (fadeTime / minFade(fadeDuration));
                    setVolume(current, currentVolume, inAlpha);
                }
            }

            case FADING_OUT -> {
                if (current == null) {
                    state = MusicState.IDLE;
                    return;
                }

                fadeTime -= delta;

                // When the fade-out ends, the track is stopped and disposed, not just silenced.
                if (fadeTime <= 0f) {
                    stopMusic(current);
                    current = null;
                    state = MusicState.IDLE;
                } else {
                    float alpha = fadeTime / minFade(fadeDuration);
                    setVolume(current, currentVolume, alpha);
                }
            }

            case CROSSFADE -> {
                // If either side is gone, the incoming track is dropped and any remaining track
                // plays at full.
                if (current == null || next == null) {
                    stopMusic(next);
                    next = null;
                    state = current == null ? MusicState.IDLE : MusicState.PLAYING;
                    applyVolumes();
                    return;
                }

                crossfadeTime -= delta;

                if (crossfadeTime <= 0f) {

                    // The outgoing track is disposed, and the incoming one takes over with its own
                    // drawn volume.
                    stopMusic(current);
                    current = next;
                    currentVolume = nextVolume;
                    next = null;
                    state = MusicState.PLAYING;

                    setVolume(current, currentVolume, 1f);
                } else {
                    // alpha rises from 0 to 1 and the outgoing track gets 1 - alpha, so halfway
                    // through both play at half their base volume.
                    float alpha = 1f - (crossfadeTime / minFade(crossfadeDuration));
                    setVolume(current, currentVolume, 1f - alpha);
                    setVolume(next, nextVolume, alpha);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Tracks stay loaded, so playTrack works again afterwards; reset also clears them.
     */
    void stopAll() {
        stopMusic(current);
        stopMusic(next);
        current = null;
        next = null;
        state = MusicState.IDLE;
    }

    void reset() {
        stopAll();
        tracks.clear();
    }

    private void startFadeIn(FileHandle handle, MusicTrack track, float fade) {

        try {
            Music newMusic = resolveMusic(handle, track.file);
            if (newMusic == null) {
                state = MusicState.IDLE;
                return;
            }

            current = newMusic;
            current.setLooping(track.looping);

            // A fresh volume is drawn from the track's range on each start.
            currentVolume = clamp01(track.volume.next(rng));
            state = MusicState.FADING_IN;
            // The 0.01 s floor keeps the fade duration above zero even for tiny inputs.
            fadeDuration = fadeTime = Math.max(0.01f, fade);

            // Starts silent so the first update ramps it up instead of popping in at full volume.
            current.setVolume(0f);
            current.play();

        } catch (Throwable t) {
            Gdx.app.error("MusicManager", "Failed playing: " + handle.path(), t);
            stopMusic(current);
            current = null;
            state = MusicState.IDLE;
        }
    }

    private void startCrossfade(FileHandle handle, MusicTrack track, float fade) {
        // An incoming track from an earlier request is discarded. The crossfade timer restarts
        // below, so the outgoing track ramps back toward full before fading again.
        if (next != null) {
            stopMusic(next);
            next = null;
        }

        try {
            Music candidate = resolveMusic(handle, track.file);
            if (candidate == null) {
                // If the new track cannot be opened, the current one keeps playing at full volume.
                state = MusicState.PLAYING;
                applyVolumes();
                return;
            }

            next = candidate;
            next.setLooping(track.looping);

            nextVolume = clamp01(track.volume.next(rng));
            crossfadeDuration = crossfadeTime = Math.max(0.05f, fade);
            state = MusicState.CROSSFADE;

            next.setVolume(0f);
            next.play();

        } catch (Throwable t) {
            Gdx.app.error("MusicManager", "Crossfade failed: " + handle.path(), t);
            stopMusic(next);
            next = null;
            state = MusicState.PLAYING;
            applyVolumes();
        }
    }

    private void fadeOut(float duration) {
        if (current == null) {
            state = MusicState.IDLE;
            return;
        }

        if (next != null) {
            stopMusic(next);
            next = null;
        }

        state = MusicState.FADING_OUT;
        // Only the timer is set here; update carries out the fade.
        fadeDuration = fadeTime = Math.max(0.05f, duration);
    }

    /**
     * Derives volumes from the state and timers alone, without advancing them, so calling it never
     * moves a fade forward.
     */
    private void applyVolumes() {
        if (state == MusicState.CROSSFADE && current != null && next != null) {
            float alpha = 1f - (crossfadeTime / minFade(crossfadeDuration));
            setVolume(current, currentVolume, 1f - alpha);
            setVolume(next, nextVolume, alpha);

        } else if (current != null) {
            if (state == MusicState.FADING_IN) {
                setVolume(current, currentVolume, 1f - (fadeTime / minFade(fadeDuration)));
            } else if (state == MusicState.FADING_OUT) {
                setVolume(current, currentVolume, fadeTime / minFade(fadeDuration));
            } else {
                setVolume(current, currentVolume, 1f);
            }
        }
    }

    /**
     * The final volume is the product of the clamped track, master and fade factors: for example,
     * 0.8 * 0.5 * 0.25 = 0.1.
     */
    private void setVolume(Music m, float base, float mult) {
        if (m == null)
            return;
        try {
            m.setVolume(clamp01(base) * clamp01(masterVolume) * clamp01(mult));
        } catch (Exception ignored) {
        }
    }

    /**
     * Disposes after stopping, so a stopped Music must not be used again. Each step catches its
     * own errors, so dispose still runs if stop fails.
     */
    private void stopMusic(Music m) {
        if (m == null)
            return;
        try {
            m.stop();
        } catch (Exception ignored) {
        }
        try {
            m.dispose();
        } catch (Exception ignored) {
        }
    }

    /**
     * If the matched file cannot be opened, the other extensions are tried in the order .mp3,
     * .wav, .ogg, skipping the path already tried.
     */
    private Music resolveMusic(FileHandle handle, String fallbackFile) {
        Music direct = createMusic(handle);
        if (direct != null)
            return direct;

        String[] ext = { ".mp3", ".wav", ".ogg" };
        for (String e : ext) {
            FileHandle alt = Gdx.files.absolute(basePath + fallbackFile + e);
            if (alt.exists() && (handle == null || !alt.path().equals(handle.path()))) {
                Music m = createMusic(alt);
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    private Music createMusic(FileHandle handle) {
        if (handle == null || !handle.exists())
            return null;
        try {
            return Gdx.audio.newMusic(handle);
        } catch (GdxRuntimeException ex) {
            // Set.add returns false for a known path, which keeps repeated failures out of the
            // log.
            if (failedPaths.add(handle.path()))
                Gdx.app.error("MusicManager", "Failed creating Music: " + handle.path(), ex);
            return null;
        } catch (Throwable t) {
            if (failedPaths.add(handle.path()))
                Gdx.app.error("MusicManager", "Unexpected error: " + handle.path(), t);
            return null;
        }
    }

    /**
     * Depth-first search that also accepts the starting element itself.
     */
    private XmlReader.Element findSoundElement(XmlReader.Element parent) {
        if ("sound".equals(parent.getName())) {
            return parent;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            XmlReader.Element found = findSoundElement(parent.getChild(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private FileHandle findAudioFile(String basePath, String file) {
        String[] ext = { ".ogg", ".mp3", ".wav" };
        for (String e : ext) {
            FileHandle h = Gdx.files.absolute(basePath + file + e);
            if (h.exists())
                return h;
        }
        return null;
    }

    private static float clamp01(float v) {
        if (v < 0f)
            return 0f;
        return Math.min(v, 1f);
    }

    private static float minFade(float value) {
        // Keeps the fade divisions away from zero or negative durations.
        return value <= 0.0001f ? 0.0001f : value;
    }

    /**
     * Converts a percent value or percent range into 0-1 bounds. 10-17 gives 0.10 to 0.17, 80-20
     * is reordered to 0.20 to 0.80, 150 clamps to 1, and text that fails to parse falls back to
     * fallback/100.
     */
    static VolumeRange parseVolume(String volumeRaw, float fallback) {
    if (volumeRaw == null || volumeRaw.trim().isEmpty()) {
        float v = fallback / 100f;
        return new VolumeRange(v, v);
    }

    String value = volumeRaw.trim();
    int dash = value.indexOf('-');

    try {
        // dash > 0 requires a number before the dash, so -5 is parsed as a single negative value
        // and clamps to 0.
        if (dash > 0) {
            // "10-17"
            float min = Float.parseFloat(value.substring(0, dash).trim()) / 100f;
            float max = Float.parseFloat(value.substring(dash + 1).trim()) / 100f;

            return new VolumeRange(
                clamp01(Math.min(min, max)),
                clamp01(Math.max(min, max)));
        }

        float fixed = Float.parseFloat(value) / 100f;
        float clamped = clamp01(fixed);
        return new VolumeRange(clamped, clamped);

    } catch (Exception ignored) {
        float fallbackValue = fallback / 100f;
        return new VolumeRange(fallbackValue, fallbackValue);
    }
}

}
