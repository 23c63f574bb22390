/*
 * Command-line tool that lists or extracts the entries of an HPI archive. main reads one optional
 * flag, the archive path and any wildcard patterns, then walks the archive's flattened file list;
 * each entry matching a pattern, or every entry when none is given, is printed with its size or
 * passed to extractFile. extractFile shares the static copy buffer and abort flag with main, so
 * main must allocate the buffer before extracting, and a q answer at an overwrite prompt stops the
 * loop before the next entry.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ml.bp.misc.Wildcard;
import org.ml.bp.totala.hpi.HPIEntry;
import org.ml.bp.totala.hpi.HPIFile;

public class UnHPI {
    private static final int BUFFER_SIZE = 16384;
    /**
     * Allocated by main only in extract mode; extractFile reads into it.
     */
    private static byte[] fBuffer;
    /**
     * Set when the user answers q; main tests it before each entry.
     */
    private static boolean fAbort;

    private static void extractFile(HPIFile hpi, HPIEntry entry,
            boolean fJunkPaths) {
        String eachFileName;
        File eachFile;

        // With -j every file lands in the current directory, so same-named entries from different
        // folders collide and reach the overwrite prompt.
        if (fJunkPaths)
            eachFileName = entry.getName();
        else
            eachFileName = entry.getPath();

        eachFile = new File(eachFileName);

        // Entry paths come from the archive, so the resolved location is checked before any folder
        // or file is created; entries like ../x are skipped.
        if (!isInsideCurrentDir(eachFile)) {
            System.err.println("  Skipped: " + eachFileName
                    + " (outside the current directory)");
            return;
        }

        if (!fJunkPaths) {
            // entries at the archive root have no parent directory
            if (entry.getParent() != null) {
                // The parent path is relative, so its folders are made under the current directory
                // before the file is opened.
                File dirsToMake = new File(entry.getParent());
                if (!dirsToMake.exists())
                    dirsToMake.mkdirs();
            }
        }

        // Empty answer or end of input skips, q sets the abort flag, y overwrites, anything else
        // skips.
        if (eachFile.exists()) {
            System.err.print(eachFileName + " already exists, replace? (y/N/q) ");

            DataInputStream dis = new DataInputStream(System.in);
            try {
                String ans = dis.readLine();

                if (ans == null || ans.length() < 1) {
                    System.out.println("  Skipped: " + eachFileName);
                    return;
                }

                if (ans.equalsIgnoreCase("q")) {
                    System.out.println("  Quitting");
                    fAbort = true;
                    return;
                }

                if (!ans.equalsIgnoreCase("y")) {
                    System.out.println("  Skipped: " + eachFileName);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        System.out.print("Extracting: " + eachFileName + " ");
        // Both streams close when the block ends; each buffer-sized read from the decompressing
        // stream prints one dot.
        try (FileOutputStream fos = new FileOutputStream(eachFile);
                InputStream is = hpi.getInputStream(entry)) {

            int n;
            while ((n = is.read(fBuffer)) > 0) {
                fos.write(fBuffer, 0, n);
                System.out.print('.');
            }
            is.close();
            fos.close();
            System.out.println(" (" + entry.length() + " bytes) done");
        } catch (IOException e) {
            System.err.println("Error writing " + eachFileName + " : "
                    + e.getMessage());
        }
    }

    /**
     * Canonical paths resolve . and .. segments; the separator added to the base keeps a sibling
     * like /work/data2 from passing as inside /work/data. An IOException counts as outside.
     */
    private static boolean isInsideCurrentDir(File f) {
        try {
            String base = new File(".").getCanonicalPath();
            if (!base.endsWith(File.separator))
                base += File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Pads on the left to width n and leaves longer numbers whole; rightAlign(42, 9) gives seven
     * spaces then 42.
     */
    private static String rightAlign(int i, int n) {
        StringBuffer sb = new StringBuffer();
        sb.append(i);
        while (sb.length() < n)
            sb.insert(0, ' ');

        return sb.toString();
    }

    public static void main(String[] argv) throws IOException {
        System.out.println("UnHPI v1.1  1997-12-12  Alex Sample <asample@mail.example>");
        System.out.println("");
        if (argv.length < 1 || (argv.length == 1 && argv[0].matches("-[jdv]"))) {
            System.out.println("Usage: UnHPI [option] HPI-file [file file file ...]");
            System.out.println("    -v     View contents");
            System.out.println("    -j     Junk pathnames and extract files");
            System.out.println("    -d     Extract with directories (default)");
            System.out.println("");
            System.out.println("Wildcards * and ? are permitted when you specify files to extract");
            System.out.println("(filenames are case-insensitive)");
            return;
        }
        boolean fJunkPaths = false;
        boolean fViewContents = false;
        int nArg = 0;

        // Only the first argument can be an option; nArg then becomes 1, so argv[nArg] is the
        // archive and later arguments are patterns.
        if (argv[0].charAt(0) == '-') {
            if (argv[0].length() != 2) {
                System.out.println("Illegal option: " + argv[0]);
                return;
            }

            switch (argv[0].charAt(1)) {
            case 'j':
                fJunkPaths = true;
                nArg++;
                break;
            case 'd':
                nArg++;
                break;
            case 'v':
                fViewContents = true;
                nArg++;
                break;
            default:
                System.out.println("Unknown option: " + argv[0]);
                return;
            }
        }

        File hpiFile = new File(argv[nArg]);
        if (!hpiFile.canRead()) {
            System.err.println("Can't read " + hpiFile.getPath());
            return;
        }

        try {
            HPIFile hpi = new HPIFile(hpiFile);
            HPIEntry[] contentsFlattened = hpi.getEntriesFlattened();

            if (fViewContents) {
                System.out.println("   Length   Name");
                System.out.println("   ------   ----");
            }
            else {
                fBuffer = new byte[BUFFER_SIZE];
            }

            int nCount = 0;
            int totalLen = 0;
            fAbort = false;
            for (int i = 0; !fAbort && i < contentsFlattened.length; ++i) {
                // No patterns after the archive means every entry matches.
                boolean fMatch = argv.length == nArg + 1;

                for (int iFile = nArg + 1; !fMatch && iFile < argv.length; ++iFile) {
                    // Matching uses the bare name with -j and the relative path otherwise; * also
                    // spans separators, so *.txt matches nested files.
                    fMatch = Wildcard.match(fJunkPaths ? contentsFlattened[i].getName() : contentsFlattened[i].getPath(), argv[iFile]);
                }

                if (fMatch) {
                    if (fViewContents)
                        System.out.println(rightAlign(contentsFlattened[i].length(), 9)
                                + "   " + contentsFlattened[i].getPath());
                    else
                        extractFile(hpi, contentsFlattened[i], fJunkPaths);

                    nCount++;
                    totalLen += contentsFlattened[i].length();
                }
            }
            if (fViewContents) {
                System.out.println("   ------   ----");
                System.out.println(rightAlign(totalLen, 9) + "   " + nCount);
            }
            
            hpi.close();
        } catch (IOException e) {
            System.err.println("Error reading HPI file: " + e.getMessage());
        }

    }
}
