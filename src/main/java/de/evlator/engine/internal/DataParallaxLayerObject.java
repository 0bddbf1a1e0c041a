/*
 * Reads a parallax layer from JSON: a scroll direction ("horizontal", "vertical", anything else
 * meaning both), a speed that defaults to 1, and its child objects. It then grows its own bounds
 * along the allowed axes so that every child's right and bottom edge fits. On attach, realign runs
 * before the inherited attach. It packs the bounds and collapses a layer that has no events and no
 * objects to zero size. When the speed is not 1, it moves each child that starts at or past the
 * parent's width or height, so that the child's distance beyond that edge scales by the speed, and
 * widens the layer to fit.
 */
package de.evlator.engine.internal;

import de.evlator.engine.document.Direction;
import de.evlator.engine.helper.JSONUtils;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

public class DataParallaxLayerObject extends DataAreaObject {

	final static String TYPE = "parallaxlayer";

	private final static String JSON_PROP_SPEED = "speed";

	/**
	 * Assigned by the enclosing DataParallaxObject after all layers are mapped; it holds the
	 * largest extent found there.
	 */
	int aWidthHint;

	int aHeightHint;

	/**
	 * -1 means realign has not run yet. Once both packed values are set, realign returns at once,
	 * so the child shift is applied at most once however often attach runs.
	 */
	int aPackedRight = -1;

	int aPackedBottom = -1;

	Direction aDirection;

	double aSpeed;

	DataParallaxLayerObject(final Page page, final AbstractDataObject parent, final File folder,
			final JSONObject json, final Collection<Map.Entry<AbstractDataObject, JSONObject>> references) {
		super(page, parent, folder, json, references);

		if (DataScrollViewObject.JSON_VALUE_SCROLL_DIRECTION_HORIZONTAL.equals(JSONUtils.optString(json,
				DataScrollViewObject.JSON_PROP_SCROLL_DIRECTION))) {
			this.aDirection = Direction.HORIZONAL;
		} else if (DataScrollViewObject.JSON_VALUE_SCROLL_DIRECTION_VERTICAL.equals(JSONUtils.optString(json,
				DataScrollViewObject.JSON_PROP_SCROLL_DIRECTION))) {
			this.aDirection = Direction.VERTICAL;
		} else {
			this.aDirection = Direction.BOTH;
		}
		this.aSpeed = json.optDouble(JSON_PROP_SPEED, 1);

		this.aObjects = AbstractDataObject.mapObjects(page, this, folder,
				json.optJSONArray(DataScrollViewObject.JSON_PROP_CONTENT_OBJECTS), references);

		// These locals shadow the hint fields. They start from the layer's own size and grow to
		// each child's right or bottom, which are relative to the layer. Example: a layer 100 wide
		// with a child whose right is 250 gives 250, so a horizontal layer gets aRight = aLeft +
		// 250.
		int aWidthHint = this.aRight - this.aLeft;
		int aHeightHint = this.aBottom - this.aTop;
		for (AbstractDataObject o : this.aObjects) {
			aWidthHint = Math.max(aWidthHint, o.aRight);
			aHeightHint = Math.max(aHeightHint, o.aBottom);
		}
		if (this.aDirection.has(Direction.HORIZONAL)) {
			this.aRight = this.aLeft + aWidthHint;
		}
		if (this.aDirection.has(Direction.VERTICAL)) {
			this.aBottom = this.aTop + aHeightHint;
		}
	}

	private void realign() {
		if ((this.aPackedBottom != -1) && (this.aPackedRight != -1)) {
			return;
		}
		// Compares by reference against the shared empty constants, so only a layer built with
		// neither events nor objects takes this zero-size path.
		if ((this.aEvents == AbstractCall.EMPTY_EVENTS) && (this.aObjects == EMPTY)) {
			this.aPackedRight = this.aRight = 0;
			this.aPackedBottom = this.aBottom = 0;
			return;
		}

		this.aPackedRight = this.aRight;
		this.aPackedBottom = this.aBottom;
		if (this.aSpeed != 1) {
			final int aParentWidth = this.aParent.getWidth();
			final int aParentHeight = this.aParent.getHeight();
			for (AbstractDataObject o : this.aObjects) {
				if (this.aDirection.has(Direction.HORIZONAL) && (o.aLeft >= aParentWidth)) {
					final int aWidth = o.getWidth();
					// The child's centre is what gets scaled. Example: parent width 1000, child
					// left 1200 and width 200, speed 0.5: ((1200 + 100 - 1000) * 0.5) - 100 + 1000
					// = 1050, so the new left is 1050 and the right is 1250.
					final float pOffset = (float) aWidth / 2;
					o.aLeft = (int) Math.round(((o.aLeft + pOffset - aParentWidth) * this.aSpeed) - pOffset
							+ aParentWidth);
					o.aRight = o.aLeft + aWidth;
					// The layer only ever grows here, so the widest shifted child decides its
					// right edge.
					this.aRight = this.aLeft + Math.max(this.aRight - this.aLeft, o.aRight);
				}
				if (this.aDirection.has(Direction.VERTICAL) && (o.aTop >= aParentHeight)) {
					final int aHeight = o.getHeight();
					final float pOffset = (float) aHeight / 2;
					o.aTop = (int) Math.round(((o.aTop + pOffset - aParentHeight) * this.aSpeed) - pOffset
							+ aParentHeight);
					o.aBottom = o.aTop + aHeight;
					this.aBottom = this.aTop + Math.max(this.aBottom - this.aTop, o.aBottom);
				}
			}
		}
	}

	@Override
	void attach(final InternalContainerView parent) {
		this.realign();
		super.attach(parent);
	}
}
