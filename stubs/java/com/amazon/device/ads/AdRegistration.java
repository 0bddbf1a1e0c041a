// Stand-in for Amazon Publisher Services (APS) SDK, which Maven Central does not serve: only the members this app calls.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {

	private AdRegistration() {
	}

	/**
	 * Sets nothing up and returns nothing here, unlike the SDK's initializer.
	 */
	public static void getInstance(final String appKey, final Context context) {
	}

	public static void setMRAIDSupportedVersions(final String[] versions) {
	}

	public static void setMRAIDPolicy(final MRAIDPolicy policy) {
	}

	public static void useGeoLocation(final boolean use) {
	}

	public static void enableLogging(final boolean enable) {
	}

	public static void enableTesting(final boolean enable) {
	}
}
