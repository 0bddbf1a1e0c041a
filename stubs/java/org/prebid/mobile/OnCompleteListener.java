// Stand-in for Prebid Mobile SDK, which Maven Central does not serve: only the members this app calls.
package org.prebid.mobile;

public interface OnCompleteListener {

	void onComplete(ResultCode resultCode);
}
