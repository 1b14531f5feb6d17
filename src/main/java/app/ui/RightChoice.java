package app.ui;

/** A footer line of a menu. */
class RightChoice {
    String label;
    int value;
}
