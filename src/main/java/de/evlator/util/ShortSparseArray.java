package de.evlator.util;

import android.util.SparseArray;

/**
 * A SparseArray for short keys; a short key is widened to the int key of the same value, so
 * get((short) 5) and get(5) find the same entry.
 */
public class ShortSparseArray<E> extends SparseArray<E> {
}
