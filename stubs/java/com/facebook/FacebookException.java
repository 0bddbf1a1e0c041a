// Stand-in for the Facebook SDK, which Maven Central does not serve: only the members this app calls.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(final String message) {
		super(message);
	}
}
