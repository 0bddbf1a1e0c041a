// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

	/** The error of every load here. */
	static final LoadAdError NO_FILL = new LoadAdError(3, "No fill.", "com.google.android.gms.ads");

	public LoadAdError(final int code, final String message, final String domain) {
		super(code, message, domain);
	}
}
