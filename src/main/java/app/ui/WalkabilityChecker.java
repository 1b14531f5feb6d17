package app.ui;

import com.badlogic.gdx.Gdx;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checks the cell one step from a position. Missing tile data means blocked for isWalkable, but
 * neither shadow nor hazard for the other two checks.
 */
public class WalkabilityChecker {
    private final Map<CellPos, TileIds> tiles;

    // Tile ID groups; not consulted by the checks below.
    private static final Set<Integer> blockedTileIds = new HashSet<>(Arrays.asList(
            2586, 2588, 2590, 2592,
            5570,
            6148,
            6965, 6966
    ));

    private static final Set<Integer> alternateTileIds = new HashSet<>(Arrays.asList(
            2587, 2589, 2591, 2593,
            6967
    ));

    // Guards against flooding the error log: report each missing ground tile once.
    private static final Set<Integer> reportedMissing = new HashSet<>();

    /**
     * Inclusive rectangles on floor 7 where isWalkable ignores certain tile IDs.
     */
    private static boolean inSouthArea(CellPos p) { return p != null && p.z() == 7 && p.x() >= 30926 && p.x() <= 30944 && p.y() >= 32384 && p.y() <= 32401; }
    private static boolean inEastArea(CellPos p) { return p != null && p.z() == 7 && p.x() >= 31406 && p.x() <= 31431 && p.y() >= 32432 && p.y() <= 32452; }
    private static boolean inWestArea(CellPos p) { return p != null && p.z() == 7 && p.x() >= 30476 && p.x() <= 30491 && p.y() >= 32428 && p.y() <= 32441; }
    private static boolean inNorthArea(CellPos p) { return p != null && p.z() == 7 && p.x() >= 29959 && p.x() <= 29977 && p.y() >= 32297 && p.y() <= 32313; }
    private static boolean inCentralArea(CellPos p) { return p != null && p.z() == 7 && p.x() >= 30293 && p.x() <= 30311 && p.y() >= 32320 && p.y() <= 32334; }

    public WalkabilityChecker(Map<CellPos, TileIds> tiles) {
        this.tiles = tiles;
    }

    /**
     * Checks whether movement is allowed in a given direction.
     * Returns true if the next tile is walkable, false if blocked.
     */
    public boolean isWalkable(CellPos pos, byte dir) {
        // An unknown dir leaves the position unchanged, so the current cell itself is tested. The
        // lookup needs CellPos to compare equal by value.
        CellPos nextPos = moveByDirection(pos, dir);
        TileIds target = tiles.get(nextPos);
        if (target == null) return false; // no tile data = blocked

        // A tile with a shadow sprite is a collision, as isBlocked counts it
        for (int id : target.getAllTileIds()) {
            TileSprite sprite = Assets.tileLoader.getSprite(id);
            if (sprite != null && sprite.isShadow()) return false;
        }

        // Overlay tiles are walkable (see isHazard)
        for (int id : target.getAllTileIds()) {
            TileSprite sprite = Assets.tileLoader.getSprite(id);
            if (sprite != null && sprite.isOverlay()) return true;
        }

        // Some tile IDs are ignored inside specific areas
        boolean inSouth = inSouthArea(nextPos);
        boolean inCentral = inCentralArea(nextPos);
        boolean inNorth = inNorthArea(nextPos);
        boolean inWest = inWestArea(nextPos);
        boolean inEast = inEastArea(nextPos);

        for (Integer tileId : target.getAllTileIds()) {
            if (inSouth && tileId == 6059) continue;
            if (inCentral && (tileId == 6059 || tileId == 5435)) continue;
            if (inNorth && tileId == 5421) continue;
            if (inWest && tileId == 5435) continue;
            if (inEast && (tileId == 5435 || tileId == 5752)) continue;

            TileSprite sprite = Assets.tileLoader.getSprite(tileId);
            if (sprite != null && sprite.isBlocking()) return false;
        }

        // A ground tile without a sprite is treated as blocking.
        int groundId = target.getTileIdAt(0);
        // A ground ID of -1 means there is no ground tile; only a ground ID with no sprite blocks.
        if (groundId != -1 && Assets.tileLoader.getSprite(groundId) == null) {
            reportMissingTile(groundId);
            return false;
        }

        return true;
    }

    private static void reportMissingTile(int tileId) {
        // The set is static, so the cap is shared by all checkers. Once more than 200 IDs have
        // been logged, further missing IDs are skipped without logging.
        if (reportedMissing.size() > 200) return; // stop flooding the log
        if (reportedMissing.add(tileId)) {
            // tileId >> 8 gives the pack number; e.g. tile 5570 is in pack 21.
            Gdx.app.error("WalkabilityChecker", "ground tile " + tileId
                    + " (pack " + (tileId >> 8) + ") has no sprite -- pack data is stale or"
                    + " failed to load; treating it as blocking");
        }
    }

    /**
     * Checks if there is a shadow (collision) tile in the target direction.
     */
    public boolean isBlocked(CellPos pos, byte dir) {
        CellPos nextPos = moveByDirection(pos, dir);
        TileIds target = tiles.get(nextPos);
        // Unlike isWalkable, a cell with no tile data counts as not blocked here.
        if (target == null) return false;

        for (int id : target.getAllTileIds()) {
            TileSprite sprite = Assets.tileLoader.getSprite(id);
            if (sprite != null && sprite.isShadow()) return true;
        }
        return false;
    }

    /**
     * Checks if there is an overlay tile in the direction.
     */
    public boolean isHazard(CellPos pos, byte dir) {
        CellPos nextPos = moveByDirection(pos, dir);
        TileIds target = tiles.get(nextPos);
        if (target == null) return false;
        for (int id : target.getAllTileIds()) {
            TileSprite sprite = Assets.tileLoader.getSprite(id);
            if (sprite != null && sprite.isOverlay()) return true;
        }
        return false;
    }

    CellPos moveByDirection(CellPos pos, byte dir) {
        // Codes 100..103 give y-1, x+1, y+1 and x-1. Any other code returns pos itself.
        switch (dir) {
            case 100 -> { return new CellPos(pos.x(), pos.y() - 1, pos.z()); }
            case 101 -> { return new CellPos(pos.x() + 1, pos.y(), pos.z()); }
            case 102 -> { return new CellPos(pos.x(), pos.y() + 1, pos.z()); }
            case 103 -> { return new CellPos(pos.x() - 1, pos.y(), pos.z()); }
            default -> { return pos; }
        }
    }
}
