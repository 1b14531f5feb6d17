/*
 * One row of a dialog: a plain or labeled action item, a styled item, a toggle or a slider, all
 * kept in final package-private fields. Each short constructor fills the fields its kind uses. It
 * passes null, false or 0 for the rest to the full constructor, which only assigns them. The type
 * field tells the kinds apart, and count and badge texts land in centerText and rightText.
 */
package dorvabex.game.dialog;

import app.util.Callback;
import app.util.ValueSupplier;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public final class DialogItem {
    /**
     * The icon is kept as a type and id pair. iconRegion stays null, and there is no centre or
     * right text.
     */
    DialogItem(int id, int type, String text, Runnable action, int iconType, int iconId, boolean closeOnClick) {
        this(id, type, text, null, null, action, closeOnClick, null, iconType, iconId, null, false, null, 0, 0, 0, null, null, null);
    }

    /**
     * Takes an already resolved region in place of an icon type and id, so iconType and iconId
     * stay null.
     */
    DialogItem(int id, int type, String text, String count, String badge, Runnable action, TextureRegion resolved, boolean closeOnClick) {
        this(id, type, text, count, badge, action, closeOnClick, resolved, null, null, null, false, null, 0, 0, 0, null, null, null);
    }

    /**
     * count goes to centerText and badge goes to rightText.
     */
    DialogItem(int id, int type, String text, String count, String badge, Runnable action, int iconType, int iconId, boolean closeOnClick) {
        this(id, type, text, count, badge, action, closeOnClick, null, iconType, iconId, null, false, null, 0, 0, 0, null, null, null);
    }

    /**
     * The style travels with the item, and the flag becomes closeOnClick.
     */
    DialogItem(int id, int type, String text, String count, String badge, Runnable action, CellStyle style, boolean closeOnClick) {
        this(id, type, text, count, badge, action, closeOnClick, null, null, null, style, false, null, 0, 0, 0, null, null, null);
    }

    DialogItem(int id, String text, boolean checked, Callback<Boolean> onToggle) {
        // Toggles fix the type at 3, and sliders use 4.
        this(id, 3, text, null, null, null, false, null, null, null, null, checked, onToggle, 0, 0, 0, null, null, null);
    }

    /**
     * The value is read through valueSupplier and written through valueConsumer, and onRelease is
     * stored alongside them. Nothing checks that min is below max or that step is positive.
     */
    DialogItem(int id, String text, float max, float min, float step, ValueSupplier<Float> valueSupplier, Callback<Float> valueConsumer, Runnable onRelease) {
        this(id, 4, text, null, null, null, false, null, null, null, null, false, null, max, min, step, valueSupplier, valueConsumer, onRelease);
    }

    /**
     * Every other constructor delegates here. It assigns fields as given, without checks or
     * copies. iconType and iconId are boxed Integers so that null can mean no icon.
     */
    DialogItem(int id, int type, String title, String centerText, String rightText, Runnable onClick, boolean closeOnClick, TextureRegion iconRegion, Integer iconType, Integer iconId, CellStyle avatar, boolean checked, Callback<Boolean> onToggle, float max, float min, float step, ValueSupplier<Float> valueSupplier, Callback<Float> valueConsumer, Runnable onRelease) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.centerText = centerText;
        this.rightText = rightText;
        this.onClick = onClick;
        this.closeOnClick = closeOnClick;
        this.iconRegion = iconRegion;
        this.iconType = iconType;
        this.iconId = iconId;
        this.avatar = avatar;
        this.checked = checked;
        this.onToggle = onToggle;
        this.max = max;
        this.min = min;
        this.step = step;
        this.valueSupplier = valueSupplier;
        this.valueConsumer = valueConsumer;
        this.onRelease = onRelease;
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
