/*
 * Carries one native ad's title, body and image url into the listing views; extra content is
 * always null.
 */
package de.evlator.ads

/**
 * The texts and image of a loaded native GAM ad.
 */
class GamNativeAdData(override val adTitle: String?, override val adBody: String?, val imageUrl: String?) : INativeAdData {
    override val adExtraContent: String?
        get() = null
    override val adImageUrl: String?
        get() = imageUrl
}
