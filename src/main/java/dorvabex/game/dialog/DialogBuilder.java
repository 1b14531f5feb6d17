/*
 * Collects dialog settings, items, options, choices and a button or input row in mutable fields,
 * and build() turns them into one DialogSpec. Callers chain the setters and add methods in any
 * order and call build() last. build() reads the host's tile size for the default minimum height.
 * It also decides which footer panels to show from both the explicit footer and the items' centre
 * and right texts. The lists are handed to the spec by reference, so adding to the builder after
 * build() also changes that spec's lists.
 */
package dorvabex.game.dialog;

import app.ui.Settings;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import app.util.Callback;
import app.util.ValueSupplier;

import java.util.ArrayList;
import java.util.List;

/**
 * Fluent builder for DialogSpec, where every setter returns this. The defaults are title "Menu",
 * shared options, a scrim, 3 grid columns and scrim alpha 0.55.
 */
public final class DialogBuilder {
    /**
     * The host supplies the tile size that build() reads. The constructor is package-private, so
     * only this package creates builders.
     */
    DialogBuilder(Settings host) {
        this.host = host;
    }

    public DialogBuilder setCompact(boolean compact) {
        this.compact = compact;
        return this;
    }

    public DialogBuilder setWide(boolean wide) {
        this.wide = wide;
        return this;
    }

    /**
     * Stored without checks and copied to the spec's gridColumns, so zero or negative values pass
     * through as given.
     */
    public DialogBuilder setGridColumns(int columns) {
        this.gridColumns = columns;
        return this;
    }

    /**
     * Copied to the spec as given, with no clamp to the range 0 to 1.
     */
    public DialogBuilder setScrimAlpha(float alpha) {
        this.scrimAlpha = alpha;
        return this;
    }

    public DialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The field starts false, so a dialog is not closable unless this is called with true.
     */
    public DialogBuilder setCloseable(boolean close) {
        this.closeable = close;
        return this;
    }

    public DialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Kept apart from onDismiss, and the spec stores the two callbacks separately.
     */
    public DialogBuilder setOnClose(Runnable task) {
        this.onClose = task;
        return this;
    }

    public DialogBuilder setOnDismiss(Runnable task) {
        this.onDismiss = task;
        return this;
    }

    public DialogBuilder setSharedOptions(boolean shared) {
        this.sharedOptions = shared;
        return this;
    }

    /**
     * Replaces any earlier footer. build() shows the left panel when this footer reports centre
     * text and the right panel when it reports right text. The left text switches on neither
     * panel.
     */
    public DialogBuilder setFooter(String footerLeft, String footerCenter, String footerRight) {
        this.footer = new DialogFooter(footerLeft, footerCenter, footerRight);
        return this;
    }

    /**
     * Each item then offers only the options of its own group.
     */
    public DialogBuilder clearSharedOptions() {
        return setSharedOptions(false);
    }

    /**
     * Left and right choices go to separate lists in call order, and duplicate texts or ids are
     * not rejected.
     */
    public DialogBuilder addLeftChoice(String text, int optionId) {
        this.leftChoices.add(new DialogChoice(text, optionId));
        return this;
    }

    public DialogBuilder addRightChoice(String text, int optionId) {
        this.rightChoices.add(new DialogChoice(text, optionId));
        return this;
    }

    public DialogBuilder setButtons(String yesText, String noText, Runnable onYes, Runnable onNo) {
        // Replaces any earlier buttons. There is no input (hasInput is false), so only
        // labels and callbacks are carried.
        this.buttons = new DialogButtons("", 0, 0, false, false, "", onYes, yesText, noText, onNo, false);
        return this;
    }

    public DialogBuilder addSizedItem(int id, int type, String text, int iconType, int iconId, Runnable action) {
        // The sized and unsized variants differ only in the flag stored as the item's closeOnClick
        // field.
        this.items.add(new DialogItem(id, type, text, action, iconType, iconId, true));
        return this;
    }

    public DialogBuilder addUnsizedItem(int id, int type, String text, int iconType, int iconId, Runnable action) {
        this.items.add(new DialogItem(id, type, text, action, iconType, iconId, false));
        return this;
    }

    public DialogBuilder addLabeledItem(int id, int type, String text, String count, String badge, Runnable action) {
        // No icon is resolved here, and the item always closes the dialog on click.
        this.items.add(new DialogItem(id, type, text, count, badge, action, (TextureRegion) null, true));
        return this;
    }

    /**
     * count and badge become the item's centerText and rightText. build() scans these to decide
     * whether to show the footer panels.
     */
    public DialogBuilder addSizedLabeledItem(int id, int type, String text, String count, String badge, int iconType, int iconId, Runnable action) {
        this.items.add(new DialogItem(id, type, text, count, badge, action, iconType, iconId, true));
        return this;
    }

    public DialogBuilder addUnsizedLabeledItem(int id, int type, String text, String count, String badge, int iconType, int iconId, Runnable action) {
        this.items.add(new DialogItem(id, type, text, count, badge, action, iconType, iconId, false));
        return this;
    }

    /**
     * The style is stored as the item's avatar, and closeOnClick is always true.
     */
    public DialogBuilder addStyledItem(int id, int type, String text, String count, String badge, CellStyle style, Runnable action) {
        this.items.add(new DialogItem(id, type, text, count, badge, action, style, true));
        return this;
    }

    public DialogBuilder addToggleOption(int id, String label, boolean current, Callback<Boolean> onChange) {
        // Toggle rows pass only an id, because DialogItem fills the type itself.
        this.items.add(new DialogItem(id, label, current, onChange));
        return this;
    }

    /**
     * max comes before min, matching DialogItem's slider constructor. The range and step are not
     * validated here.
     */
    public DialogBuilder addSliderOption(int id, String label, float max, float min, float step,
            ValueSupplier<Float> getter, Callback<Float> setter, Runnable release) {
        this.items.add(new DialogItem(id, label, max, min, step, getter, setter, release));
        return this;
    }

    /**
     * All options go into one list in call order. This one stores false as the right-side flag,
     * while addRightOption stores true.
     */
    public DialogBuilder addOption(int optionId, String text, Runnable action) {
        this.options.add(new OptionButton(optionId, text, false, action, true));
        return this;
    }

    public DialogBuilder addRightOption(int optionId, String text, Runnable action) {
        this.options.add(new OptionButton(optionId, text, true, action, true));
        return this;
    }

    /**
     * Shares the buttons field with setButtons, so whichever of the two is called last decides the
     * row. The confirm label is Ok, no cancel label or callback is kept, and hasInput is true.
     */
    public DialogBuilder setInput(String inputLabel, int slot, int maxLength, boolean passwordMode, boolean textInput,
            String initialText, Runnable action) {
        this.buttons = new DialogButtons(inputLabel, slot, maxLength, passwordMode, textInput, initialText, action, "Ok", null, null, true);
        return this;
    }

    /**
     * Reads host.getTileSize() on each call, so the default minimum height follows the tile size
     * at build time.
     */
    public DialogSpec build() {
        float tileSize = host.getTileSize();
        // Unset width means 0. Unset minHeight means 1.5 tiles but at least 44. For example,
        // tile 24 gives 36, raised to 44, and tile 40 gives 60.
        float width = this.width != null ? this.width.floatValue() : 0f;
        float minHeight = this.minHeight != null ? this.minHeight.floatValue() : Math.max(1.5f * tileSize, 44f);
        
        // Detecta se já existem colunas com footers nos items
        boolean hasFooterLeft = false;
        boolean hasFooterRight = false;
        // An item counts only when its text is non-null and non-empty. For example, a centerText
        // of "" is ignored. The loop stops early once both flags are set.
        for (DialogItem item : items) {
            if (item.centerText != null && !item.centerText.isEmpty()) hasFooterLeft = true;
            if (item.rightText != null && !item.rightText.isEmpty()) hasFooterRight = true;
            if (hasFooterLeft && hasFooterRight) break;
        }
        
        // Combina footers manuais com footers dos itens
        boolean finalLeftPanel = (footer != null && footer.hasCenter()) || hasFooterLeft;
        boolean finalRightPanel = (footer != null && footer.hasRight()) || hasFooterRight;
        DialogFooter finalFooter = footer;
        
        // Se detectou footers nos items mas não tem footer manual, cria um footer válido
        if (footer == null && (finalLeftPanel || finalRightPanel)) {
            finalFooter = new DialogFooter("", "", "");
        }
        
        DialogSpec d = new DialogSpec(host, title, finalFooter, finalLeftPanel, finalRightPanel, message, options, items, width, minHeight, hasScrim, onClose, sharedOptions,
            buttons, leftChoices, rightChoices, subtitle, subtitleType, closeable, onDismiss);
        // The appearance options are set after construction because the DialogSpec constructor
        // takes no parameters for them.
        d.compact = compact;
        d.wide = wide;
        d.gridColumns = gridColumns;
        d.scrimAlpha = scrimAlpha;
        return d;
    }

    private final Settings host;
    private String title = "Menu";
    private DialogFooter footer;
    private boolean closeable;
    private final List<DialogItem> items = new ArrayList<>();
    /**
     * Starts true, and clearSharedOptions or setSharedOptions(false) turns it off.
     */
    private boolean sharedOptions = true;

    private final List<OptionButton> options = new ArrayList<>();
    private String message;
    /**
     * Boxed so that null can mark an unset value, which lets build() apply its defaults.
     */
    private Float width;
    private Float minHeight;
    private boolean hasScrim = true;

    private Runnable onClose;

    private final List<DialogChoice> leftChoices = new ArrayList<>();

    /**
     * Null until setButtons or setInput is called.
     */
    private DialogButtons buttons;
    private final List<DialogChoice> rightChoices = new ArrayList<>();
    private String subtitle;
    private int subtitleType = 0;
    private Runnable onDismiss;
    
    // Opções de aparência
    private boolean compact = false;
    private boolean wide = false;
    private int gridColumns = 3;
    private float scrimAlpha = 0.55f;
}
