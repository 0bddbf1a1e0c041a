// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls. No ad is ever loaded: each load reports no fill.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NoFill;

public final class AdManagerAdView extends FrameLayout {

	private String mAdUnitId;
	private AdListener mAdListener;

	public AdManagerAdView(final Context context) {
		super(context);
	}

	public String getAdUnitId() {
		return mAdUnitId;
	}

	public void setAdUnitId(final String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSizes(final AdSize... sizes) {
	}

	public AdListener getAdListener() {
		return mAdListener;
	}

	public void setAdListener(final AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(final AdManagerAdRequest request) {
		NoFill.report(mAdListener);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mAdListener = null;
	}
}
