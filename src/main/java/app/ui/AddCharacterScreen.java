/*
 * Shows a panel that slides in over a dimmed backdrop, where the player enters a character name
 * and password to save an account and start logging in. The constructor picks a portrait or
 * landscape layout from the viewport's shape, and resize rebuilds the layout when that shape
 * flips. submit checks the fields, updates or adds a CharacterRecord in the settings list and
 * saves it, then switches to a LoadingScreen that is also the login client's listener. It then
 * connects on a background thread and sends login and join-game on the render thread. hidePanel
 * slides the panel out and runs a callback when the slide ends, which the back-key listener uses
 * to change screens.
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
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;

public class AddCharacterScreen extends ScreenAdapter implements StageProvider {
    private final SpriteBatch batch;
    /**
     * Package-private so the click and backdrop listeners can reach the stage to move keyboard
     * focus.
     */
    final Stage stage;
    final MainGame game;

    private final GameClient gameClient;
    private final LoginClient client;
    /**
     * Stays null until the constructor wraps the first content, which is why layoutPanel and
     * hidePanel check it.
     */
    private Container<Table> panel;
    private Table content;
    private Actor backdrop;
    /**
     * True only when the world is taller than it is wide, so a square viewport counts as
     * landscape.
     */
    private boolean portrait = false;
    /**
     * Makes the slide-in animation run only once. Every later layoutPanel call places the panel
     * directly.
     */
    private boolean transitioned = false;

    /**
     * Both fields are reassigned on every content build, so after an orientation change they point
     * at new, empty fields.
     */
    TextField nameField;
    TextField passwordField;

    public AddCharacterScreen (MainGame game, GameClient gameClient, LoginClient client) {
        this.game = game;
        batch = new SpriteBatch();
        this.gameClient = gameClient;
        this.client = client;

        stage = new Stage(UiUtils.createViewport());

        StageRegistry.register(stage);
        Gdx.input.setInputProcessor(stage);

        // Skin must be initialized before any drawable or style below is read from it.
        Skin.initialize();
        // Orientation has to be known before buildContent, because it picks the layout. The
        // backdrop is created before the panel so that the panel is added to the stage on top of
        // it.
        updateOrientation();
        createBackdrop();
        content = buildContent();
        panel = new Container<>(content);
        panel.setBackground(Skin.raisedPanel);
        panel.fill();
        enableTouch(panel);
        stage.addActor(panel);
        // The first call with animate true slides the panel in from the right edge, because
        // transitioned is still false.
        layoutPanel(true);

        Assets.playSound(1);

        stage.addListener(new AddCharacterBackKeyListener(this, game));
    }

    /**
     * For example, a 720 by 1280 world gives portrait true, and 1280 by 720 or 800 by 800 gives
     * false.
     */
    private void updateOrientation () {
        portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
    }

    private Table buildContent () {
        return portrait ? buildPortraitContent() : buildLandscapeContent();
    }

    /**
     * The landscape layout uses a 36-high header, fields at font scale 1.0, and a 160-wide login
     * button on the right that submits through PanelSubmitListener.
     */
    private Table buildLandscapeContent () {
        String selectedLanguage = game.getSettings().getLanguage();
        Table contentTable = new Table();
        contentTable.top().left();
        enableTouch(contentTable);

        String headerText = Assets.translate(selectedLanguage, "id_add_character_header");
        // An empty translation is treated the same as a missing one and falls back to the English
        // text.
        if (headerText == null || headerText.isEmpty()) headerText = "Add Character";

        contentTable.add(createHeader(headerText, false)).growX().height(36).row();

        Table listContainer = new Table();
        listContainer.top().defaults().pad(10).space(0).growX();
        listContainer.add(createDivider()).growX().height(12).padBottom(8).row();

        addInputFields(listContainer, selectedLanguage, 1.0f, false);

        contentTable.add(listContainer).grow().row();
        contentTable.add(createDivider()).growX().height(12).padTop(4).padBottom(4).row();

        String loginText = Assets.translate(selectedLanguage, "id_login");
        if (loginText == null || loginText.isEmpty()) loginText = "Login";
        TextButton loginButton = Skin.createGhostButton(loginText);
        loginButton.addListener(new PanelSubmitListener(this));
        Table buttonRow = new Table();
        buttonRow.pad(4);
        // This empty expanding cell takes up the spare width, which pushes the login button to the
        // right edge.
        buttonRow.add().expandX().height(36);
        buttonRow.add(loginButton).height(36).width(160).right();
        contentTable.add(buttonRow).growX().row();
        return contentTable;
    }

    /**
     * The portrait layout uses larger sizes: an 80-high header and button, fields at font scale
     * 1.3, and a full-width login button handled by PortraitLoginListener.
     */
    private Table buildPortraitContent () {
        String selectedLanguage = game.getSettings().getLanguage();
        Table contentTable = new Table();
        contentTable.top().left();
        enableTouch(contentTable);
        String headerText = Assets.translate(selectedLanguage, "id_add_character_header");
        if (headerText == null || headerText.isEmpty()) headerText = "Add Character";

        contentTable.add(createHeader(headerText, true)).growX().height(80).padBottom(12).row();

        Table listContainer = new Table();
        listContainer.top().defaults().pad(12).space(8).growX();

        listContainer.add(createDivider()).growX().height(12).padBottom(10).row();

        addInputFields(listContainer, selectedLanguage, 1.3f, true);

        contentTable.add(listContainer).grow().row();
        contentTable.add(createDivider()).growX().height(12).pad(8).row();

        String loginText = Assets.translate(selectedLanguage, "id_login");
        if (loginText == null || loginText.isEmpty()) loginText = "Login";

        TextButton loginButton = Skin.createGhostButton(loginText);
        loginButton.getLabel().setFontScale(1.3f);
        loginButton.addListener(new PortraitLoginListener(this));
        Table buttonRow = new Table();
        buttonRow.defaults().growX().height(80);
        buttonRow.add(loginButton).pad(10);
        contentTable.add(buttonRow).growX().padBottom(10).row();
        return contentTable;
    }

    /**
     * Builds the name and password rows with one shared font, cursor and highlight. isLarge
     * chooses padding of 12 or 6, row height of 80 or 40, and eye icon size of 50 or 28.
     */
    private void addInputFields (Table listContainer, String selectedLanguage, float fontScale, boolean isLarge) {
        String namePlaceholder = Assets.translate(selectedLanguage, "id_name");
        if (namePlaceholder == null || namePlaceholder.isEmpty()) namePlaceholder = "Character Name";

        String passwordPlaceholder = Assets.translate(selectedLanguage, "id_password");
        if (passwordPlaceholder == null || passwordPlaceholder.isEmpty()) passwordPlaceholder = "Password";

        // The font is chosen for both placeholders together, so one font covers the glyphs of
        // each. The scale is set on that font object's data.
        BitmapFont scaledFont = Assets.getFontForText(namePlaceholder + passwordPlaceholder);
        scaledFont.getData().setScale(fontScale);

        // The cursor is the cap height times fontScale, but never less than 2. For example, a cap
        // height of 10 at scale 1.3 gives a 2 by 13 cursor pixmap. The int cast below drops any
        // fraction.
        float calculatedCursorHeight = Math.max(2f, scaledFont.getCapHeight() * fontScale);
        Pixmap solidPixmap = new Pixmap(2, (int) calculatedCursorHeight, Pixmap.Format.RGBA8888);
        solidPixmap.setColor(Skin.textColor);
        solidPixmap.fill();
        Texture solidTexture = new Texture(solidPixmap);
        // The pixmap can be disposed once the Texture has been created from it.
        solidPixmap.dispose();
        TextureRegionDrawable solidTextureDrawable = new TextureRegionDrawable(new TextureRegion(solidTexture));

        // The selection highlight is a 2 by 2 fill of the track colour at 0.3 alpha.
        Pixmap highlightPixmap = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        highlightPixmap.setColor(Skin.trackColor.r, Skin.trackColor.g, Skin.trackColor.b, 0.3f);
        highlightPixmap.fill();
        Texture highlightTexture = new Texture(highlightPixmap);
        highlightPixmap.dispose();
        TextureRegionDrawable highlightDrawable = new TextureRegionDrawable(new TextureRegion(highlightTexture));

        // Two style objects with the same content are made so that the focus listeners receive
        // separate focus and blur instances.
        TextField.TextFieldStyle blurStyle = new TextField.TextFieldStyle(scaledFont, Skin.textColor, solidTextureDrawable, highlightDrawable, null);
        // messageFontColor colours the placeholder text while the field is empty.
        blurStyle.messageFontColor = Skin.disabledTextColor;

        TextField.TextFieldStyle focusStyle = new TextField.TextFieldStyle(scaledFont, Skin.textColor, solidTextureDrawable, highlightDrawable, null);
        focusStyle.messageFontColor = Skin.disabledTextColor;

        float internalFieldPadding = isLarge ? 12f : 6f;
        float fieldHeightPx = isLarge ? 80f : 40f;

        nameField = new TextField("", blurStyle);
        nameField.setMessageText(namePlaceholder);
        // Allow alphabetic names of up to 10 characters
        nameField.setTextFieldFilter((field, c) -> Character.isLetter(c) && field.getText().length() < 10);
        // The filter runs before each typed character is inserted. It accepts only letters, and
        // only while the text is shorter than 10, so the eleventh character is rejected.
        nameField.setBlinkTime(0.5f);

        Table nameWrapper = new Table();
        nameWrapper.setBackground(Skin.primaryButtonUp);
        nameWrapper.add(nameField).expandX().fillX().pad(internalFieldPadding);
        setupInputWrapper(nameWrapper, nameField);
        nameField.addListener(new FocusStyleListener(this, focusStyle, blurStyle, nameWrapper));
        listContainer.add(nameWrapper).height(fieldHeightPx).row();

        passwordField = new TextField("", blurStyle);
        passwordField.setMessageText(passwordPlaceholder);
        passwordField.setPasswordMode(true);
        passwordField.setPasswordCharacter('*');
        // Limit password input length to 10 characters (UI-level)
        passwordField.setTextFieldFilter((field, c) -> field.getText().length() < 10);
        passwordField.setBlinkTime(0.5f);

        TextureRegionDrawable eyeOpenUp = new TextureRegionDrawable(new TextureRegion(Assets.passwordHideIdle));
        TextureRegionDrawable eyeClosedUp = new TextureRegionDrawable(new TextureRegion(Assets.passwordShowIdle));
        TextureRegionDrawable eyeOpenDown = new TextureRegionDrawable(new TextureRegion(Assets.passwordHideActive));
        TextureRegionDrawable eyeClosedDown = new TextureRegionDrawable(new TextureRegion(Assets.passwordShowActive));

        // The button starts with the first pair of images. The toggle listener is given all four
        // drawables to switch between.
        ImageButton showPasswordButton = new ImageButton(eyeOpenUp, eyeOpenDown);
        float iconSize = isLarge ? 50f : 28f;
        // In the large layout the image cell expands and fills, so the icon stretches to the
        // 50-unit button size.
        if (isLarge) showPasswordButton.getImageCell().expand().fill();

        showPasswordButton.addListener(new PasswordToggleListener(this, showPasswordButton, eyeOpenUp, eyeClosedUp, eyeOpenDown, eyeClosedDown));

        Table passwordWrapper = new Table();
        passwordWrapper.setBackground(Skin.primaryButtonUp);
        passwordWrapper.add(passwordField).expandX().fillX().left().pad(internalFieldPadding);
        passwordWrapper.add(showPasswordButton).size(iconSize).right().padRight(internalFieldPadding);
        setupInputWrapper(passwordWrapper, passwordField);
        passwordField.addListener(new SecondFieldFocusListener(this, focusStyle, blurStyle, passwordWrapper));
        listContainer.add(passwordWrapper).height(fieldHeightPx).row();

        passwordField.addListener(new PasswordEnterListener(this));
        // A typed carriage return or newline clears focus, hides the on-screen keyboard and
        // submits, so hardware and soft keyboards both end entry here.
        passwordField.setTextFieldListener((field, c) -> {
            if (c == '\r' || c == '\n') {
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
                submit();
            }
        });
    }

    /**
     * The checks run in order: name empty, name shorter than 3, password empty. Each failure shows
     * a popup and returns before anything is saved or sent. Both inputs are trimmed first, so a
     * name of "  ab " counts as 2 characters.
     */
    void submit() {
        String currentLang = game.getSettings().getLanguage();
        String inputName = nameField.getText().trim();
        String inputPassword = passwordField.getText().trim();

        if (inputName.isEmpty()) {
            PopupMessage.show(stage, Assets.translate(currentLang, "id_name_empty"));
            return;
        }

        if (inputName.length() < 3) {
            String msg = Assets.translate(currentLang, "id_name_not_available");
            if (msg == null || msg.isEmpty()) msg = "Name must be at least 3 characters.";
            PopupMessage.show(stage, msg);
            return;
        }

        if (inputPassword.isEmpty()) {
            String msg = Assets.translate(currentLang, "id_password_empty");
            if (msg == null || msg.isEmpty()) msg = "Please enter a password.";
            PopupMessage.show(stage, msg);
            return;
        }

        // The world number falls back in steps. If the saved world is 0 or below, the game server
        // id is used. If that is also 0 or below, 1 is used.
        int worldNr = game.getSettings().getWorldNr();
        if (worldNr <= 0) worldNr = game.getSettings().getGameServerId();
        if (worldNr <= 0) worldNr = 1;

        String capitalizedName = UiUtils.capitalize(inputName);
        // The same trimmed password is turned into two forms: xorPassword goes into settings, and
        // encodedPassword goes into the saved record.
        String xorPassword = UiUtils.xorCipher(inputPassword);
        String encodedPassword = UiUtils.encodeBinary(inputPassword);

        boolean characterExists = false;
        // Looks for a record whose name matches the capitalized name case-insensitively and whose
        // level equals the world. CharacterRecord sets level from its world-number argument. Only
        // the first match is replaced, because of the break.
        for (int i = 0; i < game.settings.getCharacters().size(); i++) {
            CharacterRecord char2 = game.settings.getCharacters().get(i);

            // Replace the stored password of a record with the same name and id
            if (char2.name.equalsIgnoreCase(capitalizedName) && char2.level == worldNr) {
                // CharacterRecord fields are final, so the matched entry is replaced with a new
                // object. That object takes the stored name spelling and the other stored values,
                // with the new encoded password and "always" as the last argument.
                game.settings.getCharacters().set(i, new CharacterRecord(
                    char2.version,
                    char2.name,
                    encodedPassword,
                    char2.level,
                    char2.slot,
                    char2.position,
                    char2.status,
                    char2.faction,
                    "always"
                ));
                characterExists = true;
                break;
            }
        }

        // Add a new record if none matched
        if (!characterExists) {
            // A new record uses version "1.6", the chosen world, level number 1, last login "0",
            // and "none" for vocation and gender.
            CharacterRecord newChar = new CharacterRecord("1.6",
                capitalizedName,
                encodedPassword,
                worldNr,
                1,
                "0",
                "none",
                "none",
                "always"
            );
            game.settings.addCharacter(newChar);
        }

        // Save the updated list
        SettingsManager.saveSettings(game.settings);

        Settings settings = game.getSettings();
        settings.setUsername(capitalizedName);
        settings.setPassword(xorPassword);
        settings.setWorldNr(worldNr);

        Assets.playSound(3);

        // The loading screen becomes the game state and the client's listener before the screen
        // switch and before the connect thread starts. This way, any callback from the connection
        // reaches it.
        LoadingScreen progressDialogScreen = new LoadingScreen(game, client, capitalizedName, worldNr);
        game.setState(progressDialogScreen);

        client.setListener(progressDialogScreen);

        game.setScreen(progressDialogScreen);

        // Connect off the render thread, then log in on the render thread
        new Thread(() -> {
            try {
                client.connect(settings.getLoginHost(), settings.getLoginPort(), 5000);
                Gdx.app.postRunnable(() -> {
                    try {
                        // The creating-character flag is cleared before login is sent.
                        settings.setCreatingCharacter(false);
                        client.sendLogin(
                            settings.getClientVersion(),
                            settings.getLanguage(),
                            settings.getAppName(),
                            settings.getProtocolVersion()
                        );
                        client.sendJoinGame(
                            settings.getTileSize(),
                            1
                        );
                    } catch (IOException e) {
                        client.onConnectionLost();
                    }
                });
            } catch (IOException e) {
                Gdx.app.postRunnable(() -> client.onConnectionLost());
            }
        }).start();
    }

    /**
     * The header is a three-cell row: the back button, the centred title, and an empty cell the
     * same size as the button. The empty cell balances the button so the title sits in the middle
     * of the header.
     */
    private Table createHeader (String title, boolean isPortrait) {
        Table header = new Table();
        header.setBackground(Skin.insetPanel);

        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        backStyle.up = Skin.textButtonUp;
        backStyle.down = Skin.textButtonDown;
        backStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        backStyle.imageDown = backStyle.imageUp;
        ImageButton backButton = new ImageButton(backStyle);

        if (isPortrait) backButton.getImageCell().expand().fill();

        backButton.addListener(new BackToMenuListener(this));

        Label titleLabel = new Label(title, Skin.successLabelStyle);
        titleLabel.setAlignment(Align.center);
        if (isPortrait) titleLabel.setFontScale(1.4f);

        float iconSize = isPortrait ? 56 : 36;
        // The negative left pad moves the back button 4 units past the header's left edge.
        header.add(backButton).size(iconSize).left().padLeft(-4);
        header.add(titleLabel).expandX().fillX().center();
        header.add().size(iconSize).right();
        return header;
    }

    /**
     * The divider is two 1-high lines with a 9 by 9 separator image between them, with 10 units of
     * padding on each side of it.
     */
    private Table createDivider () {
        Table dividerTable = new Table();
        dividerTable.add(new Image(Skin.overlayBackground)).expandX().fillX().height(1).padRight(10);
        dividerTable.add(new Image(Skin.separatorDrawable)).size(9, 9);
        dividerTable.add(new Image(Skin.overlayBackground)).expandX().fillX().height(1).padLeft(10);
        return dividerTable;
    }

    /**
     * Makes the whole padded row tappable, so a tap anywhere on it focuses the field. The row is
     * also given the name INPUT_WRAPPER.
     */
    private void setupInputWrapper (Table wrapperTable, TextField field) {
        wrapperTable.setTouchable(Touchable.enabled);
        wrapperTable.setName("INPUT_WRAPPER");
        wrapperTable.addListener(new AddCharacterFieldClickListener(this, field));
    }

    /**
     * Makes the actor receive touches and adds an OutsideClickListener for this screen.
     * rebuildContent calls it on the panel again.
     */
    private void enableTouch (Actor actor) {
        actor.setTouchable(Touchable.enabled);
        actor.addListener(new OutsideClickListener(this));
    }

    /**
     * The backdrop starts fully transparent and fades to 0.6 alpha over 0.15 seconds. It is
     * touchable so that taps outside the panel land on it, and toBack keeps it under the panel.
     */
    private void createBackdrop () {
        backdrop = new Image(Skin.dimOverlay);
        backdrop.setBounds(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        backdrop.setTouchable(Touchable.enabled);
        backdrop.addListener(new BackdropListener(this));
        backdrop.getColor().a = 0f;
        backdrop.addAction(Actions.alpha(0.6f, 0.15f));
        stage.addActor(backdrop);
        backdrop.toBack();
    }

    /**
     * Portrait gives a panel 95% of the world width and 90% of its height. Landscape keeps each
     * side at least 320 or 220, then caps it at 95% of the world and at the design size, and the
     * caps win over the minimum. The panel is then centred.
     */
    private void layoutPanel (boolean animate) {
        Viewport viewport = stage.getViewport();
        float width = viewport.getWorldWidth();
        float height = viewport.getWorldHeight();
        float panelWidth;
        float panelHeight;

        if (portrait) {
            panelWidth = width * 0.95f;
            panelHeight = height * 0.9f;
        } else {
            panelWidth = Math.min(Math.min(Math.max(width * Settings.minScale, 320.0f), width * 0.95f), Settings.designWidth);
            panelHeight = Math.min(Math.min(Math.max(height * Settings.maxScale, 220.0f), height * 0.95f), Settings.designHeight);
        }

        // The backdrop is resized even before a panel exists, so it always covers the current
        // world.
        if (backdrop != null) backdrop.setBounds(0, 0, width, height);
        if (panel == null) return;

        // Any running slide is stopped first, so it cannot pull the panel away from the position
        // set below.
        panel.clearActions();
        panel.setSize(panelWidth, panelHeight);
        float targetX = (width - panelWidth) / 2.0f;
        float targetY = (height - panelHeight) / 2.0f;

        if (animate && !transitioned) {
            // The panel starts at x equal to the world width, just past the right edge, and moves
            // to the centre over 0.3 seconds.
            panel.setPosition(width, targetY);
            panel.addAction(Actions.moveTo(targetX, targetY, 0.3f, Interpolation.smooth));
            transitioned = true;
        } else {
            panel.setPosition(targetX, targetY);
        }
    }

    /**
     * If no panel exists, the callback runs at once. Otherwise the backdrop fades over 0.2 seconds
     * and the panel slides right by the same path it came in. The callback runs only after the
     * slide completes.
     */
    void hidePanel (Runnable onFinished) {
        if (panel == null) {
            if (onFinished != null) onFinished.run();
            return;
        }
        if (backdrop != null) backdrop.addAction(Actions.alpha(0.0f, 0.2f));
        Assets.playSound(2);
        panel.addAction(Actions.sequence(Actions.moveTo(stage.getViewport().getWorldWidth(), panel.getY(), 0.3f, Interpolation.smooth), Actions.run(onFinished)));
    }

    private void rebuildContent () {
        if (panel == null) return;
        // The old content is detached before the new build replaces the field references, and the
        // new content is then placed directly without sliding.
        panel.setActor(null);
        content = buildContent();
        panel.setActor(content);
        enableTouch(panel);
        layoutPanel(false);
    }

    @Override
    public void show () {
        // Input is pointed back at this stage each time the screen is shown, because another
        // screen may have taken it.
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void render (float delta) {
        // Each frame clears to the gradient's end colour, draws the gradient texture over the
        // world with the stage camera, and then draws the stage on top. The batch colour is set to
        // white first so no earlier tint affects the gradient.
        Gdx.gl.glClearColor(Skin.gradientEndColor.r, Skin.gradientEndColor.g, Skin.gradientEndColor.b, 1.0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Draw gradient background
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        batch.draw(
            Skin.gradientTexture,
            0.0f,
            0.0f,
            stage.getViewport().getWorldWidth(),
            stage.getViewport().getWorldHeight()
        );
        batch.end();

        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize (int width, int height) {
        // The true argument recentres the camera on the new world size.
        stage.getViewport().update(width, height, true);

        boolean wasPortrait = portrait;
        updateOrientation();

        // The content is rebuilt only when the orientation actually flips. Any other resize just
        // re-lays out the panel.
        if (wasPortrait != portrait) rebuildContent();

        layoutPanel(false);
    }

    @Override
    public void dispose () {
        // Disposes the stage and the sprite batch this screen created.
        stage.dispose();
        batch.dispose();
    }

    @Override
    public Stage getStage () {
        return stage;
    }
}
