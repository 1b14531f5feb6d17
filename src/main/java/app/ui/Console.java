package app.ui;

/** Passes messages meant for the player to the platform's message listener. */
public class Console {
    private static MessageListener listener;

    public static void setMessageListener(MessageListener messageListener) {
        listener = messageListener;
    }

    static void show(String title, String message) {
        if (listener != null) {
            listener.onMessage(title, message);
        } else {
            System.err.println(title + ": " + message);
        }
    }
}
