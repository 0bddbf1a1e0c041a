/*
 * Item whose image address holds a %d for the image type. getImageFileName replaces every %d with
 * the requested type.
 */
package de.evlator.gong.model;

import org.json.JSONObject;

/** An item with an image; the feed gives its URL with %d for the image type (0 normal, 2 large). */
public abstract class AbstractImageItem<T> extends AbstractItem<T> {

	protected final String image;

	protected AbstractImageItem(final int pId, final String pName, final String pImage) {
		super(pId, pName);
		image = pImage;
	}

	protected AbstractImageItem(final JSONObject pJson) {
		super(pJson);
		// Without an "image" key the image is null, and getImageFileName returns null.
		image = pJson.optString("image", null);
	}

	/** The image URL for the type; a negative type (none named) gives type 0. */
	public String getImageFileName(final int pType) {
		// For example, "img_%d" with type 2 gives "img_2", and with -1 gives "img_0".
		return image == null ? null : image.replace("%d", Integer.toString(Math.max(pType, 0)));
	}
}
