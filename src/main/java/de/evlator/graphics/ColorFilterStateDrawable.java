/*
 * Keeps parallel lists of state sets and colour filters. On each state change it applies the
 * filter at the first matching index, or clears the filter when none matches. Because the lists
 * are checked in order and an empty set matches any state, an empty set added last acts as the
 * fallback.
 */
package de.evlator.graphics;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.util.StateSet;

import java.util.ArrayList;

/**
 * Wraps a drawable and gives it the colour filter of the first added state set that matches the
 * current state; an empty state set matches every state.
 */
public class ColorFilterStateDrawable extends DrawableWrapper {

	/**
	 * Index i here pairs with index i of aColorFilters; addColorFilter appends to both together.
	 */
	private final ArrayList<int[]> aStateSets = new ArrayList<int[]>();

	private final ArrayList<ColorFilter> aColorFilters = new ArrayList<ColorFilter>();

	public ColorFilterStateDrawable(final Drawable pDrawable) {
		super(pDrawable);
	}

	/**
	 * Adds a filter for a state set. Sets added earlier win over later ones.
	 */
	public void addColorFilter(final int[] pStateSet, final ColorFilter pColorFilter) {
		aStateSets.add(pStateSet);
		aColorFilters.add(pColorFilter);
		// The state is evaluated again at once, so a filter added for the current state shows
		// without waiting for the next state change.
		onStateChange(getState());
	}

	/**
	 * @return the wrapped drawable, the one that is shown
	 */
	@Override
	public Drawable getCurrent() {
		return getDrawable();
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(final int[] pState) {
		final boolean lChanged = super.onStateChange(pState);
		for (int i = 0; i < aStateSets.size(); i++) {
			if (StateSet.stateSetMatches(aStateSets.get(i), pState)) {
				setColorFilter(aColorFilters.get(i));
				// A match reports a change even when the same filter was already set, so a redraw
				// follows.
				return true;
			}
		}
		// With no match any filter is cleared, so a filter from an earlier state never stays on.
		setColorFilter(null);
		return lChanged;
	}
}
