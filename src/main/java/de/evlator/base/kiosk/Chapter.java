/*
 * Parsed from one catalogue entry. Articles are appended one at a time as they are found, and
 * update merges a freshly parsed chapter into this instance, so the instance stays the same across
 * syncs.
 */
package de.evlator.base.kiosk;

import android.text.TextUtils;

import de.evlator.base.util.Helper;
import de.evlator.engine.helper.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chapter of the catalogue ({"id", "title"}) with the articles that name it.
 */
public class Chapter {

	/**
	 * Shared empty array, used where there are no chapters.
	 */
	static final Chapter[] EMPTY = {};

	private final long aId;
	private String aTitle;
	/**
	 * Starts as the shared empty array.
	 */
	private Article[] aArticles = Article.EMPTY;

	Chapter(final JSONObject pData) throws JSONException {
		// getLong throws when the id is missing, so a chapter without an id fails to parse.
		aId = pData.getLong("id");
		aTitle = JSONUtils.optString(pData, "title");
	}

	public long getId() {
		return aId;
	}

	public String getTitle() {
		return aTitle;
	}

	public Article[] getArticles() {
		return aArticles;
	}

	void addArticle(final Article pArticle) {
		// The array is resized to one more than its length, and the new last slot takes the
		// article.
		aArticles = Helper.resize(aArticles, aArticles.length + 1);
		aArticles[aArticles.length - 1] = pArticle;
	}

	/**
	 * Takes title and articles of the freshly parsed chapter of the same id.
	 * @return true if the title or the article ids changed
	 */
	boolean update(final Chapter pSource) {
		// A chapter with another id changes nothing and reports false.
		if (aId != pSource.aId) return false;
		boolean lChanged = !TextUtils.equals(aTitle, pSource.aTitle) || aArticles.length != pSource.aArticles.length;
		// The same ids in the same order count as unchanged; ids 3, 5 against 5, 3 count as
		// changed.
		for (int i = 0; !lChanged && i < aArticles.length; i++)
			lChanged = aArticles[i].getId() != pSource.aArticles[i].getId();
		aTitle = pSource.aTitle;
		// Taken even when nothing changed, so the chapter then holds the freshly parsed article
		// objects.
		aArticles = pSource.aArticles;
		return lChanged;
	}
}
