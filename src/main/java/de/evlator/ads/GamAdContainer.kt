/*
 * Base view for GAM ads that holds back the first request until its onInitializationComplete runs,
 * then builds an AdManagerAdRequest and hands it to the subclass's load. The shared adListener
 * tracks loaded and failed results and calls onLoaded, which subclasses override to react.
 * onDestroy sets a flag that stops later loads, so subclasses must call super.onDestroy.
 */
package de.evlator.ads

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/**
 * The view of a GAM ad. It loads once Mobile Ads is initialized, with the keywords of its settings
 * and of its place as custom targeting, and tracks load, loaded and failed.
 */
@SuppressLint("ViewConstructor")
abstract class GamAdContainer(context: Context, protected val settings: GamAdSettings) : FrameLayout(context), OnInitializationCompleteListener {

    /**
     * To take part in the first request, this must be set before initialization completes; if set
     * later, it affects only refreshes.
     */
    protected var extraData: AdsExtraData? = null
        private set
    private var mInitialized = false
    private var mDestroyed = false

    protected val adListener = object : AdListener() {
        override fun onAdLoaded() {
            GoogleAdsProvider.trackMyAdLoaded(settings.adType, settings.adUnitId, null)
            onLoaded()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            GoogleAdsProvider.logD { "[GamAdContainer] ${settings.adUnitId} failed: ${error.message}" }
            GoogleAdsProvider.trackMyAdFailed(settings.adType, settings.adUnitId, error.code.toLong())
        }
    }

    fun setExtraData(extraData: AdsExtraData?) {
        this.extraData = extraData
    }

    override fun onInitializationComplete(status: InitializationStatus) {
        mInitialized = true
        // A container destroyed before initialization finished never loads.
        if (!mDestroyed) {
            GoogleAdsProvider.trackMyAdLoad(settings.adType, settings.adUnitId, null)
            load(buildRequest())
        }
    }

    private fun buildRequest(): AdManagerAdRequest {
        // Targeting is written into the bundle that customTargeting returns, in this order:
        // settings keywords, then default keywords, then GAM-only keywords. A later pair with the
        // same name replaces an earlier one.
        val request = AdManagerAdRequest.Builder().build()
        val targeting = request.customTargeting
        settings.keywords?.forEach { (name, value) -> targeting.putString(name, value) }
        extraData?.settings?.let { extra ->
            for (keywords in listOf(extra.getKeywordsDefault(), extra.getKeywordsGAM())) {
                if (keywords != null) {
                    // Example: a list of 5 gives i = 0 and 2, so the pairs (0,1) and (2,3); the
                    // fifth element is skipped, and an empty list gives no pass.
                    for (i in 0 until keywords.size - 1 step 2) {
                        targeting.putString(keywords[i], keywords[i + 1])
                    }
                }
            }
        }
        return request
    }

    protected abstract fun load(request: AdManagerAdRequest)

    protected open fun onLoaded() {
    }

    open fun onResume() {
    }

    open fun onPause() {
    }

    open fun onDestroy() {
        mDestroyed = true
    }

    /** Loads a new ad, once Mobile Ads is initialized. */
    fun onRefresh(@Suppress("UNUSED_PARAMETER") context: Context) {
        // A refresh before initialization is dropped, not queued; the first load happens in
        // onInitializationComplete anyway.
        if (mInitialized && !mDestroyed) {
            load(buildRequest())
        }
    }
}
