/*
 * A text object that parses its JSON "text" into a display form and also keeps a tag-stripped
 * plain form for search. attach adds an InternalView showing the parsed text and then runs the
 * base attach. isUseless and containsText add this text to the base checks.
 */
package de.evlator.engine.internal;

import de.evlator.engine.helper.JSONUtils;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

public class DataTextObject extends AbstractDataObject {

	final static String TYPE = "text";

	private final static String JSON_PROP_TEXT = "text";

	private CharSequence aText;

	private String aTextStripped;

	DataTextObject(final Page page, final AbstractDataObject parent, final File folder, final JSONObject json,
			final Collection<Map.Entry<AbstractDataObject, JSONObject>> references) {
		super(page, parent, folder, json, references);

		final String pOriginal = JSONUtils.optString(json, JSON_PROP_TEXT);
		// Without the key, both fields stay null. isUseless then rests on the base check, and
		// containsText skips its own text.
		if (pOriginal != null) {
			this.aText = TextParserUtils.parse(page.getDocument(), pOriginal);
			this.aTextStripped = TextParserUtils.stripTags(page.getDocument(), pOriginal);
		}
	}

	@Override
	void attach(final InternalContainerView parent) {
		final InternalView pView = new InternalView(parent);
		pView.setText(this.aText);
		this.apply(pView);

		parent.addView(pView, this);
		super.attach(parent);
	}

	@Override
	boolean isUseless() {
		// The object counts as useless only when it has no text and the base check also reports it
		// useless.
		return (this.aText == null) && super.isUseless();
	}

	@Override
	boolean containsText(final String pText) {
		// && binds tighter than ||, so the base search runs whenever the own stripped text is
		// absent or does not match.
		return (this.aTextStripped != null)
				&& TextParserUtils.contains(this.aTextStripped, pText)
				|| super.containsText(pText);
	}
}
