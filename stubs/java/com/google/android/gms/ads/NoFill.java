// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls. No ad is ever loaded: each load reports no fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Reports no fill on the main thread, as a real load would report its result. */
public final class NoFill {

	private NoFill() {
	}

	public static void report(final AdListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(LoadAdError.NO_FILL));
		}
	}

	public static void report(final AdLoadCallback<?> callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(LoadAdError.NO_FILL));
	}
}
