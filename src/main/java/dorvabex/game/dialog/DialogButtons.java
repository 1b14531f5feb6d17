/*
 * Holds a dialog's confirm and cancel row and its optional text input settings in final,
 * package-private fields. It is built by DialogBuilder.setButtons or setInput.
 */
package dorvabex.game.dialog;

public final class DialogButtons {
    DialogButtons(String inputLabel,
            int slot,
            int maxLength,
            boolean passwordMode,
            boolean textInput,
            String initialText,
            Runnable onConfirm,
            String yesLabel,
            String noLabel,
            Runnable onNo,
            boolean hasInput) {
        this.inputLabel = inputLabel;
        this.slot = slot;
        this.maxLength = maxLength;
        this.passwordMode = passwordMode;
        this.textInput = textInput;
        this.initialText = initialText;
        this.onConfirm = onConfirm;
        // A null or empty confirm label becomes "Ok". A null or empty cancel label is stored as
        // null, so a missing cancel label is never an empty string.
        this.confirmText = yesLabel != null && !yesLabel.isEmpty() ? yesLabel : "Ok";
        this.cancelText = (noLabel == null || noLabel.isEmpty()) ? null : noLabel;
        this.onCancel = onNo;
        this.hasInput = hasInput;
    }

    final String inputLabel;
    final int slot;
    final int maxLength;
    final boolean passwordMode;
    final boolean textInput;
    final String initialText;
    final Runnable onConfirm;
    final String confirmText;
    final String cancelText;
    final Runnable onCancel;
    final boolean hasInput;
}
