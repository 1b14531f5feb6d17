package app.ui;

/** Shows a message with a title to the player. */
public interface MessageListener {
    void onMessage(String title, String message);
}
