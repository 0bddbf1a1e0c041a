/*
 * Wraps InputMethodManager to show and hide the soft keyboard. Every method accepts a null view
 * and returns false when nothing was done. The recursive variant first finds the focused view
 * among several root views and then uses the single-view hide.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for a view.
 */
public final class SoftInputUtil {

	private SoftInputUtil() {
	}

	/**
	 * Focuses the view and asks for the soft keyboard on it.
	 */
	public static boolean showSoftKeyboard(final View view) {
		if (view == null) {
			return false;
		}
		// The input method shows the keyboard only for the view that has focus, so focus is
		// requested first.
		view.requestFocus();
		final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm != null && imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Hides the soft keyboard that the view's window shows, and takes the focus from the view.
	 */
	public static boolean hideSoftKeyboard(final View view) {
		if (view == null) {
			return false;
		}
		final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding goes through the view's window token, so any view of the window can close a
		// keyboard that another view opened.
		final boolean hidden = imm != null && imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		// Focus is cleared even when hiding returned false.
		view.clearFocus();
		return hidden;
	}

	/**
	 * Hides the soft keyboard for the focused view within the given views and their children, if
	 * one of them holds the focus.
	 */
	public static boolean hideSoftKeyboardRecursive(final View... views) {
		if (views != null) {
			for (final View view : views) {
				// For a ViewGroup, findFocus searches the group and its descendants; a plain view
				// counts only when it has the focus itself. Null entries are skipped, and the loop
				// stops at the first root that holds the focus.
				final View focused = view instanceof ViewGroup ? view.findFocus() : (view != null && view.isFocused() ? view : null);
				if (focused != null) {
					return hideSoftKeyboard(focused);
				}
			}
		}
		return false;
	}

}
