/*
 * Holds an editable copy of a channel group. The constructors take their own copy of the channel
 * array. The add, remove and sort methods each replace that array with a new one and keep at most
 * one entry per channel id. Callers use the boolean results to learn whether anything changed.
 */
package de.evlator.gong.model;

import java.util.Arrays;

/** A user channel group while it is edited: name and channels change until the edit is committed. */
public class EditChannelGroup extends ChannelGroup {

	/** the "new group" entry after the user's groups */
	public static final EditChannelGroup PLACEHOLDER = new EditChannelGroup(-2, "Neue Gruppe", new int[0]);

	public EditChannelGroup(final int pId, final String pName, final int[] pChannels) {
		super(pId, pName, pChannels.clone());
	}

	public EditChannelGroup(final ChannelGroup pGroup) {
		this(pGroup.getId(), pGroup.getName(), pGroup.getChannels());
	}

	public void setName(final String pName) {
		name = pName;
	}

	/**
	 * A channel that hasChannel already reports is not added again; a new one goes to the end.
	 */
	public boolean addChannel(final int pChannelId) {
		if (hasChannel(pChannelId)) return false;
		channels = Arrays.copyOf(channels, channels.length + 1);
		channels[channels.length - 1] = pChannelId;
		return true;
	}

	public boolean removeChannel(final int pChannelId) {
		for (int i = 0; i < channels.length; i++) {
			if (channels[i] == pChannelId) {
				final int[] rest = new int[channels.length - 1];
				System.arraycopy(channels, 0, rest, 0, i);
				System.arraycopy(channels, i + 1, rest, i, rest.length - i);
				channels = rest;
				return true;
			}
		}
		return false;
	}

	/** Moves the channel to the position; false if it is not in the group or already there. */
	public boolean sortChannel(final int pChannelId, final int pPosition) {
		final int from = indexOf(pChannelId);
		// Example: [10, 20, 30] with channel 30 moved to position 0: from is 2, removing it leaves
		// [10, 20], and the insert gives [30, 10, 20].
		if (from < 0 || pPosition < 0 || pPosition >= channels.length || from == pPosition) return false;
		removeChannel(pChannelId);
		final int[] moved = new int[channels.length + 1];
		System.arraycopy(channels, 0, moved, 0, pPosition);
		moved[pPosition] = pChannelId;
		System.arraycopy(channels, pPosition, moved, pPosition + 1, channels.length - pPosition);
		channels = moved;
		return true;
	}

	private int indexOf(final int pChannelId) {
		for (int i = 0; i < channels.length; i++) {
			if (channels[i] == pChannelId) return i;
		}
		return -1;
	}
}
