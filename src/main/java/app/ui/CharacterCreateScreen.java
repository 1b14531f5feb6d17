/*
 * Builds and runs the character creation screen. It shows a dimmed backdrop and a centered panel
 * whose content is laid out for portrait or landscape, depending on the viewport's shape. The
 * panel holds a name field, two password fields, a hero preview with its description, and a start
 * button. The constructor builds everything and slides the panel in, and resize rebuilds the
 * content only when the orientation flips. submit checks the fields and writes name, password and
 * world number into the settings. It then either asks the login client for another game server or
 * connects the game client.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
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
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;

/**
 * Screen for creating a new character of the chosen class and gender.
 *
 * <p>Lets the player choose a name and password and shows a preview image and
 * description of the chosen character. Validates the name length, the password
 * length and that both passwords match before submitting.</p>
 */
public class CharacterCreateScreen extends ScreenAdapter implements StageProvider {

    /**
     * Package-private, like stage and both clients, because the back listeners read them to build
     * the next VocationScreen and the field listeners move keyboard focus on the stage.
     */
    final MainGame game;
    final Stage stage;
    private final SpriteBatch batch;

    final GameClient gameClient;
    final LoginClient loginClient;
    /**
     * heroClass and gender pick both the preview image and the description key, and gender 1
     * selects the male variants.
     */
    private final int heroClass;
    private final int gender;

    /**
     * The panel object stays the same across orientation changes; resize only swaps its child
     * content.
     */
    private Container<Table> panel;
    private Actor backdrop;
    private Table content;

    TextField nameField;
    TextField passwordField;
    TextField repeatField;
    TextField spareField;
    private Label descLabel;
    private Table descPanel;
    /**
     * Set once the slide-in has played, so later layoutPanel calls place the panel directly.
     */
    private boolean introPlayed = false;

    /**
     * portrait comes from the viewport's world size. fontSize and padding are overwritten by each
     * layout builder before buildInputFields reads them for row height and padding.
     */
    private boolean portrait = false;
    private float fontSize = 40f;
    private float padding = 3f;
    /**
     * True only for landscape worlds narrower than 620 units, where it shrinks fonts, paddings and
     * sizes. The portrait builder always clears it, and buildHeader reads it too.
     */
    private boolean compact = false;

    public CharacterCreateScreen(MainGame game, int heroClass, int gender, GameClient gameClient, LoginClient loginClient) {
        this.game = game;
        this.heroClass = heroClass;
        this.gender = gender;
        this.gameClient = gameClient;
        this.loginClient = loginClient;
        this.batch = new SpriteBatch();
        this.stage = new Stage(UiUtils.createViewport());
        // The stage becomes the input processor right away; show sets it again whenever the screen
        // becomes current.
        StageRegistry.register(stage);
        Gdx.input.setInputProcessor(this.stage);

        // Skin must be ready before any layout, since every builder reads its styles and
        // drawables.
        Skin.initialize();
        // Orientation must be known before buildLayout chooses a builder.
        updateOrientation();
        // The backdrop is added to the stage before the panel and sent to the back, so the panel
        // always draws over it.
        buildBackdrop();

        content = buildLayout();

        panel = new Container<>(content);
        panel.setBackground(Skin.raisedPanel);
        panel.fill();
        // The panel clears field focus on taps that miss the fields.
        enableFocusDismiss(this.panel);

        stage.addActor(panel);
        // Sizes and centers the panel, then plays the slide-in from the right edge.
        layoutPanel(true);

        Assets.playSound(1);
        this.stage.addListener(new BackKeyListener(this, game, gameClient, loginClient));
    }

    private void updateOrientation() {
        // Only a strictly taller world counts as portrait, so a square viewport uses the landscape
        // layout.
        portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
    }

    private Table buildLayout() {
        return (portrait) ? buildPortraitLayout() : buildLandscapeLayout();
    }

    /**
     * Lays out a header, a scrollable row with the input fields on the left and the hero card on
     * the right, and a footer with the start button on the right. compact, fontSize and padding
     * are set first because buildInputFields and buildHeader read them. Example: a world 600 wide
     * is compact, which gives font size 32, padding 4, a 32-high header and a 176-wide button.
     */
    private Table buildLandscapeLayout() {
        String language = game.getSettings().getLanguage();
        float worldWidth = stage.getViewport().getWorldWidth();
        compact = worldWidth < 620f;

        fontSize = compact ? 32f : 40f;
        padding = compact ? 4f : 3f;

        Table root = new Table();
        root.top().left();
        enableFocusDismiss(root);

        float headerHeight = compact ? 32f : 36f;
        root.add(buildHeader(Assets.translate(language, "id_new_game"), false, language)).growX().height(headerHeight).row();

        Table scrollContent = new Table();
        scrollContent.top().left();
        scrollContent.defaults().pad(compact ? 4f : 6f).space(0).growX();

        Table row = new Table();
        row.top().left();
        row.defaults().pad(compact ? 4f : 6f);

        Table inputFields = buildInputFields(language, 1f, false);
        row.add(inputFields).expand().fill().left();

        // One field row is the font size plus padding on both sides, at least 26; with 40 and 3
        // that is 46.
        float nameHeight = Math.max(26f, fontSize + padding * 2f);
        // Compact cards use a small image of at least 44 units: 1.2 times 32 is 38.4, so the image
        // is 44. Otherwise the image takes the input column's preferred height minus one row and
        // 18 units, at least 60. For this reason the input fields are built before the card.
        float imageSize = compact ? Math.max(44f, fontSize * 1.2f) : Math.max(60f, inputFields.getPrefHeight() - nameHeight - 18f);
        Table character = buildCharacterCard(language, imageSize, nameHeight);
        // The card column takes 34 percent of the row width when compact and 38 percent otherwise.
        row.add(character).width(Value.percentWidth(compact ? 0.34f : 0.38f, row)).top().right();

        scrollContent.add(row).expand().fill().row();

        ScrollPane scroll = new ScrollPane(scrollContent);
        configureScroll(scroll);
        root.add(scroll).grow().row();

        float buttonHeight = compact ? 34f : 38f;
        TextButton startButton = Skin.createGhostButton(Assets.translate(language, "id_start_game"));
        if (compact) {
            startButton.getLabel().setFontScale(0.95f);
        }
        startButton.addListener(new LandscapeSubmitListener(this));

        Table footer = new Table();
        footer.defaults().growX();
        // An empty cell that expands horizontally pushes the start button to the right edge.
        footer.add().expandX().height(buttonHeight);
        float buttonWidth = compact ? 176f : 200f;
        footer.add(startButton).height(buttonHeight).width(buttonWidth).right();
        root.add(footer).growX().row();

        return root;
    }

    /**
     * Stacks the header, a 100-unit hero image, the description and the fields in one scroll pane,
     * with a full-width start button below. It uses larger fixed sizes and clears compact. The
     * description label here is a local variable, so the descLabel and descPanel fields keep
     * whatever the last landscape build assigned.
     */
    private Table buildPortraitLayout() {
        String language = game.getSettings().getLanguage();
        fontSize = 80f;
        padding = 8f;
        compact = false;

        Table root = new Table();
        root.top().left();
        enableFocusDismiss(root);

        root.add(buildHeader(Assets.translate(language, "id_new_game"), true, language)).growX().height(80f).padBottom(12f).row();

        Table scrollContent = new Table();
        scrollContent.top().left();
        scrollContent.defaults().pad(10f).space(0).growX();

        TextureRegion frame = heroRegion();
        Image characterImage = new Image(new TextureRegionDrawable(frame));
        characterImage.setScaling(Scaling.fit);
        Table imageHolder = new Table();
        imageHolder.setBackground(new NinePatchDrawable(Assets.vocationBackgroundIdle));
        Container<Image> imageContainer = new Container<>(characterImage);
        imageContainer.fill();
        imageContainer.prefSize(100f);
        imageHolder.add(imageContainer).size(100f).center();
        scrollContent.add(imageHolder).center().padBottom(8f).row();

        String key = heroDescriptionKey(heroClass, gender);
        Label descLabel = new Label(Assets.translate(language, key), Skin.bodyLabelStyle);
        descLabel.setWrap(true);
        descLabel.setFontScale(1.2f);
        Table desc = new Table();
        desc.setBackground(Skin.tabBackground);
        desc.add(descLabel).growX().pad(12f);
        scrollContent.add(desc).growX().padBottom(12f).row();

        // Font scale 1.3 and the wider 12-unit field padding give larger touch targets in
        // portrait.
        scrollContent.add(buildInputFields(language, 1.3f, true)).growX().row();

        ScrollPane scroll = new ScrollPane(scrollContent);
        configureScroll(scroll);
        root.add(scroll).grow().row();

        TextButton startButton = Skin.createGhostButton(Assets.translate(language, "id_start_game"));
        startButton.getLabel().setFontScale(1.3f);
        startButton.addListener(new PortraitSubmitListener(this));
        Table footer = new Table();
        footer.defaults().growX().height(80f);
        footer.add(startButton).pad(10f);
        root.add(footer).growX().padBottom(10f).row();

        return root;
    }

    /**
     * Builds the landscape hero column: the preview image above the wrapped description panel. The
     * image is locked to imageSize through min, preferred and max size, so the table can't stretch
     * it. This method also assigns the descLabel and descPanel fields.
     */
    private Table buildCharacterCard(String language, float imageSize, float availableHeight) {
        TextureRegion frame = heroRegion();
        Image characterImage = new Image(new TextureRegionDrawable(frame));
        characterImage.setScaling(Scaling.fit);

        Table card = new Table();
        card.setBackground(new NinePatchDrawable(Assets.vocationBackgroundIdle));
        Container<Image> imageContainer = new Container<>(characterImage);
        imageContainer.fill();
        imageContainer.minSize(imageSize).prefSize(imageSize).maxSize(imageSize);
        card.add(imageContainer).size(imageSize).center().row();

        String key = heroDescriptionKey(heroClass, gender);
        descLabel = new Label(Assets.translate(language, key), Skin.bodyLabelStyle);
        descLabel.setWrap(true);
        if (compact) {
            descLabel.setFontScale(0.95f);
        }
        descPanel = new Table();
        descPanel.setBackground(Skin.tabBackground);
        float descPadding = compact ? 8f : 10f;
        descPanel.add(descLabel).growX().pad(descPadding);

        Table stack = new Table();
        stack.top().left();
        float stackPadding = compact ? 4f : 6f;
        stack.defaults().pad(stackPadding).growX();
        stack.add(card).left().row();
        stack.add(descPanel).growX().row();
        return stack;
    }

    /**
     * Creates the three text fields, which share one cursor drawable and one selection drawable,
     * and places each in its own tappable holder table. The font is chosen for the joined label
     * texts and scaled through its font data. Both styles use that font, so every field uses one
     * scale.
     */
    private Table buildInputFields(String language, float fontScale, boolean scrollReady) {
        String nameText = Assets.translate(language, "id_name");
        String passwordText = Assets.translate(language, "id_password");
        String repeatText = Assets.translate(language, "id_repeat_password");

        BitmapFont font = Assets.getFontForText(nameText + passwordText + repeatText);
        font.getData().setScale(fontScale);
        // The cursor height is the font's cap height times fontScale, never under 2 pixels; a cap
        // height of 20 at scale 1.3 gives 26.
        float cursorHeight = Math.max(2f, font.getCapHeight() * fontScale);

        // The cursor is a solid 2-pixel-wide texture in the text color. Each Pixmap is disposed as
        // soon as its Texture has been created from it.
        Pixmap cursorMap = new Pixmap(2, (int) cursorHeight, Pixmap.Format.RGBA8888);
        cursorMap.setColor(Skin.textColor);
        cursorMap.fill();
        Texture cursorTex = new Texture(cursorMap);
        cursorMap.dispose();
        TextureRegionDrawable cursor = new TextureRegionDrawable(new TextureRegion(cursorTex));

        // The selection highlight is the track color at 25 percent alpha on a 2x2 texture.
        Pixmap selectionMap = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        selectionMap.setColor(Skin.trackColor.r, Skin.trackColor.g, Skin.trackColor.b, 0.25f);
        selectionMap.fill();
        Texture selectionTex = new Texture(selectionMap);
        selectionMap.dispose();
        TextureRegionDrawable selection = new TextureRegionDrawable(new TextureRegion(selectionTex));

        TextFieldStyle plain = new TextFieldStyle(font, Skin.textColor, cursor, selection, null);
        plain.messageFontColor = Skin.disabledTextColor;

        // Built like plain; FieldFocusListener switches a field between the two styles as focus
        // changes.
        TextFieldStyle active = new TextFieldStyle(font, Skin.textColor, cursor, selection, null);
        active.messageFontColor = Skin.disabledTextColor;

        // Portrait fields get 12 units of inner padding and landscape fields get 5.
        float fieldPadding = scrollReady ? 12f : 5f;

        nameField = new TextField("", plain);
        nameField.setMessageText(nameText);
        // Names accept letters only, up to 10. The filter sees the text before the new character,
        // so a 10-character name rejects an 11th.
        nameField.setTextFieldFilter((field, c) -> Character.isLetter(c) && field.getText().length() < 10);

        passwordField = new TextField("", plain);
        passwordField.setPasswordMode(true);
        passwordField.setPasswordCharacter('*');
        passwordField.setMessageText(passwordText);
        // Passwords accept any character up to 10; the repeat field has the same limit.
        passwordField.setTextFieldFilter((field, c) -> field.getText().length() < 10);

        repeatField = new TextField("", plain);
        repeatField.setPasswordMode(true);
        repeatField.setPasswordCharacter('*');
        repeatField.setMessageText(repeatText);
        repeatField.setTextFieldFilter((field, c) -> field.getText().length() < 10);

        spareField = null;

        Table inputs = new Table();
        inputs.top().left();
        // Row height and padding come from the fontSize and padding fields set by the calling
        // layout builder.
        inputs.defaults().growX().height(fontSize).pad(padding);

        TextField[] fields = new TextField[]{nameField, passwordField, repeatField};
        for (TextField field : fields) {
            Table holder = new Table();
            holder.setBackground(Skin.primaryButtonUp);
            holder.add(field).growX().pad(fieldPadding);
            wrapField(holder, field);
            // Each field gets its own focus listener, which restyles that field and its holder.
            field.addListener(new FieldFocusListener(this, field, active, plain, holder));
            inputs.add(holder).row();
        }
        return inputs;
    }

    /**
     * Makes the whole holder tappable, so a tap on its padding still focuses the field. It also
     * names the holder with the marker that OutsideTapListener looks for, so that tap doesn't
     * clear the focus again.
     */
    private void wrapField(Table holder, TextField field) {
        holder.setTouchable(Touchable.enabled);
        holder.setName("INPUT_WRAPPER");
        holder.addListener(new FieldClickListener(this, field));
    }

    private void enableFocusDismiss(Actor actor) {
        actor.setTouchable(Touchable.enabled);
        actor.addListener(new OutsideTapListener(this));
    }

    /**
     * Classes 1, 2 and 3 map to the warrior, wizard and hunter description keys, with gender 1
     * choosing the male text. Any other class falls back to the warrior male key.
     */
    private String heroDescriptionKey(int heroClass, int gender) {
        switch (heroClass) {
            case 1:
                return (gender == 1) ? "id_warrior_male" : "id_warrior_female";
            case 2:
                return (gender == 1) ? "id_wizard_male" : "id_wizard_female";
            case 3:
                return (gender == 1) ? "id_hunter_male" : "id_hunter_female";
            default:
                return "id_warrior_male";
        }
    }

    /**
     * Classes 1 and 2 pick a sprite frame by gender; every other class, including 3, shows the
     * characterAddButton texture in a new region.
     */
    private TextureRegion heroRegion() {
        if (heroClass == 1) {
            return (gender == 1) ? Assets.spriteFrame0 : Assets.spriteFrame1;
        }
        if (heroClass == 2) {
            return (gender == 1) ? Assets.spriteFrame2 : Assets.spriteFrame3;
        }
        return new TextureRegion(Assets.characterAddButton);
    }

    /**
     * Has three cells: the back button, the title, and an empty cell of the same size, which keeps
     * the title centered. Portrait scales the title by 1.4; the compact 0.92 scale can only apply
     * in landscape, because the portrait builder clears compact before calling this.
     */
    private Table buildHeader(String title, boolean portrait, String language) {
        Table header = new Table();
        header.setBackground(Skin.insetPanel);

        ImageButtonStyle backStyle = new ImageButtonStyle();
        backStyle.up = Skin.textButtonUp;
        backStyle.down = Skin.textButtonDown;
        backStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        backStyle.imageDown = backStyle.imageUp;

        ImageButton back = new ImageButton(backStyle);
        if (portrait) {
            back.getImageCell().expand().fill();
        }
        back.addListener(new BackButtonListener(this));

        Label headerLabel = new Label(title, Skin.successLabelStyle);
        headerLabel.setAlignment(Align.center);
        if (portrait) {
            headerLabel.setFontScale(1.4f);
        }
        if (compact) {
            headerLabel.setFontScale(0.92f);
        }

        float side = portrait ? 56f : 36f;
        // The negative left padding pulls the back button 4 units toward the header's edge.
        header.add(back).size(side).left().padLeft(-4f);
        header.add(headerLabel).expandX().fillX().center();
        header.add().size(side).right();

        return header;
    }

    /**
     * All three texts are trimmed first, so surrounding spaces count toward neither length nor
     * matching. Checks run in order and stop at the first failure with a popup: empty name, name
     * under 3 characters, password under 6, passwords that differ. Example: the name "Al" shows
     * the name-not-available message even if the passwords also differ.
     */
    void submit() {
        String language = game.getSettings().getLanguage();
        String name = nameField.getText().trim();
        String pass = passwordField.getText().trim();
        String repeat = repeatField.getText().trim();

        if (name.isEmpty()) {
            PopupMessage.show(stage, Assets.translate(language, "id_name_empty"));
            return;
        }
        if (name.length() < 3) {
            PopupMessage.show(stage, Assets.translate(language, "id_name_not_available"));
            return;
        }
        // With the 10-character input limit, only passwords of 6 to 10 characters get past this
        // check.
        if (pass.length() <= 5) {
            PopupMessage.show(stage, "Password must be at least 6 characters long.");
            return;
        }
        if (!pass.equals(repeat)) {
            PopupMessage.show(stage, Assets.translate(language, "id_password_not_equal"));
            return;
        }

        // The world number falls back from the stored world to the game server id, then to 1, so
        // it is always positive from here on.
        int worldNr = game.getSettings().getWorldNr();
        if (worldNr <= 0) {
            worldNr = game.getSettings().getGameServerId();
        }
        if (worldNr <= 0) {
            worldNr = 1;
        }

        // The repeat text, which equals the password by now, is stored after passing through
        // UiUtils.xorCipher, and the name is stored after UiUtils.capitalize.
        String normalizedPassword = UiUtils.xorCipher(repeat);
        String normalizedName = UiUtils.capitalize(name);
        Settings settings = game.getSettings();
        settings.setUsername(normalizedName);
        settings.setPassword(normalizedPassword);
        settings.setWorldNr(worldNr);

        // For a world other than the current game server, this only sends a server request through
        // the login client and returns without connecting. An IOException is printed and the
        // screen stays as it is.
        if (worldNr != settings.getGameServerId()) {
            try {
                loginClient.sendGameServerRequest(worldNr);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Otherwise the game client connects to the host and port held in the settings.
        gameClient.connect(settings.getGameHost(), settings.getGamePort());
    }

    public void setNameText(String name) {
        // nameField is null until buildInputFields has run, and each rebuild replaces it with a
        // new field.
        if (nameField != null) {
            nameField.setText(name);
        }
    }

    /**
     * Covers the whole world with a dim image that fades from transparent to 0.6 alpha in 0.15
     * seconds. It sits behind the panel and catches taps that miss the panel through
     * BackdropTapListener.
     */
    private void buildBackdrop() {
        backdrop = new Image(Skin.dimOverlay);
        backdrop.setBounds(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        backdrop.setTouchable(Touchable.enabled);
        backdrop.addListener(new BackdropTapListener(this));
        backdrop.getColor().a = 0f;
        backdrop.addAction(Actions.alpha(0.6f, 0.15f));
        stage.addActor(backdrop);
        backdrop.toBack();
    }

    /**
     * Sizes the panel and centers it. Portrait uses 95 percent of the world's width and 90 percent
     * of its height. Landscape clamps each side between a lower bound and 95 percent of the world:
     * the lower bound is 360 by 260, or the Settings scale factor times the world size when that
     * is larger. The 95 percent cap wins: a 300-wide world gives a 285-wide panel whatever the
     * scale.
     */
    private void layoutPanel(boolean introAnimation) {
        Viewport viewport = stage.getViewport();
        float worldWidth = viewport.getWorldWidth();
        float worldHeight = viewport.getWorldHeight();

        float panelWidth;
        float panelHeight;
        if (portrait) {
            panelWidth = worldWidth * 0.95f;
            panelHeight = worldHeight * 0.9f;
        } else {
            panelWidth = Math.min(Math.max(worldWidth * Settings.minScale, 360f), worldWidth * 0.95f);
            panelHeight = Math.min(Math.max(worldHeight * Settings.maxScale, 260f), worldHeight * 0.95f);
        }

        // The backdrop is resized even before the panel exists, because the constructor builds the
        // backdrop first.
        if (backdrop != null) {
            backdrop.setBounds(0, 0, worldWidth, worldHeight);
        }
        if (panel == null) {
            return;
        }

        // Stops any running slide, so it can't move the panel after the new position is set.
        panel.clearActions();
        panel.setSize(panelWidth, panelHeight);

        float baseX = (worldWidth - panelWidth) / 2f;
        float baseY = (worldHeight - panelHeight) / 2f;

        // Slide the panel in from the right edge only the first time
        if (introAnimation && !introPlayed) {
            panel.setPosition(worldWidth, baseY);
            panel.addAction(Actions.moveTo(baseX, baseY, 0.3f, Interpolation.smooth));
            introPlayed = true;
            return;
        }

        panel.setPosition(baseX, baseY);
    }

    /**
     * Fades the backdrop and slides the panel off the right edge over 0.3 seconds. The action runs
     * only after the slide ends, so the next screen can't appear mid-animation. Without a panel
     * the action runs at once.
     */
    void transitionOut(Runnable action) {
        if (panel == null) {
            if (action != null) {
                action.run();
            }
            return;
        }
        if (backdrop != null) {
            backdrop.addAction(Actions.alpha(0f, 0.2f));
        }
        Assets.playSound(2);
        panel.addAction(Actions.sequence(
                Actions.moveTo(stage.getViewport().getWorldWidth(), panel.getY(), 0.3f, Interpolation.smooth),
                Actions.run(action)
        ));
    }

    /**
     * Scrolls vertically only, keeps the scroll bars visible, disables overscroll and allows flick
     * scrolling for touch.
     */
    private void configureScroll(ScrollPane scroll) {
        scroll.setFadeScrollBars(false);
        scroll.setScrollingDisabled(true, false);
        scroll.setOverscroll(false, false);
        scroll.setFlickScroll(true);
        scroll.setSmoothScrolling(true);
        scroll.setTouchable(Touchable.enabled);
    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(stage);
    }

    /**
     * Clears to the gradient's end color and draws the gradient texture over the whole world with
     * the stage camera. Then it updates and draws the stage over that, so the gradient stays
     * behind every actor.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(Skin.gradientEndColor.r, Skin.gradientEndColor.g, Skin.gradientEndColor.b, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(Skin.gradientTexture, 0f, 0f, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();
        stage.act(delta);
        stage.draw();
    }

    /**
     * Updates the viewport and centers the camera before reading the new world size. A change of
     * orientation detaches the old content, builds the other layout and adds the focus-dismiss
     * listener to the panel again. The rebuilt fields are new and empty, so typed text is not
     * carried over.
     */
    @Override
    public void resize(int width, int height) {
        stage.getViewport().update(width, height, true);
        boolean wasPortrait = portrait;
        updateOrientation();

        if (wasPortrait != portrait) {
            panel.setActor(null);
            content = buildLayout();
            panel.setActor(content);
            enableFocusDismiss(panel);
            layoutPanel(false);
        }

        layoutPanel(false);
    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
    }

    /**
     * Exposes the stage through StageProvider.
     */
    @Override
    public Stage getStage() {
        return stage;
    }

}
