/*
 * Collects tile ids. The first id added becomes the primary and later ones go to an extras list.
 * Readers get either the newest id of one group by index or every id in group order.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public class TileIds {
    private int columns;
    private int rows;
    private int layer;
    /**
     * When true, addTileId prints each id with the calling method's name; getStackTrace()[2] is
     * that caller, because index 0 is getStackTrace and index 1 is addTileId itself.
     */
    public boolean logChanges = false;
    private int primaryTileId;
    private List<Integer> firstTileIds;
    private List<Integer> extraTileIds;
    private List<Integer> lastTileIds;
    private int count;
    private TileOwner owner;
    private String name;
    private String label;

    public TileIds(int columns, int rows, int layer) {
        this.columns = columns;
        this.rows = rows;
        this.layer = layer;
        // -1 marks that no primary id is set yet.
        primaryTileId = -1;
        firstTileIds = new ArrayList<>();
        extraTileIds = new ArrayList<>();
        lastTileIds = new ArrayList<>();
        count = 0;
        owner = null;
        name = null;
        label = null;
    }

    // The first id becomes the primary one, later ids are appended to the extras
    public void addTileId(int tileId) {
        if (logChanges) System.out.println("[CHANGE-MUT] addTileId(" + tileId + ") from " + Thread.currentThread().getStackTrace()[2].getMethodName());
        // An id of -1 leaves the primary unset, so the next id added takes its place instead of
        // going to the extras.
        if (this.primaryTileId == -1) {
            this.primaryTileId = tileId;
        } else {
            extraTileIds.add(tileId);
        }
    }
    
    /**
     * Same rule as addTileId, widening the short to int but without the change log; negative
     * shorts stay negative, e.g. (short) -2 becomes -2.
     */
    public void addTileIdShort(short tileId) {
        int t = (int) tileId;
        if (primaryTileId == -1) {
            primaryTileId = t;
        } else {
            extraTileIds.add(t);
        }
    }

    /**
     * Index 0 gives the primary; 1, 2 and 3 give the last element of the first, extra and last
     * lists; empty lists and any other index give -1.
     */
    public int getTileIdAt(int idx) {
        if (idx == 0) {
            return primaryTileId;
        } else if (idx == 1) {
            return firstTileIds.isEmpty() ? -1 : firstTileIds.get(firstTileIds.size() - 1);
        } else if (idx == 2) {
            return extraTileIds.isEmpty() ? -1 : extraTileIds.get(extraTileIds.size() - 1);
        } else if (idx == 3) {
            return lastTileIds.isEmpty() ? -1 : lastTileIds.get(lastTileIds.size() - 1);
        }
        return -1;
    }

    /**
     * Order is primary (if set), then the first, extra and last lists; the result is a fresh list,
     * so changing it leaves this object untouched.
     */
    public List<Integer> getAllTileIds() {
        ArrayList<Integer> all = new ArrayList<>();
        if (primaryTileId != -1) {
            all.add(primaryTileId);
        }
        all.addAll(firstTileIds);
        all.addAll(extraTileIds);
        all.addAll(lastTileIds);
        return all;
    }
}
