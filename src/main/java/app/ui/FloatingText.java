/*
 * Holds one floating label: text or icon, color code, start time, anchor point and text width
 * measured at scale 1.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

class FloatingText {
	final String text;
	final int colorCode;
	final float startTime;
	final float x;
	final float y;
	final float textWidth;
	final TextureRegion icon;

	FloatingText(String text, int colorCode, float startTime, float x, float y, float textWidth,
			TextureRegion icon) {
		this.icon = icon;
		this.text = text;
		this.colorCode = colorCode;
		this.startTime = startTime;
		this.x = x;
		this.y = y;
		this.textWidth = textWidth;
	}
}
