/*
 * Opens a URL in an external browser for an event call, letting the engine client handle it first.
 * create needs a non-empty url, and invoke then fires an ACTION_VIEW intent on a context from the
 * engine view, or from the sender view when no engine view is known.
 */
package de.evlator.engine.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.evlator.engine.helper.IEngineClient;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import org.json.JSONObject;

class CallWebBrowser extends AbstractCall {

	private static final String JSON_PROP_URL = "url";

	static final String TYPE = "webbrowser";

	static final String TYPE_ALT = "browser";

	private final String aUrl;

	CallWebBrowser(final String url) {
		super();

		aUrl = url;
	}

	@Override
	boolean invoke(final AbstractDataObject dataObject, final View view, final EventObject eventObject) {
		Context context = null;

		boolean ret = false;

		final AbstractEngineView engineView = eventObject.getEngineView();
		if (engineView != null) {
			final IEngineClient engineClient = engineView.getEngineClient();
			// Any client result other than CONTINUE counts as handled, so invoke returns true
			// without starting an intent.
			if ((engineClient == null) || (engineClient.onExternalWebBrowser(engineView, dataObject.getPage(), aUrl, false) == IEngineClient.ReturnType.CONTINUE)) {
				context = engineView.getContext();
			} else {
				ret = true;
			}
		} else {
			Log.w(this, "failed to lookup engine view");
			context = view != null ? view.getContext() : null;
		}

		if ((context != null) && !ret) try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl)));

			ret = true;
		} catch (final ActivityNotFoundException anfe) {
			// When no app can view the URL, the exception is logged and invoke returns false.
			Log.e(this, anfe);
		}

		return ret;
	}

	public static CallWebBrowser create(final AbstractDataObject dataObject, final JSONObject source) {
		if (source == null) {
			return null;
		}
		final String url = JSONUtils.optString(source, JSON_PROP_URL);

		return ((url != null) && (url.length() > 0))
			? new CallWebBrowser(url)
			: null;
	}
}
