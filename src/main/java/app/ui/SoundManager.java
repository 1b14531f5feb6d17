/*
 * Static front for a sound-effect manager and a music manager. Every play and stop call does
 * nothing until initialize loads both configurations from a root folder, and again after dispose.
 * Sound effects outside a fixed set of ids are throttled per id, so a repeat inside the time
 * window is dropped. Event streams are separate one-off files looked up by name under the same
 * root, and each new stream replaces the one before.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SoundManager {
        private static final SfxManager soundFx = new SfxManager();
        private static final MusicManager music = new MusicManager();

        private static boolean initialized = false;
        private static boolean throttling = true;
        /**
         * Measured in milliseconds, because it is compared with differences of TimeUtils.millis.
         */
        private static long throttleWindow = 1500L;
        // Sound ids that are played without throttling
        private static final Set<Integer> unthrottled =
                new HashSet<>(Arrays.asList(1, 2, 3, 4));
        /**
         * Last accepted play time for each throttled id. It is cleared on initialize and dispose
         * so that a new session plays each id at once.
         */
        private static final Map<Integer, Long> lastPlayTimes = new HashMap<>();

        private static String eventRoot = null;
        private static Music eventMusic = null;

        public static void initialize(String root) {
                FileHandle rootDir = Gdx.files.absolute(root);
                if (!rootDir.exists()) {}
                // The root is joined directly to event names, so it must end with a path separator
                // for event streams to be found.
                eventRoot = root;
                soundFx.loadConfig(root, "soundfx.xml");
                music.loadSettings(root, "music.xml");
                initialized = true;
                lastPlayTimes.clear();
        }

        public static void dispose() {
                soundFx.dispose();
                music.reset();
                if (eventMusic != null) {
                        try { eventMusic.stop(); eventMusic.dispose(); }
                        catch (Exception ignored) { }
                        eventMusic = null;
                }
                initialized = false;
                lastPlayTimes.clear();
        }

        public static void setSoundVolume(float volume) {
                soundFx.setVolume(volume);
        }

        public static void setMusicVolume(float volume) {
                music.setMasterVolume(volume);
        }

        public static void playSound(int id) {
                if (!initialized) return;
                // Ids in the unthrottled set play on every call and never touch lastPlayTimes.
                if (unthrottled.contains(id)) {
                        soundFx.play(id);
                        return;
                }
                // With throttling off or a window of zero, every call plays.
                if (throttling && throttleWindow > 0L) {
                        long now = TimeUtils.millis();
                        Long last = lastPlayTimes.get(id);
                        // Example with a 1500 ms window: a play at 1000 records 1000. A call at
                        // 2200 is dropped (1200 < 1500) and keeps 1000. A call at 2500 plays (1500
                        // is not below 1500) and records 2500.
                        if (last != null && (now - last) < throttleWindow) return;
                        lastPlayTimes.put(id, now);
                }
                soundFx.play(id);
        }

        public static void stopSounds() {
                if (initialized) soundFx.stopAllLoops();
        }

        public static void playMusic(int id) {
                if (initialized) music.playTrack(id);
        }

        public static void stopMusic() {
                if (initialized) music.stopAll();
        }

        public static void fadeMusic(float deltaTime) {
                if (initialized) music.update(deltaTime);
        }

        public static void playEventStream(String eventName) {
                if (!initialized || eventRoot == null) return;
                if (eventName == null) return;
                try {
                        FileHandle candidateWav = Gdx.files.absolute(eventRoot + eventName + ".wav");
                        FileHandle candidateOgg = Gdx.files.absolute(eventRoot + eventName + ".ogg");
                        FileHandle candidateMp3 = Gdx.files.absolute(eventRoot + eventName + ".mp3");
                        FileHandle candidate = null;
                        // Formats are tried in the order wav, ogg, mp3, and the first existing
                        // file wins.
                        if (candidateWav.exists()) candidate = candidateWav;
                        else if (candidateOgg.exists()) candidate = candidateOgg;
                        else if (candidateMp3.exists()) candidate = candidateMp3;
                        if (candidate == null) {
                                Gdx.app.error("Audio", "Event stream not found: " + eventName);
                                return;
                        }

                        // The previous stream is stopped and released before the new one is
                        // created, so only one event stream plays at a time.
                        if (eventMusic != null) {
                                try { eventMusic.stop(); eventMusic.dispose(); }
                                catch (Exception ignored) { }
                                eventMusic = null;
                        }
                        eventMusic = Gdx.audio.newMusic(candidate);
                        eventMusic.setOnCompletionListener(completed -> {
                                try { completed.dispose(); }
                                catch (Exception ignored) { }
                                // The finished stream is always disposed, but the field is cleared
                                // only if it still points to that stream, so a newer stream is not
                                // lost.
                                if (eventMusic == completed) {
                                        eventMusic = null;
                                }
                        });
                        eventMusic.setVolume(1f);
                        eventMusic.play();
                } catch (Exception e) {
                        // Load or playback failures are logged and not rethrown, so callers go on
                        // without sound.
                        Gdx.app.error("Audio", "playEventStream failed: " + eventName, e);
                }
        }

    }
