/*
 * Builds an encrypted HPI archive image in a little-endian buffer. write first turns the
 * '/'-separated paths into nested maps, writeDirectory lays out each folder, writeFile adds each
 * file's chunk table and chunks, and compress produces each chunk body. All offsets are absolute
 * buffer positions, and therefore file offsets. Space for tables is reserved by moving the
 * position forward and is filled in later with absolute puts, once the addresses are known.
 */
package org.ml.bp.totala.hpi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test helper: writes an HPI archive the way HPIFile reads it, with each
 * directory's entries right after its header and each file's data right after
 * its record. A helper for the tests, not a packer.
 */
public class ArchiveWriter {
    private static final int KEY = 0x5A;
    /**
     * 70000 bytes gives (70000 + 65535) / 65536 = 2 chunks, of 65536 and 4464 bytes.
     */
    private static final int CHUNK = 65536;

    /** Writes the files, keyed by their paths with '/' between folders. */
    @SuppressWarnings("unchecked")
    public static void write(File file, Map<String, byte[]> files) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            Map<String, Object> dir = root;
            String[] names = e.getKey().split("/");
            // Every path part but the last is a folder, created on first use so that files sharing
            // a folder end up in one map.
            for (int i = 0; i < names.length - 1; i++)
                dir = (Map<String, Object>) dir.computeIfAbsent(names[i], k -> new LinkedHashMap<String, Object>());
            dir.put(names[names.length - 1], e.getValue());
        }

        // The whole archive must fit in 1 << 20 bytes; a larger one makes the buffer throw
        // BufferOverflowException.
        ByteBuffer out = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
        // Five ints make the 20-byte header; the one at offset 8 is a placeholder, and the last,
        // 20, is where the directory starts.
        out.put("HAPI".getBytes()).putInt(0x00010000).putInt(0).putInt(KEY).putInt(20);
        writeDirectory(out, root);
        // Fills offset 8 with the length of everything after the header.
        out.putInt(8, out.position() - 20);

        byte[] bytes = Arrays.copyOf(out.array(), out.position());
        // Only bytes from offset 20 are masked, leaving the header plain; with KEY 0x5A, ~(0x168 |
        // 0x1) has low byte 0x96, so after the XOR with 0xFF byte i is XORed with the low byte of
        // i ^ 0x69, e.g. byte 20 with 0x7D.
        int key = ~((KEY << 2) | (KEY >> 6));
        for (int i = 20; i < bytes.length; i++)
            bytes[i] ^= i ^ key ^ 0xFF;
        Files.write(file.toPath(), bytes);
    }

    /** Test data of the given length: runs of one byte between stretches of varied bytes. */
    public static byte[] sample(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) ((i / 50) % 2 == 1 ? 'a' + (i / 100) % 26 : i * 7);
        return b;
    }

    @SuppressWarnings("unchecked")
    private static void writeDirectory(ByteBuffer out, Map<String, Object> dir) {
        // A folder is its entry count, the offset of its entry table, then 9 bytes per entry; the
        // jump past the table puts names and contents after it, so a root of two entries at 20 has
        // its table at 28 to 45 and its first name at 46.
        int entry = out.position() + 8;
        out.putInt(dir.size()).putInt(entry);
        out.position(entry + 9 * dir.size());
        for (Map.Entry<String, Object> e : dir.entrySet()) {
            int name = out.position();
            out.put(e.getKey().getBytes()).put((byte) 0);
            int data = out.position();
            boolean isFile = e.getValue() instanceof byte[];
            if (isFile)
                writeFile(out, (byte[]) e.getValue());
            else
                writeDirectory(out, (Map<String, Object>) e.getValue());
            // Absolute puts fill this entry's reserved slot without moving the write position; the
            // flag is 0 for a file and 1 for a folder.
            out.putInt(entry, name).putInt(entry + 4, data).put(entry + 8, (byte) (isFile ? 0 : 1));
            entry += 9;
        }
    }

    private static void writeFile(ByteBuffer out, byte[] data) {
        int chunks = (data.length + CHUNK - 1) / CHUNK;
        // The record is the chunk-table offset, the full length and a flag byte, nine bytes, so
        // the table of one int per chunk follows at once; an empty file gets no chunks.
        int sizes = out.position() + 9;
        out.putInt(sizes).putInt(data.length).put((byte) 1);
        out.position(sizes + 4 * chunks);
        for (int i = 0; i < chunks; i++) {
            int len = Math.min(CHUNK, data.length - CHUNK * i);
            byte[] body = compress(data, CHUNK * i, len);
            int checksum = 0;
            for (int x = 0; x < body.length; x++) {
                // Each body byte becomes (b ^ x) + x for its index x, and the checksum sums the
                // results as unsigned values.
                body[x] = (byte) ((body[x] ^ x) + x);
                checksum += body[x] & 0xFF;
            }
            // 19 is the chunk header: 4 bytes of "SQSH", three single bytes and three ints for
            // compressed length, original length and checksum.
            out.putInt(sizes + 4 * i, 19 + body.length);
            out.put("SQSH".getBytes()).put((byte) 2).put((byte) 1).put((byte) 1)
                    .putInt(body.length).putInt(len).putInt(checksum).put(body);
        }
    }

    /** LZ77 with a repeated byte sent as a back-reference to the byte before it. */
    private static byte[] compress(byte[] data, int off, int len) {
        // With only literals the body is len bytes plus a tag per eight items, at most len + len /
        // 8 + 1 bytes.
        byte[] out = new byte[len + len / 8 + 2];
        int o = 0;
        int tag = 0;
        // Starting at 8 makes the first pass reserve a tag byte; each tag covers the next eight
        // items, its bit set for a reference, and starts at zero because the array does.
        int item = 8;
        for (int i = 0; i < len; item++) {
            if (item == 8) {
                tag = o++;
                item = 0;
            }
            int run = 0;
            // run counts bytes from i that equal the byte before i, at most 17 and never past the
            // chunk; at i = 0 there is no earlier byte, so the first byte is always a literal.
            while (i > 0 && run < 17 && i + run < len && data[off + i + run] == data[off + i - 1])
                run++;
            // A run under 2 goes out as one literal byte, since a reference takes two.
            if (run < 2) {
                out[o++] = data[off + i++];
            }
            else {
                // byte i - 1 of the chunk stands at window position i
                int ref = ((i & 0xFFF) << 4) | (run - 2);
                out[tag] |= 1 << item;
                out[o++] = (byte) ref;
                out[o++] = (byte) (ref >> 8);
                i += run;
            }
        }
        return Arrays.copyOf(out, o);
    }
}
