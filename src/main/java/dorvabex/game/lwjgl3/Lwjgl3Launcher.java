/*
 * Configures and starts the desktop window. The window is sized to 70% of the primary display, can
 * shrink no smaller than 640x360 and is hidden at start. Console messages are routed to message
 * boxes before MainGame starts.
 */
package dorvabex.game.lwjgl3;

import app.ui.Console;
import app.ui.MainGame;

import com.badlogic.gdx.Graphics.DisplayMode;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.util.Arrays;
import java.util.List;

/** Launches the desktop (LWJGL3) application. */
public class Lwjgl3Launcher {

    private static final List<String> resolutions = Arrays.asList("640x360", "1110x620");

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("");
        config.useVsync(true);
        // The frame cap is set one above the display refresh rate, and vsync is on.
        config.setForegroundFPS(Lwjgl3ApplicationConfiguration.getDisplayMode().refreshRate + 1);

        float scalePercentage = 0.7f;
        DisplayMode primaryMode = Lwjgl3ApplicationConfiguration.getDisplayMode();
        // The casts truncate, so a 1920x1080 display gives a 1344x756 window.
        int width = (int) (primaryMode.width * scalePercentage);
        int height = (int) (primaryMode.height * scalePercentage);

        config.setWindowedMode(width, height);
        String currentRes = width + "x" + height;

        // Only an exact match with a listed size fixes the window size. For example, a 1600x900
        // display yields 1120x630, which is not listed, so the window stays resizable.
        if (resolutions.contains(currentRes)) {
            config.setResizable(false);
        } else {
            config.setResizable(true);
        }
        // The -1 values leave the maximum width and height unbounded.
        config.setWindowSizeLimits(640, 360, -1, -1);
        config.setWindowIcon(
            "dorvabex128.png",
            "dorvabex64.png",
            "dorvabex32.png",
            "dorvabex16.png"
        );
        config.setInitialVisible(false);

        Console.setMessageListener(new MessageForwarder());

        new Lwjgl3Application(new MainGame(), config);
    }
}
