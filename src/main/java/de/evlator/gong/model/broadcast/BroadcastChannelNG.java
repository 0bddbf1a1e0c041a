/*
 * Bundles a channel id, its broadcasts and a sparse flag; findPosition looks up the current
 * broadcast.
 */
package de.evlator.gong.model.broadcast;

/**
 * One row of broadcast data: the broadcasts of a channel in time order. A sparse row holds only
 * some broadcasts of the channel (a genre or search hit), not the whole day.
 */
public class BroadcastChannelNG {

	public static final BroadcastChannelNG[] EMPTY = new BroadcastChannelNG[0];

	public final int channelId;

	public final BroadcastNG[] broadcasts;

	public final boolean sparse;

	public BroadcastChannelNG(final int pChannelId, final BroadcastNG[] pBroadcasts, final boolean pSparse) {
		channelId = pChannelId;
		broadcasts = pBroadcasts;
		sparse = pSparse;
	}

	/** Index of the broadcast running at the (remote) time, else of the next one, else -1. */
	int findPosition(final int pTime) {
		// Relies on time order. Example: with ends 100 and 200, time 150 gives 1 and time 250
		// gives -1.
		for (int i = 0; i < broadcasts.length; i++) {
			if (broadcasts[i].timeEnd > pTime) return i;
		}
		return -1;
	}
}
