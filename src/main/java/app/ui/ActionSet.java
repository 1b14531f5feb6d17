/*
 * Holds one outfit's animation frames keyed by state id. The constructor copies the given map, so
 * later changes to the caller's map are not seen here.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

/** An outfit's frames by action (state) id. */
public class ActionSet {

    private final int key;
    public final Map<Integer, AnimationFrames> frames;

    public ActionSet(int key, Map<Integer, AnimationFrames> frames) {
        this.key = key;
        this.frames = new HashMap<>(frames);
    }

    public boolean hasState(int state) {
        return frames.containsKey(state);
    }
}
