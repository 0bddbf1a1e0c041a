/*
 * Draws a view once into an ARGB bitmap and wraps that bitmap in a drawable that stretches it over
 * its bounds with a partly transparent paint. The drawable is stateful, so setting a state set on
 * it picks one of two alpha values: the higher one when the set holds the enabled state, the lower
 * one otherwise. Drag code can therefore dim the image just by changing its state.
 */
package de.evlator.ui.dnd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.StateSet;
import android.view.View;

/**
 * Builds the image that follows the pointer during a drag: a picture of the view, see-through,
 * and fainter while its state is not enabled (where a drop is refused).
 */
public final class DragDrawableBuilder {

	/**
	 * Alpha on the 0 to 255 scale: 0xC0 is 192 (about three quarters opaque) and 0x50 is 80 (about
	 * a third).
	 */
	static final int ALPHA_ENABLED = 0xC0;
	static final int ALPHA_DISABLED = 0x50;

	private DragDrawableBuilder() {
	}

	public static Drawable build(final View view) {
		// Bitmap.createBitmap rejects a width or height of 0, which a view has before it is laid
		// out, so both are at least 1.
		final int width = Math.max(1, view.getWidth());
		final int height = Math.max(1, view.getHeight());
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		// view.draw paints in scrolled coordinates, so shifting by the scroll offset puts the
		// visible part at the bitmap's origin.
		canvas.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(canvas);
		return new DragDrawable(bitmap);
	}

	private static final class DragDrawable extends Drawable {

		private final Bitmap bitmap;
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		DragDrawable(final Bitmap bitmap) {
			this.bitmap = bitmap;
			paint.setAlpha(ALPHA_ENABLED);
		}

		@Override
		public void draw(final Canvas canvas) {
			final Rect bounds = getBounds();
			canvas.drawBitmap(bitmap, null, bounds, paint);
		}

		/**
		 * Without true here, the framework does not pass state changes on, and onStateChange is
		 * never called.
		 */
		@Override
		public boolean isStateful() {
			return true;
		}

		@Override
		protected boolean onStateChange(final int[] state) {
			// The chosen alpha depends only on whether the new state set holds state_enabled; an
			// empty set gives the disabled alpha. Returning true only on a real change means the
			// image is redrawn only when it looks different.
			final int alpha = StateSet.stateSetMatches(new int[] { android.R.attr.state_enabled }, state) ? ALPHA_ENABLED : ALPHA_DISABLED;
			if (alpha != paint.getAlpha()) {
				paint.setAlpha(alpha);
				return true;
			}
			return false;
		}

		@Override
		public int getIntrinsicWidth() {
			return bitmap.getWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			return bitmap.getHeight();
		}

		@Override
		public void setAlpha(final int alpha) {
			paint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(final ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

	}

}
