/*
 * Runs LoginClient over a real socket while the test answers as the login server: op() checks the
 * id of the client's next packet and send() writes a reply. Each test logs in, then plays a
 * manifest 50 with downloads 40 to 43, or an error 11. It checks the files under DORVABEX,
 * packs.properties and the listener queue. Pack folders are deleted before and after, since that
 * folder sits in the working directory and outlives a run.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Login through LoginClient as PasswordScreen joins it; the test plays the login server. */
class LoginClientTest extends FakeServer {
    final File data = new File("DORVABEX");
    final BlockingQueue<String> told = new LinkedBlockingQueue<>();
    LoginClient client;

    /** Connects, logs in (3, 19) and returns with the server side reading the next packet. */
    void login() throws Exception {
        HeadlessGdx.start();
        client = new LoginClient(new Settings(), null);
        client.setListener(new LoginListener() {
            public void showLine(String line) { }
            public void setProgress(float progress) { }
            // Both recorded callbacks become prefixed strings, so tests can tell a news choice
            // from an error option and wait for them with a timed poll.
            public void showNews(int id, String choice) { told.add("choice " + id + " " + choice); }
            public void showError(int id, String option) { told.add("option " + id + " " + option); }
        });
        client.connect("127.0.0.1", listen(), 5000);
        accept();
        client.sendLogin(102, "en", "dorvabex_client", 1);
        client.sendJoinGame(64, 1);
        // The two ids must come in this order, leaving the stream at whatever the client sends
        // next.
        assertEquals(3, op());
        assertEquals(19, op());
    }

    @AfterEach
    @Override
    void close() throws Exception {
        client.disconnectQuietly();
        super.close();
    }

    /** Sends one server packet: [u16 n][id][payload]. */
    void send(int id, byte[] payload) throws Exception {
        // The length counts the id byte but not the two length bytes, low byte first: a 3-byte
        // payload gives the header 4, 0, id.
        int n = payload.length + 1;
        out.write(new byte[] { (byte) n, (byte) (n >> 8), (byte) id });
        out.write(payload);
        out.flush();
    }

    /**
     * A String becomes one length byte and its bytes, a byte[] goes in as is, and any other field
     * is cast to Integer and written as two bytes, low first: bytes(7, "Welcome") gives 7, 0, 7
     * and the seven letters.
     */
    static byte[] bytes(Object... fields) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object f : fields) {
            if (f instanceof String) { b.write(((String) f).length()); b.writeBytes(((String) f).getBytes()); }
            else if (f instanceof byte[]) b.writeBytes((byte[]) f);
            else { int v = (Integer) f; b.write(v); b.write(v >> 8); }
        }
        return b.toByteArray();
    }

    /**
     * Four bytes, lowest first: i32(8) gives 8, 0, 0, 0.
     */
    static byte[] i32(int v) { return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) }; }

    /** Manifest 50 with the given graphics packs (type, u16 version, i32 size, u8) and no other sections. */
    static byte[] manifest(int... packs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A count byte, then for each three ints a type byte, u16 version, i32 size and a trailing
        // 1, then four zero bytes: manifest(9, 3, 7) gives 1, 9, 3, 0, 7, 0, 0, 0, 1, 0, 0, 0, 0.
        b.write(packs.length / 3);
        for (int i = 0; i < packs.length; i += 3) b.writeBytes(bytes(new byte[] { (byte) packs[i] }, packs[i + 1], i32(packs[i + 2]), new byte[] { 1 }));
        b.writeBytes(new byte[] { 0, 0, 0, 0 });
        return b.toByteArray();
    }

    @Test
    void aDownloadedPackLandsOnDiskOnlyWithItsAnnouncedSize() throws Exception {
        login();
        byte[] file = "<pack/>".getBytes();
        // Leftovers from an earlier run could satisfy or break the checks below, so both folders
        // start absent.
        deleteRecursive(new File(data, "pack8"));
        deleteRecursive(new File(data, "pack9"));
        // Pack 9 is announced at 7 bytes and pack 8 at 8, while both downloads below carry the
        // same 7 bytes.
        send(50, manifest(9, 3, file.length, 8, 1, file.length + 1));
        // The client sends 12 before each pack, 9 first. Each answer is header 40 repeating type,
        // version and size, then name 41, data 42 with a u16 length, and end 43.
        for (int pack : new int[] { 9, 8 }) {
            assertEquals(12, op());
            send(40, bytes(new byte[] { (byte) pack }, pack == 9 ? 3 : 1, i32(pack == 9 ? file.length : file.length + 1), new byte[] { 0 }, ""));
            send(41, bytes("9.xml"));
            send(42, bytes(file.length, file));
            send(43, new byte[0]);
        }
        assertEquals(18, op());

        assertArrayEquals(file, Files.readAllBytes(new File(data, "pack9/9.xml").toPath()));
        assertTrue(new File(data, "pack9/.complete").exists());
        Properties packs = new Properties();
        try (FileInputStream f = new FileInputStream(new File(data, "packs.properties"))) { packs.load(f); }
        assertEquals("3", packs.getProperty("pack9"));
        // Pack 8 came one byte short of its announced size, so neither its file nor pack8.tmp may
        // remain.
        assertFalse(new File(data, "pack8/9.xml").exists());
        assertFalse(new File(data, "pack8.tmp").exists());
        deleteRecursive(new File(data, "pack8"));
        deleteRecursive(new File(data, "pack9"));
    }

    /** A pack folder holding a 5-byte file, recorded at version 4 under that key of packs.properties. */
    File installed(String folder, String file, String key) throws Exception {
        File pack = new File(data, folder);
        pack.mkdirs();
        try (FileOutputStream f = new FileOutputStream(new File(pack, file))) { f.write(new byte[5]); }
        Properties packs = new Properties();
        File props = new File(data, "packs.properties");
        // Existing keys are loaded first, so adding this one keeps the versions already recorded
        // for other packs.
        if (props.exists()) try (FileInputStream f = new FileInputStream(props)) { packs.load(f); }
        packs.setProperty(key, "4");
        try (FileOutputStream f = new FileOutputStream(props)) { packs.store(f, null); }
        return pack;
    }

    @Test
    void aManifestWithNothingOutdatedGoesStraightToTheMessageOfTheDay() throws Exception {
        File pack = installed("pack10", "a.bin", "pack10");
        // The completion marker, version 4 and the 5-byte size all match the manifest below, so no
        // download is expected.
        new File(pack, ".complete").createNewFile();
        login();

        send(50, manifest(10, 4, 5));
        // 18 then 17, with no 12 between them, shows nothing was fetched; message 20 then reaches
        // showNews.
        assertEquals(18, op());
        assertEquals(17, op());
        send(20, bytes(7, "Welcome", ""));
        assertEquals("choice 7 Welcome", told.poll(10, TimeUnit.SECONDS));
        deleteRecursive(pack);
    }

    @Test
    void aNewDictionaryOfTheSameSizeIsDownloadedAndThenRecorded() throws Exception {
        deleteRecursive(new File(data, "pack3"));
        File pack = installed("pack3", "dictionary040.cli", "dict0");
        login();

        // No graphics packs; dictionary version 5 of the same 5 bytes, language 0; no other sections.
        send(50, bytes(new byte[] { 0, 1 }, 5, i32(5), new byte[] { 0, 0, 0, 0 }));
        // The size is the same but the version is newer, 5 against the recorded 4, and the client
        // still asks, with 13.
        assertEquals(13, op());
        send(40, bytes(new byte[] { 3 }, 5, i32(5), new byte[] { 0 }, ""));
        send(41, bytes("dictionary040.cli"));
        send(42, bytes(5, new byte[] { 1, 2, 3, 4, 5 }));
        send(43, new byte[0]);
        assertEquals(18, op());
        Properties packs = new Properties();
        try (FileInputStream f = new FileInputStream(new File(data, "packs.properties"))) { packs.load(f); }
        assertEquals("5", packs.getProperty("dict0"));
        deleteRecursive(pack);
    }

    @Test
    void anErrorPacketReachesTheLoadingScreensListener() throws Exception {
        login();
        send(11, bytes(3, "Wrong password"));
        assertEquals("option 3 Wrong password", told.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Children go first because File.delete fails on a non-empty directory. listFiles is null for
     * a plain or missing file, and failed deletes are ignored.
     */
    static void deleteRecursive(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursive(k);
        f.delete();
    }
}
