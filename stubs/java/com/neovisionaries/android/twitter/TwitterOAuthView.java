// Stand-in for the TwitterOAuthView library, which has no Maven coordinates: only the members this app calls. Twitter can't be reached here: start() reports a failed request token.
package com.neovisionaries.android.twitter;

import android.content.Context;
import android.webkit.WebView;

import twitter4j.auth.AccessToken;

public class TwitterOAuthView extends WebView {

	public enum Result {
		SUCCESS, CANCELLATION, REQUEST_TOKEN_ERROR, AUTHORIZATION_ERROR, ACCESS_TOKEN_ERROR
	}

	public interface Listener {

		void onSuccess(TwitterOAuthView view, AccessToken accessToken);

		void onFailure(TwitterOAuthView view, Result result);
	}

	public TwitterOAuthView(final Context context) {
		super(context);
	}

	public void start(final String consumerKey, final String consumerSecret, final String callbackUrl, final boolean dummyCallbackUrl, final Listener listener) {
		post(() -> listener.onFailure(this, Result.REQUEST_TOKEN_ERROR));
	}
}
