// Stand-in for the Facebook SDK, which Maven Central does not serve: only the members this app calls.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	final class Factory {

		private Factory() {
		}

		public static CallbackManager create() {
			// Never handles a result here, unlike the SDK's manager.
			return (requestCode, resultCode, data) -> false;
		}
	}
}
