/*
 * Draws short labels and small icons that rise, pop and fade over the view. addText records a
 * FloatingText, either with its width measured once at scale 1 or with an icon when the text
 * encodes one. render, called each frame with the current time, ages each entry, drops those older
 * than 1.1 seconds and draws the rest. The font is shared, so both methods put its scale and color
 * back after changing them. Entries survive only while the floor from Settings.getPosZ stays the
 * same.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FloatingTextRenderer {
	/**
	 * Live labels in insertion order, so later ones draw on top; pruned only inside render.
	 */
	private final List<FloatingText> entries = new ArrayList<>();
	private final BitmapFont font;
	private final GlyphLayout layout = new GlyphLayout();
	private int lastFloor = Integer.MIN_VALUE;
	private final Color tint = new Color(Color.WHITE);
	private final Color shadowColor = new Color(0f, 0f, 0f, 1f);
	private final Color outlineColor = new Color(0f, 0f, 0f, 1f);
	private static final Color HIT_COLOR = new Color(1f, 0.35f, 0.12f, 1f);
	private static final Color MISS_COLOR = new Color(0.35f, 0.70f, 1f, 1f);
	private static final Color GOLD_COLOR = new Color(1f, 0.90f, 0.20f, 1f);
	private static final Color PALE_YELLOW_COLOR = new Color(1f, 0.96f, 0.60f, 1f);
	private static final Color MAGIC_COLOR = new Color(0.72f, 0.45f, 1f, 1f);
	private static final Color CRIT_COLOR = new Color(1f, 0.78f, 0.16f, 1f);
	private final Matrix4 transform = new Matrix4();
	private final Matrix4 baseProjection = new Matrix4();

	public FloatingTextRenderer(BitmapFont font) {
		this.font = font;
		// Changes the caller's font: scale 1 and whole-pixel glyph positions.
		this.font.getData().setScale(1f);
		this.font.setUseIntegerPositions(true);
	}

	// A three-char text of the form \u00ee \u0080 X stands for icon number X - 0x81
	private static TextureRegion getIconRegion(String text) {
		if (text == null || text.length() != 3)
			return null;
		char b1 = text.charAt(0);
		char b2 = text.charAt(1);
		if (b1 != 0xEE || b2 != 0x80)
			return null;
		char b3 = text.charAt(2);
		int idx = b3 - 0x81;
		if (Assets.symbolIcons == null || idx < 0 || idx >= Assets.symbolIcons.length)
			return null;
		return Assets.symbolIcons[idx];
	}

	public void addText(float x, float y, int colorCode, String text, float now) {
		if (text == null || text.isEmpty())
			return;
		TextureRegion icon = getIconRegion(text);
		if (icon != null) {
			entries.add(new FloatingText(text, colorCode, now, x, y, 0f, icon));
			return;
		}
		// Width is taken at scale 1 and the caller's scale restored, so textWidth stays unscaled
		// and render multiplies it by the pop scale; icons store 0 because their size comes from
		// the tile size.
		float oldSx = font.getData().scaleX;
		float oldSy = font.getData().scaleY;
		font.getData().setScale(1f);
		layout.setText(font, text);
		float tw = layout.width;
		font.getData().setScale(oldSx, oldSy);
		entries.add(new FloatingText(text, colorCode, now, x, y, tw, null));
	}

	private Color colorForCode(int code) {
		// Codes 2 to 9 pick a color; any other code, including 0 and 1, gives white.
		switch (code) {
			case 2:
				return Color.RED;
			case 3:
				return Color.GREEN;
			case 4:
				return HIT_COLOR;
			case 5:
				return MISS_COLOR;
			case 6:
				return GOLD_COLOR;
			case 7:
				return PALE_YELLOW_COLOR;
			case 8:
				return MAGIC_COLOR;
			case 9:
				return CRIT_COLOR;
			default:
				return Color.WHITE;
		}
	}

	private static float clamp01(float v) {
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}

	private static float easeOutCubic(float t) {
		// Fast start, slow finish: t = 0.5 gives u = 0.5 and 1 - 0.125 = 0.875.
		float u = 1f - clamp01(t);
		return 1f - (u * u * u);
	}

	private static float roundToPixel(float v) {
		return Math.round(v);
	}

	private void drawOutlinedText(SpriteBatch batch, String text, float x, float y, Color fill, float alpha) {
		// Order matters: the offset outline at 55% alpha, then eight one-pixel shadow copies at
		// 90% alpha ringing the text, then the fill last so it sits on top.
		outlineColor.a = alpha * 0.55f;
		font.setColor(outlineColor);
		font.draw(batch, text, x + 1f, y - 1f);

		shadowColor.a = alpha * 0.90f;
		font.setColor(shadowColor);
		float o = 1f;
		font.draw(batch, text, x - o, y);
		font.draw(batch, text, x + o, y);
		font.draw(batch, text, x, y - o);
		font.draw(batch, text, x, y + o);
		font.draw(batch, text, x - o, y - o);
		font.draw(batch, text, x + o, y - o);
		font.draw(batch, text, x - o, y + o);
		font.draw(batch, text, x + o, y + o);

		font.setColor(fill);
		font.draw(batch, text, x, y);
	}

	public void render(SpriteBatch batch, OrthographicCamera camera, Settings settings, float now) {
		int floor = settings.getPosZ();
		// A change in getPosZ drops every entry. Since lastFloor starts at MIN_VALUE, entries
		// added before the first render are dropped too.
		if (floor != lastFloor) {
			entries.clear();
			lastFloor = floor;
		}

		// Captured once so each label's flipped matrix starts from the same projection and can be
		// restored after it.
		baseProjection.set(batch.getProjectionMatrix());
		for (Iterator<FloatingText> it = entries.iterator(); it.hasNext();) {
			FloatingText ft = it.next();
			float age = now - ft.startTime;
			// Labels live 1.1 seconds, rise up to 0.45 of a tile over the first 0.65 seconds and
			// fade over the last fifth: age 0.99 gives p 0.9, t 0.5 and alpha 0.5.
			if (age >= 1.1f) {
				it.remove();
				continue;
			}
			float p = clamp01(age / 1.1f);
			float riseSpan = settings.getTileSize() * 0.45f;
			float rise = riseSpan * easeOutCubic(clamp01(age / 0.65f));
			float alpha = 1f;
			if (p > 0.8f) {
				float t = (p - 0.8f) / (1f - 0.8f);
				alpha = 1f - clamp01(t);
			}

			// The pop lasts 0.16 seconds: scale is 1 + 0.18 sin(pi pop), peaking at 1.18 at 0.08
			// seconds and back to 1 after.
			float pop = clamp01(age / 0.16f);
			float scale = 1f + 0.18f * (pop < 1f ? (float) Math.sin(pop * Math.PI) : 0f);
			if (ft.icon != null) {
				float side = settings.getTileSize() * 0.32f * scale;
				float drawX = roundToPixel(ft.x - side / 2f);
				float drawY = roundToPixel(ft.y - rise);
				batch.setColor(1f, 1f, 1f, alpha);
				// The negative height flips the icon vertically, so its y is moved by side; the
				// tint is reset so later batch draws are not faded.
				batch.draw(ft.icon, drawX, drawY + side, side, -side);
				batch.setColor(Color.WHITE);
				continue;
			}

			float tw = ft.textWidth * scale;
			float baseX = ft.x - tw / 2f;
			float baseY = ft.y - rise;
			float drawX = roundToPixel(baseX);
			float drawY = roundToPixel(baseY);
			Color c = colorForCode(ft.colorCode);
			tint.set(c.r, c.g, c.b, alpha);
			font.getData().setScale(scale);
			// Mirrors y about the draw point, the same flip the icon gets from its negative
			// height, and is undone right after the label.
			transform.set(baseProjection);
			transform.translate(drawX, drawY, 0f);
			transform.scale(1f, -1f, 1f);
			transform.translate(-drawX, -drawY, 0f);
			batch.setProjectionMatrix(transform);
			drawOutlinedText(batch, ft.text, drawX, drawY, tint, alpha);
			batch.setProjectionMatrix(baseProjection);
		}
		// Leaves the shared font at scale 1 and white for other users.
		font.getData().setScale(1f);
		font.setColor(Color.WHITE);
	}
}
