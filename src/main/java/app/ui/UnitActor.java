/*
 * Animates and draws one map actor: a sprite from a single creature sheet or stacked from up to
 * three outfit sheets, plus an overlay, a highlight icon, lights, health or timer bars, a name
 * label and a speech bubble. The pixel position posX/posY is interpolated toward a neighbouring
 * tile. The logical cell in position changes only when a step completes inside advance, or when a
 * new moveTo cuts the step short. drawSprite is the only caller of advance, so renderBars and
 * renderLabel read the position and clocks left by the last drawSprite. Static scratch lists,
 * pools and matrices are shared by every instance, so draws reuse them instead of allocating per
 * frame.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UnitActor {

    public final int spriteId;
    /**
     * kind picks the bar and label colours, and kind 2 hides both bars and label.
     */
    private final int kind;
    /**
     * layer is read only by the constructor, where values other than 0 and 1 pick an overlay.
     */
    private final int layer;
    private String name;
    private int rank = 0;
    /**
     * During a move this still holds the starting cell; it gains stepX/stepY only when the step
     * completes or another moveTo interrupts it.
     */
    private CellPos position;
    /**
     * Pixel coordinates: cell times tile size at rest, interpolated between start and target while
     * moving.
     */
    private float posX, posY;
    private float startX, startY;
    private float targetX, targetY;
    /**
     * moveElapsed is clamped to moveDuration, both in the same units as drawSprite's deltaTime.
     */
    private float moveElapsed;
    private float moveDuration;
    private boolean moving;
    /**
     * Cell delta of the current step, each from -1 to 1.
     */
    private int stepX, stepY;
    /**
     * state falls back to baseState when a move or transition ends; state is the value the sheets
     * are queried with.
     */
    private int baseState;
    private int state;
    /**
     * Animation clock that advances by deltaTime times speedScale and is reset to 0 on most state
     * changes.
     */
    private float stateTime;
    /**
     * Stretches the clip so that it spans the current move; 1 means real time.
     */
    private float speedScale = 1f;
    /**
     * Walking state from the last moveTo, or -1 before any move; setDuration rescales speed
     * against it.
     */
    private int pendingState = -1;
    /**
     * When UiUtils.isKnownCode accepts sheetId, the single-sheet path is used; otherwise the
     * outfit ids below build a layered sprite, where an id of 0 means no sheet.
     */
    private int sheetId;
    private int frontSheetId;
    private int backSheetId;
    private int topSheetId;
    private int effectSheetId;
    /**
     * Packed 0xRRGGBB colours, chosen per drawn piece by that piece's tint field in drawSprite.
     */
    private int tint2;
    private int tint1;
    private int tint3;
    private int tint4;
    private int extraValue;
    /**
     * Shown after the name only when it is positive and creature levels are enabled.
     */
    private int stackCount = 0;
    private SubOutfitFrames overlay = null;
    private boolean visible = true;
    /**
     * While transitioning, state shows a one-off clip for transitionDuration seconds of unscaled
     * time before returning to baseState.
     */
    private boolean transitioning = false;
    private float transitionDuration = 0.4f;
    private float transitionElapsed = 0;
    /**
     * bubbleText replaces the name label until bubbleTime reaches 8 seconds in advance.
     */
    private String bubbleText = null;
    private float bubbleTime = 0;
    /**
     * Only stored and returned here; setDuration also rescales a running move.
     */
    private int duration = 700;
    /**
     * Each bar setter clears the other two flags, so once one has run, at most one of singleHp,
     * dualBar and showTimer is true.
     */
    private boolean singleHp = false;
    private boolean dualBar = false;
    private float hpRatio = 1f;
    private float secondRatio = 1f;
    private boolean showTimer = false;
    private float timerRatio = 0f;
    /**
     * A negative timerValue makes fillTimerBounds report no icon.
     */
    private int timerValue = -1;
    private boolean showIcon = false;
    private AnimatedIcon icon = null;
    /**
     * Created on the first bar draw and then shared by every actor.
     */
    private static ShapeRenderer shapes = null;
    /**
     * Shared scratch list for the layered draw, emptied into drawPool at the start of each layered
     * drawSprite.
     */
    private static final List<FrameData> drawQueue = new ArrayList<>(16);
    /**
     * tmpMatrix holds the y-mirrored projection for label and bubble text, and savedMatrix holds
     * the projection to restore.
     */
    private static final Matrix4 tmpMatrix = new Matrix4();
    private static final Matrix4 savedMatrix = new Matrix4();
    /**
     * Shared text measurer; its width and height are valid only until the next setText.
     */
    private static final GlyphLayout layout = new GlyphLayout();
    private static final Vector2 ringAnchor = new Vector2();
    /**
     * The sort key is ascending slotIndex, with order breaking ties. Collections.sort is stable,
     * so items equal on both keys keep their queue order: top, then back, then front sheet.
     */
    private static final Comparator<FrameData> drawOrder = (a, b) -> {
        if (a.slotIndex != b.slotIndex) {
            return Integer.compare(a.slotIndex, b.slotIndex);
        }
        return Integer.compare(a.order, b.order);
    };
    /**
     * Grows to the largest queue seen: recycleDraws returns items here and obtainDrawItem reuses
     * them last-in first-out.
     */
    private static final List<FrameData> drawPool = new ArrayList<>(128);
    /**
     * Reuses the last pooled light if there is one, otherwise allocates; addLight then overwrites
     * its sequence, colour and position.
     */
    private static PendingLight obtainLight() {
        if (lightPool.isEmpty()) {
            return new PendingLight();
        }
        return lightPool.remove(lightPool.size() - 1);
    }
    /**
     * lights collects queued lights from every actor. This class only adds to it and takes from
     * lightPool; it never returns entries.
     */
    public static final List<PendingLight> lights = new ArrayList<>();
    public static final List<PendingLight> lightPool = new ArrayList<>();

    /**
     * Switching on loads the icon once and caches it; switching off keeps the cached icon for the
     * next time.
     */
    public void setHighlighted(boolean on) {
        this.showIcon = on;
        if (on && icon == null) {
            icon = Assets.iconLoader.getIcon(593);
        }
    }

    /**
     * The actor starts at rest on its cell, with its facing taken from baseKind through
     * toBaseState and pixel position equal to cell times tileSize. No move, transition or bars are
     * active.
     */
    public UnitActor(int spriteId, int sheetId, String name, int kind, int baseKind, CellPos position, float tileSize, int layer, int frontSheetId, int backSheetId, int topSheetId, int effectSheetId, int tint2, int tint1, int tint3, int tint4, int extraValue, int stackCount, int rank) {
        this.spriteId = spriteId;
        this.sheetId = sheetId;
        this.name = name;
        this.kind = kind;
        this.layer = layer;
        this.frontSheetId = frontSheetId;
        this.backSheetId = backSheetId;
        this.topSheetId = topSheetId;
        this.effectSheetId = effectSheetId;
        this.tint2 = tint2;
        this.tint1 = tint1;
        this.tint3 = tint3;
        this.tint4 = tint4;
        this.extraValue = extraValue;
        this.stackCount = stackCount;
        this.rank = rank;
        this.position = position;
        this.state = this.baseState = toBaseState(baseKind);
        this.stateTime = 0f;
        this.posX = position.getX() * tileSize;
        this.posY = position.getY() * tileSize;
        this.moving = false;
        // Layers other than 0 and 1 select an overlay
        if (layer != 0 && layer != 1) {
            setOverlay(layer);
        }
    }

    /**
     * Length of the given state's animation from the current sheets,
     * or 0.4 when none of them defines it.
     */
    private float findClipDuration(int state) {
        // On the single-sheet path the outfit ids are never consulted, even when the creature set
        // lacks the clip.
        if (UiUtils.isKnownCode(sheetId)) {
            AnimationSet set = Assets.mobLoader.getCreatureSet(sheetId);
            if (set != null) {
                CreatureClip anim = set.clips.get(state);
                if (anim != null) return anim.getDuration();
            }
            return 0.4f;
        }
        // Outfit sheets are tried in the order top, back, front, and the first one that defines
        // the state decides.
        if (topSheetId != 0) {
            ActionSet set = Assets.outfitLoader.getOutfit(topSheetId);
            if (set != null && set.frames.containsKey(state)) {
                return set.frames.get(state).getTotalDuration();
            }
        }
        if (backSheetId != 0) {
            ActionSet set = Assets.outfitLoader.getOutfit(backSheetId);
            if (set != null && set.frames.containsKey(state)) {
                return set.frames.get(state).getTotalDuration();
            }
        }
        if (frontSheetId != 0) {
            ActionSet set = Assets.outfitLoader.getOutfit(frontSheetId);
            if (set != null && set.frames.containsKey(state)) {
                return set.frames.get(state).getTotalDuration();
            }
        }
        return 0.4f;
    }

    /**
     * Example: a 0.8 s clip over a 0.4 s move gives speedScale 2, so the whole clip plays once per
     * step. A missing or non-positive length on either side falls back to real time.
     */
    private void computeSpeedScale(int state, float targetDuration) {
        float frameDuration = findClipDuration(state);
        if (targetDuration <= 0f || frameDuration <= 0f) {
            speedScale = 1f;
        }
        else {
            speedScale = frameDuration / targetDuration;
        }
    }

    /**
     * Each bar setter clamps its ratios to 0..1 and switches the bar mode, so the last call
     * decides what drawBars renders.
     */
    public void setHpRatio(float ratio) {
        this.hpRatio = MathUtils.clamp(ratio, 0f, 1f);
        this.singleHp = true;
        this.dualBar = false;
        this.showTimer = false;
    }

    public void setHpRatios(float first, float second) {
        this.hpRatio = MathUtils.clamp(first, 0f, 1f);
        this.secondRatio = MathUtils.clamp(second, 0f, 1f);
        this.dualBar = true;
        this.singleHp = false;
        this.showTimer = false;
    }

    /**
     * timerValue is kept unclamped because fillTimerBounds compares it against fixed thresholds.
     */
    public void setTimerBar(float hpRatio, float timerRatio, int timerValue) {
        this.hpRatio = MathUtils.clamp(hpRatio, 0f, 1f);
        this.timerRatio = MathUtils.clamp(timerRatio, 0f, 1f);
        this.timerValue = timerValue;
        this.showTimer = true;
        this.dualBar = false;
        this.singleHp = false;
    }

    /**
     * Maps a facing from 0 to 3 to a resting animation state; any other value gives state 1.
     */
    private int toBaseState(int dir) {
        switch (dir) {
            case 3:
                return 4;
            case 1:
                return 5;
            case 0:
                return 2;
            case 2:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Kinds 10 to 13 pass through unchanged as states; any other kind gives state 1.
     */
    private int toAttackState(int kind) {
        switch (kind) {
            case 10:
                return 10;
            case 11:
                return 11;
            case 12:
                return 12;
            case 13:
                return 13;
            default:
                return 1;
        }
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Speed is rescaled only while a move is running, and the new scale is based on moveDuration
     * rather than on ms.
     */
    public void setDuration(int ms) {
        this.duration = ms;
        if (moving && pendingState != -1) {
            computeSpeedScale(pendingState, moveDuration);
        }
    }

    /**
     * Ignored while a transition or move is running, so a second call cannot restart a clip in
     * progress. advance ends the transition once transitionDuration has passed.
     */
    public void startTransition(int kind) {
        if (transitioning || moving) return;
        state = toAttackState(kind);
        stateTime = 0;
        transitioning = true;
        transitionElapsed = 0;
        transitionDuration = findTransitionTime(state);
    }

    private float findTransitionTime(int state) {
        if (UiUtils.isKnownCode(sheetId)) {
            AnimationSet set = Assets.mobLoader.getCreatureSet(sheetId);
            if (set != null) {
                CreatureClip anim = set.clips.get(state);
                if (anim != null) return anim.getDuration();
            }
            return 0.4f;
        }
        // This is the same lookup as findClipDuration, except the effect sheet is also tried last.
        // An id of 0 means no sheet.
        int[] sheetIds = {topSheetId, backSheetId, frontSheetId, effectSheetId};
        for (int id : sheetIds) {
            if (id == 0) continue;
            ActionSet set = Assets.outfitLoader.getOutfit(id);
            if (set != null && set.frames.containsKey(state)) {
                return set.frames.get(state).getTotalDuration();
            }
        }
        return 0.4f;
    }

    /**
     * A call made mid-step first snaps to the pending target and commits that cell, so every step
     * starts on a tile boundary. A running transition is dropped, and the new walking state then
     * overwrites its state.
     */
    public void moveTo(int direction, float tileSize, float duration) {
        if (transitioning) {
            transitioning = false;
            transitionElapsed = 0;
        }
        if (moving) {
            posX = targetX;
            posY = targetY;
            position = new CellPos(position.getX() + stepX, position.getY() + stepY, position.getZ());
            moving = false;
        }
        // baseState takes the new facing at once, so the actor rests facing this way when the step
        // ends.
        baseState = toBaseState(direction);
        int newState;
        // Directions 0 to 3 pick a walking state and a one-cell step. Any other value keeps the
        // actor in place in its resting state for the given duration, which still counts as a
        // move.
        switch (direction) {
            case 0:
                newState = 6;
                stepX = 0;
                stepY = -1;
                break;
            case 1:
                newState = 9;
                stepX = 1;
                stepY = 0;
                break;
            case 2:
                newState = 7;
                stepX = 0;
                stepY = 1;
                break;
            case 3:
                newState = 8;
                stepX = -1;
                stepY = 0;
                break;
            default:
                newState = baseState;
                stepX = 0;
                stepY = 0;
                break;
        }
        // When the same walking state repeats, stateTime is kept, so consecutive steps continue
        // the clip instead of restarting it.
        if (state != newState) {
            stateTime = 0;
        }
        state = newState;
        pendingState = newState;
        moveDuration = duration;

        // Must follow the assignments of state and moveDuration, since the scale is this state's
        // clip length over this move's duration.
        computeSpeedScale(newState, moveDuration);
        startX = posX;
        startY = posY;
        // Example: posX 64, tileSize 32 and direction 1 give targetX 96 and leave targetY equal to
        // posY.
        targetX = startX + stepX * tileSize;
        targetY = startY + stepY * tileSize;
        moveElapsed = 0;
        moving = true;
    }

    /**
     * Teleports the actor: any move is cancelled without committing its step, and the animation
     * goes back to rest. A running transition is left to expire in advance.
     */
    public void setPosition(CellPos pos, float tileSize) {
        this.position = pos;
        this.posX = pos.getX() * tileSize;
        this.posY = pos.getY() * tileSize;
        this.moving = false;
        this.state = baseState;
        this.stateTime = 0;
        this.speedScale = 1f;
    }

    /**
     * Ignored while moving, so the walking state of the step is kept; moveTo sets the facing for
     * moves.
     */
    public void setBaseState(int kind) {
        if (moving) return;
        baseState = toBaseState(kind);
        state = baseState;
        stateTime = 0;
    }

    /**
     * Bubble, transition and move timers use unscaled dt; only stateTime is multiplied by
     * speedScale.
     */
    private void advance(float dt) {
        stateTime += dt * speedScale;
        if (bubbleText != null) {
            bubbleTime += dt;
            if (bubbleTime >= 8f) {
                bubbleText = null;
                bubbleTime = 0;
            }
        }
        // Ending a transition also resets stateTime, so the rest clip starts from its first frame.
        if (transitioning) {
            transitionElapsed += dt;
            if (transitionElapsed >= transitionDuration) {
                transitioning = false;
                state = baseState;
                stateTime = 0;
            }
        }
        if (!moving) return;
        // Clamping keeps t at most 1, so the lerp never overshoots. With moveDuration 0, t is NaN
        // for this one step, but the completion branch then overwrites the position with the
        // target.
        moveElapsed = Math.min(moveElapsed + dt, moveDuration);
        float t = moveElapsed / moveDuration;
        posX = MathUtils.lerp(startX, targetX, t);
        posY = MathUtils.lerp(startY, targetY, t);
        // Completion commits the cell delta, returns to the rest state and resets speedScale so
        // the idle animation runs in real time.
        if (moveElapsed >= moveDuration) {
            posX = targetX;
            posY = targetY;
            position = new CellPos(position.getX() + stepX, position.getY() + stepY, position.getZ());
            moving = false;
            state = baseState;
            stateTime = 0;
            speedScale = 1f;
        }
    }

    /**
     * A new text restarts the 8 second lifetime; null removes the bubble at once because
     * renderLabel checks for null.
     */
    public void setBubbleText(String text) {
        bubbleText = text;
        bubbleTime = 0;
    }

    /**
     * Kinds come in pairs that share one overlay id; for example 4 and 5 both load id 2. Kinds 0,
     * 1, 16, 17 and any unlisted kind clear the overlay.
     */
    public void setOverlay(int kind) {
        int id;
        switch (kind) {
            case 0:
            case 1:
                overlay = null;
                return;
            case 2:
            case 3:
                id = 1;
                break;
            case 4:
            case 5:
                id = 2;
                break;
            case 6:
            case 7:
                id = 3;
                break;
            case 8:
            case 9:
                id = 4;
                break;
            case 10:
            case 11:
                id = 5;
                break;
            case 12:
            case 13:
                id = 6;
                break;
            case 14:
            case 15:
                id = 7;
                break;
            case 18:
            case 19:
                id = 9;
                break;
            case 20:
            case 21:
                id = 10;
                break;
            default:
                overlay = null;
                return;
        }
        overlay = Assets.subOutfitLoader.getOutfit(id);
    }
    // Update visual layers and appearance values
    public void setSheets(int sheetId, int frontSheetId, int backSheetId, int topSheetId, int effectSheetId, int tint2, int tint1, int tint3, int tint4, int extraValue) {
        // Only ids and tints change here; state, stateTime and the overlay are kept, so the next
        // drawSprite shows the new sheets mid-clip.
        this.sheetId = sheetId;
        this.frontSheetId = frontSheetId;
        this.backSheetId = backSheetId;
        this.topSheetId = topSheetId;
        this.effectSheetId = effectSheetId;
        this.tint2 = tint2;
        this.tint1 = tint1;
        this.tint3 = tint3;
        this.tint4 = tint4;
        this.extraValue = extraValue;
    }

    /**
     * Returns a fresh array on every call, and that array is passed into each queued draw item.
     * States 5, 9 and 13 share one order, states 2, 4, 6, 8 and 12 share another, and every other
     * state uses the default.
     */
    private int[] getLayerOrder(int state) {
        if (state == 5 || state == 9 || state == 13) {
            return new int[]{4, 3, 0, 6, 8, 9, 2, 5};
        }
        if (state == 4 || state == 8 || state == 12 || state == 2 || state == 6) {
            return new int[]{5, 3, 0, 6, 8, 9, 2, 4};
        }
        return new int[]{3, 0, 6, 8, 9, 2, 4, 5};
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean on) {
        visible = on;
    }

    public CellPos getPosition() {
        return position;
    }

    public int getKind() {
        return kind;
    }

    public int getSpriteId() {
        return spriteId;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public void setStackCount(int count) {
        this.stackCount = count;
    }

    public int getRank() {
        return rank;
    }

    public AnimationSet getSheet() {
        return Assets.mobLoader.getCreatureSet(sheetId);
    }

    /**
     * A leading character with code 3 is removed from the shown name; drawLabel checks the raw
     * name for the same marker to pick a colour.
     */
    private String getDisplayName(Settings settings) {
        String text = name;
        if (text != null && !text.isEmpty() && text.charAt(0) == 3) {
            text = text.substring(1);
        }
        // The stack count is appended only when creature levels are shown and it is positive, giving
        // for example "Name [3]".
        if (settings != null && settings.isShowCreatureLevels() && stackCount > 0) {
            return text + " [" + stackCount + "]";
        }
        return text;
    }

    /**
     * The light's position is the actor's pixel position plus the sequence's offset at the actor's
     * stateTime plus the given base. An unknown light id queues nothing. Each draw appends again,
     * and this class never clears lights.
     */
    private void addLight(int lightId, Color tint, float baseX, float baseY) {
        FrameSequence lfs = Assets.lightLoader.getLight(lightId);
        if (lfs == null) return;
        PendingLight b = obtainLight();
        b.sequence = lfs;
        b.color = tint;
        Vector2 off = lfs.offsetAt(stateTime);
        b.x = posX + off.x + baseX;
        b.y = posY + off.y + baseY;
        lights.add(b);
    }

    /**
     * Takes from the end of the pool so that the removal does not shift elements.
     */
    private static FrameData obtainDrawItem(TextureRegion region, Vector2 offset, int flags, int tint, int order, int[] layerOrder) {
        FrameData item = drawPool.isEmpty() ? new FrameData() : drawPool.remove(drawPool.size() - 1);
        item.set(region, offset, flags, tint, order, layerOrder);
        return item;
    }

    /**
     * Must run before a new queue is built; otherwise the previous call's items would be drawn
     * again.
     */
    private static void recycleDraws(List<FrameData> items) {
        drawPool.addAll(items);
        items.clear();
    }

    /**
     * advance runs first, so everything drawn here, and the later bar and label calls, use this
     * frame's state, clock and position.
     */
    public void drawSprite(SpriteBatch batch, OrthographicCamera camera, Settings settings, float deltaTime) {
        if (!visible) return;
        advance(deltaTime);
        // If the creature sheet or its frame is missing, the method returns before drawing the
        // overlay and icon and before queuing lights.
        if (UiUtils.isKnownCode(sheetId)) {
            AnimationSet sheet = getSheet();
            if (sheet == null) return;
            TextureRegion frame = sheet.getFrame(state, stateTime);
            Vector2 off = sheet.getOffset(state, stateTime);
            if (frame == null) return;
            // A negative height, with y raised by the region height, flips the image vertically
            // within the same rectangle; every sprite draw in this class uses this form.
            batch.draw(frame, posX + off.x, posY + off.y + frame.getRegionHeight(), frame.getRegionWidth(), -frame.getRegionHeight());
        }
        else {
            // Pieces from the top (order 0), back (1) and front (2) sheets go into one queue, and
            // null regions are skipped.
            int[] layerOrder = getLayerOrder(state);
            recycleDraws(drawQueue);
            if (topSheetId != 0) {
                ActionSet set = Assets.outfitLoader.getOutfit(topSheetId);
                if (set != null && set.hasState(state)) {
                    AnimationFrames part = set.frames.get(state);
                    if (part != null) {
                        TextureRegion[] regions = part.getRegions(stateTime);
                        Vector2[] offsets = part.getPositions(stateTime);
                        int[] flags = part.getFlags(stateTime);
                        int[] tints = part.getIndices(stateTime);
                        // The four per-frame arrays are indexed in parallel, one entry per piece.
                        for (int i = 0; i < regions.length; i++) {
                            if (regions[i] != null) {
                                drawQueue.add(obtainDrawItem(regions[i], offsets[i], flags[i], tints[i], 0, layerOrder));
                            }
                        }
                    }
                }
            }
            if (backSheetId != 0) {
                ActionSet set = Assets.outfitLoader.getOutfit(backSheetId);
                if (set != null && set.hasState(state)) {
                    AnimationFrames part = set.frames.get(state);
                    if (part != null) {
                        TextureRegion[] regions = part.getRegions(stateTime);
                        Vector2[] offsets = part.getPositions(stateTime);
                        int[] flags = part.getFlags(stateTime);
                        int[] tints = part.getIndices(stateTime);
                        for (int i = 0; i < regions.length; i++) {
                            if (regions[i] != null) {
                                drawQueue.add(obtainDrawItem(regions[i], offsets[i], flags[i], tints[i], 1, layerOrder));
                            }
                        }
                    }
                }
            }
            if (frontSheetId != 0) {
                ActionSet set = Assets.outfitLoader.getOutfit(frontSheetId);
                if (set != null && set.hasState(state)) {
                    AnimationFrames part = set.frames.get(state);
                    if (part != null) {
                        TextureRegion[] regions = part.getRegions(stateTime);
                        Vector2[] offsets = part.getPositions(stateTime);
                        int[] flags = part.getFlags(stateTime);
                        int[] tints = part.getIndices(stateTime);
                        for (int i = 0; i < regions.length; i++) {
                            if (regions[i] != null) {
                                drawQueue.add(obtainDrawItem(regions[i], offsets[i], flags[i], tints[i], 2, layerOrder));
                            }
                        }
                    }
                }
            }
            // Sorting interleaves the pieces of all three sheets by slotIndex; order only breaks
            // ties.
            Collections.sort(drawQueue, drawOrder);
            for (int i = 0; i < drawQueue.size(); i++) {
                FrameData d = drawQueue.get(i);
                // The item's tint field selects which tint applies. A tint is packed as 0xRRGGBB,
                // for example 0x3366FF gives (0.2, 0.4, 1.0). The top byte is ignored and alpha is
                // always 1.
                switch (d.tint) {
                    case 1:
                        int c1 = tint1;
                        batch.setColor(((c1 >> 16) & 0xFF) / 255f, ((c1 >> 8) & 0xFF) / 255f, (c1 & 0xFF) / 255f, 1f);
                        break;
                    case 2:
                        int c2 = tint2;
                        batch.setColor(((c2 >> 16) & 0xFF) / 255f, ((c2 >> 8) & 0xFF) / 255f, (c2 & 0xFF) / 255f, 1f);
                        break;
                    case 3:
                        int c3 = tint3;
                        batch.setColor(((c3 >> 16) & 0xFF) / 255f, ((c3 >> 8) & 0xFF) / 255f, (c3 & 0xFF) / 255f, 1f);
                        break;
                    case 4:
                        int c4 = tint4;
                        batch.setColor(((c4 >> 16) & 0xFF) / 255f, ((c4 >> 8) & 0xFF) / 255f, (c4 & 0xFF) / 255f, 1f);
                        break;
                    default:
                        batch.setColor(Color.WHITE);
                }
                float drawX = posX + d.offset.x;
                float drawY = posY + d.offset.y;
                batch.draw(d.region, drawX, drawY + d.region.getRegionHeight(), d.region.getRegionWidth(), -d.region.getRegionHeight());
            }
        }
        // Resetting to white keeps the overlay and anything drawn after this actor from taking the
        // last piece's tint.
        batch.setColor(Color.WHITE);
        if (overlay != null) {
            TextureRegion overlayFrame = overlay.frameAt(stateTime);
            Vector2 off = overlay.offsetAt(stateTime);
            if (overlayFrame != null && off != null) {
                batch.draw(overlayFrame, posX + off.x, posY + off.y + overlayFrame.getRegionHeight(), overlayFrame.getRegionWidth(), -overlayFrame.getRegionHeight());
            }
        }
        drawIcon(batch, settings);
        // Lights are queued only after the sprite is drawn. A clip's light strength doubles as the light
        // id passed to addLight, and 0 means no light.
        if (UiUtils.isKnownCode(sheetId)) {
            AnimationSet sheet = getSheet();
            if (sheet != null) {
                CreatureClip anim = sheet.clips.get(state);
                if (anim != null && anim.getLightStrength() > 0) {
                    addLight(anim.getLightStrength(), anim.getLightColor(), 0, 0);
                }
            }
        }
        if (overlay != null && overlay.getLightStrength() > 0) {
            addLight(overlay.getLightStrength(), overlay.getLightColor(), 0, 0);
        }
    }

    /**
     * Uses the cached icon, or asks the loader when none is cached, and right-aligns it to the
     * tile with x = posX + tile − frame width. Only the icon's y offset is applied.
     */
    private void drawIcon(SpriteBatch batch, Settings settings) {
        if (!showIcon) return;
        AnimatedIcon ic = icon != null ? icon : Assets.iconLoader.getIcon(593);
        if (ic == null) return;
        TextureRegion frame = ic.getFrame(stateTime);
        if (frame == null) return;
        Vector2 offset = ic.getOffset(stateTime);
        float tile = settings.getTileSize();
        float drawX = posX + tile - frame.getRegionWidth();
        float drawY = posY + offset.y;
        // Rounding snaps the icon to whole pixels so it does not shimmer while the actor moves.
        batch.draw(frame, MathUtils.round(drawX), MathUtils.round(drawY + frame.getRegionHeight()), frame.getRegionWidth(), -frame.getRegionHeight());
        if (ic.getLightLevel() > 0) {
            addLight(ic.getLightLevel(), ic.getLightColor(), 0, 0);
        }
    }

    /**
     * Besides the visibility and kind 2 checks, drawBars draws nothing until a bar setter has run.
     */
    public void renderBars(SpriteBatch batch, OrthographicCamera camera, Settings settings) {
        if (!visible || kind == 2) return;
        drawBars(batch, camera, settings);
    }

    /**
     * Example with tile 32: barW 22, bar height 2, barX = x + 5, hpY = y − 3, and the timer row at
     * hpY − 3. Each row is framed by a one-pixel black border.
     */
    private void drawBars(SpriteBatch batch, OrthographicCamera camera, Settings settings) {
        float roundedX = MathUtils.round(posX);
        float roundedY = MathUtils.round(posY);
        if (showTimer) {
            if (shapes == null) shapes = new ShapeRenderer();
            float tile = settings.getTileSize();
            float barW = MathUtils.round(tile * 0.7f);
            float hpH = MathUtils.round(tile * 0.07f);
            float gap = 1f;
            float barX = MathUtils.round(roundedX + (tile - barW) * 0.5f);
            float hpY = MathUtils.round(roundedY - hpH - gap);
            float timerY = MathUtils.round(hpY - (hpH + gap));
            // Ending the batch draws its queued sprites before the shapes, and restarting it
            // afterwards leaves the caller with a running batch.
            batch.end();
            shapes.setProjectionMatrix(camera.combined);
            shapes.begin(ShapeRenderer.ShapeType.Filled);
            shapes.setColor(Color.BLACK);
            shapes.rect(barX - 1f, timerY - 1f, barW + 2f, hpH + 2f);
            shapes.setColor(0.5f, 0.5f, 0.5f, 1f);
            shapes.rect(barX, timerY, barW, hpH);
            // The timerY row fills with hpRatio in green, and the hpY row fills with timerRatio in
            // yellow.
            shapes.setColor(Color.GREEN);
            shapes.rect(barX, timerY, barW * hpRatio, hpH);
            shapes.setColor(Color.BLACK);
            shapes.rect(barX - 1f, hpY - 1f, barW + 2f, hpH + 2f);
            shapes.setColor(0.5f, 0.5f, 0.5f, 1f);
            shapes.rect(barX, hpY, barW, hpH);
            shapes.setColor(Color.YELLOW);
            shapes.rect(barX, hpY, barW * timerRatio, hpH);
            shapes.end();
            batch.begin();
            return;
        }
        if (!singleHp && !dualBar) return;
        // The ring is centred on the tile with a radius of half a tile, and the batch is paused
        // around it as it is for the shape bars.
        if (settings.isCircularBars()) {
            // The options' circular bars: health (and the second bar) as rings beside the tile.
            float tile = settings.getTileSize();
            batch.end();
            CircleBarRenderer.getInstance().draw(camera, ringAnchor.set(posX + tile / 2f, posY + tile / 2f), tile / 2f, hpRatio, secondRatio);
            batch.begin();
            return;
        }
        if (shapes == null) shapes = new ShapeRenderer();
        float tile = settings.getTileSize();
        float barW = MathUtils.round(tile * 0.7f);
        float hpH = MathUtils.round(tile * 0.07f);
        float gap = 1f;
        float barX = MathUtils.round(roundedX + (tile - barW) * 0.5f);
        float hpY = MathUtils.round(roundedY - hpH - gap);
        batch.end();
        shapes.setProjectionMatrix(camera.combined);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // Two rows: secondRatio in blue at hpY, and hpRatio in green one row further on at firstY.
        if (dualBar) {
            shapes.setColor(Color.BLACK);
            shapes.rect(barX - 1f, hpY - 1f, barW + 2f, hpH + 2f);
            shapes.setColor(0.5f, 0.5f, 0.5f, 1f);
            shapes.rect(barX, hpY, barW, hpH);
            shapes.setColor(Color.BLUE);
            shapes.rect(barX, hpY, barW * secondRatio, hpH);
            float firstY = MathUtils.round(hpY - (hpH + gap));
            shapes.setColor(Color.BLACK);
            shapes.rect(barX - 1f, firstY - 1f, barW + 2f, hpH + 2f);
            shapes.setColor(0.5f, 0.5f, 0.5f, 1f);
            shapes.rect(barX, firstY, barW, hpH);
            shapes.setColor(Color.GREEN);
            shapes.rect(barX, firstY, barW * hpRatio, hpH);
        }
        else {
            Color barColor;
            // The colour of a single bar follows kind: 3 gives yellow, 4 gives red, anything else
            // gives green.
            switch (kind) {
                case 3:
                    barColor = Color.YELLOW;
                    break;
                case 4:
                    barColor = Color.RED;
                    break;
                default:
                    barColor = Color.GREEN;
            }
            shapes.setColor(Color.BLACK);
            shapes.rect(barX - 1f, hpY - 1f, barW + 2f, hpH + 2f);
            shapes.setColor(0.5f, 0.5f, 0.5f, 1f);
            shapes.rect(barX, hpY, barW, hpH);
            shapes.setColor(barColor);
            shapes.rect(barX, hpY, barW * hpRatio, hpH);
        }
        shapes.end();
        batch.begin();
    }

    /**
     * A live bubble takes the place of the name label; hidden actors and kind 2 show neither.
     */
    public void renderLabel(SpriteBatch batch, Settings settings) {
        if (!visible || kind == 2) return;
        if (bubbleText != null) {
            drawBubble(batch, settings, bubbleText);
        }
        else {
            drawLabel(batch, settings);
        }
    }

    private void drawLabel(SpriteBatch batch, Settings settings) {
        if (kind == 2) return;
        String str = getDisplayName(settings);
        // The font is chosen from the final text, which may include the stack suffix.
        BitmapFont font = Assets.getFontForText(str);
        layout.setText(font, str);
        float textWidth = layout.width;
        float tileSize = settings.getTileSize();
        float textX = posX + (tileSize - textWidth) / 2f;
        // iconY = base − size − 0.1·tile, where base is posY − 20, or posY − 30 when any bar is
        // shown. For example, tile 32 with no bars gives posY − 55.2, rounded.
        TextureRegion rankIcon = Assets.getAnimationFrame(getRank(), stateTime);
        if (rankIcon != null) {
            float size = Math.round(tileSize);
            float iconX = Math.round(posX + (tileSize - size) * 0.5f);
            float base = singleHp || dualBar || showTimer ? posY - 30f : posY - 20f;
            float iconY = Math.round(base - size - tileSize * 0.1f);
            batch.draw(rankIcon, iconX, iconY, size, size);
        }
        Color color;
        switch (kind) {
            case 5:
                color = Color.GREEN;
                break;
            case 3:
                color = Color.YELLOW;
                break;
            case 4:
                color = Color.RED;
                break;
            case 6:
                color = Color.GREEN;
                break;
            case 1:
                color = Color.GREEN;
                break;
            default:
                color = Color.WHITE;
        }
        // For kind 1 the raw name's prefix overrides the colour, matched case-insensitively:
        // marker code 3 gives light blue, "GM-" or "General-" gives red, and "PM-" gives blue.
        if (kind == 1 && name != null && !name.isEmpty()) {
            if (name.charAt(0) == 3) {
                color = new Color(0.35f, 0.65f, 1f, 1f);
            }
            else if (name.regionMatches(true, 0, "GM-", 0, 3) || name.regionMatches(true, 0, "General-", 0, 8)) {
                color = Color.RED;
            }
            else if (name.regionMatches(true, 0, "PM-", 0, 3)) {
                color = Color.BLUE;
            }
        }
        // The baseline sits 20 pixels from posY, or 30 when bars are shown, and is shifted by a
        // further line height for each newline so that multi-line text clears the bars.
        float baseline = posY - 20f;
        if (singleHp || dualBar || showTimer) baseline = posY - 30f;
        float shadowOffset = tileSize * 0.04f;
        int extraLines = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '\n') extraLines++;
        }
        if (extraLines > 0) baseline -= extraLines * font.getLineHeight();
        float roundedX = Math.round(textX);
        float roundedY = Math.round(baseline - shadowOffset);
        // The flush draws pending sprites with the old matrix. The matrix is then mirrored in y
        // about roundedY so that text renders upright in the flipped view, and the saved matrix is
        // restored at the end.
        batch.flush();
        savedMatrix.set(batch.getProjectionMatrix());
        tmpMatrix.set(savedMatrix);
        tmpMatrix.translate(roundedX, roundedY, 0f);
        tmpMatrix.scale(1f, -1f, 1f);
        tmpMatrix.translate(-roundedX, -roundedY, 0f);
        batch.setProjectionMatrix(tmpMatrix);
        // A limit of -1 keeps trailing empty lines, so the line count matches the newlines counted
        // above.
        String[] lines = str.split("\n", -1);
        float lineHeight = font.getLineHeight();
        float lineY = roundedY;
        float baseX = posX + tileSize / 2f;
        int type = 0;
        // A first line such as "#2" followed by more lines sets type 2; a value that fails to
        // parse leaves type 0.
        if (lines.length > 1 && lines[0].length() > 1 && lines[0].charAt(0) == '#') {
            try {
                type = Integer.parseInt(lines[0].substring(1).trim());
            }
            catch (NumberFormatException ignored) {
            }
        }
        // Example: type 1 shifts the lines by two line heights minus 0.3 tile, and type 3 shifts
        // them only by minus 0.3 tile.
        if (type >= 1 && type <= 3) {
            lineY += (3 - type) * lineHeight - tileSize * 0.3f;
        }
        for (int li = 0; li < lines.length; li++) {
            String line = lines[li];
            // Empty lines draw nothing but keep their slot, because dl is computed from the index
            // li.
            if (line.isEmpty()) continue;
            layout.setText(font, line);
            float da = Math.round(baseX - layout.width / 2f);
            float dl = Math.round(lineY + li * lineHeight);
            // Four black copies, each one pixel off in a different direction, form the outline
            // under the coloured text.
            font.setColor(Color.BLACK);
            font.draw(batch, line, da - 1f, dl);
            font.draw(batch, line, da + 1f, dl);
            font.draw(batch, line, da, dl - 1f);
            font.draw(batch, line, da, dl + 1f);
            Color finalColor = color;
            // Types 1 to 3 recolour only the first line, to red, green or royal.
            if (li == 0 && type >= 1) {
                if (type == 1) finalColor = Color.RED;
                else if (type == 2) finalColor = Color.GREEN;
                else if (type == 3) finalColor = Color.ROYAL;
                else finalColor = Color.GOLD;
            }
            font.setColor(finalColor);
            font.draw(batch, line, da, dl);
        }
        batch.setProjectionMatrix(savedMatrix);
        // The shared font is reset to white for the next text drawn with it.
        font.setColor(Color.WHITE);
    }

    private void drawBubble(SpriteBatch batch, Settings settings, String text) {
        // The text wraps into a box five tiles wide centred on the tile, with the speaker header
        // one line above the wrapped body. A null name gives the header ":".
        if (text == null || text.isEmpty()) return;
        String speaker = (name != null ? name : "") + ":";
        BitmapFont bubbleFont = Assets.getFontForText(speaker + " " + text);
        float tileSize = settings.getTileSize();
        float bubbleWidth = tileSize * 5f;
        float originalLineHeight = bubbleFont.getData().lineHeight;
        bubbleFont.getData().setLineHeight(originalLineHeight * 1f);
        // Measures the wrapped height so that the body baseline can be placed to clear it.
        layout.setText(bubbleFont, text, Color.YELLOW, bubbleWidth, Align.center, true);
        bubbleFont.getData().setLineHeight(originalLineHeight);
        // The offset from posY is 0.3 tile, or 0.35 tile when bars are shown.
        float bubbleOffset = singleHp || dualBar || showTimer ? tileSize * 0.35f : tileSize * 0.3f;
        float baseline = posY - bubbleOffset;
        float bodyBaseline = baseline + layout.height;
        float headerBaseline = bodyBaseline + bubbleFont.getLineHeight();
        float roundedX = Math.round(posX + tileSize / 2f - bubbleWidth / 2f);
        float roundedY = Math.round(baseline);
        // Uses the same y mirror about roundedY as drawLabel, so the wrapped text stays upright.
        batch.flush();
        savedMatrix.set(batch.getProjectionMatrix());
        tmpMatrix.set(savedMatrix);
        tmpMatrix.translate(roundedX, roundedY, 0f);
        tmpMatrix.scale(1f, -1f, 1f);
        tmpMatrix.translate(-roundedX, -roundedY, 0f);
        batch.setProjectionMatrix(tmpMatrix);
        bubbleFont.setColor(Color.BLACK);
        bubbleFont.draw(batch, text, roundedX - 1f, bodyBaseline, bubbleWidth, Align.center, true);
        bubbleFont.draw(batch, text, roundedX + 1f, bodyBaseline, bubbleWidth, Align.center, true);
        bubbleFont.draw(batch, text, roundedX, bodyBaseline - 1f, bubbleWidth, Align.center, true);
        bubbleFont.draw(batch, text, roundedX, bodyBaseline + 1f, bubbleWidth, Align.center, true);
        bubbleFont.setColor(Color.YELLOW);
        bubbleFont.draw(batch, text, roundedX, bodyBaseline, bubbleWidth, Align.center, true);
        bubbleFont.setColor(Color.BLACK);
        bubbleFont.draw(batch, speaker, roundedX - 1f, headerBaseline, bubbleWidth, Align.center, false);
        bubbleFont.draw(batch, speaker, roundedX + 1f, headerBaseline, bubbleWidth, Align.center, false);
        bubbleFont.draw(batch, speaker, roundedX, headerBaseline - 1f, bubbleWidth, Align.center, false);
        bubbleFont.draw(batch, speaker, roundedX, headerBaseline + 1f, bubbleWidth, Align.center, false);
        bubbleFont.setColor(Color.YELLOW);
        bubbleFont.draw(batch, speaker, roundedX, headerBaseline, bubbleWidth, Align.center, false);
        batch.setProjectionMatrix(savedMatrix);
        bubbleFont.setColor(Color.WHITE);
    }

    public boolean fillTimerBounds(Settings settings, Vector2 pos, int[] barPtr) {
        // Reports where a timer icon belongs beside the timer row and which bar index it uses. It
        // returns false, leaving pos and barPtr untouched, when no timer is set or timerValue is
        // negative. barPtr needs at least one element.
        if (!showTimer) return false;
        if (timerValue < 0) return false;
        int barIndex;
        // 77 or more gives 11, 60 to 76 gives 10, 25 to 59 gives 9, and below 25 gives 8; for
        // example, 50 gives 9.
        if (timerValue >= 77) barIndex = 11;
        else if (timerValue >= 60) barIndex = 10;
        else if (timerValue >= 25) barIndex = 9;
        else barIndex = 8;
        // This repeats the timer-row geometry of drawBars so the icon lines up with the bar, so
        // the two must change together.
        float tile = settings.getTileSize();
        float barW = MathUtils.round(tile * 0.7f);
        float hpH = MathUtils.round(tile * 0.07f);
        float gap = 1f;
        float roundedX = MathUtils.round(posX);
        float roundedY = MathUtils.round(posY);
        float barX = MathUtils.round(roundedX + (tile - barW) * 0.5f);
        float hpY = MathUtils.round(roundedY - hpH - gap);
        float timerY = MathUtils.round(hpY - (hpH + gap));
        // The icon sits one pixel to the right of the bar and 0.2 tile, rounded, from the timer
        // row; tile 32 gives barX + 23 and timerY + 6.
        float iconX = MathUtils.round(barX + barW + gap);
        float iconY = MathUtils.round(timerY + MathUtils.round(tile * 0.2f));
        pos.set(iconX, iconY);
        barPtr[0] = barIndex;
        return true;
    }
}
