// Stand-in for the Matomo Android SDK, which Maven Central does not serve: only the members this app calls. Packets are handed to the sender as they come, without a queue.
package org.matomo.sdk.dispatcher;

import org.matomo.sdk.tools.Connectivity;

public final class DefaultDispatcher implements Dispatcher {

	private final PacketSender mPacketSender;

	public DefaultDispatcher(final EventCache eventCache, final Connectivity connectivity, final PacketFactory packetFactory, final PacketSender packetSender) {
		mPacketSender = packetSender;
	}

	public boolean dispatch(final Packet packet) {
		return mPacketSender.send(packet);
	}
}
