/*
 * Shows one preview image loaded from a file through the parent's BitmapCache, measured at the
 * image's intrinsic size. setPreview swaps or releases the cached drawable, and drawing clips the
 * canvas from an offset worked out from the view's top, bottom and pivot.
 */
package de.evlator.engine.internal;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.evlator.engine.graphics.BitmapCache;

import java.io.File;

class PreView extends View {

	// Attribute

	private Drawable							drawable;

	final AbstractEngineView aParent;

	// Konstruktor

	PreView(final AbstractEngineView parent) {
		super(parent.getContext());
		this.aParent = parent;
	}

	// Setter

	public void setPreview(final File path) {
		// A null path releases the held drawable; otherwise a different drawable from the cache
		// replaces the old one, which is detached and released first, then layout and redraw are
		// requested.
		final Drawable old = drawable, d;

		if (path == null) {
			if (drawable != null) {
				drawable.setCallback(null);
				BitmapCache.release(drawable);
				drawable = null;
			}

			d = null;
		} else {
			d = aParent.aBitmapCache.acquire(path, BitmapCache.FLAG_QUEUED_PREFETCH_SIZE);

			if (old != d) {
				if (drawable != null) {
					drawable.setCallback(null);
					BitmapCache.release(drawable);
				}

				drawable = d;

				if (d != null) {
					d.setCallback(this);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}

				requestLayout();
				invalidate();
			}
		}
	}

	// Laufzeit

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		if (drawable != null) {
			setMeasuredDimension(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		} else {
			setMeasuredDimension(0, 0);
		}
	}

	@Override
	protected boolean verifyDrawable(final Drawable who) {
		if (who == drawable) {
			return true;
		} else {
			return super.verifyDrawable(who);
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (drawable != null) {
			canvas.save();

			// Example: top 100, bottom 300, pivotY 100 gives d 200 and p -100, so the clip starts
			// 100 pixels above the view's own origin.
			final float d = (float) getBottom() - getPivotY(), p = -(((float) getTop() * (d / (float) getPivotY())) / 2f);

			canvas.clipRect(0, p, getWidth(), getHeight());
			drawable.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
	}

}
