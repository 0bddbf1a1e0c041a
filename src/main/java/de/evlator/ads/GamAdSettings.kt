/*
 * Description of one GAM ad in which every field except adSize is fixed once built. Instances come
 * only from Builder, whose defaults are an invalid size, an empty unit id, no keywords and -1 for
 * both second counts. cloneMe gives a separate object, so a caller can change adSize on the copy
 * alone. toString shows only the type, size, unit id and native flag.
 */
package de.evlator.ads

import com.google.android.gms.ads.AdSize

/**
 * A GAM ad as the configuration sets it. [adType]: 1 banner, 2 native, 3 interstitial, 5 custom
 * size.
 */
class GamAdSettings private constructor(
    val adType: Int,
    var adSize: AdSize,
    val adUnitId: String,
    val keywords: Map<String, String>?,
    val isNative: Boolean,
    val headerBiddingUnitId: String?,
    val amazonSlotUUID: String?,
    val intervalInSec: Int,
    val autoCloseInSec: Int,
    val adSizeType: String?
) {
    /**
     * A shallow copy: the keywords map and the AdSize object are shared, and only the fields are
     * separate.
     */
    fun cloneMe() = GamAdSettings(adType, adSize, adUnitId, keywords, isNative, headerBiddingUnitId, amazonSlotUUID, intervalInSec, autoCloseInSec, adSizeType)

    override fun toString() = "GamAdSettings(adType=$adType, adSize=$adSize, adUnitId=$adUnitId, isNative=$isNative)"

    companion object {
        class Builder {
            private var adType = 0
            private var adSize = AdSize.INVALID
            private var adUnitId = ""
            private var keywords: Map<String, String>? = null
            private var isNative = false
            private var headerBiddingUnitId: String? = null
            private var amazonSlotUUID: String? = null
            /**
             * -1 leaves the interval and auto close off wherever the code checks for values above
             * 0, as GamBannerContainer does.
             */
            private var intervalInSec = -1
            private var autoCloseInSec = -1
            private var adSizeType: String? = null

            fun setAdType(adType: Int) = apply { this.adType = adType }
            fun setAdSize(adSize: AdSize) = apply { this.adSize = adSize }
            fun setAdUnitId(adUnitId: String) = apply { this.adUnitId = adUnitId }
            fun setKeywords(keywords: Map<String, String>?) = apply { this.keywords = keywords }
            fun setIsNativeAd(isNative: Boolean) = apply { this.isNative = isNative }
            fun setHeaderBiddingUnitId(id: String?) = apply { this.headerBiddingUnitId = id }
            fun setAmazonSlotUUID(uuid: String?) = apply { this.amazonSlotUUID = uuid }
            fun setIntervalInSec(seconds: Int) = apply { this.intervalInSec = seconds }
            fun setAutoCloseInSec(seconds: Int) = apply { this.autoCloseInSec = seconds }
            fun setAdSizeType(type: String?) = apply { this.adSizeType = type }

            fun build() = GamAdSettings(adType, adSize, adUnitId, keywords, isNative, headerBiddingUnitId, amazonSlotUUID, intervalInSec, autoCloseInSec, adSizeType)
        }
    }
}
