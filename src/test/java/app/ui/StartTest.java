/*
 * Starts the real desktop launcher on its own thread and runs three ordered tests against that one
 * live window, which they share through the static launcher field and Gdx.app. The first waits for
 * the account list, and the second reruns asset initialization with null settings on the render
 * thread. The last installs a screen that throws, then expects a crash report file named in the
 * console message and the launcher thread to end.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.ScreenAdapter;

import dorvabex.game.lwjgl3.Lwjgl3Launcher;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/** Runs the desktop launcher in a window (needs a display, e.g. Xvfb). */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    static Thread launcher;

    /** The running game's current screen, read on the render thread; null until the window runs. */
    static Screen currentScreen() throws InterruptedException {
        // Gdx.app stays null until the launcher has created the application.
        if (Gdx.app == null) return null;
        BlockingQueue<Object> answer = new LinkedBlockingQueue<>();
        Gdx.app.postRunnable(() -> {
            Screen s = ((Game) Gdx.app.getApplicationListener()).getScreen();
            // The queue refuses null, so "none" marks a missing screen; it and a 5-second timeout
            // both come back as null, and the caller keeps polling.
            answer.add(s == null ? "none" : s);
        });
        Object s = answer.poll(5, TimeUnit.SECONDS);
        return s instanceof Screen ? (Screen) s : null;
    }

    @Test
    @Order(1)
    void startsToTheMainMenu() throws Exception {
        launcher = new Thread(() -> Lwjgl3Launcher.main(new String[0]));
        launcher.start();
        // Polls every 200 ms for up to a minute until a screen is set.
        long end = System.currentTimeMillis() + 60_000;
        Screen screen = null;
        while (screen == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            screen = currentScreen();
        }
        assertInstanceOf(AccountListScreen.class, screen);
    }

    @Test
    @Order(2)
    void assetsInitializeWithoutSettings() throws Exception {
        BlockingQueue<Object> done = new LinkedBlockingQueue<>();
        Gdx.app.postRunnable(() -> {
            try {
                // Runs on the render thread, and a RuntimeException is queued so that assertEquals
                // reports it instead of timing out.
                Assets.initialize(null);
                done.add("done");
            } catch (RuntimeException e) {
                done.add(e);
            }
        });
        assertEquals("done", done.poll(30, TimeUnit.SECONDS));
    }

    @Test
    @Order(3)
    void aScreenThatThrowsIsReported() throws Exception {
        BlockingQueue<String> told = new LinkedBlockingQueue<>();
        Console.setMessageListener((title, message) -> told.add(message));
        Screen failing = new ScreenAdapter() {
            @Override
            public void render(float delta) {
                throw new IllegalStateException("screen failed on purpose");
            }
        };
        Gdx.app.postRunnable(() -> ((Game) Gdx.app.getApplicationListener()).setScreen(failing));

        String message = told.poll(30, TimeUnit.SECONDS);
        assertTrue(message != null && message.contains("crashes"), String.valueOf(message));
        // The report path is the message text from "crashes" to its end, trimmed.
        File report = new File(message.substring(message.indexOf("crashes")).trim());
        assertTrue(Files.readString(report.toPath()).contains("screen failed on purpose"));
        report.delete();
        // The launcher's thread must finish within 30 seconds once the crash has been reported.
        launcher.join(30_000);
        assertEquals(false, launcher.isAlive());
    }
}
