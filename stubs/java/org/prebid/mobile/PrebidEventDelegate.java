// Stand-in for Prebid Mobile SDK, which Maven Central does not serve: only the members this app calls.
package org.prebid.mobile;

import org.json.JSONObject;

public interface PrebidEventDelegate {

	void onBidResponse(JSONObject request, JSONObject response);
}
