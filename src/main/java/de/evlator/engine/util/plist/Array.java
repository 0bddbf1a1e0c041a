/*
 * Holds a plist array as an ordered list of values and gives typed access by index, returning null
 * whenever the element has another type. Through the shared interface, a parsed root can be taken
 * as an array without a cast.
 */
package de.evlator.engine.util.plist;

import java.util.Date;
import java.util.LinkedList;

public final class Array extends LinkedList<Object> implements PropertyListObject {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Index bounds are checked by LinkedList.get, so an out-of-range index throws instead of
	 * giving null; a null element fails isInstance and also gives null.
	 */
	@SuppressWarnings("unchecked")
	private <T> T get(final int i, final Class<T> clazz) {
		final Object obj = get(i);
		if (clazz.isInstance(obj)) {
			return (T) obj;
		} else {
			return null;
		}
	}

	public Dictionary getDictionary(final int i) {
		return get(i, Dictionary.class);
	}

	public Array getArray(final int i) {
		return get(i, Array.class);
	}

	public Integer getInteger(final int i) {
		return get(i, Integer.class);
	}

	public Float getReal(final int i) {
		return get(i, Float.class);
	}

	public String getString(final int i) {
		return get(i, String.class);
	}
	
	public String getString(final int i, boolean allowToString) {
		
		final Object obj = get(i);
		if (obj instanceof String) {
			return (String) obj;
		}

		if (allowToString && obj != null) {
			return obj.toString();
		}
		
		// fallback: NULL
		return null;
	}

	public Date getDate(final int i) {
		return get(i, Date.class);
	}

	public Boolean getBoolean(final int i) {
		return get(i, Boolean.class);
	}

	@Override
	public Array getAsArray() {
		return this;
	}

	@Override
	public Dictionary getAsDictionary() {
		return null;
	}
}
