package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.HashMap;
import java.util.Map;

/**
 * Center-screen overlay that displays a short message with an optional icon,
 * optional tooltip line, and optional multi-line description. Auto-hides after a delay
 * unless shown with a close button.
 * <p>
 * Icon rendering supports two kinds:
 * <ul>
 *   <li>kind 4 → animated icons from {@link Assets#iconLoader} (uses frame 0)</li>
 *   <li>any other kind → item icons from {@link Assets#itemLoader}</li>
 * </ul>
 */
public class ToastNotifier {
    static Group overlay;
    static Actor currentToast;
    private static String lastMessage = null;
    private static long suppressUntil = 0L;
    private static boolean highlighted = false;
    private static final Map<Character, Integer> SYMBOL_CODES = new HashMap<>();

    private static void ensureOverlay(Stage stage) {
        if (overlay == null || overlay.getStage() != stage) {
            if (overlay != null) {
                overlay.remove();
            }
            overlay = new Group();
            overlay.setName("PopupOverlay");
            overlay.setTransform(false);
            overlay.setTouchable(Touchable.disabled);
            stage.addActor(overlay);
        }
        overlay.toFront();
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);
    }

    public static void refreshOverlayOrder() {
        if (overlay == null || currentToast == null) return;
        if (!highlighted) return;
        final Stage parent = overlay.getStage();
        if (parent == null) return;
        overlay.toFront();
        overlay.setZIndex(parent.getRoot().getChildren().size - 1);
    }

    public static void show(Stage stage, int itemID, int kind, String name, String tooltip, String desc, Settings settings) {
        showToast(stage, itemID, kind, name, tooltip, desc, settings, false);
    }

    public static void showToast(Stage stage, int itemID, int kind, String name, String tooltip, String desc, Settings settings, boolean modal) {
        boolean isDiscover = false;
        if (name != null && !name.isEmpty()) {
            char first = name.charAt(0);
            if (first == '\u0006') {
                isDiscover = true;
                name = name.substring(1);
            }
        }

        final long now = System.currentTimeMillis();
        final long HOLD_MS = 4500L;

        if (!isDiscover && name != null && name.equals(lastMessage) && now < suppressUntil) return;
        if (isDiscover) {
            lastMessage = name;
            suppressUntil = now + HOLD_MS;
        }

        // Highlight refresh for discovery messages
        highlighted = isDiscover;

        if (currentToast != null) {
            currentToast.remove();
            currentToast = null;
        }

        // Ensure overlay
        ensureOverlay(stage);

        // ---- Sizing ----
        final boolean mobile = (Gdx.app.getType() == Application.ApplicationType.Android) || (Gdx.app.getType() == Application.ApplicationType.iOS);
        final float ICON_SCALE_DESKTOP = 1.0f;

        final float ICON_SCALE = mobile ? MathUtils.clamp((Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) / 8f) / 64f, 1f, 3.5f) : ICON_SCALE_DESKTOP;

        // ---- Styles & assets ----
        final LabelStyle tStyle = new LabelStyle(Assets.currentFont, Color.WHITE);
        final float lineHeight = tStyle.font.getLineHeight();
        TextureRegion region = null;
        if (kind == 4) {
            AnimatedIcon icon = Assets.iconLoader.getIcon(itemID);
            region = ((icon != null)) ? icon.getFrame(0f) : null;
        } else {
            ItemSprite sprite = Assets.itemLoader.getItem(itemID);
            region = ((sprite != null)) ? sprite.getFrame(0f) : null;
        }
        if (region != null && region.getTexture() != null) {
            region.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            region.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        }

        // ---- Size constraints ----
        final float screenW = stage.getViewport().getWorldWidth();
        final float screenH = stage.getViewport().getWorldHeight();

        // Target fit box as % of screen, in WORLD units
        final float fitFrac = mobile ? 0.80f : 0.35f;
        final float fitMaxW = Math.min(screenW, screenH) * fitFrac;

        // Convert fit box into UNSCALED units so table.setScale brings it back to fit box
        final float unscaledMaxWTab = fitMaxW / ICON_SCALE;

        // ---- Build UI ----
        final Table tab = new Table();
        tab.setTransform(false);
        tab.setBackground(new NinePatchDrawable(Assets.smallBoxBackdrop));
        tab.pad(6f);
        tab.setTouchable(Touchable.disabled);

        // Header (only for discoveries)
        if (isDiscover) {
            final LabelStyle hStyle = new LabelStyle(Assets.currentFont, new Color(1f, 0.85f, 0.2f, 1f));
            final Label title = new Label("New item discovered!", hStyle);
            title.setFontScale(1.12f);
            title.setAlignment(Align.center);
            tab.add(title).colspan(2).center().padBottom(4f).row();
        }

        // Icon box, one tile square
        if (region != null) {
            float tile = settings.getTileSize();              // current tile in UNSCALED/world coordinates
            float ICON_MAX = tile;         // 1 tile big
            float ICON_MIN = tile;         // make minimal width respect the chosen tile size
            float[] fs = fitSize(region.getRegionWidth(), region.getRegionHeight(), ICON_MAX, ICON_MAX, false);
            Image img = new Image(new TextureRegionDrawable(region));
            img.setScaling(Scaling.stretch);
            img.setSize(fs[0], fs[1]);

            final Table iconCell = new Table();
            iconCell.defaults().center();
            iconCell.add(img).size(fs[0], fs[1]).center();
            if (isDiscover == true) {
                tab.add(iconCell).width(ICON_MIN).height(ICON_MIN).padRight(8f).top();
            } else {
                tab.add(iconCell).width(ICON_MIN).height(ICON_MIN).padRight(8f).expandY().center();
            }
        }

        // Right: name (top) + description (below)
        final Table textRight = new Table();

        final float textMax = Math.max(unscaledMaxWTab, lineHeight * 8f);

        // name line 1
        final Label nameLbl = new Label(name, tStyle);
        nameLbl.setAlignment(Align.left);
        textRight.add(nameLbl).expandX().left();

        if (tooltip != null && !tooltip.isEmpty()) {
            final Table tipFlow = buildRichText(tooltip, tStyle, lineHeight);
            textRight.add(tipFlow).right().padRight(4f);
        }
        textRight.row();


        // description line 2
        if (desc != null && !desc.isEmpty()) {
            final String[] lines = desc.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].isEmpty()) continue;

                final Table rich = buildRichText(lines[i], tStyle, lineHeight);
                textRight.add(rich).colspan(2).minWidth(textMax).padTop(i == 0 ? 6f : 5f).left();
                textRight.row();
            }
        } else {
            // Empty row keeps the minimum width when there is no description
            textRight.add().colspan(2).minWidth(textMax).row();
        }

        if (isDiscover) {
            tab.add(textRight).expandY().top().row();
        } else {
            tab.add(textRight).expandY().center().row();
        }
        if (modal) {
            final Label close = new Label("[ Close ]", new LabelStyle(Assets.currentFont, Color.valueOf("FFDD55")));
            tab.row();
            tab.add(close).colspan(2).center().padTop(6f);
        }
        // Finalize tab (unscaled)
        tab.pack();

        final float tileSize = settings.getTileSize();   // world units
        if (tab.getHeight() < tileSize) {
            tab.setHeight(tileSize); // ensure minimum height
        }

        // ---- Position / scale at show ----
        float showScale = 1f;
        float x, y;

        if (mobile) {
            // Screen mid + tight width cap
            float midY = screenH * 0.50f;
            float W_MAX = screenW - 20f;
            showScale = ICON_SCALE;
            if (tab.getWidth() * showScale > W_MAX) {
                showScale = W_MAX / tab.getWidth();
            }
            tab.setTransform(true);
            tab.setScale(showScale);

            float scaledW = tab.getWidth() * showScale;
            float scaledH = tab.getHeight() * showScale;

            float margin = 10f;
            x = (screenW - scaledW) / 2f;
            y = Math.max(margin, midY - scaledH / 2f);
        } else {
            // Desktop slight fixed centering
            x = (screenW - tab.getWidth()) / 2f - 63f;
            y = (screenH - tab.getHeight()) / 2f - 90f;
        }

        tab.setPosition(x, y);

        // ---- Fade animation ----
        tab.getColor().a = 0f;

        // Put this in the overlay and keep it as the current
        overlay.addActor(tab);
        overlay.toFront();
        tab.toFront();
        tab.setZIndex(overlay.getChildren().size - 1);
        currentToast = tab;

        Runnable keepTop = () -> {
            // raise the overlay container itself
            if (overlay != null && overlay.getStage() != null) {
                overlay.toFront();
                overlay.setZIndex(overlay.getStage().getRoot().getChildren().size - 1);
            }
            // then raise the tab inside overlay
            if (tab.getParent() != null) {
                tab.toFront();
                tab.setZIndex(tab.getParent().getChildren().size - 1);
            }
        };

        if (modal) {
            overlay.setTouchable(Touchable.enabled);
            tab.setTouchable(Touchable.enabled);

            tab.addListener(new CloseListener(tab));

            tab.addAction(Actions.parallel(
                    Actions.fadeIn(0.05f)
                    , Actions.forever(Actions.run(keepTop))
            ));

        } else {
            float fadeInTime = 0.05f;
            float holdTime = 4.0f;
            float fadeOutTime = 0.35f;

            tab.addAction(Actions.parallel(
                            Actions.sequence(
                                    Actions.fadeIn(fadeInTime),
                                    Actions.delay(holdTime),
                                    Actions.fadeOut(fadeOutTime),
                                    Actions.run(() -> {
                                        tab.remove();
                                        if (currentToast == tab) currentToast = null;
                                    })
                            )
                            , Actions.forever(Actions.run(keepTop))
                    )
            );
        }
    }

    private static boolean isBigIcon(int sym) {
        return sym == 28 || sym == 29 || sym == 70 || sym == 71;
    }

    private static float iconScale(int sym) {
        final float base = 1.2f;
        if (sym == 70 || sym == 71) return base * 1.3913044f;
        return base;
    }

    // ===== Rich text builder =====
    private static Table buildRichText(String text, LabelStyle style, float fontIconPx) {
        final Table h = new Table().left().top();
        if (text == null || text.isEmpty()) return h;

        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            // Only trigger on the 0xEE 0x80 marker followed by a known symbol char
            if (i + 2 < text.length() && text.charAt(i) == '\u00EE' && text.charAt(i + 1) == '\u0080' && SYMBOL_CODES.containsKey(text.charAt(i + 2))) {

                // flush text before the token
                if (sb.length() > 0) {
                    Label label = new Label(sb.toString(), style);
                    label.setWrap(false);
                    h.add(label).left();
                    sb.setLength(0);
                }

                int code = SYMBOL_CODES.get(text.charAt(i + 2));
                TextureRegion region = null;

                if (code < 30) {
                    if (code < Assets.symbolIcons.length) {
                        region = Assets.symbolIcons[code];
                    }
                } else {
                    int idx = code - 30;
                    if (Assets.skillIcons != null && idx < Assets.skillIcons.length) {
                        region = Assets.skillIcons[idx];
                    }
                }

                if (region != null && region.getTexture() != null) {
                    region.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    region.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                    Image img = new Image(new TextureRegionDrawable(region));
                    img.setScaling(Scaling.fit);

                    // Big symbols are enlarged, all others use the line height
                    float sizePx = isBigIcon(code) ? fontIconPx * iconScale(code) : (code >= 30 ? fontIconPx * 1.0f : fontIconPx);
                    float pad = code >= 30 ? 5f : 2f;
                    h.add(img).size(sizePx).padRight(pad).left();
                }

                // skip the 0xEE 0x80 marker and the symbol char
                i += 3;
                continue;
            }

            // regular char
            sb.append(text.charAt(i++));
        }

        if (sb.length() > 0) {
            Label label = new Label(sb.toString(), style);
            label.setWrap(false);
            h.add(label).left();
        }
        return h;
    }

    /**
     * Scale (w,h) to fit (maxW,maxH) preserving aspect; optionally allow upscaling.
     */
    private static float[] fitSize(float w, float h, float maxW, float maxH, boolean allowUpscale) {
        if (w <= 0 || h <= 0) return new float[]{0, 0};
        float scale = Math.min(maxW / w, maxH / h);
        if (!allowUpscale) scale = Math.min(1f, scale);
        float outW = Math.max(1f, Math.round(w * scale));
        float outH = Math.max(1f, Math.round(h * scale));
        return new float[]{outW, outH};
    }

    static {
        // symbol chars 0x81.. map to icon codes 0..71
        for (int i = 0; i < 0x48; i++) {
            SYMBOL_CODES.put((char) (0x81 + i), i);
        }
    }
}
