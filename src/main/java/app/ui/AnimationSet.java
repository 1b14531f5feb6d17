/*
 * Looks up an animation clip by integer id and passes a state time to it for the current frame or
 * draw offset. The clip map is copied when the object is built.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;
import java.util.Map;

public class AnimationSet {

    private final int sheetId;
    public final Map<Integer, CreatureClip> clips;

    public AnimationSet(int sheetId, Map<Integer, CreatureClip> clips) {
        this.sheetId = sheetId;
        this.clips = new HashMap<>(clips);
    }

    public TextureRegion getFrame(int clipId, float stateTime) {
        CreatureClip anim = clips.get(clipId);
        return anim != null ? anim.getFrame(stateTime) : null;
    }

    public Vector2 getOffset(int clipId, float stateTime) {
        CreatureClip anim = clips.get(clipId);
        // An unknown clip id gives a null frame but a fresh zero offset, so only frames need a
        // null check.
        return anim != null ? anim.getOffset(stateTime) : new Vector2();
    }
}
