/*
 * Every part is nullable, so a listing view must cope with any of them missing.
 */
package de.evlator.ads

/**
 * The texts and image of a native ad, as the listing views show them.
 */
interface INativeAdData {
    val adTitle: String?
    val adBody: String?
    val adExtraContent: String?
    val adImageUrl: String?
}
