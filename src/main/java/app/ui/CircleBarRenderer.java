/*
 * Draws two half-ring gauges, one on each side of an anchor point, with one ShapeRenderer owned by
 * a shared instance. draw turns both percentages into fractions and derives the ring size from
 * baseSize and the ratio fields. It then enables alpha blending and passes each side to drawRing.
 * drawRing paints a shadow band, a track band and the fill arc, each built by drawArcSegments from
 * triangle pairs. Changes made through the fluent setters are read by the next draw call and by
 * every later caller of getInstance.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

public final class CircleBarRenderer {
    private static final CircleBarRenderer INSTANCE = new CircleBarRenderer();
    private final ShapeRenderer renderer = new ShapeRenderer();
    /**
     * Both ratios are multiplied by baseSize in draw; the bar width becomes the ring's outer
     * radius and the thickness becomes its band width.
     */
    private float barWidthRatio = 0.62f;
    private float thicknessRatio = 0.22f;
    /**
     * Added to half of baseSize to give each ring center's horizontal distance from the anchor.
     */
    private float radiusOffset = 6f;
    /**
     * draw uses this as the arc's angular sweep in degrees, raised to at least 10; arcSegments
     * sets how many pieces each arc is tessellated into.
     */
    private int segments = 150;
    private int arcSegments = 64;
    /**
     * Multiplies every vertex's y offset, so the rings become taller ellipses; the setter keeps it
     * at least 0.5.
     */
    private float verticalScale = 1.35f;
    private boolean showLeft = true;
    private boolean showRight = true;
    /**
     * When true, the right ring takes accentColor instead of fillColor; the left ring always takes
     * its color from colorForPercent.
     */
    private boolean mirrored = false;
    private float borderAlpha = 0.45f;
    private float fillAlpha = 1f;
    private float shadowAlpha = 1f;
    /**
     * Multiplied into the border, fill and shadow alphas on each draw, so 0.85 with borderAlpha
     * 0.45 gives a border alpha of about 0.38.
     */
    private float globalAlpha = 0.85f;
    private float borderWidth = 2f;
    private final Color shadowColor = new Color(0f, 0f, 0f, 1f);
    private Color fillColor = new Color(0.1f, 0.45f, 1.0f, 1f);
    private final Color accentColor = new Color(0.6f, 0.6f, 0.6f, 1f);

    public static CircleBarRenderer getInstance() {
        return INSTANCE;
    }

    public CircleBarRenderer setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        return this;
    }

    public void draw(OrthographicCamera camera, Vector2 anchor, float baseSize, float leftPercent, float rightPercent) {
        float leftPct = normalizePercent(leftPercent);
        float rightPct = normalizePercent(rightPercent);
        // Example with baseSize 40: outer radius 24.8, thickness 8.8, and ring centers 26 units
        // left and right of the anchor.
        float barWidth = baseSize * barWidthRatio;
        float thickness = Math.max(1f, baseSize * thicknessRatio);
        float offset = baseSize * 0.5f + radiusOffset;
        int sweep = Math.max(10, segments);

        renderer.setProjectionMatrix(camera.combined);
        // Blending is enabled so the alphas take effect, and draw disables it after both rings
        // whatever its earlier state was.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        float ga = globalAlpha;
        if (showLeft) {
            // Centered on 180 degrees, a 150-degree sweep spans 105 to 255 degrees, and the fill
            // grows from the upper end downward.
            drawRing(anchor.x - offset, anchor.y, barWidth, thickness, sweep, leftPct, 180f, verticalScale,
                    blackWithAlpha(borderAlpha * ga), withAlpha(colorForPercent(leftPct), fillAlpha * ga), withAlpha(shadowColor, shadowAlpha * ga), borderWidth, arcSegments, false);
        }
        if (showRight) {
            Color rightFill = withAlpha(mirrored ? accentColor : fillColor, fillAlpha * ga);
            // Centered on 0 degrees, the ring spans -75 to 75; reverseFill anchors the fill at the
            // 75-degree end, so this fill also starts at the top.
            drawRing(anchor.x + offset, anchor.y, barWidth, thickness, sweep, rightPct, 0f, verticalScale,
                    blackWithAlpha(borderAlpha * ga), rightFill, withAlpha(shadowColor, shadowAlpha * ga), borderWidth, arcSegments, true);
        }

        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    // ---- Fluent configurators ----
    public CircleBarRenderer setThicknessRatio(float ratio) { this.thicknessRatio = ratio; return this; }
    public CircleBarRenderer setSegments(int segments) { this.segments = segments; return this; }
    public CircleBarRenderer setVerticalScale(float scale) { this.verticalScale = Math.max(0.5f, scale); return this; }
    public CircleBarRenderer setBorderWidth(float width) { this.borderWidth = Math.max(0.5f, width); return this; }

    /**
     * Values above 1 are read as percentages, so 75 becomes 0.75 and 150 becomes 1.5, which is
     * then clamped to 1; values up to 1 are taken as fractions.
     */
    private static float normalizePercent(float value) {
        if (value > 1f) value *= 0.01f;
        return MathUtils.clamp(value, 0f, 1f);
    }

    private static float clamp01(float v) {
        return MathUtils.clamp(v, 0f, 1f);
    }

    /**
     * Builds a new Color so the color fields keep their own alpha between draws.
     */
    private static Color withAlpha(Color base, float alpha) {
        return new Color(base.r, base.g, base.b, clamp01(alpha));
    }

    private static Color blackWithAlpha(float alpha) {
        return new Color(0f, 0f, 0f, clamp01(alpha));
    }

    /**
     * Chooses one of six colors by strict thresholds on the percentage; for example 0.5 becomes
     * 50, which falls in the band above 30.
     */
    private static Color colorForPercent(float percent) {
        float p = MathUtils.clamp(percent, 0f, 1f) * 100f;
        if (p > 92f) return new Color(0f, 0.737f, 0f, 1f);        // #00BC00
        if (p > 60f) return new Color(0.314f, 0.631f, 0.314f, 1f); // #50A150
        if (p > 30f) return new Color(0.631f, 0.631f, 0f, 1f);     // #A1A100
        if (p > 8f) return new Color(0.749f, 0.039f, 0.039f, 1f);  // #BF0A0A
        if (p > 3f) return new Color(0.569f, 0.059f, 0.059f, 1f);  // #910F0F
        return new Color(0.522f, 0.047f, 0.047f, 1f);              // #850C0C
    }

    private void drawRing(float centerX, float centerY, float radius, float thickness, int sweepAngle,
                          float percent, float rotationStart, float verticalScale,
                          Color borderColor, Color fillColor, Color shadowColor,
                          float borderWidth, int segments, boolean reverseFill) {
        float p = MathUtils.clamp(percent, 0f, 1f);
        // The band is at least 1 unit wide and the outer radius is at least 1 unit beyond it, so
        // innerR is never below 1.
        float inner = Math.max(1f, thickness);
        float outer = Math.max(inner + 1f, radius);
        int seg = Math.max(2, segments);

        float outerR = outer;
        float innerR = outer - inner;
        // Example: thickness 8.8, radius 24.8 and borderWidth 2 give innerR 16, edge 2, and a
        // shadow band from 14.5 to 26.8.
        float edge = Math.min(borderWidth, Math.max(0.5f, inner * 0.45f));
        float shadowOuterR = outerR + edge;
        float shadowInnerR = Math.max(1f, innerR - edge * 0.75f);
        float sweep = sweepAngle;
        float start = rotationStart - sweepAngle * 0.5f;

        // Shadow, track and fill are drawn in this order in separate batches, so each layer covers
        // the one before it.
        renderer.begin(ShapeType.Filled);
        renderer.setColor(shadowColor);
        drawArcSegments(renderer, centerX, centerY, shadowInnerR, shadowOuterR, start, sweep, seg, verticalScale);
        renderer.end();

        renderer.begin(ShapeType.Filled);
        renderer.setColor(borderColor);
        drawArcSegments(renderer, centerX, centerY, innerR, outerR, start, sweep, seg, verticalScale);
        renderer.end();

        if (p > 0f) {
            float fillSweep = sweep * p;
            // Keeps about the same segment density as the track: 64 segments at 50 percent give 32
            // over half the sweep.
            int fillSeg = Math.max(2, Math.round(seg * p));
            float fillStart = start;
            if (reverseFill) fillStart = start + (sweep - fillSweep);

            renderer.begin(ShapeType.Filled);
            renderer.setColor(fillColor);
            drawArcSegments(renderer, centerX, centerY, innerR, outerR, fillStart, fillSweep, fillSeg, verticalScale);
            renderer.end();
        }
    }

    private static void drawArcSegments(ShapeRenderer renderer, float centerX, float centerY,
                                        float innerRadius, float outerRadius, float startAngle, float sweepAngle,
                                        int segments, float yScale) {
        // Each step adds two triangles that fill the quad between the outer and inner arcs; with
        // zero segments the loop draws nothing.
        final float stepDeg = sweepAngle / segments;
        for (int i = 0; i < segments; i++) {
            float a0 = (startAngle + stepDeg * i) * MathUtils.degreesToRadians;
            float a1 = (startAngle + stepDeg * (i + 1)) * MathUtils.degreesToRadians;

            float ox0 = outerRadius * MathUtils.cos(a0);
            float oy0 = outerRadius * MathUtils.sin(a0) * yScale;
            float ox1 = outerRadius * MathUtils.cos(a1);
            float oy1 = outerRadius * MathUtils.sin(a1) * yScale;

            float ix0 = innerRadius * MathUtils.cos(a0);
            float iy0 = innerRadius * MathUtils.sin(a0) * yScale;
            float ix1 = innerRadius * MathUtils.cos(a1);
            float iy1 = innerRadius * MathUtils.sin(a1) * yScale;

            // Outer to inner polygon vertices
            renderer.triangle(centerX + ox0, centerY + oy0, centerX + ox1, centerY + oy1, centerX + ix0, centerY + iy0);
            renderer.triangle(centerX + ix0, centerY + iy0, centerX + ox1, centerY + oy1, centerX + ix1, centerY + iy1);
        }
    }
}
