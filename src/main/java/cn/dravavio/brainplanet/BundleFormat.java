/*
 * Parses a bundle blob into a map from UTF-8 entry names to their raw bytes. The layout is an
 * 8-byte magic, a big-endian int entry count, and then one record per entry: an unsigned 16-bit
 * name length, the name bytes, a 32-bit content size and the content. Each length is checked
 * against the bytes left before it is read, and the parse fails with IllegalArgumentException on
 * any mismatch, including leftover bytes.
 */
package cn.dravavio.brainplanet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class BundleFormat {

    public static final byte[] MAGIC = "BPWB0001".getBytes(Charset.forName("US-ASCII"));
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private BundleFormat() {
    }

    public static Map<String, byte[]> parse(byte[] data) {
        // Twelve bytes is exactly the magic (8) plus the count (4), so even an empty-looking
        // header must be complete.
        if (data == null || data.length < 12) {
            throw new IllegalArgumentException("bundle too short");
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        byte[] magic = new byte[MAGIC.length];
        buf.get(magic);
        if (!Arrays.equals(magic, MAGIC)) {
            throw new IllegalArgumentException("bad magic");
        }
        int count = buf.getInt();
        // Bounding the count keeps the map's initial capacity of count * 2 small and positive.
        if (count <= 0 || count > 2000) {
            throw new IllegalArgumentException("bad count: " + count);
        }
        Map<String, byte[]> files = new HashMap<>(count * 2);
        for (int i = 0; i < count; i++) {
            // Masking with 0xFFFF reads the short as unsigned, so names run from 0 to 65535 bytes
            // rather than going negative.
            int nameLen = buf.getShort() & 0xFFFF;
            if (nameLen > buf.remaining()) {
                throw new IllegalArgumentException("bad name length at #" + i);
            }
            byte[] nameBytes = new byte[nameLen];
            buf.get(nameBytes);
            int size = buf.getInt();
            if (size < 0 || size > buf.remaining()) {
                throw new IllegalArgumentException("bad data length at #" + i);
            }
            byte[] content = new byte[size];
            buf.get(content);
            // A repeated name replaces the earlier entry, so the map can hold fewer entries than
            // count.
            files.put(new String(nameBytes, UTF8), content);
        }
        // Example: one entry named with 4 bytes and 10 bytes of content must total 12 + 2 + 4 + 4
        // + 10 = 32 bytes; a 33rd byte is rejected here.
        if (buf.remaining() != 0) {
            throw new IllegalArgumentException("trailing bytes: " + buf.remaining());
        }
        return files;
    }
}
