/*
 * Draws a timed bar along the bottom of a hotbar slot button that starts full and empties over
 * duration seconds. When it completes it removes itself, re-enables the slot button and clears
 * slotBars[slotIndex], so it must be stored at that index.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;

class ShrinkingBar extends Actor {
    final int slotIndex;
    final float duration;
    float elapsed = 0f;
    final Color color;
    final Color dimColor = new Color(0.5f, 0.5f, 0.5f, 1f);
    float barHeight;
    final GameHud owner;

    public ShrinkingBar(GameHud owner, int slotIndex, Color color, float duration) {
        this.owner = owner;
        this.slotIndex = slotIndex;
        this.color = color;
        this.duration = duration;
        ImageButton button = owner.slotButtons[slotIndex];
        // Height is 8% of the button, capped at 6 px, and the width leaves 2 px free on each side.
        barHeight = Math.min(6f, button.getHeight() * 0.08f);
        setSize(button.getWidth() - 4, barHeight);
        setPosition(2, 2);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // The clamp keeps the filled width from going below zero.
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
        // The border is drawn one pixel outside the actor's bounds.
        batch.draw(owner.whitePixel, x - bw, y - bw, w + bw * 2, bw);
        batch.draw(owner.whitePixel, x - bw, y + h, w + bw * 2, bw);
        batch.draw(owner.whitePixel, x - bw, y, bw, h);
        batch.draw(owner.whitePixel, x + w, y, bw, h);

        // Background
        batch.setColor(dimColor.r, dimColor.g, dimColor.b, dimColor.a * parentAlpha);
        batch.draw(owner.whitePixel, x, y, w, h);

        // Depleting bar
        float ratio = elapsed / duration;
        batch.setColor(color.r, color.g, color.b, parentAlpha);
        // With duration 2 and elapsed 0.5, ratio is 0.25, so the bar spans 75% of the width.
        batch.draw(owner.whitePixel, x, y, w * (1f - ratio), h);

        batch.setColor(Color.WHITE);
    }
}
