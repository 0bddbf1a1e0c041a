/*
 * Only the title is read; getString throws when it is missing, so the parse fails.
 */
package de.evlator.base.kiosk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of the catalogue ({"title"}); groups are told apart by their title.
 */
public class Group {

	static final Group[] EMPTY = {};

	private final String aTitle;

	Group(final AbstractMagazineAdapter pAdapter, final JSONObject pData) throws JSONException {
		aTitle = pData.getString("title");
	}

	public String getTitle() {
		return aTitle;
	}

	/**
	 * A group holds only its title, by which it was matched, so nothing changes.
	 */
	boolean update(final Group pSource) {
		// Always false, so a refreshed group never counts as a change.
		return false;
	}
}
