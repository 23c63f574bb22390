package org.ml.bp.totala.hpi;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Wraps a read-only file and can unscramble bytes as they are read. The keystream depends on each
 * byte's absolute file offset, so fPosition must always match the underlying file pointer.
 */
final class ScrambledRandomAccessFile {
  private RandomAccessFile fRAF;
  private long fPosition;
  private int fScrambleKey;
  private boolean fIsScrambled;

  /**
   * Constructs a ScrambledRandomAccessFile object associated with the specified file.
   *
   * @param hpiFile File object
   * @exception IOException if an I/O error occurred
   */
  ScrambledRandomAccessFile(File hpiFile) throws IOException {
    fRAF = new RandomAccessFile(hpiFile, "r");
  }

  /**
   * Reads and unscrambles data from this file.
   * This method reads up to len bytes from the file into an array of bytes.
   * The bytes read are unscrambled if scrambling is enabled.
   *
   * @param b array of bytes into which the data is packed
   * @param offset starting possition in array i.e. b[offset]
   * @param count maximum number of bytes to read
   * @return number of bytes actually read
   * @exception IOException if an I/O error occurred
   */
  public int read(byte[] b, int offset, int count) throws IOException {
    // The position is captured before reading so that each byte i of this read is keyed by its own
    // file offset, position + i.
    long position = fPosition;
    int n = fRAF.read(b, offset, count);
    if (fIsScrambled) {
      for (int i = 0; i < n; i++) {
        // The byte is XORed with its offset and the key, then inverted, and only the low 8 bits
        // are kept. For example, 0x00 at offset 3 with key low byte 0x01 gives 0^3^1 = 0x02, then
        // ^0xFF = 0xFD.
        b[offset + i] = (byte) (((b[offset + i] ^ (i + position) ^ fScrambleKey) ^ 0xFF) & 0xFF);
      }
    }
    if (n > 0)
      fPosition += n;
    return n;
  }

  /**
   * Reads an integer.
   * This method reads four unscrambled bytes from this file.
   *
   * @return the integer value.
   * @exception IOException if an I/O error occurred
   */
  public int readInt() throws IOException {
    int ch1 = this.read();
    int ch2 = this.read();
    int ch3 = this.read();
    int ch4 = this.read();
    // Any byte that hit end of file is -1, which makes the OR negative.
    if ((ch1 | ch2 | ch3 | ch4) < 0)
      throw new EOFException();
    // The integer is little-endian. For example, bytes 01 02 00 00 give 0x0201 = 513.
    return ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | ch1);
  }

  /**
   * Reads a byte.
   * This method reads an unscrambled bytes from this file.
   *
   * @return the integer value, or -1 at end of file.
   * @exception IOException if an I/O error occurred
   */
  public int read() throws IOException {
    // End of file returns early so that fPosition does not advance past data that was never read.
    int i = fRAF.read();
    if (i == -1) {
      return -1;
    }
    if (fIsScrambled) {
      // This uses the same per-offset transform as the bulk read, so single-byte and array reads
      // give identical results.
      i = (((i ^ (int) (fPosition) ^ fScrambleKey) ^ 0xFF) & 0xFF);
    }
    fPosition++;
    return i;
  }

  /**
   * Sets the file-pointer offset, measured from the beginning of this
   * file, at which the next read or write occurs.
   *
   * @param position new file pointer position
   * @exception IOException if an I/O error occurred
   */
  public void seek(long position) throws IOException {
    fRAF.seek(position);
    // fPosition is kept in step with the file pointer because unscrambling is keyed by this
    // offset.
    fPosition = position;
  }

  /**
   * Reads unscrambled data from this file.
   * This method reads up to len bytes from the file into an array of bytes.
   *
   * @param b array of bytes into which the data is packed
   * @return number of bytes actually read
   * @exception IOException if an I/O error occurred
   */
  public int read(byte b[]) throws IOException {
    return this.read(b, 0, b.length);
  }

  /**
   * Initialises the key used for unscrambling data from this file.
   * Calling this method will enable the unscrambling of data read.
   *
   * @param passwordDigest integer value computed from the password
   * @see #enableKey
   */
  public void setKey(int passwordDigest) {
    // Only the low 8 bits of the key affect output, since every result is masked with 0xFF. For
    // example, a digest of 1 gives ~(4 | 0), whose low byte is 0xFB.
    fScrambleKey = ~((passwordDigest << 2) | (passwordDigest >> 6));
    fIsScrambled = true;
  }

  /**
   * Enables the unscrambling of data from this file.
   * Returns the previous state of the scrambling.
   *
   * @return previous state of the scrambling
   * @see #disableKey
   */
  public boolean enableKey() {
    boolean b = fIsScrambled;
    fIsScrambled = true;
    return b;
  }

  /**
   * Closes the RAF.
   * @exception IOException if an I/O error occurred
   */
  public void close() throws IOException {
    fRAF.close();
  }

  /**
   * Gets the current file pointer position.
   * @return the current offset in this file
   * @exception IOException if an I/O error occurred
   */
  public long getFilePointer() throws IOException {
    return fRAF.getFilePointer();
  }

  /**
   * Returns the length of this file
   *
   * @return the length of this file
   * @exception IOException if an I/O error occurred
   */
  public long length() throws IOException {
    return fRAF.length();
  }

  /**
   * Disables the unscrambling of data from this file.
   * Returns the previous state of the scrambling.
   *
   * @return previous state of the scrambling
   * @see #enableKey
   */
  public boolean disableKey() {
    boolean b = fIsScrambled;
    fIsScrambled = false;
    return b;
  }

  /**
   * Reads a null terminated string from the file.
   *
   * @return String read from the file
   * @exception IOException if an I/O error occurred
   */
  public String readASCIIZ() throws IOException {
    StringBuffer b = new StringBuffer();
    int ch;
    // Reading stops at a 0 byte or at end of file (-1), and the terminator is not included. Each
    // byte maps directly to a char in the range 0 to 255.
    while ((ch = read()) > 0)
      b.append((char) ch);
    return b.toString();
  }

}
