/*
 * Loads native ads through a new AdLoader for each request and pushes their headline, body and
 * first image URI to every IGamNativeAdView below this container; resume, pause and destroy go to
 * those views.
 */
package de.evlator.ads

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd

/**
 * A native GAM ad: the loaded ad goes as [GamNativeAdData] to the [IGamNativeAdView]s placed in
 * this container.
 */
@SuppressLint("ViewConstructor")
class GamNativeAdContainer(context: Context, settings: GamAdSettings) : GamAdContainer(context, settings) {

    private var mNativeAd: NativeAd? = null

    override fun load(request: AdManagerAdRequest) {
        AdLoader.Builder(context, settings.adUnitId)
            .forNativeAd { nativeAd ->
                mNativeAd?.destroy()
                mNativeAd = nativeAd
                // An ad without images gives a null URI.
                val data = GamNativeAdData(nativeAd.headline, nativeAd.body, nativeAd.images.firstOrNull()?.uri?.toString())
                // Views added after the ad arrived get no data until the next load.
                Utils.findViewsByClass(this, IGamNativeAdView::class.java).forEach { it.setNativeAdData(data) }
            }
            .withAdListener(adListener)
            .build()
            .loadAd(request)
    }

    override fun onResume() {
        Utils.findViewsByClass(this, IGamNativeAdView::class.java).forEach { it.resumeAd() }
    }

    override fun onPause() {
        Utils.findViewsByClass(this, IGamNativeAdView::class.java).forEach { it.pauseAd() }
    }

    override fun onDestroy() {
        super.onDestroy()
        Utils.findViewsByClass(this, IGamNativeAdView::class.java).forEach { it.destroyAd() }
        // The ad is destroyed after the views have let go of it.
        mNativeAd?.destroy()
        mNativeAd = null
    }
}
