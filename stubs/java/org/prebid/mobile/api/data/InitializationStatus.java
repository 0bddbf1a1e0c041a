// Stand-in for Prebid Mobile SDK, which Maven Central does not serve: only the members this app calls.
package org.prebid.mobile.api.data;

public enum InitializationStatus {
	SUCCEEDED, SERVER_STATUS_WARNING, FAILED
}
