/*
 * Converts loosely typed values read from org.json objects and arrays into Java booleans, ints,
 * longs, strings and int arrays, and turns Java arrays back into JSONArray. Methods named opt, or
 * taking a default, return a default, null or an empty array for a missing or unconvertible value
 * instead of throwing; get and to methods pass JSONException on. The string readers intern their
 * results and map empty strings to null. The int array readers build on toInt, so every element
 * follows the same conversion rules.
 */
package de.evlator.engine.helper;

import de.evlator.engine.util.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Zero-length results are shared, so empty arrays cost no allocation; having no elements, they
     * cannot be changed by callers.
     */
    private static final int[][] EMPTY_INT_INT_ARRAY = new int[0][];
    private static final int[] EMPTY_INT_ARRAY = new int[0];

    /**
     * A missing name reads as false.
     */
    public static final boolean getBoolean(JSONObject json, String name) {
        return getBoolean(json, name, false);
    }

    public static final boolean getBoolean(JSONObject json, String name, boolean defaultValue) {
        final Object value = json.opt(name);

        return getBoolean(value, defaultValue);
    }

    /**
     * Booleans unwrap, numbers count as true when nonzero (0.5 gives true, 0 gives false), and
     * anything else, including the string "true" and JSONObject.NULL, gives the default.
     */
    private static final boolean getBoolean(Object value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        } else if (Boolean.class.isInstance(value)) {
            return Boolean.class.cast(value).booleanValue();
        } else if (boolean.class.isInstance(value)) {
            return boolean.class.cast(value);
        } else if (Number.class.isInstance(value)) {
            return Number.class.cast(value).doubleValue() != 0;
        } else {
            return defaultValue;
        }
    }

    /**
     * A missing name, JSONObject.NULL or an empty string gives null; any other non-string value
     * goes through toString, so 42 yields "42". Results are interned, so equal strings share one
     * instance.
     */
    public static String optString(JSONObject json, String name) {
        if (!json.has(name)) {
            return null;
        }

        final Object object = json.opt(name);

        if (object instanceof String) {
            final String value = (String) object;

            return value.isEmpty() ? null : value.intern();
        } else if ((object != null) && (object != JSONObject.NULL)) {
            final String value = object.toString();

            return value.isEmpty() ? null : value.intern();
        } else {
            return null;
        }
    }

    public static String optString(JSONArray json, int index) {
        // Out-of-range indexes return null before opt is consulted, so negative indexes never
        // reach the array.
        if ((index < 0) || (json.length() <= index)) {
            return null;
        }

        final Object object = json.opt(index);

        if (object instanceof String) {
            final String value = (String) object;

            return value.isEmpty() ? null : value.intern();
        } else if ((object != null) && (object != JSONObject.NULL)) {
            final String value = object.toString();

            return value.isEmpty() ? null : value.intern();
        } else {
            return null;
        }
    }

    public static String getString(JSONObject json, String name) throws JSONException {
        // Unlike optString, a missing name throws here, while a JSON null or an empty string still
        // returns null.
        final Object object = json.get(name);

        if (object instanceof String) {
            final String value = (String) object;

            return value.isEmpty() ? null : value.intern();
        } else if ((object != null) && (object != JSONObject.NULL)) {
            final String value = object.toString();

            return value.isEmpty() ? null : value.intern();
        } else {
            return null;
        }
    }

    public static int getInt(JSONObject json, String name) throws JSONException {
        return toInt(json.get(name));
    }

    public static int getInt(JSONObject json, String name, int defaultValue) {
        // Checking has first means a missing name returns the default without going through an
        // exception, and any exception from get also maps to the default.
        if (json.has(name)) {
            try {
                return toInt(json.get(name), defaultValue);
            } catch (JSONException ex) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Strings must be plain decimal ints: "12" gives 12, while "12.5" or "abc" give the default.
     * Other numbers are narrowed by intValue, so 3.9 gives 3 and a long too big for int wraps as a
     * narrowing cast does. JSONObject.NULL also gives the default.
     */
    public static int toInt(Object value, int defaultValue) {
        if ((value == null) || (value == JSONObject.NULL)) {
            return defaultValue;
        } else if (String.class.isInstance(value)) {
            try {
                return Integer.parseInt(String.class.cast(value));
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        } else if (int.class.isAssignableFrom(value.getClass())) {
            return int.class.cast(value).intValue();
        } else if (Integer.class.isAssignableFrom(value.getClass())) {
            return Integer.class.cast(value).intValue();
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Same rules as the toInt with a default, but failures throw; JSONObject.NULL is neither null,
     * a string nor a number, so it reaches the last branch and throws.
     */
    public static int toInt(Object value) throws JSONException {
        if (value == null) {
            throw new JSONException("value is null");
        } else if (String.class.isInstance(value)) {
            try {
                return Integer.parseInt(String.class.cast(value));
            } catch (NumberFormatException ex) {
                // The parse failure is rethrown as JSONException so callers handle one exception
                // type.
                throw new JSONException(ex.getMessage());
            }
        } else if (int.class.isAssignableFrom(value.getClass())) {
            return int.class.cast(value).intValue();
        } else if (Integer.class.isAssignableFrom(value.getClass())) {
            return Integer.class.cast(value).intValue();
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        } else {
            throw new JSONException("value is not convertable");
        }
    }

    /** The named value as int, converted as by toInt(value); a missing name throws. */
    public static int toInt(JSONObject json, String name) throws JSONException {
        return toInt(json.get(name));
    }

    /** The named value as long: a number, or a string of digits; anything else throws. */
    public static long toLong(JSONObject json, String name) throws JSONException {
        final Object value = json.get(name);
        // Numbers are truncated by longValue, so 2.7 gives 2.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Anything else is parsed from its text: "123" gives 123, while true or JSONObject.NULL
        // read as "true" or "null" and throw.
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException ex) {
            throw new JSONException(ex.getMessage());
        }
    }

    /**
     * A missing name or any element that fails to convert yields the empty array, and partial
     * results are dropped.
     */
    public static int[][] optIntIntArray(JSONObject json, String name) {
        if (json.has(name)) {
            try {
                return toIntIntArray(json.get(name));
            } catch (JSONException e) {
                // NOP
            }
        }

        return EMPTY_INT_INT_ARRAY;
    }

    /**
     * Each array element becomes a row through toIntArray, so [[1,2],3] gives {{1,2},{3}}; a lone
     * scalar such as 5 or "5" becomes {{5}}.
     */
    public static int[][] toIntIntArray(Object value) throws JSONException {
        if (value == null) {
            throw new JSONException("value is null");
        } else if (JSONArray.class.isInstance(value)) {
            final JSONArray json = JSONArray.class.cast(value);

            if (json.length() == 0) {
                return EMPTY_INT_INT_ARRAY;
            }

            final int length = json.length();
            final int[][] values = new int[length][];

            for (int i = 0; i < length; i++) {
                values[i] = JSONUtils.toIntArray(json.get(i));
            }

            return values;
        } else {
            return new int[][]{new int[]{JSONUtils.toInt(value)}};
        }
    }

    /**
     * Falls back to the empty array on a missing name or any conversion failure.
     */
    public static int[] optIntArray(JSONObject json, String name) {
        if (json.has(name)) {
            try {
                return toIntArray(json.get(name));
            } catch (JSONException e) {
                // NOP
            }
        }

        return EMPTY_INT_ARRAY;
    }

    /**
     * Elements go through toInt, so [1,"2",3.5] gives {1,2,3}; a nested array element throws and
     * fails the whole conversion, and a lone scalar gives a one-element array.
     */
    public static int[] toIntArray(Object value) throws JSONException {
        if (value == null) {
            throw new JSONException("value is null");
        } else if (JSONArray.class.isInstance(value)) {
            final JSONArray json = JSONArray.class.cast(value);

            if (json.length() == 0) {
                return EMPTY_INT_ARRAY;
            }

            final int length = json.length();
            final int[] values = new int[length];

            for (int i = 0; i < length; i++) {
                values[i] = JSONUtils.toInt(json.get(i));
            }

            return values;
        } else {
            return new int[]{JSONUtils.toInt(value)};
        }
    }

    /**
     * Each inner array becomes its own nested JSONArray, so {{1,2},{3}} gives [[1,2],[3]], the
     * shape toIntIntArray reads back.
     */
    public static JSONArray toJSONArray(int[]... values) {
        JSONArray src = new JSONArray();

        for (int i = 0; i < values.length; i++) {
            src.put(JSONUtils.toJSONArray(values[i]));
        }

        return src;
    }

    public static JSONArray toJSONArray(int... values) {
        final JSONArray src = new JSONArray();

        for (int i = 0; i < values.length; i++) {
            src.put(values[i]);
        }

        return src;
    }

    public static JSONArray toJSONArray(String... values) {
        final JSONArray src = new JSONArray();

        for (int i = 0; i < values.length; i++) {
            src.put(values[i]);
        }

        return src;
    }

    /**
     * Unlike the int readers, a missing name or a value that is not an array gives null. Entries
     * that optString turns into null (empty strings, JSON null) are dropped, so ["a","",1] gives
     * {"a","1"}.
     */
    public static String[] optStringArray(JSONObject json, String name) {
        final Object object = json.opt(name);

        if (object instanceof JSONArray) {
            final Array<String> values = new Array<>();
            final JSONArray array = (JSONArray) object;

            for (int i = 0, size = array.length(); i < size; i++) {
                String value = optString(array, i);

                if (value != null) {
                    values.push(value);
                }
            }

            return values.toArray(new String[values.size()]);
        } else {
            return null;
        }
    }

}
