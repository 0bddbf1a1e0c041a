/*
 * TV channel from the feed, with the image and naming of its bases plus an optional streaming app
 * package. Its static helpers turn id arrays into channel arrays and back.
 */
package de.evlator.gong.model;

import org.json.JSONObject;

/** A TV channel of the feed. */
public class Channel extends AbstractImageItem<Channel> {

	public static final Channel[] EMPTY = new Channel[0];

	/** package of an app that streams this channel, or null */
	public final String externalAppPackageName;

	public Channel(final JSONObject pJson) {
		super(pJson);
		externalAppPackageName = pJson.optString("externalAppPackageName", null);
	}

	/** The channels of the ids, in the order of the ids; ids without channel are left out. */
	public static Channel[] mapItems(final int[] pIds, final Channel[] pItems) {
		// Null input gives the shared empty array.
		if (pIds == null || pItems == null) return EMPTY;
		final Channel[] result = new Channel[pIds.length];
		int n = 0;
		for (final int id : pIds) {
			final Channel channel = findItem(id, pItems);
			if (channel != null) result[n++] = channel;
		}
		// For example, ids {5, 9, 7} with no channel 9 give two channels, in the order 5, 7.
		return n == result.length ? result : java.util.Arrays.copyOf(result, n);
	}

	public static int[] unmapItems(final Channel[] pItems) {
		final int[] ids = new int[pItems.length];
		// Every entry must be non-null.
		for (int i = 0; i < ids.length; i++) ids[i] = pItems[i].id;
		return ids;
	}
}
