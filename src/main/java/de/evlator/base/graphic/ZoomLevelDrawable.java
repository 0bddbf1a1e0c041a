/*
 * All children get the same bounds, alpha and color filter, while draw paints only the child that
 * the current level picks. The array is kept as given; entries may be null, and they are skipped.
 */
package de.evlator.base.graphic;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Holds one drawable per zoom level and draws the one that the drawable's level selects; levels
 * past the last drawable draw the last one.
 */
public class ZoomLevelDrawable extends Drawable {
	private final Drawable[] drawables;

	public ZoomLevelDrawable(Drawable... drawables) {
		this.drawables = drawables;
	}

	public Drawable[] getDrawables() {
		return drawables;
	}

	private Drawable current() {
		// Level 0 picks the first drawable. With three drawables, level 1 picks the second and
		// level 7 the last. An empty array gives null, and nothing is drawn.
		return drawables.length == 0 ? null : drawables[Math.min(getLevel(), drawables.length - 1)];
	}

	@Override
	protected boolean onLevelChange(int level) {
		// Returning true tells setLevel's caller that the appearance changed, so the view redraws
		// with the newly picked child.
		return true;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// Every child gets the same bounds, so switching level needs no new layout.
		for (Drawable d : drawables) {
			if (d != null) {
				d.setBounds(bounds);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		final Drawable d = current();
		if (d != null) {
			d.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// Applied to every child, not only the current one, so a child picked later looks the
		// same.
		for (Drawable d : drawables) {
			if (d != null) {
				d.setAlpha(alpha);
			}
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		for (Drawable d : drawables) {
			if (d != null) {
				d.setColorFilter(colorFilter);
			}
		}
	}

	@Override
	public int getOpacity() {
		// Translucent, since the children's own opacity is not checked.
		return PixelFormat.TRANSLUCENT;
	}

}
