// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

public final class AdManagerAdRequest {

	private final Bundle mCustomTargeting = new Bundle();

	private AdManagerAdRequest() {
	}

	public Bundle getCustomTargeting() {
		return mCustomTargeting;
	}

	public static final class Builder {

		public AdManagerAdRequest build() {
			return new AdManagerAdRequest();
		}
	}
}
