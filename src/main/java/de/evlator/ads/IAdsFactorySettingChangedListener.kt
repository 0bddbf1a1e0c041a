/*
 * Keeps the two kinds of change apart, so a listener can react to each on its own.
 */
package de.evlator.ads

/**
 * Told when [AdsFactory] got a new ad configuration, and when that turned ads on or off.
 */
interface IAdsFactorySettingChangedListener {
    fun onAdConfigChanged()

    fun onEnabledChanged()
}
