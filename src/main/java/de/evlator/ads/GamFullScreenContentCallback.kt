/*
 * Callback for a shown GAM interstitial that logs each step and tracks it with ad type 3, using
 * the string form of interstitialContext as the label. Showing is tracked as a custom action, a
 * failure is tracked with its error code, and dismissal appears only in the log.
 */
package de.evlator.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * Follows a shown GAM interstitial of [interstitialContext] in the log and the tracking.
 */
class GamFullScreenContentCallback(private val interstitialContext: Any) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        GoogleAdsProvider.logD { "[GamFullScreenContentCallback] shown: $interstitialContext" }
        GoogleAdsProvider.trackMyAdCustom(3, "shown", interstitialContext.toString(), null)
    }

    override fun onAdDismissedFullScreenContent() {
        GoogleAdsProvider.logD { "[GamFullScreenContentCallback] dismissed: $interstitialContext" }
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        GoogleAdsProvider.logD { "[GamFullScreenContentCallback] failed to show: ${error.message}" }
        GoogleAdsProvider.trackMyAdFailed(3, interstitialContext.toString(), error.code.toLong())
    }
}
