/*
 * Draws a fixed bar along the bottom of a hotbar slot button, filled to the given fraction of its
 * width. It has no act override, so it stays in place until something else removes it.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;

class StaticBar extends Actor {
    final float fraction;
    final Color color;
    final Color dimColor = new Color(0.5f, 0.5f, 0.5f, 1f);
    float barHeight;
    final GameHud owner;

    public StaticBar(GameHud owner, int slotIndex, Color color, float fraction) {
        // fraction is not clamped: 0.4 fills 40% of the width, and values outside 0 to 1 are used
        // as given.
        this.color = color;
        this.fraction = fraction;
        ImageButton button = owner.slotButtons[slotIndex];
        barHeight = Math.min(6f, button.getHeight() * 0.08f);
        // slotIndex is used only to size and place the bar against its button and is not kept.
        setSize(button.getWidth() - 4, barHeight);
        setPosition(2, 2);
        this.owner = owner;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float x = getX(), y = getY(), w = getWidth(), h = getHeight();
        float bw = 1f;

        // Black border
        batch.setColor(Color.BLACK);
        // The border lies one pixel outside the bounds.
        batch.draw(owner.whitePixel, x - bw, y - bw, w + bw * 2, bw);
        batch.draw(owner.whitePixel, x - bw, y + h, w + bw * 2, bw);
        batch.draw(owner.whitePixel, x - bw, y, bw, h);
        batch.draw(owner.whitePixel, x + w, y, bw, h);

        batch.setColor(dimColor.r, dimColor.g, dimColor.b, dimColor.a * parentAlpha);
        batch.draw(owner.whitePixel, x, y, w, h);

        batch.setColor(color.r, color.g, color.b, parentAlpha);
        batch.draw(owner.whitePixel, x, y, w * fraction, h);

        batch.setColor(Color.WHITE);
    }
}
