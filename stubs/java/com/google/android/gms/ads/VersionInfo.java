// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls.
package com.google.android.gms.ads;

public final class VersionInfo {

	private final int mMajor;
	private final int mMinor;
	private final int mMicro;

	public VersionInfo(final int major, final int minor, final int micro) {
		mMajor = major;
		mMinor = minor;
		mMicro = micro;
	}

	@Override
	public String toString() {
		return mMajor + "." + mMinor + "." + mMicro;
	}
}
