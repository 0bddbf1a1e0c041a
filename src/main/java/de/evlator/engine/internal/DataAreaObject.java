/*
 * Plain rectangular area on a page that draws no content of its own.
 */
package de.evlator.engine.internal;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

class DataAreaObject extends AbstractDataObject {

	static final String TYPE = "area";

	DataAreaObject(final Page page, final AbstractDataObject parent, final File path, final JSONObject source, final Collection<Map.Entry<AbstractDataObject, JSONObject>> container) {
		super(page, parent, path, source, container);
	}

	/**
	 * Given its own container, it defers to the base attach; otherwise it adds a new container
	 * built from parent.aParent when it has child objects, or a plain view when it has none.
	 */
	@Override
	void attach(final InternalContainerView parent) {
		// with this, the parent
		// view should be attached
		if (parent.aDataObject == this) {
			super.attach(parent);
		} else {
			if (aObjects.length > 0) {
				final InternalContainerView view = new InternalContainerView(parent.aParent);

				apply(view);

				parent.addView(view, this);
			} else {
				final InternalView view = new InternalView(parent);

				apply(view);

				parent.addView(view, this);
			}
		}
	}

}
