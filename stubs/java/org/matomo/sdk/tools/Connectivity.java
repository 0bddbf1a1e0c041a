// Stand-in for the Matomo Android SDK, which Maven Central does not serve: only the members this app calls.
package org.matomo.sdk.tools;

import android.content.Context;

public final class Connectivity {

	public Connectivity(final Context context) {
	}
}
