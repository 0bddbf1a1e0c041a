/*
 * Sets up a platform web view for the app's pages and offers static helpers that find and drive
 * the web views in a view tree. Each constructor chains down to the three-argument one. That
 * constructor turns JavaScript on and installs the shared GenericWebViewClient. When the client
 * has a PIT callback, it also appends the app version to the user agent. onSizeChanged passes
 * every size change to the same callback. Most statics delegate to
 * de.evlator.base.ui.widget.WebView, but the pAll variants loop over every platform web view that
 * its getWebViews returns, not only instances of this class.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;

import de.evlator.ui.util.ViewUtil;

import java.util.Collection;

/**
 * The web view of the app's pages: JavaScript on, the generic client with its pit:// calls, the
 * app version in the user agent, and size changes told to the page unless the PIT resize event is
 * turned off (as in the in-app browser). The statics work on the web views inside a view tree,
 * like those of de.evlator.base.ui.widget.WebView (which they use); getWebViews lists the web views
 * of this class, which is why this class can't extend that one (its getWebViews lists all).
 */
public class WebView extends android.webkit.WebView {

	private boolean aPITOnResizeEventEnabled = true;

	public WebView(final Context pContext) {
		this(pContext, null);
	}

	public WebView(final Context pContext, final AttributeSet pAttrs) {
		// Passing android.R.attr.webViewStyle as the default style attribute keeps the platform's
		// web view styling when no style comes from XML.
		this(pContext, pAttrs, android.R.attr.webViewStyle);
	}

	public WebView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		final WebSettings settings = getSettings();
		// getSettings is checked for null, so each settings step is skipped rather than failing
		// when no settings object comes back.
		if (settings != null) {
			settings.setJavaScriptEnabled(true);
			settings.setUseWideViewPort(false);
			settings.setNeedInitialFocus(false);
		}
		setWebViewClient(GenericWebViewClient.getInstance());
		final GenericWebViewClient.AbstractPITCallback callback = GenericWebViewClient.getInstance().getPITCallback();
		if (callback != null && settings != null) {
			// The version is read once, at construction; e.g. with app version "2.1" the agent
			// ends in " PIT/2.1".
			settings.setUserAgentString(settings.getUserAgentString() + " PIT/" + callback.getAppVersion(pContext));
		}
	}

	public boolean isPITOnResizeEventEnabled() {
		return aPITOnResizeEventEnabled;
	}

	public void setPITOnResizeEventEnabled(final boolean pEnabled) {
		aPITOnResizeEventEnabled = pEnabled;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The callback is looked up on every change rather than kept from construction, so a
		// callback set on the client later is also reached.
		final GenericWebViewClient.AbstractPITCallback callback = GenericWebViewClient.getInstance().getPITCallback();
		if (callback != null) {
			callback.onSizeChanged(getContext(), this, w, h, oldw, oldh);
		}
	}

	/** The app's web views in the tree of the view. */
	public static Collection<WebView> getWebViews(final View pView) {
		return ViewUtil.findViewsByClass(pView, WebView.class);
	}

	/** Loads the URL into the first web view of the tree. */
	public static void loadUrl(final View pView, final String pUrl) {
		de.evlator.base.ui.widget.WebView.loadUrl(pView, pUrl);
	}

	/** Stops the first web view of the tree; true when it was loading. */
	public static boolean stopLoading(final View pView) {
		return de.evlator.base.ui.widget.WebView.stopLoading(pView);
	}

	/** Destroys the web views of the tree, taking attached ones out of their parent. */
	public static void destroy(final View pView) {
		de.evlator.base.ui.widget.WebView.destroy(pView);
	}

	/** Loads the URL into the first web view of the tree, or with pAll into every one. */
	public static void loadUrl(final View pView, final String pUrl, final boolean pAll) {
		if (pAll) {
			// Every platform web view in the tree gets the URL, including ones not of this class;
			// a tree without web views loads nothing.
			for (final android.webkit.WebView webView : de.evlator.base.ui.widget.WebView.getWebViews(pView)) {
				webView.loadUrl(pUrl);
			}
		}
		else {
			loadUrl(pView, pUrl);
		}
	}

	/** Stops the first web view of the tree, or with pAll every one; true when one was loading. */
	public static boolean stopLoading(final View pView, final boolean pAll) {
		if (!pAll) {
			return stopLoading(pView);
		}
		boolean stopped = false;
		for (final android.webkit.WebView webView : de.evlator.base.ui.widget.WebView.getWebViews(pView)) {
			// A progress below 100 counts as still loading; only those views are stopped and make
			// the result true, so a tree whose pages have all loaded returns false.
			if (webView.getProgress() != 100) {
				webView.stopLoading();
				stopped = true;
			}
		}
		return stopped;
	}

	/** Clears the web views' cache (it is shared by all web views of the app). */
	public static void clearCache(final Context pContext) {
		// A new web view on the given context is created just to reach clearCache; true also
		// removes the cached files on disk.
		new android.webkit.WebView(pContext).clearCache(true);
	}
}
