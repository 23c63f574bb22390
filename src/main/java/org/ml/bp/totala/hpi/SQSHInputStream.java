/*
 * Decompresses one SQSH chunk: a header gives a scramble flag and the uncompressed size, then each
 * flag byte's bits, lowest first, choose between a literal byte and a two-byte back-reference into
 * a 4096-byte ring dictionary. nextByte refills and optionally unscrambles the input buffer,
 * fillBuffer decodes into a caller's array or fOutputBuffer, and the read methods first drain
 * fOutputBuffer, which holds match bytes that didn't fit a caller's array or bytes decoded for
 * single-byte reads. fAvailable counts uncompressed bytes not yet handed out and caps how far
 * fillBuffer decodes.
 */
package org.ml.bp.totala.hpi;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class SQSHInputStream extends FilterInputStream {
    static final int SQSH = 0x48535153;

    private static final int BUFFER_SIZE = 1024;

    private byte[] fInputBuffer;
    private int fInputLow;
    private int fInputHigh;

    private byte[] fOutputBuffer;
    private int fOutputLow;
    private int fOutputHigh;

    private byte[] fDictionary;
    private int fDictionaryPtr;

    private int fBitTest;
    private int fField;
    private int fAvailable;
    /**
     * Count of payload bytes fetched so far, used as the unscrambling counter.
     */
    private int fInputCount;

    private boolean fScrambled;
    private boolean fNoMore;

    public int read(byte[] b, int off, int len) throws IOException {
        int i = off;

        int lim = off + len;

        // Leftover bytes go first, since fillBuffer resets fOutputBuffer's indexes and would lose
        // them.
        if (fOutputLow < fOutputHigh) {
            int nblimit = Math.min(fOutputHigh - fOutputLow, lim - i);
            System.arraycopy(fOutputBuffer, fOutputLow, b, i, nblimit);
            fOutputLow += nblimit;
            i += nblimit;
            fAvailable -= nblimit;

            if (i >= lim || fAvailable < 1)
                return (i - off);
        }

        // If a match stops decoding early, its remainder waits in fOutputBuffer and is copied just
        // below.
        int fr = fillBuffer(b, i, lim - i);
        i += fr;
        fAvailable -= fr;

        if (i < lim && fOutputLow < fOutputHigh) {
            int nblimit = Math.min(fOutputHigh - fOutputLow, lim - i);
            System.arraycopy(fOutputBuffer, fOutputLow, b, i, nblimit);
            fOutputLow += nblimit;
            i += nblimit;
            fAvailable -= nblimit;
        }

        int retval = i - off;
        // A read that yields nothing reports end of stream.
        return retval < 1 ? -1 : retval;
    }

    public int available() {
        return fAvailable;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read() throws IOException {
        if (fOutputLow < fOutputHigh) {
            --fAvailable;
            return fOutputBuffer[fOutputLow++] & 0xFF;
        }
        else {
            fOutputLow = 0;
            // A match starts at index 991 at most and writes at most 17 bytes, ending by index
            // 1007 inside the 1024-byte buffer.
            fOutputHigh = fillBuffer(fOutputBuffer, 0,
            // 992 leaves room for a back-reference running past the limit
                    992);

            if (fOutputLow < fOutputHigh) {
                --fAvailable;
                return fOutputBuffer[fOutputLow++] & 0xFF;
            }
            else
                return -1;
        }
    }

    public synchronized void mark(int param) {
    }

    protected SQSHInputStream(InputStream is) throws IOException {
        super(is);

        int nextInt = readInt();

        if (nextInt != SQSH)
            throw new IOException(
                    "Invalid signature in SQSH header: 0x"
                            + Integer.toHexString(nextInt));

        // Header bytes come straight from the underlying stream and are never unscrambled.
        is.read(); // unknown
        is.read(); // flags

        fScrambled = is.read() == 1;

        readInt();

        fAvailable = readInt(); // uncompressed size
        readInt(); // checksum;

        fDictionary = new byte[4096];
        // The dictionary write position starts at 1 and wraps at 4096.
        fDictionaryPtr = 1;

        fInputBuffer = new byte[BUFFER_SIZE];
        fInputLow = 0;
        fInputHigh = 0;

        fOutputBuffer = new byte[BUFFER_SIZE];
        fOutputLow = 0;
        fOutputHigh = 0;

        fBitTest = 1;
        // Loaded now so fillBuffer can test bit 1 at once.
        fField = nextByte();
    }

    private int fillBuffer(byte[] b, int firstByte, int toRead)
            throws IOException {

        int i = firstByte;
        // Asking for 16384 bytes with 300 still owed decodes at most 300, plus any overflow of the
        // last match.
        int lim = i + Math.min(toRead, fAvailable);

        fOutputHigh = 0;
        fOutputLow = 0;

        while (i < lim) {
            // A clear bit means a literal, copied to the output and the dictionary.
            if ((fField & fBitTest) == 0) {
                byte c = nextByte();
                // literal
                b[i++] = c;
                fDictionary[fDictionaryPtr++] = c;
                fDictionaryPtr &= 0xFFF;
            }
            else {
                int i1, i2, offset, count;

                i1 = nextByte() & 0xFF;
                i2 = nextByte() & 0xFF;

                // Offset is i2's 8 bits above i1's top nibble; length is i1's low nibble plus 2,
                // so 2 to 17. Example: i1 0x35, i2 0x12 give offset 0x123 and 7 bytes.
                offset = (i2 << 4) | (i1 >> 4);
                count = (i1 & 0x0F) + 2;

                if (count <= 0)
                    return i - firstByte;

                /*
                 * A match that doesn't fit into the caller's array is kept in
                 * fOutputBuffer for the next read. When filling fOutputBuffer
                 * itself, the match is written past lim instead; read() leaves
                 * room for that.
                 */
                if ((count > lim - i) && (b != fOutputBuffer)) {
                    // stop after this match
                    lim = i;

                    // Copying one byte at a time lets a match read bytes it has just written.
                    for (int j = 0; j < count; j++) {
                        byte c = fDictionary[offset++];
                        offset &= 0xFFF;
                        fOutputBuffer[fOutputHigh++] = c;
                        fDictionary[fDictionaryPtr++] = c;
                        fDictionaryPtr &= 0xFFF;
                    }
                }
                else {
                    for (int j = 0; j < count; j++) {
                        byte c = fDictionary[offset++];
                        offset &= 0xFFF;
                        b[i++] = c;
                        fDictionary[fDictionaryPtr++] = c;
                        fDictionaryPtr &= 0xFFF;
                    }
                }
            }

            // Input ran out during this step, before the promised size was produced.
            if (fNoMore)
                throw new EOFException("SQSH chunk ends before its uncompressed size");

            fBitTest <<= 1;

            // After eight steps the next flag byte is fetched.
            if (fBitTest == 0x100) {
                fField = nextByte();
                fBitTest = 1;
            }
        }
        return i - firstByte;
    }

    public void close() throws IOException {
        in.close();
        fDictionary = null;
        fOutputBuffer = null;
        fInputBuffer = null;
    }

    public boolean markSupported() {
        return false;
    }

    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    /**
     * Compressed data has no random access, so skipping decodes each byte.
     */
    public long skip(long bytes) throws IOException {
        long i = 0;
        while (i < bytes && read() >= 0)
            i++;

        return i;

    }

    private int readInt() throws IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();

        // Little-endian: bytes 01 02 03 04 give 0x04030201; the OR test catches any -1 from end of
        // input.
        return ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));
    }

    private byte nextByte() throws IOException {
        if (fInputLow < fInputHigh)
            return fInputBuffer[fInputLow++];

        fInputLow = 0;
        fInputHigh = in.read(fInputBuffer, 0, BUFFER_SIZE);

        if (fScrambled)
            for (int i = 0; i < fInputHigh; ++i) {
                // Each byte becomes (b - k) XOR k, k its payload position; at k 3, raw 0x10
                // becomes 0x0E.
                fInputBuffer[i] = (byte) ((fInputBuffer[i] - fInputCount) ^ fInputCount);
                fInputBuffer[i] &= 0xFF;
                ++fInputCount;
            }

        if (fInputLow < fInputHigh)
            return fInputBuffer[fInputLow++];

        // Returns 0 and flags the end; fillBuffer throws after finishing the current step.
        fNoMore = true;

        return 0;
    }
}
