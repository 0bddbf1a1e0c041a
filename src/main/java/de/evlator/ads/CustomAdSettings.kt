package de.evlator.ads

/**
 * A custom ad slot: the ad's id and the URL of its data.
 */
class CustomAdSettings(val adId: String, val dataUrl: String?)
