/*
 * Passes a list of files to the engine client's gallery command when dispatched. create keeps only
 * the paths that the owner's page can resolve to available files and returns null when none
 * remain; invoke hands those resolved paths, with the page, to the client.
 */
package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.helper.IEngineClient;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

class CallGallery extends AbstractCall {

	static final String TYPE = "gallery";

	private static final String JSON_PROP_PATHS       = "paths";
	private static final String JSON_PROP_TITLE       = "title";
	private static final String JSON_PROP_DESCRIPTION = "description";
	private static final String JSON_PROP_AUTOPLAY    = "autoplay";

	private final String[] aPaths;

	CallGallery(final String[] paths, final String title, final String description, final boolean autoplay) {
		this.aPaths = paths;
	}

	@Override
	boolean invoke(final AbstractDataObject owner, final View v, final EventObject event) {
		final AbstractEngineView view = event.getEngineView();
		final IEngineClient client;

		if (view != null) {
			if ((client = view.getEngineClient()) != null) {
				// Unlike commands, handled here means the client returned something other than
				// CONTINUE.
				return client.onGalleryCommand(view, owner.getPage(), aPaths) != IEngineClient.ReturnType.CONTINUE;
			}
		} else {
			Log.w(this, "failed to lookup engine view");
		}

		return false;
	}

	public static CallGallery create(final AbstractDataObject object, final JSONObject object2) {
		if (object2 == null) return null;

		final JSONArray array = object2.optJSONArray(JSON_PROP_PATHS);

		if (array == null || array.length() == 0) return null;

		final int l = array.length();
		final String[] paths = new String[l];
		String path;
		File file;
		int j     = 0;

		for (int i = 0, i2 = array.length(); i < i2; ++i) {
			// Empty entries and paths the page cannot resolve are skipped, leaving j as the count
			// of kept paths. Example: ["a.jpg", "", "b.jpg"] with only a.jpg available gives j = 1
			// and a one-element array.
			if ((path = array.optString(i)) != null && path.length() > 0) {
				if ((file = object.getPage().getAvailableFile(new File(path))) != null) {
					paths[j++] = file.toString();
				}
			}
		}

		// A gallery with no available file maps to no call at all.
		if (j == 0) return null;

		final String[] paths2;

		if (j != l) {
			paths2 = Arrays.copyOf(paths, j);
		} else {
			paths2 = paths;
		}

		final String title = JSONUtils.optString(object2, JSON_PROP_TITLE);
		final String description = JSONUtils.optString(object2, JSON_PROP_DESCRIPTION);
		final boolean autoplay = object2.optBoolean(JSON_PROP_AUTOPLAY, false);

		return new CallGallery(paths2, title, description, autoplay);
	}

}
