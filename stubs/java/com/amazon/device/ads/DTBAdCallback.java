// Stand-in for Amazon Publisher Services (APS) SDK, which Maven Central does not serve: only the members this app calls.
package com.amazon.device.ads;

public interface DTBAdCallback {

	void onFailure(AdError error);

	void onSuccess(DTBAdResponse response);
}
