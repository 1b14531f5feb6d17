/*
 * Draws one animated actor at a camera-relative spot, as either a single creature sprite set or up
 * to three stacked outfit layers, then adds an effect layer, an optional overlay icon, queued
 * lights and an overhead text label. A small state machine picks the animation code that is drawn.
 * setBaseState sets the idle code, startAction and endAction bracket an action, and startOneShot
 * plays a timed clip that render's advanceTime ends. Action playback is sped up or slowed by
 * comparing the clip length with frameDuration. render must run before renderLabel in a frame,
 * because the label is placed from the anchor that render stores.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActorRenderer {

    // === Rendering state ===
    public final Settings settings;

    // Layer IDs
    public int spriteId;
    public int effectId;
    public int overlayId;
    public int layerAId;
    public int layerBId;
    /**
     * Only lookupOneShotDuration reads this, as a last source for a one-shot clip length.
     */
    public int fallbackId;

    // Per-layer body colors / tint
    public int color2 = 0x884C03;
    /**
     * Colors are 0xRRGGBB values. render picks one by a draw command's tint index, 1 to 4, and any
     * other index draws untinted white.
     */
    public int color1 = 0xFFB496;
    public int color3 = 0x373A45;
    public int color4 = 0x167DD6;
    public int tint = 0x000000;

    // ---------- Animation core state ----------
    private int baseState;      // base state code, set from an index 0..3
    /**
     * Codes in use are 1 to 5 for base states, 6 to 9 for actions (see actionToFrame) and 10 to 13
     * for one-shots; 1 is also the fallback for unknown inputs.
     */
    private int currentState;   // state code currently drawn (10..13 for one-shots)
    private boolean busy;       // action running; base state changes are ignored
    private boolean oneShot;    // one-shot playing
    private float oneShotDuration;
    private float oneShotTime;
    /**
     * Advanced by delta times speedScale, so actions play faster or slower. oneShotTime and
     * labelTime instead use the raw delta.
     */
    private float stateTime;    // base timer (scaled by speedScale)
    private boolean enabled = true;

    // ---------- Overhead label state ----------
    private String labelPrefix = null;
    private String labelText = null;
    private int labelColorType = 0;
    private float labelTime = 0f;

    // ---------- Speed control ----------
    private int lastFrameCode = -1;   // last queued action code
    private int frameDuration = 500;  // action duration, ms
    /**
     * Stays in 0.25 to 5 while an action runs and is reset to 1 by endAction.
     */
    private float speedScale = 1f;    // final playback speed multiplier

    // ---------- Optional overlay ----------
    private boolean overlayEnabled = false;
    private AnimatedIcon overlay = null;

    // ---------- Reused composite buffers ----------
    private static final List<DrawCommand> drawPool = new ArrayList<DrawCommand>(128);
    /**
     * Holds this actor's commands from one human-branch render until the next, which returns them
     * to the pool before refilling.
     */
    private final List<DrawCommand> drawQueue = new ArrayList<DrawCommand>(16);
    /**
     * Sorts first by the slot found in the state's layerOrder, then by source layer (0 layerB, 1
     * layerA, 2 overlay). So for equal slots, later layers are drawn on top.
     */
    private static final Comparator<DrawCommand> drawOrder = (a, b) -> {
        if(a.slotIndex != b.slotIndex) return Integer.compare(a.slotIndex, b.slotIndex);
        return Integer.compare(a.priority, b.priority);
    };

    public int getFrameDuration() {
        return frameDuration;
    }

    public void setOffsetX(float ox) {
        this.offsetX = ox;
    }

    public void setOffsetY(float oy) {
        this.offsetY = oy;
    }

    // ---------- Coordinates ----------
    private float anchorX, anchorY;

    private float screenX, screenY;
    /**
     * Measured in tiles. render multiplies them by the tile size, so the default offsetX of 2
     * places the actor two tiles left of the camera centre.
     */
    private float offsetX = 2f, offsetY = 0f;

    public ActorRenderer(Settings settings) {
        this.settings = settings;
        // Starts idle on code 3, the same code setBaseState(2) would give.
        this.baseState = 3;
        this.currentState = 3;
        this.oneShot = false;
        this.busy = false;
        this.stateTime = 0f;
    }

    // ======================================================================
    // Public API
    // ======================================================================

    public void setLayerIds(int effectId, int spriteId, int overlayId, int layerAId, int layerBId, int fallbackId, int c1, int c2, int c3, int c4, int tint) {
        this.effectId = effectId;
        this.spriteId = spriteId;
        this.overlayId = overlayId;
        this.layerAId = layerAId;
        this.layerBId = layerBId;
        this.fallbackId = fallbackId;
        // The first color argument is stored in color2 and the second in color1, so c1 tints draw
        // commands with tint index 2 and c2 those with index 1.
        this.color2 = c1;
        this.color1 = c2;
        this.color3 = c3;
        this.color4 = c4;
        this.tint = tint;
    }

    /**
     * Sets the base state unless an action or a one-shot is running.
     * @param state state index 0..3
     */
    public void setBaseState(int state) {
        // While an action or one-shot runs the call is dropped entirely, not deferred, so the
        // caller must call it again after endAction.
        if(oneShot || busy) return;
        switch(state) {
            case 0: baseState = 2; break;
            case 1: baseState = 5; break;
            case 2: baseState = 3; break;
            case 3: baseState = 4; break;
            default: baseState = 1; break;
        }
        if(!oneShot) {
            currentState = baseState;
            stateTime = 0f;
        }
    }

    /**
     * Starts an action: marks the actor as busy and switches to the
     * action's state code.
     * @param action action index 0..3
     */
    public void startAction(int action) {
        // Unlike setBaseState, this runs even during a one-shot. It overwrites currentState, and
        // when the one-shot expires advanceTime maps baseState back to the action code.
        busy = true;
        // Map action to base state.
        switch(action) {
            case 0:  baseState = 2; break;
            case 1:  baseState = 5; break;
            case 2:  baseState = 3; break;
            case 3:  baseState = 4; break;
            default: baseState = 3;
        }

        int newCode = actionToFrame(action);
        boolean sameAction = (lastFrameCode == newCode);

        lastFrameCode = newCode;
        currentState  = newCode;

        // Repeating the same action keeps the timer running, so the clip continues rather than
        // restarting. For example, two calls to startAction(2) both give code 7 and stateTime is
        // not reset.
        if(!sameAction) stateTime = 0f;

        // Must run after lastFrameCode is set, since updateSpeedScale looks up the clip of
        // lastFrameCode.
        updateSpeedScale();
    }

    /**
     * Clears the busy flag and returns to baseState.
     */
    public void endAction() {
        busy = false;
        currentState = baseState;
        lastFrameCode = -1;
        stateTime = 0f;
        speedScale = 1f;
    }

    public boolean isBusy() { return busy; }

    /**
     * Runs every action once and then restores the previous state.
     */
    public void recalculateSpeed() {
        // Drives startAction for indices 0 to 3 and then endAction, which triggers
        // updateSpeedScale's clip lookups for each action. Every field those calls touch is then
        // put back, so afterwards they hold their values from before the call.
        int oldBase = baseState;
        int oldCur  = currentState;
        int oldLast = lastFrameCode;
        boolean oldBusy = busy;
        float oldTime = stateTime;
        float oldScale = speedScale;

        for (int a = 0; a < 4; a++) { startAction(a); }
        endAction();

        baseState     = oldBase;
        currentState  = oldCur;
        lastFrameCode = oldLast;
        busy          = oldBusy;
        stateTime     = oldTime;
        speedScale    = oldScale;
    }

    /**
     * Sets the action duration in ms and recalculates the speedScale
     * if there is an active action.
     */
    public void setFrameDuration(int ms) {
        // When no action is running the new duration is only used at the next startAction.
        this.frameDuration = ms;
        if(busy) updateSpeedScale();
    }

    // Convert internal action index (0..3) to internal code used by animation sets.
    private int actionToFrame(int action) {
        // Action index to animation code: 0 gives 6, 1 gives 9, 2 gives 7, and 3 or any other
        // index gives 7.
        switch(action) {
            case 0: return 6;
            case 1: return 9;
            case 2: return 7;
            case 3: return 8;
            default: return 7;
        }
    }

    private void updateSpeedScale() {
        float stanceDuration = frameDuration / 1000f;

        // With no action queued, baseState 2 to 5 becomes index 0 to 3 and so one of the action
        // codes 6, 9, 7, 8.
        int codeForSpeed = (lastFrameCode != -1) ? lastFrameCode : actionToFrame(baseState-2); // action from actionToFrame
        float animDuration = lookupClipDuration(codeForSpeed);

        // A zero or negative duration, or a clip that reports no length, leaves playback at normal
        // speed instead of dividing by zero.
        if(stanceDuration <= 0f || animDuration <= 0f) { speedScale = 1f; return; }

        // Scales so the whole clip fits the action time. With frameDuration 500 (0.5 s) and a 0.8
        // s clip, the scale is 1.6, so the clip ends in 0.5 s.
        speedScale = animDuration / stanceDuration;

        // Bounds extreme ratios. For example, a 0.1 s clip against 0.5 s gives 0.2, which is
        // raised to 0.25, so the clip plays at a quarter speed and takes 0.4 s.
        speedScale = MathUtils.clamp(speedScale, 0.25f, 5f);
    }

    /**
     * Starts a one-shot.
     * @param oneShotState a one-shot action code
     */
    public void startOneShot(int oneShotState) {
        if(oneShot || busy) return;
        int code;
        switch(oneShotState) {
            case 10: code = 10; break;
            case 11: code = 11; break;
            case 12: code = 12; break;
            case 13: code = 13; break;
            // Unknown codes play code 1 as a one-shot. Its duration is still looked up for code 1.
            default: code = 1;  break;
        }
        currentState     = code;
        oneShot          = true;
        oneShotTime      = 0f;
        stateTime        = 0f;
        oneShotDuration  = lookupOneShotDuration(code);
    }

    public void setLabel(String prefix, String text, int colorType) {
        this.labelPrefix = prefix;
        this.labelText = text;
        this.labelColorType = colorType;
        this.labelTime = 0f;
    }

    public float getScreenX() { return screenX; }
    public float getScreenY() { return screenY; }

    /**
     * Enables/disables the overlay icon (ID 593).
     */
    public void setOverlayEnabled(boolean en) {
        overlayEnabled = en;
        // The icon is fetched once on first enable and kept after disabling. drawOverlay also
        // fetches it per frame if it is still null.
        if(en && overlay == null) {
            overlay = Assets.iconLoader.getIcon(593);
        }
    }

    /**
     * Slot order used to sort the layers drawn for the given state code.
     */
    public int[] layerOrder(int state) {
        // Codes 5, 9 and 13 and codes 4, 8, 12, 2 and 6 each move one slot value to the front.
        // DrawCommand turns a part's flag into its index in this array, so flag 4 draws first for
        // state 5 but last by default.
        if(state == 5 || state == 9 || state == 13) {
            return new int[]{4, 3, 0, 6, 8, 9, 2, 5};
        }

        if(state == 4 || state == 8 || state == 12 || state == 2 || state == 6) {
            return new int[]{5, 3, 0, 6, 8, 9, 2, 4};
        }

        return new int[]{3, 0, 6, 8, 9, 2, 4, 5};
    }

    private float lookupClipDuration(int oneShotState) {
        if(UiUtils.isKnownCode(spriteId)) {
            AnimationSet a = Assets.mobLoader.getCreatureSet(spriteId);
            if(a != null && a.clips.containsKey(oneShotState)) {
                return a.clips.get(oneShotState).getDuration();
            }
            // 0.4 s is returned both for a creature without the clip and when no outfit layer has
            // it. lookupOneShotDuration treats that exact value as not found.
            return 0.4f;
        }
        // Use the first layer that has the state
        for(int id : new int[]{layerBId, layerAId, overlayId}) {
            // Searches layerB, then layerA, then the overlay outfit, and the first outfit holding
            // the code wins. An id of 0 means the layer is empty.
            if(id == 0) continue;
            ActionSet a = Assets.outfitLoader.getOutfit(id);
            if(a != null && a.frames.containsKey(oneShotState)) return a.frames.get(oneShotState).getTotalDuration();
        }
        return 0.4f;
    }

    private float lookupOneShotDuration(int oneShotState) {
        float d = lookupClipDuration(oneShotState);
        // A clip that really lasts 0.4 s is treated as not found too, so fallbackId is then
        // consulted as well.
        if(d != 0.4f) return d;
        if(fallbackId != 0) {
            ActionSet a = Assets.outfitLoader.getOutfit(fallbackId);
            if(a != null && a.frames.containsKey(oneShotState)) return a.frames.get(oneShotState).getTotalDuration();
        }
        return 0.4f;
    }

    // ======================================================================
    // Render
    // ======================================================================
    private static DrawCommand obtainDrawItem(TextureRegion r, Vector2 off, int flags, int tint, int order, int[] layerOrder) {
        // Reuses the most recently released command when one exists, so steady rendering allocates
        // no new commands.
        DrawCommand item = drawPool.isEmpty() ? new DrawCommand() : drawPool.remove(drawPool.size()-1);
        item.init(r, off, flags, tint, order, layerOrder);
        return item;
    }

    private static void releaseDrawItems(List<DrawCommand> items) {
        // Returns every command to the shared pool and empties the list, so the same command is
        // never held in two places.
        drawPool.addAll(items);
        items.clear();
    }

    private void advanceTime(float delta) {
        stateTime += delta * speedScale;

        if (labelText != null) {
            labelTime += delta;
            // Labels expire after 8 s of real time, whatever speedScale is.
            if (labelTime >= 8f) { labelText = null; labelTime = 0f; }
        }

        if (oneShot) {
            // One-shot length is measured unscaled, so speedScale does not shorten or lengthen it.
            oneShotTime += delta;
            if (oneShotTime >= oneShotDuration) {
                oneShot = false;
                // If an action started during the one-shot, return to that action's code.
                // baseState 2, 3, 4 and 5 give 6, 7, 8 and 9, matching the mapping actionToFrame
                // uses.
                if (busy) {
                    switch (baseState) {
                        case 2:  currentState = 6;         break;
                        case 3:  currentState = 7;         break;
                        case 4:  currentState = 8;         break;
                        case 5:  currentState = 9;         break;
                        default: currentState = baseState; break;
                    }
                } else {
                    currentState = baseState;
                }
                stateTime  = 0f;
            }
        }
    }

    /**
     * The light is queued on UnitActor.lights with its position fixed at time t, not drawn here.
     */
    private void queueLight(int lightId, Color tint, float baseX, float baseY, float t) {
        FrameSequence seq = Assets.lightLoader.getLight(lightId);
        if(seq == null) return;

        // Position is sampled now, at time t, so the light follows the overlay or clip offset of
        // this frame.
        PendingLight light = new PendingLight();
        light.sequence = seq;
        light.color = tint;
        Vector2 off = seq.offsetAt(t);
        light.x = (baseX + off.x);
        light.y = (baseY + off.y);
        UnitActor.lights.add(light);
    }

    private void drawOverlay(SpriteBatch sb, float baseX, float baseY, float t) {
        if(!overlayEnabled) return;
        // Covers the case where the overlay was enabled before the icon could be loaded.
        AnimatedIcon ov = (overlay != null) ? overlay : Assets.iconLoader.getIcon(593);
        if(ov == null) return;
        TextureRegion frame = ov.getFrame(t);
        if(frame == null) return;
        Vector2 off = ov.getOffset(t);
        // Right-aligns the icon to the tile's right edge. Only the vertical position follows the
        // icon's animated offset.
        float ox = (baseX + settings.getTileSize() - frame.getRegionWidth());
        float oy = (baseY + off.y);
        // Drawing from y plus height with a negative height flips the region vertically within the
        // same rectangle. Rounding keeps sprites on whole pixels.
        sb.draw(frame,
                MathUtils.round(ox),
                MathUtils.round(oy + frame.getRegionHeight()),
                frame.getRegionWidth(),
                -frame.getRegionHeight());
        if(ov.getLightLevel() > 0) queueLight(ov.getLightLevel(), ov.getLightColor(), baseX, baseY, t);
    }

    public void render(SpriteBatch sb, OrthographicCamera camera, float dt) {
        advanceTime(dt);

        // Temporal selection for one-shot
        boolean useOneShotTime = (currentState == 10
                || currentState == 13
                || currentState == 11
                || currentState == 12);
        // One-shot timing is used only while a one-shot is playing and the code is 10 to 13. After
        // it expires, or for an unknown code mapped to 1, the base timer drives frames.
        float t = (oneShot && useOneShotTime) ? oneShotTime : stateTime;

        // Local offsets
        float offX = (offsetX * settings.getTileSize());
        float offY = (offsetY * settings.getTileSize());

        // Camera anchoring
        float baseX = camera.position.x - offX;
        // The actor is placed relative to the camera centre, so it stays at a fixed screen spot as
        // the camera moves.
        float baseY = camera.position.y - offY;

        screenX = baseX;
        screenY = baseY;

        // renderLabel positions text from this anchor, so a label drawn before render in a frame
        // uses the previous frame's spot.
        anchorX = baseX;
        anchorY = baseY;

        // MOB (monster) branch
        if(UiUtils.isKnownCode(spriteId)) {
            // A known creature id takes this branch and skips the outfit layers. A missing set or
            // frame draws nothing, not even the overlay.
            AnimationSet mob = Assets.mobLoader.getCreatureSet(spriteId);
            if(mob == null) return;
            TextureRegion f = mob.getFrame(currentState, t);
            Vector2 o = mob.getOffset(currentState, t);
            if(f == null) return;
            float ox = baseX + o.x; float oy = baseY + o.y;
            sb.draw(f,
                    MathUtils.round(ox),
                    MathUtils.round(oy + f.getRegionHeight()),
                    f.getRegionWidth(),
                    -f.getRegionHeight());
            CreatureClip anim = mob.clips.get(currentState);
            if(anim != null && anim.getLightStrength() > 0) queueLight(anim.getLightStrength(), anim.getLightColor(), baseX, baseY, t);

            // Effect layer, drawn when effectId maps to a tier.

            int mobLvl = UiUtils.tierForLevel(effectId);
            // -1 means effectId has no tier, so no effect is drawn.
            if(mobLvl != -1) {
                SubOutfitFrames sub = Assets.subOutfitLoader.getOutfit(mobLvl);
                if(sub != null) {
                    TextureRegion ef = sub.frameAt(t);
                    Vector2 eo = sub.offsetAt(t);
                    if(ef != null) {
                        float ex = baseX + eo.x;
                        float ey = baseY + eo.y;
                        sb.draw(ef,
                                MathUtils.round(ex),
                                MathUtils.round(ey + ef.getRegionHeight()),
                                ef.getRegionWidth(),
                                -ef.getRegionHeight());
                        if(sub.getLightStrength() > 0) queueLight(sub.getLightStrength(), sub.getLightColor(), baseX, baseY, t);
                    }
                }
            }
            drawOverlay(sb, baseX, baseY, t);
            return;
        }

        // HUMAN branch (layers)
        int[] layers = layerOrder(currentState);

        // Commands from the previous frame go back to the pool before this frame's are built.
        releaseDrawItems(drawQueue);

        // Layer 1 (layerBId)
        if(layerBId != 0) {
            ActionSet meshA = Assets.outfitLoader.getOutfit(layerBId);
            if(meshA != null && meshA.hasState(currentState)) {
                AnimationFrames fa = meshA.frames.get(currentState);
                TextureRegion[] ra = fa.getRegions(t);
                Vector2[] pa = fa.getPositions(t);
                int[] za = fa.getFlags(t);
                int[] pr = fa.getIndices(t); // tint layer
                // The four per-part arrays are indexed together, so each must be at least as long
                // as the regions array. Null regions are skipped.
                for (int i = 0; i < ra.length; i++) {
                    if(ra[i] != null) drawQueue.add(obtainDrawItem(ra[i], pa[i], za[i], pr[i],0, layers));
                }
            }
        }

        // Layer 2 (layerAId)
        if(layerAId != 0) {
            ActionSet meshA = Assets.outfitLoader.getOutfit(layerAId);
            if(meshA != null && meshA.hasState(currentState)) {
                AnimationFrames fa = meshA.frames.get(currentState);
                TextureRegion[] ra = fa.getRegions(t);
                Vector2[] pa = fa.getPositions(t);
                int[] za = fa.getFlags(t);
                int[] pr = fa.getIndices(t); // tint layer
                for (int i = 0; i < ra.length; i++) {
                    if(ra[i] != null) drawQueue.add(obtainDrawItem(ra[i], pa[i], za[i], pr[i],1, layers));
                }
            }
        }

        // Layer 3 (overlayId)
        if(overlayId != 0) {
            ActionSet overlaySet = Assets.outfitLoader.getOutfit(overlayId);
            if(overlaySet != null && overlaySet.hasState(currentState)) {
                AnimationFrames fs = overlaySet.frames.get(currentState);
                TextureRegion[] rs = fs.getRegions(t);
                Vector2[] ps = fs.getPositions(t);
                int[] zs = fs.getFlags(t);
                int[] pr = fs.getIndices(t); // tint layer
                for (int i = 0; i < rs.length; i++) {
                    if(rs[i] != null) drawQueue.add(obtainDrawItem(rs[i], ps[i], zs[i], pr[i],2, layers));
                }
            }
        }

        // Painter's algorithm uses respective layer's z-depth flags
        Collections.sort(drawQueue, drawOrder);

        // Draw in order
        for (DrawCommand ri : drawQueue) {
            // Tint index picks the body color. For example, color1 0xFFB496 gives red 255/255 = 1,
            // green 180/255 ≈ 0.706 and blue 150/255 ≈ 0.588, with alpha always 1.
            switch (ri.tint) {
                case 1: // color1
                    sb.setColor((color1 >> 16 & 0xFF) / 255f,
                            (color1 >> 8 & 0xFF) / 255f,
                            (color1 & 0xFF) / 255f, 1f); break;
                case 2: // color2
                    sb.setColor((color2 >> 16 & 0xFF) / 255f,
                            (color2 >> 8 & 0xFF) / 255f,
                            (color2 & 0xFF) / 255f, 1f); break;
                case 3: // color3
                    sb.setColor((color3 >> 16 & 0xFF) / 255f,
                            (color3 >> 8 & 0xFF) / 255f,
                            (color3 & 0xFF) / 255f, 1f); break;
                case 4: // color4
                    sb.setColor((color4 >> 16 & 0xFF) / 255f,
                            (color4 >> 8 & 0xFF) / 255f,
                            (color4 & 0xFF) / 255f, 1f); break;
                default: sb.setColor(Color.WHITE); break;
            }
            float ox = baseX + ri.offset.x;
            float oy = baseY + ri.offset.y;
            // Mantém fronteiras inteiras
            sb.draw(ri.region,
                    MathUtils.round(ox),
                    MathUtils.round(oy + ri.region.getRegionHeight()),
                    ri.region.getRegionWidth(),
                    -ri.region.getRegionHeight());
        }
        // Resets the batch color so the effect, the overlay and later draws are not tinted by the
        // last part.
        sb.setColor(Color.WHITE);

        // Effect layer, drawn when effectId maps to a tier.
        int tier = UiUtils.tierForLevel(effectId);
        // Drawn after the outfit parts, so the effect always sits above them.
        if(tier != -1) {
            SubOutfitFrames sub = Assets.subOutfitLoader.getOutfit(tier);
            if(sub != null) {
                TextureRegion ef = sub.frameAt(t);
                Vector2 eo = sub.offsetAt(t);
                if(ef != null) {
                    float ex = baseX + eo.x;
                    float ey = baseY + eo.y;
                    sb.draw(ef,
                            MathUtils.round(ex),
                            MathUtils.round(ey + ef.getRegionHeight()),
                            ef.getRegionWidth(),
                            -ef.getRegionHeight());
                    if(sub.getLightStrength() > 0) queueLight(sub.getLightStrength(), sub.getLightColor(), baseX, baseY, t);
                }
            }
        }
        // The overlay comes last in both branches, so it is on top of everything this actor draws.
        drawOverlay(sb, baseX, baseY, t);
    }

    public void renderLabel(SpriteBatch sb, Settings settings) {
        // The label is kept for 8 s after setLabel, counted in advanceTime, so render must keep
        // running for it to expire.
        if(labelText != null) drawLabel(sb, settings, labelText);
    }

    private void drawLabel(SpriteBatch sb, Settings settings, String text) {
        if(text == null || text.isEmpty()) return;
        String pfx = (labelPrefix != null) ? labelPrefix : "";
        // A non-empty prefix becomes a headline like "prefix:" drawn above the message. An empty
        // or null prefix shows the message alone.
        String headline = pfx.isEmpty() ? "" : (pfx + ":");
        float tileSize = settings.getTileSize();
        // The font is chosen from the full shown text, so the headline and message share one font.
        BitmapFont fontToUse = Assets.getFontForText(headline.isEmpty() ? text : headline + " " + text);
        Color nameColor;
        switch (labelColorType) {
            case 1: nameColor = Color.WHITE; break;
            case 2: nameColor = Color.CYAN;  break;
            case 3: nameColor = com.badlogic.gdx.graphics.Color.valueOf("bee2ff"); break;
            default: nameColor = Color.YELLOW; break;
        }
        // Text wraps within five tiles, centred on the actor's tile.
        float maxWidth = tileSize * 5f;
        float oldLH = fontToUse.getData().lineHeight;
        fontToUse.getData().setLineHeight(oldLH * 1.0f);
        GlyphLayout layout = new GlyphLayout();
        layout.setText(fontToUse, text, nameColor, maxWidth, Align.center, true);
        fontToUse.getData().setLineHeight(oldLH);
        // Puts the message top 0.2 tiles above the anchor. With a 32 px tile that is anchorY −
        // 6.4.
        float messageTopY = anchorY + tileSize - (tileSize * 1.2f);
        float messageBottomY = (messageTopY + layout.height);
        // The headline sits one line height past the message's far edge.
        float prefixY = messageBottomY + fontToUse.getLineHeight();
        // Centres the 5-tile box on the tile. With a 32 px tile, anchorX + 16 − 80 gives anchorX −
        // 64, rounded to a whole pixel.
        float originX = Math.round(anchorX + tileSize / 2f - (maxWidth / 2f));
        float originY = Math.round(messageTopY);
        // Flushing first keeps sprites already batched from being drawn with the blend and
        // projection set below.
        sb.flush();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        sb.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // A copy is kept because the batch's own matrix is replaced and must be restored
        // afterwards.
        Matrix4 oldProjection = sb.getProjectionMatrix().cpy();
        Matrix4 flipped = oldProjection.cpy();
        flipped.translate(originX, originY, 0);
        // Mirrors y about the text origin, so glyphs draw upright under this projection while
        // staying anchored at originX and originY.
        flipped.scale(1, -1, 1);
        flipped.translate(-originX, -originY, 0);
        sb.setProjectionMatrix(flipped);
        fontToUse.setColor(Color.BLACK);
        // Four black copies shifted by one pixel left, right, down and up form an outline, and the
        // coloured text drawn next covers their centre.
        fontToUse.draw(sb, text, originX - 1, messageBottomY, maxWidth, Align.center, true);
        fontToUse.draw(sb, text, originX + 1, messageBottomY, maxWidth, Align.center, true);
        fontToUse.draw(sb, text, originX, messageBottomY - 1, maxWidth, Align.center, true);
        fontToUse.draw(sb, text, originX, messageBottomY + 1, maxWidth, Align.center, true);
        fontToUse.setColor(nameColor);
        fontToUse.draw(sb, text, originX, messageBottomY, maxWidth, Align.center, true);
        // The headline does not wrap, unlike the message.
        if(!headline.isEmpty()) {
            fontToUse.setColor(Color.BLACK);
            fontToUse.draw(sb, headline, originX - 1, prefixY, maxWidth, Align.center, false);
            fontToUse.draw(sb, headline, originX + 1, prefixY, maxWidth, Align.center, false);
            fontToUse.draw(sb, headline, originX, prefixY - 1, maxWidth, Align.center, false);
            fontToUse.draw(sb, headline, originX, prefixY + 1, maxWidth, Align.center, false);

            fontToUse.setColor(nameColor);
            fontToUse.draw(sb, headline, originX, prefixY, maxWidth, Align.center, false);
        }
        // Restores the projection so later batch draws are not mirrored.
        sb.setProjectionMatrix(oldProjection);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        // The font is looked up through Assets each time, so its colour is reset to white for the
        // next text drawn with it.
        fontToUse.setColor(Color.WHITE);
    }

}
