// Stand-in for the Matomo Android SDK, which Maven Central does not serve: only the members this app calls.
package org.matomo.sdk.dispatcher;

import java.net.URL;

public final class PacketFactory {

	public PacketFactory(final URL apiUrl) {
	}
}
