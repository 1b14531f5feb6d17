package dorvabex.game.dialog;

/** A message line of a dialog; type is its row style (0 normal, 1 highlighted, 2 disabled). */
final class DialogChoice {
    DialogChoice(String text, int type) {
        this.text = text;
        this.type = type;
    }

    final String text;
    final int type;
}
