/*
 * Maps a catalogue font to one file in the font directory, named after the font. Whether the font
 * counts as downloaded depends only on whether that file exists, and update deletes the file when
 * the url changes.
 */
package de.evlator.base.kiosk;

import android.content.Context;
import android.text.TextUtils;

import de.evlator.base.util.FileManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A font of the catalogue ({"name", "url"}, the url absolute) that documents name in their text
 * styles; it is kept in the font directory under its name.
 */
public class Font {

	static final Font[] EMPTY = {};

	private final String aName;
	private String aUrl;

	Font(final JSONObject pData) throws JSONException {
		// getString throws when the name or the url is missing, so the parse fails.
		aName = pData.getString("name");
		aUrl = pData.getString("url");
	}

	public String getName() {
		return aName;
	}

	public String getUrl() {
		return aUrl;
	}

	public File getFilename(final Context pContext) {
		// The name is used unchanged as the file name: "Serif" gives kiosk/fonts/Serif.
		return new File(Configuration.getFontPath(pContext), aName);
	}

	public boolean isDownloaded(final Context pContext) {
		return getFilename(pContext).exists();
	}

	/**
	 * Takes the url of the freshly parsed font of the same name; a font file of another url is
	 * deleted so that it is downloaded again.
	 */
	void update(final Context pContext, final Font pSource) {
		// TextUtils.equals treats two nulls as equal. After the delete, isDownloaded returns false
		// until the file for the new url arrives.
		if (!TextUtils.equals(aUrl, pSource.aUrl)) FileManager.deleteRecursive(getFilename(pContext));
		aUrl = pSource.aUrl;
	}
}
