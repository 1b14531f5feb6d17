package app.ui.util;

/** Receives one int value. */
public interface IntSink {
    void accept(int value);
}
