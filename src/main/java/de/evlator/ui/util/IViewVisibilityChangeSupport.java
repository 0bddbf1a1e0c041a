/*
 * Lets a view take one listener that it calls with itself and its new visibility.
 */
package de.evlator.ui.util;

import android.view.View;

/**
 * A view that reports changes of its visibility to a listener.
 */
public interface IViewVisibilityChangeSupport {

	void setOnVisibilityChangedListener(OnVisibilityChangedListener listener);

	interface OnVisibilityChangedListener {

		void onVisibilityChanged(View view, int visibility);

	}

}
