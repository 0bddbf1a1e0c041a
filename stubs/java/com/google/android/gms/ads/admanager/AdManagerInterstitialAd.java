// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls. No ad is ever loaded: each load reports no fill.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.NoFill;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public abstract class AdManagerInterstitialAd extends InterstitialAd {

	public static void load(final Context context, final String adUnitId, final AdManagerAdRequest request, final AdManagerInterstitialAdLoadCallback callback) {
		NoFill.report(callback);
	}
}
