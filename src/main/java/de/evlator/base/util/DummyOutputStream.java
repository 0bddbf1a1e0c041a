/*
 * Output stream that discards every byte written to it, for callers that need an OutputStream but
 * not the data; flush and close keep the no-op behaviour inherited from OutputStream.
 */
package de.evlator.base.util;

import java.io.IOException;
import java.io.OutputStream;

public class DummyOutputStream extends OutputStream {

  /*
   * (non-Javadoc)
   * @see java.io.OutputStream#write(int)
   */
  @Override
  public void write(int oneByte) throws IOException {
  }

  /*
   * (non-Javadoc)
   * @see java.io.OutputStream#write(byte[])
   */
  @Override
  public void write(byte[] buffer) throws IOException {
  }

  /*
   * (non-Javadoc)
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  @Override
  public void write(byte[] buffer, int offset, int count) throws IOException {
  }

}
