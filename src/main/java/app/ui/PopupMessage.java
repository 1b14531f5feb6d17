/*
 * Shows one short-lived message box at a time on a scene2d Stage, fading it in, holding it for
 * three seconds and fading it out. The box is placed in a shared overlay group that ignores
 * touches and is kept above other actors while the message is visible. Message text can carry
 * inline icon codes: tokenize splits it into text, icon and line-break segments, and wrapText lays
 * those out into centred rows that fit a width limit. The static fields current and overlay are
 * shared by every call, so show should run on the thread that drives the stage.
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

public class PopupMessage {
    /**
     * The box now on screen, or null; show replaces it, and its own removal callback clears it
     * only while it still points to that box.
     */
    public static Actor current;

    // ====== Overlay global ======
    private static Group overlay;

    /**
     * Creates the overlay when it is absent or belongs to another stage, removing the old one from
     * its stage first, then moves it to the last root slot so it draws above everything added
     * earlier.
     */
    private static void ensureOverlay(Stage s) {
        if (overlay == null || overlay.getStage() != s) {
            if (overlay != null) overlay.remove();
            overlay = new Group();
            overlay.setName("PopupMessageOverlay");
            overlay.setTransform(false);
            // Disabled touch lets taps fall through the popup to the UI below.
            overlay.setTouchable(Touchable.disabled); // não bloqueia UI
            s.addActor(overlay);
        }
        overlay.toFront();
        overlay.setZIndex(s.getRoot().getChildren().size - 1); // topo da árvore
    }

    /**
     * Entry point; the text may contain newlines and inline icon codes, and only one popup is
     * shown per call.
     */
    public static void show(Stage s, String text) {
        // Se o popup atual pertence a outro Stage, remova antes de exibir novamente.
        if (current != null && current.getStage() != s) {
            current.remove();
            current = null;
        }

        // A popup already on this stage is not replaced at once: its actions are cleared, it fades
        // out over 0.35 s, and the callback removes it and calls show again with the new text.
        if (current != null) {
            current.clearActions();
            current.addAction(Actions.sequence(
                Actions.fadeOut(0.35f),
                Actions.run(() -> {
                    current.remove();
                    current = null;
                    show(s, text);
                })
            ));
            return;
        }

        // Garante o overlay no Stage atual
        ensureOverlay(s);

        // Density-aware scaling for touch platforms
        final boolean isTouch = Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS;
        // On touch platforms the scale comes from the pixel width: 1080 px gives 1080 / 8 / 64 ≈
        // 2.11, while 400 px gives 0.78, which the clamp raises to 1; it never goes past 3.5.
        float uiScale = 1f;
        if (isTouch) {
            float screenWidthMm = Gdx.graphics.getWidth() / 8f;
            uiScale = screenWidthMm / 64f;
            uiScale = MathUtils.clamp(uiScale, 1f, 3.5f);
        }

        // Wrap width is 80% of the world width on touch and 40% on desktop.
        float viewportPortion = isTouch ? 0.80f : 0.40f; // width relative to viewport
        float maxLabelWidthBase = s.getViewport().getWorldWidth() * viewportPortion;
        // Divided by uiScale because the box is scaled up by the same factor later: world width
        // 800 on touch with uiScale 2 gives 320 before scaling and 640 on screen.
        float maxLabelWidth = maxLabelWidthBase / uiScale;

        // Monta o conteúdo (wrap por palavra + ícones inline)
        final String plain = stripIconCodes(text);
        // The font is looked up from the text with icon codes stripped, so only visible characters
        // reach the lookup.
        final Label.LabelStyle ls = new Label.LabelStyle(Assets.getFontForText(plain), Color.WHITE);
        final Table wrapped = wrapText(text, ls, maxLabelWidth);
        wrapped.pack();
        wrapped.align(Align.center);

        // Caixa de fundo
        final Table box = new Table();
        box.setBackground(new NinePatchDrawable(Assets.smallBoxBackdrop));
        box.defaults().center();
        // Clipping keeps children from drawing outside the backdrop.
        box.setClip(true);
        float pad = 2f;
        box.pad(pad);
        box.add(wrapped).pad(pad).center().row();
        box.pack();

        // Posiciona centrado na view
        float vw = s.getViewport().getWorldWidth();
        float vh = s.getViewport().getWorldHeight();
        // On touch the box is scaled, and its scaled size is used for centring in both directions.
        if (isTouch) {
            box.setTransform(true);
            box.setScale(uiScale);
            float scaledW = box.getWidth() * uiScale;
            float scaledH = box.getHeight() * uiScale;
            box.setPosition((vw - scaledW) / 2f, (vh - scaledH) / 2f);
        } else {
            // On desktop the box sits 64 units left of the horizontal centre, with 40% of the free
            // height below it.
            box.setPosition(vw / 2f - 64 - box.getWidth() / 2f,
                (vh - box.getHeight()) * 0.4f);
        }

        // Starting at zero alpha lets the fadeIn below raise it to full opacity.
        box.getColor().a = 0f; // começa invisível

        overlay.addActor(box);          // adiciona no overlay
        overlay.toFront();              // garante que overlay vá para o topo do grupo root
        box.toFront();                  // no grupo overlay, traz a caixa para o topo
        // Garante a caixa no topo final dos irmãos no frame atual
        box.setZIndex(overlay.getChildren().size - 1);

        // Recorded before the actions start, so a later show call sees this box and fades it out.
        current = box;

        // Fade in/out e mantém overlay e caixa no topo enquanto exibida
        box.addAction(Actions.parallel(
            Actions.sequence(
                Actions.fadeIn(0.35f),
                Actions.delay(3.0f),
                Actions.fadeOut(0.35f),
                Actions.run(() -> {
                    box.remove();
                    // The check keeps a newer popup's reference in place if another box has
                    // already replaced this one.
                    if (current == box) current = null;
                })
            ),
            // Loop curto para garantir topo em cenários com muitas re-insersões
            Actions.forever(Actions.run(() -> {
                // Runs every frame while the box acts, raising the overlay and then the box again
                // in case other actors were added above them.
                if (overlay != null && overlay.getStage() != null) {
                    overlay.toFront();
                    overlay.setZIndex(overlay.getStage().getRoot().getChildren().size - 1);
                }
                if (box.getParent() != null) {
                    box.toFront();
                    box.setZIndex(box.getParent().getChildren().size - 1);
                }
            }))
        ));
    }
    // ===================== Texto + Ícones Inline =====================

    private static final Map<Character, Integer> iconIndexByChar = new HashMap<>();
    static {
        // Thirty consecutive code characters map to icon indexes 0 to 29, which wrapText uses to
        // index Assets.symbolIcons.
        for (int i = 0; i < 30; i++) {
            char c = (char) (0x81 + i);
            iconIndexByChar.put(c, i);
        }
    }

    /**
     * Splits a string into TEXT, ICON and NEWLINE segments. An icon code is three characters: two
     * fixed markers and a code found in iconIndexByChar. Markers followed by any other character
     * stay plain text. For example "A\nB" gives TEXT "A", NEWLINE, TEXT "B", and an empty string
     * gives an empty list.
     */
    private static List<TextSegment> tokenize(String s) {
        List<TextSegment> segs = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length(); ) {
            char ch = s.charAt(i);

            // newline
            if (ch == '\n') {
                if (sb.length() > 0) {
                    segs.add(TextSegment.ofText(sb.toString()));
                    sb.setLength(0);
                }
                segs.add(TextSegment.newline());
                i++;
                continue;
            }

            // tenta padrão \u00ee + \u0080 + código de ícone
            if (i + 2 < s.length() && ch == '\u00ee' && s.charAt(i + 1) == '\u0080') {
                char code = s.charAt(i + 2);
                if (iconIndexByChar.containsKey(code)) {
                    // flush de texto
                    if (sb.length() > 0) {
                        segs.add(TextSegment.ofText(sb.toString()));
                        sb.setLength(0);
                    }
                    int iconIdx = iconIndexByChar.get(code);
                    segs.add(TextSegment.ofIcon(iconIdx));
                    i += 3; // consome os três caracteres do código
                    continue;
                }
            }

            // caractere normal
            sb.append(ch);
            i++;
        }

        // Flushes any text left after the last newline or icon.
        if (sb.length() > 0) segs.add(TextSegment.ofText(sb.toString()));
        return segs;
    }

    // --- util ---
    private static void addRow(Table parent, Table row) {
        parent.add(row).center().row();
    }

    /**
     * Lays segments out greedily: rowW tracks the width used in the open row, and a row is closed
     * when the next item would pass maxWidth. Each row is its own Table, added centred to the
     * output.
     */
    private static Table wrapText(String s, Label.LabelStyle style, float maxWidth) {
        final Table out = new Table();
        out.top().center();
        out.defaults().center();

        final float lineH = style.font.getLineHeight();
        final GlyphLayout layout = new GlyphLayout();

        Table row = new Table().center();
        row.defaults().center();
        float rowW = 0f;

        java.util.List<TextSegment> segs = tokenize(s);

        for (TextSegment seg : segs) {
            if (seg.type == SegmentType.NEWLINE) {
                addRow(out, row);
                row = new Table().center();
                row.defaults().center();
                rowW = 0f;
                continue;
            }
            if (seg.type == SegmentType.ICON) {
                // An icon is laid out as a square of line height, plus two units of padding on
                // each side.
                float needed = lineH + 4f; // 1:1 com a altura da linha, mais 2 de cada lado

                // The rowW > 0 test means an item that is too wide still goes into an empty row,
                // so no empty rows are emitted here.
                if (rowW > 0 && rowW + needed > maxWidth) {
                    addRow(out, row);
                    row = new Table().center();
                    row.defaults().center();
                    rowW = 0f;
                }

                TextureRegion tr = Assets.symbolIcons[seg.iconIndex];
                if (tr != null && tr.getTexture() != null) {
                    tr.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    tr.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                }
                Image img = new Image(new TextureRegionDrawable(tr));
                img.setScaling(Scaling.fit);
                row.add(img).size(lineH).padLeft(2).padRight(2).center();
                rowW += needed;
                continue;
            }

            // TEXT: tokeniza por espaços preservando separadores
            String[] parts = seg.text.split("(?<=\\s)|(?=\\s)");
            for (String part : parts) {
                if (part.isEmpty()) continue;
                layout.setText(style.font, part);
                float w = layout.width;

                // A token wider than the whole limit is broken character by character. With
                // maxWidth 100 and 30-unit characters, "abcdef" fills "abc" (90), overflows at
                // "abcd" (120), closes a row holding "abc" and carries "d"; then "def" (90) stays
                // in the open row with rowW 90.
                if (w > maxWidth) {
                    if (row.getChildren().size > 0) {
                        addRow(out, row);
                        row = new Table().center();
                        row.defaults().center();
                        rowW = 0f;
                    }
                    StringBuilder cb = new StringBuilder();
                    for (int k = 0; k < part.length(); k++) {
                        char c = part.charAt(k);
                        cb.append(c);
                        layout.setText(style.font, cb);
                        if (layout.width > maxWidth) {
                            if (cb.length() > 1) {
                                char last = cb.charAt(cb.length() - 1);
                                cb.setLength(cb.length() - 1);
                                Label lbl = new Label(cb.toString(), style);
                                lbl.setWrap(false);
                                lbl.setAlignment(Align.center);
                                row.add(lbl).center();
                                addRow(out, row);
                                row = new Table().center();
                                row.defaults().center();
                                rowW = 0f;
                                cb.setLength(0);
                                cb.append(last);
                            } else {
                                Label lbl = new Label(cb.toString(), style);
                                lbl.setWrap(false);
                                lbl.setAlignment(Align.center);
                                row.add(lbl).center();
                                addRow(out, row);
                                row = new Table().center();
                                row.defaults().center();
                                rowW = 0f;
                                cb.setLength(0);
                            }
                        }
                    }
                    if (cb.length() > 0) {
                        Label lbl = new Label(cb.toString(), style);
                        lbl.setWrap(false);
                        lbl.setAlignment(Align.center);
                        row.add(lbl).center();
                        layout.setText(style.font, cb);
                        rowW = layout.width;
                    }
                } else {
                    // Normal tokens move to a new row only when the open row already holds
                    // something.
                    if (rowW > 0 && rowW + w > maxWidth) {
                        addRow(out, row);
                        row = new Table().center();
                        row.defaults().center();
                        rowW = 0f;
                    }
                    Label lbl = new Label(part, style);
                    lbl.setWrap(false);
                    lbl.setAlignment(Align.center);
                    row.add(lbl).center();
                    rowW += w;
                }
            }
        }

        // The last row is added only when it has children.
        if (row.getChildren().size > 0) {
            addRow(out, row);
        }

        return out;
    }

    /**
     * Removes the same three-character icon codes that tokenize recognises; null or empty input
     * returns an empty string.
     */
    private static String stripIconCodes(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            if (i + 2 < s.length()
                && s.charAt(i) == '\u00ee'
                && s.charAt(i + 1) == '\u0080'
                && iconIndexByChar.containsKey(s.charAt(i + 2))) {
                i += 3;
                continue;
            }
            out.append(s.charAt(i));
            i++;
        }
        return out.toString();
    }
}
