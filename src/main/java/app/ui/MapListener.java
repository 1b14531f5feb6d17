/*
 * Declares the callbacks through which world-view updates are delivered. It holds no state and
 * fixes no call order, so each implementer decides how tiles, objects, creatures and effects are
 * stored and updated.
 */
package app.ui;

import java.util.Map;

/** Receives the world view from the game server: tiles, objects, creatures and effects. */
public interface MapListener {
    void onStatusValue(int slot, int value);
    /**
     * All tiles arrive at once as a map keyed by cell position, not one call per tile.
     */
    void onTilesLoaded(Map<CellPos, TileIds> tiles);
    void onPositionSet(boolean moved);
    void onObjectAdded(int index, int spriteId, int z);
    void onObjectRemoved(int index);
    /**
     * Every value is passed as a plain int; this interface gives them no meaning beyond their
     * parameter names.
     */
    void onCreatureSpawned(int id, int type, int code, int hi, int lo, int v0, int v1,
                           int c0, int c1, int c2, int c3, int c4);
    void onCreatureAction(int creatureId, int eventType);
    void onCreatureRemoved(int creatureId);
    void onCreatureUpdated(int id, int index, int width, String label, int padding, int nameColor,
                           int frameHeight, int g0, int g1, int b0, int b1, int c0, int c1, int c2, int c3, int c4,
                           int value, int extra);
    /**
     * The state code is a byte here, while the other creature callbacks take ints.
     */
    void onCreatureState(int id, int index, byte code);
    void onCreatureDirection(int creatureId, int direction);
    void onCreatureMove(int index, int type);
    void onCreatureText(int index, int code, String text);
    void onEffectChanged(int target, int direction);
    void onEffectRemoved(int id);
    void onEffectTick(int type);
    void onObjectState(int index, int code, int hi, int lo, int v0, int v1,
                       int c0, int c1, int c2, int c3, int c4);
    void onNamedObject(int id, String name);
    void onTileEffect(int a, int b);
    void onTileChanged(int id, int value);
}
