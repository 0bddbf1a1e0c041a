/*
 * Reports device conditions for the caller. getScreenState combines the lock screen and the power
 * manager into one of three DeviceScreenState codes. isSDKAlreadyInstalledOnDevice scans installed
 * packages for a content provider registered by another app. The two methods share no state: the
 * screen check turns every failure into ERROR, while the provider scan logs its failure and
 * rethrows it.
 */
package com.taboola.android.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.PowerManager;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Device-based-utilities class
 *
 */
public class TBLDeviceUtils {

    private static final String TAG = "DeviceUtils";

    /**
     * A locked keyguard counts as OFF even if the display is lit, so SCREEN_ON means the device is
     * both unlocked and interactive. A missing system service or any exception gives ERROR instead
     * of throwing.
     */
    public static int getScreenState(Context context) {
        try {
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (myKM == null) {
                return DeviceScreenState.ERROR;
            }

            if (myKM.inKeyguardRestrictedInputMode()) {
                //it is locked
                return DeviceScreenState.OFF;
            }

            PowerManager myPM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(myPM == null) {
                return DeviceScreenState.ERROR;
            }
            if (myPM.isInteractive()) {
                return DeviceScreenState.SCREEN_ON;
            }
            return DeviceScreenState.OFF;
        } catch (Exception e) {
            return DeviceScreenState.ERROR;
        }
    }

    /**
     * CLASS retention keeps these constants for lint checks on int parameters and return values
     * only; at runtime they are plain ints.
     */
    @IntDef({DeviceScreenState.ERROR, DeviceScreenState.OFF, DeviceScreenState.SCREEN_ON})
    @Retention(RetentionPolicy.CLASS)
    public @interface DeviceScreenState {
        int ERROR = -1;
        int OFF = 0;
        int SCREEN_ON = 1;
    }

    /**
     * Method will check if SDK is already installed on device.
     * This is done by searching for provider with different package name
     * @param ctx any valid context
     * @return true if SDK is already on device. False otherwise.
     * @throws Exception if the context is null or the lookup fails.
     */
    public static boolean isSDKAlreadyInstalledOnDevice(Context ctx) throws Exception {
        if (ctx == null) {
            throw new Exception("context is null");
        }
        try {
            // GET_PROVIDERS fills packageInfo.providers, which stays null for packages that
            // declare none, hence the null check below.
            List<PackageInfo> aPackages = ctx.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            for (PackageInfo packageInfo : aPackages) {
                ProviderInfo[] aProviders = packageInfo.providers;
                if (aProviders !=  null) {
                    for (ProviderInfo providerInfo : aProviders) {
                        // Matches an authority that contains the marker text but not this app's
                        // own package name, so the calling app's own provider never counts; for
                        // example the authority com.other.app.TBLContextProvider returns true when
                        // the package is com.my.app.
                        if (providerInfo.authority != null && providerInfo.authority.contains("TBLContextProvider") && !providerInfo.authority.contains(ctx.getPackageName())) {

                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            TBLLogger.d(TAG, e.getMessage());
            throw e;
        }

        return false;
    }
}
