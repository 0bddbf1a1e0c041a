/*
 * Before the base application setup runs, prepares the notification channel for watch items with
 * the dark blue color, sets the AdsFactory limits (no shared context, minimum app starts 10,
 * interstitial starts 15, interstitial types 2), and registers the Google, custom and Taboola ad
 * providers, with tracking off for Google and on for the other two.
 */
package de.evlator.tvdirekt.app;

import androidx.core.content.ContextCompat;

import de.gong.base.R;
import de.evlator.ads.AdsFactory;
import de.evlator.ads.CustomAdsProvider;
import de.evlator.ads.GoogleAdsProvider;
import de.evlator.ads.TaboolaAdsProvider;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.app.AbstractGongApplication;

public abstract class AbstractTVDirektApplication extends AbstractGongApplication {

    @Override
    protected void onPreCreate() {

        WatchItemManager.prepareNotificationChannel(this, ContextCompat.getColor(this, R.color.darkblue));

        AdsFactory.setTrackingService(this);

        AdsFactory.setUseAdsSharedContext(false);
        AdsFactory.setMinimumAppStarts(10);

        AdsFactory.setMinimumInterstitialAppStarts(15);
        AdsFactory.setEnabledInterstitialTypes(2);

        GoogleAdsProvider.registerProvider();
        GoogleAdsProvider.setTrackingEnabled(false);

        CustomAdsProvider.registerProvider(new CustomAdFactoryImpl());
        CustomAdsProvider.setTrackingEnabled(true);

        TaboolaAdsProvider.registerProvider();
        TaboolaAdsProvider.setTracking(true);

        // Called last, so the ad setup is in place before the base application initializes.
        super.onPreCreate();
    }

}
