/*
 * Base class whose open methods all do nothing or return null by default, so a subclass overrides
 * only the hooks it needs. AdsFactory calls parseGeneralData, then parseViewData and
 * parseInterstitialData for each config entry, and initialize when ads are enabled. Later it calls
 * the view and interstitial hooks with the objects the parse methods returned.
 * fallbackInterstitial is final and only forwards to the factory, which ignores it unless this
 * provider's handle is still the pending one.
 */
package de.evlator.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import org.json.JSONObject

/**
 * One source of ads, registered with [AdsFactory]. From the ad configuration the factory hands it
 * the general part, and per view slot or interstitial the entry with its parents
 * ([parseViewData], [parseInterstitialData]); what the provider makes of an entry comes back to it
 * in [createView] and [triggerInterstitial]. A null result means the entry is not for it.
 */
abstract class AdsProvider {

    /** The application, set by [AdsFactory] when the provider is registered after its start. */
    var application: Application? = null

    open fun initialize(context: Context) {
    }

    open fun onActivityPaused(activity: Activity) {
    }

    open fun parseGeneralData(obj: JSONObject) {
    }

    /**
     * The arguments come slot first, then its type object, then the whole config; the default null
     * keeps the provider out of every slot.
     */
    open fun parseViewData(vararg data: JSONObject): Any? = null

    open fun parseInterstitialData(vararg data: JSONObject): Any? = null

    /**
     * The view of a slot; [noFallbackAvailable] tells that no other provider serves the slot.
     */
    open fun createView(context: Context, position: Int, data: Any, extraData: AdsExtraData?, noFallbackAvailable: Boolean): View? = null

    open fun onResumeAd(view: View?) {
    }

    open fun onPauseAd(view: View?) {
    }

    open fun onDestroyAd(view: View?) {
    }

    /**
     * The default false tells AdsFactory.onRefreshAd that nothing was refreshed.
     */
    open fun onRefreshAd(view: View?): Boolean = false

    /**
     * Starts loading an interstitial; the provider tells [AdsFactory.interstitialLoaded] when it
     * can be shown, or calls [fallbackInterstitial]. Returns what [showInterstitial] gets.
     */
    open fun triggerInterstitial(context: Context, data: Any, extraData: AdsExtraData?): Any? = null

    open fun showInterstitial(context: Context, data: Any) {
    }

    /**
     * The tracking hooks are no-ops by default; each subclass decides whether to forward them to
     * the tracking methods of AdsFactory.
     */
    open fun trackAdLoad(adType: Int, label: String, value: Long?) {
    }

    open fun trackAdFailed(adType: Int, label: String, value: Long?) {
    }

    open fun trackAdLoaded(adType: Int, label: String, value: Long?) {
    }

    open fun trackAdCustom(adType: Int, action: String, label: String, value: Long?) {
    }

    /**
     * The interstitial [data] (as [triggerInterstitial] returned it) could not be loaded: the
     * factory asks the next provider of the entry.
     */
    fun fallbackInterstitial(context: Context, data: Any) {
        AdsFactory.fallbackInterstitial(this, context, data)
    }
}
