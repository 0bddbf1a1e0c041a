// Stand-in for the Facebook SDK, which Maven Central does not serve: only the members this app calls.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {

	private AppEventsLogger() {
	}

	/**
	 * Logs nothing here; the SDK records the app's activation.
	 */
	public static void activateApp(final Application application) {
	}
}
