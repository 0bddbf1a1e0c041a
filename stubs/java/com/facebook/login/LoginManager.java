// Stand-in for the Facebook SDK, which Maven Central does not serve: only the members this app calls.
package com.facebook.login;

public final class LoginManager {

	private static final LoginManager sInstance = new LoginManager();

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return sInstance;
	}

	/**
	 * Empty here; the SDK's logOut clears the current login.
	 */
	public void logOut() {
	}
}
