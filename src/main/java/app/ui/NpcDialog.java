package app.ui;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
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

import java.util.ArrayList;
import java.util.List;

import app.util.Callback;
import dorvabex.game.dialog.DialogUtils;

public class NpcDialog
{
	private final Settings npc;
	private final Runnable onEnd;
	private final Callback<Integer> choiceListener;
	private final Runnable onDismiss;
	Group root;
	private Table dialogTable;
	private Actor backdrop;
	private Texture backdropTexture;
	private Label titleLabel;
	private Table messageTable;
	private Table choiceTable;
	private boolean mobile = false;
	private float scale = 1f;

	private NpcDialog(Settings npc, Runnable onEnd, Callback<Integer> choiceListener, Runnable onDismiss)
	{
		this.npc = npc;
		this.onEnd = onEnd;
		this.choiceListener = choiceListener;
		this.onDismiss = onDismiss;
	}

	public static NpcDialog create(Stage stage, Settings npc, String title,
			List<String> messages, List<String> choices, Runnable onEnd,
			Callback<Integer> choiceListener, Runnable onDismiss)
	{
		NpcDialog dialog = new NpcDialog(npc, onEnd, choiceListener, onDismiss);
		dialog.build(stage, title, messages, choices);
		return dialog;
	}

	private void build(Stage stage, String title, List<String> messages, List<String> choices)
	{
		dismiss();

		mobile = Gdx.app.getType() == ApplicationType.Android
			|| Gdx.app.getType() == ApplicationType.iOS
			|| stage.getHeight() > stage.getWidth();
		scale = mobile ? 1.6f : 1f;

		root = new Group();
		root.setSize(stage.getWidth(), stage.getHeight());
		root.setTouchable(Touchable.enabled);
		stage.addActor(root);
		root.toFront();

		backdrop = buildBackdrop(stage);
		root.addActor(backdrop);

		dialogTable = buildLayout(title, messages, choices, stage);
		dialogTable.setTouchable(Touchable.enabled);
		root.addActor(dialogTable);

		float dialogW = dialogTable.getWidth();
		float dialogH = dialogTable.getHeight();

		float stageW = stage.getWidth();
		float stageH = stage.getHeight();

		float finalX = (stageW - dialogW) * 0.5f;
		float finalY = (stageH - dialogH) * 0.5f;

		float startX = stageW;
		float startY = finalY;
		dialogTable.setPosition(startX, startY);

		float duration = 0.18f;
		dialogTable.addAction(Actions.moveTo(finalX, finalY, duration, Interpolation.smooth));

		root.addListener(new NpcDialogTapListener(this));
		// Back or Escape ends the conversation as the X button does, before GameScreen's logout sees it.
		DialogUtils.bindBackKey(stage, root, this::fireEnd);
	}

	public void bringToFront()
	{
		if (root != null)
		{
			root.toFront();
		}
	}

	public void dismiss()
	{
		if (root == null)
			return;

		try
		{
			if (dialogTable != null)
			{
				float startY = dialogTable.getY();

				float offStageX = -dialogTable.getWidth();

				float duration = 0.20f;

				dialogTable.addAction(Actions.sequence(
					Actions.moveTo(offStageX, startY, duration, Interpolation.smooth),
					Actions.run(() ->
					{
						if (root != null)
							root.remove();
						if (backdropTexture != null)
							backdropTexture.dispose();

						root = null;
						dialogTable = null;
						backdrop = null;

						if (onDismiss != null)
						{
							try { onDismiss.run(); }
							catch (Throwable ex) { /* swallow */ }
						}
					})
				));
			}
			else
			{
				root.remove();
				if (backdropTexture != null)
					backdropTexture.dispose();
				root = null;
				dialogTable = null;
				backdrop = null;

				if (onDismiss != null)
				{
					try { onDismiss.run(); }
					catch (Throwable ex) { /* swallow */ }
				}
			}
		}
		catch (Throwable t)
		{
		}
	}

	void fireEnd()
	{
		if (onEnd != null)
		{
			try { onEnd.run(); } catch (Throwable ex) { /* swallow */ }
		}
	}

	public void update(String title, List<String> messages, List<String> choices)
	{
		if (titleLabel != null)
		{
			String titleText = (title != null) ? title : "";
			styleLabel(titleLabel, titleText, Color.WHITE, false, Align.center);
		}

		messageTable.clearChildren();

		if (messages != null)
		{
			for (String message : messages)
			{
				Label line = buildLabel(message);
				messageTable.add(line).left().growX().padBottom(mobile ? 12f : 6f).row();
			}
		}

		messageTable.invalidateHierarchy();

		buildChoices(choices);
	}

	private Table buildLayout(String title, List<String> messages, List<String> choices, Stage stage)
	{
		float borderPad = mobile ? 20f : 10f;
		float headerHeight = Math.max(UiUtils.getNameplateHeightOf(npc), mobile ? 80f : 32f);

		float stageW = stage.getWidth();
		float stageH = stage.getHeight();

		float dialogW = mobile ? stageW * 0.98f : stageW * 0.5f;
		float dialogH = mobile ? stageH * 0.85f : stageH * 0.8f;

		Table root = new Table();
		root.top();
		root.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
		root.pad(borderPad);

		// Build title bar
		Table titleBar = buildTitleBar(title, headerHeight);

		// Message table
		messageTable = new Table();
		messageTable.top().center();
		for (String msg : messages!=null ? messages : List.<String>of())
		{
			Label label = buildLabel(msg);
			messageTable.add(label).center().growX().padBottom(mobile ? 12f : 6f).row();
		}

		ScrollPane scrollArea = new ScrollPane(messageTable);
		scrollArea.setScrollingDisabled(false, false);
		scrollArea.setFadeScrollBars(false);
		scrollArea.setForceScroll(false, true);
		scrollArea.setOverscroll(false, true);

		// Create a wrapper table with background for message area
		Table messageBox = new Table();
		messageBox.setBackground(Assets.conversationBackdrop!=null ? new NinePatchDrawable(Assets.conversationBackdrop) : new NinePatchDrawable(Assets.conversationBackdrop));
		messageBox.pad(mobile ? 15f : 10f);
		messageBox.add(scrollArea).grow().center().top();

		// Choices table
		choiceTable = new Table();
		choiceTable.top().left();
		buildChoices(choices);

		ScrollPane choiceScroll = new ScrollPane(choiceTable);
		choiceScroll.setScrollingDisabled(false, false);
		choiceScroll.setFadeScrollBars(false);
		choiceScroll.setForceScroll(false, true);
		choiceScroll.setOverscroll(false, true);

		// Calculate proportional heights
		float availableH = dialogH - headerHeight - borderPad * 2f - 16f; // Account for padding between elements
		float messageAreaProportion = mobile ? 0.45f : 0.65f;
		float choiceAreaProportion = mobile ? 0.55f : 0.35f;

		float messageAreaH = availableH * messageAreaProportion;
		float choiceAreaH = availableH * choiceAreaProportion;

		// Assemble layout
		root.add(titleBar).growX().height(headerHeight).row();
		root.add(messageBox).growX().height(messageAreaH).padTop(8f).row();
		root.add(choiceScroll).growX().height(choiceAreaH).padTop(8f).row();

		root.pack();
		root.setSize(dialogW, dialogH);

		return root;
	}

	private void buildChoices(List<String> choices)
	{
		choiceTable.clearChildren();

		if (choices == null)
		{
			choices = new ArrayList<String>();
		}

		for (int i = 0; i < choices.size(); i++)
		{
			final int choiceId = i + 1;
			TextButton button = buildChoiceButton(choices.get(i), () ->
			{
				if (choiceListener != null)
				{
					try { choiceListener.accept(choiceId); } catch (Throwable ex) { /* swallow */ }
				}
			});

			choiceTable.add(button).growX().padBottom(mobile ? 8f : 4f).row();
		}

		TextButton farewell = buildChoiceButton(Assets.translate(npc.getLanguage(),"id_npc_farewell"), () -> {
			if (choiceListener != null)
			{
				try { choiceListener.accept(0); } catch (Throwable ex) { /* swallow */ }
			}
		});
		choiceTable.add(farewell).growX().padBottom(0).row();

		choiceTable.invalidateHierarchy();
	}

	private Table buildTitleBar(String title, float height)
	{
		Table bar = new Table();
		bar.setBackground(new NinePatchDrawable(Assets.headerBackdrop));

		float padding = 10f;
		Actor spacer = new Actor();
		spacer.setTouchable(Touchable.disabled);

		titleLabel = new Label(title != null ? title : "",
			new Label.LabelStyle(Assets.currentFont, Color.WHITE));
		titleLabel.setAlignment(Align.center);
		titleLabel.setFontScale(scale);

		ImageButton closeBtn = buildCloseButton(height);

		bar.add(spacer).size(height, height).left().padLeft(-padding / 2f);
		bar.add(titleLabel).expandX().fillX().center().height(height);
		bar.add(closeBtn).size(height, height).right().padRight(-padding / 2f);

		bar.pack();
		bar.setHeight(height);
		bar.invalidateHierarchy();
		bar.validate();

		return bar;
	}

	private ImageButton buildCloseButton(float size)
	{
		Drawable empty = transparentDrawable();
		Drawable icon = (Assets.closeButtonIdle != null)
			? new TextureRegionDrawable(new TextureRegion(Assets.closeButtonIdle))
			: new TextureRegionDrawable(new TextureRegion(whitePixelTexture()));

		ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
		style.up = empty;
		style.down = empty;
		style.imageUp = icon;
		style.imageDown = icon;

		ImageButton button = new ImageButton(style);
		button.getImageCell().pad(0f).size(size * 0.85f, size * 0.85f);
		button.addListener(new CloseClickListener(this));
		return button;
	}

	private Actor buildBackdrop(Stage stage)
	{
		Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pixel.setColor(Color.WHITE);
		pixel.fill();
		Texture whiteTex = backdropTexture = new Texture(pixel);
		pixel.dispose();

		Image backdropImg = new Image(new TextureRegionDrawable(new TextureRegion(whiteTex)));
		backdropImg.setSize(stage.getWidth(), stage.getHeight());
		backdropImg.setColor(0f, 0f, 0f, 0f);
		backdropImg.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.12f, Interpolation.smooth));
		backdropImg.setTouchable(Touchable.enabled);
		backdropImg.addListener(new BackdropClickListener(this));

		return backdropImg;
	}

	private Label buildLabel(String text)
	{
		Label lbl = UiUtils.createLabel(stripMarkup(text != null ? text : ""), Color.WHITE, true, Align.center);
		lbl.setFontScale(scale);
		return lbl;
	}

	private void styleLabel(Label lbl, String text, Color color, boolean wrap, int alignment)
	{
		if (lbl == null) return;

		String content = (text != null) ? text : "";
		BitmapFont font = Assets.getFontForText(content);

		lbl.setStyle(new Label.LabelStyle(font, color));
		lbl.setText(content);
		lbl.setWrap(wrap);
		lbl.setAlignment(alignment);
		lbl.setTouchable(Touchable.disabled);
		lbl.setFontScale(scale);
	}

	private TextButton buildChoiceButton(String text, Runnable onClick)
	{
		String content = (text != null) ? text : "";

		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.font = Assets.getFontForText(content);

		NinePatchDrawable normal = (Assets.listItemIdle != null)
			? new NinePatchDrawable(Assets.listItemIdle)
			: new NinePatchDrawable(Assets.listItemIdle);

		NinePatchDrawable active = (Assets.listItemActive != null)
			? new NinePatchDrawable(Assets.listItemActive)
			: normal;

		style.up = normal;
		style.over = normal;
		style.down = active;
		style.checked = normal;

		TextButton button = new TextButton(hasIcon(content) ? "" : content, style);

		float padY = mobile ? 25f : 6f;
		float padX = mobile ? 20f : 10f;
		button.pad(padY, padX, padY, padX);
		button.getLabel().setAlignment(Align.left);
		button.getLabel().setColor(Color.WHITE);
		button.getLabel().setWrap(true);
		button.getLabel().setFontScale(scale);

		if (hasIcon(content))
		{
			button.clearChildren();
			button.add(buildRichText(content, style.font)).left().growX();
		}

		button.addListener(new NpcChoiceClickListener(this, onClick));
		return button;
	}

	private static boolean hasIcon(String text)
	{
		if (text == null) return false;

		if (text.indexOf('\u0001') >= 0)
		{
			return true;
		}

		if (text.length() < 3) return false;

		for (int i = 0; i + 2 < text.length(); i++)
		{
			if (text.charAt(i) == 'î' &&
				text.charAt(i + 1) == '\u0080' &&
				iconFor(text.charAt(i + 2)) != null)
				return true;
		}

		return false;
	}

	private static TextureRegion iconFor(char marker)
	{
		int idx = marker - 0x81;
		if (Assets.symbolIcons != null && idx >= 0 && idx < Assets.symbolIcons.length)
		{
			return Assets.symbolIcons[idx];
		}
		return null;
	}

	private static String stripMarkup(String text)
	{
		if (text == null || text.isEmpty()) return "";

		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length())
		{
			if (text.charAt(i) == '\u0001')
			{
				sb.append(' ');
				i++;
				continue;
			}

			if (i + 2 < text.length() &&
				text.charAt(i) == 'î' &&
				text.charAt(i + 1) == '\u0080' &&
				iconFor(text.charAt(i + 2)) != null)
			{
				i += 3;
				continue;
			}

			sb.append(text.charAt(i++));
		}
		return sb.toString();
	}

	private Table buildRichText(String text, BitmapFont font)
	{
		Table row = new Table();
		row.align(Align.left);
		float icon = font.getLineHeight() * scale * 0.9f;  // inline icons scale with text

		StringBuilder pending = new StringBuilder();
		int i = 0;
		while (i < text.length())
		{
			if (text.charAt(i) == '\u0001')
			{
				if (pending.length() > 0)
				{
					row.add(buildPlainLabel(pending.toString(), font)).left();
					pending.setLength(0);
				}
				row.add().growX();
				i++;
				continue;
			}

			if (i + 2 < text.length() &&
				text.charAt(i) == 'î' &&
				text.charAt(i + 1) == '\u0080' &&
				iconFor(text.charAt(i + 2)) != null)
			{
				if (pending.length() > 0)
				{
					row.add(buildPlainLabel(pending.toString(), font)).left();
					pending.setLength(0);
				}

				Image img = new Image(new TextureRegionDrawable(iconFor(text.charAt(i + 2))));
				img.setScaling(Scaling.fit);
				row.add(img).size(icon).padLeft(2f).padRight(2f);

				i += 3;
				continue;
			}

			pending.append(text.charAt(i++));
		}

		if (pending.length() > 0)
		{
			row.add(buildPlainLabel(pending.toString(), font)).left();
		}

		return row;
	}

	private Label buildPlainLabel(String text, BitmapFont font)
	{
		Label lbl = new Label(text, new Label.LabelStyle(font, Color.WHITE));
		lbl.setFontScale(scale);
		lbl.setTouchable(Touchable.disabled);
		return lbl;
	}

	private static Drawable transparentDrawable()
	{
		Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pm.setColor(0f, 0f, 0f, 0f);
		pm.fill();
		Texture texture = new Texture(pm);
		pm.dispose();
		return new TextureRegionDrawable(new TextureRegion(texture));
	}

	private static Texture whitePixelTexture()
	{
		Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		p.setColor(Color.WHITE);
		p.fill();
		Texture t = new Texture(p);
		p.dispose();
		return t;
	}
}
