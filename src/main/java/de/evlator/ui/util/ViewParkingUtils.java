/*
 * Records a view's parent, child index and LayoutParams in a ViewParkData, then removes the view.
 * restore later adds it back to that parent with the same params, at the same index as far as the
 * parent's current child count allows.
 */
package de.evlator.ui.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Takes a view out of its parent while it is not shown, so it does not draw or lay out, and puts
 * it back in the same place later.
 */
public final class ViewParkingUtils {

	private ViewParkingUtils() {
	}

	/**
	 * Removes the view from its parent; returns null for a view without a parent.
	 */
	public static ViewParkData parkView(final View view) {
		if (view == null) {
			return null;
		}
		final ViewParent parent = view.getParent();
		// A null parent or a parent that is not a ViewGroup both give null, and the view is left
		// where it is.
		if (!(parent instanceof ViewGroup)) {
			return null;
		}
		final ViewGroup group = (ViewGroup) parent;
		// The index must be read before removeView, because afterwards the view is no longer a
		// child and indexOfChild cannot find it.
		final ViewParkData data = new ViewParkData(view, group, group.indexOfChild(view), view.getLayoutParams());
		group.removeView(view);
		return data;
	}

	public static final class ViewParkData {

		private final View view;
		private final ViewGroup parent;
		private final int index;
		private final ViewGroup.LayoutParams layoutParams;

		private ViewParkData(final View view, final ViewGroup parent, final int index, final ViewGroup.LayoutParams layoutParams) {
			this.view = view;
			this.parent = parent;
			this.index = index;
			this.layoutParams = layoutParams;
		}

		/**
		 * Puts the view back at its old index (or at the end, when the parent has fewer children
		 * now); a view that was given another parent meanwhile stays there.
		 */
		public void restore() {
			if (view.getParent() == null) {
				// The index is clamped to the child count: a view parked at index 5 in a parent
				// that now has 3 children is added at index 3, the end.
				parent.addView(view, Math.min(index, parent.getChildCount()), layoutParams);
			}
		}

	}

}
