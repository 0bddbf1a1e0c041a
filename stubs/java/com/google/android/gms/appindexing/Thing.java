// Stand-in for Firebase App Indexing (play-services-appindexing), which Maven Central does not serve: only the members this app calls.
package com.google.android.gms.appindexing;

import android.net.Uri;

/** The indexed content: a name and the app URL that opens it. */
public final class Thing {

	private final String name;
	private final Uri url;

	private Thing(final String pName, final Uri pUrl) {
		name = pName;
		url = pUrl;
	}

	public static final class Builder {

		private String aName;
		private Uri aUrl;

		public Builder setName(final String pName) {
			aName = pName;
			return this;
		}

		public Builder setUrl(final Uri pUrl) {
			aUrl = pUrl;
			return this;
		}

		public Thing build() {
			return new Thing(aName, aUrl);
		}
	}
}
