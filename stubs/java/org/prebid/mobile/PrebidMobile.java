// Stand-in for Prebid Mobile SDK, which Maven Central does not serve: only the members this app calls.
package org.prebid.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.prebid.mobile.api.data.InitializationStatus;

public final class PrebidMobile {

	private PrebidMobile() {
	}

	public static void setPrebidServerAccountId(final String accountId) {
	}

	public static void setPbsDebug(final boolean debug) {
	}

	public static void setEventDelegate(final PrebidEventDelegate delegate) {
	}

	/** Reports that the server can't be reached. */
	public static void initializeSdk(final Context context, final String serverUrl, final SdkInitializationListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(InitializationStatus.FAILED));
	}

	public static void setCreativeFactoryTimeout(final int millis) {
	}

	public static void setCreativeFactoryTimeoutPreRenderContent(final int millis) {
	}

	public static void checkGoogleMobileAdsCompatibility(final String version) {
	}

	public static boolean isSdkInitialized() {
		return false;
	}
}
