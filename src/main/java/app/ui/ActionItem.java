package app.ui;

/** A menu entry: a title and what choosing it does. */
public class ActionItem {
    private final String title;
    private final Runnable action;

    public ActionItem(String title, Runnable action) {
        this.title = title;
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public Runnable getAction() {
        return action;
    }
}
