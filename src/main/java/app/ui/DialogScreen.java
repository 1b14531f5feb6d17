/*
 * Shows a modal message dialog: it builds a stage with a dimming backdrop and a panel holding a
 * title, a scrollable message and up to two buttons, then slides the panel in from the right edge.
 * The constructor must create the stage and compute the orientation before it builds the layout,
 * because the orientation chooses between the portrait and landscape builders. render paints a
 * full-screen gradient with its own batch and then runs and draws the stage. resize rebuilds the
 * content only when the orientation flips, and otherwise re-centres it. dismiss fades the dimmer,
 * slides the panel out and then runs the callback it was given.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Dialog screen with a title, a scrollable message and optional OK/Cancel buttons
 * that slides in from the right.
 */
public class DialogScreen extends ScreenAdapter {
	private final MainGame app;
	private final Stage stage;
	private final SpriteBatch batch;
	private Container<Table> panel;
	private Table content;
	private Actor dimmer;
	/**
	 * Only the first layoutPanel call animates in from the right; once this is set, later layouts
	 * place the panel directly.
	 */
	private boolean slidIn = false;
	/**
	 * Set by the first dismiss that has a callback, so further calls cannot stack exit animations
	 * or run a second callback.
	 */
	private boolean dismissed;
	private final String title;
	private final String message;
	final Runnable onOk;
	final Runnable onCancel;
	private final boolean cancellable;
	private boolean portrait;

	public DialogScreen(MainGame app, String title, String message, Runnable onOk, Runnable onCancel, boolean cancellable) {
		this.app = app;
		this.title = title;
		this.message = message;
		this.onOk = onOk;
		this.onCancel = onCancel;
		this.cancellable = cancellable;

		batch = new SpriteBatch();
		stage = new Stage(UiUtils.createViewport());
		StageRegistry.register(stage);
		// From construction on, input goes to this dialog's stage.
		Gdx.input.setInputProcessor(stage);
		Skin.initialize();
		// This must run before buildLayout, since the portrait flag picks which builder is used.
		updateOrientation();
		addDimmer();

		content = buildLayout();
		panel = new Container<>(content);
		panel.setBackground(Skin.raisedPanel);
		panel.fill();
		stage.addActor(panel);
		// The first call starts the slide-in, because slidIn is still false here.
		layoutPanel();
		Assets.playSound(1);
	}

	private void updateOrientation() {
		// The test is strict, so a square world counts as landscape.
		portrait = stage.getViewport().getWorldHeight() > stage.getViewport().getWorldWidth();
	}

	private Table buildLayout() {
		return portrait ? buildPortraitLayout() : buildLandscapeLayout();
	}

	private Table buildLandscapeLayout() {
		Table root = new Table();
		root.top().left().pad(8f);

		Table header = new Table();
		header.setBackground(Skin.insetPanel);
		header.pad(6f, 12f, 6f, 12f);
		Label titleLbl = new Label(title != null ? title : "", Skin.successLabelStyle);
		titleLbl.setAlignment(Align.center);
		header.add(titleLbl).expandX().center();
		root.add(header).growX().row();

		root.add(buildDivider()).growX().height(12f).padTop(6f).padBottom(6f).row();

		Table body = new Table();
		body.setBackground(Skin.tabBackground);
		body.pad(12f, 16f, 12f, 16f);
		Label msg = new Label(message != null ? message : "", Skin.bodyLabelStyle);
		msg.setWrap(true);
		msg.setAlignment(Align.center);
		body.add(msg).growX().center();

		ScrollPane pane = new ScrollPane(body);
		pane.setFadeScrollBars(false);
		pane.setScrollingDisabled(true, false);
		root.add(pane).expand().fill().row();

		root.add(buildDivider()).growX().height(12f).padTop(6f).padBottom(6f).row();

		// The button row is added only if at least one button exists; Cancel needs both
		// cancellable and a non-null onCancel. For example, with cancellable true, onCancel null
		// and onOk null, no row is built.
		if (onOk != null || (cancellable && onCancel != null)) {
			Table actions = new Table();
			actions.defaults().pad(4f);
			float btnH = 36f;
			if (cancellable && onCancel != null) {
				String cancelText = Assets.translate(app.getSettings().getLanguage(), "id_cancel");
				// If the translation is missing or empty, the fixed English label is used.
				if (cancelText == null || cancelText.isEmpty()) cancelText = "Cancel";
				TextButton cancelBtn = Skin.createPrimaryButton(cancelText);
				cancelBtn.addListener(new DialogCancelListener(this));
				actions.add(cancelBtn).height(btnH).minWidth(120);
			}
			// The empty expanding cell pushes Cancel to the left and OK to the right, even when
			// only one of them is present.
			actions.add().expandX();
			if (onOk != null) {
				String okText = Assets.translate(app.getSettings().getLanguage(), "id_ok");
				if (okText == null || okText.isEmpty()) okText = "OK";
				TextButton okBtn = Skin.createGhostButton(okText);
				okBtn.addListener(new DialogOkListener(this));
				actions.add(okBtn).height(btnH).minWidth(120);
			}
			root.add(actions).growX().row();
		}

		return root;
	}

	private Table buildPortraitLayout() {
		Table root = new Table();
		root.top().left().pad(10f);

		Table header = new Table();
		header.setBackground(Skin.insetPanel);
		header.pad(10f, 16f, 10f, 16f);
		Label titleLabel = new Label(title != null ? title : "", Skin.successLabelStyle);
		titleLabel.setAlignment(Align.center);
		titleLabel.setFontScale(1.4f);
		header.add(titleLabel).expandX().center();
		root.add(header).growX().row();

		root.add(buildDivider()).growX().height(12f).padTop(8f).padBottom(8f).row();

		Table body = new Table();
		body.setBackground(Skin.tabBackground);
		body.pad(16f, 20f, 16f, 20f);
		Label msg = new Label(message != null ? message : "", Skin.bodyLabelStyle);
		msg.setWrap(true);
		msg.setAlignment(Align.center);
		msg.setFontScale(1.3f);
		body.add(msg).growX().center();

		ScrollPane pane = new ScrollPane(body);
		pane.setFadeScrollBars(false);
		pane.setScrollingDisabled(true, false);
		// The minimum height keeps a visible message area in portrait even when the header and
		// buttons take up most of the panel.
		root.add(pane).expand().fill().minHeight(120f).row();

		root.add(buildDivider()).growX().height(12f).padTop(8f).padBottom(8f).row();

		if (onOk != null || (cancellable && onCancel != null)) {
			Table actions = new Table();
			// With uniformX and growX, the buttons share the row at equal widths.
			actions.defaults().pad(6f).growX().uniformX();
			float btnH = 70f;
			if (cancellable && onCancel != null) {
				String cancelText = Assets.translate(app.getSettings().getLanguage(), "id_cancel");
				if (cancelText == null || cancelText.isEmpty()) cancelText = "Cancel";
				TextButton cancelBtn = Skin.createPrimaryButton(cancelText);
				cancelBtn.getLabel().setFontScale(1.3f);
				cancelBtn.addListener(new FirstOptionListener(this));
				actions.add(cancelBtn).height(btnH);
			}

			if (onOk != null) {
				String okText = Assets.translate(app.getSettings().getLanguage(), "id_ok");
				if (okText == null || okText.isEmpty()) okText = "OK";
				TextButton okBtn = Skin.createGhostButton(okText);
				okBtn.getLabel().setFontScale(1.3f);
				okBtn.addListener(new SecondOptionListener(this));
				actions.add(okBtn).height(btnH);
			}
			root.add(actions).growX().row();
		}

		return root;
	}

	/**
	 * The divider is two 1-unit-high lines that stretch on each side of a fixed 9x9 ornament.
	 */
	private Table buildDivider() {
		Table divider = new Table();
		divider.add(new Image(Skin.overlayBackground)).expandX().fillX().height(1f).padRight(10f);
		divider.add(new Image(Skin.separatorDrawable)).size(9f, 9f);
		divider.add(new Image(Skin.overlayBackground)).expandX().fillX().height(1f).padLeft(10f);
		return divider;
	}

	private void addDimmer() {
		dimmer = new Image(Skin.dimOverlay);
		Viewport vp = stage.getViewport();
		dimmer.setBounds(0, 0, vp.getWorldWidth(), vp.getWorldHeight());
		// A disabled touchable makes hit detection skip the dimmer, so it never takes input.
		dimmer.setTouchable(Touchable.disabled);
		dimmer.getColor().a = 0f;
		// The dimmer starts fully transparent and reaches 0.6 alpha over 0.15 seconds.
		dimmer.addAction(Actions.alpha(0.6f, 0.15f));
		stage.addActor(dimmer);
		// toBack keeps the dimmer beneath the panel in draw order.
		dimmer.toBack();
	}

	private void layoutPanel() {
		if (panel == null || content == null) return;
		Viewport vp = stage.getViewport();
		float sw = vp.getWorldWidth();
		float sh = vp.getWorldHeight();
		float panelW;
		float panelH;
		if (dimmer != null) {
			// The dimmer is resized on every layout so it still covers the whole world after a
			// resize.
			dimmer.setBounds(0, 0, sw, sh);
		}

		if (portrait) {
			// In portrait the width is 90% of the world and the height is capped at 85%. For
			// example, with sh=1000 and a preferred height of 900, the height is min(930, 850) =
			// 850.
			panelW = sw * 0.9f;
			content.pack();
			panelH = Math.min(content.getPrefHeight() + 30f, sh * 0.85f);
		} else {
			content.pack();
			// In landscape the width is twice the content's preferred width, capped at 60% of the
			// world. For example, a preferred width of 300 with sw=800 gives min(600, 480) = 480;
			// the height is not capped.
			panelW = Math.min(content.getPrefWidth() * 2f, sw * 0.6f);
			panelH = content.getPrefHeight() + 30f;
		}

		panel.setSize(panelW, panelH);
		// Both axes are centred, so the target is the middle of the world.
		float y = (sh - panelH) / 2f;
		float targetX = (sw - panelW) / 2f;
		if (!slidIn) {
			// The panel starts at x=sw, just past the right edge. clearActions drops any earlier
			// move before the slide is queued.
			panel.setPosition(sw, y);
			panel.clearActions();
			panel.addAction(Actions.moveTo(targetX, y, 0.3f, Interpolation.smooth));
			slidIn = true;
		} else {
			panel.setPosition(targetX, y);
		}
	}

	void dismiss(final Runnable after) {
		// A null callback returns early without setting dismissed, so a later call that has a
		// callback still works.
		if (dismissed || after == null) return;
		dismissed = true;
		if (dimmer != null) dimmer.addAction(Actions.alpha(0f, 0.2f));
		Viewport vp = stage.getViewport();
		float sw = vp.getWorldWidth();
		// The dimmer fades over 0.2 seconds while the panel slides for 0.3 seconds; the callback
		// runs only after the slide ends.
		Assets.playSound(2);
		// slide the panel out to the right, then run the callback
		panel.addAction(Actions.sequence(
				Actions.moveTo(sw, panel.getY(), 0.3f, Interpolation.smooth),
				Actions.run(after)));
	}

	@Override
	public void render(float delta) {
		// The clear colour matches the end colour of the gradient, which is then drawn over the
		// whole world before the stage.
		Gdx.gl.glClearColor(Skin.gradientEndColor.r, Skin.gradientEndColor.g, Skin.gradientEndColor.b, 1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// The stage camera is used so the gradient is drawn in the same world units as the
		// viewport.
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
		// Passing true re-centres the camera, so world coordinates start at the bottom-left of the
		// new size.
		stage.getViewport().update(width, height, true);
		boolean wasPortrait = portrait;
		updateOrientation();
		if (wasPortrait != portrait) {
			// The old content is detached before the layout for the new orientation is built and
			// attached.
			panel.setActor(null);
			content = buildLayout();
			panel.setActor(content);
		}
		// slidIn is already true here, so the panel moves straight to the new centre.
		layoutPanel();
	}

	@Override
	public void dispose() {
		// This releases the stage and the batch that the constructor created.
		stage.dispose();
		batch.dispose();
	}
}
