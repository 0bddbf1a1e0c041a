// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls.
package com.google.android.gms.ads;

public class AdError {

	private final int mCode;
	private final String mMessage;

	/**
	 * domain is dropped here; the SDK's AdError keeps it.
	 */
	public AdError(final int code, final String message, final String domain) {
		mCode = code;
		mMessage = message;
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
