/*
 * Holds one debug constant; the private constructor prevents instances.
 */
package de.evlator.engine.helper;

public final class Debug {

    public final static int CLICK_AREA_COLOR = 0;

    private Debug() {
    }

}
