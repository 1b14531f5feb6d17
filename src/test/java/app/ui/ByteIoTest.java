/*
 * Writes strings and shorts with ByteWriter and reads them back with ByteReader in the same order,
 * covering strings whose byte length needs the long length form.
 */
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

        // 1 + 5 + 2 skips "Hello" (one length byte and five bytes) and the two-byte short, landing
        // on the first length byte of the 300-byte string.
        assertEquals(0xFF, bytes[1 + 5 + 2] & 0xFF, "300 bytes take the long form");
        ByteReader r = new ByteReader(bytes, 0);
        assertEquals("Hello", r.readUtf8String());
        assertEquals(0x1234, r.readUnsignedShort());
        assertEquals(longText, r.readUtf8String());
        assertEquals("short", r.readLatin1String());
        // A remaining count of 0 shows each read consumed exactly the bytes its write produced.
        assertEquals(0, r.remaining());
    }

    @Test
    void aStringOf255BytesOrMoreReadsBackWithTheFieldAfterIt() {
        ByteWriter w = new ByteWriter();
        // Each é is two bytes in UTF-8, so 150 of them make 300 bytes from 150 characters, and 255
        // x's sit right at the boundary. The short read last proves both length fields were
        // consumed correctly.
        String line = "\u00e9".repeat(150);
        w.writeString(line);
        w.writeString("x".repeat(255));
        w.writeShort(7);
        ByteReader r = new ByteReader(w.toBytes(), 0);
        assertEquals(line, r.readUtf8String());
        assertEquals("x".repeat(255), r.readUtf8String());
        assertEquals(7, r.readUnsignedShort());
    }
}
