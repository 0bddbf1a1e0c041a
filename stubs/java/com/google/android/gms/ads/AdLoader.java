// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls. No ad is ever loaded: each load reports no fill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAd;

public final class AdLoader {

	private final AdListener mListener;

	private AdLoader(final AdListener listener) {
		mListener = listener;
	}

	public void loadAd(final AdManagerAdRequest request) {
		NoFill.report(mListener);
	}

	public static final class Builder {

		private AdListener mListener;

		public Builder(final Context context, final String adUnitId) {
		}

		/**
		 * The listener is dropped, so no ad ever reaches it; only the AdListener hears the
		 * no-fill.
		 */
		public Builder forNativeAd(final NativeAd.OnNativeAdLoadedListener listener) {
			return this;
		}

		public Builder withAdListener(final AdListener listener) {
			mListener = listener;
			return this;
		}

		public AdLoader build() {
			return new AdLoader(mListener);
		}
	}
}
