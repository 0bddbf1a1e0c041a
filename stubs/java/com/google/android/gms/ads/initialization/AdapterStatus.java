// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {

	String getDescription();

	int getLatency();
}
