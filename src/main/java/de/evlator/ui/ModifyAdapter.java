/*
 * Each change comes in an id form and an item form. sortItem moves an item to a position, and
 * getMovingItemId with setMovingItem hold the single item marked as moving.
 */
package de.evlator.ui;

/**
 * An adapter whose items can be added, removed and moved by id, for example while an item is
 * dragged; the item being moved can be marked. Each call returns whether the data changed.
 */
public interface ModifyAdapter<T> {

	boolean isModifiable();

	boolean hasItem(long id);

	boolean addItem(long id);

	boolean addItem(T item);

	boolean removeItem(long id);

	boolean removeItem(T item);

	boolean sortItem(long id, long position);

	boolean sortItem(T item, long position);

	long getMovingItemId();

	/** Marks the item being moved, -1 for none. */
	boolean setMovingItem(long id);

}
