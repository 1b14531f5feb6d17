/*
 * Holds one segment of a message, of a kind set by SegmentType, built through the three factories
 * below.
 */
package app.ui;

class MessagePart {
    final SegmentType type;
    final String text;
    /**
     * Only icon parts set a real id; text and newline parts hold -1, and only text parts have
     * non-null text.
     */
    final int iconId;

    MessagePart(SegmentType type, String text, int iconId) {
        this.type = type;
        this.text = text;
        this.iconId = iconId;
    }

    static MessagePart ofText(String text) {
        return new MessagePart(SegmentType.TEXT, text, -1);
    }

    static MessagePart ofIcon(int iconId) {
        return new MessagePart(SegmentType.ICON, null, iconId);
    }

    static MessagePart newline() {
        return new MessagePart(SegmentType.NEWLINE, null, -1);
    }
}
