package app.ui;

import com.badlogic.gdx.Gdx;

/** Keeps error reports from the login server in DORVABEX/errors.log. */
public final class ErrorLog {

    /** Appends the message and, when given, the server's stack text. A failed write is ignored. */
    public static void saveError(String message, String stack) {
        try {
            Gdx.files.local("DORVABEX/errors.log").writeString(new java.util.Date() + "  " + message + "\n"
                    + (stack != null ? stack + "\n" : ""), true, "UTF-8");
        } catch (Throwable ignored) {}
    }

    private ErrorLog() {
    }
}
