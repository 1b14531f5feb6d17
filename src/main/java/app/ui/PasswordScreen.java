/*
 * Shows a modal dialog that asks for the password of a chosen account and slot, then starts the
 * login. The constructor builds a portrait or landscape panel, depending on the world's shape, and
 * slides it in over a fading backdrop. Small listener classes hold a reference to the screen and
 * call back into submit, toggleSaveOption and dismiss, and they read passwordField directly.
 * submit stores the password, or clears it, in the matching character record according to the save
 * toggle. It then switches to a LoadingScreen and connects on a background thread. A resize that
 * flips orientation rebuilds the panel, which creates a new field and a new toggle.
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
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;

public class PasswordScreen extends ScreenAdapter {
    final MainGame game;
    final Stage stage;
    private final SpriteBatch batch;
    private final GameClient gameClient;
    private final LoginClient loginClient;
    private final String accountName;
    /**
     * Together with accountName, identifies the one character record that loadSavedSetting reads
     * and submit replaces.
     */
    private final int slot;
    private Actor backdrop;
    private Container<Table> container;
    private Table panel;
    /**
     * Set by the first animated layout so the slide-in plays once; later layouts snap the panel
     * into place.
     */
    private boolean animatedIn = false;
    private boolean portrait = false;
    /**
     * Package-private so listener classes can switch password mode and read it; each rebuild
     * replaces it with a new field.
     */
    TextField passwordField;
    private TextButton saveToggle;
    /**
     * Read from the saved record only on the first build, then changed only by toggleSaveOption,
     * so a rotation keeps the user's choice.
     */
    private boolean alwaysSave = false;

    public PasswordScreen(MainGame sharedGame, String chosenAccount, int originalSlot,
                          GameClient gameClient, LoginClient loginClient) {
        game = sharedGame; accountName = chosenAccount; slot = originalSlot;
        this.gameClient = gameClient; this.loginClient = loginClient;
        stage = new Stage(UiUtils.createViewport());
        StageRegistry.register(stage);
        batch = new SpriteBatch();
        // The stage receives all input from here on, which is why the back-key listener is
        // attached to the stage itself.
        Gdx.input.setInputProcessor(stage);

        Skin.initialize();
        // Must run before buildContent, because the panel variant is chosen from the portrait
        // flag.
        updateOrientation();
        createBackdrop();

        panel = buildContent();
        container = new Container<>(panel);
        container.setBackground(Skin.raisedPanel);
        container.fill();
        enableTapToDismiss(container);
        stage.addActor(container);

        // Passing true makes the panel start just off the right edge and slide to the centre.
        layoutDialog(true);
        Assets.playSound(1);

        stage.addListener(new PasswordBackKeyListener(this, sharedGame));
    }

    private void updateOrientation() {
        // A square world counts as landscape, because the comparison is strict.
        portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
    }

    private Table buildContent() {
        return portrait ? buildPortraitPanel() : buildLandscapePanel();
    }

    private Table buildLandscapePanel() {
        String language = game.getSettings().getLanguage();
        Table tbl = new Table();
        tbl.top().left();
        enableTapToDismiss(tbl);

        tbl.add(buildPasswordRow(Assets.translate(language, "id_password"), false, language))
                .growX().height(36f).row();

        Table content = new Table();
        content.top().left().defaults().pad(8f).space(0f).growX();

        Label label = new Label(accountName, Skin.titleLabelStyle);
        label.setAlignment(Align.center);
        content.add(label).expandX().center().padBottom(6f).row();

        content.add(createDivider()).growX().height(12f).row();
        setupPasswordField(content, language, 1f, false);

        // Must follow setupPasswordField, because it may write the saved password into the new
        // field.
        loadSavedSetting();
        saveToggle = Skin.createPrimaryButton(alwaysSave ? Assets.translate(language, "id_setting_always")
                : Assets.translate(language, "id_setting_never"));
        saveToggle.addListener(new SettingChangeListener(this, language));
        content.add(saveToggle).height(36f).row();

        addFieldListeners();
        ScrollPane scroll = new ScrollPane(content);
        configureScrollPane(scroll);
        tbl.add(scroll).grow().row();

        Table actions = new Table();
        actions.defaults().growX();
        TextButton ok = Skin.createGhostButton(Assets.translate(language, "id_ok"));
        ok.addListener(new SubmitListener(this));
        // The empty expanding cell pushes the fixed 160-wide OK button to the right edge.
        actions.add().expandX().height(36f);
        actions.add(ok).height(36f).width(160f).right();
        tbl.add(actions).growX().row();

        return tbl;
    }

    private Table buildPortraitPanel() {
        String language = game.getSettings().getLanguage();
        Table tbl = new Table();
        tbl.top().left();
        enableTapToDismiss(tbl);

        tbl.add(buildPasswordRow(Assets.translate(language, "id_password"), true, language))
                .growX().height(80f).padBottom(12f).row();

        Table content = new Table();
        content.top().left().defaults().pad(10f).space(10f).growX();

        Label label = new Label(accountName, Skin.titleLabelStyle);
        label.setAlignment(Align.center);
        label.setFontScale(1.3f);
        content.add(label).expandX().center().padBottom(10f).row();

        content.add(createDivider()).growX().height(12f).row();
        setupPasswordField(content, language, 1.5f, true);
        loadSavedSetting();
        saveToggle = Skin.createPrimaryButton(alwaysSave ? Assets.translate(language, "id_setting_always")
                : Assets.translate(language, "id_setting_never"));
        saveToggle.getLabel().setFontScale(1.3f);
        saveToggle.addListener(new SettingToggleListener(this, language));
        content.add(saveToggle).height(80f).row();

        addFieldListeners();
        ScrollPane scroll = new ScrollPane(content);
        configureScrollPane(scroll);
        tbl.add(scroll).grow().row();

        TextButton ok = Skin.createGhostButton(Assets.translate(language, "id_ok"));
        ok.getLabel().setFontScale(1.3f);
        ok.addListener(new SubmitButtonListener(this));

        Table actions = new Table();
        actions.defaults().growX().height(80f);
        actions.add(ok).pad(10f);
        tbl.add(actions).growX().padBottom(10f).row();

        return tbl;
    }

    private Table buildPasswordRow(String header, boolean ui, String language) {
        Table row = new Table();
        row.setBackground(Skin.insetPanel);

        ImageButton back = createBackButton(language);
        Label label = new Label(header, Skin.successLabelStyle);
        label.setAlignment(Align.center);
        if (ui) label.setFontScale(1.4f);

        float cellSize = ui ? 56f : 36f;
        row.add(back).size(cellSize).left().padLeft(-4f);
        row.add(label).expandX().fillX().center();
        // An empty cell the same size as the back button balances the row, so the title stays
        // centred between them.
        row.add().size(cellSize).right();
        return row;
    }

    private ImageButton createBackButton(String language) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = Skin.textButtonUp;
        style.down = Skin.textButtonDown;
        style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        style.imageDown = style.imageUp;
        ImageButton btn = new ImageButton(style);
        btn.addListener(new PasswordBackButtonListener(this));
        return btn;
    }

    private Table createDivider() {
        Table t = new Table();
        t.add(new Image(Skin.overlayBackground)).expandX().fillX().height(1f).padRight(10f);
        t.add(new Image(Skin.separatorDrawable)).size(9f, 9f);
        t.add(new Image(Skin.overlayBackground)).expandX().fillX().height(1f).padLeft(10f);
        return t;
    }

    private void setupPasswordField(Table content, String language, float fontScale, boolean large) {
        String prompt = Assets.translate(language, "id_enter_password");
        BitmapFont font = Assets.getFontForText(prompt);
        // The same scale is used below to size the caret.
        font.getData().setScale(fontScale);

        // The caret height has a floor of 14; for example, a cap height of 10 at scale 1.5 gives
        // 15, while 10 at scale 1 is raised to 14.
        float height = Math.max(14f, font.getCapHeight() * fontScale);
        Pixmap cursor = new Pixmap(2, (int) height, Pixmap.Format.RGBA8888);
        cursor.setColor(Skin.textColor); cursor.fill();
        // libGDX uploads the pixels when the Texture is created, so the Pixmap can be disposed
        // right away.
        Texture cursorTex = new Texture(cursor); cursor.dispose();
        TextureRegionDrawable caret = new TextureRegionDrawable(new TextureRegion(cursorTex));

        Pixmap bg = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        bg.setColor(Skin.trackColor.r, Skin.trackColor.g, Skin.trackColor.b, 0.25f);
        bg.fill(); Texture bgTex = new Texture(bg); bg.dispose();
        TextureRegionDrawable background = new TextureRegionDrawable(new TextureRegion(bgTex));

        TextField.TextFieldStyle unfocused = new TextField.TextFieldStyle(font, Skin.textColor, caret, background, null);
        unfocused.messageFontColor = Skin.disabledTextColor;

        TextField.TextFieldStyle focused = new TextField.TextFieldStyle(font, Skin.textColor, caret, background, null);
        focused.messageFontColor = Skin.disabledTextColor;

        passwordField = new TextField("", unfocused);
        passwordField.setMessageText(prompt);
        // A typed character is accepted only while the text is shorter than 10, so at most 10
        // characters can be typed; with 9 present the tenth is accepted, and after that nothing
        // more.
        passwordField.setTextFieldFilter((f, c) -> f.getText().length() < 10);
        passwordField.setBlinkTime(0.5f);
        passwordField.setPasswordCharacter('*');
        passwordField.setPasswordMode(true);

        TextureRegionDrawable eyeIdleUp = new TextureRegionDrawable(new TextureRegion(Assets.passwordHideIdle));
        TextureRegionDrawable eyeIdleDown = new TextureRegionDrawable(new TextureRegion(Assets.passwordShowIdle));
        TextureRegionDrawable eyeActiveUp = new TextureRegionDrawable(new TextureRegion(Assets.passwordHideActive));
        TextureRegionDrawable eyeActiveDown = new TextureRegionDrawable(new TextureRegion(Assets.passwordShowActive));

        ImageButton eye = new ImageButton(eyeIdleUp, eyeActiveUp);
        float eyeSize = large ? 50f : 28f;
        if (large) eye.getImageCell().expand().fill();
        // The four drawables go in as idle-up, idle-down, active-up, active-down, and
        // VisibilityToggleListener binds them to its own parameters in that order.
        eye.addListener(new VisibilityToggleListener(this, eye,
                eyeIdleUp, eyeIdleDown, eyeActiveUp, eyeActiveDown));

        Table wrap = new Table();
        wrap.setBackground(Skin.primaryButtonUp);
        float pad = large ? 12f : 5f;
        wrap.add(passwordField).expandX().fillX().left().pad(pad);
        wrap.add(eye).size(eyeSize).right().padRight(pad);
        wrapInput(wrap, passwordField);

        passwordField.addListener(new TextFieldFocusListener(this, focused, unfocused, wrap));
        passwordField.addListener(new SelectAllKeyListener(this));

        float cellHeight = large ? 80f : 0f;
        if (large) content.add(wrap).height(cellHeight).row();
        else content.add(wrap).row();
    }

    private void wrapInput(Table wrap, TextField field) {
        wrap.setTouchable(Touchable.enabled);
        // This name is the marker that OutsideClickListener looks for when it walks the parents of
        // a clicked actor.
        wrap.setName("INPUT_WRAPPER");
        wrap.addListener(new PasswordFieldClickListener(this, field));
    }

    private void enableTapToDismiss(Actor actor) {
        actor.setTouchable(Touchable.enabled);
        actor.addListener(new PasswordOutsideTapListener(this));
    }

    private void loadSavedSetting() {
        // Only the first record that matches both the account name and the slot is used; if none
        // matches, the field stays empty and alwaysSave keeps its current value.
        for (CharacterRecord rec : game.getSettings().getCharacters()) {
            if (rec.accountName.equals(accountName) && rec.slot == slot) {
                // saveToggle is still null during the first build, so the stored setting is read
                // once; on a rebuild the existing toggle state wins.
                if (saveToggle == null) alwaysSave = "always".equalsIgnoreCase(rec.saveSetting);
                if (alwaysSave && rec.password != null && !rec.password.isEmpty()) {
                    passwordField.setText(UiUtils.decodeBinary(rec.password));
                }
                break;
            }
        }
    }

    void toggleSaveOption(String language) {
        alwaysSave = !alwaysSave;
        String txt = alwaysSave ? Assets.translate(language, "id_setting_always")
                : Assets.translate(language, "id_setting_never");
        UiUtils.setButtonText(saveToggle, txt);
        // Reapplies the larger portrait label scale after the text changes, matching how
        // buildPortraitPanel sized it.
        if (portrait) saveToggle.getLabel().setFontScale(1.3f);
    }

    private void addFieldListeners() {
        passwordField.addListener(new FieldKeyListener(this));
        passwordField.setTextFieldListener((f, c) -> {
            // Either carriage return or newline counts as Enter, so focus and the keyboard are
            // released before submitting.
            if (c == '\r' || c == '\n') {
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
                submit();
            }
        });
    }

    void submit() {
        String language = game.getSettings().getLanguage();
        String pwd = passwordField.getText().trim();
        // Trimming first means a password made only of spaces is rejected like an empty one, and
        // the screen stays open.
        if (pwd.isEmpty()) {
            PopupMessage.show(stage, Assets.translate(language, "id_password_empty"));
            return;
        }

        // Two encodings of the same text: xored goes into the session settings for login, while
        // encoded is written into the character record only when saving is on.
        String xored = UiUtils.xorCipher(pwd);
        String encoded = UiUtils.encodeBinary(pwd);
        for (int i = 0; i < game.getSettings().getCharacters().size(); i++) {
            CharacterRecord rec = game.getSettings().getCharacters().get(i);
            if (rec.accountName.equals(accountName) && rec.slot == slot) {
                // The record is replaced rather than edited, and it keeps every field except the
                // stored password and the save setting; with saving off, the password becomes an
                // empty string.
                game.getSettings().getCharacters().set(i, new CharacterRecord(
                        rec.id, rec.accountName, alwaysSave ? encoded : "", rec.slot, rec.host,
                        rec.port, rec.vocation, rec.characterName,
                        alwaysSave ? "always" : "never"));
                break;
            }
        }
        // Persists before leaving the screen, so the save choice is written even if the connection
        // fails.
        SettingsManager.saveSettings(game.getSettings());

        Settings cfg = game.getSettings();
        cfg.setUsername(accountName);
        cfg.setPassword(xored);
        cfg.setWorldNr(slot);

        // The LoadingScreen becomes the client's listener before the connect thread starts, so
        // every callback from this login reaches it.
        LoadingScreen next = new LoadingScreen(game, loginClient, accountName, slot);
        game.setState(next);
        loginClient.setListener(next);
        game.setScreen(next);

        // connect runs off the render thread; the login and join messages and every failure path
        // are sent back to the render thread through postRunnable.
        new Thread(() -> {
            try {
                loginClient.connect(cfg.getLoginHost(), cfg.getLoginPort(), 5000);
                Gdx.app.postRunnable(() -> {
                    try {
                        cfg.setCreatingCharacter(false);
                        loginClient.sendLogin(cfg.getClientVersion(), cfg.getLanguage(),
                                cfg.getAppName(), cfg.getProtocolVersion());
                        loginClient.sendJoinGame(cfg.getTileSize(), 1);
                    } catch (IOException ex) {
                        loginClient.onConnectionLost();
                    }
                });
            } catch (IOException ex) {
                // A connect failure is reported with the same onConnectionLost call as a failure
                // while sending.
                Gdx.app.postRunnable(loginClient::onConnectionLost);
            }
        }).start();
    }

    private void createBackdrop() {
        backdrop = new Image(Skin.dimOverlay);
        backdrop.setBounds(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        // Being touchable lets taps outside the panel reach BackdropTapListener instead of passing
        // through.
        backdrop.setTouchable(Touchable.enabled);
        backdrop.addListener(new BackdropTapListener(this));
        // Starts fully transparent and fades to 60% opacity over 0.15 seconds.
        backdrop.getColor().a = 0f;
        backdrop.addAction(Actions.alpha(0.6f, 0.15f));
        stage.addActor(backdrop);
        backdrop.toBack();
    }

    private void layoutDialog(boolean animate) {
        Viewport vp = stage.getViewport();
        float w = vp.getWorldWidth(), h = vp.getWorldHeight();
        // In landscape, the width is at least 320, or w times minScale if that is larger, then
        // capped at 95% of the world and at designWidth; on a 1000-wide world the cap is 950
        // before designWidth applies. Portrait simply uses 95% of the width and 90% of the height.
        float pw = portrait ? w * 0.95f : Math.min(Math.min(Math.max(w * Settings.minScale, 320f), w * 0.95f), Settings.designWidth);
        float ph = portrait ? h * 0.9f : Math.min(Math.min(Math.max(h * Settings.maxScale, 220f), h * 0.95f), Settings.designHeight);
        // The backdrop is resized even before the container exists, so it always covers the whole
        // world.
        if (backdrop != null) backdrop.setBounds(0, 0, w, h);
        if (container == null) return;
        // Cancels a slide still in progress, so a resize during the intro snaps the panel to the
        // new centre.
        container.clearActions();
        container.setSize(pw, ph);
        float x = (w - pw) / 2f, y = (h - ph) / 2f;
        if (animate && !animatedIn) {
            container.setPosition(w, y);
            container.addAction(Actions.moveTo(x, y, 0.3f, Interpolation.smooth));
            animatedIn = true;
        } else {
            container.setPosition(x, y);
        }
    }

    void dismiss(Runnable after) {
        // With no panel there is nothing to animate, so the callback runs at once.
        if (container == null) { if (after != null) after.run(); return; }
        if (backdrop != null) backdrop.addAction(Actions.alpha(0f, 0.2f));
        Assets.playSound(2);
        // The callback runs only after the panel has slid out past the right edge.
        container.addAction(Actions.sequence(
                Actions.moveTo(stage.getViewport().getWorldWidth(), container.getY(), 0.3f, Interpolation.smooth),
                Actions.run(after)));
    }

    private void rebuildPanel() {
        if (container == null) return;
        // The old panel is detached before a new one is built; text typed into the old field is
        // not carried over.
        container.setActor(null);
        panel = buildContent();
        container.setActor(panel);
        enableTapToDismiss(container);
        layoutDialog(false);
    }

    private void configureScrollPane(ScrollPane p) {
        p.setFadeScrollBars(false);
        // Scrolling is vertical only, so wide content is laid out to the pane's width instead of
        // scrolling sideways.
        p.setScrollingDisabled(true, false);
        p.setOverscroll(false, false);
        p.setFlickScroll(true);
        p.setSmoothScrolling(true);
        p.setTouchable(Touchable.enabled);
    }

    @Override
    public void render(float delta) {
        // The gradient is drawn with the stage camera under the stage, so the dialog and backdrop
        // render on top of it.
        Gdx.gl.glClearColor(Skin.gradientEndColor.r, Skin.gradientEndColor.g, Skin.gradientEndColor.b, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin(); batch.setColor(Color.WHITE);
        batch.draw(Skin.gradientTexture, 0f, 0f, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();
        stage.act(delta); stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The true argument re-centres the camera, so world coordinates start at the bottom-left
        // after every resize.
        stage.getViewport().update(width, height, true);
        boolean wasPortrait = portrait; updateOrientation();
        // A rebuild happens only when the orientation actually flips; any other resize just
        // recentres the existing panel.
        if (wasPortrait != portrait) rebuildPanel();
        layoutDialog(false);
    }

    @Override public void dispose() { stage.dispose(); batch.dispose(); }
}
