/*
 * Gallery page element; it adds only its own type name and otherwise behaves exactly like the
 * inherited scroll view object.
 */
package de.evlator.engine.internal;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

class DataGalleryObject extends DataScrollViewObject {

	static final String TYPE = "gallery";

	DataGalleryObject(final Page page, final AbstractDataObject parent, final File path, final JSONObject source, final Collection<Map.Entry<AbstractDataObject, JSONObject>> container) {
		super(page, parent, path, source, container);
	}

}
