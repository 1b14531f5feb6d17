/*
 * Gives each of four movement actions a display name and a default libGDX key code, which is an
 * arrow key.
 */
package app.ui;

import com.badlogic.gdx.Input;

/** Actions the player can bind to a key, with their default keys. */
public enum KeyAction {
    MOVE_UP("Move Up", Input.Keys.UP),
    MOVE_RIGHT("Move Right", Input.Keys.RIGHT),
    MOVE_DOWN("Move Down", Input.Keys.DOWN),
    MOVE_LEFT("Move Left", Input.Keys.LEFT);

    private final String displayName;
    private final int defaultKey;

    KeyAction(String displayName, int defaultKey) {
        this.displayName = displayName;
        this.defaultKey = defaultKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * This returns the display name, the same as getDisplayName, and not the constant's enum
     * name().
     */
    public String getName() {
        return displayName;
    }

    /**
     * The value is an Input.Keys code and can be compared with keycodes from input events.
     */
    public int defaultKey() {
        return defaultKey;
    }
}
