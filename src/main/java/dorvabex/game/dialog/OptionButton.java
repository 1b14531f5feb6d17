package dorvabex.game.dialog;

/**
 * A menu option. Enabled options are offered for the items whose id equals groupId; disabled ones
 * are drawn as footer rows.
 */
final class OptionButton {
    OptionButton(int groupId, String label, boolean enabled, Runnable action, boolean closeOnClick) {
        this.groupId = groupId;
        this.label = label;
        this.enabled = enabled;
        this.action = action;
        this.closeOnClick = closeOnClick;
    }

    final int groupId;
    final String label;
    final boolean enabled;
    final Runnable action;
    final boolean closeOnClick;
}
