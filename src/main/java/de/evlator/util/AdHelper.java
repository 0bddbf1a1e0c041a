/*
 * Creates a fresh settings object on each call and copies one ratio from AbstractAppConfig into
 * it; nothing else is set here.
 */
package de.evlator.util;

import de.evlator.ads.AdsExtraData;
import de.evlator.gong.model.AbstractAppConfig;

/**
 * Builds the place data of an ad with the app-wide settings filled in.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/**
	 * New settings for one ad, with the share of optimised interstitial requests from the app
	 * configuration.
	 */
	public static AdsExtraData.Companion.Settings getAdsExtraDataSettings() {
		final AdsExtraData.Companion.Settings settings = new AdsExtraData.Companion.Settings();
		settings.setIntowowOptimizationRatio(AbstractAppConfig.getIntowowOptimizationRatio());
		return settings;
	}
}
