/*
 * Shows the saved characters as selectable rows with play, create, add and invite buttons, inside
 * a panel that slides in over a fading dim backdrop, with settings and language buttons pinned to
 * the top-right corner. The constructor copies the characters into entries, works out the
 * orientation from the viewport, and builds either a portrait or a landscape layout. Separate
 * listener classes hold a reference to this screen and read or write entries, selectedIndex and
 * rowButtons, then call updatePlayEnabled or refresh. Any change of orientation, language or list
 * content throws away contentTable and builds it again. layoutPanel then sizes and centres the
 * panel each time.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.List;

public class AccountListScreen extends ScreenAdapter {

    final MainGame app;
    private final Stage stage;
    private final SpriteBatch batch;

    /**
     * The login and game clients come from the app's services and are handed, as they are, to the
     * add, create and password screens that the listeners open.
     */
    final LoginClient loginClient;
    final GameClient gameClient;

    private Table panel;
    private Actor backdrop;
    private Table contentTable;
    /**
     * Set by the first animated layoutPanel call, so the slide-in plays only once even though the
     * layout can be rebuilt many times.
     */
    private boolean introPlayed = false;
    /**
     * True when the world height is greater than the width. It is read by every builder and by the
     * corner-button layout.
     */
    private boolean portrait = false;

    /**
     * A snapshot of the saved characters taken in the constructor. Row indices, selectedIndex and
     * the listeners' captured indices all refer to positions in this list.
     */
    final List<CharacterRecord> entries = new ArrayList<>();
    /**
     * -1 means no row is selected. A valid value lies from 0 to entries.size()-1, and both
     * updatePlayEnabled and PlayListener check that range before using it.
     */
    int selectedIndex = -1;
    /**
     * Position i holds the row button for entries.get(i). buildEntryList empties it and
     * buildEntryButton fills it again, so it only ever holds the rows currently on screen.
     */
    final List<Button> rowButtons = new ArrayList<>();

    private ImageButton backButton;
    private ImageButton avatarButton;
    private TextButton playButton;
    private TextButton createButton;
    private TextButton addButton;
    private ScrollPane scrollPane;

    public AccountListScreen(MainGame app) {
        this.app = app;

        stage = new Stage(UiUtils.createViewport());
        StageRegistry.register(stage);
        batch = new SpriteBatch();

        loginClient = app.getServices().getLoginClient();
        gameClient = app.getServices().getGameClient();

        loginClient.setListener((LoginListener) null);
        loginClient.setGameClient(gameClient);

        // Makes the stage the input processor, so the widgets and their listeners receive touches.
        Gdx.input.setInputProcessor(stage);

        // addAll copies the element references into a separate list. Later removals from the
        // saved characters do not change this list.
        entries.addAll(app.settings.getCharacters());

        // Runs before any builder below reads Skin drawables or label styles.
        Skin.initialize();

        // Must come before createCornerButtons and buildLayout, because both branch on portrait.
        updateOrientation();

        createCornerButtons();

        // The backdrop is sent to the back and the panel is added last, so the panel draws above
        // the corner buttons and the dim layer. The call layoutPanel(true) starts the one-time
        // slide-in.
        contentTable = buildLayout();
        createBackdrop();
        panel = new Table();
        panel.setBackground(Skin.raisedPanel);
        panel.pad(16, 20, 16, 20);
        panel.add(contentTable).grow();
        stage.addActor(panel);
        layoutPanel(true);

        Assets.playSound(1);

        stage.addListener(new BackKeyListener(this));
    }

    private void updateOrientation() {
        // A square viewport counts as landscape. For example, 720x1280 gives portrait and 1280x720
        // gives landscape.
        portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
    }

    private Table buildLayout() {
        return portrait ? buildPortraitLayout() : buildLandscapeLayout();
    }

    /**
     * Two bands, each split 55/45. The top band holds two heading boxes. The lower band holds the
     * entry list, a divider and the actions on the left, and the chronicle box on the right.
     * minWidth(0) lets a cell shrink below its label's preferred width, so long text does not
     * widen the layout.
     */
    private Table buildLandscapeLayout() {
        String lang = app.settings.getLanguage();
        Table root = new Table();
        root.top().left();

        Table banners = new Table();
        banners.defaults().space(6f);
        banners.add(buildNewsBox(localize(lang, "id_new_game_vocation"), false))
                .width(Value.percentWidth(0.55f, banners)).height(36).minWidth(0);
        banners.add(buildNewsBox(getNewsHeading(lang), false))
                .width(Value.percentWidth(0.45f, banners)).height(36).minWidth(0);
        root.add(banners).growX().row();

        Table columns = new Table();
        columns.top().left().defaults().space(6f).growY().minWidth(0);

        Table leftCol = new Table();
        leftCol.top().defaults().growX().space(0f);
        scrollPane = buildEntryScroll();
        leftCol.add(scrollPane).grow().row();
        leftCol.add(buildDivider()).growX().height(12).padTop(6).padBottom(6).row();
        leftCol.add(buildActionButtons(false)).growX().row();

        Table rightCol = buildChronicleBox(lang, false);

        columns.add(leftCol).width(Value.percentWidth(0.55f, columns)).growY();
        columns.add(rightCol).width(Value.percentWidth(0.45f, columns)).growY();

        root.add(columns).grow();

        // buildActionButtons has just created a new playButton, which starts enabled, so its state
        // has to be set again from the current selection.
        updatePlayEnabled();
        return root;
    }

    /**
     * Everything is stacked in one column. The chronicle panel, with its own heading, takes 20% of
     * the root's height.
     */
    private Table buildPortraitLayout() {
        String lang = app.settings.getLanguage();
        Table root = new Table();
        root.top();

        root.add(buildNewsBox(localize(lang, "id_new_game_vocation"), true)).growX().height(70).padBottom(8).row();

        scrollPane = buildEntryScroll();
        root.add(scrollPane).grow().padBottom(8).row();

        root.add(buildDivider()).growX().height(12).padBottom(8).row();
        root.add(buildActionButtons(true)).fillX().padBottom(8).row();
        root.add(buildNewsPanel(lang)).fillX().height(Value.percentHeight(0.2f, root)).row();

        updatePlayEnabled();
        return root;
    }

    private Table buildNewsBox(String title, boolean large) {
        Table box = new Table();
        box.setBackground(Skin.insetPanel);
        Label label = new Label(title, Skin.successLabelStyle);
        label.setAlignment(Align.center);
        if (large) {
            label.setFontScale(1.4f);
        }
        box.add(label).grow().center().pad(4f, 12f, 4f, 12f);
        return box;
    }

    /**
     * Two 1-pixel lines, each taking the spare width, with a 9x9 ornament between them.
     */
    private Table buildDivider() {
        Table divider = new Table();
        divider.add(new Image(Skin.overlayBackground)).expandX().fillX().height(1).padRight(10);
        divider.add(new Image(Skin.separatorDrawable)).size(9, 9);
        divider.add(new Image(Skin.overlayBackground)).expandX().fillX().height(1).padLeft(10);
        return divider;
    }

    private ScrollPane buildEntryScroll() {
        ScrollPane scroll = new ScrollPane(buildEntryList());
        scroll.setFadeScrollBars(false);
        // Allows vertical scrolling only. Overscroll is off, so the list stops hard at its ends.
        scroll.setScrollingDisabled(true, false);
        scroll.setOverscroll(false, false);
        scroll.setFlickScroll(true);
        scroll.setSmoothScrolling(true);
        scroll.setTouchable(Touchable.enabled);
        return scroll;
    }

    private Table buildEntryList() {
        Table list = new Table();
        list.top().defaults().growX().space(3f);
        rowButtons.clear();
        // Portrait rows are almost twice as tall (95 against 50). When the list is empty, a single
        // hint row of the same height is shown instead of entries.
        float rowH = portrait ? 95f : 50f;

        if (entries.isEmpty()) {
            list.add(buildEmptyState()).growX().height(rowH).row();
            return list;
        }

        // Each row's listeners capture i, so those indices stay correct only while entries keeps
        // the same order and size.
        for (int i = 0; i < entries.size(); i++) {
            list.add(buildEntryButton(entries.get(i), i, rowH)).growX().minWidth(0).height(rowH).row();
        }
        return list;
    }

    private Actor buildEntryButton(CharacterRecord entry, int index, float rowH) {
        // The checked state is taken from selectedIndex at build time, so the highlight survives a
        // rebuild.
        boolean selected = index == selectedIndex;

        Button.ButtonStyle style = new Button.ButtonStyle();
        style.up = Skin.primaryButtonUp;
        style.down = Skin.secondaryButtonUp;
        style.checked = Skin.secondaryButtonUp;
        style.over = Skin.secondaryButtonUp;

        Button button = new Button(style);
        button.pad(6f, 10f, 6f, 10f);
        button.setChecked(selected);

        // Landscape gives 50-14=36 and portrait gives 95-14=81. The 28 floor only matters for rows
        // shorter than 42.
        float iconSize = Math.max(28f, rowH - 14f);
        TextureRegion portraitRegion = portraitFor(entry.vocation, entry.gender);
        Image icon = new Image(new TextureRegionDrawable(portraitRegion));
        button.add(new Container<Image>(icon).size(iconSize, iconSize)).size(iconSize, iconSize).padRight(10f).left();

        Label nameLabel = new Label(entry.displayName, Skin.titleLabelStyle);
        nameLabel.setEllipsis(true);
        if (portrait) {
            nameLabel.setFontScale(1.3f);
        }

        Table names = new Table();
        names.add(nameLabel).left().growX().minWidth(0).row();
        button.add(names).expandX().fillX().minWidth(0).left();

        ImageButton deleteButton = Skin.createImageButton(Assets.deleteButtonIdle);
        // The delete listener stops the event on touch down, so the row's SlotSelectListener never
        // sees the press and the row does not become selected.
        deleteButton.addListener(new DeleteSlotListener(this, index));

        // Landscape gives min(36, 32)=32 and portrait gives min(81, 70)=70.
        float deleteSize = Math.min(iconSize, portrait ? 70f : 32f);
        button.add(deleteButton).size(deleteSize).right().padLeft(6f);

        button.addListener(new SlotSelectListener(this, index));

        rowButtons.add(button);
        return button;
    }

    private Table buildEmptyState() {
        Table box = new Table();
        box.setBackground(Skin.primaryButtonUp);
        box.pad(10f);
        Label label = new Label(localize(app.settings.getLanguage(), "id_new_game"), Skin.errorLabelStyle);
        label.setAlignment(Align.center);
        label.setWrap(true);
        if (portrait) {
            label.setFontScale(1.2f);
        }
        box.add(label).growX().center();
        return box;
    }

    /**
     * Builds the play, create, add and invite buttons. They are 80 high with 1.3x text when large,
     * and 38 high with 1x text otherwise. A null or empty translation falls back to a second key
     * or to fixed English text.
     */
    private Table buildActionButtons(boolean large) {
        String lang = app.settings.getLanguage();
        Table actions = new Table();
        actions.top().defaults().space(5f).growX();

        float buttonH = large ? 80f : 38f;
        float buttonScale = large ? 1.3f : 1.0f;

        String playText = localize(lang, "id_start_game");
        if (playText == null || playText.isEmpty()) {
            playText = localize(lang, "id_play");
        }
        // playButton is replaced on every build, so updatePlayEnabled always acts on the button
        // currently shown.
        playButton = Skin.createGhostButton(playText);
        playButton.getLabel().setFontScale(buttonScale);
        playButton.getLabel().setAlignment(Align.center);
        playButton.addListener(new PlayListener(this));
        actions.add(playButton).height(buttonH).row();

        String createText = localize(lang, "id_create_character");
        if (createText == null || createText.isEmpty()) {
            createText = "Create Character";
        }
        createButton = Skin.createPrimaryButton(createText);
        createButton.getLabel().setFontScale(buttonScale);
        createButton.getLabel().setAlignment(Align.center);
        createButton.addListener(new CreateCharacterListener(this));
        actions.add(createButton).height(buttonH).row();

        String addText = localize(lang, "id_add_character_name");
        if (addText == null || addText.isEmpty()) {
            addText = "Add existing?";
        }
        addButton = Skin.createPrimaryButton(addText);
        addButton.getLabel().setFontScale(buttonScale);
        addButton.getLabel().setAlignment(Align.center);
        addButton.addListener(new AddExistingListener(this));
        actions.add(addButton).height(buttonH).row();

        TextButton discordButton = Skin.createPrimaryButton("Join Discord");
        discordButton.getLabel().setFontScale(buttonScale);
        discordButton.getLabel().setAlignment(Align.center);
        discordButton.addListener(new DiscordListener(this));
        actions.add(discordButton).height(buttonH).row();

        return actions;
    }

    private Table buildNewsPanel(String lang) {
        return buildChronicleBox(lang, true);
    }

    /**
     * Only the portrait path asks for the header, because the landscape layout already puts that
     * heading in its top band. A missing or blank stored news text is replaced by a fixed passage.
     * The card scrolls vertically inside the box.
     */
    private Table buildChronicleBox(String lang, boolean showHeader) {
        Table box = new Table();
        box.setBackground(Skin.tabBackground);
        box.top().pad(10f);

        if (showHeader) {
            box.add(buildNewsBox(getNewsHeading(lang), false)).growX().height(32).padBottom(8).row();
        }

        Table card = new Table();
        card.setBackground(Skin.primaryButtonUp);
        card.pad(12f, 14f, 12f, 14f);

        Label headline = new Label("CHRONICLE", Skin.infoLabelStyle);
        headline.setFontScale(portrait ? 1.0f : 0.75f);
        card.add(headline).left().padBottom(4).row();

        String newsText = SettingsManager.getLastNewsText();
        if (newsText == null || newsText.trim().isEmpty()) {
            newsText = "When the Pale Court burned, they say the smoke rose for nine days. The scholars who survived wrote nothing of it.";
        }
        Label bodyLabel = new Label(newsText, Skin.bodyLabelStyle);
        bodyLabel.setWrap(true);
        if (portrait) {
            bodyLabel.setFontScale(1.2f);
        }
        card.add(bodyLabel).growX().left().top().row();

        Label signature = new Label("\u2014 The Scribes of DorvaBex", Skin.errorLabelStyle);
        signature.setFontScale(portrait ? 0.9f : 0.7f);
        card.add(signature).right().padTop(8).row();

        ScrollPane scroll = new ScrollPane(card);
        scroll.setFadeScrollBars(false);
        scroll.setScrollingDisabled(true, false);
        scroll.setFlickScroll(true);
        scroll.setTouchable(Touchable.enabled);
        box.add(scroll).expand().fill().row();

        return box;
    }

    void updatePlayEnabled() {
        // Play is enabled only for an in-range selection. A disabled button is also drawn at half
        // alpha.
        boolean enabled = selectedIndex >= 0 && selectedIndex < entries.size();
        // Guards calls made before any action buttons have been built.
        if (playButton != null) {
            playButton.setDisabled(!enabled);
            playButton.getColor().a = enabled ? 1f : 0.5f;
        }
    }

    void refresh() {
        // buildEntryList clears rowButtons again. Clearing here also drops stale buttons if
        // rebuildLayout returns early.
        rowButtons.clear();
        rebuildLayout();
    }

    /**
     * Does nothing until the constructor has created the panel. Otherwise it swaps in a freshly
     * built contentTable and re-centres the panel without replaying the intro.
     */
    private void rebuildLayout() {
        if (panel == null) {
            return;
        }
        contentTable.remove();
        contentTable = buildLayout();
        panel.clearChildren();
        panel.add(contentTable).grow();
        updatePlayEnabled();
        layoutPanel(false);
    }

    /**
     * Creates the settings button and the language button and adds them straight to the stage,
     * outside the panel, so they keep their place when the content is rebuilt.
     */
    private void createCornerButtons() {
        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        backStyle.up = Skin.textButtonUp;
        backStyle.down = Skin.textButtonDown;
        backStyle.imageUp = new TextureRegionDrawable(Assets.settingsIdle);
        backStyle.imageDown = backStyle.imageUp;
        backButton = new ImageButton(backStyle);
        // This raw event listener reacts only to touch down and returns true only for that event.
        // Every other event passes through.
        backButton.addListener(event -> {
            if (OptionsMenus.isTouchDown(event)) {
                Assets.playSound(3);
                app.setScreen(OptionsMenus.createOptionsScreen(app));
                return true;
            }
            return false;
        });

        String lang = app.settings.getLanguage();
        ImageButton.ImageButtonStyle langStyle = new ImageButton.ImageButtonStyle();
        langStyle.up = Skin.textButtonUp;
        langStyle.down = Skin.textButtonDown;
        Texture flag = Assets.getFlagTexture(lang);
        TextureRegionDrawable flagDrawable = new TextureRegionDrawable(new TextureRegion(flag));
        langStyle.imageUp = flagDrawable;
        langStyle.imageDown = flagDrawable;
        avatarButton = new ImageButton(langStyle);
        // Moves to the next language, saves the settings right away, swaps the flag image in the
        // shared style, and rebuilds the layout so every localized label is looked up again.
        avatarButton.addListener(event -> {
            if (!OptionsMenus.isTouchDown(event)) {
                return false;
            }
            String currentLang = app.settings.getLanguage();
            String next = Assets.nextLanguage(currentLang);
            app.settings.setLanguage(next);
            SettingsManager.saveSettings(app.settings);
            Texture nextFlag = Assets.getFlagTexture(next);
            TextureRegionDrawable drawable = new TextureRegionDrawable(new TextureRegion(nextFlag));
            avatarButton.getStyle().imageUp = drawable;
            avatarButton.getStyle().imageDown = drawable;
            Assets.playSound(3);
            rebuildLayout();
            return true;
        });

        stage.addActor(backButton);
        stage.addActor(avatarButton);
        layoutCornerButtons();
    }

    private void layoutCornerButtons() {
        Viewport vp = stage.getViewport();
        float w = vp.getWorldWidth();
        float h = vp.getWorldHeight();
        float padding = 16f;

        // Portrait uses a fixed 1.8x scale. Landscape shrinks below 1000 world units of width, so
        // a width of 800 gives 0.8 and anything of 1000 or more gives 1.
        float scale = portrait ? 1.8f : Math.min(1f, w / 1000f);
        float backW = backButton.getPrefWidth() * scale;
        float backH = backButton.getPrefHeight() * scale;
        backButton.setSize(backW, backH);
        avatarButton.setSize(backW, backH);
        backButton.getImageCell().expand().fill();
        backButton.getImage().setScaling(Scaling.fill);
        avatarButton.getImageCell().expand().fill();
        avatarButton.getImage().setScaling(Scaling.fill);

        // The settings button sits 16 in from the top-right corner, and the language button sits
        // 10 to its left. For example, with w=1280 and a width of 64, the settings button is at
        // x=1200 and the language button at x=1126.
        float backX = w - backW - padding;
        float backY = h - backH - padding;
        backButton.setPosition(backX, backY);
        float avatarGap = 10f;
        avatarButton.setPosition(backButton.getX() - avatarGap - backW, backButton.getY());
    }

    /**
     * Matches the vocation ignoring case. Any gender other than "female", including null, gets the
     * even frame. An unknown or null vocation gets the add-button texture.
     */
    private TextureRegion portraitFor(String vocation, String gender) {
        String vocationKey = vocation == null ? "" : vocation.toLowerCase();
        String genderKey = gender == null ? "" : gender.toLowerCase();
        if (vocationKey.equals("warrior")) {
            return genderKey.equals("female") ? Assets.spriteFrame1 : Assets.spriteFrame0;
        } else if (vocationKey.equals("wizard")) {
            return genderKey.equals("female") ? Assets.spriteFrame3 : Assets.spriteFrame2;
        }
        return new TextureRegion(Assets.characterAddButton);
    }

    private void createBackdrop() {
        backdrop = new Image(Skin.dimOverlay);
        backdrop.setBounds(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        // Touches pass through the dim layer. It fades from alpha 0 to 0.6 over 0.15 seconds and
        // sits behind every other actor.
        backdrop.setTouchable(Touchable.disabled);
        backdrop.getColor().a = 0f;
        backdrop.addAction(Actions.alpha(0.6f, 0.15f));
        stage.addActor(backdrop);
        backdrop.toBack();
    }

    private void layoutPanel(boolean allowAnimation) {
        Viewport vp = stage.getViewport();
        float w = vp.getWorldWidth();
        float h = vp.getWorldHeight();

        float popupW;
        float popupH;
        // Portrait fills 95% by 90%, so a 720x1280 world gives a 684x1152 panel at (18, 64).
        // Landscape clamps each side between a floor (the larger of the scale fraction and 320 or
        // 220) and the smaller of 95% of the world and the design size.
        if (portrait) {
            popupW = w * 0.95f;
            popupH = h * 0.9f;
        } else {
            popupW = Math.min(Math.max(w * Settings.minScale, 320f), w * 0.95f);
            popupH = Math.min(Math.max(h * Settings.maxScale, 220f), h * 0.95f);
            popupW = Math.min(popupW, Settings.designWidth);
            popupH = Math.min(popupH, Settings.designHeight);
        }

        // The backdrop is resized even if the panel does not exist yet, so it always covers the
        // whole world.
        if (backdrop != null) {
            backdrop.setBounds(0, 0, w, h);
        }
        if (panel == null) {
            return;
        }

        // Cancels a slide still in progress, so a resize during the intro snaps the panel to the
        // centre instead of leaving it on a path to a stale target.
        panel.clearActions();
        panel.setSize(popupW, popupH);
        float x = (w - popupW) / 2f;
        float y = (h - popupH) / 2f;

        // Slide the panel in from the right edge only the first time it is shown
        if (allowAnimation && !introPlayed) {
            panel.setPosition(w, y);
            panel.addAction(Actions.moveTo(x, y, 0.3f));
            introPlayed = true;
        } else {
            panel.setPosition(x, y);
        }

        // Forces the children to lay out for the new size now, rather than on the next draw.
        panel.invalidateHierarchy();
        panel.validate();
        layoutCornerButtons();
    }

    /**
     * Fades out the backdrop and slides the panel off the right edge over 0.3 seconds, then runs
     * the callback. Without a panel, the callback runs at once.
     */
    void transitionOut(Runnable after) {
        if (panel == null) {
            if (after != null) {
                after.run();
            }
            return;
        }
        if (backdrop != null) {
            backdrop.addAction(Actions.alpha(0f, 0.2f));
        }
        Assets.playSound(2);
        panel.addAction(Actions.sequence(
                Actions.moveTo(stage.getViewport().getWorldWidth(), panel.getY(), 0.3f),
                Actions.run(after)));
    }

    private String localize(String lang, String key) {
        return Assets.translate(lang, key);
    }

    private String getNewsHeading(String lang) {
        // Only a null translation falls back to the fixed heading. An empty one is shown as it is.
        String heading = localize(lang, "id_news");
        return heading != null ? heading : "Dispatches";
    }

    @Override
    public void render(float delta) {
        // Clears to the gradient's end colour and stretches the gradient texture over the whole
        // world using the stage camera. The stage is drawn afterwards so the UI sits on top.
        Gdx.gl.glClearColor(Skin.gradientEndColor.r, Skin.gradientEndColor.g, Skin.gradientEndColor.b, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(Skin.gradientTexture, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();

        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // true re-centres the camera. The layout is rebuilt only when the orientation actually
        // flips, but the panel and corner buttons are placed again on every resize.
        stage.getViewport().update(width, height, true);
        boolean wasPortrait = portrait;
        updateOrientation();
        if (wasPortrait != portrait) {
            rebuildLayout();
        }
        layoutPanel(false);
    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
    }
}
