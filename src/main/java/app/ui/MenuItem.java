package app.ui;

import dorvabex.game.dialog.CellStyle;

/** One item of a menu (sub-message 73). */
class MenuItem {
    int id;
    String text;
    String detail;
    String extra;
    int type;
    Integer styleKind;
    Integer styleValue;
    CellStyle cellStyle;
}
