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
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * <h3>A loading/login panel or progress dialog</h3>
 *
 * This panel can operate in one of 3 modes:
 * <ul>
 *     <li>Progress</li>
 *     <li>Message</li>
 *     <li>Status</li>
 * </ul>
 *
 * While in progress, a status line and a progress bar are shown, and the
 * attempt can be cancelled.
 *
 * If a notice is posted and has not been read yet, the notice is shown in place
 * of the progress bar and must be confirmed with the OK button.
 *
 * If an error is posted, the error message is shown.
 */
public class LoadingScreen extends ScreenAdapter implements LoginListener
   {
   final MainGame game;
   private final Stage stage;
   private final SpriteBatch batch;
   private final String title;
   private final int code;
   final LoginClient callback;
   /**
    * Checked by the runnable posted from showError, so an error arriving after dispose() returns
    * without touching the disposed stage.
    */
   private volatile boolean disposed = false;  // To know if dispose() was called

   // Container for slide-in animation
   private Container<Table> container;
   private Actor background;
   private Table content;

   /**
    * These widget fields are replaced on every build; only the state fields below survive a
    * rebuild.
    */
   private ProgressBar progressBar;
   private Label statusLabel;
   private Label messageLabel;
   private TextButton cancelButton;
   private TextButton okButton;

   // Animation state
   private boolean slidIn = false;
   /**
    * True when the world is taller than wide; recomputed in resize after the viewport update.
    */
   private boolean portrait = false;

   // State preservation across rebuilds
   private int lastCode = 0;
   /**
    * These mirror what the widgets show, so a rebuild after an orientation change restores text,
    * progress and mode.
    */
   private String statusText = "";
   private String messageText = "";
   private float progress = 0;
   /**
    * Mode flags: message mode takes precedence over status mode in updateVisibility, and both
    * false means progress mode.
    */
   private boolean showingMessage = false;
   private boolean showingStatus = false;
   private boolean errorShown = false;  // Track if error has been shown to prevent duplicates

   /**
    * Order matters: the orientation must be known before buildContent picks a layout, and the
    * background is added before the container so it stays beneath it.
    */
   public LoadingScreen(MainGame game, LoginClient callback, String title, int code)
      {
      this.game = game;
      this.callback = callback;
      this.title = title;
      this.code = code;

      stage = new Stage(UiUtils.createViewport());
      batch = new SpriteBatch();
      // Set here and again in show(), so input reaches this stage either way.
      Gdx.input.setInputProcessor(stage);

      // Initialize skin
      Skin.initialize();

      updateOrientation();
      createBackground();
      content = buildContent();

      // Container with dialog background
      container = new Container<>(content);
      container.setBackground(Skin.raisedPanel);
      container.fill();
      container.pad(16, 20, 16, 20);
      stage.addActor(container);
      // Sizes the container and starts the one-time slide-in from the right edge.
      layout(true);

      Assets.playSound(1);

      // Back key listener
      stage.addListener(new LoadingBackKeyListener(this, callback, game));
      }

   private void updateOrientation()
      {
      // Portrait when height > width
      portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
      }

   /**
    * <h3>Build the content for current orientation</h3>
    * Portrait: scaled-up layout with stacked buttons (buildPortrait)
    * Landscape: compact layout with side-by-side buttons (buildLandscape)
    */
   private Table buildContent()
      {
      // Each call creates fresh widgets and reassigns the widget fields; the taller-than-wide case
      // uses buildPortrait.
      return portrait ? buildPortrait() : buildLandscape();
      }

   /**
    * <h3>Build the compact layout with side-by-side buttons</h3>
    * Used when the screen is wider than tall.
    */
   private Table buildLandscape()
      {
      String lang = game.getSettings().getLanguage();
      
      Table root = new Table();
      root.top();

      // Header table
      Table topTable = new Table();
      topTable.setBackground(Skin.insetPanel);

      float buttonW = 36;  // Back button size
      ImageButton backButton = createImageButton();
      Label headerLabel = new Label(localize(lang, "id_login"), Skin.successLabelStyle);  // "Login" header
      headerLabel.setAlignment(Align.center);

      // Header layout - explicit sizes for consistency
      topTable.add(backButton).size(buttonW, buttonW).left().padLeft(-4);
      topTable.add(headerLabel).expandX().fillX().center();
      topTable.add().size(buttonW, buttonW).right();  // Spacer for symmetry

      root.add(topTable).growX().height(buttonW).row();

      // Title
      Label titleLabel = new Label(title, Skin.titleLabelStyle);
      titleLabel.setAlignment(Align.center);
      Table titleTable = new Table();
      titleTable.pad(12, 8, 8, 8);  // top spacing between back button and title in embedded control
      titleTable.add(titleLabel).expandX().center();
      root.add(titleTable).growX().row();

      // Divider
      root.add(createDivider()).growX().height(12).row();

      // Body with status and progress: stacked labels with message overlay
      Table bodyTable = new Table();
      bodyTable.top().pad(12);

      // Status label - wrapped paragraph, centered for readability
      statusLabel = new Label(statusText, Skin.bodyLabelStyle);
      statusLabel.setWrap(true);
      statusLabel.setAlignment(Align.center);

      // Message label - wrapped paragraph (stacked over status label)
      messageLabel = new Label(messageText, Skin.bodyLabelStyle);
      messageLabel.setWrap(true);
      messageLabel.setVisible(false);

      // Content table for the message, with padding around it
      Table contentTable = new Table();
      contentTable.setBackground(Skin.tabBackground);
      contentTable.pad(14, 18, 14, 18);  // Comfortable padding for messages
      contentTable.add(messageLabel).growX().left().top();

      // Stack: status label on bottom, message on top
      Stack msgStack = new Stack();
      msgStack.add(statusLabel);      // Status label (visible by default)
      msgStack.add(contentTable);     // Message container with background + padding (hidden by default)

      // Add stack inside scrollable table
      bodyTable.add(msgStack).expandX().fillX().row();

      // Progress bar with margin
      progressBar = new ProgressBar(0, 1, 0.01f, false, Skin.progressBarStyle);
      progressBar.setValue(progress);
      progressBar.setAnimateDuration(0.25f);
      bodyTable.add(progressBar).expandX().fillX().height(18).padTop(20).padLeft(16).padRight(16).row();

      // Horizontal scrolling is disabled in configureScrollPane, so the body takes the pane's
      // width and the labels wrap instead of scrolling sideways.
      ScrollPane bodyScroll = new ScrollPane(bodyTable);
      configureScrollPane(bodyScroll);

      root.add(bodyScroll).grow().row();

      // Buttons
      float buttonH = 36;
      cancelButton = Skin.createPrimaryButton(localize(lang, "id_cancel"));
      cancelButton.addListener(new CancelListener(this));

      okButton = Skin.createGhostButton(localize(lang, "id_ok"));
      okButton.addListener(new OkListener(this));
      okButton.setVisible(false);

      Table buttonTable = new Table();
      buttonTable.pad(8);
      buttonTable.add(cancelButton).height(buttonH).left().minWidth(100);
      buttonTable.add().expandX();  // Spacer when OK is hidden
      buttonTable.add(okButton).height(buttonH).right().minWidth(100);

      root.add(buttonTable).growX().row();

      // Update initial state based on current mode (state may already be set
      // when the content is rebuilt)
      updateVisibility();

      return root;
      }

   /**
    * <h3>Build the scaled-up layout with stacked buttons</h3>
    * Used when the screen is taller than wide.
    */
   private Table buildPortrait()
      {
      String lang = game.getSettings().getLanguage();
      
      Table root = new Table();
      root.top();

      // Header table
      Table topTable = new Table();
      topTable.setBackground(Skin.insetPanel);

      // The back button and the right spacer are 70 * 0.7 = 49 units square.
      float buttonW = 70;  // Header height; back button is 70% of it
      ImageButton backButton = createImageButton();
      backButton.getImageCell().expand().fill();  // Force image to fill button
      Label headerLabel = new Label(localize(lang, "id_login"), Skin.successLabelStyle);
      headerLabel.setAlignment(Align.center);
      headerLabel.setFontScale(1.4f);

      // Header layout - properly centered
      topTable.add(backButton).size(buttonW * 0.7f).left().padLeft(8);
      topTable.add(headerLabel).expandX().center();
      topTable.add().size(buttonW * 0.7f).right();  // Spacer for symmetry

      root.add(topTable).growX().height(buttonW).padBottom(12).row();

      // Title - centered
      Label titleLabel = new Label(title, Skin.titleLabelStyle);
      titleLabel.setAlignment(Align.center);
      titleLabel.setFontScale(1.3f);
      root.add(titleLabel).growX().center().padBottom(8).row();

      // Divider
      root.add(createDivider()).growX().height(12).padBottom(12).row();

      // Body with status and progress
      Table bodyTable = new Table();
      bodyTable.top().pad(16);

      // Status label - centered
      statusLabel = new Label(statusText, Skin.bodyLabelStyle);
      statusLabel.setWrap(true);
      statusLabel.setAlignment(Align.center);
      statusLabel.setFontScale(1.3f);

      // Message label
      messageLabel = new Label(messageText, Skin.bodyLabelStyle);
      messageLabel.setWrap(true);
      messageLabel.setFontScale(1.3f);
      messageLabel.setVisible(false);

      // Content table for the message with padding
      Table contentTable = new Table();
      contentTable.setBackground(Skin.tabBackground);
      contentTable.pad(16, 20, 16, 20);  // Comfortable padding
      contentTable.add(messageLabel).growX().left().top();

      // Stack: status label on bottom, message on top
      Stack msgStack = new Stack();
      msgStack.add(statusLabel);
      msgStack.add(contentTable);

      bodyTable.add(msgStack).expandX().fillX().row();

      // Progress bar - wider and thicker
      progressBar = new ProgressBar(0, 1, 0.01f, false, Skin.progressBarStyle);
      progressBar.setValue(progress);
      progressBar.setAnimateDuration(0.25f);
      bodyTable.add(progressBar).expandX().fillX().height(24).padTop(24).padLeft(20).padRight(20).row();

      ScrollPane bodyScroll = new ScrollPane(bodyTable);
      configureScrollPane(bodyScroll);

      root.add(bodyScroll).grow().row();

      // Buttons - full width, stacked in one cell
      float buttonH = 80;
      cancelButton = Skin.createPrimaryButton(localize(lang, "id_cancel"));
      cancelButton.getLabel().setFontScale(1.3f);
      cancelButton.addListener(new StackedCancelListener(this));

      okButton = Skin.createGhostButton(localize(lang, "id_ok"));
      okButton.getLabel().setFontScale(1.3f);
      okButton.addListener(new StackedOkListener(this));
      okButton.setVisible(false);

      Table buttonTable = new Table();
      buttonTable.pad(12);
      // Layout: full width Cancel, OK overlaps when visible
      Stack buttonStack = new Stack();
      buttonStack.add(cancelButton);
      buttonStack.add(okButton);
      buttonTable.add(buttonStack).growX().height(buttonH);

      root.add(buttonTable).growX().row();

      // Update initial state based on current mode (state may already be set
      // when the content is rebuilt)
      updateVisibility();

      return root;
      }

   /**
    * Create image button for login screen title (back button)
    */
   private ImageButton createImageButton()
      {
      ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
      style.up = Skin.textButtonUp;
      style.down = Skin.textButtonDown;
      style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
      style.imageDown = style.imageUp;  // Same image for press state
      ImageButton btn = new ImageButton(style);
      // Acts as a back button: it leaves like Cancel and returns to the account list.
      btn.addListener(new LoadingBackButtonListener(this));
      return btn;
      }

   /**
    * Create ornamental divider: ____ ·· ____
    */
   private Table createDivider()
      {
      Table div = new Table();
      // The lines are 1 unit high, with a 10-unit gap on each side of the 9x9 ornament.
      div.add(new Image(Skin.overlayBackground)).expandX().fillX().height(1).padRight(10);  // Line before
      div.add(new Image(Skin.separatorDrawable)).size(9, 9);  // Center ornament
      div.add(new Image(Skin.overlayBackground)).expandX().fillX().height(1).padLeft(10);   // Line after
      return div;
      }

   /**
    * <h3>Display a status line on the dialog</h3>
    *
    * @param line the line of text to display
    */
   @Override
   public void showLine(final String line)
      {
      // Listener methods may be called off the render thread, so every widget and state change is
      // posted to it.
      Gdx.app.postRunnable(() ->
      {
      statusText = line;
      Assets.setLabelText(statusLabel, line);
      // The text updates in every mode, but the label is forced visible only in progress mode; a
      // later line also overwrites an error text shown in status mode.
      if (!showingMessage && !showingStatus)
         statusLabel.setVisible(true);
      });
      }

   /**
    * <h3>Set the progress bar value</h3>
    *
    * @param delay the raw percentage value (0-1.0)
    */
   @Override
   public void setProgress(final float delay)
      {
      Gdx.app.postRunnable(() ->
      {
      progress = delay;
      if (progressBar != null)
         progressBar.setValue(delay);
      // Skipped in message and status modes so the hidden bar stays hidden.
      if (!showingMessage && !showingStatus)
         updateVisibility();
      });
      }

   /**
    * <h3>Show a notice and offer a confirmation</h3>
    * A notice that was already read is stored and not shown.
    *
    * @param code the notice code
    * @param notice the message to display
    */
   @Override
   public void showNews(final int code, final String notice)
      {
      Gdx.app.postRunnable(() ->
      {
      // Remembered for confirm(), which saves the notice under this code.
      lastCode = code;
      // An unread notice switches to message mode and waits for OK; a notice already read is saved
      // again and pending work resumes at once without showing anything.
      if (SettingsManager.isNewsUnread(code))
         {
         messageText = notice != null ? notice : "";
         Assets.setLabelText(messageLabel, messageText);
         showingMessage = true;
         showingStatus = false;
         updateVisibility();
         }
      else
         {
         SettingsManager.saveLastNews(game.getSettings(), code, notice != null ? notice : "");
         if (callback != null)
            callback.flushPending();
         }
      });
      }

   /**
    * <h3>Show an error message on the dialog</h3>
    *
    * @param code the error code
    * @param error the error message to display
    */
   @Override
   public void showError(final int code, final String error)
      {
      Gdx.app.postRunnable(() ->
            {
            // Guard: if dispose() was called (e.g. back button pressed), don't touch UI
            if (disposed) return;
            
            // Prevent duplicate error display - check on GL thread
            if (code == 1 && errorShown)
               return;

            // Only codes other than 1 set errorShown
            if (code != 1)
               errorShown = true;

            // The error replaces the status line; saveLastError below receives the original value,
            // which may be null.
            statusText = error != null ? error : "";
            Assets.setLabelText(statusLabel, statusText);

            showingStatus = true;
            showingMessage = false;
            updateVisibility();

            SettingsManager.saveLastError(code, error);
            });
      }

   /**
    * <h3>Confirm we read the notice</h3>
    */
   void confirm()
      {
      // Runs on the render thread from the OK button; it saves the text now in the label and
      // returns to progress mode unless an error has set status mode since.
      SettingsManager.saveLastNews(game.getSettings(), lastCode, messageLabel.getText().toString());
      showingMessage = false;
      updateVisibility();
      // Pending work resumes only after the notice is confirmed.
      if (callback != null)
         callback.flushPending();
      }

   /**
    * <h3>Update visibility based on current mode</h3>
    */
   private void updateVisibility()
      {
      // Message mode is checked first, so it wins when both flags are set.
      if (showingMessage)
         {
         messageLabel.setVisible(true);
         messageLabel.getParent().setVisible(true);  // Show the content table that holds the message
         okButton.setVisible(true);
         progressBar.setVisible(false);
         cancelButton.setVisible(false);  // Hide cancel, show OK button only
         statusLabel.setVisible(false);
         }
      else if (showingStatus)
         {
         statusLabel.setVisible(true);
         cancelButton.setVisible(true);  // Show cancel button for error
         progressBar.setVisible(false);
         messageLabel.setVisible(false);
         if (messageLabel.getParent() != null)
            messageLabel.getParent().setVisible(false);  // Hide the content table
         okButton.setVisible(false);     // Hide OK button
         }
      else
         {
         messageLabel.setVisible(false);
         if (messageLabel.getParent() != null)
            messageLabel.getParent().setVisible(false);  // Hide the content table
         okButton.setVisible(false);
         progressBar.setVisible(true);
         cancelButton.setVisible(true);
         statusLabel.setVisible(true);
         }
      }

   /**
    * <h3>Create dimming background</h3>
    */
   private void createBackground()
      {
      // Starts fully transparent and fades to 60% alpha over 0.15 s; it never takes touches, so it
      // cannot block input to the dialog.
      background = new Image(Skin.dimOverlay);
      background.setBounds(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
      background.setTouchable(Touchable.disabled);
      background.getColor().a = 0;
      background.addAction(Actions.alpha(0.6f, 0.15f));
      stage.addActor(background);
      background.toBack();
      }

   /**
    * <h3>Layout - animate container from right edge to center</h3>
    */
   private void layout(boolean animate)
      {
      Viewport vp = stage.getViewport();
      float vpW = vp.getWorldWidth();
      float vpH = vp.getWorldHeight();

      float sw, sh;
      // Portrait example: a 720 x 1280 world gives a 684 x 1088 container centered at (18, 96).
      if (portrait)
         {
         // Portrait: 95% width, 85% height
         sw = vpW * 0.95f;
         sh = vpH * 0.85f;
         }
      else
         {
         // Width is the larger of minScale of the world and 320, capped at 90% of the world and at
         // designWidth. With a world 800 wide and minScale 0.5, max(400, 320) = 400, under the 720
         // cap; on a world 300 wide, the 270 cap wins over 320.
         float minW = Math.max(vpW * Settings.minScale, 320);
         float maxW = vpW * 0.90f;
         sw = Math.min(Math.min(minW, maxW), Settings.designWidth);
         // Height follows the same rule with maxScale, a 200 floor, an 85% cap and designHeight.
         float minH = Math.max(vpH * Settings.maxScale, 200);
         float maxH = vpH * 0.85f;
         sh = Math.min(Math.min(minH, maxH), Settings.designHeight);
         }

      // Update background to match world
      if (background != null)
         background.setBounds(0, 0, vpW, vpH);

      // Clearing actions below cancels a running slide-in, so a resize mid-animation snaps the
      // container to center.
      if (container == null) return;

      // Clear container actions and resize
      container.clearActions();
      container.setSize(sw, sh);

      float tx = (vpW - sw) / 2;  // Center horizontally
      float ty = (vpH - sh) / 2;  // Center vertically

      // Only the first animated layout slides; slidIn keeps later calls from restarting the
      // animation.
      if (animate && !slidIn)
          {
          // Start off-screen right, slide in
          container.setPosition(vpW, ty);
          container.addAction(Actions.moveTo(tx, ty, 0.3f, Interpolation.smooth));
          slidIn = true;
          }
      else
          container.setPosition(tx, ty);
      }

   /**
    * <h3>Animate container slide-out and fade background</h3>
    * Used by cancel and back actions
    */
   void slideOutThen(final Runnable callback)
      {
      // Without a container the callback runs at once, with no animation.
      if (container == null)
         {
         if (callback != null) callback.run();
         return;
         }

      if (background != null)
         background.addAction(Actions.alpha(0, 0.2f));

      Assets.playSound(2);

      // Moves to the right world edge at the current Y over 0.3 s, then runs the callback; the 0.2
      // s background fade ends before the move does.
      container.addAction(Actions.sequence(
         Actions.moveTo(stage.getViewport().getWorldWidth(), container.getY(), 0.3f, Interpolation.smooth),
         Actions.run(callback)
         ));
      }

   /**
    * <h3>Rebuild content when orientation changes</h3>
    * Preserves current state (text, progress, mode) when switching orientations
    */
   private void rebuildContent()
      {
      // The new widgets pick up text, progress and mode from the state fields; layout(false)
      // resizes without replaying the slide-in.
      if (container == null) return;
      container.setActor(null);  // Detach old content
      content = buildContent();
      container.setActor(content);  // Set new content with preserved state
      layout(false);  // Update size/position
      }

   /**
    * <h3>Configure scroll pane for smooth scrolling</h3>
    */
   private void configureScrollPane(ScrollPane pane)
      {
      // Scroll bars stay visible, and only vertical scrolling without overscroll is allowed.
      pane.setFadeScrollBars(false);
      pane.setScrollingDisabled(true, false);
      pane.setOverscroll(false, false);
      pane.setFlickScroll(true);
      pane.setSmoothScrolling(true);
      pane.setTouchable(Touchable.enabled);
      }

   private String localize(String locale, String key)
      {
      return Assets.translate(locale, key);
      }

   @Override
   public void show()
      {
      super.show();
      Gdx.input.setInputProcessor(stage);
   }

   @Override
   public void render(float delta)
      {
      // Cleared to the gradient's end color, then the gradient texture is drawn over the whole
      // world with the stage camera, before the stage so the dialog draws on top.
      Gdx.gl.glClearColor(Skin.gradientEndColor.r, Skin.gradientEndColor.g, Skin.gradientEndColor.b, 1);
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

      batch.setProjectionMatrix(stage.getCamera().combined);
      batch.begin();
      // Reset so no earlier tint carries into the gradient.
      batch.setColor(Color.WHITE);
      batch.draw(Skin.gradientTexture, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
      batch.end();

      stage.act(delta);
      stage.draw();
   }

   @Override
   public void resize(int width, int height)
      {
      // The viewport must be updated before the orientation is read from its world size.
      stage.getViewport().update(width, height, true);
      boolean wasPortrait = portrait;
      updateOrientation();
      // Rebuild content if orientation changed
      if (wasPortrait != portrait)
         rebuildContent();
      layout(false);
      }

   @Override
   public void dispose()
      {
      // Set before disposal so an error runnable posted later returns without touching the stage.
      disposed = true;
      stage.dispose();
      batch.dispose();
      }
   }
