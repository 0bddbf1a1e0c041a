/*
 * Channel group: an id and a name with an int array of channel ids. It is read from and written to
 * JSON in the same "id", "name", "channels" form. The shared ALL_MAIN, ALL_USER and TOGGLE entries
 * start with no channels.
 */
package de.evlator.gong.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** A named list of channel ids. */
public class ChannelGroup extends AbstractItem<ChannelGroup> {

	public static final ChannelGroup[] EMPTY = new ChannelGroup[0];

	/** all channels of the main groups (id 0 in the main list); the session fills its channels */
	public static final ChannelGroup ALL_MAIN = new ChannelGroup(0, "Alle Sender", new int[0]);

	/** all channels of the user's groups (id 0 in the user list) */
	public static final ChannelGroup ALL_USER = new ChannelGroup(0, "Alle meine Sender", new int[0]);

	/** the entry that switches between main and user groups */
	public static final ChannelGroup TOGGLE = new ChannelGroup(-1, "Meine Sender", new int[0]);

	/**
	 * Held by reference; neither getChannels nor setChannels copies the array.
	 */
	protected int[] channels;

	public ChannelGroup(final int pId, final String pName, final int[] pChannels) {
		super(pId, pName);
		channels = pChannels;
	}

	public ChannelGroup(final JSONObject pJson) {
		super(pJson);
		final JSONArray array = pJson.optJSONArray("channels");
		// A missing "channels" array gives an empty group.
		channels = new int[array == null ? 0 : array.length()];
		for (int i = 0; i < channels.length; i++) channels[i] = array.optInt(i);
	}

	public int[] getChannels() {
		return channels;
	}

	public void setChannels(final int[] pChannels) {
		channels = pChannels;
	}

	public boolean hasChannel(final int pChannelId) {
		// A linear scan of the ids.
		for (final int id : channels) {
			if (id == pChannelId) return true;
		}
		return false;
	}

	public JSONObject toJson() {
		final JSONObject json = new JSONObject();
		try {
			json.put("id", id).put("name", name);
			final JSONArray array = new JSONArray();
			for (final int channel : channels) array.put(channel);
			json.put("channels", array);
		}
		catch (org.json.JSONException e) {
			// The checked exception is wrapped, so callers do not have to handle it.
			throw new IllegalStateException(e);
		}
		return json;
	}
}
