/*
 * Wraps one AdManagerAdView sized by the settings; loads go straight to it, and resume, pause and
 * destroy are forwarded to it.
 */
package de.evlator.ads

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView

/**
 * A banner, rectangle or embedded interstitial of GAM. An embedded interstitial with an auto close
 * time hides that many seconds after it loaded.
 */
@SuppressLint("ViewConstructor")
class GamBannerContainer(context: Context, settings: GamAdSettings) : GamAdContainer(context, settings) {

    /**
     * Created in the initializer, after the superclass has built adListener, and added as the only
     * child.
     */
    private val mAdView = AdManagerAdView(context).also { adView ->
        adView.adUnitId = settings.adUnitId
        adView.setAdSizes(settings.adSize)
        adView.adListener = adListener
        addView(adView)
    }

    private val mAutoClose = Runnable { visibility = View.GONE }

    override fun load(request: AdManagerAdRequest) {
        mAdView.loadAd(request)
    }

    /**
     * Shown again on each load because auto close may have hidden it; the old timer is removed
     * first so a reload restarts it, e.g. 10 s gives 10000 ms.
     */
    override fun onLoaded() {
        visibility = View.VISIBLE
        if (settings.autoCloseInSec > 0) {
            removeCallbacks(mAutoClose)
            postDelayed(mAutoClose, settings.autoCloseInSec * 1000L)
        }
    }

    override fun onResume() {
        mAdView.resume()
    }

    override fun onPause() {
        mAdView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        removeCallbacks(mAutoClose)
        mAdView.destroy()
    }
}
