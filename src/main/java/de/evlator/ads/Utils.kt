/*
 * Resolves a setting by looking through an entry and then its parents in the order given: the
 * first object where the key is present and not null decides the value. It also collects the views
 * of one class from a view tree in a depth-first walk.
 */
package de.evlator.ads

import android.view.View
import android.view.ViewGroup
import org.json.JSONObject

/**
 * Reading the ad configuration, where an entry inherits what it lacks from its parents, and
 * finding views in a view tree.
 */
object Utils {
    /** The value of the key as a string, null when it is missing, null or empty. */
    @JvmStatic
    fun optString(obj: JSONObject, key: String): String? =
        if (obj.isNull(key)) null else obj.optString(key).ifEmpty { null }

    /** The string of the first object that has the key, the entry before its parents. */
    @JvmStatic
    fun getInheritString(key: String, vararg data: JSONObject): String? =
        data.firstOrNull { !it.isNull(key) }?.let { optString(it, key) }

    /**
     * The first object with a non-null key decides even when its value is no number: given
     * {"a":"x"} then {"a":3}, the result is defaultValue, not 3. getInheritString works the same
     * way, so an empty string in the entry gives null rather than the parent's value.
     */
    @JvmStatic
    fun getInheritInt(key: String, defaultValue: Int, vararg data: JSONObject): Int =
        data.firstOrNull { !it.isNull(key) }?.optInt(key, defaultValue) ?: defaultValue

    /**
     * Same lookup as getInheritInt: a non-boolean value in the first object that has the key gives
     * defaultValue, and the parents are not consulted.
     */
    @JvmStatic
    fun getInheritBoolean(key: String, defaultValue: Boolean, vararg data: JSONObject): Boolean =
        data.firstOrNull { !it.isNull(key) }?.optBoolean(key, defaultValue) ?: defaultValue

    /** The view and all views below it that are of the class, in tree order. */
    @JvmStatic
    fun <T> findViewsByClass(view: View?, clazz: Class<T>): Iterable<T> {
        val result = ArrayList<T>()
        // Pre-order walk: a view is checked before its children, and the children are visited in
        // index order.
        fun collect(v: View) {
            if (clazz.isInstance(v)) {
                // The cast cannot fail here, because isInstance has just succeeded.
                result += clazz.cast(v)!!
            }
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) {
                    collect(v.getChildAt(i))
                }
            }
        }
        // A null view gives an empty list.
        view?.let { collect(it) }
        return result
    }
}
