/*
 * Builds a modal outfit picker on a libGDX scene2d Stage: open packs the received look, part lists
 * and color lists into a ShopState, builds the UI and logs the raw input. build adds a dimmed
 * backdrop and a sliding panel, maps the current look to server ids, and fills one shared content
 * table with a grid for the active slot. A part click stores its visual and server id, redraws the
 * preview and switches the grid to that slot's colors; the body slot steps through both color
 * channels first. Save sends the stored ids, and hide slides the panel out, removes the overlay
 * and disposes the collected textures.
 */
package app.ui;

import app.ui.util.IntSink;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import dorvabex.render.AvatarRenderer;
import dorvabex.game.dialog.CellStyle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Outfit shop modal: a dimmed full-screen backdrop with a centered content
 * panel that slides in. Layout:
 * <ul>
 *   <li>Header with title and close button.</li>
 *   <li>Tab bar: Hair, Head, Body, Misc.</li>
 *   <li>Left column: large avatar preview and a footer button.</li>
 *   <li>Right area: scrollable grid of part/color buttons. Picking a part
 *       shows the color choices for that slot; for the Body slot both body
 *       color channels are offered one after the other.</li>
 * </ul>
 *
 * <p>{@link #open} attaches the dialog to the stage immediately, populating it
 * with content from the given inputs (parts + colors + selections).
 * {@link #close} removes it.</p>
 */
public final class OutfitShop {
    /**
     * Target tint for the backdrop: black at 0.55 alpha. createBackdrop fades the backdrop to it
     * from fully transparent over 0.12 seconds.
     */
    private static final Color BACKDROP_DIM = new Color(0f, 0f, 0f, 0.55f);

    /**
     * Network side of the dialog, used by leave, the save button and the footer leave button to
     * send requests.
     */
    private final GameClient connection;

    /**
     * Set by the first call to leave and never cleared, so later calls to leave return without
     * sending anything.
     */
    private boolean closing;
    /**
     * Root group holding the backdrop and panel. It is null while nothing is shown, and hide uses
     * that null as its "already hidden" check. It is package-private, unlike the other fields.
     */
    Group overlay;
    /**
     * Sliding content panel. hide animates it out and clears it once the overlay has been removed.
     */
    private Table panel;
    private Actor backdrop;
    /**
     * Textures this dialog owns: the backdrop's 1x1 texture and every texture produced by
     * renderPreview. They are disposed only after the overlay leaves the stage, so none is freed
     * while still drawn. The list grows with each grid rebuild until then.
     */
    private final List<Texture> previewTextures = new ArrayList<>();

    /**
     * Stage size captured in build. createBackdrop and createContent read it and fall back to
     * other sizes only while it is still 0.
     */
    private float stageWidth;
    private float stageHeight;
    /**
     * True on Android or iOS or when the stage is taller than wide. It picks larger fonts, larger
     * cells, three grid columns and wider paddings throughout the builders.
     */
    private boolean compactLayout;
    private float fontScale;
    private float partScale;
    /**
     * Cells per grid row. fillGrid and createContent both derive the grid width from it, so the
     * two must agree.
     */
    private int columns;

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    private OutfitShop(GameClient connection) {
        // These defaults equal the desktop branch in build, which overwrites all of them before
        // any layout code reads them.
        this.stageWidth = 0f;
        this.stageHeight = 0f;
        this.compactLayout = false;
        this.fontScale = 1f;
        this.partScale = 1f;
        this.columns = 4;

        this.connection = connection;
    }

    /**
     * Opens the shop on top of the provided stage and logs the received
     * parts and colors.
     */
    public static OutfitShop open(Stage stage, Settings settings, String name,
                                  int flags, int lookType,
                                  int outfitItemId, int facialExpressionId, int bodyId, int transformOutfitId,
                                  int outfitItemColor, int facialExpressionColor, int bodyColor1, int bodyColor2, int transformOutfitColor,
                                  List<int[]> outfitTryOutItems, List<int[]> outfitTryOutColors,
                                  GameClient connection) {
        // All look values, selections and the part/color lists live in this one state object,
        // which every later builder and click handler shares.
        ShopState state = new ShopState(settings, flags,
                lookType,
                outfitItemId, facialExpressionId, bodyId, transformOutfitId,
                outfitItemColor, facialExpressionColor, bodyColor1, bodyColor2, transformOutfitColor,
                outfitTryOutItems, outfitTryOutColors);
        OutfitShop shop = new OutfitShop(connection);
        // A null or empty name falls back to "Outfit Shop" for the title, while the log below
        // prints the name as passed, possibly as "null".
        shop.build(stage, name == null || name.isEmpty() ? "Outfit Shop" : name, state);
        // Dump parts/colors as received
        System.out.println("===============================================");
        System.out.println("SHOP OPENED: " + name);
        System.out.println("  lookType=" + lookType + "  subOutfit=" + flags);
        // Integer.toHexString prints negative values as their unsigned 32-bit form, so a value of
        // -1 logs as 0xFFFFFFFF.
        System.out.println("  hair=0x" + Integer.toHexString(outfitItemId).toUpperCase() + "  skin=0x" + Integer.toHexString(facialExpressionId).toUpperCase() + "  body=0x" + Integer.toHexString(bodyId).toUpperCase() + "  misc=0x" + Integer.toHexString(transformOutfitId).toUpperCase());
        System.out.println("  hairColor=0x" + Integer.toHexString(outfitItemColor).toUpperCase() + "  skinColor=0x" + Integer.toHexString(facialExpressionColor).toUpperCase() + "  bodyColor1=0x" + Integer.toHexString(bodyColor1).toUpperCase() + "  bodyColor2=0x" + Integer.toHexString(bodyColor2).toUpperCase() + "  miscColor=0x" + Integer.toHexString(transformOutfitColor).toUpperCase());
        if (outfitTryOutItems != null) {
            System.out.println("  --- RAW outfitParts (before reorder) ---");
            for (int i = 0; i < outfitTryOutItems.size(); i++) {
                int[] entry = outfitTryOutItems.get(i);
                StringBuilder sb = new StringBuilder("  outfitParts[" + i + "]: ");
                // Part entries are flat triples of server id, an unused middle value and a visual
                // id. The j + 2 < length bound drops an incomplete tail: a length of 7 prints two
                // triples and ignores the last value.
                for (int j = 0; j + 2 < entry.length; j += 3) {
                    sb.append("{serverId=").append(entry[j]).append(" unk=").append(entry[j+1]).append(" visualId=0x").append(Integer.toHexString(entry[j+2]).toUpperCase()).append("} ");
                }
                System.out.println(sb);
            }
            System.out.println("  --- REORDERED outfitParts ---");
            if (outfitTryOutItems != null) {
                // Only four labels exist, so this loop expects at most four slot lists. The lists
                // are printed in their received order under these labels.
                String[] slotNames = {"slot0(hair)", "slot1(skin)", "slot2(body)", "slot3(misc)"};
                for (int i = 0; i < outfitTryOutItems.size(); i++) {
                    int[] entry = outfitTryOutItems.get(i);
                    StringBuilder sb = new StringBuilder("  reordered[" + i + "] " + slotNames[i] + ": ");
                    for (int j = 0; j + 2 < entry.length; j += 3) {
                        sb.append("{serverId=").append(entry[j]).append(" unk=").append(entry[j+1]).append(" visualId=0x").append(Integer.toHexString(entry[j+2]).toUpperCase()).append("} ");
                    }
                    System.out.println(sb);
                }
            }
        }
        if (outfitTryOutColors != null) {
            System.out.println("  --- RAW colorParts (before reorder) ---");
            for (int i = 0; i < outfitTryOutColors.size(); i++) {
                int[] entry = outfitTryOutColors.get(i);
                StringBuilder sb = new StringBuilder("  colorParts[" + i + "]: ");
                // Color entries are flat pairs of server id and packed color. The packed value is
                // logged both raw and after toRgb, which is the form compared against the state's
                // colors.
                for (int j = 0; j + 1 < entry.length; j += 2) {
                    int rgb = toRgb(entry[j+1]);
                    sb.append("{serverId=").append(entry[j]).append(" packed=0x").append(Integer.toHexString(entry[j+1]).toUpperCase()).append(" rgb=#").append(String.format("%06X", rgb)).append("} ");
                }
                System.out.println(sb);
            }
        }
        System.out.println("===============================================");
        return shop;
    }

    /** Detaches the dialog from the stage. */
    public void close() {
        hide();
    }

    /** Sends RequestLeaveShop and hides the dialog; runs only once. */
    void leave() {
        // The guard comes before any send, so repeated close input results in a single request.
        if (closing) return;
        closing = true;
        try {
            // The response is marked as awaited before the request is sent, matching the order the
            // save button uses.
            connection.markAwaitingResponse();
            connection.sendRequestNext();
        } catch (Exception e) {
            Gdx.app.error("OutfitShop", "Failed to send RequestLeaveShop", e);
        } finally {
            // The dialog hides even when sending throws, so a network failure cannot leave the
            // modal on screen.
            hide();
        }
    }

    // ------------------------------------------------------------------
    // Build
    // ------------------------------------------------------------------

    private void build(Stage stage, String name, ShopState state) {
        // On a freshly constructed shop the overlay is still null, so this returns at once. It
        // only has work to do if build runs again on a shown instance.
        hide();

        this.stageWidth = stage.getWidth();
        this.stageHeight = stage.getHeight();
        // For example, a 720x1280 desktop stage is portrait, so it gets the compact layout:
        // fontScale 1.3, partScale 2.1 and three columns.
        boolean mobilePlatform = Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS;
        boolean portrait = stageHeight > stageWidth;
        compactLayout = mobilePlatform || portrait;
        if (compactLayout) {
            fontScale = 1.30f;
            partScale = 2.10f;
            columns = 3;
        } else {
            fontScale = 1f;
            partScale = 1f;
            columns = 4;
        }

        overlay = new Group();
        overlay.setTouchable(Touchable.enabled);
        overlay.setSize(stageWidth, stageHeight);
        overlay.setPosition(0f, 0f);
        // The overlay covers the whole stage and is raised above existing actors. It accepts
        // touches, so input does not reach the game underneath.
        stage.addActor(overlay);
        overlay.toFront();
        ToastNotifier.refreshOverlayOrder();

        // The backdrop is added before the panel, so the panel draws above it and gets touches
        // first. Only clicks outside the panel reach BackdropClickListener.
        backdrop = createBackdrop();
        overlay.addActor(backdrop);

        panel = createContent(name, state);
        panel.setTouchable(Touchable.enabled);
        overlay.addActor(panel);

        // Server ids must be bound before any click, so that saving without changes still sends
        // ids matching the current look. The grid is then rebuilt for the active tab.
        bindSelections(state);
        showPartsTab(state, state.activeTab);

        float panelWidth = panel.getWidth();
        float panelHeight = panel.getHeight();
        // The panel starts just past the right edge (x = stageWidth) and moves to center in 0.18
        // seconds. For example, with a 1280-wide stage and an 896-wide panel it ends at x = 192.
        float targetY = (stageHeight - panelHeight) * 0.5f;
        panel.setPosition(stageWidth, targetY);
        panel.addAction(Actions.moveTo((stageWidth - panelWidth) * 0.5f, targetY, 0.18f, Interpolation.smooth));

        overlay.addListener(new ShopInputListener(this));
        // Keyboard focus goes to the overlay so key events are delivered to its ShopInputListener.
        stage.setKeyboardFocus(overlay);
    }

    private void hide() {
        // A null overlay means nothing is shown. This makes repeated calls from close, leave and
        // the buttons harmless.
        if (overlay == null) return;
        try {
            if (panel != null) {
                // The panel slides out to the left, to x = -width, at its current height over 0.2
                // seconds. Removal and texture disposal run only after the slide ends, because the
                // textures are still drawn during the animation.
                float slideY = panel.getY();
                panel.addAction(Actions.sequence(
                        Actions.moveTo(-panel.getWidth(), slideY, 0.2f, Interpolation.smooth),
                        Actions.run(() -> {
                            if (overlay != null) {
                                overlay.remove();
                            }
                            overlay = null;
                            panel = null;
                            backdrop = null;
                            for (Texture t : previewTextures) t.dispose();
                            previewTextures.clear();
                        })
                ));
            } else {
                // Without a panel there is nothing to animate, so the teardown happens at once.
                overlay.remove();
                overlay = null;
                panel = null;
                backdrop = null;
                for (Texture t : previewTextures) t.dispose();
                previewTextures.clear();
            }
        } catch (Throwable ignored) {
        }
    }

    private Actor createBackdrop() {
        // A white 1x1 texture stretched over the stage and tinted through the actor color. Adding
        // it to previewTextures gets it disposed with the previews.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        previewTextures.add(texture);

        Actor actor = new Image(new TextureRegionDrawable(new TextureRegion(texture)));
        // The size falls back from the captured stage size, to the overlay's size, to the window
        // size, in that order.
        actor.setSize(stageWidth > 0f ? stageWidth : overlay != null ? overlay.getWidth() : Gdx.graphics.getWidth(),
                stageHeight > 0f ? stageHeight : overlay != null ? overlay.getHeight() : Gdx.graphics.getHeight());
        actor.setColor(0f, 0f, 0f, 0f);
        actor.addAction(Actions.color(BACKDROP_DIM, 0.12f, Interpolation.smooth));
        actor.setTouchable(Touchable.enabled);
        actor.addListener(new BackdropClickListener(this));
        return actor;
    }

    /**
     * The panel size comes from the part cell size: the left column holds one cell for the avatar
     * and one for the leave button, and the grid holds columns × gridRows cells. The builders must
     * run in this order. createAvatarView creates state.previewImage before refreshPreview uses
     * it, and contentTable exists before showPartsTab fills it.
     */
    private Table createContent(String name, ShopState state) {
        // Sizing
        final float playerHeight = UiUtils.getPlayerHeightOf(state.settings);
        // Desktop cells equal the player height; compact ones are 2.1 times that. For example, a
        // height of 64 gives 64 on desktop and 134.4 in compact.
        final float partSize = playerHeight * partScale;
        final int gridRows = compactLayout ? 4 : 6;
        final float outerPad = compactLayout ? 12f : 10f;
        final float nameplateHeightGuess = compactLayout
                ? 80f
                : UiUtils.getNameplateHeightOf(state.settings);
        // The fallback passed here is at least 24, otherwise 60% (compact) or 70% (desktop) of the
        // nameplate height.
        final float titleBarHeight = UiUtils.readTotalHeightOr(Assets.listboxHeaderBackdrop,
                Math.max(24f, nameplateHeightGuess * (compactLayout ? 0.60f : 0.7f)));
        final float spacing = UiUtils.scaledPadding(playerHeight);

        // Left column widths / heights
        final float avatarW = partSize;
        final float avatarH = partSize;
        final float buttonW = partSize;
        final float buttonH = partSize;
        final float leftColW = avatarW;
        final float leftColH = avatarH + spacing + buttonH;

        // Right column: grid dimensions
        final float gridW = columns * partSize + (columns - 1) * spacing;
        final float gridH = gridRows * partSize + (gridRows - 1) * spacing;

        // Tabs row (built first so we can size the panel off its preferred width).
        Table tabsTable = createTabs(state);
        tabsTable.pack();
        float tabsPrefW = tabsTable.getPrefWidth();
        // The tabs row is never shorter than the title bar height computed above.
        float tabsRowH = Math.max(titleBarHeight, tabsTable.getPrefHeight());

        // Bottom action bar (built before sizing the panel so its width counts
        // toward the panel's preferred width).
        TextButton actionButton = createActionButton(
                localize(state, "id_save", "Salvar"),
                () -> {
                    try {
                        System.out.println("===============================================");
                        System.out.println("SAVING OUTFIT:");
                        System.out.println("  parts:  hair=0x" + Integer.toHexString(state.hairPart).toUpperCase() + "  skin=0x" + Integer.toHexString(state.skinPart).toUpperCase() + "  body=0x" + Integer.toHexString(state.bodyPart).toUpperCase() + "  misc=0x" + Integer.toHexString(state.miscPart).toUpperCase());
                        System.out.println("  colors: hairC=#" + String.format("%06X", state.hairColor) + "  skinC=#" + String.format("%06X", state.skinColor) + "  bodyC1=#" + String.format("%06X", state.bodyColor1) + "  bodyC2=#" + String.format("%06X", state.bodyColor2) + "  miscC=#" + String.format("%06X", state.miscColor));
                        System.out.println("  serverIds: hairId=" + state.hairId + " skinId=" + state.skinId + " bodyId=" + state.bodyId + " miscId=" + state.miscId);
                        System.out.println("  colorServerIds: hairCId=" + state.hairColorId + " skinCId=" + state.skinColorId + " bodyC1Id=" + state.bodyColor1Id + " bodyC2Id=" + state.bodyColor2Id + " miscCId=" + state.miscColorId);
                        System.out.println("===============================================");
                        connection.sendBulkAction(
                                state.hairId, state.skinId, state.bodyId, state.miscId,
                                state.hairColorId, state.skinColorId, state.bodyColor1Id, state.bodyColor2Id, state.miscColorId);
                        connection.markAwaitingResponse();
                        connection.sendRequestNext();
                    } catch (Exception e) {
                        Gdx.app.error("OutfitShop", "Failed to send RequestSetOutfit", e);
                    }
                });
        // The larger compact font and padding are applied before pack, so the preferred width
        // measured next includes them.
        if (compactLayout) {
            actionButton.getLabel().setFontScale(fontScale * 1.25f);
            actionButton.pad(20f, 60f, 20f, 60f);
        }
        actionButton.pack();
        float actionButtonW = actionButton.getPrefWidth();
        float actionButtonH = actionButton.getHeight();

        // Final panel size, capped to a share of the stage.
        float targetContentWidth = outerPad * 2f + leftColW + 15f + Math.max(gridW, Math.max(tabsPrefW, actionButtonW));
        float targetContentHeight = outerPad * 2f
                + nameplateHeightGuess
                + tabsRowH
                + 10f
                + Math.max(leftColH, gridH)
                + 10f + actionButtonH;
        // Compact layout widens the panel to at least 75% of the stage width.
        float minCompactWidth = (stageWidth > 0 ? stageWidth : Gdx.graphics.getWidth()) * (compactLayout ? 0.75f : 0.7f);
        float minCompactHeight = (stageHeight > 0 ? stageHeight : Gdx.graphics.getHeight()) * (compactLayout ? 0.90f : 0.9f);
        // Content size is capped by a stage share with fixed floors. For example, on a 1280
        // desktop stage, content of 900 gives min(900, max(320, 896)) = 896. Compact then forces
        // at least 75% of the stage width, even above the content width.
        float panelWidth = Math.min(targetContentWidth, Math.max(320f, minCompactWidth));
        float panelHeight = Math.min(targetContentHeight, Math.max(220f, minCompactHeight));
        if (compactLayout) {
            panelWidth = Math.max(panelWidth, minCompactWidth);
        }

        Table outerTable = new Table();
        outerTable.top();
        outerTable.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
        outerTable.pad(outerPad);
        outerTable.setSize(panelWidth, panelHeight);

        // Title bar
        Table titleBar = createTitleBar(name, state.settings, nameplateHeightGuess);

        // Tabs row: header-textured background wrapping the tab buttons.
        Table tabsRow = new Table();
        tabsRow.setBackground(new NinePatchDrawable(Assets.listboxHeaderBackdrop));
        tabsRow.pad(4f, 8f, 4f, 8f);
        tabsRow.add(tabsTable).left().top();
        tabsRow.pack();

        // Left column: avatar preview + footer button.
        Actor avatarPreview = createAvatarView(state, avatarW);
        // Sends RequestNext and then command (0, 111), then hides the dialog. An IOException is
        // printed and the command is still sent.
        Actor backButton = createFooterLeaveButton(partSize, () -> {
            try {
                connection.sendRequestNext();
            } catch (IOException e) {
                e.printStackTrace();
            }
            connection.sendMenuFooterChoice(0, 111);
            hide();
        });

        Table leftCol = new Table().top().left();
        leftCol.add(avatarPreview).size(avatarW, avatarH).row();
        leftCol.add(backButton).size(buttonW, buttonH).padTop(spacing).row();

        // Right column: scrollable grid of parts.
        state.contentTable = new Table().top().left();
        ScrollPane gridScroll = new ScrollPane(state.contentTable);
        // The grid scrolls only vertically, and its vertical bar is always shown and never fades.
        gridScroll.setScrollingDisabled(true, false);
        gridScroll.setFadeScrollBars(false);
        gridScroll.setForceScroll(false, true);
        gridScroll.setOverscroll(false, true);

        Table rightCol = new Table().top().left();
        rightCol.add(gridScroll).top().left().expand().fill();

        // Main area: left + right columns, scrollable when the avatar and the
        // parts grid outgrow the panel.
        Table body = new Table().top().left();
        body.add(leftCol).top().left().size(leftColW, leftColH).padRight(15f);
        body.add(rightCol).top().left().expand().fill();

        // The outer scroll pane allows both axes, so the avatar column and the grid stay reachable
        // when the capped panel is smaller than its content.
        ScrollPane bodyScroll = new ScrollPane(body);
        bodyScroll.setScrollingDisabled(false, false);
        bodyScroll.setFadeScrollBars(false);
        bodyScroll.setForceScroll(false, true);
        bodyScroll.setOverscroll(false, true);

        // Bottom action bar: just the action button, right-aligned.
        Table bottomBar = new Table();
        bottomBar.right();
        bottomBar.add(actionButton).right().pad(0, 0, 10f, 10f);

        // Rows stack from top to bottom: title, tabs, scrolling body, save bar. Only the body row
        // grows to fill the leftover height.
        outerTable.add(titleBar).growX().height(nameplateHeightGuess).row();
        outerTable.add(tabsRow).growX().height(tabsRowH).row();
        outerTable.add(bodyScroll).grow().padTop(10f).row();
        outerTable.add(bottomBar).growX().right().padTop(10f).row();

        // Initialize state & populate.
        refreshPreview(state);
        showPartsTab(state, state.activeTab);
        return outerTable;
    }

    /**
     * The title bar has three cells: an empty spacer the size of the close button, the title, and
     * the close button. The spacer keeps the title centered. Negative side pads push both edge
     * cells outward by half the border.
     */
    private Table createTitleBar(String title, Settings settings, float height) {
        Table titleBar = new Table();
        titleBar.setBackground(new NinePatchDrawable(Assets.headerBackdrop));

        float buttonSize = height;
        float border = compactLayout ? 5f : 10f;

        Actor leftCell = new Actor();
        leftCell.setTouchable(Touchable.disabled);

        String displayTitle = title != null ? title : "";
        Label capsLabel = new Label(displayTitle, new Label.LabelStyle(Assets.currentFont, Color.WHITE));
        capsLabel.setAlignment(Align.center);
        if (compactLayout) capsLabel.setFontScale(fontScale * 1.10f);

        ImageButton closeButton = createCloseButton(buttonSize);

        titleBar.add(leftCell).size(buttonSize, buttonSize).left().padLeft(-border / 2f);
        titleBar.add(capsLabel).expandX().fillX().center().height(buttonSize);
        titleBar.add(closeButton).size(buttonSize, buttonSize).right().padRight(-border / 2f);
        titleBar.pack();
        // Forces the bar back to exactly the button height after pack, which may have sized it by
        // its content.
        titleBar.setHeight(buttonSize);
        titleBar.invalidateHierarchy();
        titleBar.validate();

        return titleBar;
    }

    /**
     * The button background is fully transparent, so only the icon shows. Without the close asset,
     * a plain white square is used instead.
     */
    private ImageButton createCloseButton(float size) {
        Drawable faded = createTransparentDrawable();
        TextureRegionDrawable icon = Assets.closeButtonIdle != null
                ? new TextureRegionDrawable(new TextureRegion(Assets.closeButtonIdle))
                : new TextureRegionDrawable(new TextureRegion(createWhiteTexture()));
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = faded;
        style.down = faded;
        style.imageUp = icon;
        style.imageDown = icon;
        ImageButton closeButton = new ImageButton(style);
        closeButton.getImage().setScaling(Scaling.fit);
        // The icon fills 90% of the cell on each side, leaving a thin margin inside the title bar
        // height.
        closeButton.getImageCell().pad(0f).size(size * 0.9f, size * 0.9f);
        closeButton.addListener(new ShopCloseClickListener(this));
        return closeButton;
    }

    /**
     * Tab indices 0 to 3 select outfitParts entries 0 to 3. The "Head" tab therefore edits the
     * skin part, and "Misc" edits the misc part.
     */
    private Table createTabs(ShopState state) {
        // Tab buttons over a header-textured background.
        Table tabButtons = new Table();
        tabButtons.setBackground(new NinePatchDrawable(Assets.listboxHeaderBackdrop));
        tabButtons.top().left();
        tabButtons.defaults().top().left();
        float tabPad = compactLayout ? 8f : 4f;
        tabButtons.pad(tabPad, tabPad * 2f, tabPad, tabPad * 2f);

        TextButton hairButton = createTabButton(localize(state, "id_hair", "Hair"), () -> { state.activeTab = 0; showPartsTab(state, 0); });
        TextButton headButton = createTabButton(localize(state, "id_head", "Head"), () -> { state.activeTab = 1; showPartsTab(state, 1); });
        TextButton bodyButton = createTabButton(localize(state, "id_body", "Body"), () -> { state.activeTab = 2; showPartsTab(state, 2); });
        TextButton miscButton = createTabButton(localize(state, "id_extras", "Misc"), () -> { state.activeTab = 3; showPartsTab(state, 3); });

        // The ButtonGroup keeps exactly one tab checked. It registers itself with each button, so
        // the local variable can go unused. Hair starts checked.
        ButtonGroup<TextButton> group = new ButtonGroup<>(hairButton, headButton, bodyButton, miscButton);
        hairButton.setChecked(true);

        // Compact mode uses wider gaps between tabs.
        float tabGap = compactLayout ? 15f : 6f;
        tabButtons.add(hairButton).left().padRight(tabGap);
        tabButtons.add(headButton).left().padRight(tabGap);
        tabButtons.add(bodyButton).left().padRight(tabGap);
        tabButtons.add(miscButton).left();
        return tabButtons;
    }

    // ------------------------------------------------------------------
    // Tab content builders
    // ------------------------------------------------------------------

    private void showPartsTab(ShopState state, int partIndex) {
        // The previous grid or label is cleared before anything is added. Otherwise the new grid
        // would stack under the old one in the shared table.
        state.contentTable.clearChildren();
        state.contentTable.top().left();

        String[] slotNames = {"hair", "skin", "body", "misc"};
        System.out.println("--- showOutfitPartsTab slot=" + partIndex + " (" + (partIndex < slotNames.length ? slotNames[partIndex] : "?") + ") ---");

        int[] parts = state.outfitParts != null && state.outfitParts.size() > partIndex
                ? state.outfitParts.get(partIndex)
                : null;
        // A missing list, an index past the list, or an empty array all lead to the "No items."
        // label instead of a grid.
        if (parts == null || parts.length == 0) {
            System.out.println("  (no items for this slot)");
            Label empty = UiUtils.createLabel("No items.", Color.WHITE, false, 8);
            if (compactLayout) empty.setFontScale(fontScale);
            state.contentTable.add(empty).top().left();
            return;
        }
        // Only whole triples count. A length of 8 gives 2 cells, and the leftover values are
        // ignored.
        int count = parts.length / 3;
        System.out.println("  itemCount=" + count);
        fillGrid(state, count, i -> {
            int srcIndex = i * 3;
            int outfitItemId = parts[srcIndex];
            int visualId = parts[srcIndex + 2];
            System.out.println("  PART[" + i + "] serverId=" + outfitItemId + " visualId=0x" + Integer.toHexString(visualId).toUpperCase() + " (" + visualId + ")");
            // Each cell previews the current look with only this slot swapped for the candidate
            // part. The copy leaves the state untouched until clicked.
            CellStyle cell = withPartValue(state.cellStyle(), partIndex, visualId);
            Actor preview = renderPreview(state, cell);
            return wrapInButton(state, preview, () -> {
                setPartValue(state, partIndex, visualId);
                switch (partIndex) {
                    case 0: state.hairId = outfitItemId; break;
                    case 1: state.skinId = outfitItemId; break;
                    case 2: state.bodyId = outfitItemId; break;
                    case 3: state.miscId = outfitItemId; break;
                }
                System.out.println(">>> CLICKED PART slot=" + partIndex + " (" + slotNames[partIndex] + ") serverId=" + outfitItemId + " visualId=0x" + Integer.toHexString(visualId).toUpperCase() + " | NOW: hair=0x" + Integer.toHexString(state.hairPart).toUpperCase() + " skin=0x" + Integer.toHexString(state.skinPart).toUpperCase() + " body=0x" + Integer.toHexString(state.bodyPart).toUpperCase() + " misc=0x" + Integer.toHexString(state.miscPart).toUpperCase());
                refreshPreview(state);
                // The part slot maps to its color list: hair 0 to 0, head 1 to 1, misc 3 to 4, and
                // body 2 to 2. Color index 2 is the first body channel, so the second is still to
                // come.
                int nextColorIndex = partIndex == 0 ? 0 : partIndex == 1 ? 1 : partIndex == 3 ? 4 : 2;
                showColorTab(state, nextColorIndex, false);
            });
        });
        state.contentTable.invalidateHierarchy();
    }

    /**
     * Color lists are indexed hair 0, skin 1, body1 2, body2 3, misc 4, as entries of server id
     * and packed color. The flag is true only when this call itself shows the second body channel.
     */
    private void showColorTab(ShopState state, int partIndex, boolean onlySecondChannel) {
        state.contentTable.clearChildren();
        state.contentTable.top().left();

        String[] slotNames = {"hair", "skin", "body1", "body2", "misc"};
        System.out.println("--- showColorTab slot=" + partIndex + " (" + (partIndex < slotNames.length ? slotNames[partIndex] : "?") + ") returnToPartsAfter=" + onlySecondChannel + " ---");

        int[] colors = state.colorParts != null && state.colorParts.size() > partIndex
                ? state.colorParts.get(partIndex)
                : null;
        // A missing or empty color list shows "No colors." and leaves the user on this view until
        // another tab is picked.
        if (colors == null || colors.length == 0) {
            System.out.println("  (no colors for this slot)");
            Label empty = UiUtils.createLabel("No colors.", Color.WHITE, false, 8);
            if (compactLayout) empty.setFontScale(fontScale);
            state.contentTable.add(empty).top().left();
            return;
        }
        // Whole pairs only: a length of 5 yields 2 colors.
        int count = colors.length / 2;
        System.out.println("  colorCount=" + count);
        fillGrid(state, count, i -> {
            int srcIndex = i * 2;
            int colorId = colors[srcIndex];
            int rgb = toRgb(colors[srcIndex + 1]);
            System.out.println("  COLOR[" + i + "] serverId=" + colorId + " packed=0x" + Integer.toHexString(colors[srcIndex + 1]).toUpperCase() + " resolved=#" + String.format("%06X", rgb));
            // Each color cell previews the current look with only this color channel replaced.
            CellStyle cell = withColorValue(state.cellStyle(), partIndex, rgb);
            Actor preview = renderPreview(state, cell);
            return wrapInButton(state, preview, () -> {
                setColorValue(state, partIndex, rgb);
                switch (partIndex) {
                    case 0: state.hairColorId = colorId; break;
                    case 1: state.skinColorId = colorId; break;
                    case 2: state.bodyColor1Id = colorId; break;
                    case 3: state.bodyColor2Id = colorId; break;
                    case 4: state.miscColorId = colorId; break;
                }
                System.out.println(">>> CLICKED COLOR slot=" + partIndex + " (" + slotNames[partIndex] + ") serverId=" + colorId + " rgb=#" + String.format("%06X", rgb) + " | NOW: hairC=#" + String.format("%06X", state.hairColor) + " skinC=#" + String.format("%06X", state.skinColor) + " bodyC1=#" + String.format("%06X", state.bodyColor1) + " bodyC2=#" + String.format("%06X", state.bodyColor2) + " miscC=#" + String.format("%06X", state.miscColor));
                refreshPreview(state);
                // Picking the first body color leads straight to the second channel. Any other
                // pick, including the second channel, returns to the parts grid of the active tab.
                // So the body flow is part, then body1, then body2, then parts.
                if (partIndex == 2 && !onlySecondChannel) {
                    showColorTab(state, 3, true);
                } else {
                    showPartsTab(state, state.activeTab);
                }
            });
        });
        state.contentTable.invalidateHierarchy();
    }

    /**
     * Lays a grid of {@code count} cells on the shared content table. Each
     * cell is built by {@code factory}.
     */
    private void fillGrid(ShopState state, int count, CellFactory factory) {
        // Cell size and spacing are recomputed with the same formula as createContent, so the grid
        // fits the width reserved for it there.
        float playerHeight = UiUtils.getPlayerHeightOf(state.settings);
        float partSize = playerHeight * partScale;
        final float spacing = UiUtils.scaledPadding(playerHeight);

        Table grid = new Table();
        grid.top().left();
        grid.defaults().space(spacing).size(partSize, partSize).top().left();

        for (int i = 0; i < count; i++) {
            grid.add(factory.make(i));
            // A row break follows every columns-th cell. For example, 7 cells in 3 columns give
            // rows of 3, 3 and 1.
            if ((i + 1) % columns == 0) grid.row();
        }

        // Fixing the width to a full row keeps the grid's width constant even when only a few
        // cells exist.
        float targetWidth = columns * partSize + (columns - 1) * spacing;
        state.contentTable.add(grid).top().left().width(targetWidth);
    }

    /**
     * Wraps a part preview into a clickable square button.
     */
    private Actor wrapInButton(ShopState state, Actor inner, Runnable onClick) {
        // Square cell button: the idle background for up and hover, and the active one for pressed
        // and checked. The preview fills 92% of the cell on desktop and all of it in compact mode.
        float playerHeight = UiUtils.getPlayerHeightOf(state.settings);
        float size = playerHeight * partScale;
        Button.ButtonStyle style = new Button.ButtonStyle();
        style.up = buttonBackground();
        style.over = style.up;
        style.down = buttonCheckedBackground();
        style.checked = style.down;
        Button button = new Button(style);
        button.defaults().center();
        float innerFill = compactLayout ? 1.00f : 0.92f;
        button.add(inner).size(size * innerFill, size * innerFill).center();
        button.pack();
        button.setSize(size, size);
        button.addListener(new RunClickListener(this, onClick));
        return button;
    }

    /**
     * Renders the full current look and takes only the image's drawable into the existing preview
     * Image. When rendering returns null, the previous picture stays.
     */
    private void refreshPreview(ShopState state) {
        CellStyle cell = state.cellStyle();
        Image image = renderPreview(state, cell);
        if (image != null) {
            state.previewImage.setDrawable(image.getDrawable());
            state.previewImage.invalidateHierarchy();
        }
    }

    /**
     * Returns null, meaning no picture, in several cases: when isValidCode accepts cell.code, when
     * all four part values are 0, when the renderer yields no texture, or when any Throwable
     * occurs. Each texture it returns is added to previewTextures for disposal in hide.
     */
    private Image renderPreview(ShopState state, CellStyle cell) {
        try {
            if (UiUtils.isValidCode(cell.code)) {
                return null;
            }
            // The OR is zero only when every part value is zero.
            boolean hasActivePart = (cell.hairPart | cell.skinPart | cell.bodyPart | cell.miscPart) != 0;
            if (!hasActivePart) {
                return null;
            }
            // Only the low 24 bits are kept, and pure black becomes white. For example, 0x12345678
            // becomes 0x345678, and 0 becomes 0xFFFFFF.
            int hair = normalizeRgb(cell.hairColor);
            int skin = normalizeRgb(cell.skinColor);
            int body1 = normalizeRgb(cell.bodyColor1);
            int body2 = normalizeRgb(cell.bodyColor2);
            int misc = normalizeRgb(cell.miscColor);
            AvatarRenderer renderer = new AvatarRenderer(state.settings);
            // In ActorRenderer's order, as GameClient hands on the same look from 160: the first
            // two parts and the first two colours swapped.
            renderer.render(cell.lookType, cell.code,
                    cell.skinPart, cell.hairPart, cell.bodyPart, cell.miscPart,
                    skin, hair, body1, body2, misc);
            Texture texture = renderer.toTexture();
            if (texture == null) return null;
            Drawable drawable = new TextureRegionDrawable(new TextureRegion(texture));
            previewTextures.add(texture);
            Image image = new Image(drawable);
            image.setScaling(Scaling.fit);
            return image;
        } catch (Throwable error) {
            Gdx.app.error("OutfitShop", "Preview render failed", error);
            return null;
        }
    }

    /**
     * A disabled, untouchable button used only as a framed holder for the avatar. It creates
     * state.previewImage, which refreshPreview later updates in place.
     */
    private Actor createAvatarView(ShopState state, float size) {
        Button.ButtonStyle buttonStyle = new Button.ButtonStyle();
        Drawable background = buttonBackground();
        buttonStyle.checked = background;
        buttonStyle.down = background;
        buttonStyle.up = background;
        Button avatarButton = new Button(buttonStyle);
        avatarButton.setTransform(false);
        avatarButton.setSize(size, size);
        avatarButton.defaults().center();

        state.previewImage = new Image();
        state.previewImage.setScaling(Scaling.fit);
        state.previewImage.setAlign(Align.center);
        float avatarFill = compactLayout ? 1.00f : 0.92f;
        avatarButton.add(state.previewImage).size(size * avatarFill, size * avatarFill).center();
        avatarButton.setDisabled(true);
        avatarButton.setTouchable(Touchable.disabled);
        return avatarButton;
    }

    /**
     * Icons come from the marketplace assets, with a white square when the idle icon is missing.
     * The pressed icon reuses the idle one when its asset is missing.
     */
    private Actor createFooterLeaveButton(float size, Runnable onClick) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = style.down = buttonBackground();

        TextureRegionDrawable leaveIdle = Assets.marketplaceIdle != null
                ? new TextureRegionDrawable(new TextureRegion(Assets.marketplaceIdle))
                : new TextureRegionDrawable(new TextureRegion(createWhiteTexture()));
        TextureRegionDrawable leaveActive = Assets.marketplaceActive != null
                ? new TextureRegionDrawable(new TextureRegion(Assets.marketplaceActive))
                : leaveIdle;
        style.imageUp = leaveIdle;
        style.imageDown = leaveActive;

        ImageButton leaveButton = new ImageButton(style);
        leaveButton.getImage().setScaling(Scaling.fit);
        float leaveFill = compactLayout ? 1.00f : 0.92f;
        leaveButton.getImageCell().size(size * leaveFill, size * leaveFill).center();
        leaveButton.setSize(size, size);
        leaveButton.addListener(new RunClickListener(this, onClick));
        return leaveButton;
    }

    /**
     * Runs once in build, after the state is loaded and before the first grid.
     */
    private void bindSelections(ShopState state) {
        // Each "*Id" field stores the server-assigned ID needed for
        // RequestSetOutfit. Match the current visual value against the
        // parts/colors arrays and persist the serverId.
        if (state.outfitParts != null) {
            notifyPartServerId(state.outfitParts, 0, state.hairPart, id -> state.hairId = id);
            notifyPartServerId(state.outfitParts, 1, state.skinPart, id -> state.skinId = id);
            notifyPartServerId(state.outfitParts, 2, state.bodyPart, id -> state.bodyId = id);
            notifyPartServerId(state.outfitParts, 3, state.miscPart, id -> state.miscId = id);
        }
        if (state.colorParts != null) {
            notifyColorServerId(state.colorParts, 0, state.hairColor, id -> state.hairColorId = id);
            notifyColorServerId(state.colorParts, 1, state.skinColor, id -> state.skinColorId = id);
            notifyColorServerId(state.colorParts, 2, state.bodyColor1, id -> state.bodyColor1Id = id);
            notifyColorServerId(state.colorParts, 3, state.bodyColor2, id -> state.bodyColor2Id = id);
            notifyColorServerId(state.colorParts, 4, state.miscColor, id -> state.miscColorId = id);
        }
    }

    /**
     * Scans whole triples and passes the server id of the first entry whose visual id matches. For
     * example, {5,0,0x10, 7,0,0x20} with 0x20 yields 7. With no match, or no list at that index,
     * the sink is not called and the field keeps its value.
     */
    private static void notifyPartServerId(List<int[]> parts, int index, int currentVisualId, IntSink sink) {
        if (parts.size() <= index || parts.get(index) == null) return;
        int[] arr = parts.get(index);
        for (int i = 0; i + 2 < arr.length; i += 3) {
            if (arr[i + 2] == currentVisualId) {
                sink.accept(arr[i]);
                return;
            }
        }
    }

    /**
     * The packed colors go through toRgb before comparing. toRgb never returns 0, so a current
     * color of 0 never matches, and the first matching pair wins.
     */
    private static void notifyColorServerId(List<int[]> colors, int index, int currentRgb, IntSink sink) {
        if (colors.size() <= index || colors.get(index) == null) return;
        int[] arr = colors.get(index);
        for (int i = 0; i + 1 < arr.length; i += 2) {
            if (toRgb(arr[i + 1]) == currentRgb) {
                sink.accept(arr[i]);
                return;
            }
        }
    }

    // ------------------------------------------------------------------
    // Part/color value helpers
    // ------------------------------------------------------------------

    private static CellStyle withPartValue(CellStyle base, int partIndex, int value) {
        // Works on a copy, so the shared base style is not modified while grid cells are built. An
        // unknown index returns an unchanged copy.
        CellStyle out = copyOf(base);
        switch (partIndex) {
            case 0 -> out.hairPart = value;
            case 1 -> out.skinPart = value;
            case 2 -> out.bodyPart = value;
            case 3 -> out.miscPart = value;
            default -> {
            }
        }
        return out;
    }

    /**
     * Same copy-then-set pattern for the five color channels, indexed as in showColorTab.
     */
    private static CellStyle withColorValue(CellStyle base, int colorIndex, int rgb) {
        CellStyle out = copyOf(base);
        switch (colorIndex) {
            case 0 -> out.hairColor = rgb;
            case 1 -> out.skinColor = rgb;
            case 2 -> out.bodyColor1 = rgb;
            case 3 -> out.bodyColor2 = rgb;
            case 4 -> out.miscColor = rgb;
            default -> {
            }
        }
        return out;
    }

    /**
     * Mutates the state directly, unlike withPartValue. It is used only by click handlers, to
     * commit a selection.
     */
    private static void setPartValue(ShopState state, int partIndex, int value) {
        switch (partIndex) {
            case 0 -> state.hairPart = value;
            case 1 -> state.skinPart = value;
            case 2 -> state.bodyPart = value;
            case 3 -> state.miscPart = value;
            default -> {
            }
        }
    }

    private static void setColorValue(ShopState state, int colorIndex, int rgb) {
        switch (colorIndex) {
            case 0 -> state.hairColor = rgb;
            case 1 -> state.skinColor = rgb;
            case 2 -> state.bodyColor1 = rgb;
            case 3 -> state.bodyColor2 = rgb;
            case 4 -> state.miscColor = rgb;
            default -> {
            }
        }
    }

    /**
     * Field-by-field copy in constructor order: look, code, four parts, then five colors.
     */
    private static CellStyle copyOf(CellStyle base) {
        return new CellStyle(base.lookType, base.code,
                base.hairPart, base.skinPart, base.bodyPart, base.miscPart,
                base.hairColor, base.skinColor, base.bodyColor1, base.bodyColor2, base.miscColor);
    }

    // 32-bit server color -> 24-bit RGB; falls back to the raw low bits, then white.
    private static int toRgb(int palColor) {
        // Bytes 1 to 3 become R, G and B. For example, 0xCCBBAA00 gives 0xAABBCC, and 0x000000FF
        // gives 0, so it uses the low bits 0x0000FF.
        int r = (palColor >>> 8) & 0xFF;
        int g = (palColor >>> 16) & 0xFF;
        int b = (palColor >>> 24) & 0xFF;
        int rgb = (r << 16) | (g << 8) | b;
        if (rgb == 0 && (palColor & 0xFFFFFF) != 0) rgb = palColor & 0xFFFFFF;
        if (rgb == 0) rgb = 0xFFFFFF;
        return rgb;
    }

    /**
     * Same masking and black-to-white rule as the renderer input in renderPreview.
     */
    private static int normalizeRgb(int rgb) {
        int value = rgb & 0xFFFFFF;
        return value == 0 ? 0xFFFFFF : value;
    }

    /**
     * Prefers the grid idle drawable. Otherwise a new nine-patch drawable is built on each call.
     */
    private Drawable buttonBackground() {
        return Assets.gridBackgroundIdle != null
                ? Assets.gridBackgroundIdle
                : new NinePatchDrawable(Assets.listItemIdle);
    }

    /**
     * Falls back to the idle background, so pressed and idle look the same when the active asset
     * is missing.
     */
    private Drawable buttonCheckedBackground() {
        return Assets.gridBackgroundActive != null ? Assets.gridBackgroundActive : buttonBackground();
    }

    /**
     * The checked state uses the idle drawable, so a checked save button looks idle. Only the
     * pressed state shows the active look.
     */
    private TextButton createActionButton(String text, Runnable onClick) {
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.font = Assets.getFontForText(text);
        NinePatchDrawable actionIdle = Assets.defaultButtonIdle != null
                ? new NinePatchDrawable(Assets.defaultButtonIdle)
                : new NinePatchDrawable(Assets.listItemIdle);
        NinePatchDrawable actionActive = Assets.defaultButtonActive != null
                ? new NinePatchDrawable(Assets.defaultButtonActive)
                : actionIdle;
        style.up = actionIdle;
        style.over = actionIdle;
        style.down = actionActive;
        style.checked = actionIdle;

        TextButton button = new TextButton(text, style);
        button.pad(6f, 16f, 6f, 16f);
        if (compactLayout) button.getLabel().setFontScale(fontScale);
        button.addListener(new RunAndUncheckClickListener(this, onClick, button));
        return button;
    }

    /**
     * Unlike the save button, checked uses the active drawable, so the tab selected in the
     * ButtonGroup stays highlighted.
     */
    private TextButton createTabButton(String text, Runnable onClick) {
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.font = Assets.getFontForText(text);
        NinePatchDrawable tabIdle = Assets.defaultButtonIdle != null
                ? new NinePatchDrawable(Assets.defaultButtonIdle)
                : new NinePatchDrawable(Assets.listItemIdle);
        NinePatchDrawable tabActive = Assets.defaultButtonActive != null
                ? new NinePatchDrawable(Assets.defaultButtonActive)
                : tabIdle;
        style.up = tabIdle;
        style.over = tabIdle;
        style.down = tabActive;
        style.checked = tabActive;

        TextButton button = new TextButton(text, style);
        button.pad(6f, 12f, 6f, 12f);
        // Compact padding replaces the default padding set just above instead of adding to it.
        if (compactLayout) {
            button.getLabel().setFontScale(fontScale * 1.15f);
            button.pad(15f, 30f, 15f, 30f);
        }
        button.addListener(new ShopTabClickListener(this, onClick));
        return button;
    }

    /**
     * Uses a null language when the state or settings are missing. A null or empty translation, or
     * any Throwable, yields the given fallback text.
     */
    private static String localize(ShopState state, String key, String fallback) {
        try {
            String value = Assets.translate(state != null && state.settings != null ? state.settings.getLanguage() : null, key);
            return value == null || value.isEmpty() ? fallback : value;
        } catch (Throwable error) {
            return fallback;
        }
    }

    /**
     * A fully transparent 1x1 drawable gives the close button a background that takes up no
     * visible space.
     */
    private static Drawable createTransparentDrawable() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(0f, 0f, 0f, 0f);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        return new TextureRegionDrawable(new TextureRegion(texture));
    }

    /**
     * Plain white 1x1 texture used as an icon placeholder when an asset is missing.
     */
    private static Texture createWhiteTexture() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        return texture;
    }
}
