/*
 * Extends the platform adapter with typed lookup by item or by id. getItemPosition returns -1 for
 * an absent item, and getItemById and hasItem build on that sentinel.
 */
package de.evlator.base.ui.util;

public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

	@Override
	public abstract T getItem(int position);

	public abstract int getItemPosition(long id);

	public abstract int getItemPosition(T item);

	public T getItemById(final long id) {
		int position = getItemPosition(id);
		if (position != -1) {
			return getItem(position);
		} else {
			return null;
		}
	}

	public boolean hasItem(final long id) {
		int position = getItemPosition(id);
		return (position != -1);
	}

	public boolean hasItem(final T item) {
		int position = getItemPosition(item);
		return (position != -1);
	}
}
