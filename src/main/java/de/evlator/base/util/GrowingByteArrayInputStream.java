/*
 * In-memory pipe: bytes written here, or through the paired GrowingByteArrayOutputStream, are
 * buffered and read back in the order they were written. The live data is the window buf[offset,
 * offset+length). Reads move offset forward, writes append after the window, and ensure either
 * shifts the window to the front or grows the array in steps of growsize. Both sides lock this
 * object, and closing either one drops the buffer.
 */
package de.evlator.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GrowingByteArrayInputStream extends InputStream {

  private byte[] buf;

  /**
   * Rule kept by ensure: offset + length never exceeds buf.length.
   */
  private int offset = 0;
  private int length = 0;
  /**
   * Initial array size and the unit by which the array grows.
   */
  private int growsize = 0;

  /**
   * Package-private so the output stream's constructors can attach themselves here.
   */
  GrowingByteArrayOutputStream output;
  boolean closed;

  public GrowingByteArrayInputStream(final int growsize) {
    output = new GrowingByteArrayOutputStream(this);
    buf = new byte[this.growsize = growsize];
  }
  public GrowingByteArrayInputStream() {
    this(32768);
  }

  public OutputStream getOutputStream() {
    return output;
  }

  public boolean isClosed() {
    return closed;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#close()
   */
  @Override
  public synchronized void close() throws IOException {
    // Closing twice throws, and this includes closing the input and then the output side, since
    // the output's close lands here too.
    if (closed)
      throw new IOException();
    closed = true;
    buf = null;
    length = 0;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#available()
   */
  @Override
  public synchronized int available() throws IOException {
    // Every buffered byte can be read without blocking, so this is the count of unread bytes.
    return length;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read()
   */
  @Override
  public synchronized int read() throws IOException {
    if (closed)
      throw new IOException();
    // Unlike the array read, an empty buffer makes this throw instead of returning -1.
    if (length == 0)
      throw new IOException("exhausted");
    --length;
    return buf[offset++] & 0xff;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read(byte[])
   */
  @Override
  public int read(final byte[] outBuffer) throws IOException {
    return read(outBuffer, 0, outBuffer.length);
  }

  @Override
  public synchronized int read(final byte[] outBuffer, final int outOffset, final int outLength) throws IOException {
    // a closed stream reads as end of stream
    if (closed)
      return -1;
    // Never waits for data: with nothing buffered it returns -1 even though more may be written
    // later, and a request for 0 bytes also returns -1.
    final int l = Math.min(length, outLength);
    if (l != 0) {
      System.arraycopy(buf, offset, outBuffer, outOffset, l);
      length -= l;
      offset += l;
      return l;
    }
    else
      return -1;
  }

  public void write(final byte[] inBuffer) throws IOException {
    write(inBuffer, 0, inBuffer.length);
  }

  public synchronized void write(final byte[] inBuffer, final int inOffset, final int inLength) throws IOException {
    ensure(inLength);
    System.arraycopy(inBuffer, inOffset, buf, offset + length, inLength);
    length += inLength;
  }

  public synchronized void write(final int one) throws IOException {
    ensure(1);
    buf[offset + length++] = (byte)one;
  }

  private void ensure(final int writeLength) {
    // Grows only when even shifting the window to the front would not make room. With growsize 4,
    // buf.length 8, offset 6, length 2 and writeLength 7, free space is 6 < 7, so ceil(7/4) = 2
    // units are added, giving 16 bytes with the window at 0.
    if ((buf.length - offset - length < writeLength) && ((buf.length - length) < writeLength)) {
      byte[] newBuf = new byte[buf.length + ((writeLength / growsize) + (((writeLength % growsize) != 0) ? 1 : 0)) * growsize];
      System.arraycopy(buf, offset, newBuf, 0, length);
      buf = newBuf;
      offset = 0;
    }
    else if ((buf.length - offset - length) < writeLength) {
      // When offset equals buf.length the window is empty, so there is nothing to move.
      if (offset < buf.length)
        System.arraycopy(buf, offset, buf, 0, length);
      offset = 0;
    }
  }

  /**
   * Returns a copy of the unread bytes without consuming them; offset and length stay unchanged.
   */
  public byte[] getBytes() {
    byte[] bytes = new byte[length];
    System.arraycopy(buf, offset, bytes, 0, Math.min(buf.length - offset, length));
    System.arraycopy(buf, 0, bytes, Math.min(buf.length - offset, length), length - Math.min(buf.length - offset, length));
    return bytes;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return getClass().getName() + "[size=" + buf.length + " growsize=" + growsize + " offset=" + offset + " length=" + length + " closed=" + closed + "]";
  }

  /**
   * Discards unread data and shrinks the array back to one growsize unit; does nothing once
   * closed.
   */
  public void clear() {
    if (!closed) {
      if (buf.length != growsize)
        buf = new byte[growsize];
      offset = 0;
      length = 0;
    }
  }

}
