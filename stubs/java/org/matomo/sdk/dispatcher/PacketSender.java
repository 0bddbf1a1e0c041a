// Stand-in for the Matomo Android SDK, which Maven Central does not serve: only the members this app calls.
package org.matomo.sdk.dispatcher;

public interface PacketSender {

	boolean send(Packet packet);

	void setTimeout(long timeout);

	void setGzipData(boolean gzip);
}
