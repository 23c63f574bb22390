/*
 * Checks HPIFile against archives made by ArchiveWriter: the entry tree and its paths, reading a
 * two-chunk entry through its stream, refusing folders and entries of another archive, and two
 * archives open at once. Each archive holds readme.txt and units/weapons/<name>, so getEntries
 * gives the file, then the units folder. The tests take getEntriesFlattened index 0 as readme.txt
 * and index 1 as the nested file.
 */
package org.ml.bp.totala.hpi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HPIFileTest {
    private static final byte[] BIG = ArchiveWriter.sample(70000);

    @TempDir
    File fDir;

    /**
     * Naming the archive after its entry lets one test open two archives in the same temporary
     * folder without one overwriting the other.
     */
    private HPIFile open(String name, byte[] data) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("readme.txt", "hello".getBytes());
        files.put("units/weapons/" + name, data);
        File f = new File(fDir, name + ".hpi");
        ArchiveWriter.write(f, files);
        return new HPIFile(f.getPath());
    }

    /** Reads the stream to its end; an arraySize of 1 reads byte by byte with read(). */
    private static byte[] readAll(InputStream is, int arraySize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[arraySize];
        int n;
        if (arraySize == 1)
            while ((n = is.read()) >= 0)
                out.write(n);
        else
            while ((n = is.read(b)) > 0)
                out.write(b, 0, n);
        is.close();
        return out.toByteArray();
    }

    @Test
    void buildsTheTree() throws IOException {
        HPIFile hpi = open("laser.tdf", BIG);
        HPIEntry[] top = hpi.getEntries();
        assertEquals(2, top.length);
        assertTrue(top[0].isFile());
        assertEquals("readme.txt", top[0].getPath());
        assertTrue(top[1].isDirectory());
        HPIEntry weapons = top[1].list()[0];
        // getPath joins folder names with the platform's File.separator, not the '/' used when
        // writing.
        assertEquals("units" + File.separator + "weapons", weapons.getPath());
        HPIEntry laser = weapons.list()[0];
        assertEquals("units" + File.separator + "weapons" + File.separator + "laser.tdf", laser.getPath());
        // 70000 is the full length of the data, though it is stored as two compressed chunks.
        assertEquals(70000, laser.length());
        assertEquals(laser, hpi.getEntriesFlattened()[1]);
        hpi.close();
    }

    @Test
    void readsEntriesByteByByteAndBySmallArrays() throws IOException {
        HPIFile hpi = open("laser.tdf", BIG);
        HPIEntry laser = hpi.getEntriesFlattened()[1];
        // 65536 is not a multiple of 7, so one 7-byte read spans the boundary between the two
        // chunks, while the read() pass takes every byte singly.
        assertArrayEquals(BIG, readAll(hpi.getInputStream(laser), 1));
        assertArrayEquals(BIG, readAll(hpi.getInputStream(laser), 7));
        hpi.close();
    }

    @Test
    void refusesDirectoriesAndOtherFilesEntries() throws IOException {
        HPIFile a = open("a.tdf", BIG);
        HPIFile b = open("b.tdf", "bee".getBytes());
        // Index 1 of the top level is the units folder; the next line hands a an entry that
        // belongs to b.
        assertThrows(IOException.class, () -> a.getInputStream(a.getEntries()[1]));
        assertThrows(IOException.class, () -> a.getInputStream(b.getEntriesFlattened()[1]));
        a.close();
        b.close();
    }

    @Test
    void twoOpenArchivesReadTheirOwnBytes() throws IOException {
        HPIFile a = open("a.tdf", BIG);
        HPIFile b = open("b.tdf", "bee".getBytes());
        assertArrayEquals(BIG, readAll(a.getInputStream(a.getEntriesFlattened()[1]), 4096));
        assertArrayEquals("bee".getBytes(), readAll(b.getInputStream(b.getEntriesFlattened()[1]), 4096));
        // Reading from a after b is closed shows that closing one archive leaves the other
        // readable.
        b.close();
        assertArrayEquals("hello".getBytes(), readAll(a.getInputStream(a.getEntriesFlattened()[0]), 4096));
        a.close();
    }
}
