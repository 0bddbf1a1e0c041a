/*
 * Builds the view for a page number, given a view to reuse.
 */
package de.evlator.base.ui.widget;

import android.view.ViewGroup;

public interface PageAdapter {

    android.view.View getPageView(final int pageNumber, final android.view.View recycle, final ViewGroup view);
}
