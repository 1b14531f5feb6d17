package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar.ProgressBarStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;

/**
 * Centralized UI theme.
 * Provides reusable colors, drawables and styles for UI components.
 */
public final class Skin {

    // ==================== COLOR PALETTE ====================

    public static final Color primaryColor         = parseColor(0xF4E8C1FFL); // Cream
    public static final Color buttonTopColor       = parseColor(0xD4C5A0FFL); // Tan (text button body)
    public static final Color shadowColor          = parseColor(0xC8B88AFFL); // Khaki
    public static final Color textColor            = parseColor(0x2C1810FFL); // Dark brown (text on light bg)
    public static final Color highlightColor       = parseColor(0x5A3D2BFFL); // Warm brown (secondary text)
    public static final Color disabledTextColor    = parseColor(0x8A7560FFL); // Greyish brown (disabled/error text)
    public static final Color trackColor           = parseColor(0xC9A84CFFL); // Ochre (progress fill)
    public static final Color panelColor           = parseColor(0x8A6D2BFFL); // Brown (panel borders)
    // Accent colors
    public static final Color altAccentColor       = parseColor(0x8B1A1AFFL); // Dark red
    public static final Color warningColor         = parseColor(0xB22222FFL); // Red
    public static final Color successColor         = parseColor(0x2D4A2DFFL); // Dark green
    public static final Color infoColor            = parseColor(0x4A7A3AFFL); // Green

    // Background gradient colors
    public static final Color gradientEndColor     = parseColor(0x1A0F0AFFL); // Dark brown
    public static final Color gradientStartColor   = parseColor(0x0D0806FFL); // Deep brown

    public static final Color insetColor           = parseColor(0x1A0F08FFL); // Dark brown (inset/inactive elements)

    // ==================== TEXTURES & DRAWABLES ====================

    public static Texture gradientTexture;
    public static NinePatchDrawable raisedPanel;
    public static NinePatchDrawable insetPanel;
    public static NinePatchDrawable primaryButtonUp;
    public static NinePatchDrawable secondaryButtonUp;
    public static NinePatchDrawable textButtonUp;
    public static NinePatchDrawable textButtonDown;
    public static NinePatchDrawable ghostButtonUp;
    public static NinePatchDrawable ghostButtonDown;
    public static NinePatchDrawable imageButtonUp;
    public static NinePatchDrawable imageButtonDown;
    public static NinePatchDrawable tabBackground;
    public static NinePatchDrawable progressBackground;
    public static NinePatchDrawable progressKnob;
    public static TextureRegionDrawable separatorDrawable;
    public static NinePatchDrawable overlayBackground;
    public static TextureRegionDrawable dimOverlay;

    // ==================== REUSABLE STYLES ====================

    public static LabelStyle titleLabelStyle;
    public static LabelStyle bodyLabelStyle;
    public static LabelStyle errorLabelStyle;
    public static LabelStyle successLabelStyle;
    public static LabelStyle hintLabelStyle;
    public static LabelStyle infoLabelStyle;      // Accent color text

    public static TextButtonStyle primaryTextButtonStyle;
    public static TextButtonStyle ghostTextButtonStyle;

    public static ProgressBarStyle progressBarStyle;

    // ==================== INTERNAL STATE ====================

    private static boolean initialized = false;
    private static final Array<Texture> allocatedTextures = new Array<>();

    // ==================== INITIALIZATION ====================

    /**
     * Initializes all UI assets. Must be called after Gdx is ready.
     * Safe to call multiple times - will only initialize once.
     */
    public static void initialize() {
        // Only initialize once, until dispose()
        if (initialized) return;

        // Mark as initialized immediately to prevent duplicate init
        initialized = true;

        // ===== FONTS =====
        BitmapFont font = Assets.currentFont;

        // ===== TEXTURES =====
        gradientTexture = createGradientTexture(1, 512, gradientStartColor, gradientEndColor);

        // ===== SOLID COLOR DRAWABLES =====
        dimOverlay = createSolidDrawable(0f, 0f, 0f, 0.6f);

        // ===== NINE-PATCH DRAWABLES =====
        raisedPanel = createRoundedPanel(primaryColor, textColor, 20);

        // Inset panel (darker background for fields/progress tracks/inactive buttons)
        insetPanel = createBorderedPanel(insetColor, panelColor, 1, 6);

        // Primary button (filled)
        Color buttonBodyColor = parseColor(0xEDE0BEFFL);
        // The alpha byte here is 0x18, which is 24/255, about 0.09. The one-pixel border ring
        // keeps that low alpha, so the button edge is only a faint outline.
        Color buttonBorderColor = parseColor(0x2C181018L);
        primaryButtonUp = createBorderedPanel(buttonBodyColor, buttonBorderColor, 1, 5);

        // Secondary button
        Color secondaryButtonBody = parseColor(0xE8D8A0FFL); // light tan
        Color secondaryButtonBorder = panelColor;
        secondaryButtonUp = createBorderedPanel(secondaryButtonBody, secondaryButtonBorder, 1, 5);

        // Text button (alternative style with different colors)
        Color textButtonBody = buttonTopColor;
        Color textButtonBorder = highlightColor;
        textButtonUp = createBorderedPanel(textButtonBody, textButtonBorder, 1, 5);
        textButtonDown = createBorderedPanel(parseColor(0xC8B890FFL), textColor, 1, 5);

        // Ghost button
        ghostButtonUp = createBorderedPanel(successColor, panelColor, 1, 5);
        // The ghost button's pressed and hover look uses the lighter green body with an ochre
        // border.
        ghostButtonDown = createBorderedPanel(infoColor, trackColor, 1, 5);

        // Image buttons (with border accents)
        imageButtonUp = createBorderedPanel(parseColor(0x3A1010FFL), altAccentColor, 1, 4);
        imageButtonDown = createBorderedPanel(parseColor(0x501818FFL), warningColor, 1, 4);

        // Tab buttons
        tabBackground = createBorderedPanel(parseColor(0xEADCB4FFL), parseColor(0x2C181014L), 1, 6);

        // Progress bar components
        progressBackground = createProgressBackground();
        // The background and the knob are both 32px-wide nine-patches. Each sets its own minimum
        // height to its texture height.
        progressKnob = createProgressKnob();
        progressBarStyle = new ProgressBarStyle();
        progressBarStyle.background = progressBackground;
        // Only knobBefore is set, so the bar paints the fill from the start up to the current
        // value and draws no separate knob.
        progressBarStyle.knobBefore = progressKnob;

        // Separator/divider
        separatorDrawable = createDiamondDrawable(panelColor, 9);

        // The whole strip is one translucent color, so the nine-patch can stretch it to any size
        // without visible seams.
        overlayBackground = createFadeDrawable(textColor, 0.15f);

        // ===== LABEL STYLES =====
        titleLabelStyle = new LabelStyle(font, textColor);
        // All styles share the font read at the start of initialize(). If no font was loaded then,
        // they hold null until refreshFonts() finds one.
        bodyLabelStyle = new LabelStyle(font, highlightColor);
        errorLabelStyle = new LabelStyle(font, disabledTextColor);
        successLabelStyle = new LabelStyle(font, trackColor);
        hintLabelStyle = new LabelStyle(font, primaryColor);
        infoLabelStyle = new LabelStyle(font, altAccentColor);

        // ===== TEXT BUTTON STYLES =====
        primaryTextButtonStyle = new TextButtonStyle();
        primaryTextButtonStyle.font = font;
        primaryTextButtonStyle.fontColor = textColor;
        primaryTextButtonStyle.downFontColor = textColor;
        primaryTextButtonStyle.up = textButtonUp;
        primaryTextButtonStyle.down = textButtonDown;
        // Hover reuses the pressed drawable, so a hovered button looks pressed.
        primaryTextButtonStyle.over = textButtonDown;
        // Disabled reuses the up drawable, so only disabledFontColor tells a disabled button
        // apart.
        primaryTextButtonStyle.disabled = textButtonUp;
        primaryTextButtonStyle.disabledFontColor = disabledTextColor;

        ghostTextButtonStyle = new TextButtonStyle();
        ghostTextButtonStyle.font = font;
        ghostTextButtonStyle.fontColor = primaryColor;
        ghostTextButtonStyle.downFontColor = Color.WHITE;
        ghostTextButtonStyle.up = ghostButtonUp;
        ghostTextButtonStyle.down = ghostButtonDown;
        ghostTextButtonStyle.over = ghostButtonDown;
        ghostTextButtonStyle.disabled = ghostButtonUp;
        // The alpha byte 0x55 is 85, and 85/255 is about 0.33, so disabled ghost text is white at
        // a third opacity.
        ghostTextButtonStyle.disabledFontColor = parseColor(0xFFFFFF55L);
    }

    /**
     * Replaces the font on the existing style objects in place rather than building new ones, so
     * everything holding these styles refers to the new font. This does nothing before
     * initialize() or while no font is loaded.
     */
    public static void refreshFonts() {
        if (!initialized) return;
        BitmapFont font = Assets.currentFont;
        if (font == null) return;

        if (primaryTextButtonStyle != null) {
            primaryTextButtonStyle.font = font;
        }
        if (ghostTextButtonStyle != null) {
            ghostTextButtonStyle.font = font;
        }

        // This must list every LabelStyle field. A style added above but not here keeps its old
        // font.
        LabelStyle[] labelStyles = new LabelStyle[]{
            titleLabelStyle, bodyLabelStyle, errorLabelStyle,
            successLabelStyle, hintLabelStyle, infoLabelStyle
        };
        for (LabelStyle style : labelStyles) {
            if (style != null) {
                style.font = font;
            }
        }
    }

    /**
     * Frees the theme's textures. The next initialize() builds them again.
     */
    public static void dispose() {
        for (Texture texture : allocatedTextures) {
            texture.dispose();
        }
        allocatedTextures.clear();
        initialized = false;
    }

    // ==================== COMPONENT FACTORY METHODS ====================

    /**
     * Creates a primary button.
     */
    public static TextButton createPrimaryButton(String text) {
        // Call initialize() first, since the shared style is null before it. Every primary button
        // shares this one style object.
        return new TextButton(text, primaryTextButtonStyle);
    }

    /**
     * Creates a ghost button.
     */
    public static TextButton createGhostButton(String text) {
        return new TextButton(text, ghostTextButtonStyle);
    }

    /**
     * Creates an image button with themed styling.
     * @param icon The icon texture to display
     */
    public static ImageButton createImageButton(Texture icon) {
        // A new style is built per call because each button has its own icon. The background
        // drawables are shared, and a null icon gives a background-only button.
        ImageButtonStyle style = new ImageButtonStyle();
        style.up = imageButtonUp;
        style.down = imageButtonDown;
        if (icon != null) {
            // Up and down use the same drawable, so pressing changes only the background. The icon
            // texture is not added to allocatedTextures.
            TextureRegionDrawable iconDrawable = new TextureRegionDrawable(new TextureRegion(icon));
            style.imageUp = iconDrawable;
            style.imageDown = iconDrawable;
        }
        return new ImageButton(style);
    }

    // ==================== DRAWABLE FACTORY HELPERS ====================

    /**
     * Creates a rounded panel with border and subtle shadow/inner effect.
     */
    private static NinePatchDrawable createRoundedPanel(Color fillColor, Color borderColor, int cornerRadius) {
        // A radius of 20 gives a 44x44 texture with a 2px border ring. That leaves 20px fixed
        // corners and a 4px middle band that stretches.
        int size = cornerRadius * 2 + 4;
        Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);

        // Border
        pixmap.setColor(borderColor);
        pixmap.fill();

        // Fill
        pixmap.setColor(fillColor);
        pixmap.fillRectangle(2, 2, size - 4, size - 4);

        // Add subtle inner highlight for depth
        int highlight = Math.max(4, cornerRadius / 2);
        // The outline uses the border's RGB at alpha 0.08. With radius 20 it sits 10px in from
        // each edge and is 24px square.
        pixmap.setColor(borderColor.r, borderColor.g, borderColor.b, 0.08f);
        pixmap.drawRectangle(highlight, highlight, size - highlight * 2, size - highlight * 2);

        // Anti-aliased corners (blend corner pixels)
        pixmap.setColor(borderColor.r * 0.6f, borderColor.g * 0.6f, borderColor.b * 0.6f, 0.3f);
        // Only the two outermost diagonal pixels of each corner are darkened, which gives a hint
        // of rounding rather than a true curve.
        for (int i = 0; i < 2; i++) {
            pixmap.drawPixel(i, i);
            pixmap.drawPixel(size - 1 - i, i);
            pixmap.drawPixel(i, size - 1 - i);
            pixmap.drawPixel(size - 1 - i, size - 1 - i);
        }

        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        allocatedTextures.add(texture);

        // The insets equal the radius so the corners never stretch. Since size is 2r+4, the insets
        // always leave a 4px middle.
        NinePatch patch = new NinePatch(texture, cornerRadius, cornerRadius, cornerRadius, cornerRadius);
        return new NinePatchDrawable(patch);
    }

    /**
     * Creates a bordered panel with solid corners.
     * @param fillColor The interior color
     * @param borderColor The border color
     * @param borderWidth Width of the colored border
     * @param cornerSize Size of the corner in pixels
     */
    private static NinePatchDrawable createBorderedPanel(Color fillColor, Color borderColor, int borderWidth, int cornerSize) {
        // A cornerSize of 5 with border 1 gives a 14px texture: a 1px border ring, 5px fixed on
        // each side and a 4px stretchable middle. The border stays inside the fixed edges only
        // while cornerSize is at least borderWidth.
        int size = cornerSize * 2 + borderWidth * 2 + 2;
        Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);

        // Fill the entire pixmap with border color
        pixmap.setColor(borderColor);
        pixmap.fill();

        // Draw the interior
        pixmap.setColor(fillColor);
        // Fill the center rectangle
        int centerX = borderWidth;
        int centerY = borderWidth;
        int centerWidth = size - borderWidth * 2;
        int centerHeight = size - borderWidth * 2;
        // This covers everything except a ring borderWidth pixels wide, which keeps the border
        // color.
        pixmap.fillRectangle(centerX, centerY, centerWidth, centerHeight);

        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        allocatedTextures.add(texture);

        NinePatch patch = new NinePatch(texture, cornerSize, cornerSize, cornerSize, cornerSize);
        return new NinePatchDrawable(patch);
    }

    /**
     * Creates a solid color 1x1 drawable.
     */
    private static TextureRegionDrawable createSolidDrawable(float r, float g, float b, float a) {
        // A single pixel stretched by whatever draws it. The dim overlay uses black at 0.6 alpha.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(r, g, b, a);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        allocatedTextures.add(texture);
        return new TextureRegionDrawable(new TextureRegion(texture));
    }

    /**
     * Creates a vertical gradient texture.
     */
    private static Texture createGradientTexture(int width, int height, Color topColor, Color bottomColor) {
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        for (int y = 0; y < height; y++) {
            // Dividing by height-1 makes the first row exactly topColor and the last row exactly
            // bottomColor. With 512 rows, row 511 gives t = 1. Height must be at least 2, because
            // 1 gives 0/0.
            float t = (float) y / (height - 1);
            pixmap.setColor(
                topColor.r + (bottomColor.r - topColor.r) * t,
                topColor.g + (bottomColor.g - topColor.g) * t,
                topColor.b + (bottomColor.b - topColor.b) * t,
                1f
            );
            pixmap.drawLine(0, y, width - 1, y);
        }
        Texture texture = new Texture(pixmap);
        // Linear filtering blends neighbouring rows when the texture is scaled up, so no steps
        // show between rows.
        texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        pixmap.dispose();
        allocatedTextures.add(texture);
        return texture;
    }

    /**
     * Creates a diamond-shaped drawable used as a separator.
     */
    private static TextureRegionDrawable createDiamondDrawable(Color color, int width) {
        // This draws a diamond. Width 9 gives a center of 4: rows 0 and 8 are one pixel wide and
        // row 4 spans all 9. An odd width keeps the shape symmetric.
        Pixmap pixmap = new Pixmap(width, width, Pixmap.Format.RGBA8888);
        // Clears the pixmap to transparent so that only the diamond shows.
        pixmap.setColor(0f, 0f, 0f, 0f);
        pixmap.fill();
        pixmap.setColor(color);
        int center = width / 2;
        for (int row = 0; row < width; row++) {
            int halfBand = center - Math.abs(row - center);
            if (halfBand >= 0) {
                pixmap.drawLine(center - halfBand, row, center + halfBand, row);
            }
        }
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        allocatedTextures.add(texture);
        return new TextureRegionDrawable(new TextureRegion(texture));
    }

    /**
     * Creates a translucent nine-patch strip (for overlays).
     */
    private static NinePatchDrawable createFadeDrawable(Color color, float alpha) {
        // A 16x1 strip of one color at the given alpha. The nine-patch keeps 4px fixed at each end
        // and stretches the middle 8px and the whole height.
        Pixmap pixmap = new Pixmap(16, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(color.r, color.g, color.b, alpha);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        allocatedTextures.add(texture);
        return new NinePatchDrawable(new NinePatch(texture, 4, 4, 0, 0));
    }

    /**
     * Creates a progress bar background with inner shadow/depth.
     */
    private static NinePatchDrawable createProgressBackground() {
        // Pixmap y grows downward, so row 2 is near the top and row height-3 (15) is near the
        // bottom.
        int width = 32;
        int height = 18;
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);

        // Outer frame - dark inset appearance (use textColor for dark, warm tones)
        pixmap.setColor(textColor.r, textColor.g, textColor.b, 0.6f);
        pixmap.fillRectangle(0, 0, width, height);

        // Interior fill
        pixmap.setColor(0.72f, 0.66f, 0.52f, 1.0f);
        pixmap.fillRectangle(1, 1, width - 2, height - 2);

        // Dark line near the top edge (recessed look)
        pixmap.setColor(textColor.r, textColor.g, textColor.b, 0.15f);
        pixmap.drawLine(2, 2, width - 3, 2);

        // Bottom edge subtle light (reflection)
        pixmap.setColor(1f, 1f, 1f, 0.08f);
        pixmap.drawLine(2, height - 3, width - 3, height - 3);

        // Subtle corner darkening for rounded appearance
        pixmap.setColor(textColor.r, textColor.g, textColor.b, 0.25f);
        pixmap.drawPixel(1, 1);
        pixmap.drawPixel(width - 2, 1);
        pixmap.drawPixel(1, height - 2);
        pixmap.drawPixel(width - 2, height - 2);

        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        allocatedTextures.add(texture);

        // Keep 6px sides and 4px top/bottom unstretched
        NinePatch patch = new NinePatch(texture, 6, 6, 4, 4);
        NinePatchDrawable drawable = new NinePatchDrawable(patch);
        // This replaces the 8px minimum that the 4+4 insets would give, so the bar lays out at the
        // texture's full 18px height.
        drawable.setMinHeight(height);
        return drawable;
    }

    /**
     * Creates a progress bar knob with bands and shine.
     */
    private static NinePatchDrawable createProgressKnob() {
        // Bands are painted top to bottom, and each later fill covers its rows. The row-0 shine is
        // drawn last, so it blends over the top band.
        int width = 32;
        int height = 14;
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);

        // Background
        pixmap.setColor(panelColor);
        pixmap.fillRectangle(0, 0, width, height);

        // Top band
        pixmap.setColor(trackColor.r, trackColor.g, trackColor.b, 1f);
        pixmap.fillRectangle(0, 0, width, 3);

        // Brighter top highlight
        pixmap.setColor(trackColor.r * 1.15f, trackColor.g * 1.1f, trackColor.b * 0.9f, 0.7f);
        pixmap.fillRectangle(0, 3, width, 2);

        // Darker bottom shadow
        pixmap.setColor(panelColor.r * 0.7f, panelColor.g * 0.7f, panelColor.b * 0.7f, 1f);
        pixmap.fillRectangle(0, height - 3, width, 3);

        // Bottom edge definition
        pixmap.setColor(textColor.r, textColor.g, textColor.b, 0.3f);
        pixmap.drawLine(0, height - 1, width - 1, height - 1);

        // Top shine
        pixmap.setColor(1f, 1f, 1f, 0.15f);
        pixmap.drawLine(0, 0, width - 1, 0);

        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        allocatedTextures.add(texture);

        // The 4px ends and 2px top and bottom stay fixed, so only the 24x10 middle stretches.
        NinePatch patch = new NinePatch(texture, 4, 4, 2, 2);
        NinePatchDrawable drawable = new NinePatchDrawable(patch);
        // Sets a minimum height of 14 instead of the 4 the insets alone would give.
        drawable.setMinHeight(height);
        return drawable;
    }

    /**
     * Reads the value as 0xRRGGBBAA and divides each byte by 255. An alpha byte of FF gives 1.0,
     * and 80 gives about 0.5.
     */
    private static Color parseColor(long hex) {
        float r = ((hex >> 24) & 0xFF) / 255f;
        float g = ((hex >> 16) & 0xFF) / 255f;
        float b = ((hex >> 8) & 0xFF) / 255f;
        float a = (hex & 0xFF) / 255f;
        return new Color(r, g, b, a);
    }
}
