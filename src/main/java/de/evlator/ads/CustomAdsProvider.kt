/*
 * Provider for the app's own ad views. Slots that name a custom ad id become CustomAdSettings, and
 * all view creation and lifecycle calls go to the ICustomAdFactory given at registration. Load and
 * failure events are tracked under the name Custom with ad type 5, and only after
 * setTrackingEnabled(true).
 */
package de.evlator.ads

import android.content.Context
import android.view.View
import org.json.JSONObject

/**
 * The app's own ads: a slot with "custom_ad_id" and "custom_data_url" gets the view of the
 * registered [ICustomAdFactory].
 */
class CustomAdsProvider private constructor(private val factory: ICustomAdFactory) : AdsProvider() {

    companion object {
        private const val PROP_AD_ID = "custom_ad_id"
        private const val PROP_DATA_URL = "custom_data_url"
        private const val AD_TYPE = 5

        /**
         * This is companion state, so it switches tracking for every instance at once.
         */
        private var trackingEnabled = false

        @JvmStatic
        fun registerProvider(factory: ICustomAdFactory) {
            AdsFactory.registerProvider(CustomAdsProvider(factory))
        }

        @JvmStatic
        fun setTrackingEnabled(value: Boolean) {
            trackingEnabled = value
        }
    }

    override fun parseViewData(vararg data: JSONObject): Any? {
        // A slot without an ad id returns null and is left to the other providers; the data URL
        // may be null.
        val adId = Utils.getInheritString(PROP_AD_ID, *data) ?: return null
        return CustomAdSettings(adId, Utils.getInheritString(PROP_DATA_URL, *data))
    }

    override fun createView(context: Context, position: Int, data: Any, extraData: AdsExtraData?, noFallbackAvailable: Boolean): View? {
        // Expects a CustomAdSettings; a load is tracked before the factory runs, and a failure
        // when the factory returns null.
        val settings = data as CustomAdSettings
        trackAdLoad(AD_TYPE, settings.adId, null)
        val view = factory.createAd(context, settings)
        if (view == null) {
            trackAdFailed(AD_TYPE, settings.adId, null)
        }
        return view
    }

    override fun onResumeAd(view: View?) = factory.onResume(view)

    override fun onPauseAd(view: View?) = factory.onPause(view)

    override fun onDestroyAd(view: View?) = factory.onDestroy(view)

    /**
     * Reports a refresh for any non-null view, whatever the factory does with it.
     */
    override fun onRefreshAd(view: View?): Boolean {
        view?.let { factory.onRefresh(it.context, it) }
        return view != null
    }

    override fun trackAdLoad(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdLoad("Custom", adType, label, value)
        }
    }

    override fun trackAdFailed(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdFailed("Custom", adType, label, value)
        }
    }
}
