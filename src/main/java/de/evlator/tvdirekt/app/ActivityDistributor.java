/*
 * Maps a klack view and a device type to the activity class that shows it. initialize fills a
 * static table once, and every lookup throws IllegalStateException before that. The Context
 * overloads choose the phone or tablet type from AbstractApplication.isTabletApp, and then all
 * overloads end in a linear scan that returns the first match or null.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.content.Context;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;

import java.util.ArrayList;

public class ActivityDistributor {

    /**
     * NUM_TYPES counts the real types and is never used as a table entry.
     */
    public enum DeviceType {
        TYPE_PHONE,
        TYPE_TABLET,
        NUM_TYPES
    }

    private static class ActivityEntry {
        KlackViewEnum klackView;
        DeviceType deviceType;
        Class<?> activityClass;

        static ActivityEntry createDAC(KlackViewEnum klackView, DeviceType deviceType, Class<?> activityClass) {
            ActivityEntry dac = new ActivityEntry();
            dac.activityClass = activityClass;
            dac.klackView = klackView;
            dac.deviceType = deviceType;
            return dac;
        }
    }

    /**
     * Bit in sFlags that is set once the table is filled.
     */
    private static final int FLAG_INITIALIZED = 0x01;
    private static final String TAG = "ActivityDistributor";
    /**
     * Shared by the whole process. Lookups return the first match, and no klack view and device
     * type pair appears twice.
     */
    private static final ArrayList<ActivityEntry> sActivityClasses = new ArrayList<>();
    private static int sFlags;

    /**
     * The context is not used. Once the flag is set, further calls add nothing. The phone and
     * tablet sets differ: detail exists only for phone and magazine only for tablet, so lookups
     * for those on the other device type return null.
     */
    public static void initialize(Context context) {
        if (!isReadyToServe()) {
            final ArrayList<ActivityEntry> activityClasses = ActivityDistributor.sActivityClasses;
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.program, DeviceType.TYPE_PHONE, ProgramNGActivity.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.sender, DeviceType.TYPE_PHONE, ChannelsActivity.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.highlights, DeviceType.TYPE_PHONE, HighlightsActivity.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.impressum, DeviceType.TYPE_PHONE, InfoActivity.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.tvplaner, DeviceType.TYPE_PHONE, TVPlanerNGActivity.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.search, DeviceType.TYPE_PHONE, SearchActivity.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.overview, DeviceType.TYPE_PHONE, OverviewActivity.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.settings, DeviceType.TYPE_PHONE, SettingsActivity.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.detail, DeviceType.TYPE_PHONE, ProgramDetailActivity.class));

            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.program, DeviceType.TYPE_TABLET, ProgramActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.overview, DeviceType.TYPE_TABLET, OverviewActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.magazine, DeviceType.TYPE_TABLET, MagazineActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.highlights, DeviceType.TYPE_TABLET, HighlightsActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.tvplaner, DeviceType.TYPE_TABLET, TVPlanerActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.settings, DeviceType.TYPE_TABLET, SettingsActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.mychannels, DeviceType.TYPE_TABLET, SettingsActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.search, DeviceType.TYPE_TABLET, SearchActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.startup, DeviceType.TYPE_TABLET, SettingsOthersActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.profile, DeviceType.TYPE_TABLET, ProfileActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.subscription, DeviceType.TYPE_TABLET, SubscriptionActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.kiosk, DeviceType.TYPE_TABLET, KioskActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.privacy, DeviceType.TYPE_TABLET, PrivacyActivityTablet.class));
            activityClasses.add(ActivityEntry.createDAC(KlackViewEnum.impressum, DeviceType.TYPE_TABLET, ImprintActivityTablet.class));

            sFlags |= FLAG_INITIALIZED;
        }
    }

    private static boolean isReadyToServe() {
        return (sFlags & FLAG_INITIALIZED) != 0;
    }

    /**
     * Resolves the device type from the context and then delegates to the ordinal lookup.
     */
    public static Class<? extends Activity> getDACByView(Context context, KlackViewEnum klackView) {
        if (!isReadyToServe()) {
            throw new IllegalStateException("Need to initialize first");
        }

        final int klackViewOrdinal = klackView.ordinal();
        DeviceType deviceType = AbstractApplication.isTabletApp(context) ? DeviceType.TYPE_TABLET : DeviceType.TYPE_PHONE;

        return getDACByViewOrdinal(klackViewOrdinal, deviceType);
    }

    /**
     * Same as getDACByView(Context, KlackViewEnum) for callers that hold only the ordinal.
     */
    public static Class<? extends Activity> getDACByViewOrdinal(Context context, int klackViewOrdinal) {
        if (!isReadyToServe()) {
            throw new IllegalStateException("Need to initialize first");
        }

        DeviceType deviceType = AbstractApplication.isTabletApp(context) ? DeviceType.TYPE_TABLET : DeviceType.TYPE_PHONE;

        return getDACByViewOrdinal(klackViewOrdinal, deviceType);
    }

    /**
     * For callers that pick the device type themselves instead of deriving it from a context.
     */
    public static Class<? extends Activity> getDACByView(KlackViewEnum klackView, DeviceType deviceType) {
        if (!isReadyToServe()) {
            throw new IllegalStateException("Need to initialize first");
        }

        final int klackViewOrdinal = klackView.ordinal();

        return getDACByViewOrdinal(klackViewOrdinal, deviceType);
    }

    /**
     * Compares ordinals on each entry. For example, the program ordinal with TYPE_TABLET yields
     * ProgramActivityTablet. asSubclass throws ClassCastException if a stored class is not an
     * Activity.
     */
    public static Class<? extends Activity> getDACByViewOrdinal(int klackViewOrdinal, DeviceType deviceType) {
        if (!isReadyToServe()) {
            throw new IllegalStateException("Need to initialize first");
        }

        for (ActivityEntry dac : sActivityClasses) {
            if (dac.deviceType == deviceType && dac.klackView.ordinal() == klackViewOrdinal) {
                return dac.activityClass.asSubclass(Activity.class);
            }
        }

        return null;
    }
}
