/*
 * Four setters, one for each screen size class and axis, through which a view takes its maximum
 * size limits.
 */
package de.evlator.ui.util;

/**
 * A view whose maximum size depends on the screen size class, set from the largestScreenWidth,
 * largestScreenHeight, smallestScreenWidth and smallestScreenHeight attributes.
 */
public interface IViewScreenSize {

	void setLargestMaxWidth(int width);

	void setLargestMaxHeight(int height);

	void setSmallestMaxWidth(int width);

	void setSmallestMaxHeight(int height);

}
