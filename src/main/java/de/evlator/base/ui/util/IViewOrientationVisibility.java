package de.evlator.base.ui.util;

/**
 * The orientation mask takes precedence over the visibility set through View.setVisibility.
 */
public interface IViewOrientationVisibility {

	/**
	 * Returns the specified values for the view which are feasible by {@link Configuration#ORIENTATION}_* and may be
	 * combined by bitwise OR operator.
	 *
	 * @return the orientation visibility of this view.
	 * @see {@link #setOrientationVisibility(int)}
	 */
	int getOrientationVisibility();

	/**
	 * Sets the orientation visibility flags for this view, so that it will be only visible if the device orientation is
	 * the same as the specified orientation overriding the passed {@link View#setVisibility(int)}.
	 *
	 * @param orientation_visibility
	 *            flags which are feasible by {@link Configuration#ORIENTATION}_* that specifies the allowed orientation
	 *            mode and may be combined by bitwise OR operator.
	 */
	void setOrientationVisibility(final int orientation_visibility);
}
