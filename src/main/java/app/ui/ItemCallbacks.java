/*
 * Holds a slider entry's range and its value hooks in final fields. The label and click action go
 * to ActionItem through the constructor, and getLabel and getClickAction return them through
 * getTitle and getAction.
 */
package app.ui;

import app.util.Callback;
import app.util.ValueSupplier;

/** A slider menu entry: its range, where its value comes from and goes to, and what releasing it does. */
public class ItemCallbacks extends ActionItem {
    /**
     * The constructor does not check that min is below max or that step is positive; it stores
     * whatever it is given.
     */
    private final float min, max, step;
    /**
     * The supplier is where the slider's current value is read from, and the callback is where a
     * new value is sent. Neither is checked for null.
     */
    private final ValueSupplier<Float> valueSupplier;
    private final Callback<Float> valueCallback;

    public ItemCallbacks(String label, float min, float max, float step, ValueSupplier<Float> valueSupplier,
                         Callback<Float> valueCallback, Runnable clickAction) {
        super(label, clickAction);
        this.min = min;
        this.max = max;
        this.step = step;
        this.valueSupplier = valueSupplier;
        this.valueCallback = valueCallback;
    }

    public String getLabel() {
        return getTitle();
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public float getStep() {
        return step;
    }

    public ValueSupplier<Float> getValueSupplier() {
        return valueSupplier;
    }

    public Callback<Float> getValueCallback() {
        return valueCallback;
    }

    public Runnable getClickAction() {
        return getAction();
    }
}
