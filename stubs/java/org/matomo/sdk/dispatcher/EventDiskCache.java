// Stand-in for the Matomo Android SDK, which Maven Central does not serve: only the members this app calls.
package org.matomo.sdk.dispatcher;

import org.matomo.sdk.Tracker;

public final class EventDiskCache {

	public EventDiskCache(final Tracker tracker) {
	}
}
