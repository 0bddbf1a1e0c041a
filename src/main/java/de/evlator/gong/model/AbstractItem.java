/*
 * Base of the feed items: an id that stays fixed and a name that subclasses may change. Both are
 * read from JSON or given directly. The static helpers find an item in an array by id with a
 * linear scan, returning -1 or null when it is not found.
 */
package de.evlator.gong.model;

import org.json.JSONObject;

/** Base of the named items of the programme feed (channels, groups, genres): an id and a name. */
public abstract class AbstractItem<T> {

	protected final int id;

	protected String name;

	protected AbstractItem(final int pId, final String pName) {
		id = pId;
		name = pName;
	}

	protected AbstractItem(final JSONObject pJson) {
		// Missing keys give id 0 and a null name.
		this(pJson.optInt("id"), pJson.optString("name", null));
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The name without surrounding blanks and with runs of white space as one blank. */
	public String getNameClean() {
		// For example, "  Das  Erste \n" becomes "Das Erste".
		return name == null ? null : name.trim().replaceAll("\\s+", " ");
	}

	public static <T extends AbstractItem<?>> int findItemPosition(final int pId, final T[] pItems) {
		if (pItems != null) {
			for (int i = 0; i < pItems.length; i++) {
				// Null entries are skipped, and the first match wins when ids repeat.
				if (pItems[i] != null && pItems[i].id == pId) return i;
			}
		}
		return -1;
	}

	public static <T extends AbstractItem<?>> int findItemPosition(final T pItem, final T[] pItems) {
		// A null item is never found.
		return pItem == null ? -1 : findItemPosition(pItem.id, pItems);
	}

	public static <T extends AbstractItem<?>> T findItem(final int pId, final T[] pItems) {
		final int position = findItemPosition(pId, pItems);
		return position < 0 ? null : pItems[position];
	}

	@Override
	public String toString() {
		// May be null when the name is null.
		return getNameClean();
	}
}
