/*
 * A genre with its name, singular name and filter-only flag, built from values or from JSON, plus
 * its bit for testing broadcasts.
 */
package de.evlator.gong.model;

import org.json.JSONObject;

/** A programme genre; broadcasts carry genre ids as bits (bit id-1). */
public class Genre extends AbstractImageItem<Genre> {

	public static final Genre[] EMPTY = new Genre[0];

	/** no genre filter */
	public static final Genre ALL = new Genre(0, "Alle Genres", "Alle Genres", null, false);

	private final String singularName;

	private final boolean hiddenForBroadcast;

	public Genre(final int pId, final String pName, final String pSingularName, final String pImage, final boolean pHidden) {
		super(pId, pName, pImage);
		singularName = pSingularName;
		hiddenForBroadcast = pHidden;
	}

	public Genre(final JSONObject pJson) {
		super(pJson);
		// Without a "singular" entry, the singular name is the name field.
		singularName = pJson.optString("singular", name);
		hiddenForBroadcast = pJson.optBoolean("hidden");
	}

	public String getSingularName() {
		return singularName;
	}

	public String getSingularNameClean() {
		return singularName == null ? null : singularName.trim();
	}

	/** True for genres that are not shown on a broadcast (only used as filter). */
	public boolean isHiddenForBroadcast() {
		return hiddenForBroadcast;
	}

	/** The bit of this genre in BroadcastNG.genres. */
	public int getMask() {
		// Example: id 3 gives 1 << 2 = 4; id 0, as for ALL, gives -1, which has every bit set.
		// Java takes the shift distance mod 32, so only ids 1 to 32 get distinct bits.
		return id <= 0 ? -1 : 1 << (id - 1);
	}
}
