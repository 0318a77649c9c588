/*
 * Checks BundleFormat.parse against bundles written by bundle(). A bundle of two files parses to a
 * map from name to body, and each kind of malformed input is refused with an
 * IllegalArgumentException whose exact message is asserted.
 */
package cn.dravavio.brainplanet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class BundleFormatTest {

    /** A bundle of name, body, name, body, ... in BundleFormat. */
    static byte[] bundle(String... namesAndBodies) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(BundleFormat.MAGIC);
            // The layout written is MAGIC, a big-endian int file count, then for each file a
            // 16-bit name length, the UTF-8 name, an int body length and the body. Arguments come
            // in name, body pairs; an odd count throws ArrayIndexOutOfBoundsException at the last
            // name.
            out.writeInt(namesAndBodies.length / 2);
            for (int i = 0; i < namesAndBodies.length; i += 2) {
                byte[] name = namesAndBodies[i].getBytes(StandardCharsets.UTF_8);
                byte[] body = namesAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
                out.writeShort(name.length);
                out.write(name);
                out.writeInt(body.length);
                out.write(body);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void parsesEveryFile() {
        Map<String, byte[]> files = BundleFormat.parse(bundle("/index.html", "<p>页</p>", "/assets/a.js", ""));
        assertEquals(2, files.size());
        assertArrayEquals("<p>页</p>".getBytes(StandardCharsets.UTF_8), files.get("/index.html"));
        assertArrayEquals(new byte[0], files.get("/assets/a.js"));
    }

    @Test
    public void refusesBrokenBundles() {
        byte[] good = bundle("/a", "abc");
        byte[] badMagic = good.clone();
        badMagic[0] = 'X';
        // A bundle with no files, cut or padded to 12 bytes, passes the size check that 11 bytes
        // fails, so it reaches the count check.
        byte[] noFiles = Arrays.copyOf(bundle(), 12);
        refused(new byte[11], "bundle too short");
        refused(badMagic, "bad magic");
        refused(noFiles, "bad count: 0");
        // One byte short leaves file #0's body shorter than its length field; one extra zero byte
        // leaves 1 byte after the last file.
        refused(Arrays.copyOf(good, good.length - 1), "bad data length at #0");
        refused(Arrays.copyOf(good, good.length + 1), "trailing bytes: 1");
    }

    private static void refused(byte[] data, String message) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> BundleFormat.parse(data)).getMessage());
    }
}
