package de.evlator.base.util;

import android.net.Uri;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper tool used to enhance some common steps like comparing two objects or trimming a String.
 */
public final class Helper {

	/** Activate global debugging output */
	public static final boolean DEBUG = false;

	/** Activate taking preview snapshots if true. */
	public static boolean DO_PREVIEW_SNAPSHOTS = false || DEBUG;

	/** A immutable empty String value */
	public static final String EMPTY_STRING = "";

	/** A immutable empty String array */
	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	/** A immutable empty int array */
	public static final int[] EMPTY_INT_ARRAY = new int[0];

	/** A sorting order for String objects independent from upper/lower case */
	public static final Comparator<String> NATURAL_INSENSITIVE_ORDER = new Comparator<String>() {
		public int compare(String object1, String object2) {
			return object1.compareToIgnoreCase(object2);
		}
	};

	/**
	 * Return the first parameter different from null-references.
	 * @param <T> parameter type
	 * @param items items to select from
	 * @return first item different from null or null if all items are null
	 */
	public static <T> T selectNotNull(T... items) {
		return selectNot(null, items);
	}

	/**
	 * Returns the first long different from the given type template
	 * @param type type not wanted
	 * @param params selectable parameters
	 * @return the first parameter different from type, or type if all parameters are equal to type
	 */
	public static long selectNot(long type, long... params) {
		for (long p : params) {
			if (p != type) {
				return p;
			}
		}
		return type;
	}

	/**
	 * Returns the first Object different (by reference) from the given type template
	 * @param type type not wanted
	 * @param params selectable parameters
	 * @return the first parameter different from type, or type if all parameters are equal to type
	 */
	public static <T> T selectNot(T type, T... params) {
		for (T p : params) {
			if (p != type) {
				return p;
			}
		}
		return type;
	}

	public static <T> T[] stripNulls(T... items) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				T[] tmp = items.clone();
				int j = i + 1;
				while (j < tmp.length) {
					if (tmp[j] != null) {
						tmp[i] = tmp[j];
						i++;
					}
					j++;
				}

				return resize(tmp, i);
			}
		}

		return items;
	}

	public static String selectNotEmpty(String... items) {
		for (String s : items) {
			if ((s != null) && (s.length() > 0)) {
				return s;
			}
		}

		return null;
	}

	/**
	 * @return the number of <code>what</code>s found in <code>where</code>
	 */
	public static int countCharIn(String where, char what) {
		int n = where.indexOf(what);
		int count = 0;
		while (n != -1) {
			count++;
			n = where.indexOf(what, n + 1);
		}
		return count;
	}

	/**
	 * @return the number of <code>what</code>s found in <code>where</code>
	 */
	public static int countCharIn(CharSequence where, char what) {
		return countCharIn(where, 0, where.length(), what);
	}

	/**
	 * @return the number of <code>what</code>s found in <code>where</code>
	 */
	public static int countCharIn(CharSequence where, int start, int length, char what) {
		int count = 0;
		int stop = start + length;
		for (int i = start; i < stop; i++) {
			if (where.charAt(i) == what) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @return index of <code>what</code> in <code>where</code>, or -1 if <code>where</code> does not contain
	 *         <code>what</code>
	 */
	public static int indexOf(CharSequence where, char what) {
		return indexOf(where, what, 0, where.length());
	}

	/**
	 * @return index of <code>what</code> in <code>where</code>, or -1 if <code>where</code> does not contain
	 *         <code>what</code>
	 */
	public static int indexOf(CharSequence where, char what, int start) {
		return indexOf(where, what, start, where.length() - start);
	}

	/**
	 * @return index of <code>what</code> in <code>where</code>, or -1 if <code>where</code> does not contain
	 *         <code>what</code>
	 */
	public static int indexOf(CharSequence where, char what, int start, int length) {
		int stop = start + length;
		for (int i = start; i < stop; i++) {
			if (where.charAt(i) == what) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return index of <code>what</code> in <code>where</code>, searching from end to start, or -1 if <code>where</code>
	 *         does not contain <code>what</code>
	 */
	public static int lastIndexOf(CharSequence where, char what) {
		return lastIndexOf(where, what, where.length() - 1, 0);
	}

	/**
	 * @return index of <code>what</code> in <code>where</code>, searching from <code>from</code> descending to the
	 *         start, or -1 if <code>where</code> does not contain <code>what</code>
	 */
	public static int lastIndexOf(CharSequence where, char what, int from) {
		return lastIndexOf(where, what, from, 0);
	}

	/**
	 * @return index of <code>what</code> in <code>where</code>, searching from <code>from</code> descending to
	 *         <code>stop</code> , or -1 if <code>where</code> does not contain <code>what</code>
	 */
	public static int lastIndexOf(CharSequence where, char what, int from, int stop) {
		int i = from;
		while ((i >= stop) && (where.charAt(i) != what)) {
			i--;
		}
		return i >= stop ? i : -1;
	}

	public static int[] indiciesOf(CharSequence where, char what) {
		return indiciesOf(where, what, 0, where.length());
	}

	public static int[] indiciesOf(CharSequence where, char what, int from) {
		return indiciesOf(where, what, from, where.length() - from);
	}

	public static int[] indiciesOf(CharSequence where, char what, int from, int length) {
		int count = countCharIn(where, from, length, what);
		int[] result = new int[count];
		int i;
		int stop = from + length;
		i = from;
		for (int pos = 0; pos < count; pos++) {
			result[pos] = indexOf(where, what, i, stop - i);
			i = result[pos] + 1;
		}
		return result;
	}

	/**
	 * Splits a String into other Strings regarding a split character.
	 * @param what string to split
	 * @param by split character
	 * @return strings
	 */
	public static String[] split(String what, char by) {
		int count = countCharIn(what, by) + 1;
		String[] out = new String[count];
		int start = 0;

		int end = what.indexOf(by);
		for (int i = 0; i < count; i++) {
			if (end == -1) {
				end = what.length();
			}
			out[i] = what.substring(start, end);
			start = end + 1;
			end = what.indexOf(by, start);
		}

		return out;
	}

	/**
	 * Repeats a char a given number of times
	 * @param ch char to repeat
	 * @param times number of repeats
	 * @return string of given length full of char
	 */
	public static String repeat(char ch, int times) {
		char[] tmp = new char[times];
		Arrays.fill(tmp, ch);
		return new String(tmp);
	}

	/**
	 * Repeats a String a given number of times
	 * @param str String to repeat
	 * @param times number of repeats
	 * @return string of given length filled with str
	 */
	public static String repeat(String str, int times) {
		StringBuilder sb = new StringBuilder(str.length() * times);
		while (times-- > 0) {
			sb.append(str);
		}

		return sb.toString();
	}

	public static Map<String, String> toMap(String... items) {
		if (items.length % 2 != 0) {
			return null;
		}

		Map<String, String> result = new HashMap<String, String>();
		int i = 0;
		while (i < items.length) {
			result.put(items[i], items[i + 1]);
			i += 2;
		}
		return result;
	}

	public static int[] resize(int[] what, int newCount) {
		if (what.length == newCount) {
			return what;
		}
		int[] dest = new int[newCount];
		System.arraycopy(what, 0, dest, 0, Math.min(what.length, dest.length));
		return dest;
	}

	public static long[] resize(long[] what, int newCount) {
		if (what.length == newCount) {
			return what;
		}
		long[] dest = new long[newCount];
		System.arraycopy(what, 0, dest, 0, Math.min(what.length, dest.length));
		return dest;
	}

	public static <T> T[] resize(T[] what, int newCount) {
		if (what.length == newCount) {
			return what;
		}
		@SuppressWarnings("unchecked")
		T[] dest = (T[]) Array.newInstance(what.getClass().getComponentType(), newCount);
		System.arraycopy(what, 0, dest, 0, Math.min(what.length, dest.length));
		return dest;
	}

	public static int[] remove(int[] array, int start, int count) {
		if ((start < 0) || (count <= 0) || (start + count > array.length)) {
			return array;
		}

		int[] result = new int[array.length - count];
		if (start > 0) {
			System.arraycopy(array, 0, result, 0, start);
		}
		if (start + count < array.length) {
			System.arraycopy(array, start + count, result, start, array.length - start - count);
		}

		return result;
	}

	public static long[] remove(long[] array, int start, int count) {
		if ((start < 0) || (count <= 0) || (start + count > array.length)) {
			return array;
		}

		long[] result = new long[array.length - count];
		if (start > 0) {
			System.arraycopy(array, 0, result, 0, start);
		}
		if (start + count < array.length) {
			System.arraycopy(array, start + count, result, start, array.length - start - count);
		}

		return result;
	}

	public static <T> T[] remove(T[] array, int start, int count) {
		if ((start < 0) || (count <= 0) || (start + count > array.length)) {
			return array;
		}

		@SuppressWarnings("unchecked")
		T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - count);
		if (start > 0) {
			System.arraycopy(array, 0, result, 0, start);
		}
		if (start + count < array.length) {
			System.arraycopy(array, start + count, result, start, array.length - start - count);
		}

		return result;
	}

	/**
	 * Joins two URLs to an absolute one.
	 * @param parent parent url
	 * @param child url, maybe a filename only or a relative URL
	 */
	public static Uri join(Uri parent, Uri child) {
		if ((child.getScheme() != null) && (child.getScheme().length() != 0)) {
			return child;
		}

		return parent.buildUpon().path(joinPath(parent.getPath(), child.getPath())).encodedQuery(child.getEncodedQuery())
				.fragment(child.getFragment()).build();
	}

	private static String joinPath(String parent, String child) {
		if ((child == null) || (child.length() == 0)) {
			return (parent != null) ? parent : "/";
		}
		if (child.startsWith("/")) {
			return child;
		}
		if (parent.endsWith("/")) {
			return parent + child;
		}

		return parent.subSequence(0, parent.lastIndexOf('/') + 1) + child;
	}

	/**
	 * Joins two URLs to an absolute one.
	 * @param parent parent url
	 * @param child coded url fragment, maybe a filename only or a relative URL
	 */
	public static Uri join(Uri parent, String child) {
		return join(parent, Uri.parse(child));
	}

	public static boolean equals(String a, String b) {
		if (a == b) {
			return true;
		}

		if ((a == null) || (b == null)) {
			return false;
		}

		return a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		if (a == b) {
			return true;
		}

		if ((a == null) || (b == null)) {
			return false;
		}

		return a.equalsIgnoreCase(b);
	}

	public static <T> int indexOf(T what, T[] where) {
		if (where == null) {
			return -1;
		}
		for (int i = 0; i < where.length; i++) {
			if (where[i] == what) {
				return i;
			}
		}

		return -1;
	}

	public static int min(int min, int... values) {
		for (int value : values) {
			if (value < min) {
				min = value;
			}
		}

		return min;
	}

	public static int max(int max, int... values) {
		for (int value : values) {
			if (value > max) {
				max = value;
			}
		}

		return max;
	}

	public static CharSequence trim(CharSequence s) {
		int start = 0;
		int length = s.length();

		while (start < length) {
			char ch = s.charAt(start);
			if ((ch != ' ') && (ch != '\t') && (ch != '\r') && (ch != '\n')) {
				break;
			}
			start++;
		}

		while (start < length) {
			char ch = s.charAt(length - 1);
			if ((ch != ' ') && (ch != '\t') && (ch != '\r') && (ch != '\n')) {
				break;
			}
			length--;
		}

		if ((start == 0) && (length == s.length())) {
			return s;
		}

		return s.subSequence(start, length);
	}

	public static String trim(String s) {
		return trim((CharSequence) s).toString();
	}

	/**
	 * Replaces control whitespace by blanks, strips leading blanks and asterisks, trailing blanks and collapses
	 * runs of blanks or asterisks into one.
	 */
	public static String mangleSearchString(String name, boolean keepNewLines) {
		int length = name.length();
		char[] dest = new char[length];
		name.getChars(0, length, dest, 0);
		int start = 0;

		for (int i = 0; i < length; i++) {
			final char ch = dest[i];
			if ((ch == '\t') || (!keepNewLines && (ch == '\n' || ch == '\r')) || (ch == '\u0000') || (ch == '\u000B')) {
				dest[i] = ' ';
			}
		}

		while (start < length) {
			final char ch = dest[start];
			if ((ch != ' ') && (ch != '*')) {
				break;
			}
			start++;
		}

		while (length > start) {
			if ((dest[length - 1] != ' ') && (dest[start] != '*')) {
				break;
			}
			length--;
		}

		for (int i = start; i < length; i++) {
			final char ch = dest[i];
			if ((ch == ' ') || (ch == '*')) {
				int j = i + 1;
				while ((j < length) && (dest[j] == dest[i])) {
					j++;
				}
				if (i + 1 != j) {
					System.arraycopy(dest, j, dest, i + 1, length - j);
					length -= j - i - 1;
				}
			}
		}

		return new String(dest, start, length - start);
	}

	public static String join(String delimiter, String... items) {
		StringBuilder result = null;

		for (String item : items) {
			if ((item != null) && (item.length() > 0)) {
				if (result == null) {
					result = new StringBuilder(item);
				} else {
					result.append(delimiter).append(item);
				}
			}
		}

		if (result != null) {
			return result.toString();
		} else {
			return null;
		}
	}

	/** Does nothing. */
	public static void __assert(boolean b) {
	}
}
