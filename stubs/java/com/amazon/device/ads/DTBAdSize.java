// Stand-in for Amazon Publisher Services (APS) SDK, which Maven Central does not serve: only the members this app calls.
package com.amazon.device.ads;

public class DTBAdSize {

	public static class DTBInterstitialAdSize extends DTBAdSize {

		public DTBInterstitialAdSize(final String slotUUID) {
		}
	}
}
