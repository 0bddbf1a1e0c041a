// Stand-in for the Matomo Android SDK, which Maven Central does not serve: only the members this app calls.
package org.matomo.sdk;

import android.content.Context;

public final class Matomo {

	private final Context mContext;

	public Matomo(final Context context) {
		mContext = context.getApplicationContext();
	}

	public Context getContext() {
		return mContext;
	}
}
