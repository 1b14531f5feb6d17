/*
 * A snapshot of a dialog that DialogBuilder.build() produces. Texts, footer, panel flags, items,
 * options, choices, buttons and callbacks are final fields set once in the constructor. The four
 * appearance fields stay mutable, and build() overwrites them right after construction. The lists
 * are stored by reference, so they are shared with the builder that made them.
 */
package dorvabex.game.dialog;

import app.ui.Settings;

import java.util.List;

public final class DialogSpec {
    DialogSpec(Settings host, String title, DialogFooter footer, boolean showLeft, boolean showRight, String message, List<OptionButton> options,
            List<DialogItem> items, float width, float minHeight, boolean hasScrim, Runnable onClose,
            boolean sharedOptions, DialogButtons buttons, List<DialogChoice> leftChoices,
            List<DialogChoice> rightChoices, String subtitle, int subtitleType, boolean closable, Runnable onDismiss) {
        this.host = host;
        this.title = title;
        this.footer = footer;
        // showLeft and showRight arrive already combined by build() from the explicit footer and
        // the items' centre and right texts.
        this.hasLeftPanel = showLeft;
        this.hasRightPanel = showRight;
        this.message = message;
        this.options = options;
        this.items = items;
        this.width = width;
        this.minHeight = minHeight;
        this.hasScrim = hasScrim;
        this.onClose = onClose;
        this.sharedOptions = sharedOptions;
        this.buttons = buttons;
        this.rightChoices = rightChoices;
        this.leftChoices = leftChoices;
        this.subtitle = subtitle;
        this.subtitleType = subtitleType;
        this.closable = closable;
        this.onDismiss = onDismiss;
    }

    final Settings host;
    final String title;
    final DialogFooter footer;
    final boolean hasLeftPanel;
    final boolean hasRightPanel;
    final boolean sharedOptions;
    final String message;
    final List<OptionButton> options;
    final DialogButtons buttons;
    final boolean closable;
    final List<DialogItem> items;
    final float width;
    final float minHeight;
    final boolean hasScrim;
    final Runnable onClose;
    final List<DialogChoice> leftChoices;
    final List<DialogChoice> rightChoices;
    final String subtitle;
    final int subtitleType;
    final Runnable onDismiss;
    
    // Opções de aparência
    boolean compact = false;
    /**
     * These defaults match DialogBuilder's, so a spec created without build() still gets 3 columns
     * and a scrim alpha of 0.55.
     */
    int gridColumns = 3;
    boolean wide = false;
    float scrimAlpha = 0.55f;
}
