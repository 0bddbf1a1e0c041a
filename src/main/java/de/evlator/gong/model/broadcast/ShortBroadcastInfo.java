/*
 * Immutable holder of three values set once by the constructor; it carries them together and has
 * no behaviour of its own.
 */
package de.evlator.gong.model.broadcast;

/** What the TV planner needs to name a broadcast: its id, channel and whether it streams. */
public class ShortBroadcastInfo {

	public final long broadcastId;

	public final int channelId;

	public final boolean isStreaming;

	public ShortBroadcastInfo(final long pBroadcastId, final int pChannelId, final boolean pIsStreaming) {
		broadcastId = pBroadcastId;
		channelId = pChannelId;
		isStreaming = pIsStreaming;
	}
}
