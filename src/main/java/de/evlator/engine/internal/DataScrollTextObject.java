/*
 * A scroll view for text that reads four content insets, each scaled by the document's
 * applyDimension. It hands these to its InternalScrollTextView after the base build has set
 * direction, paging, indicators, overscroll and loop. Bounce defaults to true here, while the base
 * class defaults it to false.
 */
package de.evlator.engine.internal;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

class DataScrollTextObject extends DataScrollViewObject {

	final static String TYPE = "scrolltext";

	private final static String JSON_PROP_CONTENT_INSET_LEFT = "contentinsetLeft";

	private final static String JSON_PROP_CONTENT_INSET_TOP = "contentinsetTop";

	private final static String JSON_PROP_CONTENT_INSET_RIGHT = "contentinsetRight";

	private final static String JSON_PROP_CONTENT_INSET_BOTTOM = "contentinsetBottom";

	private int aContentInsetLeft;

	private int aContentInsetTop;

	private int aContentInsetRight;

	private int aContentInsetBottom;

	DataScrollTextObject(final Page page, final AbstractDataObject parent, final File folder, final JSONObject json,
			final Collection<Map.Entry<AbstractDataObject, JSONObject>> references) {
		super(page, parent, folder, json, references);

		// The base constructor already read "bounce" with a default of false. Only a missing key
		// is turned into true, so an explicit false is kept.
		if (!json.has("bounce")) {
			this.aBounce = true;
		}

		final Document pDocument = this.getDocument();
		// A missing key gives optInt's default of 0 before scaling.
		this.aContentInsetLeft = pDocument.applyDimension(json.optInt(JSON_PROP_CONTENT_INSET_LEFT));
		this.aContentInsetTop = pDocument.applyDimension(json.optInt(JSON_PROP_CONTENT_INSET_TOP));
		this.aContentInsetRight = pDocument.applyDimension(json.optInt(JSON_PROP_CONTENT_INSET_RIGHT));
		this.aContentInsetBottom = pDocument.applyDimension(json.optInt(JSON_PROP_CONTENT_INSET_BOTTOM));
	}

	@Override
	protected InternalScrollTextView build(final InternalContainerView parent) {
		// The cast holds because the base build obtains its view from buildObject, which this
		// class overrides to create an InternalScrollTextView.
		final InternalScrollTextView pTextView = (InternalScrollTextView) super.build(parent);
		pTextView.setContentInset(this.aContentInsetLeft, this.aContentInsetTop, this.aContentInsetRight,
				this.aContentInsetBottom);
		return pTextView;
	}

	@Override
	protected InternalScrollTextView buildObject(final InternalContainerView parent) {
		return new InternalScrollTextView(parent.getEngineView());
	}
}
