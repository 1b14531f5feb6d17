package dorvabex.game.dialog;

/**
 * Holds button labels and callbacks for a dialog.
 */
public final class DialogButtons {
    DialogButtons(String title,
            int width,
            int height,
            boolean showCloseButton,
            boolean keepAbove,
            String message,
            Runnable onConfirm,
            String yesLabel,
            String noLabel,
            Runnable onNo,
            boolean grayBackground) {
        this.title = title;
        this.width = width;
        this.height = height;
        this.showCloseButton = showCloseButton;
        // keepAbove is stored as modal, and grayBackground as autoDismiss.
        this.modal = keepAbove;
        this.message = message;
        this.onConfirm = onConfirm;
        // A null or empty yes label becomes "Ok". A null or empty no label stays null, meaning no
        // cancel text.
        this.confirmText = yesLabel != null && !yesLabel.isEmpty() ? yesLabel : "Ok";
        this.cancelText = (noLabel == null || noLabel.isEmpty()) ? null : noLabel;
        this.onCancel = onNo;
        this.autoDismiss = grayBackground;
    }

    final String title;
    final int width;
    final int height;
    final boolean showCloseButton;
    final boolean modal;
    final String message;
    final Runnable onConfirm;
    final String confirmText;
    final String cancelText;
    final Runnable onCancel;
    final boolean autoDismiss;
}
