package de.evlator.graphics;

import android.graphics.drawable.Drawable;

/**
 * A Drawable whose content may not be in memory yet. Views call prepare() before drawing and
 * draw only when canDraw() is true; isOpaqueAt() answers hit tests in bounds coordinates.
 */
public abstract class PrepareableDrawable extends Drawable {

	/**
	 * Makes the content available, loading it now or queueing the load.
	 * 
	 * @return true when the content is available, false while it is loading or broken
	 */
	public abstract boolean prepare();

	/**
	 * @return true when draw() paints the content
	 */
	public abstract boolean canDraw();

	/**
	 * @return true when the pixel at the given point in bounds coordinates is opaque
	 */
	public abstract boolean isOpaqueAt(float pX, float pY);
}
