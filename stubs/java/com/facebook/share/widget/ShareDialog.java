// Stand-in for the Facebook SDK, which Maven Central does not serve: only the members this app calls. Facebook can't be reached here: showing reports an error to the callback.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

	private FacebookCallback<Sharer.Result> mCallback;

	public ShareDialog(final Activity activity) {
	}

	public void registerCallback(final CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		mCallback = callback;
	}

	public void show(final ShareLinkContent content) {
		// Without a registered callback, show does nothing here; the SDK's dialog opens
		// regardless.
		if (mCallback != null) {
			mCallback.onError(new FacebookException("Facebook is not available"));
		}
	}
}
