/*
 * Write side of the in-memory pipe: each call forwards to the paired GrowingByteArrayInputStream,
 * which owns the buffer and the lock, so bytes written here come out of getInputStream in order.
 * The public constructors create their own input stream and link it back to this one; the
 * package-private constructor lets an input stream attach itself.
 */
package de.evlator.base.util;

import java.io.IOException;
import java.io.OutputStream;

public class GrowingByteArrayOutputStream extends OutputStream {

  private final GrowingByteArrayInputStream input;

  public GrowingByteArrayOutputStream() {
    input = new GrowingByteArrayInputStream();
    input.output = this;
  }

  public GrowingByteArrayOutputStream(int growsize) {
    input = new GrowingByteArrayInputStream(growsize);
    input.output = this;
  }

  GrowingByteArrayOutputStream(final GrowingByteArrayInputStream stream) {
    input = stream;
  }

  public boolean isClosed() {
    return input.closed;
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#close()
   */
  @Override
  public void close() throws IOException {
    // Closes the shared buffer, so the input side reads -1 afterwards and closing it as well
    // throws.
    input.close();
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#write(int)
   */
  @Override
  public void write(int oneByte) throws IOException {
    input.write(oneByte);
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#write(byte[])
   */
  @Override
  public void write(byte[] buffer) throws IOException {
    input.write(buffer);
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  @Override
  public void write(byte[] buffer, int offset, int count) throws IOException {
    input.write(buffer, offset, count);
  }

  public GrowingByteArrayInputStream getInputStream() {
    return input;
  }

  public void clear() {
    input.clear();
  }

  public byte[] getBytes() {
    return input.getBytes();
  }

}
