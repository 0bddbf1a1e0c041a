// Stand-in for Prebid Mobile SDK, which Maven Central does not serve: only the members this app calls.
package org.prebid.mobile;

import org.prebid.mobile.api.data.InitializationStatus;

public interface SdkInitializationListener {

	void onInitializationComplete(InitializationStatus status);
}
