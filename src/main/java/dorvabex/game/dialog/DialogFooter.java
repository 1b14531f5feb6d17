/*
 * Holds three heading strings; center and right count as present only when they are non-null and
 * non-empty, while left is kept exactly as given.
 */
package dorvabex.game.dialog;

/** Column headings of a dialog: left, center and right. */
final class DialogFooter {
    DialogFooter(String left, String center, String right) {
        this.left = left;
        this.center = center;
        this.right = right;
    }

    boolean hasCenter() {
        return center != null && !center.isEmpty();
    }

    boolean hasRight() {
        return right != null && !right.isEmpty();
    }

    final String left;
    final String center;
    final String right;
}
