// Stand-in for Amazon Publisher Services (APS) SDK, which Maven Central does not serve: only the members this app calls.
package com.amazon.device.ads;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public final class DTBAdUtil {

	private DTBAdUtil() {
	}

	public static AdManagerAdRequest.Builder createAdManagerAdRequestBuilder(final DTBAdResponse response) {
		// A plain builder here; the SDK's adds the response's bid targeting.
		return new AdManagerAdRequest.Builder();
	}

	public static void loadDTBParams(final AdManagerAdRequest.Builder builder, final DTBAdResponse response) {
	}
}
