package app.ui;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A fixed-capacity little-endian byte buffer used to build binary payloads.
 */
public class ByteWriter {

    /**
     * Capacity is fixed: writing past it throws BufferOverflowException, and the buffer never
     * grows.
     */
    private ByteBuffer buf;

    public ByteWriter() {
        this(9000);
    }

    public ByteWriter(int capacity) {
        buf = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns the bytes written so far. flip() sets the position back to zero, so later writes
     * would overwrite from the start; call this once, when writing is finished.
     */
    public byte[] toBytes() {
        byte[] out = new byte[buf.position()];
        buf.flip();
        buf.get(out);
        return out;
    }

    public final void writeByte(int v) {
        buf.put((byte) (v & 0xFF));
    }

    public final void writeShort(int v) {
        // Only the low 16 bits are kept, and they are written low byte first.
        buf.putShort((short) v);
    }

    public final void writeInt(int v) {
        buf.putInt(v);
    }

    public void writeBytes(byte[] data) {
        if (data != null && data.length > 0) {
            buf.put(data);
        }
    }

    public final void writeString(String s) {
        if (s == null) {
            buf.put((byte) 0);
        } else {
            try {
                byte[] bytes = s.getBytes("UTF-8");
                int ml = bytes.length;
                // 255 bytes or more take the long form, FF and a 16-bit length, as in
                // writeLongString.
                if (ml < 255) {
                    buf.put((byte) ml);
                } else {
                    buf.put((byte) 0xFF);
                    buf.putShort((short) ml);
                }
                if (ml > 0) {
                    buf.put(bytes);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                buf.put((byte) 0);
            }
        }
    }

    /**
     * Writes a length-prefixed UTF-8 string: one length byte, or {@code 0xFF}
     * followed by a little-endian 16-bit length for strings of 255 bytes or
     * more. A null or empty string is written as a single zero byte.
     */
    public final void writeLongString(String s) {
        byte[] txt = (s == null) ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        int ml = txt.length;
        if (ml == 0) {
            buf.put((byte) 0);
            return;
        }
        // 255 cannot use the short form because 0xFF marks the long form; e.g. 300 bytes are
        // written as FF 2C 01.
        if (ml < 255) {
            buf.put((byte) ml);
        } else {
            buf.put((byte) 0xFF);
            buf.put((byte) (ml & 0xFF));
            buf.put((byte) ((ml >> 8) & 0xFF));
        }
        buf.put(txt);
    }

    /** Writes the first one or two values as single bytes. */
    public final void writeSmallInts(int[] values) {
        if (values == null) return;
        if (values.length == 1) {
            buf.put((byte) (values[0] & 0xFF));
        } else {
            buf.put((byte) (values[0] & 0xFF));
            buf.put((byte) (values[1] & 0xFF));
        }
    }
}
