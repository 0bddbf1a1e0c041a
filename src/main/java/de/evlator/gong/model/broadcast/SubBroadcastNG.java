/*
 * Reads a short broadcast entry with the same text handling as BroadcastNG, except that channelId
 * is 0 here when absent rather than -1. It formats its start through BroadcastNG.formatRemote.
 */
package de.evlator.gong.model.broadcast;

import org.json.JSONArray;
import org.json.JSONObject;

/** A rerun or another episode of a broadcast: enough to list it and to load its details. */
public class SubBroadcastNG {

	public static final SubBroadcastNG[] EMPTY = new SubBroadcastNG[0];

	public final long id;

	public final int channelId;

	public final int time;

	public final String episodeTitle;

	public SubBroadcastNG(final JSONObject pJson) {
		id = pJson.optLong("id");
		channelId = pJson.optInt("channelId");
		time = pJson.optInt("time");
		episodeTitle = BroadcastNG.text(pJson, "episodeTitle");
	}

	static SubBroadcastNG[] fromJson(final JSONArray pArray) {
		// Null and empty arrays both give the shared EMPTY, so rebroadcasts and moreEpisodes are
		// never null.
		if (pArray == null || pArray.length() == 0) return EMPTY;
		final SubBroadcastNG[] result = new SubBroadcastNG[pArray.length()];
		for (int i = 0; i < result.length; i++) result[i] = new SubBroadcastNG(pArray.optJSONObject(i));
		return result;
	}

	/** The start as HH:mm in the remote (German) time. */
	public String getNormalizedTimeString() {
		return BroadcastNG.formatRemote("HH:mm", time);
	}
}
