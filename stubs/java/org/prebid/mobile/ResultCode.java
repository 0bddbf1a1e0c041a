// Stand-in for Prebid Mobile SDK, which Maven Central does not serve: only the members this app calls.
package org.prebid.mobile;

public enum ResultCode {
	SUCCESS, NO_BIDS, PREBID_SDK_NOT_INIT
}
