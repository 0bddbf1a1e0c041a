/*
 * Fits or covers a wrapped drawable inside an inset area while keeping its aspect ratio.
 * onBoundsChange works out the area and gives the wrapped drawable its scaled, centred bounds.
 * draw clips to the same area, which only cuts anything with overscan, where those bounds can be
 * larger than the area.
 */
package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Wraps a drawable and scales it, keeping its aspect ratio, into its bounds less an inset on each
 * side, centred: fitting inside, or with overscan covering that area and clipped to it.
 */
public class ScaleFitDrawable extends DrawableWrapper {

	private final boolean aOverscan;

	private final int aInset;

	/**
	 * Set by each bounds change and read by draw as the clip.
	 */
	private final Rect aArea = new Rect();

	public ScaleFitDrawable(final Drawable pDrawable, final boolean pOverscan, final int pInset) {
		super(pDrawable);
		aOverscan = pOverscan;
		aInset = pInset;
	}

	@Override
	protected void onBoundsChange(final Rect pBounds) {
		final Drawable lDrawable = getDrawable();
		aArea.set(pBounds);
		aArea.inset(aInset, aInset);
		final int lWidth = lDrawable.getIntrinsicWidth();
		final int lHeight = lDrawable.getIntrinsicHeight();
		// Without an intrinsic size, or when the inset leaves no area, the wrapped drawable simply
		// fills the area.
		if (lWidth <= 0 || lHeight <= 0 || aArea.isEmpty()) {
			lDrawable.setBounds(aArea);
			return;
		}
		final float lScaleX = (float) aArea.width() / lWidth;
		final float lScaleY = (float) aArea.height() / lHeight;
		// E.g. a 200 by 100 drawable in a 100 by 100 area gives scales 0.5 and 1. Fitting takes
		// 0.5 (100 by 50); overscan takes 1 (200 by 100, clipped to the area).
		final float lScale = aOverscan ? Math.max(lScaleX, lScaleY) : Math.min(lScaleX, lScaleY);
		final int lScaledWidth = Math.round(lWidth * lScale);
		final int lScaledHeight = Math.round(lHeight * lScale);
		// Halving with integers can put an odd-sized result one pixel off the exact centre.
		final int lLeft = aArea.centerX() - lScaledWidth / 2;
		final int lTop = aArea.centerY() - lScaledHeight / 2;
		lDrawable.setBounds(lLeft, lTop, lLeft + lScaledWidth, lTop + lScaledHeight);
	}

	@Override
	public void draw(final Canvas pCanvas) {
		final int lCount = pCanvas.save();
		pCanvas.clipRect(aArea);
		super.draw(pCanvas);
		pCanvas.restoreToCount(lCount);
	}
}
