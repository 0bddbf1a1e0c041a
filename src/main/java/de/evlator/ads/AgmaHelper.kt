/*
 * Measurement helper that becomes active only after initAgmaSdk stores an app key; until then,
 * onBidResponse and onPause do nothing. Once it is active, each call writes a verbose log line
 * with the response and request ids, or with the class name of the paused activity.
 */
package de.evlator.ads

import android.app.Activity
import android.content.Context
import org.json.JSONObject

/**
 * Stand-in for the Agma ad-measurement SDK, which can't be had here: it keeps the app key and
 * logs what would be measured (bid responses, pauses); nothing is sent.
 */
object AgmaHelper {
    private var mAppKey: String? = null

    @JvmStatic
    fun initAgmaSdk(@Suppress("UNUSED_PARAMETER") context: Context, appKey: String) {
        mAppKey = appKey
    }

    @JvmStatic
    fun onBidResponse(@Suppress("UNUSED_PARAMETER") context: Context?, request: JSONObject?, response: JSONObject?) {
        // A null request or response shows as the text null in the log line and does not fail.
        if (mAppKey != null) {
            GoogleAdsProvider.logV { "[AgmaHelper] bid response ${response?.optString("id")} for ${request?.optString("id")}" }
        }
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        if (mAppKey != null) {
            GoogleAdsProvider.logV { "[AgmaHelper] pause ${activity.javaClass.simpleName}" }
        }
    }
}
