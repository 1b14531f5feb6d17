package app.ui;

import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Small helpers shared by the screens, dialogs and renderers. */
public class UiUtils {
    private static final String XOR_KEY = "XOR_KEY_PLACEHOLDER";

    /** One world unit per pixel, so the screens lay out in pixels. */
    public static Viewport createViewport() {
        return new ScreenViewport();
    }

    /** Sets the smallest size the desktop window may be dragged to; other backends ignore it. */
    public static void setWindowMinSizeOf(int w, int h) {
        try {
            Object window = Gdx.graphics.getClass().getMethod("getWindow").invoke(Gdx.graphics);
            window.getClass().getMethod("setSizeLimits", int.class, int.class, int.class, int.class)
                    .invoke(window, w, h, -1, -1);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /** The largest size of the given aspect that fits in fraction of the display. */
    public static Vector2 computeViewportSize(int tileSize, float fraction, float aspect) {
        Graphics.DisplayMode mode = Gdx.graphics.getDisplayMode();
        float w = mode.width * fraction;
        float h = mode.height * fraction;
        if (w / h > aspect) {
            w = h * aspect;
        } else {
            h = w / aspect;
        }
        return new Vector2(w, h);
    }

    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Password form sent to the servers: each char XOR-ed with the key. */
    public static String xorCipher(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            sb.append((char) (s.charAt(i) ^ XOR_KEY.charAt(i % XOR_KEY.length())));
        }
        return sb.toString();
    }

    /** Stored password form: the UTF-8 bytes written as eight binary digits each. */
    public static String encodeBinary(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            String bits = Integer.toBinaryString(b & 0xFF);
            sb.append("00000000", bits.length(), 8).append(bits);
        }
        return sb.toString();
    }

    public static String decodeBinary(String s) {
        byte[] bytes = new byte[s.length() / 8];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(i * 8, i * 8 + 8), 2);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void setButtonText(TextButton button, String text) {
        Assets.setLabelText(button.getLabel(), text);
    }

    public static Label createLabel(String text, Color color, boolean wrap, int align) {
        Label label = new Label(text, new Label.LabelStyle(Assets.getFontForText(text), color));
        label.setWrap(wrap);
        label.setAlignment(align);
        return label;
    }

    /** True when the look code is a plain creature sprite, sent without the outfit block. */
    public static boolean isValidCode(int code) {
        return code != 0;
    }

    public static boolean isKnownCode(int code) {
        return isValidCode(code);
    }

    /** Sub-outfit id for an effect kind, paired as in UnitActor.setOverlay; -1 for none. */
    public static int tierForLevel(int kind) {
        if (kind < 2 || kind > 21 || kind == 16 || kind == 17) return -1;
        return kind / 2;
    }

    /** Only http and https links are opened; anything else gives null. */
    public static String normalizeUrl(String url) {
        String u = url.trim();
        String lower = u.toLowerCase(Locale.ROOT);
        return lower.startsWith("https://") || lower.startsWith("http://") ? u : null;
    }

    /** A figure is drawn two tiles high (see AvatarRenderer). */
    public static float getPlayerHeight(Settings settings) {
        return (settings != null ? settings.getTileSize() : 64) * 2f;
    }

    public static float getPlayerHeightOf(Settings settings) {
        return getPlayerHeight(settings);
    }

    /** Height of a title bar: three quarters of a tile. */
    public static float getNameplateHeight(Settings settings) {
        return (settings != null ? settings.getTileSize() : 64) * 0.75f;
    }

    public static float getNameplateHeightOf(Settings settings) {
        return getNameplateHeight(settings);
    }

    public static float readTotalHeight(NinePatch patch, float fallback) {
        return patch != null ? patch.getTotalHeight() : fallback;
    }

    public static float readTotalHeightOr(NinePatch patch, float fallback) {
        return readTotalHeight(patch, fallback);
    }

    public static float scaledPadding(float playerHeight) {
        return playerHeight * 0.1f;
    }
}
