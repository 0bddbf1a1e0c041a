// Stand-in for Google Analytics (play-services-analytics), which Maven Central does not serve: only the members this app calls.
package com.google.android.gms.analytics;

/** Keeps the app id set on it; sends nothing. */
public class Tracker {

	private String aAppId;

	public void setAppId(final String pAppId) {
		aAppId = pAppId;
	}
}
