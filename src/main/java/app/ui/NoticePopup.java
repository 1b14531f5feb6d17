/*
 * Shows one short-lived notice at a time on a stage, inside a touch-disabled overlay group that is
 * kept in front of the other actors on the stage root. show either replaces the current notice or
 * queues behind its fade-out. It then builds a wrapped table of labels and inline icon images from
 * the message and places it in a background box, scaled up on Android and iOS. The box fades in,
 * holds, fades out and removes itself. parseSegments turns the message into text, newline and icon
 * parts, buildTable lays those parts out within a width limit, and stripIcons removes icon markers
 * so the font can be chosen from plain text. The static fields currentMessage and overlay carry
 * state between calls.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticePopup {
    /**
     * The notice table that is showing or fading, or null when there is none. Any code that clears
     * it checks identity first, so an older notice never clears a newer one.
     */
    public static Actor currentMessage = null;
    /**
     * Created lazily by ensureOverlay and replaced whenever the requested stage differs from the
     * one it is on.
     */
    private static Group overlay;
    /**
     * Maps the third character of an icon marker to an index into Assets.symbolIcons.
     */
    private static final Map<Character, Integer> glyphIndex = new HashMap<>();

    static {
        // Registers 30 consecutive characters starting at 0x81 as indices 0 to 29; for example,
        // (char) 0x83 maps to icon 2.
        for (int i = 0; i < 30; i++) glyphIndex.put((char) (0x81 + i), i);
    }

    /**
     * Does nothing unless the overlay exists, is on a stage and currently holds a notice.
     */
    public static void bringToFront() {
        if (overlay == null || overlay.getStage() == null || !overlay.hasChildren()) return;
        overlay.toFront();
    }

    /**
     * A missing overlay, or one attached to another stage or to none (getStage returns null after
     * removal), is discarded and rebuilt on this stage. Touchable.disabled keeps the popup from
     * catching input meant for actors beneath it.
     */
    private static void ensureOverlay(Stage stage) {
        if (overlay == null || overlay.getStage() != stage) {
            if (overlay != null) overlay.remove();
            overlay = new OverlayGroup();
            overlay.setName("PopupMessageUpOverlay");
            overlay.setTransform(false);
            overlay.setTouchable(Touchable.disabled);
            stage.addActor(overlay);
        }
        overlay.toFront();
        // Puts the overlay last among the root's children so it draws over everything else on the
        // stage.
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);
    }

    public static void show(Stage stage, String message) {
        // A notice left on a different stage is removed at once instead of being faded.
        if (currentMessage != null && currentMessage.getStage() != stage) {
            currentMessage.remove();
            currentMessage = null;
        }
        // Clearing the actions also stops the old notice's hold timer and its keep-on-top loop.
        // The old notice then fades out for 0.35 s, after which show runs again and finds
        // currentMessage null. If show is called again during this fade, the pending retry is
        // cleared as well, so only the latest message is shown.
        if (currentMessage != null) {
            currentMessage.clearActions();
            currentMessage.addAction(Actions.sequence(Actions.fadeOut(0.35f), Actions.run(() -> {
                currentMessage.remove();
                currentMessage = null;
                show(stage, message);
            })));
            return;
        }

        ensureOverlay(stage);

        final boolean mobile = (Gdx.app.getType() == Application.ApplicationType.Android) || (Gdx.app.getType() == Application.ApplicationType.iOS);
        float ui = 1f;
        if (mobile) {
            final int W = Gdx.graphics.getWidth(), H = Gdx.graphics.getHeight();
            // The UI scale is the shorter screen side divided by 512, clamped to the range 1 to
            // 3.5. For example, 1080x2340 gives 1080/512 ≈ 2.11, and 400x800 gives 0.78, which is
            // raised to 1.
            final float TARGET_SPRITE_PX = 8f * 64f, uiGoal = Math.min(W, H) / TARGET_SPRITE_PX;
            ui = MathUtils.clamp(uiGoal, 1f, 3.5f);
        }

        float maxWidthPercent = mobile ? 0.90f : 0.40f;
        // The width limit is given in unscaled units, so after the mobile scale it still covers
        // the intended share of the world. For example, a world width of 800 on mobile with ui 2
        // gives 800*0.9/2 = 360 units, which is 720 once scaled.
        float maxContentWidth = stage.getViewport().getWorldWidth() * maxWidthPercent / ui;

        // The font is picked from the message without icon markers, while buildTable below still
        // receives the markers so that it can place the icons.
        String rawMessage = stripIcons(message);
        final Label.LabelStyle LABEL_STYLE = new Label.LabelStyle(
            Assets.getFontForText(rawMessage),
            Color.WHITE
        );
        Table contentTable = buildTable(message, LABEL_STYLE, maxContentWidth);
        contentTable.pack();
        contentTable.align(Align.center);

        // The outer table wraps the content in the nine-patch box and clips to it. Padding is set
        // on both the table and the cell, which gives 4 units on each side.
        Table table = new Table();
        table.setBackground(new NinePatchDrawable(Assets.smallBoxBackdrop));
        table.defaults().center();
        table.setClip(true);
        float pad = 2f;
        table.pad(pad);
        table.add(contentTable).pad(pad).center().row();
        table.pack();

        float uiW = stage.getViewport().getWorldWidth();
        float uiH = stage.getViewport().getWorldHeight();
        if (mobile) {
            // Transform must be on for setScale to affect drawing. With the default bottom-left
            // origin the box grows up and to the right, so position uses the scaled size: the box
            // is centred horizontally with its top edge at 85% of the world height.
            table.setTransform(true);
            table.setScale(ui);
            float scaledW = table.getWidth() * ui;
            float scaledH = table.getHeight() * ui;
            float x = (uiW - scaledW) / 2f;
            float y = uiH * 0.85f - scaledH;
            table.setPosition(x, y);
        } else {
            float boxWidth = table.getWidth();
            float boxHeight = table.getHeight();
            // For example, with a world of 800x600 and a box of 200x100, x = 400-64-100 = 236 and
            // y = (600-100)*0.8 = 400, which places the box 64 units left of centre.
            float x = uiW / 2f - 64f - boxWidth / 2f;
            float y = (uiH - boxHeight) * 0.8f;
            table.setPosition(x, y);
        }

        // Alpha starts at 0 so the first fadeIn begins from invisible.
        table.getColor().a = 0f;
        overlay.addActor(table);
        overlay.toFront();
        table.toFront();
        table.setZIndex(overlay.getChildren().size - 1);
        currentMessage = table;

        // Two actions run in parallel. The first is a timeline of fade in 0.35 s, hold 3 s, fade
        // out 0.35 s and remove, about 3.7 s in all. The second is an endless per-frame step that
        // moves the overlay to the end of the root and the table to the end of the overlay, so
        // actors added later do not cover the notice.
        table.addAction(Actions.parallel(Actions.sequence(Actions.fadeIn(0.35f), Actions.delay(3f), Actions.fadeOut(0.35f), Actions.run(() -> {
            table.remove();
            // The reference is cleared only if it still points at this table, because a newer
            // notice may already have replaced it.
            if (currentMessage == table) currentMessage = null;
        })), Actions.forever(Actions.run(() -> {
            if (overlay != null && overlay.getStage() != null) {
                overlay.toFront();
                overlay.setZIndex(overlay.getStage().getRoot().getChildren().size - 1);
            }
            if (table.getParent() != null) {
                table.toFront();
                table.setZIndex(table.getParent().getChildren().size - 1);
            }
        }))));
    }

    /**
     * Characters are scanned left to right. A newline or an icon marker first flushes any buffered
     * text as a TEXT part. For example, "Hi\nX" gives TEXT "Hi", NEWLINE, TEXT "X". A marker whose
     * third character is not registered stays in the text unchanged.
     */
    private static List<MessagePart> parseSegments(String input) {
        List<MessagePart> out = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < input.length(); ) {
            char c = input.charAt(i);
            if (c == '\n') {
                if (buf.length() > 0) {
                    out.add(MessagePart.ofText(buf.toString()));
                    buf.setLength(0);
                }
                out.add(MessagePart.newline());
                i++;
                continue;
            }

            // The bounds check ensures all three marker characters exist before any of them is
            // read.
            if (i + 2 < input.length() && c == '\u00ee' && input.charAt(i + 1) == '\u0080' && glyphIndex.containsKey(input.charAt(i + 2))) {
                if (buf.length() > 0) {
                    out.add(MessagePart.ofText(buf.toString()));
                    buf.setLength(0);
                }
                out.add(MessagePart.ofIcon(glyphIndex.get(input.charAt(i + 2))));
                i += 3;
                continue;
            }

            buf.append(c);
            i++;
        }

        if (buf.length() > 0) out.add(MessagePart.ofText(buf.toString()));
        return out;
    }

    private static void addRow(Table table, Table row) {
        table.add(row).center().row();
    }

    /**
     * Lays the parts out with greedy wrapping. Each visual line is its own nested Table, added as
     * one centred row of the outer table. currentWidth tracks the measured width of the line being
     * filled, and a line is closed only when it already has content and the next item would push
     * it past maxWidth.
     */
    private static Table buildTable(String input, Label.LabelStyle style, float maxWidth) {
        Table table = new Table();
        table.top().center();
        table.defaults().center();

        // Icons are squares with a side equal to the font line height, so they match the height of
        // text rows.
        float iconSize = style.font.getLineHeight();
        float currentWidth = 0f;
        GlyphLayout glyphLayout = new GlyphLayout();
        Table line = new Table().center();
        line.defaults().center();

        for (MessagePart part : parseSegments(input)) {
            // A newline always closes the current line, even an empty one, so consecutive newlines
            // produce empty rows.
            if (part.type == SegmentType.NEWLINE) {
                addRow(table, line);
                line = new Table().center();
                line.defaults().center();
                currentWidth = 0f;
                continue;
            }

            if (part.type == SegmentType.ICON) {
                // The check on currentWidth > 0 means an icon wider than maxWidth still goes on an
                // empty line rather than looping.
                if (currentWidth > 0 && currentWidth + iconSize > maxWidth) {
                    addRow(table, line);
                    line = new Table().center();
                    line.defaults().center();
                    currentWidth = 0f;
                }

                TextureRegion region = Assets.symbolIcons[part.iconId];
                if (region != null && region.getTexture() != null) {
                    // The filter and wrap settings apply to the whole texture, not just this
                    // region, so every other region cut from it is affected too.
                    region.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    region.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                }

                Image icon = new Image(new TextureRegionDrawable(region));
                icon.setScaling(Scaling.fit);

                line.add(icon).size(iconSize).padLeft(2).padRight(2).center();
                // The 4 covers the 2-unit left and right padding on the icon's cell.
                currentWidth += iconSize + 4f;
                continue;
            }

            // The zero-width split keeps whitespace as separate tokens: "ab  cd" becomes "ab", "
            // ", " ", "cd". Space tokens are measured and added as labels like words, so they
            // count toward line width.
            String[] words = part.text.split("(?<=\\s)|(?=\\s)");
            for (String word : words) {
                if (word.isEmpty()) continue;
                glyphLayout.setText(style.font, word);
                float wordWidth = glyphLayout.width;

                // A token wider than maxWidth is broken by character. Any partly filled line is
                // closed first. Characters are then appended until the chunk overflows, and the
                // overflowing character is carried over to start the next chunk. A single
                // character that is too wide on its own still gets a row of its own.
                if (wordWidth > maxWidth) {
                    if (line.getChildren().size > 0) {
                        addRow(table, line);
                        line = new Table().center();
                        line.defaults().center();
                        currentWidth = 0f;
                    }

                    StringBuilder chunk = new StringBuilder();
                    for (int i = 0; i < word.length(); i++) {
                        chunk.append(word.charAt(i));
                        glyphLayout.setText(style.font, chunk);
                        if (glyphLayout.width > maxWidth) {
                            if (chunk.length() > 1) {
                                char last = chunk.charAt(chunk.length() - 1);
                                chunk.setLength(chunk.length() - 1);
                                Label head = new Label(chunk.toString(), style);
                                head.setWrap(false);
                                head.setAlignment(Align.center);
                                line.add(head).center();
                                addRow(table, line);
                                line = new Table().center();
                                line.defaults().center();
                                currentWidth = 0f;
                                chunk.setLength(0);
                                chunk.append(last);
                            } else {
                                Label single = new Label(chunk.toString(), style);
                                single.setWrap(false);
                                single.setAlignment(Align.center);
                                line.add(single).center();
                                addRow(table, line);
                                line = new Table().center();
                                line.defaults().center();
                                currentWidth = 0f;
                                chunk.setLength(0);
                            }
                        }
                    }

                    if (chunk.length() > 0) {
                        Label tail = new Label(chunk.toString(), style);
                        tail.setWrap(false);
                        tail.setAlignment(Align.center);
                        line.add(tail).center();
                        glyphLayout.setText(style.font, chunk);
                        // The leftover tail stays on the open line, and its width becomes the
                        // starting width for the next token.
                        currentWidth = glyphLayout.width;
                    }
                    continue;
                }

                if (currentWidth > 0 && currentWidth + wordWidth > maxWidth) {
                    addRow(table, line);
                    line = new Table().center();
                    line.defaults().center();
                    currentWidth = 0f;
                }

                Label label = new Label(word, style);
                label.setWrap(false);
                label.setAlignment(Align.center);
                line.add(label).center();
                currentWidth += wordWidth;
            }
        }

        // A trailing empty line, such as the one left after a final newline, is not added.
        if (line.getChildren().size > 0) addRow(table, line);
        return table;
    }

    /**
     * Returns "" for null or empty input. Markers are detected with the same test as in
     * parseSegments, and newlines are kept.
     */
    private static String stripIcons(String input) {
        if (input == null || input.isEmpty()) return "";
        StringBuilder builder = new StringBuilder(input.length());

        for (int i = 0; i < input.length(); ) {
            if (i + 2 < input.length() && input.charAt(i) == '\u00ee' && input.charAt(i + 1) == '\u0080' && glyphIndex.containsKey(input.charAt(i + 2))) {
                i += 3;
                continue;
            }
            builder.append(input.charAt(i++));
        }

        return builder.toString();
    }
}
