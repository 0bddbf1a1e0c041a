package de.evlator.gong.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.evlator.engine.util.Log;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.util.Helper;

/**
 * The web view client of the app's pages. Links with the pit:// scheme are calls of the page to
 * the app and go to the PIT callback the app sets (see AbstractPITCallback.onPITUrl); page events
 * (loaded, scale, errors) are handed on to it as well. Links to another site open in the app's
 * browser (AbstractApplication.startInAppBrowser).
 */
public class GenericWebViewClient extends WebViewClient {

	public static final String PIT_SCHEME = "pit://";

	private static final GenericWebViewClient INSTANCE = new GenericWebViewClient();

	/**
	 * Shared by all web views that use the instance; while it is null, app calls and page events
	 * go nowhere.
	 */
	private AbstractPITCallback aPITCallback;

	public static GenericWebViewClient getInstance() {
		return INSTANCE;
	}

	public void setPITCallback(final AbstractPITCallback pCallback) {
		aPITCallback = pCallback;
	}

	public AbstractPITCallback getPITCallback() {
		return aPITCallback;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView pView, final String pUrl) {
		if (pUrl != null && pUrl.startsWith(PIT_SCHEME)) {
			final AbstractPITCallback callback = aPITCallback;
			if (callback != null) {
				callback.onPITUrl(pView.getContext(), pView, pUrl.substring(PIT_SCHEME.length()));
			}
			return true;
		}
		// a link of the app's page to another site opens in the app's browser (which loads it in place)
		final Uri page = pUrl != null && pUrl.startsWith("http") && pView.getUrl() != null ? Uri.parse(pView.getUrl()) : null;
		final Context context = pView.getContext();
		// Example: on a page of host a, a link to host b opens in the app's browser. A link to
		// host a, or any link inside the browser activity itself, falls through and loads here.
		if (page != null && !Helper.equalsIgnoreCase(page.getHost(), Uri.parse(pUrl).getHost()) && AbstractApplication.getInstance() != null
				&& !(context instanceof AbstractEPGActivity && ((AbstractEPGActivity) context).isBrowserActivity())) {
			AbstractApplication.getInstance().startInAppBrowser(pUrl);
			return true;
		}
		// False lets the web view load the link itself.
		return false;
	}

	@Override
	public void onPageStarted(final WebView pView, final String pUrl, final Bitmap pFavicon) {
		super.onPageStarted(pView, pUrl, pFavicon);
	}

	@Override
	public void onPageFinished(final WebView pView, final String pUrl) {
		super.onPageFinished(pView, pUrl);
		final AbstractPITCallback callback = aPITCallback;
		if (callback != null) {
			callback.onPageLoaded(pView.getContext(), pView);
		}
	}

	@Override
	public void onScaleChanged(final WebView pView, final float pOldScale, final float pNewScale) {
		super.onScaleChanged(pView, pOldScale, pNewScale);
		final AbstractPITCallback callback = aPITCallback;
		if (callback != null) {
			callback.onScaleChanged(pView.getContext(), pView, pOldScale, pNewScale);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onReceivedError(final WebView pView, final int pErrorCode, final String pDescription, final String pFailingUrl) {
		final AbstractPITCallback callback = aPITCallback;
		// A callback returning true has handled the error and the default handling is skipped;
		// without a callback the default always runs.
		if (callback == null || !callback.onReceivedError(pView.getContext(), pView, pErrorCode, pDescription, pFailingUrl)) {
			super.onReceivedError(pView, pErrorCode, pDescription, pFailingUrl);
		}
	}

	/**
	 * What the app does for its pages. The page calls the app with pit:// links:
	 * {@code details/<id>[/<start time>]}, {@code repetition/<id>}, {@code status/<text>},
	 * {@code view/<view name>}, {@code close} and
	 * {@code share?type=&service=&text=&url=&post=&short_url=&image=}.
	 */
	public static abstract class AbstractPITCallback {

		public abstract boolean onShowDetails(Context context, WebView webView, long detailsId);

		public abstract boolean onShowDetails(Context context, WebView webView, long detailsId, int startTime);

		public abstract boolean onShowRepetition(Context context, WebView webView, long detailsId);

		public abstract void onStatusText(Context context, WebView webView, String text);

		/** The app version the pages are told in the user agent. */
		public abstract String getAppVersion(Context context);

		public abstract boolean onShare(Context context, WebView webView, String type, String service, String text, String url, String post,
		        String short_url, String image);

		public abstract void onPageLoaded(Context context, WebView webView);

		public abstract void onScaleChanged(Context context, WebView webView, float oldScale, float newScale);

		public abstract void onSizeChanged(Context context, WebView webView, int w, int h, int oldw, int oldh);

		public abstract boolean onShowView(Context context, WebView webView, String view);

		public abstract boolean onReceivedError(Context context, WebView webView, int errorCode, String description, String failingUrl);

		public abstract boolean onClose(Context context, WebView webView);

		/**
		 * Runs a page's call, given as the part of the pit:// link after the scheme; false when the
		 * call is unknown, malformed or not handled.
		 */
		public boolean onPITUrl(final Context context, final WebView webView, final String pitUrl) {
			// The scheme is put back so that Uri parses the command as the host and the rest as
			// path segments and query.
			final Uri uri = Uri.parse(PIT_SCHEME + pitUrl);
			final String command = uri.getHost();
			final java.util.List<String> args = uri.getPathSegments();
			try {
				if ("details".equals(command) && args.size() >= 1) {
					final long id = Long.parseLong(args.get(0));
					// A second segment chooses the overload with a start time: details/123/600
					// calls onShowDetails with id 123 and start time 600, while details/123 uses
					// the one without.
					return args.size() >= 2 ? onShowDetails(context, webView, id, Integer.parseInt(args.get(1))) : onShowDetails(context, webView, id);
				}
				else if ("repetition".equals(command) && args.size() >= 1) {
					return onShowRepetition(context, webView, Long.parseLong(args.get(0)));
				}
				else if ("status".equals(command)) {
					// A bare status call still reaches onStatusText and always counts as handled.
					onStatusText(context, webView, args.isEmpty() ? "" : args.get(0));
					return true;
				}
				else if ("view".equals(command) && args.size() >= 1) {
					return onShowView(context, webView, args.get(0));
				}
				else if ("close".equals(command)) {
					return onClose(context, webView);
				}
				else if ("share".equals(command)) {
					// Each share field comes from the query; a field left out arrives as null.
					return onShare(context, webView, uri.getQueryParameter("type"), uri.getQueryParameter("service"), uri.getQueryParameter("text"),
					        uri.getQueryParameter("url"), uri.getQueryParameter("post"), uri.getQueryParameter("short_url"), uri.getQueryParameter("image"));
				}
			}
			catch (final NumberFormatException e) {
				// A segment that isn't a number, such as details/abc, ends here as malformed.
				Log.w(this, "malformed call " + pitUrl);
				return false;
			}
			// Reached for unknown commands and for known ones lacking their argument, such as
			// details with no id.
			Log.w(this, "unknown call " + pitUrl);
			return false;
		}
	}
}
