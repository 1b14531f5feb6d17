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
        // itemId is stored in iconType and quantity in iconId, and the flag becomes
        // closeOnClick.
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
        // The first coordinate argument is stored in id and the second in type, whatever the
        // parameter names say.
        this.id = rowIndex;
        this.type = columnIndex;
        this.title = label;
        this.centerText = count;
        this.rightText = quantity;
        this.onClick = action;
        this.closeOnClick = resolvedInfo;
        this.iconRegion = resolvedIcon;
        this.iconType = preferredHeight;
        this.iconId = desc;
        this.avatar = iconId;
        this.checked = itemId;
        this.onToggle = style;
        this.max = spriteId;
        this.min = targetHeight;
        this.step = min;
        this.valueSupplier = current;
        this.valueConsumer = desiredValue;
        this.onRelease = spriteLoader;
    }

    final int id;
    final int type;
    final String title;
    final String centerText;
    final String rightText;
    final Runnable onClick;
    final boolean closeOnClick;
    final TextureRegion iconRegion;
    final Integer iconType;
    final Integer iconId;
    final CellStyle avatar;
    final boolean checked;
    final Callback<Boolean> onToggle;
    final float max;
    final float min;
    final float step;
    final ValueSupplier<Float> valueSupplier;
    final Callback<Float> valueConsumer;
    final Runnable onRelease;
}
