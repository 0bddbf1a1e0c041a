/*
 * Output stream that opens its target file only on the first write, so constructing it never
 * creates the file or its parent directories. Seek and truncate requests made before that are
 * stored and then applied in getStream, truncation first, once the FileOutputStream is opened.
 * Flush and close also sync the file descriptor to the storage device, and do nothing if no byte
 * was ever written.
 */
package de.evlator.base.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DelayedFileOutputStream extends OutputStream implements ITruncateable {
  private File file;
  private boolean append;
  private FileOutputStream stream;
  /**
   * A value of -1 means no pending request; the pending values are only set while stream is still
   * null and are cleared once applied.
   */
  private long seek = -1;
  private long truncate = -1;

  /**
   * Nothing is opened here despite the declared exception, so a missing or unwritable file only
   * fails on the first write, as an IOException.
   */
  public DelayedFileOutputStream(final File file, final boolean append) throws FileNotFoundException {
    super();
    this.file = file;
    this.append = append;
  }

  public DelayedFileOutputStream(final File file) throws FileNotFoundException {
    this(file, false);
  }

  public DelayedFileOutputStream(final String file, final boolean append) throws FileNotFoundException {
    this(new File(file), append);
  }

  public DelayedFileOutputStream(final String file) throws FileNotFoundException {
    this(file, false);
  }

  private FileOutputStream getStream() throws IOException {
    if (stream == null) {
      final File dir = file.getParentFile();
      // When the parent directory cannot be created this throws an IOException.
      if ((dir != null) && !FileManager.mkdir(dir))
        throw new IOException("Could not create directory " + dir);
      stream = new FileOutputStream(file, append);
      // Truncation runs before positioning: truncate(10) followed by seek(4) gives a 10-byte file
      // with writing starting at offset 4.
      if (0 <= truncate) {
        stream.getChannel().truncate(truncate);
        truncate = -1;
      }
      if (0 <= seek) {
        stream.getChannel().position(seek);
        seek = -1;
      }
    }
    return stream;
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#flush()
   */
  @Override
  public void flush() throws IOException {
    if (stream != null) {
      stream.flush();
      // sync forces the written bytes out to the device, so flush costs a disk write every time.
      stream.getFD().sync();
    }
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#write(byte[])
   */
  @Override
  public void write(final byte[] buffer) throws IOException {
    getStream().write(buffer);
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  @Override
  public void write(final byte[] buffer, final int offset, final int count) throws IOException {
    getStream().write(buffer, offset, count);
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#write(int)
   */
  @Override
  public void write(final int oneByte) throws IOException {
    getStream().write(oneByte);
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#close()
   */
  @Override
  public void close() throws IOException {
    // A stream that was never written leaves no file behind; sync runs before close, and the
    // finally makes sure close still runs if sync throws.
    if (stream != null) {
      try {
        stream.getFD().sync();
      }
      finally {
        stream.close();
      }
    }
  }

  public boolean seek(final long offset) throws IOException {
    if (stream != null) {
      stream.getChannel().position(offset);
      return true;
    }
    else if (0 <= offset) {
      seek = offset;
      return true;
    }
    return false;
  }

  public boolean truncate(final long length) throws IOException {
    if (stream != null) {
      stream.getChannel().truncate(length);
      return true;
    }
    else if (0 <= length) {
      truncate = length;
      return true;
    }
    return false;
  }

}
