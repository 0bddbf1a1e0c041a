// Stand-in for Prebid Mobile SDK, which Maven Central does not serve: only the members this app calls.
package org.prebid.mobile;

import android.os.Handler;
import android.os.Looper;

public final class InterstitialAdUnit {

	public InterstitialAdUnit(final String configId) {
	}

	/** Gets no bids: the SDK is never initialized here. */
	public void fetchDemand(final Object adRequest, final OnCompleteListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(ResultCode.PREBID_SDK_NOT_INIT));
	}
}
