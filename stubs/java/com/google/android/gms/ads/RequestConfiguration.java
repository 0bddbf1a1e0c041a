// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls.
package com.google.android.gms.ads;

public final class RequestConfiguration {

	public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
	public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
	public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
	public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1;
	public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0;
	public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;
	public static final String MAX_AD_CONTENT_RATING_UNSPECIFIED = "";
	public static final String MAX_AD_CONTENT_RATING_G = "G";
	public static final String MAX_AD_CONTENT_RATING_PG = "PG";
	public static final String MAX_AD_CONTENT_RATING_T = "T";
	public static final String MAX_AD_CONTENT_RATING_MA = "MA";

	/**
	 * Fixed at unspecified here; the SDK's getters return what the app's builder set.
	 */
	public int getTagForChildDirectedTreatment() {
		return TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
	}

	public int getTagForUnderAgeOfConsent() {
		return TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED;
	}

	public String getMaxAdContentRating() {
		return MAX_AD_CONTENT_RATING_UNSPECIFIED;
	}
}
