package app.ui;

/**
 * Parts with no icon carry iconId -1. Icon and newline parts carry null text.
 */
class MessagePart {
    final MessageKind type;
    final String text;
    final int iconId;

    MessagePart(MessageKind type, String text, int iconId) {
        this.type = type;
        this.text = text;
        this.iconId = iconId;
    }

    /**
     * Text part. The iconId is set to -1 because no icon goes with it.
     */
    static MessagePart ofText(String text) {
        return new MessagePart(MessageKind.TEXT, text, -1);
    }

    static MessagePart ofIcon(int iconId) {
        return new MessagePart(MessageKind.ICON, null, iconId);
    }

    static MessagePart newline() {
        return new MessagePart(MessageKind.NEWLINE, null, -1);
    }
}
