/*
 * Resolves an int from a view's drawable state. Specs are scanned in order, so an earlier spec
 * wins when several match, and values must run parallel to specs.
 */
package de.evlator.widget.util

import android.util.StateSet

/**
 * An int per view state, like a ColorStateList of ints: the value of the first state spec that
 * matches, else [defaultValue]. [values] are the values of the specs.
 */
class IntStateList(private val specs: Array<IntArray>, val values: IntArray, val defaultValue: Int) {

    /**
     * With specs [[pressed], [selected]] and values [1, 2], a state holding both pressed and
     * selected returns 1.
     */
    fun getValueForState(state: IntArray?): Int {
        for (i in specs.indices) {
            if (StateSet.stateSetMatches(specs[i], state)) {
                return values[i]
            }
        }
        return defaultValue
    }

    companion object {
        @JvmStatic
        fun valueOf(value: Int) = IntStateList(emptyArray(), IntArray(0), value)
    }
}
