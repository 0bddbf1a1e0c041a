package de.evlator.engine.util;

/**
 * Hilfsklasse für die Manipulation von Arrays
 */
public final class ArrayUtil {

    /**
     * Für eine ewige Wiederverwendung.
     */
    public static final int[] EMPTY_INT_ARRAY = new int[0];

    /**
     * Private CTor.
     */
    private ArrayUtil() {
    }

    /**
     * Kehrt die Reihenfolge der werte in einem Array um.
     *
     * @param pValues
     *            Die Array-Werte
     * @return Das Array mit umgekehrter Werte-Reihenfolge
     */
    public static <T> T[] reverse(final T[] pValues) {
        // The whole array is reversed in place, and the same array instance is returned.
        return reverse(pValues, 0, pValues.length);
    }

    /**
     * Kehrt die Reihenfolge der werte in einem Array um.
     *
     * @param pValues
     *            Die Array-Werte
     * @param pOffset
     *            Start
     * @param pLength
     *            Länge
     * @return Das Array mit umgekehrter Werte-Reihenfolge
     */
    public static <T> T[] reverse(final T[] pValues, int pOffset, final int pLength) {
        // The two ends are swapped toward the middle. For offset 0 and length 5 the pairs are
        // (0,4) and (1,3), and index 2 stays where it is.
        for (int i = pOffset, j = pOffset + pLength - 1; i < j; i++, j--) {
            final T lValue = pValues[i];

            pValues[i] = pValues[j];
            pValues[j] = lValue;
        }

        return pValues;
    }

}
