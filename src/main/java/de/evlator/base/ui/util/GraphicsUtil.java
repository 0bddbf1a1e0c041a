/*
 * Static helpers that fit a width and height onto a base size, measure the distance between two
 * points, and convert density-independent pixels to pixels using the display density.
 */
package de.evlator.base.ui.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class GraphicsUtil {
	private GraphicsUtil() {
	}

	// pixel math
	public static float measureScale(final int width, final int height, final int baseWidth, final int baseHeight) {
		return measureScale((float) width, (float) height, (float) baseWidth, (float) baseHeight);
	}

	/**
	 * Clamped so the result is never below 1. measureScaleDown clamps it to at most 1.
	 */
	public static float measureScaleUp(final int width, final int height, final int baseWidth, final int baseHeight) {
		return Math.max(1, measureScale((float) width, (float) height, (float) baseWidth, (float) baseHeight));
	}

	public static float measureScaleDown(final int width, final int height, final int baseWidth, final int baseHeight) {
		return Math.min(1, measureScale((float) width, (float) height, (float) baseWidth, (float) baseHeight));
	}

	public static float measureScaleOverscan(final int width, final int height, final int baseWidth, final int baseHeight) {
		return measureScaleOverscan((float) width, (float) height, (float) baseWidth, (float) baseHeight);
	}

	public static float spacing(final float x0, final float y0, final float x1, final float y1) {
		final float dx = x0 - x1;
		final float dy = y0 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public static double spacing(final double x0, final double y0, final double x1, final double y1) {
		final double dx = x0 - x1;
		final double dy = y0 - y1;
		return Math.sqrt(dx * dx + dy * dy);
	}

	public static int dpToPx(int dp, Context context) {
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return dpToPx(dp, displayMetrics);
	}

	public static int dpToPx(int dp, DisplayMetrics displayMetrics) {
		// With density 1.5, 3 dp gives 4.5, which Math.round turns into 5.
		return Math.round(dp * displayMetrics.density);
	}

	public static int dpToPx(float dp, Context context) {
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return dpToPx(dp, displayMetrics);
	}

	public static int dpToPx(float dp, DisplayMetrics displayMetrics) {
		return Math.round(dp * displayMetrics.density);
	}

	/**
	 * Returns the smaller of width/baseWidth and height/baseHeight, so the base fits inside the
	 * area. For 1000x500 over 200x200 the scale is 5 and the scaled height is 100; since 100 is
	 * below 200, the result is 500/200 = 2.5.
	 */
	public static float measureScale(final float width, final float height, final float baseWidth, final float baseHeight) {
		final float scale = width / baseWidth;
		final float scaledHeight = height / scale;
		return scaledHeight < baseHeight ? height / baseHeight : scale;
	}

	/**
	 * Returns the larger of the two ratios, so the base covers the whole area. For 500x1000 over
	 * 200x200 the scale is 2.5 and the scaled height is 400; since 400 exceeds 200, the result is
	 * 1000/200 = 5.
	 */
	public static float measureScaleOverscan(final float width, final float height, final float baseWidth, final float baseHeight) {
		final float scale = width / baseWidth;
		final float scaledHeight = height / scale;
		return scaledHeight > baseHeight ? height / baseHeight : scale;
	}
}
