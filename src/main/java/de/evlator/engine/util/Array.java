/*
 * Keeps a generic sequence in an Object buffer whose live elements occupy the slots from aStart up
 * to but excluding aEnd, so elements can be added or removed at both ends. Removing from the front
 * only advances aStart. That leaves a leading gap, which a later unshift refills in place and
 * which push reclaims by compacting before it grows the buffer. Single-element growth adds
 * aGrowSize slots per step, while the bulk push sizes a new buffer exactly. Slots freed by shift,
 * pop, remove and clear are nulled so the buffer lets go of those references.
 */
package de.evlator.engine.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * Array unshift (performant at startup) und pop (performant ever)
 */
public class Array<T> {

    /**
     * Backing buffer; the methods keep 0 <= aStart <= aEnd <= aValues.length, with the live
     * elements between the two indices.
     */
    private Object[] aValues;

    private int aStart;
    private int aEnd;

    private int aGrowSize;

    public Array() {
        this(4, 4);
    }

    public Array(int pInitialCapacity) {
        this(pInitialCapacity, 4);
    }

    public Array(int pInitialCapacity, int pGrowSize) {
        aValues = new Object[pInitialCapacity];
        aGrowSize = pGrowSize;
    }

    public Array(T[] pInitialValues) {
        this(pInitialValues, 4);
    }

    public Array(T[] pInitialValues, int pGrowSize) {
        aValues = new Object[pInitialValues.length];

        System.arraycopy(pInitialValues, 0, aValues, 0, pInitialValues.length);

        aGrowSize = pGrowSize;
        aEnd = pInitialValues.length;
    }

    @SuppressWarnings("unchecked")
    public Array<T> unshift(T pValue) {
        // With no free slot before the first element, all elements move right by one; for example,
        // capacity 4 holding a,b,c,d with aStart 0 makes unshift(x) allocate 8 slots, copy the
        // four to indices 1..4 and set aEnd to 5.
        if (aStart == 0) {
            if (aValues.length == aEnd) {
                final Object[] lValues = new Object[aValues.length + aGrowSize];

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
            // A gap left by shift or remove is refilled in place without moving anything.
            aValues[--aStart] = pValue;
        }

        return this;
    }

    @SuppressWarnings("unchecked")
    public Array<T> push(T pValue) {
        // When the end reaches capacity, a leading gap is reclaimed first by moving the elements
        // to index 0; only without a gap is the buffer enlarged by aGrowSize.
        if (aValues.length == aEnd) {
            if (aStart > 0) {
                System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);

                aEnd -= aStart;
                aStart = 0;
            }
            else {
                final Object[] lValues = new Object[aValues.length + aGrowSize];

                System.arraycopy(aValues, 0, lValues, 0, aEnd);

                aValues = lValues;
            }
        }

        aValues[aEnd++] = pValue;

        return this;
    }

    @SuppressWarnings("unchecked")
    public T shift() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        final Object lResult = aValues[aStart];

        // Nulling the slot releases the reference; the freed slot stays usable for a later
        // unshift.
        aValues[aStart++] = null;

        return (T) lResult;
    }

    @SuppressWarnings("unchecked")
    public T pop() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        final Object lResult = aValues[--aEnd];

        aValues[aEnd] = null;

        return (T) lResult;
    }

    @SuppressWarnings("unchecked")
    public T peek() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        return (T) aValues[aEnd - 1];
    }

    public boolean isEmpty() {
        return aStart == aEnd;
    }

    public int size() {
        return aEnd - aStart;
    }

    @SuppressWarnings("unchecked")
    public T get(int pIndex) {
        // pIndex counts from the first live element and is not checked against size(), so callers
        // keep it within 0..size()-1.
        return (T) aValues[aStart + pIndex];
    }

    public Array<T> set(int pIndex, T pValue) {
        aValues[aStart + pIndex] = pValue;

        return this;
    }

    @SuppressWarnings("unchecked")
    public T[] toArray(T[] pValues) {
        // pValues is reused only when its length equals size() exactly; otherwise a new array of
        // the same component type is created, so callers must use the returned array.
        if (pValues.length != aEnd - aStart) {
            pValues = (T[]) java.lang.reflect.Array.newInstance(pValues.getClass().getComponentType(), aEnd - aStart);
        }

        if (aEnd != aStart) {
            System.arraycopy(aValues, aStart, pValues, 0, aEnd - aStart);
        }

        return pValues;
    }

    public Array<T> clear() {
        while (aStart != aEnd) {
            aValues[aStart++] = null;
        }

        aStart = aEnd = 0;

        return this;
    }

    public int indexOf(T pValue) {
        for (int i = aStart; i < aEnd; i++) {
            // Compares by identity, not by equals.
            if (aValues[i] == pValue) {
                return i - aStart;
            }
        }

        return -1;
    }

    @SuppressWarnings("unchecked")
    public Array<T> sort(Comparator<T> pComparator) {
        Arrays.sort((T[]) aValues, aStart, aEnd, pComparator);

        return this;
    }

    @SuppressWarnings("unchecked")
    public Array<T> sort() {
        // Natural ordering; the elements must be Comparable to each other, or Arrays.sort throws
        // ClassCastException.
        Arrays.sort((T[]) aValues, aStart, aEnd);

        return this;
    }

    public Array<T> push(T[] pValues) {
        return push(pValues, 0, pValues.length);
    }

    public Array<T> push(T[] pValues, int pOffset, int pLength) {
        // Free space counts both the trailing slots and the leading gap; if together they cannot
        // take pLength, a buffer of exactly size()+pLength is allocated and the elements are
        // compacted to index 0.
        if (pLength > aValues.length - aEnd + aStart) {
            final Object[] lValues = new Object[aEnd - aStart + pLength];

            System.arraycopy(aValues, aStart, lValues, 0, aEnd - aStart);

            aValues = lValues;

            aEnd -= aStart;
            aStart = 0;
        }

        // Example: length 8, aStart 5, aEnd 7, pLength 2; the first check fails (2 <= 6) but only
        // one trailing slot is free, so the two elements move to indices 0 and 1 and aEnd becomes
        // 2 before the copy.
        if (aStart != 0 && aValues.length - aEnd < pLength) {
            System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);

            // In that example this nulls indices 4 to 6, the old slots beyond the new end, so they
            // hold no stale references.
            for (int i = aEnd - aStart + pLength; i < aEnd; i++) {
                aValues[i] = null;
            }

            aEnd -= aStart;
            aStart = 0;
        }

        System.arraycopy(pValues, pOffset, aValues, aEnd, pLength);

        aEnd += pLength;

        return this;
    }

    @SuppressWarnings("unchecked")
    public T remove(int pIndex) {
        final int lIndex = aStart + pIndex;
        final Object lResult = aValues[lIndex];

        // Removing the first element only advances aStart; any other index shifts the tail left by
        // one and clears the vacated last slot.
        if (lIndex == aStart) {
            aValues[aStart++] = null;
        }
        else {
            System.arraycopy(aValues, lIndex + 1, aValues, lIndex, aEnd - lIndex - 1);

            aValues[--aEnd] = null;
        }

        return (T) lResult;
    }

}
