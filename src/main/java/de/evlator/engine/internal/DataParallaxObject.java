/*
 * A scroll view whose content is the JSON "layers" array. After mapping, it takes the largest
 * right and bottom across its own size and every DataParallaxLayerObject among the layers, then
 * stores those values as width and height hints on each layer. It renders through
 * InternalParallaxView.
 */
package de.evlator.engine.internal;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

public class DataParallaxObject extends DataScrollViewObject {

	final static String TYPE = "parallax";

	private final static String JSON_PROP_PARALLAX_LAYERS = "layers";

	DataParallaxObject(final Page page, final AbstractDataObject parent, final File folder, final JSONObject json,
			final Collection<Map.Entry<AbstractDataObject, JSONObject>> references) {
		super(page, parent, folder, json, references);

		// Replaces the content objects the superclass constructor already mapped from
		// "contentobjects".
		this.aContentObjects = AbstractDataObject.mapObjects(page, this, folder, json.optJSONArray(
				JSON_PROP_PARALLAX_LAYERS), references);

		int aWidthHint = this.aRight - this.aLeft;
		int aHeightHint = this.aBottom - this.aTop;

		for (AbstractDataObject o : this.aContentObjects) {
			if (o instanceof DataParallaxLayerObject) {
				aWidthHint = Math.max(aWidthHint, o.aRight);
				aHeightHint = Math.max(aHeightHint, o.aBottom);
			}
		}

		// A second pass is needed because each hint is the maximum over all layers, which is only
		// known once the first loop has finished.
		for (AbstractDataObject o : this.aContentObjects) {
			if (o instanceof DataParallaxLayerObject) {
				final DataParallaxLayerObject pl = (DataParallaxLayerObject) o;
				pl.aWidthHint = aWidthHint;
				pl.aHeightHint = aHeightHint;
			}
		}
	}

	@Override
	protected InternalParallaxView buildObject(final InternalContainerView parent) {
		return new InternalParallaxView(parent.getEngineView());
	}
}
