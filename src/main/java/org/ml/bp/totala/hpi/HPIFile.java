/*
 * Opens an HPI archive, checks its header and reads the whole directory tree once at construction
 * into HPIEntry objects plus a flat array of the files. The constructor sets the key from the
 * header before readDirectoryInfo recurses through directory records; readFileInfo appends each
 * file to a temporary vector that becomes the flat list, so both depend on the shared file pointer
 * and run only during construction. getInputStream later seeks to a file's data, reads its chunk
 * size table and chains one decompressing stream per chunk.
 */
package org.ml.bp.totala.hpi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

public class HPIFile {
    private ScrambledRandomAccessFile fSRAF;
    private HPIEntry fContents;
    private HPIEntry[] fFlatList;
    private Vector fTempVector;

    private HPIEntry readDirectoryInfo(String parentName, String name,
            int offset) throws IOException {
        Vector v = new Vector();

        // The root has null parent and name, so its children get a null parent; a folder maps
        // gives its children maps, and maps/sub one level down.
        String thisdir;

        if (parentName == null)
            thisdir = name;
        else
            thisdir = parentName + File.separator + name;

        fSRAF.seek(offset);
        int nEntries = fSRAF.readInt();
        int signature = fSRAF.readInt();

        // Each record is two ints and a type byte; type 0 is a file, 1 a subdirectory, others are
        // reported and left out.
        for (int i = 0; i < nEntries; i++) {
            int nameoffset = fSRAF.readInt();
            int dataoffset = fSRAF.readInt();
            int type = fSRAF.read();

            // Set up for later return;
            long fp = fSRAF.getFilePointer();

            fSRAF.seek(nameoffset);
            String subName = fSRAF.readASCIIZ();

            fSRAF.seek(dataoffset);
            switch (type) {
            case 0:
                v.addElement(readFileInfo(thisdir, subName, dataoffset));
                break;

            case 1:
                v.addElement(readDirectoryInfo(thisdir, subName, dataoffset));
                break;

            default:
                System.out.println(thisdir + File.separator + subName
                        + " (Unknown entry type: " + type + ")");
            }
            // Reading the name and the entry's data moved the pointer, so it returns to the next
            // record.
            fSRAF.seek(fp);
        }

        HPIEntry[] entryList = new HPIEntry[v.size()];
        v.copyInto(entryList);
        // Directory entries are not added to the flat list.
        HPIEntry e = new HPIEntry(this, parentName, name, 0, 0);
        e.fIsDirectory = true;
        e.fSubDir = entryList;

        return e;
    }

    public HPIFile(File file) throws IOException {
        fSRAF = new ScrambledRandomAccessFile(file);

        // The header read below is five ints, so fewer than 20 bytes can't hold it.
        if (fSRAF.length() < 20) {
            // Each failure closes the file before throwing, since no HPIFile is returned to close
            // it.
            fSRAF.close();
            throw new IOException("Too short to be a HAPI file");
        }

        if (fSRAF.readInt() != 0x49504148) {
            fSRAF.close();
            throw new IOException("Invalid signature for a HAPI file");
        }

        int savedGame = fSRAF.readInt();

        if (savedGame == 0x4B4E4142) {
            fSRAF.close();
            throw new IOException("Sorry, saved games not supported");
        }

        int cru = fSRAF.readInt();
        int scrKey = fSRAF.readInt();
        int indexOffset = fSRAF.readInt();

        fSRAF.setKey(scrKey);

        // Must exist before the walk, since readFileInfo appends to it; afterwards fFlatList holds
        // files in depth-first read order.
        fTempVector = new Vector();
        try {
            fContents = readDirectoryInfo(null, null, indexOffset);
        } catch (IOException e) {
            fSRAF.close();
            throw e;
        }
        fFlatList = new HPIEntry[fTempVector.size()];
        fTempVector.copyInto(fFlatList);
        fTempVector = null;
    }

    private HPIEntry readFileInfo(String parentName, String name, int offset)
            throws IOException {
        // name and offset already read;
        int dataOffset = fSRAF.readInt();
        // Both ints are read at the record's data offset, where readDirectoryInfo seeked.
        int dataSize = fSRAF.readInt();

        HPIEntry result = new HPIEntry(this, parentName, name, dataOffset,
                dataSize);
        fTempVector.addElement(result);
        return result;
    }

    public void close() throws IOException {
        fSRAF.close();
    }

    public HPIFile(String fileName) throws IOException {
        this(new File(fileName));
    }

    public HPIEntry[] getEntries() {
        return fContents.fSubDir;
    }

    public HPIEntry[] getEntriesFlattened() {
        return fFlatList;
    }

    public InputStream getInputStream(HPIEntry hpiEntry) throws IOException {
        if (hpiEntry.fFile != this)
            throw new IOException("The HPIEntry doesn't correspond to this HPIFile");

        if (!hpiEntry.isFile())
            throw new IOException("This HPIEntry doesn't represent a file (it may be a directory)");

        Vector chunkSize = new Vector();
        int nextInt;

        // Seek and reads share fSRAF's file pointer, hence the lock.
        synchronized (fSRAF) {
            fSRAF.seek(hpiEntry.fDataOffset);
            // One compressed length per chunk, ended by the first chunk's SQSH signature.
            while (true) {
                nextInt = fSRAF.readInt();
                if (nextInt == SQSHInputStream.SQSH)
                    break;
                
                chunkSize.addElement(new Integer(nextInt));
            }
        }

        // Chunks follow the table back to back; sizes 100 and 200 put chunk one at fDataOffset+8
        // and chunk two at fDataOffset+108.
        int offset = hpiEntry.fDataOffset + (chunkSize.size() * 4);
        Vector chunks = new Vector(chunkSize.size());
        
        for (int i = 0; i < chunkSize.size(); ++i) {
            int len = ((Integer) chunkSize.elementAt(i)).intValue();
            SubsetInputStream sis = new SubsetInputStream(fSRAF, offset, len);
            // Each stream reads its chunk header now, so header errors appear here; with no chunks
            // the result is an empty stream.
            chunks.addElement(new SQSHInputStream(sis));
            offset += len;
        }

        return new SequenceInputStream(chunks.elements());
    }

}
