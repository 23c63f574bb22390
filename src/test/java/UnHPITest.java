/*
 * Tests the UnHPI command line end to end. Each test builds a small archive with ArchiveWriter in
 * a JUnit temporary folder. It then runs UnHPI as a separate JVM with this test's classpath, in a
 * chosen working folder, with given standard input, and inspects the combined output and the files
 * written. The cases cover listing with filters, extraction with and without folders, prompts
 * about existing files, entries that point outside the working folder, and error messages.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ml.bp.totala.hpi.ArchiveWriter;

class UnHPITest {
    /**
     * 70000 bytes is more than ArchiveWriter's 65536-byte chunk, so this entry is stored as two
     * chunks.
     */
    private static final byte[] BIG = ArchiveWriter.sample(70000);

    @TempDir
    File fDir;

    /**
     * Writes test.hpi with three fixed entries plus one "extra" entry per given path; the
     * LinkedHashMap keeps insertion order, which the listing and prompt tests depend on, and every
     * call rewrites the same file.
     */
    private String archive(String... extraPaths) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("readme.txt", "hello".getBytes());
        files.put("units/ARMCOM.fbi", "commander".getBytes());
        files.put("units/weapons/laser.tdf", BIG);
        for (String path : extraPaths)
            files.put(path, "extra".getBytes());
        File f = new File(fDir, "test.hpi");
        ArchiveWriter.write(f, files);
        return f.getPath();
    }

    /** Runs UnHPI in its own process, in the folder work, with input on its standard input. */
    private String run(File work, String input, String... args) throws Exception {
        work.mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "UnHPI"));
        cmd.addAll(Arrays.asList(args));
        // Merging standard error into the output lets every message, errors included, be found in
        // the one returned string.
        Process p = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).start();
        p.getOutputStream().write(input.getBytes());
        // Closing standard input gives any prompt left unanswered an end of input instead of
        // leaving the child waiting.
        p.getOutputStream().close();
        // Reading until the child closes its output, before waitFor, keeps the child from stalling
        // on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        // Any nonzero exit status fails the test with the output as message, so even the error
        // cases in reportsErrors are expected to exit with 0.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    private static String read(File work, String path) throws IOException {
        return new String(Files.readAllBytes(new File(work, path).toPath()));
    }

    @Test
    void viewListsLengthsPathsAndTotals() throws Exception {
        String hpi = archive();
        String out = run(fDir, "", "-v", hpi);
        // Lengths are right-aligned before each path; the total line sums 5 + 9 + 70000 = 70014
        // over 3 entries.
        assertTrue(out.contains("        5   readme.txt\n"
                + "        9   units/ARMCOM.fbi\n"
                + "    70000   units/weapons/laser.tdf\n"
                + "   ------   ----\n"
                + "    70014   3\n"), out);

        // Patterns match regardless of case: "*.FBI" takes ARMCOM.fbi and "README.tx?" takes
        // readme.txt, leaving laser.tdf out, so the totals become 5 + 9 = 14 over 2 entries.
        out = run(fDir, "", "-v", hpi, "*.FBI", "README.tx?");
        assertTrue(out.contains("        5   readme.txt\n"
                + "        9   units/ARMCOM.fbi\n"
                + "   ------   ----\n"
                + "       14   2\n"), out);
    }

    @Test
    void extractsWithFolders() throws Exception {
        String hpi = archive();
        // Both no option and -d must recreate the folders; each run gets its own folder, work1 or
        // work2, named by the argument count.
        for (String[] args : new String[][] { { hpi }, { "-d", hpi } }) {
            File work = new File(fDir, "work" + args.length);
            run(work, "", args);
            assertEquals("hello", read(work, "readme.txt"));
            assertEquals("commander", read(work, "units/ARMCOM.fbi"));
            assertArrayEquals(BIG, Files.readAllBytes(new File(work, "units/weapons/laser.tdf").toPath()));
        }
    }

    @Test
    void junkPathsExtractsOnlyMatchesWithoutFolders() throws Exception {
        File work = new File(fDir, "work");
        run(work, "", "-j", archive(), "*.tdf");
        assertArrayEquals(BIG, Files.readAllBytes(new File(work, "laser.tdf").toPath()));
        // The folder may hold only laser.tdf: no units folder is made and entries that don't match
        // are not written.
        assertEquals(Arrays.asList("laser.tdf"), Arrays.asList(work.list()));
    }

    @Test
    void existingFileIsReplacedSkippedOrStops() throws Exception {
        String hpi = archive();
        File work = new File(fDir, "work");
        new File(work, "units").mkdirs();
        Files.write(new File(work, "readme.txt").toPath(), "old".getBytes());
        Files.write(new File(work, "units/ARMCOM.fbi").toPath(), "old".getBytes());
        // Answers go to the prompts in entry order: "y" replaces readme.txt, the empty line skips
        // ARMCOM.fbi, and laser.tdf has no existing copy, so it takes no answer.
        String out = run(work, "y\n\n", hpi);
        assertEquals("hello", read(work, "readme.txt"));
        assertEquals("old", read(work, "units/ARMCOM.fbi"));
        assertTrue(out.contains("Skipped: units/ARMCOM.fbi"), out);
        assertTrue(new File(work, "units/weapons/laser.tdf").exists());

        File quit = new File(fDir, "quit");
        quit.mkdirs();
        Files.write(new File(quit, "readme.txt").toPath(), "old".getBytes());
        // "q" at the first prompt ends the run: readme.txt keeps its old text and no later entry
        // is written, so the units folder never appears.
        out = run(quit, "q\n", hpi);
        assertTrue(out.contains("Quitting"), out);
        assertEquals("old", read(quit, "readme.txt"));
        assertFalse(new File(quit, "units").exists());
    }

    @Test
    void entryOutsideTheCurrentFolderIsSkipped() throws Exception {
        File work = new File(fDir, "work");
        // ArchiveWriter splits "../evil.txt" on '/', giving a folder named ".." in the archive;
        // written from work it would land in fDir, which must not happen, while the other entries
        // are still extracted.
        String out = run(work, "", archive("../evil.txt"));
        assertTrue(out.contains("Skipped: ../evil.txt (outside the current directory)"), out);
        assertFalse(new File(fDir, "evil.txt").exists());
        assertEquals("hello", read(work, "readme.txt"));
    }

    @Test
    void reportsErrors() throws Exception {
        assertTrue(run(fDir, "").contains("Usage: UnHPI [option] HPI-file"));
        assertTrue(run(fDir, "", "-x", "a.hpi").contains("Unknown option: -x"));
        assertTrue(run(fDir, "", "-vv", "a.hpi").contains("Illegal option: -vv"));
        assertTrue(run(fDir, "", "missing.hpi").contains("Can't read missing.hpi"));

        // The first is shorter than the 20-byte header ArchiveWriter writes, the second has a
        // wrong last signature letter, and the third has "BANK" after "HAPI", which UnHPI reports
        // as a saved game.
        String[][] cases = {
                { "HAPI", "Too short to be a HAPI file" },
                { "HAPx0000111122223333", "Invalid signature for a HAPI file" },
                { "HAPIBANK111122223333", "Sorry, saved games not supported" } };
        for (String[] c : cases) {
            Files.write(new File(fDir, "bad.hpi").toPath(), c[0].getBytes());
            String out = run(fDir, "", "bad.hpi");
            assertTrue(out.contains("Error reading HPI file: " + c[1]), out);
        }
    }
}
