// Stand-in for Google Mobile Ads (play-services-ads), which Maven Central does not serve: only the members this app calls.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	public static final AdSize INVALID = new AdSize(0, 0);

	private final int mWidth;
	private final int mHeight;

	public AdSize(final int width, final int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public boolean isFluid() {
		return mWidth == -3 && mHeight == -4;
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof AdSize && ((AdSize) other).mWidth == mWidth && ((AdSize) other).mHeight == mHeight;
	}

	@Override
	public int hashCode() {
		return mWidth * 31 + mHeight;
	}

	@Override
	public String toString() {
		return mWidth + "x" + mHeight;
	}
}
