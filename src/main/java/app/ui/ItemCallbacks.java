package app.ui;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** A slider menu entry: its range, where its value comes from and goes to, and what releasing it does. */
public class ItemCallbacks extends ActionItem {
    private final float min, max, step;
    private final Supplier<Float> valueSupplier;
    private final Consumer<Float> valueCallback;

    public ItemCallbacks(String label, float min, float max, float step, Supplier<Float> valueSupplier,
                         Consumer<Float> valueCallback, Runnable clickAction) {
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

    public Supplier<Float> getValueSupplier() {
        return valueSupplier;
    }

    public Consumer<Float> getValueCallback() {
        return valueCallback;
    }

    public Runnable getClickAction() {
        return getAction();
    }
}
