/*
 * Action item that keeps an on/off state and reports each change to a callback; the base action is
 * a no-op.
 */
package app.ui;

import app.util.Callback;

public class ToggleItem extends ActionItem {
    private boolean enabled;
    private final Callback<Boolean> onChange;

    public ToggleItem(String label, boolean initialState, Callback<Boolean> onChange) {
        super(label, () -> {});
        this.enabled = initialState;
        this.onChange = onChange;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Flips first, then passes the new state; the initial state is never reported, and onChange
     * must not be null.
     */
    public void toggle() {
        enabled = !enabled;
        onChange.accept(enabled);
    }
}
