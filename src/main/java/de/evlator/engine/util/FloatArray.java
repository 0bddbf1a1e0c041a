/*
 * Keeps a float sequence in a primitive buffer whose live values lie between aStart and aEnd, with
 * cheap adds and removals at both ends. Shift leaves a leading gap that unshift refills in place,
 * and push compacts that gap away before it grows the buffer by aGrowSize.
 */
package de.evlator.engine.util;

import java.util.NoSuchElementException;

/**
 * Float Array unshift (performant at startup) und pop (performant ever)
 */
public class FloatArray {

    private float[] aValues;

    private int aStart;
    private int aEnd;

    private int aGrowSize;

    public FloatArray() {
        this(4, 4);
    }

    public FloatArray(int pInitialCapacity) {
        this(pInitialCapacity, 4);
    }

    public FloatArray(int pInitialCapacity, int pGrowSize) {
        aValues = new float[pInitialCapacity];
        aGrowSize = pGrowSize;
    }

    public void unshift(float pValue) {
        // Without a leading gap, all values shift right by one, and the buffer grows by aGrowSize
        // when it is full.
        if (aStart == 0) {
            if (aValues.length == aEnd) {
                final float[] lValues = new float[aValues.length + aGrowSize];

                aEnd++;

                System.arraycopy(aValues, 0, lValues, 1, aEnd - 1);

                aValues = lValues;
                aValues[0] = pValue;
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
    }

    public void push(float pValue) {
        if (aValues.length == aEnd) {
            // A leading gap is reclaimed by moving the values to index 0 before the buffer is
            // enlarged.
            if (aStart > 0) {
                System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);

                aEnd -= aStart;
                aStart = 0;
            }
            else {
                final float[] lValues = new float[aValues.length + aGrowSize];

                System.arraycopy(aValues, 0, lValues, 0, aEnd);

                aValues = lValues;
            }
        }

        aValues[aEnd++] = pValue;
    }

    public float shift() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        // Only the index moves; the slot keeps its old value until it is overwritten.
        final float lResult = aValues[aStart++];

        return lResult;
    }

    public float pop() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        final float lResult = aValues[--aEnd];

        return lResult;
    }

    public float peek() {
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

    public float get(int pIndex) {
        // pIndex is relative to aStart and is not checked against size().
        return aValues[aStart + pIndex];
    }

    public void set(int pIndex, float pValue) {
        aValues[aStart + pIndex] = pValue;
    }

    public void clear() {
        // Only resets the indices; the old values stay in the buffer and are overwritten by later
        // pushes.
        aStart = aEnd = 0;
    }

    public int indexOf(float pValue) {
        for (int i = aStart; i < aEnd; i++) {
            // Uses primitive float equality, so NaN is never found and 0.0f matches -0.0f.
            if (aValues[i] == pValue) {
                return i - aStart;
            }
        }

        return -1;
    }

}
