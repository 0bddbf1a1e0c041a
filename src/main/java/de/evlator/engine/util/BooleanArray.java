/*
 * Keeps a boolean sequence in a primitive buffer whose live values lie between aStart and aEnd,
 * with cheap adds and removals at both ends. Shift leaves a leading gap that unshift refills in
 * place, and push compacts that gap away before it grows the buffer by aGrowSize.
 */
package de.evlator.engine.util;

import java.util.NoSuchElementException;

/**
 * Boolean Array unshift (performant at startup) und pop (performant ever)
 */
public class BooleanArray {

    /**
     * Backing buffer; the live values occupy indices aStart up to but excluding aEnd.
     */
    private boolean[] aValues;

    private int aStart;
    private int aEnd;

    private int aGrowSize;

    public BooleanArray() {
        this(4, 4);
    }

    public BooleanArray(int pInitialCapacity) {
        this(pInitialCapacity, 4);
    }

    public BooleanArray(int pInitialCapacity, int pGrowSize) {
        aValues = new boolean[pInitialCapacity];
        aGrowSize = pGrowSize;
    }

    public void unshift(boolean pValue) {
        // Without a leading gap, all values shift right by one, and the buffer grows by aGrowSize
        // when it is full.
        if (aStart == 0) {
            if (aValues.length == aEnd) {
                final boolean[] lValues = new boolean[aValues.length + aGrowSize];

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

    public void push(boolean pValue) {
        if (aValues.length == aEnd) {
            // A leading gap left by shift is reclaimed by moving the values to index 0 before any
            // growth is considered.
            if (aStart > 0) {
                System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);

                aEnd -= aStart;
                aStart = 0;
            }
            else {
                final boolean[] lValues = new boolean[aValues.length + aGrowSize];

                System.arraycopy(aValues, 0, lValues, 0, aEnd);

                aValues = lValues;
            }
        }

        aValues[aEnd++] = pValue;
    }

    public boolean shift() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        // Shift and pop only move the indices; the old slot keeps its value until it is
        // overwritten.
        final boolean lResult = aValues[aStart++];

        return lResult;
    }

    public boolean pop() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        final boolean lResult = aValues[--aEnd];

        return lResult;
    }

    public boolean peek() {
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

    public boolean get(int pIndex) {
        // pIndex is relative to aStart and is not checked against size().
        return aValues[aStart + pIndex];
    }

    public void set(int pIndex, boolean pValue) {
        aValues[aStart + pIndex] = pValue;
    }

}
