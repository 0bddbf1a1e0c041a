/*
 * Treats its content objects as frames of a rotating view. The constructor reads loop and autoplay
 * (both false by default), a frame duration, and an optional order reversal. It then folds each
 * frame's position into the object's own size and hides every frame but the first. attach builds
 * an InternalThreeSixtyView when there are frames, or fills the frames into a container whose data
 * object is this object.
 */
package de.evlator.engine.internal;

import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.ArrayUtil;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

public class DataThreeSixtyObject extends AbstractDataObject {

	final static String TYPE = "threesixty";

	private final static String JSON_PROP_CONTENT_OBJECTS = "contentobjects";

	private final static String JSON_PROP_LOOP = "loop";

	private final static String JSON_PROP_AUTOPLAY = "autoplay";

	private final static String JSON_PROP_CLOCKWISE = "clockwise";

	private final static String JSON_PROP_FRAMEDURATION = "frameduration";

	private boolean aLoop;

	private boolean aAutoPlay;

	private int aFrameDuration;

	DataThreeSixtyObject(final Page page, final AbstractDataObject parent, final File folder, final JSONObject json,
			final Collection<Map.Entry<AbstractDataObject, JSONObject>> references) {
		super(page, parent, folder, json, references);

		this.aLoop = JSONUtils.getBoolean(json, JSON_PROP_LOOP, false);
		this.aAutoPlay = JSONUtils.getBoolean(json, JSON_PROP_AUTOPLAY, false);
		// Defaults to 250 with a floor of 16, so 10 becomes 16 and 300 stays 300.
		this.aFrameDuration = Math.max(16, JSONUtils.getInt(json, JSON_PROP_FRAMEDURATION, 250));

		this.aContentObjects = AbstractDataObject.mapObjects(page, this, folder, json.optJSONArray(JSON_PROP_CONTENT_OBJECTS),
				references);

		final boolean pForceReversed = JSONUtils.getBoolean(json, JSON_PROP_CLOCKWISE, false);
		// Reversal happens before the loop below, so the frame that stays visible is the first one
		// after reversing.
		if (pForceReversed) {
			ArrayUtil.reverse(this.aContentObjects);
		}
		final int aWidth = this.getWidth();
		final int aHeight = this.getHeight();
		for (int i = 0; i < this.aContentObjects.length; ++i) {
			final AbstractDataObject o = this.aContentObjects[i];

			final int pWidth = o.aRight - o.aLeft;
			// The modulo maps frames laid out side by side back onto one frame area while the size
			// is kept. Example: width 300, left 650 with size 200 gives left 50 and right 250.
			o.aLeft = o.aLeft % aWidth;
			o.aRight = o.aLeft + pWidth;

			final int pHeight = o.aBottom - o.aTop;
			o.aTop = o.aTop % aHeight;
			o.aBottom = o.aTop + pHeight;

			// Only index 0 can stay visible, and only if it was visible already.
			o.aVisible = o.aVisible && (i == 0);
		}
	}

	@Override
	void attach(final InternalContainerView parent) {
		if (parent.aDataObject == this) {
			AbstractDataObject.attach(parent, this.aContentObjects);
		} else {
			// With no frames, nothing is added to the container.
			if (this.aContentObjects.length > 0) {
				final InternalThreeSixtyView pThreeSixtyView = new InternalThreeSixtyView(parent.aParent);
				pThreeSixtyView.setLoop(this.aLoop);
				pThreeSixtyView.setFrameDuration(this.aFrameDuration);
				pThreeSixtyView.setAutoPlay(this.aAutoPlay);
				this.apply(pThreeSixtyView);

				final AbstractEngineView pEngineView = parent.getEngineView();
				boolean aScrollLock = this.aScrollLockIsSet ? this.aScrollLock : pEngineView.isDefaultScrollLock();
				aScrollLock = pEngineView.isForceDefaultScrollLock() ? pEngineView.isDefaultScrollLock() : aScrollLock;
				pThreeSixtyView.setScrollLock(aScrollLock);

				parent.addView(pThreeSixtyView, this);
			}
		}
	}

}
