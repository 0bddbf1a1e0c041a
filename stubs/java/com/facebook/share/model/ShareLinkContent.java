// Stand-in for the Facebook SDK, which Maven Central does not serve: only the members this app calls.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {

	private final Uri mContentUrl;

	private ShareLinkContent(final Uri contentUrl) {
		mContentUrl = contentUrl;
	}

	public Uri getContentUrl() {
		return mContentUrl;
	}

	public static final class Builder {

		private Uri mContentUrl;

		public Builder setContentUrl(final Uri contentUrl) {
			mContentUrl = contentUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(mContentUrl);
		}
	}
}
