// Stand-in for the Facebook SDK, which Maven Central does not serve: only the members this app calls.
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
