/*
 * Registers one lazily created instance with AdsFactory and passes its failure events on to the
 * factory's tracking only while tracking is switched on.
 */
package de.evlator.ads

import android.util.Log

/**
 * Stand-in for the Taboola recommendation service, an outside ad service that can't be had here:
 * it registers with [AdsFactory] but takes no slot, so no Taboola ad is requested or shown.
 */
class TaboolaAdsProvider private constructor() : AdsProvider() {

    companion object {
        const val DEBUG = false

        var logTag: String = "PIT_ADS.Taboola"

        var logLevel: Int = Log.WARN

        /**
         * Off until setTracking(true) is called; trackAdFailed reads it on every failure.
         */
        private var trackingEnabled = false

        @JvmStatic
        fun registerProvider() {
            // Every call passes the same instance, which is created on first use.
            AdsFactory.registerProvider(instance)
        }

        private val instance by lazy { TaboolaAdsProvider() }

        @JvmStatic
        fun setTracking(value: Boolean) {
            trackingEnabled = value
        }
    }

    override fun trackAdFailed(adType: Int, label: String, value: Long?) {
        // With tracking off the failure is dropped; with it on, it is reported under the
        // provider's name.
        if (trackingEnabled) {
            AdsFactory.trackAdFailed("Taboola", adType, label, value)
        }
    }
}
