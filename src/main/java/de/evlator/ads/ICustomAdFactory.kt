/*
 * Builds an ad view from its settings and then follows it through refresh, resume, pause and
 * destroy; createAd may return null, and every later call takes a nullable view.
 */
package de.evlator.ads

import android.content.Context
import android.view.View

/**
 * Makes the app's own ads for [CustomAdsProvider].
 */
interface ICustomAdFactory {
    fun createAd(ctx: Context, settings: CustomAdSettings): View?

    fun onRefresh(ctx: Context, adView: View?)

    fun onResume(adView: View?)

    fun onPause(adView: View?)

    fun onDestroy(adView: View?)
}
