package de.evlator.ads

/**
 * Told when [AdsFactory] got a new ad configuration.
 */
interface IAdsFactorySettingChangedListener {
    fun onAdConfigChanged()
}
