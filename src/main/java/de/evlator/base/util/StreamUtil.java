/*
 * The text readers collect the whole stream in memory before decoding, so a multibyte character
 * split across two reads still decodes. pump is the only copy loop. Its progress object has
 * volatile fields, so another thread can read the counts or call abort while a pump runs.
 */
package de.evlator.base.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Static stream helpers: read a whole stream as text, or pump it into an output stream while a
 * {@link BytePassProgress} counts the bytes and can stop the transfer.
 */
public final class StreamUtil {
  private static final Charset UTF8 = Charset.forName("UTF-8");
  /**
   * Each pump call allocates its own 8 KiB buffer.
   */
  private static final int BUFFER_SIZE = 8192;

  /**
   * Counts the bytes passed by {@link StreamUtil#pump(InputStream, OutputStream, BytePassProgress)}.
   * A download keeps one instance across its attempts, so a resumed request continues the count.
   */
  public static class BytePassProgress {
    /**
     * Bytes passed so far, counting across every pump that shares this progress.
     */
    private volatile long progressed;
    /**
     * -1 while the length is unknown.
     */
    private volatile long length = -1;
    private volatile boolean resumeable;
    private volatile boolean aborted;
    private volatile boolean end;

    public long getProgressed() {
      return progressed;
    }

    public long getLength() {
      return length;
    }

    /**
     * The length of the body still to come, so the total is what has passed plus that.
     */
    public void setLength(final long length) {
      // 4000 bytes already written plus a resumed body of 6000 bytes give a length of 10000. Call
      // setResumeable(false) before this method, because it resets the count that is added here.
      this.length = progressed + length;
    }

    public boolean isResumeable() {
      return resumeable;
    }

    /**
     * A reply that is not resumeable sends the whole body again, so the count starts from zero.
     */
    public void setResumeable(final boolean resumeable) {
      this.resumeable = resumeable;
      if (!resumeable) {
        // The reset must come before setLength, or the total would still include the discarded
        // bytes.
        progressed = 0;
      }
    }

    /**
     * Makes a running or later pump stop before its next read.
     */
    public void abort() {
      aborted = true;
    }

    public boolean isAborted() {
      return aborted;
    }

    /**
     * True once a pump has read the stream to its end and, when the length is known, every byte
     * of it.
     */
    public boolean isEnd() {
      // With a length of 10000 and only 9000 bytes passed, reaching the end of the stream still
      // gives false, so a short body is not taken as complete.
      return end && (length < 0 || progressed >= length);
    }
  }

  private StreamUtil() {
  }

  public static String getContent(final InputStream in) throws IOException {
    return getContent(in, UTF8);
  }

  public static String getContent(final InputStream in, final Charset charset) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Uses the pump without a shared progress, so nothing can abort this read.
    pump(in, out);
    return new String(out.toByteArray(), charset);
  }

  /**
   * Reads as UTF-8 what the stream gives until its end or until the progress is aborted.
   */
  public static String getContent(final InputStream in, final BytePassProgress progress) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    pump(in, out, progress);
    // An aborted read returns the text that arrived before the abort.
    return new String(out.toByteArray(), UTF8);
  }

  public static void pump(final InputStream in, final OutputStream out) throws IOException {
    // A throwaway progress that nobody else holds, so this copy runs to the end of the stream.
    pump(in, out, new BytePassProgress());
  }

  /**
   * Copies in to out, adding each passed chunk to the progress; stops at the end of in or,
   * before the next read, when the progress is aborted. The streams are not closed.
   */
  public static void pump(final InputStream in, final OutputStream out, final BytePassProgress progress) throws IOException {
    final byte[] buffer = new byte[BUFFER_SIZE];
    // Reset at the start, so a previous pump's end does not count for this one.
    progress.end = false;
    // The abort is checked only between reads; a read that blocks must first return or time out.
    while (!progress.aborted) {
      // read returns -1 at the end of the stream and may fill less than the buffer.
      final int count = in.read(buffer);
      if (count < 0) {
        progress.end = true;
        return;
      }
      out.write(buffer, 0, count);
      // Counted after the write, so progressed matches what out has received.
      progress.progressed += count;
    }
  }

}
