package app.ui;

/** A message line of a menu (sub-message 71); value 1 is highlighted. */
class LeftChoice {
    String label;
    int value;
}
