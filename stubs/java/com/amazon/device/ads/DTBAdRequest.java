// Stand-in for Amazon Publisher Services (APS) SDK, which Maven Central does not serve: only the members this app calls. No bid is ever made: each request fails.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class DTBAdRequest {

	public DTBAdRequest(final Context context, final DTBAdNetworkInfo networkInfo) {
	}

	public void setSizes(final DTBAdSize... sizes) {
	}

	public void loadAd(final DTBAdCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new AdError()));
	}
}
