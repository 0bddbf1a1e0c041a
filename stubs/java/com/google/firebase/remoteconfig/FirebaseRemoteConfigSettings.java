// Stand-in for Firebase Remote Config, which Maven Central does not serve: only the members this app calls.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {

	private final long mMinimumFetchIntervalInSeconds;

	private FirebaseRemoteConfigSettings(final long minimumFetchIntervalInSeconds) {
		mMinimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
	}

	public long getMinimumFetchIntervalInSeconds() {
		return mMinimumFetchIntervalInSeconds;
	}

	public static final class Builder {

		private long mMinimumFetchIntervalInSeconds = 43200;

		public Builder setMinimumFetchIntervalInSeconds(final long seconds) {
			mMinimumFetchIntervalInSeconds = seconds;
			return this;
		}

		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings(mMinimumFetchIntervalInSeconds);
		}
	}
}
