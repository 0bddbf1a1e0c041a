/*
 * Remembers one interaction layer that has already been shown, and converts to and from JSON.
 * Missing numbers read back as -1, and a record without an id is not read at all.
 */
package de.evlator.gong.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Record of an interaction layer already shown: layer id, app start count and day (-1: app start). */
public class CacheInfo {

	public String id;

	public int appStart;

	public int time;

	/** The record of the JSON object, or null if it lacks the id. */
	public static CacheInfo fromJson(final JSONObject pJson) {
		// An object without "id" gives no record.
		if (pJson == null || !pJson.has("id")) return null;
		final CacheInfo info = new CacheInfo();
		info.id = pJson.optString("id");
		// A missing count or time reads as -1.
		info.appStart = pJson.optInt("appStart", -1);
		info.time = pJson.optInt("time", -1);
		return info;
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("id", id).put("appStart", appStart).put("time", time);
	}
}
