package app.ui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads little-endian values and length-prefixed strings from a byte array,
 * starting at a given offset.
 */
public class ByteReader {

    private final ByteBuffer buf;
    private int bitOffset;

    public ByteReader(byte[] data, int offset) {
        // wrap() starts the position at offset, so position() is an index into the whole data
        // array, not a count from offset.
        buf = ByteBuffer.wrap(data, offset, data.length - offset);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        bitOffset = 8;
    }

    public int readUnsignedByte() {
        return buf.get() & 0xFF;
    }

    public int readUnsignedShort() {
        // The mask turns the signed short into 0..65535.
        return buf.getShort() & 0xFFFF;
    }

    public int readInt() {
        return buf.getInt();
    }

    public long readLong() {
        return buf.getLong();
    }

    /** Little-endian unsigned 16-bit value read byte by byte. */
    public int readUnsignedShortLE() {
        int b1 = readUnsignedByte();
        int b2 = readUnsignedByte();
        // e.g. bytes 2C 01 give 0x012C = 300.
        return b1 | (b2 << 8);
    }

    /**
     * Reads a length-prefixed string.
     * <pre>
     *   u8   len                  (0 = empty)
     *   [u16 realLen]             (only when u8 == 0xFF: [FF][len_lo][len_hi])
     *   bytes data[realLen]
     * </pre>
     * The bytes are decoded as Latin-1 (one byte per char), so callers that
     * need the original bytes can recover them with
     * {@code input.getBytes(StandardCharsets.ISO_8859_1)}.
     *
     * For UTF-8 text use {@link #readUtf8String()}.
     */
    public String readLatin1String() {
        int len = readUnsignedByte();
        if (len == 0) return "";

        // 0xFF is an escape, not a length: the real length follows in two bytes, so a 255-byte
        // string starts FF FF 00.
        if (len == 0xFF) {
            len = readUnsignedShortLE();
            if (len == 0) return "";
        }

        // The length is checked first so a bad length fails with its context in the message
        // instead of a bare BufferUnderflowException.
        if (buf.remaining() < len) {
            throw new IllegalStateException(
                    "String underflow: len=" + len + " remaining=" + buf.remaining()
                    + " pos=" + buf.position() + " limit=" + buf.limit());
        }

        byte[] bytes = new byte[len];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads a length-prefixed string with the same layout as
     * {@link #readLatin1String()} and decodes it as UTF-8.
     *
     * If UTF-8 decoding yields any replacement characters, the bytes are
     * decoded as ISO-8859-1 instead. Otherwise each character in
     * U+E000..U+E0FF is expanded to the three chars {@code 0xEE},
     * {@code 0x80} and {@code 0x80 + (c - 0xE000)}.
     */
    public String readUtf8String() {
        int len = readUnsignedByte();
        if (len == 0) return "";

        if (len == 0xFF) {
            len = readUnsignedShortLE();
            if (len == 0) return "";
        }

        if (buf.remaining() < len) {
            // Tolerate partial underflow: read what's left rather than
            // throwing away the string entirely.
            len = buf.remaining();
            if (len == 0) return "";
        }

        byte[] bytes = new byte[len];
        buf.get(bytes);

        // Decode as UTF-8 first; replacement characters mean the bytes were
        // not valid UTF-8, so fall back to Latin-1.
        String strict = new String(bytes, StandardCharsets.UTF_8);
        // Every U+FFFD counts, including one that was validly encoded in the data, and any of them
        // triggers the Latin-1 fallback.
        int replacements = 0;
        for (int i = 0; i < strict.length(); i++) {
            char c = strict.charAt(i);
            if (c == 0xFFFD) replacements++;
        }
        if (replacements > 0) {
            // Roll back to Latin-1: each input byte → one char.
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }

        // Expand characters U+E000..U+E0FF into three chars.
        StringBuilder sb = new StringBuilder(strict.length() + 8);
        for (int i = 0; i < strict.length(); i++) {
            char c = strict.charAt(i);
            // e.g. U+E041 becomes the three chars 0xEE, 0x80 and 0xC1. These are chars, not bytes.
            if (c >= 0xE000 && c <= 0xE0FF) {
                sb.append((char) 0xEE)
                        .append((char) 0x80)
                        .append((char) (0x80 + (c - 0xE000)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public byte[] readBytes(int len) {
        byte[] out = new byte[len];
        buf.get(out);
        return out;
    }

    public int remaining() {
        return buf.remaining();
    }

    public int position() {
        return buf.position();
    }

    /** Big-endian unsigned 24-bit value. */
    public int readUnsigned24() {
        int b0 = readUnsignedByte();
        int b1 = readUnsignedByte();
        int b2 = readUnsignedByte();
        // Unlike the rest of this reader, this value is big-endian: bytes 01 02 03 give 0x010203.
        return ((b0 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b2 & 0xFF);
    }

    /**
     * Reads a packed integer whose footprint depends on a flag:
     * "wide" values occupy two consecutive bytes (low + high * multiplier),
     * otherwise a single byte.
     */
    public int readPackedInt(int multiplier, boolean wide) {
        if (wide) {
            int lo = readUnsignedByte();
            int hi = readUnsignedByte();
            // e.g. lo 4, hi 2 and multiplier 256 give 516; with any other multiplier the two bytes
            // do not form a plain 16-bit value.
            return lo + hi * multiplier;
        }
        return readUnsignedByte() & 0xFF;
    }

    /** Aliases. */
    public int readByteValue()              { return readUnsignedByte(); }
    public int readShortValue()             { return readUnsignedShort(); }
    public int readIntValue()               { return readInt(); }
    public String readText()                { return readLatin1String(); }
    public String readTextSafe()            { return readUtf8String(); }
    public byte[] readBytesValue(int count) { return readBytes(count); }
}
