/*
 * Replaces the wrapped drawable's colour with an SRC_IN filter from the list on every state
 * change, so its shape is kept. The constructor runs the state logic once, so the tint holds
 * before any state is set. Callers get instances only through createFromColorStateList.
 */
package de.evlator.graphics;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Wraps a drawable and tints it with the colour that a ColorStateList gives for the current state.
 */
public class TintColorStateDrawable extends DrawableWrapper {

	private final ColorStateList aColorStateList;

	private TintColorStateDrawable(final ColorStateList pColorStateList, final Drawable pDrawable) {
		super(pDrawable);
		aColorStateList = pColorStateList;
		onStateChange(getState());
	}

	public static Drawable createFromColorStateList(final ColorStateList pColorStateList, final Drawable pDrawable) {
		return new TintColorStateDrawable(pColorStateList, pDrawable);
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(final int[] pState) {
		super.onStateChange(pState);
		// States the list does not cover get its default colour.
		setColorFilter(aColorStateList.getColorForState(pState, aColorStateList.getDefaultColor()), PorterDuff.Mode.SRC_IN);
		// Always true, since the colour can change even when the wrapper's own result is false.
		return true;
	}
}
