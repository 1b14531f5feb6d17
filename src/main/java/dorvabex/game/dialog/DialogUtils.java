/*
 * Builds and runs one modal dialog overlay on a libGDX Stage from a DialogSpec. open() first
 * resets any earlier dialog and picks mobile or desktop metrics. It then stacks a header, a column
 * footer, an optional text input, message panes, an item list or grid and a bottom footer into one
 * Table, which slides in over a fading scrim. All state is held in static fields, so a new open()
 * tears the previous dialog down first. An item click counts the enabled options for the item's
 * id: with none the item's own callback runs, with one that option runs, and with several the list
 * is swapped for a detail panel of options. close() and slideOut() animate the dialog out, run the
 * caller's callback, then call reset(), which removes the overlay and disposes the textures
 * registered for it.
 */
package dorvabex.game.dialog;

import app.ui.Assets;
import app.ui.EffectSprite;
import app.ui.AnimatedIcon;
import app.ui.AnimationSet;
import app.ui.ItemSprite;
import app.ui.Settings;
import app.ui.SoundManager;
import app.ui.TileSprite;
import app.ui.ToastNotifier;
import app.ui.UiUtils;
import app.util.Callback;

import dorvabex.render.AvatarRenderer;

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
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane.ScrollPaneStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Slider.SliderStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the class holds the state of at most one dialog at a time; callers
 * work through open, close, slideOut, reset, dismiss and the query methods.
 */
public final class DialogUtils {
	
	// === Tipos de item ===
	private static final int TYPE_NORMAL = 0;
	/**
	 * Compared against DialogItem.type and DialogChoice.type: type 1 picks the highlighted
	 * background in backgroundFor, type 2 makes styleTable draw at 55% alpha and makes click
	 * handlers return early, and types 3 and 4 send an item to createToggleRow or createSliderRow.
	 */
	private static final int TYPE_HIGHLIGHTED = 1;
	private static final int TYPE_DISABLED = 2;
    private static final int TYPE_TOGGLE = 3;
    private static final int TYPE_SLIDER = 4;
	
	
	// Grupo actualmente selecionado (-1 = nenhum)
	private static int selectedIndex = -1;

	// === Layout principal ===
	// Rodapé inferior (mensagem, opções, botões)
	private static Table footerPanel;
	static Table detailPanel;

	// Estilos/metricas
	private static boolean mobileLayout = false;
	/**
	 * open sets this to 1.3 for mobile layouts and 1 otherwise, and reset puts it back to 1;
	 * labels built here multiply their font scale by it.
	 */
	private static float fontScale = 1.0f;
	/**
	 * Horizontal row padding on mobile layouts (12 there, 8 otherwise); desktop rows mostly use a
	 * literal 8 instead of this field.
	 */
	private static float sidePadding = 8f;
	/**
	 * Fractions of the stage used for the desktop size in open before the 700 and 800 caps; mobile
	 * sizing uses its own 0.85 and 0.8.
	 */
	private static float widthRatio = 0.7f, heightRatio = 0.9f;

	// Texturas owned disposed on close.
	private static final List<Texture> ownedTextures = new ArrayList<>();

	/**
	 * Root of the current dialog on the stage; set by open and nulled by reset, and it is what
	 * isShowing, isOpen, close and slideOut test.
	 */
	private static Group overlayGroup;
	/**
	 * A 1x1 white texture created lazily by ensureWhiteTexture and not disposed by reset, so it is
	 * reused across dialogs for the scrim, separators, header tint and missing regions.
	 */
	private static Texture whiteTexture;
	/**
	 * Full-stage image under the dialog that receives clicks outside it; null when the spec asks
	 * for no scrim.
	 */
	private static Actor scrim;
	private static Table dialogTable;
	/**
	 * Set by close or slideOut so a second call during the exit animation returns at once; cleared
	 * again by open and by reset.
	 */
	private static boolean closing = false;
	// === Estado modal ===
	static DialogSpec activeSpec;
	/**
	 * Field of the current input row, read by getInputText; null when no input row was built or
	 * after reset.
	 */
	private static TextField inputField;
    /**
     * Holds itemsPanel and gridPanel in the same cell; showDetail and showMain swap which of the
     * two is visible.
     */
    private static Stack pagesStack;
    private static Table itemsPanel;
    /** Painel de subopções; alterna a visibilidade com itemsPanel. */
    static Table gridPanel;
    /**
     * Content of the scroll pane inside gridPanel; populateDetail clears it and refills it with
     * option rows.
     */
    private static Table subItems;
    /**
     * Hidden by showDetail and shown by showMain; null in compact mode or when the spec has no
     * column footer.
     */
    private static Table footerBar; // rodapé principal
    /**
     * Visible from the start only when the spec has onClose; otherwise showDetail reveals it and
     * showMain hides it again.
     */
    private static ImageButton menuButton; // botão voltar/menu
    /**
     * Both are set in open from the base row height: iconSize is that height, and itemHeight adds
     * a gap above and below on desktop (40 + 2 * 8 = 56) or is 70 on mobile.
     */
    private static float iconSize, itemHeight;
    /**
     * Shared by every scroll pane in the dialog and built once by ensureStyles; only its bar
     * widths are changed on each open.
     */
    private static ScrollPaneStyle scrollStyle;
    /**
     * Stage from the last open; reset keeps it, so close can still read its height and reset can
     * clear its focus.
     */
    private static Stage stage;
    /**
     * Semi-transparent 1x1 textures for the scroll bar track and knob, created together once in
     * ensureStyles and never disposed here.
     */
    private static Texture dimTexture;
    private static Texture knobTexture;

	private static final Map<Character, Integer> glyphIndexMap;
	static {
		
		glyphIndexMap = new HashMap<>();
		// Maps char 0x81 + i to i for 72 entries, the same offset that iconCodeAt subtracts from
		// the third char of an icon code.
		for (int i = 0; i < 72; i++) {
			glyphIndexMap.put((char) (0x81 + i), i);
		}
	}

	/** Devolve o indice do icone no codigo 3 bytes 0xee 0x80 xx, ou -1. */
	private static int iconCodeAt(CharSequence s, int i) {
		// An icon code spans three chars, so i + 2 must still be inside the string.
		if (s == null || i + 2 >= s.length()) return -1;
		// Each byte of the sequence is expected as a separate char holding that byte's value, not
		// as one decoded character.
		if (s.charAt(i) != 0xee || s.charAt(i + 1) != 0x80) return -1;
		// The & 0xff keeps only the low byte of the third char. Indices 0 to 29 name symbol icons
		// and later ones name skill icons, so the upper bound grows with the loaded skill icon
		// count; for example, a third char of 0xa0 gives 31, which is valid only with at least two
		// skill icons.
		int b = (s.charAt(i + 2)) & 0xff;
		int idx = b - 0x81;
		if (idx < 0) return -1;
		int skillCount = Assets.skillIcons != null ? Assets.skillIcons.length : 0;
		return idx < 30 + skillCount ? idx : -1;
	}

	/** Devolve o fim exclusivo de uma tag numerica 0x06 digitos 0x06, ou -1. */
	private static int numericTagEnd(CharSequence s, int i) {
		if (s == null || i >= s.length() || s.charAt(i) != 0x06) return -1;
		// Scans the digits after the opening 0x06; for example, the chars 0x06 '4' '2' 0x06
		// starting at index 3 give the end index 7.
		int j = i + 1;
		while (j < s.length() && s.charAt(j) >= '0' && s.charAt(j) <= '9') j++;
		// No digits between the markers, such as two adjacent 0x06 chars, or no closing 0x06 after
		// the digits, makes this not a tag.
		if (j == i + 1) return -1;
		if (j < s.length() && s.charAt(j) == 0x06) return j + 1;
		return -1;
	}

	/** Icones com tamanho proprio (28, 29, 70, 71). */
	private static boolean isTallIcon(int idx) {
		// buildText sizes these indices with iconScaleFor instead of the plain line height.
		return idx == 28 || idx == 29 || idx == 70 || idx == 71;
	}

	/** Factor de escala aplicado sobre a altura da linha para icones grandes. */
	private static float iconScaleFor(int idx) {
		// Gives 1.2 for 28 and 29, and 1.2 * 1.3913044 (about 1.67) for 70 and 71; buildText
		// multiplies the line height by this factor.
		return 1.2f * ((idx == 70 || idx == 71) ? 1.3913044f : 1f);
	}

	/** Regista uma textura para ser descartada no close do overlay. */
	public static void registerTexture(Texture t) { if (t != null) ownedTextures.add(t); }

	/** True if the string uses markup markers or character icons. */
	private static boolean hasMarkup(String s) {
		if (s == null || s.length() < 1) return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Any color marker from 0x02 to 0x05 counts, and so does a lone 0x06 even when
			// numericTagEnd would reject it as a tag.
			if (c == 0x02 || c == 0x03 || c == 0x04 || c == 0x05) return true;
			if (c == 0x06) return true; // tag numerica de item
		}
		// Icon codes need three chars, so shorter strings cannot hold one.
		if (s.length() < 3) return false;
		for (int i = 0; i + 2 < s.length(); i++) {
			if (iconCodeAt(s, i) >= 0) return true;
		}
		return false;
	}

	/**
	 * Texto com marcadores: HorizontalGroup com Labels por palavra e
	 * {@link Touchable#disabled} (o scroll do painel vai todo para a Table).
	 */
	private static Actor buildText(String text, int align, boolean markup) {
		if (text == null) text = "";
		Color base = Color.WHITE;
		// A color marker as the first char sets the base color for the whole text and is dropped.
		// A leading 0x05 is not handled here, so it stays in the text and switches to gold inside
		// the loop below.
		if (!text.isEmpty()) {
			char c = text.charAt(0);
			if (c == 0x02) { base = Color.RED; text = text.substring(1); }
			else if (c == 0x03) { base = new Color(0.35f, 0.65f, 1f, 1f); text = text.substring(1); }
			else if (c == 0x04) { base = Color.GREEN; text = text.substring(1); }
		}
		// Text with no markers left becomes a single Label. Otherwise each line becomes a
		// HorizontalGroup of per-word Labels and icon actors, stacked in a Table.
		if (!hasMarkup(text)) {
			Label plain = UiUtils.createLabel(text, base, markup, align);
			plain.setFontScale(fontScale);
			return plain;
		}
		// The font is looked up from the text with icon codes and numeric tags removed, so only
		// the remaining chars take part in the choice.
		final BitmapFont font = Assets.getFontForText(stripMarkup(text));
		// A one-element array so the flushRun lambda sees the style replaced by later color
		// markers; a local variable could not be reassigned from inside the lambda.
		final LabelStyle[] style = { new LabelStyle(font, base) };
		// The -1 limit keeps trailing empty strings, so "a\n" yields two rows, the second one
		// empty.
		String[] lines = text.split("\\n", -1);
		Table multi = new Table();
		multi.top().left();
		multi.setTouchable(Touchable.disabled);
		// Only exactly Align.right or Align.center are kept; any other value, including combined
		// flags such as Align.topRight, falls back to left.
		final int ha = (align == Align.right) ? Align.right : (align == Align.center) ? Align.center : Align.left;

		for (int li = 0; li < lines.length; li++) {
			String line = lines[li];
			final HorizontalGroup row = new HorizontalGroup();
			row.space(0f);
			// Wrapping follows the markup flag, so marked-up text can break between word Labels
			// when the row is narrower than the line.
			row.wrap(markup);
			row.wrapSpace(0f);
			row.align(ha | Align.bottom);
			// rowAlign is called reflectively, so a HorizontalGroup without that method keeps the
			// align() setting above; any exception from the lookup or the call is swallowed.
			try {
				row.getClass().getMethod("rowAlign", int.class).invoke(row, ha | Align.bottom);
			} catch (Exception ignore) {
			}
			// Icon and item sizes below are all derived from this scaled font line height.
			final float lineH = font.getLineHeight() * fontScale;
			final StringBuilder run = new StringBuilder();

			Callback<StringBuilder> flushRun = sb -> {
				if (sb.length() == 0) return;
				String runStr = sb.toString();
				int segStart = 0;
				// Splits the run into one Label per space-terminated word, with the space kept at
				// the end of the word, so wrapping breaks between words without losing spacing.
				// Example: "ab  c" gives "ab ", " " and "c".
				for (int k = 0; k < runStr.length(); k++) {
					if (runStr.charAt(k) == ' ') {
						String word = k > segStart ? runStr.substring(segStart, k + 1) : " ";
						Label wl = new Label(word, style[0]);
						wl.setFontScale(fontScale);
						wl.setWrap(false);
						wl.setTouchable(Touchable.disabled);
						row.addActor(wl);
						segStart = k + 1;
					}
				}
				if (segStart < runStr.length()) {
					Label wl = new Label(runStr.substring(segStart), style[0]);
					wl.setFontScale(fontScale);
					wl.setWrap(false);
					wl.setTouchable(Touchable.disabled);
					row.addActor(wl);
				}
				// The same builder is reused for every run of the line, so it must be empty after
				// each flush.
				sb.setLength(0);
			};

			int i = 0;
			while (i < line.length()) {
				char ch = line.charAt(i);
				// A color marker closes the current run and replaces the style for all following
				// text; 0x05 maps to gold. style[0] is not reset per line, so a color also carries
				// into the lines after it.
				if (ch == 0x02 || ch == 0x03 || ch == 0x04 || ch == 0x05) {
					flushRun.accept(run);
					Color clr = ch == 0x02 ? Color.RED
						: (ch == 0x03 ? new Color(0.35f, 0.65f, 1f, 1f)
							: (ch == 0x04 ? Color.GREEN : new Color(1f, 0.85f, 0.2f, 1f)));
					style[0] = new LabelStyle(font, clr);
					i++;
					continue;
				}
				// Icon codes are tested before item tags and consume three chars. An index below
				// 30 selects a symbol icon, otherwise the skill icon at index - 30.
				if (iconCodeAt(line, i) >= 0) {
					flushRun.accept(run);
					Integer idx = iconCodeAt(line, i); TextureRegion reg = null;
					if (idx != null) {
						if (idx < 30) {
							if (Assets.symbolIcons != null && idx >= 0 && idx < Assets.symbolIcons.length) reg = Assets.symbolIcons[idx];
						} else {
							int b = idx - 30;
							if (Assets.skillIcons != null && b >= 0 && b < Assets.skillIcons.length) reg = Assets.skillIcons[b];
						}
					}
					// When the region is missing nothing is drawn, but the three chars of the code
					// are still skipped.
					if (reg != null) {
						Image dot = new Image(new TextureRegionDrawable(reg));
						dot.setScaling(Scaling.fit);

						// Ajusta tamanho do icone conforme forma:
						//  - icones 28/29/70/71: altura da linha escalada por iconScaleFor;
						//  - icones de skill (idx>=30): altura da linha;
						//  - demais: altura da linha.
						float sz;
						// Example: with a 20 px line height, icon 70 gets about 33.4 px, icon 28
						// gets 24 px and every other icon gets 20 px.
						if (idx != null && isTallIcon(idx)) {
							sz = lineH * iconScaleFor(idx);
						} else if (idx != null && idx >= 30) {
							sz = lineH * 1.0f;
						} else { sz = lineH; }

						Container<Image> dotHolder = new Container<>(dot);
						dotHolder.size(sz); dotHolder.align(Align.center);
						// Skill icons get 5 px of space after them before the next word.
						if (idx != null && idx >= 30) dotHolder.padRight(5f);

						row.addActor(dotHolder);
					}
					i += 3; continue;
				}
				// The digits between the 0x06 markers are parsed as an item id. An id of 0 or
				// below, or a digit run too long for an int (which fails parsing and leaves 0),
				// draws nothing, but the tag is still consumed.
				int itemEnd = numericTagEnd(line, i);
				if (itemEnd > 0) {
					flushRun.accept(run);
					int iid = 0;
					try { iid = Integer.parseInt(line.substring(i + 1, itemEnd - 1)); } catch (NumberFormatException ignore) {}
					ItemSprite ispr = null;
					if (iid > 0 && Assets.itemLoader != null) ispr = Assets.itemLoader.getItem(iid);
					if (ispr != null) {
						final ItemSprite sp = ispr;
						// The sprite is passed as a frame function of delta time, together with
						// its frame at time 0 for the first draw.
						Image iimg = new AnimatedImage(dt -> sp.getFrame(dt), sp.getFrame(0f));
						iimg.setScaling(Scaling.fit);
						Container<Image> holder = new Container<>(iimg);
						// Item images are 1.35 times the line height, with 2 px of space on each
						// side.
						holder.size(lineH * 1.35f);
						holder.align(Align.center);
						holder.padLeft(2f).padRight(2f);
						row.addActor(holder);
					}
					i = itemEnd; continue;
				}
				// Any other char, including a 0x06 that does not form a valid tag, joins the
				// current plain run.
				run.append(line.charAt(i++));
			}
			// Flushes the text left after the last marker, icon or tag.
			flushRun.accept(run);
			// Rows after the first get 5 px above them; for example, three lines get top padding
			// 0, 5 and 5.
			multi.add(row).growX().left().padTop(li > 0 ? 5f : 0f);
			multi.row();
		}
		return multi;
	}

	/** Remove icon codes (3 chars) and numeric tags, keeping the remaining text for font selection. */
	private static String stripMarkup(String s) {
		if (s == null || s.isEmpty()) return "";
		StringBuilder b = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			// Icon codes are removed as three chars and tags up to their closing 0x06; the color
			// markers 0x02 to 0x05 stay in the result.
			if (iconCodeAt(s, i) >= 0) { i += 3; continue; }
			int itEnd = numericTagEnd(s, i);
			if (itEnd > 0) { i = itEnd; continue; }
			b.append(s.charAt(i++));
		}
		return b.toString();
	}

	/**
	 * Each call returns a new builder bound to the given settings.
	 */
	public static DialogBuilder createBuilder(Settings settings) { return new DialogBuilder(settings); }

	/**
	 * Runs in three phases: the overlay and scrim, then the dialog Table with its sections added
	 * in a fixed top-to-bottom order, then sizing and the slide-in animation. A dialog that is
	 * already open is removed by reset first, and its callbacks are not run.
	 */
	public static void open(Stage stage, DialogSpec spec) {
		// Reset state completo para evitar resíduos de aberturas anteriores.
		reset();
		DialogUtils.stage = stage;
		activeSpec = spec;
		// The mobile layout applies on Android or iOS and on any stage taller than it is wide,
		// such as a 720x1280 desktop window.
		boolean android = Gdx.app.getType() == ApplicationType.Android || Gdx.app.getType() == ApplicationType.iOS;
		boolean portrait = stage.getHeight() > stage.getWidth();
		mobileLayout = android || portrait;
		fontScale = mobileLayout ? 1.3f : 1f;
		sidePadding = mobileLayout ? 12f : 8f;

		float minHeight = spec.minHeight;
		// On mobile, rows are never shorter than 68 px, whatever the spec asks for.
		if (mobileLayout) minHeight = Math.max(minHeight, 68f);

		// The shared scroll style must exist before any scroll pane below is created, and the
		// white texture before the scrim, separators and header cells use it.
		ensureStyles();
		ensureWhiteTexture();

		// — Fase 1: overlay + scrim local + dialog
		overlayGroup = new Group();
		overlayGroup.setTouchable(Touchable.enabled);
		// The overlay is added and moved to the front so it draws over actors already on the
		// stage; the toast overlay order is refreshed after that.
		stage.addActor(overlayGroup);
		// Fase 1 (overlay): passa ao topo para sobrepor os dialogos.
		overlayGroup.toFront();
		ToastNotifier.refreshOverlayOrder();

		float sw = stage.getWidth(), sh = stage.getHeight();

		// Scrim: fundo preto local que cobre o ecra.
		scrim = null;
		if (spec.hasScrim) {
			ensureWhiteTexture();
			Image whiteImg = new Image(new TextureRegionDrawable(new TextureRegion(whiteTexture)));
			whiteImg.setSize(sw, sh); whiteImg.setColor(0, 0, 0, 0f);
			whiteImg.setTouchable(Touchable.enabled);
			// Clicks outside the dialog land on this full-stage image and go to
			// ScrimClickListener.
			whiteImg.addListener(new ScrimClickListener());
			overlayGroup.addActor(whiteImg);
			// The scrim starts fully transparent and fades its alpha to spec.scrimAlpha over 0.12s.
			// There is no scrim unless spec.hasScrim is set.
			whiteImg.addAction(Actions.color(new Color(0, 0, 0, spec.scrimAlpha), 0.12f, Interpolation.smooth));
			scrim = whiteImg;
		}

		// — Fase 2: construir a tabela do diálogo
		final Table dialog = new Table();
        dialog.top();
        if (Assets.mainMenuBackdrop != null) {
            dialog.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
        } else {
            // Without the menu backdrop, a 1x1 dark gray texture is made and registered, so reset
            // disposes it together with the dialog.
            Pixmap mips2 = new Pixmap(1, 1, Pixmap.Format.RGBA8888); mips2.setColor(Color.DARK_GRAY); mips2.fill();
            Texture dark = new Texture(mips2); mips2.dispose(); registerTexture(dark);
            dialog.setBackground(new TextureRegionDrawable(new TextureRegion(dark))); }

		float dialogPad = mobileLayout ? 8f : 10f;
		dialog.pad(dialogPad);
		overlayGroup.addActor(dialog);

		float preferredWidth;
		float preferredHeight;
		if (mobileLayout) {
			// Mobile dialogs take 85% by 80% of the stage with no caps; for example, 720x1280
			// gives 612x1024.
			preferredWidth = sw * 0.85f;
			preferredHeight = sh * 0.8f;
		} else {
			// Respeita width definido no DialogBuilder quando fornecido (>0).
			preferredWidth = (spec.width > 0) ? spec.width
			    : Math.max(320f, sw * widthRatio);
			preferredHeight = Math.max(220f, sh * heightRatio);
			// On desktop the width is spec.width when positive, otherwise max(320, 70% of the
			// stage), then capped at 700. The height is max(220, 90%) capped at 800. Example: a
			// 1280x720 stage gives 700x648.
			preferredWidth = Math.min(preferredWidth, 700f);
			preferredHeight = Math.min(preferredHeight, 800f);
		}

		// The header height is 95 on mobile, otherwise the nameplate height reported for the
		// spec's host.
		float nbHeight = mobileLayout ? 95f : UiUtils.getNameplateHeight(spec.host);

		// — Cabeçalho (botão voltar/menu + X fechar + título)
		Table header = new Table();
		if (Assets.headerBackdrop != null)
			header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));

		// Botao voltar/menu: criado quando ha onClose ou opcoes habilitadas;
		// so fica visivel de inicio quando ha onClose.
		boolean hasEnabledOpts = spec.options != null && !spec.options.isEmpty()
			&& countEnabled(spec.options) > 0;
		boolean showMenuButton = (spec.onClose != null) || hasEnabledOpts;
		// Header exibe somente botoes de icone: voltar (esquerda) e X (direita).
		if (showMenuButton) {
			float hb = nbHeight;
			ImageButton ix = createIconButton(regionOf(Assets.backButtonIdle));
			ix.addListener(new MenuButtonListener(spec));
			menuButton = ix;
			// Starts visible only with onClose. Without onClose, showDetail and showMain toggle
			// the button.
			menuButton.setVisible(spec.onClose != null);
			// Negative left padding of half the dialog pad (-5 on desktop, -4 on mobile) pulls the
			// button toward the dialog edge.
			header.add(ix).size(hb, hb).left().padLeft(-dialogPad / 2);
		} else {
			// An invisible spacer at 80% of the header height stands in for the missing button,
			// keeping the title between two cells.
			Actor ex = new Actor();
			ex.setTouchable(Touchable.disabled);
			header.add(ex).size(nbHeight * 0.8f).left();
		}
		Actor titleBtn = buildText(spec.title, Align.center, false);
		// Only a plain Label title can be enlarged here; a marked-up title is a Table and keeps
		// the normal scale.
		if (titleBtn instanceof Label && mobileLayout) {
			((Label) titleBtn).setFontScale(fontScale * 1.1f);
		}
		header.add(titleBtn).expandX().fillX().center();
		if (spec.closable) {
			ImageButton ix = createIconButton(regionOf(Assets.closeButtonIdle));
			ix.addListener(new CloseButtonListener(spec));
			header.add(ix).size(nbHeight, nbHeight).right().padRight(-dialogPad / 2);
		} else {
			Actor ex = new Actor(); ex.setTouchable(Touchable.disabled);
			header.add(ex).size(nbHeight * 0.8f).right();
		}

		// — Rodapé de colunas (ignorado em modo compacto)
		Actor footer = null;
		float footerH = 0f;
		footerBar = null;
		// The column footer is skipped in compact mode. Its height is 50 on mobile, otherwise it
		// is read from the listbox header patch with max(24, 70% of minHeight) as the second
		// argument.
		if (spec.footer != null && !spec.compact) {
			footerH = mobileLayout ? 50f : UiUtils.readTotalHeight(Assets.listboxHeaderBackdrop, Math.max(24f, minHeight * 0.7f));
			Table f = new Table();
			if (Assets.listboxHeaderBackdrop != null)
				f.setBackground(new NinePatchDrawable(Assets.listboxHeaderBackdrop));
			float fpad = mobileLayout ? sidePadding : 8f;
			f.pad(4, fpad, 4, fpad);
			// Até 3 colunas: esquerda, centro, direita
			if (spec.hasLeftPanel && spec.hasRightPanel) {
				// hasLeftPanel and hasRightPanel pick the columns: both give left, center and
				// right; right only gives left and right; left only gives left and center; neither
				// gives left alone. createItemRowWithLabels applies the same rule, so row columns
				// line up with these.
				Actor l = createLabelActor(spec.footer.left, Align.left);
				Actor c = createLabelActor(spec.footer.center, Align.center);
				Actor r = createLabelActor(spec.footer.right, Align.right);
				f.add(l).left().expandX().fillX();
				f.add(c).center().expandX().fillX();
				f.add(r).right().expandX().fillX();
			} else if (!spec.hasLeftPanel && spec.hasRightPanel) {
				Actor l = createLabelActor(spec.footer.left, Align.left);
				Actor r = createLabelActor(spec.footer.right, Align.right);
				f.add(l).left().expandX().fillX();
				f.add(r).right().expandX().fillX();
			} else if (spec.hasLeftPanel) {
				Actor l = createLabelActor(spec.footer.left, Align.left);
				Actor c = createLabelActor(spec.footer.center, Align.center);
				f.add(l).left().expandX().fillX();
				f.add(c).center().expandX().fillX();
			} else {
				Actor l = createLabelActor(spec.footer.left, Align.left);
				f.add(l).left().expandX().fillX();
			}
			footer = f;
			footerBar = f;
		}

		// — Conteúdo central
		// Altura base das linhas calculada a partir de listItemIdle.
		float gap = mobileLayout ? 4f : 8f;
		// On mobile the base row is minHeight itself (at least 68); on desktop it comes from
		// UiUtils.readTotalHeight of the list item patch with minHeight as the second argument.
		float baseRowH = mobileLayout ? minHeight
		    : UiUtils.readTotalHeight(Assets.listItemIdle, minHeight);
		// For example, a desktop base row of 40 gives iconSize 40 and itemHeight 56.
		iconSize = baseRowH;
		// Altura de cada caixa = linha base + gap top + gap base. Em mobile usa 70px.
		itemHeight = mobileLayout ? 70f : (baseRowH + 2 * gap);

		// Input (diálogo modal de texto)
		Actor input = null;
		// The text input row is only built when the buttons have an input.
		if (spec.buttons != null && spec.buttons.hasInput) {
			input = createInputRow(spec, baseRowH);
		}

		// Options e items (do DialogSpec)
		List<DialogChoice> left = (spec.leftChoices != null) ? new ArrayList<>(spec.leftChoices) : new ArrayList<>();
		List<DialogChoice> right = (spec.rightChoices != null) ? new ArrayList<>(spec.rightChoices) : new ArrayList<>();
		float msgH = 0f;
		// The message strip is 45 high on mobile, otherwise the same header-patch height as the
		// column footer.
		if (spec.message != null && !spec.message.isEmpty())
			msgH = mobileLayout ? 45f : UiUtils.readTotalHeight(Assets.listboxHeaderBackdrop, Math.max(24f, minHeight * 0.7f));

		// Only disabled options are listed in the footer or the footerOnly pane; enabled options
		// are reached through item clicks or the detail panel.
		int optTotal = spec.options != null ? spec.options.size() : 0;
		int optEnabled = countEnabled(spec.options);
		int optDisabled = optTotal - optEnabled;
		int itemCount = spec.items != null ? spec.items.size() : 0;

		boolean rightFallback = false;
		if (left.isEmpty() && !right.isEmpty()) {
			// Coluna esquerda vazia: promove a direita
			left = right;
			// The promoted choices are then drawn as message rows in the left pane, and no
			// right-hand list goes into the footer.
			right = Collections.emptyList();
			rightFallback = true;
		}

        // Painel esquerdo: mensagens em lista com scroll
        Table leftPane = null; Float leftH = null;
        // The left pane stacks one message row per choice inside a vertical scroll pane.
        if (!left.isEmpty()) {
            Table l = new Table(); l.top();
            l.defaults().growX().pad(0f).space(mobileLayout ? 4f : 6f);
            for (DialogChoice c : left) { l.add(createMessageRow(c.text, c.type)).growX().row(); }
            ScrollPane p = new ScrollPane(l, scrollStyle);
            // Vertical scrolling only, with bars always shown and no horizontal overscroll;
            // setCancelTouchFocus(false) keeps child listeners' touch focus when the pane starts
            // scrolling. Every pane in this method uses the same settings.
            p.setScrollingDisabled(true, false); p.setFadeScrollBars(false); p.setForceScroll(false, false); p.setFlickScroll(true); p.setCancelTouchFocus(false); p.setOverscroll(false, true);
					leftPane = new Table(); leftPane.add(p).grow();
					// The height is fixed only when items follow: at least iconSize and 8 rows,
					// capped at half the dialog; for example, min(max(40, 448), 324) = 324 for a
					// 648-high dialog. Otherwise the pane grows to fill.
					if (itemCount > 0)
						leftH = Math.min(Math.max(iconSize, 8 * itemHeight), preferredHeight * 0.5f);
        }

		// footerOnly means a dialog made only of disabled options, with no choices, message or
		// buttons; those options then fill a top pane instead of the bottom footer.
		boolean footerOnly = left.isEmpty() && !rightFallback && right.isEmpty()
				&& msgH == 0f && optDisabled > 0 && optEnabled == 0
				&& spec.buttons == null;
		Table rightPane = null; Float rightH = null;
		if (footerOnly) {
			// Menu unificado: empilha opcoes desabilitadas
			Table r = new Table(); r.top(); r.defaults().growX().pad(0f).space(0f);
			for (OptionButton o : spec.options) { if (o.enabled) continue; r.add(createOptionRow(o, iconSize)).growX().height(itemHeight).row(); }
			ScrollPane p = new ScrollPane(r, scrollStyle);
			p.setScrollingDisabled(true, false); p.setFadeScrollBars(false); p.setForceScroll(false, false); p.setFlickScroll(true); p.setCancelTouchFocus(false); p.setOverscroll(false, true);
			rightPane = new Table(); rightPane.add(p).grow();
			// With items below it, this pane is capped at 3 rows and 35% of the dialog; for
			// example, 5 options with itemHeight 56 in a 648-high dialog give min(280, min(226.8,
			// 168)) = 168.
			if (itemCount > 0)
				rightH = Math.min(optDisabled * itemHeight, Math.min(preferredHeight * 0.35f, 3 * itemHeight));
		}

		// Items
		Table bottom = new Table(); bottom.top();
		bottom.defaults().growX().pad(0f).space(mobileLayout ? 2f : 0f);
        // Compact mode lays items out as a grid. Ids of 900000 and above are split off into a
        // separate grid on top, with a thin line below it.
        if (spec.compact && spec.items != null) {
            List<DialogItem> banners = new ArrayList<>();
            List<DialogItem> others = new ArrayList<>();
            for (DialogItem d : spec.items) {
                if (d.id >= 900000) banners.add(d); else others.add(d);
            }
            if (!banners.isEmpty()) {
                // Topo: grelha de botões para banners
                int bperRow = Math.min(banners.size(), 6);
                // At most 6 cells per row, each sized to 52% of its share; for example, 4 cells in
                // a 700-wide dialog are 700 / 4 * 0.52 = 91 wide.
                float ccw = preferredWidth / bperRow * 0.52f;
                Table bcells = new Table(); int bi = 0;
                for (DialogItem d : banners) {
                    Table c = createItemCell(d, baseRowH, ccw);
                    bcells.add(c).uniform().fill().expandX().pad(mobileLayout ? 2f : 3f);
                    bi++; if (bi % bperRow == 0) bcells.row();
                }
                bottom.add(bcells).growX().row();
                Image sep = new Image(new TextureRegionDrawable(new TextureRegion(whiteTexture)));
                sep.setColor(1f, 1f, 1f, 0.28f);
                bottom.add(sep).growX().height(2f).padTop(mobileLayout ? 4f : 6f).padBottom(mobileLayout ? 4f : 6f).row();
                // Abaixo: grade para os demais itens
                int perRow = spec.gridColumns;
                // The column count here is spec.gridColumns. Cells take 60% of the width share,
                // e.g. 700 / 5 * 0.6 = 84.
                float cellSize = preferredWidth / perRow * 0.6f;
                // The cells of the second grid are added to their own Table, which then goes into
                // bottom as a single row.
                Table cells = new Table(); int idx = 0;
                for (DialogItem d : others) {
                    Table cell = createItemCell(d, baseRowH, cellSize);
                    cells.add(cell).uniform().fill().expandX().pad(mobileLayout ? 2f : 3f);
                    // Starts a new row after every perRow cells; the check after the loop also
                    // ends a partial last row.
                    idx++; if (idx % perRow == 0) cells.row();
                }
                if (idx % perRow != 0) cells.row();
                bottom.add(cells).growX().row();
            } else {
                // Sem banners: grade com todos os itens directamente na tabela
                int perRow = spec.gridColumns;
                // Without top-grid cells the size is also capped at 72; for example, 700 / 4 * 0.6
                // = 105 becomes 72.
                float cellSize = Math.min(preferredWidth / perRow * 0.6f, 72f);
                int idx = 0;
                for (DialogItem d : spec.items) {
                    Table cell = createItemCell(d, baseRowH, cellSize);
                    bottom.add(cell).uniform().fill().expandX().pad(mobileLayout ? 3f : 5f);
                    idx++; if (idx % perRow == 0) bottom.row();
                }
                if (idx % perRow != 0) bottom.row();
            }
        } else if (spec.items != null) {
			// Extrai banners (id >= 900000) para grelha no topo
			List<DialogItem> bannersLR = new ArrayList<>();
			// Outside compact mode, ids of 900000 and above are pulled into a top grid only for
			// wide specs; otherwise they stay in the list as ordinary rows.
			if (spec.wide) for (DialogItem d : spec.items) if (d.id >= 900000) bannersLR.add(d);
			if (!bannersLR.isEmpty()) {
				// Up to 8 cells per row, each sized to 34% of its share; for example, 8 cells in a
				// 700-wide dialog give 29.75.
				int bperRow = Math.max(1, Math.min(bannersLR.size(), 8));
				float ccw = preferredWidth / bperRow * 0.34f;
				Table bcells = new Table(); int bi = 0;
				for (DialogItem d : bannersLR) {
					Table c = createItemCell(d, baseRowH, ccw);
					bcells.add(c).uniform().fill().expandX().pad(mobileLayout ? 2f : 3f);
					bi++; if (bi % bperRow == 0) bcells.row();
				}
				bottom.add(bcells).growX().row();
				Image sep = new Image(new TextureRegionDrawable(new TextureRegion(whiteTexture)));
				sep.setColor(1f, 1f, 1f, 0.28f);
				bottom.add(sep).growX().height(2f).padTop(mobileLayout ? 4f : 6f).padBottom(mobileLayout ? 4f : 6f).row();
			}
			for (DialogItem d : spec.items) {
				if (spec.wide && d.id >= 900000) continue; // já renderizado no topo
				if (d.type == TYPE_TOGGLE) {
					// Toggle rows are 3.5 base rows tall on desktop and 1.5 on mobile; the height
					// is passed to the row and also forced on its cell.
					float itRowH = mobileLayout ? baseRowH * 1.5f : baseRowH * 3.5f;
					bottom.add(createToggleRow(d, itRowH)).growX().height(itRowH).row();
				} else if (d.type == TYPE_SLIDER) {
					Table st = createSliderRow(d, baseRowH);
					// Slider rows only get a minimum height, so a taller slider can stretch them.
					float itRowH = mobileLayout ? baseRowH * 1.5f : baseRowH;
					bottom.add(st).growX().minHeight(itRowH).row();
				} else {
					// Rows with column labels are used whenever the spec has a column footer, so
					// each item's columns match the footer's.
					Table row = spec.footer != null ? createItemRowWithLabels(d, baseRowH, spec.hasLeftPanel, spec.hasRightPanel)
						: createItemRow(d, baseRowH);
					bottom.add(row).growX().minHeight(baseRowH).row();
				}
			}
		}
		// The list, grid or mixed content scrolls vertically inside this pane, which also gets the
		// stage scroll focus at the end of open.
		ScrollPane centerScroll = new ScrollPane(bottom, scrollStyle);
		centerScroll.setScrollingDisabled(true, false);
		centerScroll.setFadeScrollBars(false); centerScroll.setForceScroll(false, false); centerScroll.setFlickScroll(true); centerScroll.setCancelTouchFocus(false); centerScroll.setOverscroll(false, true);

		// ── Painel de subItens, mostrado quando um item tem várias opções ──
        subItems = new Table();
        // Option rows for one group are added here by populateDetail when an item with several
        // options is clicked.
        subItems.top();
        subItems.defaults().growX().space(0f).pad(0f);
        ScrollPane subScroll = new ScrollPane(subItems, scrollStyle);
        subScroll.setFadeScrollBars(false);
        subScroll.setScrollingDisabled(true, false); subScroll.setForceScroll(false, false); subScroll.setFlickScroll(true); subScroll.setCancelTouchFocus(false); subScroll.setOverscroll(false, true);

        gridPanel = new Table();
        gridPanel.top();
        gridPanel.defaults().growX().space(0f).pad(0f);
        gridPanel.add(subScroll).grow().row();   // subItens no topo do pane
        gridPanel.setVisible(false);            // começa oculto; showDetail() revela

        // Itens e gridPanel empilhados na MESMA célula: a visibilidade alterna.
        itemsPanel = new Table();
        itemsPanel.add(centerScroll).grow();
        pagesStack = new Stack(); pagesStack.add(itemsPanel); pagesStack.add(gridPanel);
        // — Rodapé (mensagem, opções, botões)
		footerPanel = null;
		// The bottom footer is built unless footerOnly already placed the disabled options. It
		// stacks the message, the right-hand choices, the disabled options and the buttons, in
		// that order.
		boolean anyFooter = !footerOnly && (msgH > 0 || !right.isEmpty() || optDisabled > 0
			|| (spec.buttons != null));
		if (anyFooter) {
			Table fp = new Table(); fp.top();
			fp.defaults().growX().space(0f).pad(0f);
			if (msgH > 0) {
				Table msg = createSplitRow(spec.message, msgH);
				fp.add(msg).growX().height(msgH).row();
			}
			if (!right.isEmpty()) {
				Table r = new Table(); r.top();
				r.defaults().growX().pad(0f).space(0f);
				for (DialogChoice c : right) { r.add(createWrappedRow(c.text, c.type, iconSize)).growX().row(); }
				ScrollPane r2 = new ScrollPane(r, scrollStyle);
				r2.setFadeScrollBars(false); r2.setScrollingDisabled(true, false); r2.setForceScroll(false, false); r2.setFlickScroll(true); r2.setCancelTouchFocus(false); r2.setOverscroll(false, true);
				// Right-hand choices get max(iconSize, min(35% of the height, 4 rows)); for
				// example, max(40, min(226.8, 224)) = 224.
				float h = Math.max(iconSize, Math.min(preferredHeight * 0.35f, 4 * itemHeight));
				fp.add(r2).growX().height(h).row();
			}
            if (optDisabled > 0) {
                Table o = new Table(); o.top();
                o.defaults().growX().pad(0f).space(mobileLayout ? 2f : 0f);
                for (OptionButton ob : spec.options) { if (ob.enabled) continue; o.add(createOptionRow(ob, iconSize)).growX().height(itemHeight).row(); }
                ScrollPane p = new ScrollPane(o, scrollStyle);
                p.setScrollingDisabled(true, false); p.setFadeScrollBars(false); p.setForceScroll(false, false); p.setFlickScroll(true); p.setCancelTouchFocus(false); p.setOverscroll(false, true);
				// Same cap as the footerOnly pane: the rows needed, but no more than 3 rows or 35%
				// of the height.
				float h = Math.min(optDisabled * itemHeight, Math.min(preferredHeight * 0.35f, 3 * itemHeight));
				fp.add(p).growX().height(h).row();
			}
			if (spec.buttons != null) {
				Table brow = createButtonRow(spec.buttons, iconSize);
				fp.add(brow).growX().row();
			}
            footerPanel = fp;
        }

		// Layout: header + rodapé de colunas + input + leftPane + rightPane + subtítulo + pagesStack + rodapé
		dialogTable = dialog;
		dialog.add(header).growX().height(nbHeight).row();
		if (footer != null)
			dialog.add(footer).growX().height(footerH).row();
		if (input != null) {
			// Input multilinha: altura de 40% do diálogo.
			boolean twoBtn = spec.buttons.textInput && !spec.buttons.passwordMode;
			if (twoBtn) dialog.add(input).growX().height(preferredHeight * 0.4f).row();
			else        dialog.add(input).growX().row(); }

		// leftPane/rightPane: altura fixa quando há itens; senão ocupam o espaço restante.
		if (leftPane != null) {
			if (leftH != null) dialog.add(leftPane).growX().height(leftH).row();
			else dialog.add(leftPane).grow().row();
		}
		if (rightPane != null) {
			if (rightH != null) dialog.add(rightPane).growX().height(rightH).row();
			else dialog.add(rightPane).grow().row();
		}
        // Título central — sobre o pagesStack
        if (spec.subtitle != null && !spec.subtitle.isEmpty()) {
            Table subTitle = createTitle(spec.subtitle, spec.subtitleType);
            dialog.add(subTitle).grow().row();
        }
        // pagesStack is added only when there are items, so the detail panel is on screen only in
        // dialogs that list items.
        if (itemCount > 0) dialog.add(pagesStack).grow().row();
        if (footerPanel != null) dialog.add(footerPanel).growX().row();

		// Calcular tamanho e atualizar layout (pack mede com estilos reais aplicados)
		dialog.pack();
		// pack measures the preferred size with the real styles applied; that size is used only to
		// shrink small prompts below.
		float pw = dialog.getPrefWidth();
		float ph = dialog.getPrefHeight();

		// Só "compacta" se não houver itens/categorias para listar.
		boolean compact = (spec.buttons != null && !spec.buttons.hasInput)
			&& left.isEmpty() && right.isEmpty() && msgH == 0 && optDisabled == 0 && itemCount == 0;
		// A small prompt is either buttons without input and nothing to list, or a subtitle with
		// no choices, items or disabled options.
		boolean labelOnly = (spec.subtitle != null && !spec.subtitle.isEmpty()) && left.isEmpty() && right.isEmpty() && itemCount == 0 && optDisabled == 0;
		boolean smallPrompt = compact || labelOnly;
		float minW = mobileLayout ? sw * 0.9f : 320f;
		float minH = mobileLayout ? 300f : 180f;

		// Compactar apenas para prompt-only (sem itens/categorias).
		float finalW = smallPrompt ? Math.min(preferredWidth, Math.max(minW, pw)) : preferredWidth;
		// Small prompts take their packed size clamped between the minimum and the preferred size,
		// so a 250x120 desktop prompt in a 700x648 frame becomes 320x180. All other dialogs use
		// the preferred size.
		float finalH = smallPrompt ? Math.min(preferredHeight, Math.max(minH, ph)) : preferredHeight;


		dialog.setSize(finalW, finalH);
		dialog.invalidateHierarchy();
		dialog.validate(); // força actualização de todos os widgets filhos antes da animação

		// — Animar entrada: desliza da direita para o centro
		float finalX = (sw - finalW) * 0.5f;
		// The final position centers the dialog; it starts at x = stage width and moves in, so a
		// 700-wide dialog on a 1280-wide stage ends at x 290.
		float finalY = (sh - finalH) * 0.5f;
		dialog.setPosition(sw, finalY); // começa fora do ecrã (direita)
		SoundManager.playSound(1);
		dialog.addAction(Actions.moveTo(finalX, finalY, 0.18f, Interpolation.smooth));

		dialogTable = dialog;
		closing = false;
		if (spec.buttons != null && inputField != null) stage.setKeyboardFocus(inputField);
		else stage.setKeyboardFocus(overlayGroup);
		// Mouse wheel input goes to the center items pane.
		stage.setScrollFocus(centerScroll);

        // Tecla voltar: dispara onDismiss ou Cancelar e fecha.
        final boolean hasCancel = spec.buttons != null && spec.buttons.cancelText != null;
        // Back key: onDismiss wins and becomes the close callback; otherwise a cancel button runs
        // its onCancel and then closes. With neither, the key is consumed and the dialog stays
        // open.
        bindBackKey(stage, overlayGroup, () -> {
            if (spec.onDismiss != null) { close(spec.onDismiss); return; }
            if (hasCancel) {
                if (spec.buttons.onCancel != null) spec.buttons.onCancel.run();
                close(null);
            }
            // Sem botão de cancelar: apenas consome a tecla.
        });
	}

	/**
	 * Subtitle box styled by type with marked-up text; the outer Table centers it and lets it grow
	 * horizontally.
	 */
	private static Table createTitle(String text, int type) {
		float pad = mobileLayout ? 15f : 10f, sideH = mobileLayout ? 15f : 12f;
		Table t = new Table();
		styleTable(t, type, false);
		t.pad(pad, sideH, pad, sideH);
		// A null text becomes empty; markup is allowed, so the subtitle can wrap and carry icons.
		t.add(buildText(text != null ? text : "", Align.center, true)).expand().fill().center();
		// Table exterior centraliza o painel de título horizontalmente.
		Table outer = new Table();
		outer.add(t).expand().center().growX();
		return outer;
	}

    // === Componentes auxiliares ===

    /** Cria botão de texto clicável (Ok/Cancel). */
    private static TextButton createButton(String label, Runnable onClick) {
        // Each button gets its own style, so its font is chosen for its label text; the pressed
        // look falls back to the idle patch when there is no active patch.
        TextButtonStyle st = new TextButtonStyle();
        BitmapFont f = Assets.getFontForText(label != null ? label : "");
        st.font = f;
        st.up   = new NinePatchDrawable(Assets.defaultButtonIdle);
        st.down = new NinePatchDrawable(Assets.defaultButtonActive != null
            ? Assets.defaultButtonActive : Assets.defaultButtonIdle);
        st.over = st.up;
        TextButton b = new TextButton(label != null ? label : "", st);
        // Mobile buttons get the larger font scale and padding; desktop buttons keep the default
        // scale.
        if (mobileLayout) { b.getLabel().setFontScale(fontScale); b.pad(12f, 20f, 12f, 20f);
        } else { b.pad(6f, 14f, 6f, 14f); }
        b.getLabel().setAlignment(Align.center); b.getLabel().setWrap(false);
        b.addListener(new RunnableClickListener(onClick));
        return b;
    }

    /**
     * Cancel sits on the left, an expanding gap in the middle and confirm on the right; an empty
     * cell stands in for a missing cancel, so confirm stays right-aligned.
     */
    private static Table createButtonRow(DialogButtons b, float itemHeight) {
        Table t = new Table(); t.pad(mobileLayout ? 12f : 10f);
        // The button height is 80% of the given height, with a floor of 55 on mobile or 38 on
        // desktop; for example, 40 * 0.8 = 32 becomes 38.
        float btnH  = Math.max(itemHeight * 0.8f, mobileLayout ? 55f : 38f);
        float minW  = mobileLayout ? 120f : 100f;
        float gap   = mobileLayout ? 10f : 10f;
        // Each button runs its callback first and then closes the dialog without an after
        // callback.
        if (b.cancelText != null) { t.add(createButton(b.cancelText, () -> { if (b.onCancel != null) b.onCancel.run(); close(null); })).left().height(btnH).minWidth(minW).padRight(gap); }
        else                        { t.add().left().height(btnH).minWidth(minW).padRight(gap); }
        t.add().expandX().fillX().height(btnH);
        // The confirm label defaults to "Ok" when the spec gives none.
        t.add(createButton(b.confirmText != null ? b.confirmText : "Ok", () -> { if (b.onConfirm != null) b.onConfirm.run(); close(null); })).right().height(btnH).minWidth(minW);
        return t;
    }

	/** Cria a linha de entrada de texto (menu input). */
	private static Table createInputRow(DialogSpec spec, float itemHeight) {
		float padV = mobileLayout ? 12f : 6f, padH = mobileLayout ? sidePadding : 8f;
		Table row = new Table();
		styleTable(row, TYPE_NORMAL, false);
		row.pad(padV, padH, padV, padH);

		// The label is built without wrap and ignores touches, so taps reach the field.
		Actor label = buildText(spec.buttons.inputLabel != null ? spec.buttons.inputLabel : "", Align.left, false);
		label.setTouchable(Touchable.disabled);

		TextFieldStyle tfs = new TextFieldStyle();
		tfs.font = Assets.getFontForText(spec.buttons.initialText != null ? spec.buttons.initialText : "");
		tfs.fontColor = Color.WHITE;
		tfs.background = new NinePatchDrawable(Assets.listItemIdle);
		// Without a blank drawable, the cursor uses the shared white texture through
		// regionOf(null).
		tfs.cursor = Assets.blankDrawable != null ? Assets.blankDrawable : new TextureRegionDrawable(regionOf(null));
		// Selected text is drawn with the same patch as the field background.
		tfs.selection = tfs.background;

		// Multilinha quando textInput e sem modo senha.
		boolean useMultiline = spec.buttons.textInput && !spec.buttons.passwordMode;

		// passwordMode decides both single-line versus multiline and password mode. A textInput
		// dialog without it gets a TextArea with no masking.
		String initialText = spec.buttons.initialText != null ? spec.buttons.initialText : "";
		TextField input = useMultiline ? new TextArea(initialText, tfs) : new TextField(initialText, tfs);
		// The mask character is set first: a prefilled text is masked with it, not with the default.
		input.setPasswordCharacter('*');
		input.setPasswordMode(spec.buttons.passwordMode);
		// A maxLength of 0 or less leaves the length unlimited.
		if (spec.buttons.maxLength > 0) input.setMaxLength(spec.buttons.maxLength);

		// Single-line fields get InputEnterListener and multiline areas get ConfirmKeyListener;
		// both receive the spec.
		if (!useMultiline) {
			input.addListener(new InputEnterListener(spec));
		} else {
			input.addListener(new ConfirmKeyListener(spec));
			// Ajusta altura inicial (rows visiveis) da area de texto.
			if (input instanceof TextArea) ((TextArea) input).setPrefRows(6f);
		}
		// Stored so getInputText can read the current value after the dialog closes the row.
		inputField = input;

		row.add(label).left().padRight(6f);
		// The field takes the remaining width and at least 90% of the row height.
		row.add(input).grow().minHeight(itemHeight * 0.9f);
		row.pack();
		return row;
	}

	/** Linha de mensagem (multi-linha com \n), com marcadores de cor e icones. */
	private static Table createMessageRow(String text, int type) {
		// The row ignores touches, so a drag anywhere on it scrolls the left pane; the text is
		// built with markup and wrap.
		float padV = mobileLayout ? 12f : 8f, padH = mobileLayout ? sidePadding : 8f;
		Table row = new Table();
		styleTable(row, type, false);
		row.setTouchable(Touchable.disabled);
		row.pad(padV, padH, padV, padH);

		row.add(buildText(text != null ? text : "", Align.left, true))
			.growX().left().top();
		return row;
	}

    /** Wrap text na coluna usando HorizontalGroup.wrap para word-wrap automático. */
    private static Table createWrappedRow(String text, int type, float itemHeight) {
        float padV = mobileLayout ? 12f : 8f, padH = mobileLayout ? sidePadding : 8f;
        Table row = new Table(); styleTable(row, type, false);
        row.setTouchable(Touchable.disabled); row.pad(padV, padH, padV, padH);
        // Same layout as createMessageRow, but the row is packed before it is returned.
        row.add(buildText(text != null ? text : "", Align.left, true))
            .expandX().fillX().left().top();
        row.pack();
        return row;
    }

    /**
     * A null text becomes empty; the text is built without wrap.
     */
    private static Actor createLabelActor(String text, int align) { String t = text == null ? "" : text; return buildText(t, align, false); }

	/** Linha única; o separador 0x01 divide o texto em parte esquerda e parte direita. */
	private static Table createSplitRow(String text, float itemHeight) {
		// The row always uses the listbox header patch as its background.
		Table row = new Table();
        row.setBackground(new NinePatchDrawable(Assets.listboxHeaderBackdrop));
        float padV = mobileLayout ? 10f : 4f;
        float padH = mobileLayout ? sidePadding : 8f;
        row.pad(padV, padH, padV, padH);
        String safe = text == null ? "" : text;
		// The part before the first 0x01 is left-aligned and the rest right-aligned; for example,
		// "Gold" 0x01 "120" puts "Gold" on the left and "120" on the right. Without 0x01 the whole
		// text is centered.
		int idx = safe.indexOf('\001');
		if (idx >= 0) {
			String lbl = safe.substring(0, idx);
			String addr = safe.substring(idx + 1);
			Actor lblA = buildText(lbl, Align.left, false);
			Actor addrA = buildText(addr, Align.right, false);
			row.add(lblA).left().expandX();
			row.add(addrA).right();
		} else { Actor full = buildText(safe, Align.center, false); row.add(full).expandX().fillX().center(); }
		// This sets only the actor's own height; open also fixes the cell height to the same
		// value.
		row.setHeight(itemHeight);
		return row;
	}

	// === Ações globais ===
	public static void close(Runnable after) {
		// Does nothing when no dialog is shown or one is already closing, so repeated calls do not
		// stack animations or callbacks.
		if (overlayGroup == null || closing) return;
		closing = true;
		SoundManager.playSound(2);
		// Fechar: diálogo sobe para fora do ecrã enquanto o scrim desvanece
		float sh = stage != null ? stage.getHeight() : Gdx.graphics.getHeight();
		// Moves the dialog up to y = stage height, just past the top edge, over 0.2 s.
		if (dialogTable != null)
			dialogTable.addAction(Actions.moveTo(dialogTable.getX(), sh, 0.20f, Interpolation.smooth));
		fadeOutAndRun(after);
	}

	public static void slideOut(Runnable after) {
		// Same guards and timing as close, but the dialog moves to x = -width, just past the left
		// edge.
		if (overlayGroup == null || closing) return;
		closing = true;
		SoundManager.playSound(2);
		// Slide para a esquerda até fora do ecrã
		if (dialogTable != null)
			dialogTable.addAction(Actions.moveTo(-dialogTable.getWidth(), dialogTable.getY(), 0.20f, Interpolation.smooth));
		fadeOutAndRun(after);
	}

	private static void fadeOutAndRun(Runnable after) {
		// The scrim fades over 0.2 s while the overlay waits the same delay before running the
		// callback and reset.
		float fadeDur = 0.20f;
		if (scrim != null) {
			Color c = scrim.getColor();
			scrim.addAction(Actions.color(new Color(c.r, c.g, c.b, 0f), fadeDur, Interpolation.smooth));
		}
		if (overlayGroup != null) {
			// The group is kept so the delayed action can tell whether it still belongs to the
			// dialog on screen.
			final Group closingGroup = overlayGroup;
			overlayGroup.addAction(Actions.sequence(
				Actions.delay(fadeDur),
				Actions.run(() -> {
					// reset() runs in finally, so a failing callback is logged and still tears the
					// overlay down; a dialog the callback opened (its open() already reset this one)
					// is left up.
					try { if (after != null) after.run(); } catch (Throwable t) {
						Gdx.app.error(LOG_TAG, "menu close callback failed", t);
					} finally { if (overlayGroup == closingGroup) reset(); }
				})
			));
		}
	}

	/** Dispose manual caso o menu seja removido de forma abrupta. */
	public static void reset() {
		// Running animations are cleared first, so no pending move or fade keeps acting on the
		// removed actors.
		if (scrim != null) scrim.clearActions();
		if (dialogTable != null) dialogTable.clearActions();
		if (overlayGroup != null) overlayGroup.remove();
		// Resets the metrics to the desktop defaults; activeSpec, stage, subItems, the panels and
		// selectedIndex are not cleared here.
		inputField = null; overlayGroup = null; dialogTable = null; scrim = null; menuButton = null; closing = false; mobileLayout = false; fontScale = 1f; sidePadding = 8f;
		// Libera texturas owned.
		if (!ownedTextures.isEmpty()) {
			// Disposes each texture registered for this dialog, ignoring dispose errors, then
			// empties the list; the white, dim and knob textures are shared and survive.
			for (Texture texture : ownedTextures) {
				try { if (texture != null) texture.dispose(); } catch (Throwable ignored) {}
			}
			ownedTextures.clear();
		}
		// Keyboard focus returns to the stage root and scroll focus is cleared, so the removed
		// dialog's listeners and panes stop receiving input.
		if (stage != null) { stage.setKeyboardFocus(stage.getRoot()); stage.setScrollFocus(null); }
	}

    // === Detail system (painel gridPanel) ===
    private static void showDetail(int groupId) {
        // Mostra as opções do grupo e esconde lista e rodapés.
        populateDetail(groupId);
        // The options are filled in before the panel becomes visible, and the hierarchy is
        // invalidated last so the dialog lays out the swapped panel.
        if (itemsPanel != null) itemsPanel.setVisible(false);     // lista
        if (gridPanel != null) gridPanel.setVisible(true);       // opções do grupo
        if (footerBar != null) footerBar.setVisible(false);        // rodapé principal
        if (footerPanel != null) footerPanel.setVisible(false);   // rodapé inferior
        // The back button is managed here only when onClose is null; with onClose it stays visible
        // the whole time.
        if (menuButton != null && activeSpec != null && activeSpec.onClose == null) menuButton.setVisible(true); // botão voltar
        if (dialogTable != null) dialogTable.invalidateHierarchy();
    }

    /** Restaura lista + rodapés e esconde o painel de opções. Mantém Dialog aberto. */
    static void showMain() {
        // Returns to the item list and both footers, leaving the dialog open.
        if (itemsPanel != null) itemsPanel.setVisible(true);
        if (gridPanel != null) gridPanel.setVisible(false);
        if (footerBar != null) footerBar.setVisible(true);
        if (footerPanel != null) footerPanel.setVisible(true);
        // -1 marks that no group is selected.
        selectedIndex = -1;
        if (menuButton != null && activeSpec != null && activeSpec.onClose == null)
            menuButton.setVisible(false); // botão voltar
        if (dialogTable != null) dialogTable.invalidateHierarchy();
    }

    private static void populateDetail(int groupId) {
        // Does nothing before the first open, when neither the panel nor a spec exists.
        if (subItems == null || activeSpec == null) return;
        // The clicked id is recorded as selectedIndex, and the old rows are removed before new
        // ones are added.
        selectedIndex = groupId; subItems.clearChildren();
        // In sharedOptions mode every enabled option is listed, whatever group was clicked.
        if (activeSpec.sharedOptions) {
            // empilha todas as opções habilitadas
            for (OptionButton o : activeSpec.options) {
                // Disabled options never appear in the detail panel; each row is itemHeight tall.
                if (!o.enabled) continue;
                Table row = createOptionRow(o, iconSize);
                subItems.add(row).growX().height(itemHeight).row();
            }
        } else {
            for (OptionButton o : activeSpec.options) {
                // Example: options in groups 3, 3 and 5, all enabled, give two rows for group 3.
                if (!o.enabled || o.groupId != groupId) continue;
                Table row = createOptionRow(o, iconSize);
                subItems.add(row).growX().height(itemHeight).row();
            }
        }
        subItems.invalidateHierarchy();
    }

    static void hideDetail() {
		selectedIndex = -1;
		if (footerPanel != null) footerPanel.setVisible(true);
		if (detailPanel != null) detailPanel.setVisible(false);
	}

	/**
	 * The item id of the group last opened or of the single option last run; -1 after showMain or
	 * hideDetail.
	 */
	public static int getSelectedIndex() { return selectedIndex; }

    /** Célula de grelha: icone em Container fixo + titulo + textos extra. Clique: opção única executa, várias abrem o detail. */
    private static Table createItemCell(DialogItem d, float itemHeight, float cellSize) {
        // Each cell stacks its icon (or an empty square of the same size), then the title, then
        // optional center and right texts.
        Table cell = new Table(); cell.top();
        // Cells with an id of 900000 or above and the disabled type get normal styling without the
        // dimmed alpha, plus a translucent gold tint; their click is still ignored, because the
        // type stays disabled.
        boolean header = d.id >= 900000 && d.type == TYPE_DISABLED;
        styleTable(cell, header ? TYPE_NORMAL : d.type, header);
        if (header) {
            cell.setBackground(new TextureRegionDrawable(new TextureRegion(whiteTexture)).tint(new Color(1f, 0.8f, 0.12f, 0.6f)));
        }
        cell.setTouchable(Touchable.enabled);
        cell.pad(mobileLayout ? 4f : 6f);
        // An avatar takes precedence over the icon type, index and region.
        Image img = d.avatar != null ? renderAvatar(d.avatar) : resolveIcon(d.iconType, d.iconId, d.iconRegion);
        if (img != null) {
            img.setScaling(Scaling.fit); img.setTouchable(Touchable.disabled);
            if (d.title != null && d.title.startsWith("???")) img.setColor(Color.BLACK);
            Container<Image> hold = new Container<>(img);
            // Container fixo + fill -> fit encaixa dentro.
            hold.size(cellSize, cellSize); hold.fill();
            // The holder and its cell share the same fixed square, so Scaling.fit keeps the icon's
            // aspect ratio inside it.
            cell.add(hold).size(cellSize, cellSize).center().row();
        } else {
            // Without an icon, an empty cell of the same size keeps the grid cells aligned.
            cell.add().size(cellSize, cellSize).row();
        }
        Actor title = buildText(d.title != null ? d.title : "", Align.center, true);
        // Plain titles shrink to 72% of the font scale; marked-up titles keep the full scale.
        if (title instanceof Label) ((Label) title).setFontScale(fontScale * 0.72f);
        cell.add(title).growX().center().padTop(3f).row();
        if (d.centerText != null && !d.centerText.isEmpty()) cell.add(buildText(d.centerText, Align.center, false)).growX().center().padTop(1f).row();
        if (d.rightText != null && !d.rightText.isEmpty()) cell.add(buildText(d.rightText, Align.center, false)).growX().center().padTop(1f).row();

        // Click rule shared with the row builders. Disabled items ignore the click. With no
        // enabled options for this id, the item's onClick runs and closes the dialog if
        // closeOnClick is set. With exactly one, that option runs and the id is recorded. With two
        // or more, the detail panel opens; for example, three enabled options in group 7 on item
        // 7.
        cell.addListener(new DragAwareClickListener(() -> {
            if (d.type == TYPE_DISABLED) return;
            int enabled = countEnabledFor(activeSpec != null ? activeSpec.options : null, d.id);
            if (enabled <= 0) { if (d.onClick != null) { d.onClick.run(); if (d.closeOnClick) close(null); } return; }
            if (enabled == 1) {
                OptionButton o = findSingleOption(activeSpec.options, d.id);
                selectedIndex = d.id;
                if (o != null && o.action != null) o.action.run();
                if (o != null && o.closeOnClick) close(null);
                return;
            }
            showDetail(d.id);
        }, cell, d.type, Math.max(10f, itemHeight * 0.25f)));
        cell.pack();
        return cell;
    }

	/** Linha de item com icone + texto. padLeft zerado quando ha icone. Clica: single=direto, multi=abre detail. */
	private static Table createItemRow(DialogItem d, float itemHeight) {
		// Mobile rows get no side padding of their own; the icon and label add theirs instead.
		float padV = mobileLayout ? 2f : 8f, padH = mobileLayout ? 0f : 8f;
		Table row = new Table();
		styleTable(row, d.type, false);
		row.setTouchable(Touchable.enabled);
		row.pad(padV, padH, padV, padH);

		Image iconImg = d.avatar != null ? renderAvatar(d.avatar) : resolveIcon(d.iconType, d.iconId, d.iconRegion);
		boolean hasIcon = iconImg != null;
		// The icon size is the larger of the base height and the host's player height; type 8
		// status icons use half of it.
		float sz = minRowHeight(itemHeight);
		if (hasIcon && d.iconType != null && d.iconType == 8) sz *= 0.5f; // icones de tipo 8: metade do tamanho
		// A row with an icon is never shorter than the icon: base 40 with a player height of 64
		// gives 64, while a type 8 icon (32) leaves 40.
		float rowH = hasIcon ? Math.max(itemHeight, sz) : itemHeight;
		if (hasIcon) addIcon(row, iconImg, sz);

		Actor lbl = buildText(d.title != null ? d.title : "", Align.left, true);
		float rp = mobileLayout ? sidePadding : 8f;
		// With an icon, the label starts right after it, since addIcon already pads 10 px on its
		// right.
		row.add(lbl).expandX().fillX().left().minHeight(rowH).padRight(rp).padLeft(hasIcon ? 0f : rp);

		// Same click rule as createItemCell: no options runs onClick, one option runs directly,
		// several open the detail panel.
		row.addListener(new DragAwareClickListener(() -> {
			if (d.type == TYPE_DISABLED) return;
			int enabled = countEnabledFor(activeSpec != null ? activeSpec.options : null, d.id);
			if (enabled <= 0) { if (d.onClick != null) { d.onClick.run(); if (d.closeOnClick) close(null); } return; }
			if (enabled == 1) {
				OptionButton o = findSingleOption(activeSpec.options, d.id);
				selectedIndex = d.id;
				if (o != null && o.action != null) o.action.run();
				if (o != null && o.closeOnClick) close(null);
				return;
			}
			showDetail(d.id);
		}, row, d.type, Math.max(10f, itemHeight * 0.25f)));

		row.pack();
		return row;
	}

    // Linha de item com colunas: title=esquerda, centerText=centro, rightText=direita. Clica: single=direto, multi=abre detail.
    private static Table createItemRowWithLabels(DialogItem d, float itemHeight, boolean hasLeft, boolean hasRight) {
        float padV = mobileLayout ? 2f : 8f, padH = mobileLayout ? 0f : 8f;
        Table row = new Table();
        styleTable(row, d.type, false);
        row.setTouchable(Touchable.enabled);
        row.pad(padV, padH, padV, padH);

        Image iconImg = d.avatar != null ? renderAvatar(d.avatar) : resolveIcon(d.iconType, d.iconId, d.iconRegion);
        boolean hasIcon = iconImg != null;
        float sz = minRowHeight(itemHeight);
        if (hasIcon && d.iconType != null && d.iconType == 8) sz *= 0.5f; // icones de tipo 8: metade do tamanho
        float rowH = hasIcon ? Math.max(itemHeight, sz) : itemHeight;
        if (hasIcon) addIcon(row, iconImg, sz);

        Actor leftLabel = buildText(d.title != null ? d.title : "", Align.left, true);
        Actor centerLabel = hasLeft ? buildText(d.centerText != null ? d.centerText : "", Align.center, false) : null;
        Actor rightLabel = hasRight ? buildText(d.rightText != null ? d.rightText : "", Align.right, false) : null;

        // Desktop columns get no side padding of their own. Mobile pads both sides, except the
        // left when an icon already sits there.
        float rp = mobileLayout ? sidePadding : 0f;

        Table sectionTable = new Table();
        // The section ignores touches, so clicks on any column reach the row listener.
        sectionTable.setTouchable(Touchable.disabled);
        if (mobileLayout) { sectionTable.padLeft(hasIcon ? 0f : rp).padRight(rp); }
        // Same column choice as the column footer in open, so each label sits under its header.
        if (hasLeft && hasRight) {
            sectionTable.add(leftLabel).left().expandX().fillX();
            sectionTable.add(centerLabel).center().expandX().fillX();
            sectionTable.add(rightLabel).right().expandX().fillX();
        } else if (!hasLeft && hasRight) {
            sectionTable.add(leftLabel).left().expandX().fillX();
            sectionTable.add(rightLabel).right().expandX().fillX();
        } else if (hasLeft) {
            sectionTable.add(leftLabel).left().expandX().fillX();
            sectionTable.add(centerLabel).center().expandX().fillX();
        } else {
            sectionTable.add(leftLabel).left().expandX().fillX();
        }
        row.add(sectionTable).expand().fill().minHeight(rowH);

        // Same click rule as createItemCell and createItemRow.
        row.addListener(new DragAwareClickListener(() -> {
            if (d.type == TYPE_DISABLED) return;
            int enabled = countEnabledFor(activeSpec != null ? activeSpec.options : null, d.id);
            if (enabled <= 0) { if (d.onClick != null) { d.onClick.run(); if (d.closeOnClick) close(null); } return; }
            if (enabled == 1) {
                OptionButton o = findSingleOption(activeSpec.options, d.id);
                selectedIndex = d.id;
                if (o != null && o.action != null) o.action.run();
                if (o != null && o.closeOnClick) close(null);
                return;
            }
            showDetail(d.id);
        }, row, d.type, Math.max(10f, itemHeight * 0.25f)));

        row.pack();
        return row;
    }

    /** Linha de toggle: label à esquerda + checkbox à direita; o clique em qualquer lugar da linha alterna. */
    private static Table createToggleRow(DialogItem d, float itemHeight) {
        float pad = mobileLayout ? sidePadding : 8f;
        Table row = new Table(); styleTable(row, TYPE_NORMAL, false);
        row.setTouchable(Touchable.enabled); row.pad(0, pad, 0, pad);
        Actor lbl = buildText(d.title != null ? d.title : "", Align.left, true);
        if (lbl instanceof Label && mobileLayout) ((Label) lbl).setFontScale(fontScale * 1.2f);
        row.add(lbl).expandX().fillX().left().padRight(10f);
        // The drawables' minimum size is 1.5 by 0.9 of the row height, but the cell is a square of
        // cbSize, and Scaling.fit fits the image inside it.
        float cbSize = itemHeight * 0.9f;
        float imgW = itemHeight * 1.5f;
        TextureRegionDrawable up = new TextureRegionDrawable(new TextureRegion(Assets.checkboxIdle));
        TextureRegionDrawable checked = new TextureRegionDrawable(new TextureRegion(Assets.checkboxActive));
        up.setMinSize(imgW, cbSize); checked.setMinSize(imgW, cbSize);
        ImageButton.ImageButtonStyle cbStyle = new ImageButton.ImageButtonStyle();
        cbStyle.imageUp = up; cbStyle.imageChecked = checked;
        ImageButton cb = new ImageButton(cbStyle);
        // The initial state comes from the item; ToggleRowListener receives both the button and
        // the item to keep them in step.
        cb.setChecked(d.checked);
        cb.getImage().setScaling(Scaling.fit);
        cb.getImageCell().grow();
        // addListener fica na ROW (clique em qualquer lugar da linha alterna).
        cb.setTouchable(Touchable.disabled);
        row.add(cb).size(cbSize, cbSize).right();
        // The button itself ignores touches, so this listener on the row handles every click.
        row.addListener(new ToggleRowListener(cb, d));
        row.pack();
        return row;
    }



        // Linha com slider: label à esquerda, slider ao centro e percentagem à direita.
    private static Table createSliderRow(DialogItem d, float itemHeight) {
        // Mobile rows get more vertical padding, a wider slider and a larger knob.
        float padV = mobileLayout ? 15f : 8f, padH = mobileLayout ? sidePadding : 8f;
        Table row = new Table(); styleTable(row, TYPE_NORMAL, false);
        row.pad(padV, padH, padV, padH);

        // label left - font ajustado mobile
        Actor lbl = buildText(d.title != null ? d.title : "", Align.left, false);
        if (lbl instanceof Label && mobileLayout) ((Label) lbl).setFontScale(fontScale * 1.1f);
        row.add(lbl).expandX().fillX().left().padRight(10f);

        // slider: fundo e knob em NinePatch
        NinePatchDrawable bgPatch = new NinePatchDrawable(Assets.listboxHeaderBackdrop != null ? Assets.listboxHeaderBackdrop : Assets.listItemIdle);
        // The track falls back to the list item patch when the listbox header patch is missing,
        // and the knob does the same when the button patch is missing.
        bgPatch.setMinHeight(mobileLayout ? 18f : 10f);
        NinePatchDrawable knobDraw = new NinePatchDrawable(Assets.defaultButtonIdle != null ? Assets.defaultButtonIdle : Assets.listItemIdle);
        float knobSize = mobileLayout ? 50f : 20f; knobDraw.setMinWidth(knobSize); knobDraw.setMinHeight(knobSize);
        SliderStyle sliderSt = new SliderStyle(bgPatch, knobDraw);
        // The range and step come from the item; Slider.setValue clamps the initial value into
        // min..max.
        Slider slider = new Slider(d.min, d.max, d.step, false, sliderSt);

        // Valor inicial vindo do fornecedor do item (0 se ausente ou em erro)
        float initPct = 0;
        try { if (d.valueSupplier != null) initPct = d.valueSupplier.get().floatValue(); } catch (Throwable ignored) {}
        // The supplier's value is set before the listeners are added, so this first value reaches
        // neither of them.
        slider.setValue(initPct);

        float sliderW = mobileLayout ? 250f : 120f;
        float sliderH = mobileLayout ? 60f : 32f;
        row.add(slider).width(sliderW).height(sliderH).padRight(12f);

        // label de percentagem
        Label pctLbl = UiUtils.createLabel(Math.round(slider.getValue() * 100) + "%",
            Color.WHITE, false, Align.right);
        // The percentage shows the value times 100, rounded, so 0.35 shows "35%"; on mobile the
        // label is also enlarged.
        if (mobileLayout) pctLbl.setFontScale(fontScale * 1.1f);
        row.add(pctLbl).minWidth(50f).right();



        // listener: actualiza a percentagem no rótulo
        slider.addListener(new PercentSliderListener(slider, pctLbl, d));

        // listener de libertação do slider
        slider.addListener(new SliderReleaseListener(d));

        row.pack();
        return row;
    }

    /** Linha de opção: texto centrado em caixa. Clique: callback + close() se pedido. */
	private static Table createOptionRow(OptionButton o, float itemHeight) {
		// Option rows share the item rows' padding but show only centered text.
		float padV = mobileLayout ? 2f : 8f, padH = mobileLayout ? 0f : 8f;
		Table row = new Table();
		styleTable(row, TYPE_NORMAL, false);
		row.setTouchable(Touchable.enabled);
		row.pad(padV, padH, padV, padH);

		// Markup is allowed, so option labels can carry colors and icons and can wrap.
		Actor lbl = buildText(o.label != null ? o.label : "", Align.center, true);
		row.add(lbl).expandX().fillX().center().minHeight(itemHeight);
        float tol = Math.max(10f, itemHeight * 0.25f);
		// There is no enabled check here: the caller decides which options get a row. The action
		// runs first, then the dialog closes if closeOnClick is set.
		row.addListener(new DragAwareClickListener(() -> {
			if (o.action != null) o.action.run();
			if (o.closeOnClick) close(null);
		}, row, TYPE_NORMAL, tol));
		row.pack();
		return row;
	}

    /** Fundo da linha: ninepatch destacado para o tipo 1, activo quando pedido, listItemIdle por omissão. */
    private static NinePatchDrawable backgroundFor(int type, boolean ativo) {
        // Highlighted rows fall back to their idle patch when not active or when the active patch
        // is missing; every other case, including any exception while building a patch, ends at
        // listItemIdle.
        try {
            if (type == TYPE_HIGHLIGHTED) {
                if (ativo && Assets.listItemHighlightedActive != null) return new NinePatchDrawable(Assets.listItemHighlightedActive);
                if (Assets.listItemHighlightedIdle != null) return new NinePatchDrawable(Assets.listItemHighlightedIdle);
            } else {
                if (ativo && Assets.listItemActive != null) return new NinePatchDrawable(Assets.listItemActive);
            }
        } catch (Throwable ignored) {}
        return new NinePatchDrawable(Assets.listItemIdle);
    }

    /** Aplica fundo e cor conforme o tipo; tipo desabilitado fica semitransparente. */
    static void styleTable(Table t, int type, boolean ativo) {
        // The background is replaced each time, so restyling a row drops any earlier background.
        t.setBackground(backgroundFor(type, ativo));
        // The alpha of 0.55 also dims every child, because scene2d multiplies a parent's alpha
        // into its children when drawing; other types are reset to opaque white.
        if (type == TYPE_DISABLED) t.setColor(1f, 1f, 1f, 0.55f);
        else t.setColor(1f, 1f, 1f, 1f);
    }

    /** Altura mínima da linha com icone: a maior entre a base e a altura do jogador. */
    private static float minRowHeight(float baseRowH) {
        // Example: a base height of 40 with a player height of 64 gives 64; a null spec or host is
        // passed through to UiUtils as is.
        return Math.max(baseRowH, UiUtils.getPlayerHeight(activeSpec != null ? activeSpec.host : null));
    }

    /** Adiciona o icone à esquerda da linha, num Container de tamanho fixo. */
    private static void addIcon(Table row, Image iconImg, float sz) {
        iconImg.setScaling(Scaling.fit);
        iconImg.setTouchable(Touchable.disabled);
        Container<Image> holder = new Container<>(iconImg);
        holder.size(sz, sz);
        holder.align(Align.center);
        // Mobile icons fill their holder inside 8 px of padding; desktop icons keep their size,
        // centered.
        if (mobileLayout) { holder.fill(true); holder.pad(8f); }
        float mp = mobileLayout ? sidePadding : 0f;
        // The icon is pinned to the top-left of the row, so taller labels grow downward beside it.
        row.add(holder).size(sz, sz).padRight(10f).padLeft(mp).top().left();
    }

    /** Renderiza o avatar descrito por CellStyle numa textura registada para descarte. */
    private static Image renderAvatar(CellStyle s) {
        // Returns null instead of throwing; any failure during rendering is logged and also yields
        // null.
        if (s == null) return null;
        try {
            if (UiUtils.isValidCode(s.code)) return null;
            // All four layers being 0 means there is nothing to draw.
            if ((s.layer1 | s.layer2 | s.layer3 | s.layer4) == 0) return null;
            // Each color drops its alpha byte before being handed to the renderer.
            int hairColor = opaqueColor(s.hairColor);
            int leatherColor = opaqueColor(s.leatherColor);
            int deathColor = opaqueColor(s.deathColor);
            int dress1Color = opaqueColor(s.dress1Color);
            int dress2Color = opaqueColor(s.dress2Color);
            AvatarRenderer renderer = new AvatarRenderer(activeSpec != null && activeSpec.host != null ? activeSpec.host : null);
            renderer.setup(s.kind, s.code, s.layer1, s.layer2, s.layer3, s.layer4, hairColor, leatherColor, deathColor, dress1Color, dress2Color);
            // The rendered texture is registered, so reset disposes it together with the dialog.
            Texture tex = renderer.render();
            if (tex == null) return null;
            registerTexture(tex);
            Image img = new Image(new TextureRegionDrawable(new TextureRegion(tex)));
            // Scaling.none here; createItemCell and addIcon switch the image to fit before placing
            // it.
            img.setScaling(Scaling.none);
            img.setTouchable(Touchable.disabled);
            return img;
        } catch (Throwable t) {
            Gdx.app.error(LOG_TAG, "Falha ao renderizar CreatureIconSpec", t);
            return null;
        }
    }

    private static int opaqueColor(int color) {
        // Keeps the low 24 bits, and pure black becomes white; for example, 0xFF000000 gives
        // 0x00FFFFFF and 0x80336699 gives 0x336699.
        int rgb = color & 0x00FFFFFF;
        return rgb == 0 ? 0x00FFFFFF : rgb;
    }

    /** Resolve o icone por (type, idx): 1=tile, 2=item, 3=mob, 4=icone, 5=efeito, 6=skill icon, 7=mapa de icones, 8=simbolos de estado.
     *  Tipos animados caem num frame estático se a versão animada falhar. */
    private static Image resolveIcon(Integer type, Integer idx, TextureRegion iconRegion) {
        // An explicit region wins over the type and index.
        if (iconRegion != null) return new Image(new TextureRegionDrawable(iconRegion));
        if (type == null || idx == null) return null;
        try {
            // Types 6, 7 and 8 are static lookups that return null on a miss. Types 1, 2, 4 and 5
            // build animated images and drop to the static fallback below when the sprite is
            // missing or an exception occurs. Type 3 uses a creature's first frame and returns
            // null on a miss.
            switch (type) {
                case 6: {
                    if (Assets.skillIcons == null || idx < 0 || idx >= Assets.skillIcons.length) return null;
                    TextureRegion r = Assets.skillIcons[idx];
                    if (r == null) return null;
                    Image img = new Image(new TextureRegionDrawable(r));
                    img.setScaling(Scaling.fit);
                    img.setTouchable(Touchable.disabled);
                    return img;
                }
                case 7: {
                    TextureRegion r = (Assets.skillIconMap != null) ? Assets.skillIconMap.get(idx) : null;
                    if (r == null) return null;
                    Image img = new Image(new TextureRegionDrawable(r));
                    img.setScaling(Scaling.fit);
                    img.setTouchable(Touchable.disabled);
                    return img;
                }
                case 8: {
                    if (Assets.statusSymbolIcons == null || idx < 0 || idx >= Assets.statusSymbolIcons.length) return null;
                    TextureRegion r = Assets.statusSymbolIcons[idx];
                    if (r == null) return null;
                    Image img = new Image(new TextureRegionDrawable(r));
                    img.setScaling(Scaling.fit);
                    img.setTouchable(Touchable.disabled);
                    return img;
                }
                case 1: { // Tile animado
                    TileSprite raw = (Assets.tileLoader != null) ? Assets.tileLoader.getSprite(idx) : null;
                    if (raw != null) return new AnimatedImage(dt -> raw.regionAt(dt), raw.regionAt(0f));
                    break;
                }
                case 2: { // Item animado (ItemSprite)
                    ItemSprite sprite = (Assets.itemLoader != null) ? Assets.itemLoader.getItem(idx) : null;
                    if (sprite != null) return new AnimatedImage(dt -> sprite.getFrame(dt), sprite.getFrame(0f));
                    break;
                }
                case 4: { // Icon animado
                    AnimatedIcon icon = (Assets.iconLoader != null) ? Assets.iconLoader.getIcon(idx) : null;
                    if (icon != null) return new AnimatedImage(dt -> icon.getFrame(dt), icon.getFrame(0f));
                    break;
                }
                case 5: { // Efeito animado; tenta também o id reduzido a 8 bits
                    EffectSprite anim = (Assets.effectLoader != null) ? Assets.effectLoader.getEffect(idx) : null;
                    if (anim == null) {
                        // Retries with the low 8 bits of the id; for example, 0x1203 becomes 0x03.
                        int base = idx & 0xff;
                        anim = (Assets.effectLoader != null) ? Assets.effectLoader.getEffect(base) : null;
                    }
                    if (anim != null) {
                        final EffectSprite fanim = anim;
                        return new AnimatedImage(dt -> fanim.getFrame(dt), fanim.getFrame(0f));
                    }
                    break;
                }
                case 3: { // Mobs: primeiro frame de uma direção existente
                    if (Assets.mobLoader == null) return null;
                    AnimationSet raw = Assets.mobLoader.getCreatureSet(idx);
                    if (raw == null) return null;
                    TextureRegion first = firstFrame(raw);
                    if (first == null) return null;
                    return new Image(new TextureRegionDrawable(first));
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Gdx.app.error(LOG_TAG, "resolveIcon animado falhou para type=" + type + " id=" + idx, e);
        }
        // Fallback estático
        try {
            // The fallback repeats the lookups for types 1, 2, 4 and 5 and keeps only the frame at
            // time 0; every other type ends as null.
            TextureRegion r = null;
            switch (type) {
                case 1: { TileSprite t = (Assets.tileLoader != null) ? Assets.tileLoader.getSprite(idx) : null; r = (t != null) ? t.regionAt(0f) : null; break; }
                case 2: { ItemSprite i = (Assets.itemLoader != null) ? Assets.itemLoader.getItem(idx) : null; r = (i != null) ? i.getFrame(0f) : null; break; }
                case 4: { AnimatedIcon i = (Assets.iconLoader != null) ? Assets.iconLoader.getIcon(idx) : null; r = (i != null) ? i.getFrame(0f) : null; break; }
                case 5: { EffectSprite a = (Assets.effectLoader != null) ? Assets.effectLoader.getEffect(idx) : null; if (a == null) { int base = idx & 0xff; a = (Assets.effectLoader != null) ? Assets.effectLoader.getEffect(base) : null; } r = (a != null) ? a.getFrame(0f) : null; break; }
                default: break;
            }
            return (r != null) ? new Image(new TextureRegionDrawable(r)) : null;
        } catch (Exception e) {
            Gdx.app.error(LOG_TAG, "resolveIcon fallback falhou para type=" + type + " id=" + idx, e);
            return null;
        }
    }

    /** Primeiro frame existente do AnimationSet, testando as direções por ordem. */
    private static TextureRegion firstFrame(AnimationSet anim) {
        // Directions are tried in this fixed order, and the first non-null frame is returned.
        int[] dirs = { 1, 3, 2, 4, 5, 7, 6, 8, 9, 11, 10, 12, 13 };
        for (int d : dirs) { TextureRegion f = anim.getFrame(d, 0f); if (f != null) return f; }
        return anim.getFrame(1, 0f);
    }

    // === ImageButton Utilidades ===
	static TextureRegion regionOf(Texture t) {
		// Each call makes a new region over the texture; a null texture gives a region of the
		// shared white one.
		if (t != null) return new TextureRegion(t);
		// Sem textura: usa a textura branca partilhada.
		ensureWhiteTexture();
		return new TextureRegion(whiteTexture);
	}

	private static void ensureWhiteTexture() {
		if (whiteTexture != null) return;
		// The Pixmap is needed only to upload the single pixel, so it is disposed as soon as the
		// Texture exists.
		Pixmap mips = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		mips.setColor(Color.WHITE); mips.fill();
		whiteTexture = new Texture(mips);
		mips.dispose();
	}

    private static ImageButton createIconButton(TextureRegion region) {
        ImageButtonStyle st = new ImageButtonStyle();
        // Up and down share one drawable, so pressing the button does not change how it looks.
        st.imageUp = st.imageDown = new TextureRegionDrawable(region);
        ImageButton b = new ImageButton(st);
        b.getImage().setScaling(Scaling.fit);
        float pad = mobileLayout ? 0f : 6f;
        b.getImageCell().pad(pad);
        return b;
    }

	private static void ensureStyles() {
		// Both textures are created together, once; only dimTexture is tested to decide this.
		if (dimTexture == null) {
			Pixmap m = new Pixmap(1, 1, Pixmap.Format.RGBA8888); m.setColor(0f, 0f, 0f, 0.3f); m.fill();
			dimTexture = new Texture(m); m.dispose();
			Pixmap k = new Pixmap(1, 1, Pixmap.Format.RGBA8888); k.setColor(1f, 1f, 1f, 0.5f); k.fill();
			knobTexture = new Texture(k); k.dispose();
		}
		if (scrollStyle == null) {
			scrollStyle = new ScrollPaneStyle();
			scrollStyle.vScroll = new TextureRegionDrawable(new TextureRegion(dimTexture));
			scrollStyle.vScrollKnob = new TextureRegionDrawable(new TextureRegion(knobTexture));
		}
		// Largura da barra de scroll: mobile 35px, desktop 10px.
        float barW = mobileLayout ? 35f : 10f;
        // Runs on every open, so the shared style takes the current layout's bar width; the
        // instanceof checks guard the casts.
        if (scrollStyle.vScroll instanceof BaseDrawable) ((BaseDrawable) scrollStyle.vScroll).setMinWidth(barW);
        if (scrollStyle.vScrollKnob instanceof BaseDrawable) ((BaseDrawable) scrollStyle.vScrollKnob).setMinWidth(barW);
    }

	// === Utilidades internas ===
	private static int countEnabled(List<OptionButton> options) {
		// A null list counts as 0 enabled options.
		if (options == null) return 0;
		int c = 0; for (OptionButton o : options) if (o.enabled) c++;
		return c;
	}

    // Conta opções habilitadas do grupo (ou todas, em modo sharedOptions).
    private static int countEnabledFor(List<OptionButton> options, int groupId) {
        if (options == null) return 0;
        // In sharedOptions mode the group is ignored, matching populateDetail.
        if (activeSpec != null && activeSpec.sharedOptions) return countEnabled(options);
        // Example: options in groups 3, 3 and 5, all enabled, give 2 for group 3 and 1 for group
        // 5.
        int c = 0; for (OptionButton o : options) if (o.enabled && o.groupId == groupId) c++;
        return c;
    }

    /**
     * Returns the only enabled match, or null when there is none or there are two or more, so
     * callers check for null before running it.
     */
    private static OptionButton findSingleOption(List<OptionButton> options, int groupId) {
        if (options == null) return null;
        // Em modo sharedOptions ignora o grupo: procura a única opção habilitada.
        if (activeSpec != null && activeSpec.sharedOptions) {
            OptionButton pick = null;
            // A second enabled option means there is no single pick.
            for (OptionButton o : options) { if (!o.enabled) continue; if (pick != null) return null; pick = o; }
            return pick;
        }
        OptionButton pick = null;
        for (OptionButton o : options) { if (o.enabled && o.groupId == groupId) { if (pick != null) return null; pick = o; } }
        return pick;
    }

    /**
     * Empty when no input row exists, including after reset.
     */
    public static String getInputText() { return (inputField != null) ? inputField.getText() : ""; }
    public static boolean isShowing() { return overlayGroup != null; }
    /** Retorna true se o menu de ação esta atualmente visível. */
	public static boolean isOpen() { return overlayGroup != null; }
	/** Move o overlay do menu de ação para o topo da stage. */
	public static void bringToFront() { if (overlayGroup != null) overlayGroup.toFront(); }
	/**
	 * Removes the dialog at once, without the exit animation, sound or callback that close uses.
	 */
	public static void dismiss() { reset(); }
	private static final String LOG_TAG = "GameMenuOverlay";

    /** Dá o foco de teclado ao actor e regista o listener de captura da tecla voltar. */
    public static void bindBackKey(Stage stage, Actor focusActor, Runnable onBack) {
        // A null stage or actor leaves nothing bound and the focus unchanged.
        if (stage == null || focusActor == null) return;
        stage.setKeyboardFocus(focusActor);
        // A capture listener sees key events aimed at this actor before its normal listeners; each
        // open binds a new overlay, so listeners do not pile up across dialogs.
        focusActor.addCaptureListener(new BackKeyListener(onBack));
    }

}
