/*
 * Fades the scrolling text out and back in on click. dispatchOnClick starts a 250 ms alpha
 * animation, and dispatchDraw reads its value each frame, drawing through an alpha layer while
 * partly transparent. Hidden text cannot scroll.
 */
package de.evlator.engine.internal;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Rect;

class InternalScrollTextView extends InternalScrollView {

	private int aAlpha = 255;
	private boolean aHidden;
	private ValueAnimator aAnimator;
	private Rect aRect = new Rect();

	InternalScrollTextView(final AbstractEngineView pView) {
		super(pView);
	}

	@Override
	protected void dispatchDraw(final Canvas pCanvas) {
		final ValueAnimator lAnimator = aAnimator;
		if (lAnimator != null) {
			// A finished animator is dropped, but its end value is still read below, so 0 or 255
			// stays in aAlpha. A running one invalidates to get the next frame.
			if (!lAnimator.isRunning()) {
				aAnimator = null;
			} else {
				invalidate();
			}
			aAlpha = (Integer)lAnimator.getAnimatedValue();
		}

		// At alpha 0 nothing is drawn. From 1 to 254, the children are drawn into a clip-sized
		// layer that is composited at that alpha on restore.
		if (aAlpha < 255) {
			if (aAlpha > 0) {
				final int lLayer;
				pCanvas.getClipBounds(aRect);
				// 4 = HAS_ALPHA_LAYER_SAVE_FLAG
				lLayer = pCanvas.saveLayerAlpha(aRect.left, aRect.top, aRect.right, aRect.bottom, aAlpha, 4);

				super.dispatchDraw(pCanvas);

				pCanvas.restoreToCount(lLayer);
			}
		} else {
			super.dispatchDraw(pCanvas);
		}
	}

	@Override
	boolean dispatchOnClick(final float pX, final float pY) {
		// When the text is shown, only a click inside the text area hides it, and other clicks are
		// not consumed. When hidden, any click shows it again.
		if (!aHidden) {
			if (isInScrollTextRect(pX, pY)) {
				final ValueAnimator lAnimator = ValueAnimator.ofInt(255, 0);
				lAnimator.setDuration(250);
				lAnimator.start();

				aAnimator = lAnimator;
				aHidden = true;
			} else {
				return false;
			}
		} else {
			final ValueAnimator lAnimator = ValueAnimator.ofInt(0, 255);
			lAnimator.setDuration(250);
			lAnimator.start();

			aAnimator = lAnimator;
			aHidden = false;
		}
		invalidate();
		return true;
	}

	private boolean isInScrollTextRect(final float pX, final float pY) {
		// The left and top edges are inclusive and the far edges exclusive; the far edges are the
		// scroll ranges minus the right and bottom insets.
		return pX >= getContentInsetLeft() && computeHorizontalScrollRange() - getContentInsetRight() > pX &&
					   pY >= getContentInsetTop() && computeVerticalScrollRange() - getContentInsetBottom() > pY;
	}

	@Override
	public boolean canScrollAt(final float x, final float y) {
		return !aHidden && super.canScrollAt(x, y) && isInScrollTextRect(x, y);
	}
}
