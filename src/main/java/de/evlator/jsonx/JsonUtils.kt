/*
 * Lenient reading of boolean values that arrive as JSON strings or numbers.
 */
package de.evlator.jsonx

object JsonUtils {
    /**
     * Reads a boolean from a number or string value: "true"/"false" in any case, and numbers,
     * where 0 is false and any other value true (the short form JsonWriter writes is "1"/"0").
     * Anything else, and null, gives the default.
     */
    @JvmStatic
    fun optBoolean(value: String?, defaultValue: Boolean): Boolean {
        if (value == null) {
            return defaultValue
        }
        if (value.equals("true", ignoreCase = true)) {
            return true
        }
        if (value.equals("false", ignoreCase = true)) {
            return false
        }
        // Any number counts: "2" or "-0.5" gives true, "0" or "0.0" gives false, and "yes" fails
        // to parse and gives the default.
        val number = value.toDoubleOrNull() ?: return defaultValue
        return number != 0.0
    }
}
