package app.ui;

/** Text input request of a menu (sub-message 72): kind 9 string, kind 12 numeric. */
class MenuHeader {
    String label;
    int count;
    int kind;
    int slot;
    String hint;
}
