package app.ui;

/** Kind of a token of popup text. */
enum SegmentType {
    TEXT, ICON, NEWLINE
}
