package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TileStreamTest {

    /** A dictionary of 1200 values (value i is i, so 0 ends a tile) with a two-level tree. */
    static byte[] dictionary() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 1200;
        out.write(n & 0xFF);
        out.write(n >> 8);
        for (int i = 0; i < n; i++) {
            out.write(i >> 8);
            out.write(i & 0xFF);
        }
        // Root (node 0): bit 0 -> leaf 0, bit 1 -> inner node 1; node 1: bit 0 -> leaf 1, bit 1 -> leaf 2.
        short[] tree = new short[2 * n - 2];
        tree[0] = 0;
        tree[1] = -1;
        tree[2] = 1;
        tree[3] = 2;
        for (short s : tree) {
            out.write(s & 0xFF);
            out.write((s >> 8) & 0xFF);
        }
        return out.toByteArray();
    }

    /** The walk GameClient makes: symbols until one whose value is 0, swapping each after use. */
    static List<Integer> readTile(BitReader br, ShortTable table) {
        List<Integer> ids = new ArrayList<>();
        while (true) {
            int i = 0;
            short[] tree = table.getSecondary();
            while ((i = tree[-i * 2 + br.readBit()]) < 0) { }
            short value = table.valueAt(i);
            table.swapAdjacent(i);
            if (value == 0) return ids;
            ids.add((int) value);
        }
    }

    @Test
    void decodesTileRunsAndSwapsAdjacentEntries() throws Exception {
        ShortTable table = new ShortTable(dictionary());
        // Bits, least significant first: symbols 2, 2, 0 then 2, 0 (1,1 1,1 0 1,1 0) = 0b01101111.
        BitReader br = new BitReader(new ByteReader(new byte[] { 0b01101111 }, 0));

        // Symbol 2 gives 2, then entries 1 and 2 swap, so the same symbol next gives 1.
        assertEquals(List.of(2, 1), readTile(br, table));
        assertEquals(List.of(2), readTile(br, table));
        assertEquals(2, table.valueAt(1));
        assertEquals(1, table.valueAt(2));

        table.reload();
        assertEquals(2, table.valueAt(2));
    }
}
