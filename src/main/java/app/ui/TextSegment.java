/*
 * Immutable segment produced by tokenize for wrapText: a text run, an icon index or a line break.
 * The factory methods set unused fields to null or -1.
 */
package app.ui;

class TextSegment {
    final SegmentType type;
    final String text;
    final int iconIndex; // válido apenas quando type == ICON

    TextSegment(SegmentType t, String txt, int idx) {
        this.type = t;
        this.text = txt;
        this.iconIndex = idx;
    }

    static TextSegment ofText(String txt) {
        return new TextSegment(SegmentType.TEXT, txt, -1);
    }

    static TextSegment ofIcon(int idx) {
        return new TextSegment(SegmentType.ICON, null, idx);
    }

    static TextSegment newline() {
        return new TextSegment(SegmentType.NEWLINE, null, -1);
    }
}
