/*
 * Keeps a set of distinct ints as a sorted prefix of an array, so lookups use binary search. Add
 * appends and then re-sorts the prefix, while remove shifts the following values left; both keep
 * the prefix sorted.
 */
package de.evlator.engine.util;

import java.util.Arrays;

public class IntSet {

    private int[] aValues;

    private int aGrowSize;

    private int aSize;

    public IntSet() {
        this(4);
    }

    public IntSet(int pInitialCapacity) {
        this(pInitialCapacity, 4);
    }

    public IntSet(int pInitialCapacity, int pGrowSize) {
        aValues = new int[pInitialCapacity];
        aGrowSize = pGrowSize;
        aSize = 0;
    }

    public boolean add(int pId) {
        if (Arrays.binarySearch(aValues, 0, aSize, pId) >= 0) {
            return false;
        }

        if (aSize == aValues.length) {
            // The buffer grows by aGrowSize only when it is full.
            aValues = Arrays.copyOf(aValues, aSize + aGrowSize);
        }

        aValues[aSize++] = pId;

        // Restores the sorted order that binarySearch depends on.
        Arrays.sort(aValues, 0, aSize);

        return true;
    }

    public boolean remove(int pId) {
        if (aSize == 0) {
            return false;
        }

        final int lIndex = Arrays.binarySearch(aValues, 0, aSize, pId);

        if (lIndex < 0) {
            return false;
        }

        aSize--;

        // The last value needs no shift, since decrementing aSize already drops it.
        if (lIndex == aSize) {
            return true;
        }

        System.arraycopy(aValues, lIndex + 1, aValues, lIndex, aSize - lIndex);

        return true;
    }

    public boolean has(int pId) {
        return aSize > 0 && Arrays.binarySearch(aValues, 0, aSize, pId) >= 0;
    }

    public void clear() {
        aSize = 0;
    }

    public int size() {
        return aSize;
    }

    public int[] toArray() {
        if (aSize == 0) {
            // An empty set returns the shared ArrayUtil.EMPTY_INT_ARRAY instance; otherwise the
            // result is a new array of exactly aSize values.
            return ArrayUtil.EMPTY_INT_ARRAY;
        }

        if (aSize == aValues.length) {
            return aValues.clone();
        }

        final int[] lValues = new int[aSize];

        System.arraycopy(aValues, 0, lValues, 0, aSize);

        return lValues;
    }

}
