// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls.
package com.google.android.gms.ads.nativead;

import android.net.Uri;

import java.util.List;

public abstract class NativeAd {

	public abstract String getHeadline();

	public abstract String getBody();

	public abstract List<Image> getImages();

	public abstract void destroy();

	public abstract static class Image {

		public abstract Uri getUri();
	}

	public interface OnNativeAdLoadedListener {

		void onNativeAdLoaded(NativeAd nativeAd);
	}
}
