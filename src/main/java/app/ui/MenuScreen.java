package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic menu screen: a sliding panel with a title header (and a back
 * button when a Back entry is supplied), an optional subtitle, a scrollable
 * list of buttons and toggles, volume sliders and footer buttons.
 */
public class MenuScreen extends ScreenAdapter {

    /**
     * The main game reference.  Used to switch screens when a button
     * is triggered.
     */
    private final MainGame app;

    /**
     * The stage on which actors are drawn and receive input.
     */
    private final Stage stage;

    private Container<Table> container; // top-level panel container
    private final SpriteBatch batch;
    private boolean closing;          // true when a close animation is in progress
    private Table content;            // current content (rebuildable)
    private boolean slideInStarted = false; // true once the slide-in animation has been started
    private boolean portrait = false; // true when the viewport is taller than wide

    private final String title;
    private final String subtitle;
    private final List<ActionItem> items;

    /**
     * Alignment for the menu buttons.
     */
    private final int alignment;

    /**
     * Creates a new menu screen.
     *
     * @param app            the main game instance
     * @param title          title shown in the header
     * @param subtitle       optional subtitle (may be empty) shown below the header
     * @param items          the entries of the scrollable list
     * @param footerButtons  Back entry, sliders and footer buttons
     * @param alignment      alignment of the list entries
     */
    public MenuScreen(MainGame app, String title, String subtitle, List<ActionItem> items, List<ActionItem> footerButtons, int alignment) {
        this.app = app;
        this.title = title;
        this.subtitle = subtitle;
        this.items = items;
        this.alignment = alignment;
        this.batch = new SpriteBatch();
        this.stage = new Stage(UiUtils.createViewport());
        // The stage takes input as soon as the screen is constructed, even before it is shown.
        // Constructing another MenuScreen takes input away from this one.
        Gdx.input.setInputProcessor(stage);
        Skin.initialize();

        // Partition footer buttons (Back + numeric controls) from regular items
        for (ActionItem fb : footerButtons) {
            if (fb.getTitle().equalsIgnoreCase(Assets.translate(app.getSettings().getLanguage(),"id_back"))) {
                this.backItem = fb;
                continue;
            }
            boolean isItemCallbacks = fb instanceof ItemCallbacks;
            if (isItemCallbacks) this.sliderItems.add(fb); else this.buttonItems.add(fb);
        }

        // Orientation detection
        updateOrientation();

        // Build initial content
        content = buildContent();
        // The content is packed before being wrapped so the container starts from its preferred
        // size.
        content.pack();

        container = new Container<>(content);
        container.setBackground(Skin.raisedPanel);
        container.fill();
        stage.addActor(container);

        // The first layout starts the slide-in from the right edge.
        layout(true);

        Assets.playSound(1);
    }

    // Detects if the viewport is taller than wide
    private void updateOrientation() {
        float w = stage.getViewport().getWorldWidth();
        float h = stage.getViewport().getWorldHeight();
        this.portrait = h > w;
    }

    // Holds the Back button action item if present
    ActionItem backItem = null;
    /**
     * Filled once in the constructor; every rebuild in buildContent reads the same lists.
     */
    private final java.util.List<ActionItem> sliderItems = new java.util.ArrayList<>();
    private final java.util.List<ActionItem> buttonItems = new java.util.ArrayList<>();

    /**
     * Called from the constructor and again whenever the orientation flips. Each call creates new
     * actors and reads toggle state fresh from the items.
     */
    private Table buildContent() {
        app.getSettings().getLanguage();
        // Sizes grow in portrait, when the viewport is taller than wide.
        float scale = portrait ? 1.3f : 1.0f;

        Table root = new Table();
        root.top().left();

        Table header = new Table();
        header.setBackground(Skin.insetPanel);
        float headerH = portrait ? 70f : 36f;
        // A header back button exists only when a footer entry matched id_back.
        if (backItem != null) {
            ImageButton.ImageButtonStyle iStyle = new ImageButton.ImageButtonStyle();
            iStyle.up = Skin.textButtonUp;
            iStyle.down = Skin.textButtonDown;
            iStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
            iStyle.imageDown = iStyle.imageUp;
            ImageButton btB = new ImageButton(iStyle);
            if (portrait) btB.getImageCell().expand().fill();
            btB.addListener(new CloseScreenListener(this));
            // The button fills 90% of the header height: 36 gives 32.4, and 70 gives 63.
            header.add(btB).size(headerH * 0.9f).left().padLeft(-4f);
        }
        Label labT = new Label(title, Skin.successLabelStyle);
        labT.setAlignment(Align.center);
        labT.setFontScale(scale);
        header.add(labT).expandX().center();
        root.add(header).growX().height(headerH).row();

        if (subtitle != null && !subtitle.isEmpty()) {
            Table subHeader = new Table();
            subHeader.setBackground(Skin.insetPanel);
            Label labS = new Label(subtitle, Skin.hintLabelStyle);
            labS.setAlignment(Align.left);
            labS.setFontScale(scale * 0.9f);
            subHeader.add(labS).expandX().left().pad(4f, 12f, 4f, 12f);
            root.add(subHeader).growX().row();
        }

        // Main scrollable list area
        Table listContent = new Table();
        listContent.top().defaults().growX().space(3f);

        float rowH = portrait ? 60f : 40f;
        for (ActionItem ai : items) {
            // ToggleItem is tested first. Any other ActionItem in items, including an
            // ItemCallbacks, becomes a plain button.
            if (ai instanceof ToggleItem ti) {
                Table rowTable = new Table();
                rowTable.setBackground(Skin.primaryButtonUp);
                rowTable.pad(6f, 12f, 6f, 12f);

                Label lab = new Label(ti.getTitle(), Skin.bodyLabelStyle);
                lab.setFontScale(scale);
                rowTable.add(lab).expandX().align(alignment);

                var uncheckedDrawable = new TextureRegionDrawable(new TextureRegion(Assets.checkboxIdle));
                var checkedDrawable = new TextureRegionDrawable(new TextureRegion(Assets.checkboxActive));
                ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
                style.imageUp = uncheckedDrawable;
                style.imageChecked = checkedDrawable;
                ImageButton button = new ImageButton(style);
                // The initial checkbox state comes from the item, not from the previous button, so
                // rebuilt rows keep their values.
                button.setChecked(ti.isEnabled());
                button.getImage().setScaling(Scaling.fit);
                button.getImageCell().grow();
                button.addListener(new ToggleChangeListener(this, ti, button));
                rowTable.add(button).size(rowH).align(Align.center | Align.right);

                listContent.add(rowTable).growX().height(rowH).row();
            } else {
                TextButton btn = Skin.createPrimaryButton(ai.getTitle());
                btn.getLabel().setFontScale(scale);
                btn.getLabel().setAlignment(alignment);
                btn.getLabel().setWrap(true);
                btn.addListener(new ButtonChangeListener(this, ai));
                listContent.add(btn).growX().row();
            }
        }

        // A 4-unit spacer separates the sliders from the list entries above them.
        if (!sliderItems.isEmpty()) {
            listContent.add().height(4f).row();
            for (ActionItem ai : sliderItems) {
                if (!(ai instanceof ItemCallbacks)) continue;
                ItemCallbacks si = (ItemCallbacks) ai;
                listContent.add(buildSliderRow(si, scale)).growX().row();
            }
        }

        ScrollPane scrollPane = new ScrollPane(listContent);
        // Only vertical scrolling is allowed, so wrapped button labels stay within the panel
        // width.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setFadeScrollBars(false);
        scrollPane.setFlickScroll(true);
        root.add(scrollPane).grow().row();

        // Footer for Save/etc.
        if (!buttonItems.isEmpty()) {
            Table footer = new Table();
            footer.defaults().growX().space(4f);
            float footerH = portrait ? 70f : 36f;
            for (ActionItem fb : buttonItems) {
                // Entries titled with the translated id_ok or id_save get the ghost style.
                TextButton hb = isConfirmButton(fb)
                    ? Skin.createGhostButton(fb.getTitle())
                    : Skin.createPrimaryButton(fb.getTitle());
                hb.getLabel().setFontScale(scale);
                hb.addListener(new FooterButtonListener(this, fb));
                footer.add(hb).height(footerH).row();
            }
            root.add(footer).growX().padBottom(4f).row();
        }

        return root;
    }

    private Table buildSliderRow(ItemCallbacks si, float scale) {
        Table row = new Table();
        row.setBackground(Skin.primaryButtonUp);
        row.pad(8f, 14f, 8f, 14f);

        Label lab = new Label(si.getLabel(), Skin.bodyLabelStyle);
        lab.setFontScale(scale);
        row.add(lab).expandX().fillX().left().padRight(10f);

        NinePatchDrawable bgDrawable = Skin.progressBackground;
        NinePatchDrawable knobDrawable = Skin.progressKnob;
        float knobSize = portrait ? 40f : 20f;
        // Skin.progressKnob is a shared drawable, so the size set here applies to every slider
        // using it.
        knobDrawable.setMinWidth(knobSize);
        knobDrawable.setMinHeight(knobSize);
        Slider slider = new Slider(si.getMin(), si.getMax(), si.getStep(), false, new Slider.SliderStyle(bgDrawable, knobDrawable));

        float cur = 0f;
        // A missing supplier or any exception leaves the slider at 0. The Slider clamps the value
        // to its min and max.
        try { if (si.getValueSupplier() != null) cur = si.getValueSupplier().get(); } catch (Throwable ignored) {}
        slider.setValue(cur);

        float sliderW = portrait ? 200f : 100f;
        float sliderH = portrait ? 50f : 32f;
        row.add(slider).width(sliderW).height(sliderH).padRight(12f);

        // The value label assumes a 0–1 range: 0.37 shows "37%".
        String pct = Math.round(slider.getValue() * 100f) + "%";
        Label valueLabel = new Label(pct, Skin.titleLabelStyle);
        valueLabel.setFontScale(scale);
        row.add(valueLabel).width(50f).right();

        slider.addListener(new SliderChangeListener(this, slider, valueLabel, si));
        slider.addListener(new ButtonTouchListener(this, si));
        return row;
    }

    /**
     * Determine if the given action corresponds to a confirmation button
     * (for example OK or Save). These buttons are rendered using a ghost
     * style to contrast with regular list entries.
     *
     * @param item the action to inspect
     * @return true if this action should be styled as a confirmation button
     */
    private boolean isConfirmButton(ActionItem item) {
        String lang = app.getSettings().getLanguage();
        String iTitle = item.getTitle();
        return iTitle.equalsIgnoreCase(Assets.translate(lang, "id_ok")) || iTitle.equalsIgnoreCase(Assets.translate(lang, "id_save"));
    }

    /**
     * In portrait the panel takes 95% x 90% of the viewport. Otherwise it is at least 320 x 220
     * but capped at 95% of each side. For example, vw=400 gives 320, vw=1000 gives 600, and vh=200
     * gives 190.
     */
    private void layout(boolean playMotion) {
        Viewport vp = stage.getViewport();
        float vw = vp.getWorldWidth();
        float vh = vp.getWorldHeight();

        float w, h;
        if (portrait) {
            w = vw * 0.95f;
            h = vh * 0.90f;
        } else {
            w = Math.min(Math.max(vw * 0.6f, 320f), vw * 0.95f);
            h = Math.min(Math.max(vh * 0.9f, 220f), vh * 0.95f);
        }
        // The size is computed before this check but applied only once the container exists.
        if (container == null) return;
        container.setSize(w, h);
        float targetX = (vw - w)/2f; float y = (vh - h)/2f;
        // The slide-in plays only once per screen; later calls place the panel directly at its
        // centered position.
        if (playMotion && !slideInStarted) {
            // The panel starts at x = vw, just beyond the right edge, and moves in over 0.3
            // seconds.
            container.setPosition(vw, y);
            container.clearActions();
            container.addAction(Actions.moveTo(targetX, y, 0.3f, Interpolation.smooth));
            slideInStarted = true;
        } else {
            container.setPosition(targetX, y);
        }
    }

    void closeThen(Runnable after) {
        // closing is never reset, so only the first request animates; later calls, and their after
        // actions, are ignored.
        if (closing) return;
        closing = true;

        Assets.playSound(2);

        float vw = stage.getViewport().getWorldWidth();
        // The panel slides out to the right edge at its current y, and after runs only once that
        // 0.3-second move ends.
        container.addAction(Actions.sequence(
            Actions.moveTo(vw, container.getY(), 0.3f, Interpolation.smooth),
            Actions.run(after)
        ));
    }

    @Override
    public void render(float delta) {
        // The clear color matches the gradient's end color, and the gradient is drawn under the
        // stage using the stage camera.
        Gdx.gl.glClearColor(Skin.gradientEndColor.r, Skin.gradientEndColor.g, Skin.gradientEndColor.b, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Draw the background texture stretched over the viewport
        batch.setProjectionMatrix(stage.getViewport().getCamera().combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(Skin.gradientTexture, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();

        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // true recenters the camera so world coordinates start at the bottom-left after a resize.
        stage.getViewport().update(width, height, true);
        boolean wasPortrait = portrait;
        updateOrientation();
        // Content is rebuilt only when the orientation flips; otherwise the panel is just resized
        // and re-centered.
        if (wasPortrait != portrait) {
            // Rebuild content for orientation change
            container.setActor(null);
            content = buildContent();
            container.setActor(content);
        }
        layout(false);
    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
    }

    public Stage getStage() { return stage; }
}
