/*
 * Wraps one dimension attribute from a TypedArray in an IntStateList with no specs, so the same
 * pixel value comes back for every state.
 */
package de.evlator.widget.util

import android.content.Context
import android.content.res.TypedArray

/**
 * Reads dimension attributes as [IntStateList]s, as the state-aware text helpers use them.
 */
object DimensionUtil {
    @JvmStatic
    fun loadDimensionPixelSize(@Suppress("UNUSED_PARAMETER") context: Context, a: TypedArray, index: Int, defaultValue: Int): IntStateList =
        IntStateList.valueOf(a.getDimensionPixelSize(index, defaultValue))

    @JvmStatic
    fun loadDimensionPixelOffset(@Suppress("UNUSED_PARAMETER") context: Context, a: TypedArray, index: Int, defaultValue: Int): IntStateList =
        IntStateList.valueOf(a.getDimensionPixelOffset(index, defaultValue))
}
