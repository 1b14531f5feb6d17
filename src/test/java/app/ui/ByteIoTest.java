package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ByteIoTest {

    @Test
    void stringsAndShortsReadBack() {
        ByteWriter w = new ByteWriter();
        w.writeString("Hello");
        w.writeShort(0x1234);
        String longText = "x".repeat(300);
        w.writeLongString(longText);
        w.writeLongString("short");
        byte[] bytes = w.toBytes();

        assertEquals(0xFF, bytes[1 + 5 + 2] & 0xFF, "300 bytes take the long form");
        ByteReader r = new ByteReader(bytes, 0);
        assertEquals("Hello", r.readUtf8String());
        assertEquals(0x1234, r.readUnsignedShort());
        assertEquals(longText, r.readUtf8String());
        assertEquals("short", r.readLatin1String());
        assertEquals(0, r.remaining());
    }
}
