/*
 * Plays a video for an event call by starting the media player activity, unless the engine's
 * client handles the request itself. create reads the url and title from the call's JSON, keeps a
 * URL that carries its own scheme and otherwise resolves it as a path below the document root.
 * invoke asks the engine client first, then launches the activity on a context from the engine
 * view, or from the sender view when no engine view is known.
 */
package de.evlator.engine.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import de.evlator.engine.app.MediaPlayerActivity;
import de.evlator.engine.helper.IEngineClient;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import java.io.File;

import org.json.JSONObject;

class CallVideo extends AbstractCall {

	private static final String JSON_PROP_URL = "url";
	private static final String JSON_PROP_TITLE = "title";
	private static final String JSON_PROP_DESCRIPTION = "description";
	private static final String JSON_PROP_AUTOPLAY = "autoplay";

	static final String TYPE = "video";

	private final String aUrl;
	private final String aTitle;

	@SuppressWarnings("unused")
	CallVideo(final String url, final String title, final String description, final boolean autoPlay) {
		super();

		aUrl = url;
		aTitle = title;
	}

	/**
	 * Returns true when the client consumed the request (any result other than CONTINUE) or the
	 * activity started, and false when no context is found or no activity handles the intent;
	 * eventObject must not be null.
	 */
	@Override
	boolean invoke(final AbstractDataObject dataObject, final View view, final EventObject eventObject) {
		Context context = null;

		boolean ret = false;

		final AbstractEngineView engineView = eventObject.getEngineView();
		if (engineView != null) {
			final IEngineClient engineClient = engineView.getEngineClient();
			if ((engineClient == null) || (engineClient.onVideo(engineView, dataObject.getPage(), aUrl) == IEngineClient.ReturnType.CONTINUE)) {
				context = engineView.getContext();
			} else {
				ret = true;
			}
		} else {
			Log.w(this, "failed to lookup engine view");
			// Without an engine view the client is never asked, so the activity is started
			// directly from the sender view's context, if there is one.
			context = view != null ? view.getContext() : null;
		}

		if ((context != null) && !ret) try {
			context.startActivity(MediaPlayerActivity.createIntent(context, aUrl, aTitle));

			ret = true;
		} catch (final ActivityNotFoundException anfe) {
			Log.e(this, anfe);
		}

		return ret;
	}

	public static CallVideo create(final AbstractDataObject dataObject, final JSONObject source) {
		if (source == null) {
			return null;
		}

		final String url = JSONUtils.optString(source, JSON_PROP_URL);
		final String title = JSONUtils.optString(source, JSON_PROP_TITLE);
		final String decription = JSONUtils.optString(source, JSON_PROP_DESCRIPTION);
		final boolean autoPlay = source.optBoolean(JSON_PROP_AUTOPLAY, true);

		// Example: a url like "clips/a.mp4" has no scheme and becomes a file path below the
		// document root, while one with a scheme such as http is passed on unchanged; an empty or
		// missing url yields no call.
		return ((url != null) && (url.length() > 0))
			? new CallVideo((Uri.parse(url).getScheme() != null)
				&& url.startsWith(Uri.parse(url).getScheme())
					? url
					: new File(dataObject.getDocument().getRootPath(),
							dataObject.getDocument().normalize(null,
								url).toString()).toString(),
				title,
				decription,
				autoPlay)
			: null;
	}
}
