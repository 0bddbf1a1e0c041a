// Stand-in for the Matomo Android SDK, which Maven Central does not serve: only the members this app calls.
package org.matomo.sdk.dispatcher;

import org.json.JSONObject;

public final class Packet {

	private final String mTargetURL;
	private final JSONObject mPostData;

	public Packet(final String targetURL, final JSONObject postData) {
		mTargetURL = targetURL;
		mPostData = postData;
	}

	public String getTargetURL() {
		return mTargetURL;
	}

	public JSONObject getPostData() {
		return mPostData;
	}
}
