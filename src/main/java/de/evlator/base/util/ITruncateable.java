/*
 * seek moves the write position and truncate cuts the output to a length; both return a boolean
 * and may throw IOException.
 */
package de.evlator.base.util;

import java.io.IOException;

/**
 * An output that can be repositioned and cut, so a resumed download writes on after the bytes it
 * already holds.
 */
public interface ITruncateable {
  public boolean seek(long offset) throws IOException;
  public boolean truncate(long length) throws IOException;
}
