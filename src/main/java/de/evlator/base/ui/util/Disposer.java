/*
 * Walks a view tree depth first, either to release it (dispose) or to clear its content (empty).
 * Any view that implements Disposable handles itself instead of being walked.
 */
package de.evlator.base.ui.util;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class Disposer {
	private Disposer() {
	}

    /**
     * The This variants skip the Disposable check, so a Disposable view can call them from its own
     * dispose or empty without recursing into itself.
     */
    public static void disposeDeepThis(final View view) {
        // WebView is checked before ViewGroup because WebView is itself a ViewGroup. Its children
        // are released before destroy is called.
        if (view instanceof WebView) {
            disposeChildren((ViewGroup)view);
            ((WebView)view).destroy();
        } else if (view instanceof ViewGroup) {
            disposeChildren((ViewGroup)view);
        }
    }

    public static void disposeDeep(final View view) {
        if (view instanceof Disposable) {
            ((Disposable) view).dispose();
        } else {
            disposeDeepThis(view);
        }
    }

    public static void disposeChildren(final ViewGroup view) {
        final int childs = view.getChildCount();
        for (int i = 0; i < childs; i++) {
            disposeDeep(view.getChildAt(i));
        }
        // Children are detached only after each one has been disposed. emptyChildren, by contrast,
        // leaves them attached.
        view.removeAllViews();
    }

    public static void emptyDeepThis(final View view) {
        if (view instanceof WebView) {
            ((WebView)view).loadData("", null, null);
        } else if (view instanceof ViewGroup) {
            emptyChildren((ViewGroup)view);
        }
    }

    public static void emptyDeep(final View view) {
        if (view instanceof Disposable) {
            ((Disposable) view).empty();
        } else {
            emptyDeepThis(view);
        }
    }

    public static void emptyChildren(final ViewGroup view) {
        final int childs = view.getChildCount();
        for (int i = 0; i < childs; i++) {
            emptyDeep(view.getChildAt(i));
        }
    }

}
