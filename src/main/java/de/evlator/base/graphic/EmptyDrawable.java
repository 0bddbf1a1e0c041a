/*
 * Reserves layout space: new EmptyDrawable(200, 300) makes an ImageView measure as it would for a
 * 200 by 300 image, while nothing is painted.
 */
package de.evlator.base.graphic;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws nothing but has the given intrinsic size, so it holds the place of an image not yet
 * loaded.
 */
public class EmptyDrawable extends Drawable {
	private final int width;
	private final int height;

	public EmptyDrawable(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void draw(Canvas canvas) {
	}

	/**
	 * Alpha and color filter are ignored, since nothing is drawn.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		// Transparent, so views do not treat it as covering what lies behind it.
		return PixelFormat.TRANSPARENT;
	}

}
