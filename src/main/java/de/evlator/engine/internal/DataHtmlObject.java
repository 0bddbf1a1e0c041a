/*
 * Shows a local HTML file in a web view on the page. The "url" value is resolved against the
 * object's path and kept only when it names an existing regular file.
 */
package de.evlator.engine.internal;

import android.net.Uri;

import de.evlator.engine.helper.JSONUtils;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

class DataHtmlObject extends AbstractDataObject {

	private static final String JSON_PROP_SOURCE = "url";

	static final String TYPE = "html";

	private File aSource;

	DataHtmlObject(final Page page, final AbstractDataObject parent, final File path, final JSONObject source, final Collection<Map.Entry<AbstractDataObject, JSONObject>> container) {
		super(page, parent, path, source, container);

		File file = page.getDocument().normalize(path, JSONUtils.optString(source, JSON_PROP_SOURCE));
		if (file != null) {
			file = page.getFile(file);
			if (!file.isFile()) {
				file = null;
			}
		}
		aSource = file;
	}

	@Override
	void attach(final InternalContainerView parent) {
		// with this, the parent
		// view should be attached
		if ((aSource != null) && (parent.aDataObject != this)) {
			final InternalWebView view = new InternalWebView(parent);

			apply(view);

			view.loadUrl(Uri.fromFile(aSource).toString());

			parent.addView(view, this);
		}
	}

	@Override
	boolean isUseless() {
		// Useless only when no file was found and the base also reports useless.
		return !((aSource != null) || !super.isUseless());
	}
}
