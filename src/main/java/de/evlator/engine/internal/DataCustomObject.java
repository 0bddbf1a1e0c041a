/*
 * Marks a place on a page where the host app supplies its own view for a named subtype. The
 * subtype and its optional properties come from the JSON, and attach hands them to the engine's
 * resource client. isUseless always returns false, so the object is kept even when empty.
 */
package de.evlator.engine.internal;

import de.evlator.engine.helper.IEngineResourceClient;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

public class DataCustomObject extends DataAreaObject {

	private static final String JSON_PROP_SUBTYPE = "subtype";
	private static final String JSON_PROP_PROPERTIES = "properties";

	static final String TYPE = "custom";

	private String aSubType;

	private JSONObject aSubTypeProperties;

	DataCustomObject(final Page page, final AbstractDataObject parent, final File path, final JSONObject source, final Collection<Map.Entry<AbstractDataObject, JSONObject>> container) {
		super(page, parent, path, source, container);

		final String subType = JSONUtils.optString(source, JSON_PROP_SUBTYPE);
		if (subType != null) {
			aSubType = subType;
			aSubTypeProperties = source.optJSONObject(JSON_PROP_PROPERTIES);
		} else {
			// Without a subtype the object is still built, but attach creates no custom view for
			// it.
			Log.w(this, source + "\n  '" + JSON_PROP_SUBTYPE + "' is not filled");
		}
	}

	@Override
	void attach(final InternalContainerView parent) {
		// with this, the parent
		// view should be attached
		if (parent.aDataObject == this) {
			if (aSubType != null) {
				final IEngineResourceClient resourceClient = parent.aParent.getEngineResourceClient();
				if (resourceClient != null) {
					resourceClient.createCustomElementView(parent.aParent, parent, this, aSubType, aSubTypeProperties);
				}
			}

			super.attach(parent);
		} else {
			// Not yet in its own container: a new container is created, added to the parent, and
			// then bound to this object.
			final InternalContainerView view = new InternalContainerView(parent.aParent);

			apply(view);

			parent.addView(view, this);

			view.setDataObject(this);
		}
	}

	@Override
	boolean isUseless() {
		return false;
	}
}
