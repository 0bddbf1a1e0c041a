/*
 * Keys stay unique and sorted within the first size slots. Lookups use binary search over those
 * slots, and an insert shifts the tail up by one. Appending keys in ascending order takes the
 * cheap path that skips the search.
 */
package de.evlator.base.util;

import java.util.Arrays;

/**
 * Maps long keys to int values in two arrays kept sorted by key, so keyAt and valueAt walk the
 * entries in ascending key order.
 */
public class LongSparseIntArray {
  private long[] keys = new long[8];
  private int[] values = new int[8];
  /**
   * Number of slots in use; slots past it hold stale entries.
   */
  private int size;

  public void clear() {
    // Only the count is reset; the capacity and the stale entries remain.
    size = 0;
  }

  /**
   * Puts key and value; a key already present gets the new value.
   */
  public void append(final long key, final int value) {
    // A key that is not above the last key goes through the search: if present it is overwritten,
    // otherwise it is inserted at its sorted place.
    if (size > 0 && key <= keys[size - 1]) {
      final int index = indexOfKey(key);
      if (index >= 0) {
        values[index] = value;
        return;
      }
      // binarySearch returns -(insertion point)-1. With keys 2, 5, 9, key 7 gives -3, so the
      // insert goes at index 2.
      insert(-index - 1, key, value);
    }
    else {
      insert(size, key, value);
    }
  }

  private void insert(final int index, final long key, final int value) {
    // Full arrays double in size, for example from 8 slots to 16.
    if (size == keys.length) {
      keys = Arrays.copyOf(keys, size * 2);
      values = Arrays.copyOf(values, size * 2);
    }
    // Shifts the entries from index onward up by one; when appending, size minus index is 0 and
    // nothing moves.
    System.arraycopy(keys, index, keys, index + 1, size - index);
    System.arraycopy(values, index, values, index + 1, size - index);
    keys[index] = key;
    values[index] = value;
    size++;
  }

  /**
   * @return the index of key, or a negative number when it is absent
   */
  public int indexOfKey(final long key) {
    // Searches only the used slots, since the stale slots past size need not be sorted.
    return Arrays.binarySearch(keys, 0, size, key);
  }

  public int size() {
    return size;
  }

  public long keyAt(final int index) {
    return keys[index];
  }

  public int valueAt(final int index) {
    return values[index];
  }

}
