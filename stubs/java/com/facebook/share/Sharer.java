// Stand-in for the Facebook SDK, which Maven Central does not serve: only the members this app calls.
package com.facebook.share;

public interface Sharer {

	final class Result {

		private Result() {
		}
	}
}
