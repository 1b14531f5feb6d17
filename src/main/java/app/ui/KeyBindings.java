/*
 * Keeps one key code per KeyAction, read from preferences on first use and written back on every
 * change. The accessors load lazily, so callers need no set-up order.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;

import java.util.EnumMap;
import java.util.Map;

/**
 * Static bindings, read once from the "dorvabex_keybinds" preferences: one integer per KeyAction
 * name, or the action's default key when none is saved.
 */
public class KeyBindings {
    private static final Map<KeyAction, Integer> bindings = new EnumMap<>(KeyAction.class);
    /**
     * Doubles as the loaded flag: it is null until load() has run once.
     */
    private static Preferences prefs;

    public static void load() {
        if (prefs != null)
            return;

        prefs = Gdx.app.getPreferences("dorvabex_keybinds");
        for (KeyAction a : KeyAction.values()) {
            int defaultKey = a.defaultKey();
            int key = prefs.getInteger(a.name(), defaultKey);
            bindings.put(a, key);
        }
    }

    public static void ensureLoaded() {
        if (prefs == null)
            load();
    }

    public static void setKey(KeyAction action, int key) {
        ensureLoaded();
        bindings.put(action, key);
        prefs.putInteger(action.name(), key);
        // Flushes at once, so each change persists on its own.
        prefs.flush();
    }

    public static int getKey(KeyAction action) {
        ensureLoaded();
        return CollectionUtils.getOrDefault(bindings, action, action.defaultKey());
    }

    public static String getKeyName(KeyAction action) {
        return Input.Keys.toString(getKey(action));
    }

    public static boolean isJustPressed(KeyAction action) {
        ensureLoaded();
        // True only in the frame when the bound key went down, not while it is held.
        return Gdx.input.isKeyJustPressed(getKey(action));
    }

    public static void resetDefaults() {
        ensureLoaded();
        for (KeyAction a : KeyAction.values()) {
            // Goes through setKey, so each action is written and flushed one at a time.
            setKey(a, a.defaultKey());
        }
    }
}
