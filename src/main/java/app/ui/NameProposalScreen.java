/*
 * Shows a modal panel of proposed character names, one button each in a vertical scroll pane, over
 * a dimmed backdrop. The constructor builds the layout for the current orientation, wraps it in a
 * Container and slides it in from the right edge. resize rebuilds the layout when the viewport
 * flips between portrait and landscape. Picking a name or going back calls dismiss, which slides
 * the panel off to the right and only then runs the caller's screen change.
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
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.List;

public class NameProposalScreen extends ScreenAdapter implements StageProvider {

    /**
     * game and returnScreen are package-visible so the name and back listeners can switch screens
     * through them.
     */
    final MainGame game;
    private final Stage stage;
    private final SpriteBatch batch;

    /**
     * The container is kept across orientation changes; only its child table is swapped.
     */
    private Container<Table> container;
    private Actor backdrop;

    private Table layout;
    /**
     * Set true by the first animated layoutPanel call so the slide-in never replays.
     */
    private boolean animated = false;
    private boolean portrait = false;

    final CharacterCreateScreen returnScreen;
    private final List<String> names;

    public NameProposalScreen(MainGame game, CharacterCreateScreen returnScreen, List<String> names) {
        this.game = game;
        this.returnScreen = returnScreen;
        this.names = names;
        this.batch = new SpriteBatch();

        this.stage = new Stage(UiUtils.createViewport());
        Skin.initialize();

        // Orientation is measured before building, because buildLayout picks the builder from it.
        updateOrientation();
        addBackdrop();

        layout = buildLayout();
        container = new Container<>(layout);
        container.setBackground(Skin.raisedPanel);
        container.fill();
        stage.addActor(container);

        // layoutPanel returns early while container is null, so it must run after the container is
        // added; true starts the slide-in.
        layoutPanel(true);
        Assets.playSound(1);

        // Key events bubble up to this root listener whether or not a child actor holds keyboard
        // focus.
        stage.addListener(new NameProposalBackKeyListener(this, game, returnScreen));
    }

    private void updateOrientation() {
        // Equal width and height counts as landscape.
        portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
    }

    private Table buildLayout() {
        return portrait ? buildPortraitLayout() : buildLandscapeLayout();
    }

    private Table buildLandscapeLayout() {
        String lang = game.getSettings().getLanguage();

        Table root = new Table();
        root.top().left();

        Table header = buildHeader(Assets.translate(lang, "id_random_name_proposals"), false);
        root.add(header).growX().height(36).row();

        Table nameTable = new Table();
        nameTable.top().defaults().growX().space(3);

        float btnHeight = 44;

        // Names appear in list order; an empty list leaves only the header above an empty scroll
        // pane.
        for (String name : names) {
            TextButton btn = Skin.createPrimaryButton(name);
            btn.getLabel().setAlignment(Align.center);
            btn.addListener(new LandscapeNameListener(this, name));
            nameTable.add(btn).height(btnHeight).row();
        }

        ScrollPane scrollPane = new ScrollPane(nameTable);
        scrollPane.setFadeScrollBars(false);
        // With horizontal scrolling off, the name table is sized to the pane's width and only
        // scrolls vertically.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, false);
        scrollPane.setFlickScroll(true);
        scrollPane.setTouchable(Touchable.enabled);

        Table scrollContainer = new Table();
        scrollContainer.defaults().pad(8).growX();
        scrollContainer.add(scrollPane).expand().fill().row();

        root.add(scrollContainer).grow().row();
        return root;
    }

    /**
     * Same structure as the landscape layout, with a taller header, 80-unit buttons, larger fonts
     * and PortraitNameListener on each button.
     */
    private Table buildPortraitLayout() {
        String lang = game.getSettings().getLanguage();

        Table root = new Table();
        root.top().left();

        Table header = buildHeader(Assets.translate(lang, "id_random_name_proposals"), true);
        root.add(header).growX().height(80).padBottom(10).row();

        Table nameTable = new Table();
        nameTable.top().defaults().growX().space(4);

        float btnHeight = 80;

        for (String name : names) {
            TextButton btn = Skin.createPrimaryButton(name);
            btn.getLabel().setAlignment(Align.center);
            btn.getLabel().setFontScale(1.3f);
            btn.addListener(new PortraitNameListener(this, name));
            nameTable.add(btn).height(btnHeight).row();
        }

        ScrollPane scrollPane = new ScrollPane(nameTable);
        scrollPane.setFadeScrollBars(false);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, false);
        scrollPane.setFlickScroll(true);
        scrollPane.setTouchable(Touchable.enabled);

        Table scrollContainer = new Table();
        scrollContainer.defaults().pad(10).growX();
        scrollContainer.add(scrollPane).expand().fill().row();

        root.add(scrollContainer).grow().row();
        return root;
    }

    /**
     * The empty right cell matches the back button's size so the title stays centred across the
     * header.
     */
    private Table buildHeader(String title, boolean portrait) {
        Table header = new Table();
        header.setBackground(Skin.insetPanel);

        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = Skin.textButtonUp;
        style.down = Skin.textButtonDown;
        style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        // Reusing the idle image means press feedback comes only from the down background.
        style.imageDown = style.imageUp;
        ImageButton backBtn = new ImageButton(style);
        if (portrait) {
            backBtn.getImageCell().expand().fill();
        }
        backBtn.addListener(new NameProposalBackButtonListener(this));

        Label titleLabel = new Label(title, Skin.successLabelStyle);
        titleLabel.setAlignment(Align.center);
        if (portrait) titleLabel.setFontScale(1.4f);

        float btnSize = portrait ? 56 : 36;
        header.add(backBtn).size(btnSize).left().padLeft(-4);
        header.add(titleLabel).expandX().fillX().center();
        header.add().size(btnSize).right();

        return header;
    }

    /**
     * The backdrop fades from alpha 0 to 0.6 over 0.15 seconds and has touch disabled, so it never
     * consumes input.
     */
    private void addBackdrop() {
        backdrop = new Image(Skin.dimOverlay);
        backdrop.setBounds(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        backdrop.setTouchable(Touchable.disabled);
        backdrop.getColor().a = 0f;
        backdrop.addAction(Actions.alpha(0.6f, 0.15f));
        stage.addActor(backdrop);
        backdrop.toBack();
    }

    /**
     * Portrait uses 95% by 90% of the world. Landscape scales width by Settings.minScale and
     * height by Settings.maxScale, raises them to at least 360 and 260, then caps them at 95%;
     * e.g. a 300-wide world gives max(…,360) = 360, capped to 285.
     */
    private void layoutPanel(boolean animateIn) {
        Viewport vp = stage.getViewport();
        float sw = vp.getWorldWidth();
        float sh = vp.getWorldHeight();

        float panelW, panelH;

        if (portrait) {
            panelW = sw * 0.95f;
            panelH = sh * 0.90f;
        } else {
            panelW = Math.min(Math.max(sw * Settings.minScale, 360), sw * 0.95f);
            panelH = Math.min(Math.max(sh * Settings.maxScale, 260), sh * 0.95f);
        }

        if (backdrop != null) backdrop.setBounds(0, 0, sw, sh);
        if (container == null) return;

        // Stops any slide in progress so the position set below is final.
        container.clearActions();
        container.setSize(panelW, panelH);

        // E.g. a 760 by 432 panel in an 800 by 480 world gives x 20 and y 24.
        float finalX = (sw - panelW) / 2;
        float finalY = (sh - panelH) / 2;

        // The slide-in starts at x = sw, just off the right edge, and eases to centre over 0.3
        // seconds; later calls place the panel directly.
        if (animateIn && !animated) {
            container.setPosition(sw, finalY);
            container.addAction(Actions.moveTo(finalX, finalY, 0.3f, Interpolation.smooth));
            animated = true;
        } else {
            container.setPosition(finalX, finalY);
        }
    }

    /**
     * Without a container, the callback runs at once. Otherwise the backdrop fades out while the
     * panel slides away, and onComplete runs as the sequence's last step.
     */
    void dismiss(Runnable onComplete) {
        if (container == null) {
            if (onComplete != null) onComplete.run();
            return;
        }
        if (backdrop != null) backdrop.addAction(Actions.alpha(0f, 0.2f));
        Assets.playSound(2);
        // The panel keeps its y and moves to x equal to the world width, the off-screen spot the
        // slide-in starts from.
        container.addAction(Actions.sequence(
                Actions.moveTo(stage.getViewport().getWorldWidth(), container.getY(), 0.3f, Interpolation.smooth),
                Actions.run(onComplete)
        ));
    }

    @Override public void show() {
        Gdx.input.setInputProcessor(stage);
    }

    @Override public void render(float delta) {
        // The clear colour matches the gradient's end colour; the gradient is then stretched over
        // the whole world under the stage.
        Color end = Skin.gradientEndColor;
        Gdx.gl.glClearColor(end.r, end.g, end.b, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // The stage camera's matrix lines the gradient up with the stage's world coordinates.
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(Skin.gradientTexture, 0, 0,
                stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();

        // act runs before draw so slide and fade actions advance before this frame is drawn.
        stage.act(delta);
        stage.draw();
    }

    @Override public void resize(int width, int height) {
        stage.getViewport().update(width, height, true);
        boolean wasPortrait = portrait;
        updateOrientation();

        // On an orientation flip the layout is rebuilt and swapped into the same container,
        // keeping its background.
        if (wasPortrait != portrait) {
            container.setActor(null);
            layout = buildLayout();
            container.setActor(layout);
            layoutPanel(false);
        }
        // Each resize re-sizes and re-centres the panel without animation.
        layoutPanel(false);
    }

    @Override public void dispose() {
        stage.dispose();
        batch.dispose();
    }

    @Override
    public Stage getStage() {
        return stage;
    }
}
