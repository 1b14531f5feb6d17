package app.ui;

/** One option of a menu (sub-message 74). */
class MenuOption {
    int id;
    String label;
    boolean toggle;
    int keyCode;
}
