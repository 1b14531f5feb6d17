/*
 * Holds short-array chunks in a map keyed by one long packed from x, y and z, so the get, set,
 * fetch and store methods all reach the same entry; storing null or empty data removes that entry.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

public class ChunkStore {
    private Map<Long, short[]> chunks = new HashMap<>();

    private long packKey(int cx, int cy, int z) {
        // Bits 0 to 29 hold cy, bits 30 to 59 hold cx and bits 60 to 63 hold the low four bits of
        // z; for example (1, 2, 0) packs to 2^30 + 2.
        return ((long) z << 60) | ((cx & 0x3FFFFFFFL) << 30) | (cy & 0x3FFFFFFFL);
    }

    public void setChunk(int cx, int cy, int z, short[] data) {
        long key = packKey(cx, cy, z);
        if (data == null || data.length == 0) {
            chunks.remove(key);
        } else {
            chunks.put(key, data);
        }
    }

    public short[] getChunk(int cx, int cy, int z) {
        return chunks.get(packKey(cx, cy, z));
    }

    // Aliases for getChunk/setChunk
    public short[] fetchChunk(int cx, int cy, int z) { return getChunk(cx, cy, z); }
    public void storeChunk(int cx, int cy, int z, short[] data) { setChunk(cx, cy, z, data); }
}
