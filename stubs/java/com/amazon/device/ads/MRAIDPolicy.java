// Stand-in for Amazon Publisher Services (APS) SDK, which Maven Central does not serve: only the members this app calls.
package com.amazon.device.ads;

public enum MRAIDPolicy {
	CUSTOM
}
