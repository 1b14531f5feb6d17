package dorvabex.game.dialog;

import app.util.Callback;
import app.util.ValueSupplier;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * One dialog entry: a grid cell, a toggle or a slider. Every constructor funnels into the full one
 * and leaves unrelated fields null, false or zero.
 */
public final class DialogItem {
    DialogItem(int row, int col, String text, Runnable action, int itemId, int quantity, boolean manual) {
        // itemId is stored in primaryValue and quantity in secondaryValue, and the flag becomes
        // enabled.
        this(row, col, text, null, null, action, manual, null, itemId, quantity, null, false, null, 0, 0, 0, null, null, null);
    }

    /**
     * Carries a ready TextureRegion instead of an item id, so both numeric values stay null.
     */
    DialogItem(int hpId, int hp, String text, String count, String badge, Runnable action, TextureRegion resolved, boolean action2) {
        this(hpId, hp, text, count, badge, action, action2, resolved, null, null, null, false, null, 0, 0, 0, null, null, null);
    }

    DialogItem(int hpId, int hp, String text, String count, String badge, Runnable action, int aDefault, int itemId, boolean styleNewline) {
        this(hpId, hp, text, count, badge, action, styleNewline, null, aDefault, itemId, null, false, null, 0, 0, 0, null, null, null);
    }

    /**
     * The style travels with the item, and the flag becomes enabled.
     */
    DialogItem(int hpId, int hp, String text, String count, String badge, Runnable action, CellStyle style, boolean selectable) {
        this(hpId, hp, text, count, badge, action, selectable, null, null, null, style, false, null, 0, 0, 0, null, null, null);
    }

    DialogItem(int hpId, String text, boolean checked, Callback<Boolean> onAction) {
        // Toggles fix the second coordinate at 3, and sliders use 4.
        this(hpId, 3, text, null, null, null, false, null, null, null, null, checked, onAction, 0, 0, 0, null, null, null);
    }

    DialogItem(int hpId, String text, float max, float min, float current, ValueSupplier<Float> header, Callback<Float> desc, Runnable itemId) {
        this(hpId, 4, text, null, null, null, false, null, null, null, null, false, null, max, min, current, header, desc, itemId);
    }

    DialogItem(int rowIndex, int columnIndex, String label, String count, String quantity, Runnable action, boolean resolvedInfo, TextureRegion resolvedIcon, Integer preferredHeight, Integer desc, CellStyle iconId, boolean itemId, Callback<Boolean> style, float spriteId, float targetHeight, float min, ValueSupplier<Float> current, Callback<Float> desiredValue, Runnable spriteLoader) {
        // The first coordinate argument is stored in column and the second in row, whatever the
        // parameter names say.
        this.column = rowIndex;
        this.row = columnIndex;
        this.label = label;
        this.secondaryLabel = count;
        this.tertiaryLabel = quantity;
        this.onClick = action;
        this.enabled = resolvedInfo;
        this.icon = resolvedIcon;
        this.primaryValue = preferredHeight;
        this.secondaryValue = desc;
        this.style = iconId;
        this.checkable = itemId;
        this.onToggle = style;
        this.sliderValue = spriteId;
        this.sliderMin = targetHeight;
        this.sliderMax = min;
        this.valueSupplier = current;
        this.valueConsumer = desiredValue;
        this.onRelease = spriteLoader;
    }

    final int column;
    final int row;
    final String label;
    final String secondaryLabel;
    final String tertiaryLabel;
    final Runnable onClick;
    final boolean enabled;
    final TextureRegion icon;
    final Integer primaryValue;
    final Integer secondaryValue;
    final CellStyle style;
    final boolean checkable;
    final Callback<Boolean> onToggle;
    final float sliderValue;
    final float sliderMin;
    final float sliderMax;
    final ValueSupplier<Float> valueSupplier;
    final Callback<Float> valueConsumer;
    final Runnable onRelease;
}
