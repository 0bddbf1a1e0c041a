/*
 * Adds stretch switches for width and height to the base max-size view interface.
 */
package de.evlator.ui.util;

/**
 * A view with a maximum size that may also stretch up to that size.
 */
public interface IViewMaxSize extends de.evlator.base.ui.widget.helper.IViewMaxSize {

	void setMaxWidthStretch(boolean stretch);

	void setMaxHeightStretch(boolean stretch);

}
