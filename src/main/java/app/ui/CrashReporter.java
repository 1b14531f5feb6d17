/*
 * installHandler sends every uncaught exception to handleCrash. handleCrash prints the stack
 * trace, writes a report with the thread and current screen class into crashes/, tells the player
 * through Console, and exits the app when one is running. uploadPendingReports later sends the
 * saved files one at a time and deletes each one after sending it. At the first IOException it
 * stops, leaving that file and any not yet reached for another call.
 */
package app.ui;

import com.badlogic.gdx.Gdx;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/** Saves crash reports under crashes/, tells the player, and later sends them to the game server. */
public class CrashReporter {
    private static final File DIR = new File("crashes");

    public static void installHandler(MainGame game) {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handleCrash(game, thread, error));
    }

    public static void handleCrash(MainGame game, Thread thread, Throwable error) {
        error.printStackTrace();
        DIR.mkdirs();
        // Reports are named crash-<millis>.txt, which is the prefix that uploadPendingReports
        // filters on.
        File report = new File(DIR, "crash-" + System.currentTimeMillis() + ".txt");
        try (PrintWriter out = new PrintWriter(report, StandardCharsets.UTF_8)) {
            out.println(new Date() + "  thread=" + thread.getName()
                    + "  screen=" + (game.getScreen() == null ? "none" : game.getScreen().getClass().getSimpleName()));
            error.printStackTrace(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Console.show("Error", "The game stopped after an error.\nA report was saved to " + report.getPath());
        // Gdx.app is null if the crash happens before the application starts, so exit is skipped
        // in that case.
        if (Gdx.app != null) {
            Gdx.app.exit();
        }
    }

    /** Sends every saved report and deletes each one that went out; the rest wait for the next login. */
    public static void uploadPendingReports(GameClient client) {
        File[] reports = DIR.listFiles((dir, name) -> name.startsWith("crash-"));
        // listFiles returns null when the directory does not exist or cannot be read, so there is
        // nothing to send.
        if (reports == null) {
            return;
        }
        for (File report : reports) {
            try {
                client.sendCrashReport(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
                report.delete();
            } catch (IOException e) {
                return;
            }
        }
    }
}
