/*
 * Each event names the provider, the ad type, an action and a label, and may carry a numeric
 * value.
 */
package de.evlator.ads

/**
 * Gets the ad events of the providers that track, e.g. for the app's analytics. The application
 * handed to [AdsFactory.setTrackingService] gets them when it implements this.
 */
interface IAdsTrackingService {
    fun trackAdEvent(provider: String, adType: Int, action: String, label: String, value: Long?)
}
