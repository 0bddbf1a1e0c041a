/*
 * Keeps an int sequence in a primitive buffer whose live values lie between aStart and aEnd, with
 * adds and removals at both ends, plus value equality and copying. A grow size of 0 fixes the
 * capacity: push and unshift then return without storing when no slot is free. The copy
 * constructor and set(IntArray) copy only the live range of the source, placing it at index 0.
 */
package de.evlator.engine.util;

import java.util.NoSuchElementException;

/**
 * Int Array unshift (performant at startup) und pop (performant ever)
 */
public class IntArray {

    /**
     * Capacity 0 and grow size 0, so push and unshift never add to it.
     */
    public static final IntArray EMPTY = new IntArray(0, 0);

    private int[] aValues;

    private int aStart;
    private int aEnd;

    private int aGrowSize;

    public IntArray() {
        this(4, 4);
    }

    public IntArray(IntArray pIntArray) {
        this(pIntArray, 4);
    }

    public IntArray(int pInitialCapacity) {
        this(pInitialCapacity, 4);
    }

    public IntArray(int pInitialCapacity, int pGrowSize) {
        aValues = new int[pInitialCapacity];
        aGrowSize = pGrowSize;
    }

    public IntArray(IntArray pIntArray, int pGrowSize) {
        // aValues is still null here, so set allocates a buffer of exactly the source's size.
        aGrowSize = pGrowSize;

        set(pIntArray);
    }

    public IntArray unshift(int pValue) {
        if (aStart == 0) {
            if (aValues.length == aEnd) {
                // With a full buffer and aGrowSize 0, the value is dropped and the array stays
                // unchanged.
                if (aGrowSize > 0) {
                    final int[] lValues = new int[aValues.length + aGrowSize];

                    aEnd++;

                    System.arraycopy(aValues, 0, lValues, 1, aEnd - 1);

                    aValues = lValues;
                    aValues[0] = pValue;
                }
            }
            else {
                aEnd++;

                System.arraycopy(aValues, 0, aValues, 1, aEnd - 1);

                aValues[0] = pValue;
            }
        }
        else {
            aValues[--aStart] = pValue;
        }

        return this;
    }

    @Override
    public boolean equals(Object pObject) {
        if (this == pObject) {
            return true;
        }

        if (pObject instanceof IntArray) {
            final IntArray lIntArray = (IntArray) pObject;

            // Only the live ranges are compared, so arrays with different capacity, grow size or
            // start offset are equal when they hold the same values in the same order.
            if (lIntArray.aEnd - lIntArray.aStart != aEnd - aStart) {
                return false;
            }

            for (int i = aEnd - aStart - 1; i >= 0; i--) {
                if (aValues[aStart + i] != lIntArray.aValues[lIntArray.aStart + i]) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public IntArray push(int pValue) {
        if (aValues.length == aEnd) {
            if (aStart > 0) {
                System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);

                aEnd -= aStart;
                aStart = 0;
            }
            else if (aGrowSize > 0) {
                final int[] lValues = new int[aValues.length + aGrowSize];

                System.arraycopy(aValues, 0, lValues, 0, aEnd);

                aValues = lValues;
            }
            else {
                // Fixed capacity with no leading gap means nothing is stored.
                return this;
            }
        }

        aValues[aEnd++] = pValue;

        return this;
    }

    public int shift() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        final int lResult = aValues[aStart++];

        return lResult;
    }

    public int pop() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        final int lResult = aValues[--aEnd];

        return lResult;
    }

    public int peek() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        return aValues[aEnd - 1];
    }

    public boolean isEmpty() {
        return aStart == aEnd;
    }

    public int size() {
        return aEnd - aStart;
    }

    public int get(int pIndex) {
        return aValues[aStart + pIndex];
    }

    public IntArray set(int pIndex, int pValue) {
        aValues[aStart + pIndex] = pValue;

        return this;
    }

    public IntArray clear() {
        // Only resets the indices; the buffer and its capacity are kept.
        aStart = aEnd = 0;

        return this;
    }

    public int indexOf(int pValue) {
        for (int i = aStart; i < aEnd; i++) {
            if (aValues[i] == pValue) {
                return i - aStart;
            }
        }

        return -1;
    }

    public IntArray set(IntArray pIntArray) {
        aStart = 0;

        // The copy always starts at index 0 of this buffer; the existing buffer is reused when it
        // holds at least the source's size, otherwise one of exactly that size is allocated.
        aEnd = pIntArray.aEnd - pIntArray.aStart;

        if (aValues == null || aValues.length < aEnd) {
            aValues = new int[pIntArray.aEnd - pIntArray.aStart];
        }

        System.arraycopy(pIntArray.aValues, pIntArray.aStart, aValues, 0, pIntArray.aEnd - pIntArray.aStart);

        return this;
    }

}
