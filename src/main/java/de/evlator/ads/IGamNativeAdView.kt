/*
 * Takes the loaded ad's data and hands out its call-to-action, body, headline and image views,
 * each possibly null, so the ad can be registered on them; pause, resume and destroy act on the
 * shown ad.
 */
package de.evlator.ads

import android.view.View
import android.widget.Button

/**
 * A view that shows a native GAM ad, with the parts that take the clicks.
 */
interface IGamNativeAdView {
    fun setNativeAdData(nativeAdData: GamNativeAdData)

    fun getCallToActionViewForRegister(): Button?

    fun getBodyViewForRegister(): View?

    fun getHeadlineViewForRegister(): View?

    fun getImageViewForRegister(): View?

    fun pauseAd()

    fun resumeAd()

    fun destroyAd()
}
