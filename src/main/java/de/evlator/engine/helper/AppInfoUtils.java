/*
 * Reads the app's own package info to find when the app was first installed.
 */
package de.evlator.engine.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import de.evlator.engine.util.Log;

public final class AppInfoUtils {

	private AppInfoUtils() {
	}

	/**
	 * @return the time in ms when the app was first installed, or 0 when it is unknown
	 */
	public static long getAppicationInstallationDate(final Context pContext) {
		try {
			return pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).firstInstallTime;
		}
		catch (final PackageManager.NameNotFoundException e) {
			// A missing package is logged and reported as 0, so callers must treat 0 as unknown.
			Log.e(AppInfoUtils.class, e);
			return 0;
		}
	}
}
