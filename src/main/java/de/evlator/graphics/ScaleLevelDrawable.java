/*
 * Picks one of several drawables by the level and draws only that one. Bounds, alpha and colour
 * filter go to all of them, so a change of level needs no new set-up. The intrinsic size is that
 * of the last drawable. With no drawables, getCurrent returns this drawable itself, and draw and
 * getOpacity treat that as nothing to paint.
 */
package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Holds the same image at several resolutions, lowest first. The level (0..10000) selects the
 * drawable drawn into the bounds: level 0 the first, 10000 the last.
 */
public class ScaleLevelDrawable extends Drawable {

	private final Drawable[] aDrawables;

	public ScaleLevelDrawable(final Drawable... pDrawables) {
		aDrawables = pDrawables;
	}

	/**
	 * @return the drawables, lowest resolution first
	 */
	public Drawable[] getDrawables() {
		return aDrawables;
	}

	@Override
	public Drawable getCurrent() {
		// Integer division maps the level to an index; e.g. with 3 drawables, level 4999 gives 0,
		// levels 5000 to 9999 give 1, and only 10000 gives 2.
		return aDrawables.length == 0 ? this : aDrawables[getLevel() * (aDrawables.length - 1) / 10000];
	}

	@Override
	protected boolean onLevelChange(final int pLevel) {
		invalidateSelf();
		// Always true, even when the chosen index stays the same.
		return true;
	}

	@Override
	protected void onBoundsChange(final Rect pBounds) {
		for (Drawable lDrawable : aDrawables) {
			// Every drawable gets the bounds now, so whichever one the level later selects is
			// already laid out.
			lDrawable.setBounds(pBounds);
		}
	}

	@Override
	public void draw(final Canvas pCanvas) {
		final Drawable lDrawable = getCurrent();
		if (lDrawable != this) {
			lDrawable.draw(pCanvas);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return aDrawables.length == 0 ? -1 : aDrawables[aDrawables.length - 1].getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return aDrawables.length == 0 ? -1 : aDrawables[aDrawables.length - 1].getIntrinsicHeight();
	}

	@Override
	public void setAlpha(final int pAlpha) {
		for (Drawable lDrawable : aDrawables) {
			lDrawable.setAlpha(pAlpha);
		}
	}

	@Override
	public void setColorFilter(final ColorFilter pColorFilter) {
		for (Drawable lDrawable : aDrawables) {
			lDrawable.setColorFilter(pColorFilter);
		}
	}

	@Override
	public int getOpacity() {
		final Drawable lDrawable = getCurrent();
		// With no drawables there is nothing to paint, so the result is fully transparent.
		return lDrawable != this ? lDrawable.getOpacity() : PixelFormat.TRANSPARENT;
	}
}
