/*
 * Draws one buff's countdown as a bar owned by a GameHud, which identifies it by key. start sets
 * the remaining time and maximum. act subtracts frame time and, when it reaches zero, asks the
 * owner to remove the buff by key once per start. draw renders an optional icon, a dark border,
 * two highlight lines and a fill whose width is the remaining fraction, all from the owner's white
 * pixel.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

/** Countdown bar: an optional icon at the left fills a fixed
 *  square of its own; the bar drains toward empty and expiring removes the temp buff. */
final class TimerBar extends Actor {
    private final String key;
    private final GameHud owner;

    /**
     * Both default to 1, so before start is called the bar draws full.
     */
    private float maxTime = 1f;
    private float timeLeft = 1f;
    private final Color fillColor = new Color(Color.WHITE);
    private final Color borderColor = new Color(0f, 0f, 0f, 0.55f);
    private final Color highlightColor = new Color(1f, 1f, 1f, 0.25f);
    private boolean expired = false;
    private TextureRegion icon = null;

    boolean hasIcon() { return icon != null; }
    private boolean showIcon = false;
    private float iconSize = 0f;
    private float iconGap = 0f;
    /**
     * showIcon decides whether iconSize plus iconGap is reserved at the left. The icon itself is
     * drawn whenever one is set, at iconSize.
     */
    void setIconLayout(boolean show, float size, float gap) {
        showIcon = show;
        iconSize = size;
        iconGap = gap;
    }

    TimerBar(String key, GameHud owner) {
        this.key = key;
        this.owner = owner;
        setTouchable(Touchable.disabled);
    }

    /**
     * Clamps both values to at least 0.001 and caps the remaining time at the maximum. Duration 30
     * with maxTime 20 starts full at 20. Duration 0 expires on the next act. The expired flag is
     * reset so a restarted bar can expire again.
     */
    void start(float duration, float maxTime, Color color, TextureRegion icon) {
        this.maxTime = Math.max(0.001f, maxTime);
        this.timeLeft = Math.min(Math.max(0.001f, duration), this.maxTime);
        if (color != null) this.fillColor.set(color);
        this.icon = icon;
        this.expired = false;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // The expired flag keeps removeBuff from being called again on later frames.
        if (expired) return;
        timeLeft -= delta;
        if (timeLeft <= 0f) {
            expired = true;
            owner.removeBuff(key);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Nothing is drawn until the owner has its white pixel texture.
        if (owner.whitePixel == null) return;

        float x = getX(), y = getY(), w = getWidth(), h = getHeight();
        // The remaining fraction is clamped to 0 to 1; for example, 7.5 seconds left of 30 fills a
        // quarter of the bar.
        float frac = Math.max(0f, Math.min(1f, timeLeft / maxTime));
        Color prior = batch.getColor();

        float skip = showIcon ? iconSize + iconGap : 0f;
        if (icon != null) {
            float sz = iconSize;
            float iy = y + (h - sz) / 2f;
            batch.setColor(1f, 1f, 1f, parentAlpha);
            batch.draw(icon, x, iy, sz, sz);
        }

        float bx = x + skip;
        float bw = Math.max(1f, w - skip);
        // The bar is a fixed 10 tall, centred vertically in the actor.
        float barH = 10f;
        float by = y + (h - barH) / 2f;

        batch.setColor(borderColor.r, borderColor.g, borderColor.b, borderColor.a * parentAlpha);
        batch.draw(owner.whitePixel, bx, by, bw, barH);
        batch.setColor(highlightColor.r, highlightColor.g, highlightColor.b, highlightColor.a * parentAlpha);
        batch.draw(owner.whitePixel, bx, by, bw, 1f);
        batch.draw(owner.whitePixel, bx, by + barH - 1f, bw, 1f);

        // The fill sits 1 inside the border on every side.
        float inset = 1f;
        float ix = bx + inset, iy = by + inset;
        float iw = Math.max(0f, bw - inset * 2f);
        float ih = Math.max(1f, barH - inset * 2f);
        batch.setColor(fillColor.r, fillColor.g, fillColor.b, fillColor.a * parentAlpha);
        batch.draw(owner.whitePixel, ix, iy, iw * frac, ih);

        // Restores the batch colour so later actors are not tinted.
        batch.setColor(prior);
    }
}
