/*
 * Holds a plist dict as a map from key to value that keeps insertion order, which the writer
 * follows when it emits entries. It gives typed access by key, returning null for a missing key or
 * a value of another type.
 */
package de.evlator.engine.util.plist;

import java.util.Date;
import java.util.LinkedHashMap;

public final class Dictionary extends LinkedHashMap<String, Object> implements PropertyListObject {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A key mapped to null and an absent key both give null here.
	 */
	@SuppressWarnings("unchecked")
	private <T> T get(final String key, final Class<T> clazz) {
		final Object obj = get(key);
		if (clazz.isInstance(obj)) {
			return (T) obj;
		} else {
			return null;
		}
	}

	public Dictionary getDictionary(final String key) {
		return get(key, Dictionary.class);
	}

	public Array getArray(final String key) {
		return get(key, Array.class);
	}

	public Integer getInteger(final String key) {
		return get(key, Integer.class);
	}

	public Float getReal(final String key) {
		return get(key, Float.class);
	}

	/**
	 * Unlike Array.getString(int), this default converts non-string values, so an Integer 42 comes
	 * back as "42".
	 */
	public String getString(final String key) {
		
		// call expanded version
		return getString(key, true);
	}
	
	public String getString(final String key, boolean allowConvertToString) {
		
		final Object obj = get(key);
		if (obj instanceof String) {
			return (String) obj;
		}

		if (allowConvertToString && obj != null) {
			return obj.toString();
		}
		
		// fallback
		return null;
	}

	public Date getDate(final String key) {
		return get(key, Date.class);
	}

	public Boolean getBoolean(final String key) {
		return get(key, Boolean.class);
	}

	@Override
	public Array getAsArray() {
		return null;
	}

	@Override
	public Dictionary getAsDictionary() {
		return this;
	}
}
