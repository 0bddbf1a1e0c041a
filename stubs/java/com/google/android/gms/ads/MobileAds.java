// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {

	private static final RequestConfiguration sRequestConfiguration = new RequestConfiguration();

	private MobileAds() {
	}

	/** Reports on the main thread that no adapter is there. */
	public static void initialize(final Context context, final OnInitializationCompleteListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(Collections::<String, AdapterStatus>emptyMap));
	}

	/**
	 * Muting is ignored here.
	 */
	public static void setAppMuted(final boolean muted) {
	}

	public static VersionInfo getVersion() {
		// Always 0.0.0 here; the SDK reports its own version.
		return new VersionInfo(0, 0, 0);
	}

	public static RequestConfiguration getRequestConfiguration() {
		return sRequestConfiguration;
	}
}
