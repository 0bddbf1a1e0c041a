/*
 * The data may be set to null, and the view is paused, resumed and destroyed through it.
 */
package de.evlator.ads

/**
 * A view that shows a Taboola recommendation.
 */
interface ITaboolaAdView {
    fun setAdData(data: TaboolaAdData?)

    fun destroyAd()

    fun resumeAd()

    fun pauseAd()
}
