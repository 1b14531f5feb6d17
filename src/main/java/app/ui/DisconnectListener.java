package app.ui;

/** Told when the game connection ends without a fresh server message on screen. */
public interface DisconnectListener {
    void onDisconnected();
}
