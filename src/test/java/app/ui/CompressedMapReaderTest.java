/*
 * Builds a compressed map payload by hand and checks that CompressedMapReader decodes its
 * delta-coded cells and rejects a wrong version byte. Also checks that ChunkStore keeps chunks at
 * negative and positive coordinates apart.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class CompressedMapReaderTest {

    /**
     * Zigzag-encodes v and then writes 7 bits per byte, low bits first, with the high bit set on
     * every byte but the last.
     */
    static void varint(ByteArrayOutputStream out, int v) {
        // The shift and xor map 0, -1, 1, -2 to 0, 1, 2, 3, so small negative deltas stay one
        // byte. For example 200 becomes 400, which is written as 0x90 and then 0x03.
        int z = (v << 1) ^ (v >> 31);
        while ((z & ~0x7F) != 0) {
            out.write((z & 0x7F) | 0x80);
            z >>>= 7;
        }
        out.write(z);
    }

    @Test
    void decodesDeltaCodedCells() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // (plane, row, col) deltas then the tile id: (7, 100, 200) = 150, then (7, 99, 201) = 3.
        int[][] entries = { { 7, 100, 200, 150 }, { 0, -1, 1, 3 } };
        for (int[] e : entries) for (int v : e) varint(body, v);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(gz)) {
            g.write(body.toByteArray());
        }
        // The layout is a version byte of 2, then the entry count as a plain varint, then the
        // gzipped entries.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(2);
        varint(data, entries.length);
        data.write(gz.toByteArray());

        Map<CellPos, Integer> map = CompressedMapReader.decode(data.toByteArray());
        assertEquals(2, map.size());
        // CellPos takes (row, col, plane). The second entry's deltas (0, -1, 1) added to (7, 100,
        // 200) give plane 7, row 99, col 201.
        assertEquals(150, map.get(new CellPos(100, 200, 7)));
        assertEquals(3, map.get(new CellPos(99, 201, 7)));

        byte[] wrongVersion = data.toByteArray();
        wrongVersion[0] = 1;
        // Any version byte but 2 makes decode return null rather than throw.
        assertNull(CompressedMapReader.decode(wrongVersion));
    }

    @Test
    void chunksOnEitherSideOfZeroKeepTheirOwnData() {
        ChunkStore store = new ChunkStore();
        short[] west = { 1 }, east = { 2 }, below = { 3 };
        // The setChunk/storeChunk and getChunk/fetchChunk pairs are used interchangeably.
        // Coordinates -1 and 2 on x and -1 and 0 on y must not share a key.
        store.setChunk(-1, -1, 7, west);
        store.setChunk(2, -1, 7, east);
        store.storeChunk(-1, 0, 6, below);
        // assertSame demands the very array that was stored, not just an equal one.
        assertSame(west, store.getChunk(-1, -1, 7));
        assertSame(east, store.fetchChunk(2, -1, 7));
        assertSame(below, store.getChunk(-1, 0, 6));
    }
}
