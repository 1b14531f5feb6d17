/*
 * Draws a timed bar along the bottom of a hotbar slot button that fills from empty to full over
 * duration seconds and then removes itself. When it completes, act also re-enables the slot button
 * and clears slotBars[slotIndex], so the bar must be stored at that index.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;

class GrowingBar extends Actor {
    final int slotIndex;
    final float duration;
    float elapsed = 0f;
    final Color color;
    final Color dimColor = new Color(0.5f, 0.5f, 0.5f, 1f);
    float barHeight;
    final GameHud owner;

    public GrowingBar(GameHud owner, int slotIndex, Color color, float duration) {
        this.owner = owner;
        this.slotIndex = slotIndex;
        this.color = color;
        this.duration = duration;
        ImageButton button = owner.slotButtons[slotIndex];
        float pw = button.getWidth();
        // Height is 8% of the button, capped at 6: a 48-high button gives 3.84, a 100-high one
        // gives 6. The bar is inset 2 px from the left, right and bottom.
        barHeight = Math.min(6f, button.getHeight() * 0.08f);
        setSize(pw - 4, barHeight);
        setPosition(2, 2);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Clamping holds elapsed at duration, so the fill never runs past full width.
        elapsed = Math.min(elapsed + delta, duration);
        if (elapsed >= duration) {
            remove();
            owner.slotButtons[slotIndex].setDisabled(false);
            owner.slotBars[slotIndex] = null;
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float x = getX(), y = getY(), w = getWidth(), h = getHeight();
        float bw = 1f;

        // Black border
        batch.setColor(Color.BLACK);
        // The one-pixel border lies outside the actor's bounds.
        batch.draw(owner.whitePixel, x - bw, y - bw, w + bw * 2, bw);
        batch.draw(owner.whitePixel, x - bw, y + h, w + bw * 2, bw);
        batch.draw(owner.whitePixel, x - bw, y, bw, h);
        batch.draw(owner.whitePixel, x + w, y, bw, h);

        batch.setColor(dimColor.r, dimColor.g, dimColor.b, dimColor.a * parentAlpha);
        batch.draw(owner.whitePixel, x, y, w, h);

        float ratio = elapsed / duration;
        batch.setColor(color.r, color.g, color.b, parentAlpha);
        batch.draw(owner.whitePixel, x, y, w * ratio, h);

        batch.setColor(Color.WHITE);
    }
}
