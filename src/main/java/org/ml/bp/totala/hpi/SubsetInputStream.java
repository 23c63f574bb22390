package org.ml.bp.totala.hpi;

import java.io.IOException;
import java.io.InputStream;

/**
 * A bounded view of [offset, offset + length) in a shared scrambled file. Each stream keeps its
 * own position and seeks before every read.
 */
final class SubsetInputStream extends InputStream {
  ScrambledRandomAccessFile fSRAF;
  int fPosition;
  int fEndPosition;

  /**
   * Creates a new input stream
   * that will work on a portion of an existing scrambled file.
   *
   * @param parent the underlying scrambled file
   * @param offset the offset position
   * @param length the length of the input stream
   * @exception IOException if an I/O error occurred
   */
  SubsetInputStream(ScrambledRandomAccessFile parent, int offset, int length)
      throws IOException {
    fSRAF = parent;
    fPosition = offset;
    // The end position is exclusive. Offsets are ints, so this view cannot address beyond
    // Integer.MAX_VALUE.
    fEndPosition = offset + length;
  }

  public int available() throws IOException {
    return fEndPosition - fPosition;
  }

  /**
   * Reads up to len bytes of data from the input stream
   * into an array of bytes.
   *
   * @param byteArray array of bytes into which the data is packed
   * @param start starting possition in array i.e. byteArray[start]
   * @param count maximum number of bytes to read
   * @return number of bytes actually read
   * @exception IOException if an I/O error occurred
   */
  public int read(byte byteArray[], int start, int count) throws IOException {
    if (fPosition >= fEndPosition)
      return -1;
    // The count is clamped so that a read never crosses the end of the subset.
    int acount = Math.min(count, available());
    int n;
    // The seek and read must run as one step under the parent's lock, because other streams may
    // move the shared file pointer between them.
    synchronized (fSRAF) {
      fSRAF.seek(fPosition);
      n = fSRAF.read(byteArray, start, acount);
    }
    if (n > 0)
      fPosition += n;
    return n;
  }

  /**
   * Close the stream.
   *
   * @exception IOException if an I/O error occurred
   */
  public void close() throws IOException {
    // Only this view is released and the parent file stays open. With both positions reset to 0,
    // later reads return -1.
    fSRAF = null;
    fPosition = 0;
    fEndPosition = 0;
  }

  /**
   * Reads up to byteArray.length bytes of data from the input stream
   * into an array of bytes.
   *
   * @param byteArray array of bytes into which the data is packed
   * @return number of bytes actually read
   * @exception IOException if an I/O error occurred
   */
  public int read(byte byteArray[]) throws IOException {
    return read(byteArray, 0, byteArray.length);
  }

  /**
   * Reads a single byte; this method
   * returns -1 when there are no more bytes available.
   *
   * @exception IOException if an I/O error occurred
   */
  public int read() throws IOException {
    if (fPosition >= fEndPosition)
      return -1;
    int b;
    synchronized (fSRAF) {
      fSRAF.seek(fPosition);
      b = fSRAF.read();
    }
    fPosition++;
    return b;
  }

}
