/*
 * One archive entry, file or directory, with the offset and size of its stored data and the
 * HPIFile that built it, which getInputStream checks. Directories hold their children in fSubDir
 * and have zero offset and size.
 */
package org.ml.bp.totala.hpi;

import java.io.File;

public class HPIEntry {
    // All fields here are package protected
    HPIFile fFile;
    boolean fIsDirectory;

    String fParent;
    String fName;

    int fDataOffset;
    int fDataSize;

    HPIEntry[] fSubDir;

    public boolean isFile() {
        return !fIsDirectory;
    }

    public HPIEntry[] list() {
        return fSubDir;
    }

    public int length() {
        return fDataSize;
    }

    public String getName() {
        return fName;
    }

    public boolean isDirectory() {
        return fIsDirectory;
    }

    public String getParent() {
        return fParent;
    }

    // Called by HPIFile
    HPIEntry(HPIFile hpiFile, String parent, String name, int dataOffset,
            int dataSize) {
        fFile = hpiFile;
        fParent = parent;
        fName = name;
        fDataOffset = dataOffset;
        fDataSize = dataSize;
    }

    public String getPath() {
        // Top-level entries have a null parent, so their path is the bare name.
        return fParent == null ? fName : fParent + File.separator + fName;
    }


}
