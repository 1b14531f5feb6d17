/*
 * Screen where the player picks one of four vocation entries before character creation. The
 * constructor builds a dimmed backdrop and a centred panel whose layout depends on orientation,
 * with portrait using larger scales and paddings. A horizontal carousel of image buttons shows the
 * choice through selectedIndex and a highlighted background. The OK button calls startGame, which
 * stores the choice in settings, connects on a worker thread and then opens the character creation
 * screen on the render thread. Resizing rebuilds the content when the orientation flips and
 * recentres the panel.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VocationScreen extends ScreenAdapter implements StageProvider {
    final MainGame game;
    private final Stage stage;
    private final SpriteBatch batch;
    private final GameClient gameClient;
    private final LoginClient connection;
    private Container<Table> container;
    private Actor background;
    private Table content;
    /**
     * Makes sure the slide-in plays once; later calls to animateIn only place the panel.
     */
    private boolean introPlayed = false;
    private boolean portrait = false;

    private final List<ChoiceRecord> vocations = new ArrayList<>();
    final List<ImageButton> vocationButtons = new ArrayList<>();
    /**
     * -1 means nothing is selected, and startGame rejects it. Building the carousel sets it to 0
     * when at least one button exists.
     */
    int selectedIndex = -1;
    /**
     * Created again with each layout build, starting with the first entry's description.
     */
    Label descriptionLabel;

    public VocationScreen(MainGame game, GameClient gameClient, LoginClient connection) {
        this.game = game;
        this.gameClient = gameClient;
        this.connection = connection;
        batch = new SpriteBatch();
        // The stage must exist before updateOrientation, which reads the size of its viewport.
        stage = new Stage(UiUtils.createViewport());
        Gdx.input.setInputProcessor(stage);
        Skin.initialize();
        // Orientation has to be known before buildLayout picks a layout, and the vocation list has
        // to be filled before the carousel and description read it.
        updateOrientation();
        buildVocations();
        buildBackground();
        content = buildLayout();
        container = new Container<>(content);
        container.setBackground(Skin.raisedPanel);
        // fill makes the content take the panel's whole inner size, inside the padding set next.
        container.fill();
        container.pad(16f, 20f, 16f, 20f);
        stage.addActor(container);
        // Runs after the container exists, because animateIn returns early without one.
        animateIn(true);
        Assets.playSound(1);

        // Added to the stage root, so key events bubble up to it from whichever actor has keyboard
        // focus.
        stage.addListener(new VocationBackKeyListener(this, game));
    }

    private void updateOrientation() {
        // Portrait only when world height is greater than width, so a square viewport counts as
        // landscape.
        portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
    }

    private void buildVocations() {
        vocations.clear();
        // Four entries built from two pairs of values, with each pair sharing a description key,
        // so both entries of a pair show the same text.
        vocations.add(new ChoiceRecord(1, 1, Assets.spriteFrame0, "id_warrior_description"));
        vocations.add(new ChoiceRecord(1, 2, Assets.spriteFrame1, "id_warrior_description"));
        vocations.add(new ChoiceRecord(2, 1, Assets.spriteFrame2, "id_wizard_description"));
        vocations.add(new ChoiceRecord(2, 2, Assets.spriteFrame3, "id_wizard_description"));
    }

    private Table buildLayout() {
        return portrait ? buildPortraitContent() : buildLandscapeContent();
    }

    private Table buildLandscapeContent() {
        String language = game.getSettings().getLanguage();
        Table root = new Table();
        root.top().left();

        root.add(buildHeader(Assets.translate(language, "id_new_game_vocation"), false, language)).growX().height(36f).row();

        Table scrollContent = new Table();
        scrollContent.top().left().defaults().pad(8f).space(0f).growX();

        float vocationScale = 3.2f;
        ScrollPane carousel = buildVocationCarousel(language, vocationScale);
        // The row height is one cell plus padding. For example, a nine-patch total width of 30
        // gives 30 × 3.2 = 96 plus 16 = 112.
        float carouselHeight = Assets.vocationBackgroundIdle.getTotalWidth() * vocationScale + 16f;

        scrollContent.add(carousel).growX().height(carouselHeight).row();

        // Starts with entry 0 to match the first button, which the carousel preselects.
        String desc = Assets.translate(language, vocations.get(0).descriptionKey);
        descriptionLabel = new Label(desc, Skin.bodyLabelStyle);
        descriptionLabel.setWrap(true);

        Table descPanel = new Table();
        descPanel.setBackground(Skin.tabBackground);
        descPanel.add(descriptionLabel).growX().pad(10f).minHeight(72f);

        scrollContent.add(descPanel).growX().row();

        ScrollPane sc = new ScrollPane(scrollContent);
        configureScrollPane(sc);
        root.add(sc).grow().row();

        TextButton ok = Skin.createGhostButton(Assets.translate(language, "id_ok"));
        ok.addListener(new LandscapeStartListener(this));

        Table bottomBar = new Table();
        bottomBar.defaults().growX();
        // An empty cell that expands pushes the OK button to the right edge.
        bottomBar.add().expandX().height(36f);
        bottomBar.add(ok).height(36f).width(160f).right();
        root.add(bottomBar).growX().row();
        return root;
    }

    private Table buildPortraitContent() {
        String language = game.getSettings().getLanguage();
        Table root = new Table();
        root.top().left();

        root.add(buildHeader(Assets.translate(language, "id_new_game_vocation"), true, language)).growX().height(80f).padBottom(12f).row();

        Table scrollContent = new Table();
        scrollContent.top().left().defaults().pad(10f).space(10f).growX();
        float vocationScale = 4.8f;
        ScrollPane carousel = buildVocationCarousel(language, vocationScale);
        // Portrait uses a 4.8 scale and 20 of padding, so the same nine-patch width of 30 gives
        // 164.
        float carouselHeight = Assets.vocationBackgroundIdle.getTotalWidth() * vocationScale + 20f;
        scrollContent.add(carousel).growX().height(carouselHeight).row();

        String desc = Assets.translate(language, vocations.get(0).descriptionKey);
        descriptionLabel = new Label(desc, Skin.bodyLabelStyle);
        descriptionLabel.setWrap(true);
        descriptionLabel.setFontScale(1.3f);

        Table descPanel = new Table();
        descPanel.setBackground(Skin.tabBackground);
        descPanel.add(descriptionLabel).growX().pad(15f).minHeight(100f);

        scrollContent.add(descPanel).growX().row();

        ScrollPane sc = new ScrollPane(scrollContent);
        configureScrollPane(sc);
        root.add(sc).grow().row();

        TextButton ok = Skin.createGhostButton(Assets.translate(language, "id_ok"));
        ok.getLabel().setFontScale(1.3f);
        ok.addListener(new PortraitStartListener(this));

        Table bottomBar = new Table();
        // In portrait the OK button spans the bottom bar, 80 units tall.
        bottomBar.defaults().growX().height(80f);
        bottomBar.add(ok).pad(10f);
        root.add(bottomBar).growX().padBottom(10f).row();
        return root;
    }

    private ScrollPane buildVocationCarousel(String language, float scale) {
        // The layout is rebuilt on an orientation change, so old buttons are removed before new
        // ones are added.
        vocationButtons.clear();
        float cellSize = Assets.vocationBackgroundIdle.getTotalWidth() * scale;
        // Used as padding on every side of each cell, so neighbouring cells end up 20% of a cell
        // apart.
        float gap = cellSize * 0.1f;
        NinePatchDrawable idle = new NinePatchDrawable(Assets.vocationBackgroundIdle);
        NinePatchDrawable active = new NinePatchDrawable(Assets.vocationBackgroundActive);

        Table container = new Table();
        container.defaults().size(cellSize).pad(gap);

        for (int i = 0; i < vocations.size(); i++) {
            final int index = i;
            ChoiceRecord record = vocations.get(i);
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.up = idle;
            // Up and down share one drawable, so pressing does not change the look; only selection
            // switches to the active background.
            style.down = idle;
            style.imageUp = new TextureRegionDrawable(record.icon);
            style.imageDown = style.imageUp;

            ImageButton btn = new ImageButton(style);
            btn.getImage().setScaling(Scaling.fit);
            btn.getImageCell().pad(cellSize * 0.1f);

            vocationButtons.add(btn);

            // Each button gets its own listener holding both backgrounds, its index and its
            // record.
            btn.addListener(new VocationSelectListener(this, idle, active, index, language, record));
            container.add(btn);
        }

        // The first button is shown as active and selected, so each rebuild resets the selection
        // to entry 0.
        if (!vocationButtons.isEmpty()) {
            vocationButtons.get(0).getStyle().up = active;
            vocationButtons.get(0).getStyle().down = active;
            selectedIndex = 0;
        }

        // Empty expanding cells on both sides centre the row when it is narrower than the scroll
        // pane.
        Table wrapper = new Table();
        wrapper.add().expandX();
        wrapper.add(container);
        wrapper.add().expandX();

        ScrollPane carousel = new ScrollPane(wrapper);
        carousel.setFadeScrollBars(false);
        // Allows horizontal scrolling only.
        carousel.setScrollingDisabled(false, true);
        carousel.setOverscroll(false, false);
        carousel.setFlickScroll(true);
        carousel.setTouchable(Touchable.enabled);
        return carousel;
    }

    void startGame() {
        // Shows a popup instead of going on when the index is out of range, including -1.
        if (selectedIndex < 0 || selectedIndex >= vocations.size()) {
            PopupMessage.show(stage, Assets.translate(game.getSettings().getLanguage(), "id_select_vocation_first"));
            return;
        }
        final ChoiceRecord choice = vocations.get(selectedIndex);
        Assets.playSound(3);

        final Settings settings = game.getSettings();
        // The choice goes into settings before the thread starts, and the next screen reads it
        // back from there.
        settings.setCreatingCharacter(true);
        settings.setVocationClass(choice.vocationClass);
        settings.setVocationSubclass(choice.vocationSubclass);

        // Connection and login run on a worker thread so rendering is not blocked. An IOException
        // reports the lost connection and keeps this screen.
        new Thread(() -> {
            try {
                connection.connect(settings.getLoginHost(), settings.getLoginPort(), 5000);
                connection.sendLogin(settings.getClientVersion(), settings.getLanguage(), settings.getAppName(), settings.getProtocolVersion());
                connection.sendGameServerRequest(settings.getGameServerId());
            } catch (IOException e) {
                connection.onConnectionLost();
                return;
            }
            // setScreen is posted to the render thread because screens create and use GL resources
            // there.
            Gdx.app.postRunnable(() -> game.setScreen(new CharacterCreateScreen(game, settings.getVocationClass(), settings.getVocationSubclass(), gameClient, connection)));
        }).start();
    }

    private Table buildHeader(String title, boolean large, String language) {
        Table header = new Table();
        header.setBackground(Skin.insetPanel);
        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        backStyle.up = Skin.textButtonUp;
        backStyle.down = Skin.textButtonDown;
        backStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        backStyle.imageDown = backStyle.imageUp;
        ImageButton backButton = new ImageButton(backStyle);
        // In the large header the back image grows to fill its larger cell.
        if (large) backButton.getImageCell().expand().fill();
        backButton.addListener(new ShowNewScreenListener(this));
        Label titleLabel = new Label(title, Skin.successLabelStyle);
        titleLabel.setAlignment(Align.center);
        if (large) titleLabel.setFontScale(1.4f);
        float size = large ? 56f : 36f;
        // An empty cell of the same size on the right balances the back button, so the title sits
        // in the true centre.
        header.add(backButton).size(size).left().padLeft(-4f);
        header.add(titleLabel).expandX().fillX().center();
        header.add().size(size).right();
        return header;
    }

    private void buildBackground() {
        background = new Image(Skin.dimOverlay);
        background.setBounds(0f, 0f, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        background.setTouchable(Touchable.disabled);
        // Starts fully transparent and fades to 0.6 alpha over 0.15 seconds.
        background.getColor().a = 0f;
        background.addAction(Actions.alpha(0.6f, 0.15f));
        stage.addActor(background);
        // Keeps the dimming layer behind the panel in draw order.
        background.toBack();
    }

    private void animateIn(boolean animate) {
        Viewport v = stage.getViewport();
        float sw = v.getWorldWidth();
        float sh = v.getWorldHeight();
        float w, h;

        if (portrait) {
            // Portrait fills 95% of the width and 90% of the height.
            w = sw * 0.95f; h = sh * 0.9f;
        } else {
            float minW = sw * Settings.widthScale;
            float minH = sh * Settings.heightScale;
            // Landscape size is the scaled minimum, raised to at least 320, then capped by 95% of
            // the world and the design width. For example, with sw 800 and a scaled minimum of
            // 300: max gives 320, which is below 760, so w is 320 unless the design width is
            // smaller.
            w = Math.min(Math.min(Math.max(minW, 320f), sw * 0.95f), Settings.designWidth);
            h = Math.min(Math.min(Math.max(minH, 220f), sh * 0.95f), Settings.designHeight);
        }

        if (background != null) background.setBounds(0f, 0f, sw, sh);
        if (container == null) return;
        container.setClip(true);
        // Clears any slide in progress before the size and position are set again.
        container.clearActions();
        container.setSize(w, h);
        float x = (sw - w) * 0.5f; float y = (sh - h) * 0.5f;
        if (animate && !introPlayed) {
            // Starts just off the right edge and slides to the centre over 0.3 seconds.
            container.setPosition(sw, y);
            container.addAction(Actions.moveTo(x, y, 0.3f, Interpolation.smooth));
            introPlayed = true;
        } else {
            container.setPosition(x, y);
        }
    }

    /**
     * Fades the backdrop, plays sound 2 and slides the panel off the right edge before running
     * onComplete. With no panel, the callback runs at once.
     */
    void animateOut(Runnable onComplete) {
        if (container == null) {
            if (onComplete != null) onComplete.run();
            return;
        }
        if (background != null) background.addAction(Actions.alpha(0f, 0.2f));
        Assets.playSound(2);
        container.addAction(Actions.sequence(
                Actions.moveTo(stage.getViewport().getWorldWidth(), container.getY(), 0.3f, Interpolation.smooth),
                Actions.run(onComplete)));
    }

    private void configureScrollPane(ScrollPane scrollPane) {
        scrollPane.setFadeScrollBars(false);
        // Allows vertical scrolling only, the opposite of the carousel.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, false);
        scrollPane.setFlickScroll(true);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setTouchable(Touchable.enabled);
    }

    @Override
    public void render(float delta) {
        // Clears to the gradient's end colour, then draws the gradient texture stretched over the
        // world behind the stage.
        Gdx.gl.glClearColor(Skin.gradientEndColor.r, Skin.gradientEndColor.g, Skin.gradientEndColor.b, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Uses the stage camera so the gradient is drawn in the same world units as the UI.
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(Skin.gradientTexture, 0f, 0f, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Passing true recentres the camera on the new world size.
        stage.getViewport().update(width, height, true);
        boolean wasPortrait = portrait; updateOrientation();
        // A change of orientation rebuilds the whole layout, and this also resets the selection to
        // the first entry.
        if (wasPortrait != portrait) {
            container.setActor(null);
            content = buildLayout();
            container.setActor(content);
            animateIn(false);
        }
        // Because it clears actions, a resize during the intro stops the slide and snaps the panel
        // to the centre.
        animateIn(false);
    }

    /**
     * Takes input back for this stage whenever the screen is shown again.
     */
    @Override public void show() { Gdx.input.setInputProcessor(stage); }
    @Override public void dispose() { stage.dispose(); batch.dispose(); }
    @Override public Stage getStage() { return stage; }
}
