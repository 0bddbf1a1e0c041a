// Stand-in for the Matomo Android SDK, which Maven Central does not serve: only the members this app calls.
package org.matomo.sdk;

import java.net.URL;

public final class Tracker {

	private final Matomo mMatomo;
	private final URL mApiUrl;

	public Tracker(final Matomo matomo, final URL apiUrl) {
		mMatomo = matomo;
		mApiUrl = apiUrl;
	}

	public Matomo getMatomo() {
		return mMatomo;
	}

	public URL getAPIUrl() {
		return mApiUrl;
	}
}
