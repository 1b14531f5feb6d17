/*
 * Decodes a compact map of cells to tile ids and returns null on any failure. The input is one
 * version byte that must equal 2, then a zigzag varint entry count, then a gzip stream. After
 * decompression, each entry is three zigzag varint deltas for plane, row and column, followed by a
 * tile id. The coordinates add up from zero across the entries. An empty result is also reported
 * as null.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class CompressedMapReader {

    public static Map<CellPos, Integer> decode(byte[] data) {
        if (data == null || data.length < 3) return null;
        try {
            int[] position = { 0 };
            int version = data[position[0]++];
            if (version != 2) return null;

            int entryCount = readZigZagVarint(data, position);
            // Rejects counts that are not positive or are above 4,000,000. This also limits the
            // presized buffers to 16 MB and 8 million map slots.
            if (entryCount <= 0 || entryCount > 4_000_000) return null;

            ByteArrayInputStream byteIn = new ByteArrayInputStream(data, position[0], data.length - position[0]);
            GZIPInputStream gz = new GZIPInputStream(byteIn);

            ByteArrayOutputStream decompBuffer = new ByteArrayOutputStream(entryCount * 4);
            byte[] chunk = new byte[8192];
            int n;
            while ((n = gz.read(chunk)) > 0) decompBuffer.write(chunk, 0, n);
            gz.close();

            byte[] decompressed = decompBuffer.toByteArray();
            Map<CellPos, Integer> result = new HashMap<>(entryCount * 2);

            int[] pos = { 0 };
            int plane = 0, row = 0, col = 0;
            // Coordinates are stored as deltas from the previous entry
            for (int i = 0; i < entryCount && pos[0] < decompressed.length; i++) {
                int dp = readZigZagVarint(decompressed, pos);
                int dr = readZigZagVarint(decompressed, pos);
                int dc = readZigZagVarint(decompressed, pos);
                plane += dp;
                row   += dr;
                col   += dc;
                // An entry whose data ends right after its three deltas is dropped, because it has
                // no tile id.
                if (pos[0] >= decompressed.length) break;
                int tileId = readZigZagVarint(decompressed, pos);
                result.put(new CellPos(row, col, plane), tileId);
            }
            return result.isEmpty() ? null : result;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads little-endian 7-bit groups, stopping at a byte whose high bit is clear, at the end of
     * the buffer, or after six bytes. For example, the bytes 0x96 0x01 give a raw value of 150.
     */
    private static int readZigZagVarint(byte[] buf, int[] pos) {
        int result = 0;
        int shift  = 0;
        while (pos[0] < buf.length) {
            int b = buf[pos[0]++] & 0xFF;
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
            if (shift > 35) break;
        }
        // Zigzag decoding maps even raw values to non-negative numbers and odd ones to negative
        // numbers. Raw 150 becomes 75, raw 3 becomes -2 and raw 4 becomes 2.
        return (result >>> 1) ^ -(result & 1);
    }
}
