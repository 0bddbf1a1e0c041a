/*
 * Reads scroll settings from JSON and builds an InternalScrollView configured from them. The
 * settings are a direction ("horizontal", "vertical", otherwise both) and paging, indicators,
 * bounce and loop, all false unless set. It also reads its content objects. attach may run several
 * times with different containers, and the parent's tag decides which step runs: wrap, build the
 * scroll view, or fill it with content. Subclasses swap the view type through buildObject and
 * extend build.
 */
package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.document.Direction;
import de.evlator.engine.helper.JSONUtils;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

class DataScrollViewObject extends AbstractDataObject {

	final static String TYPE = "scrollview";

	final static String JSON_PROP_CONTENT_OBJECTS = "contentobjects";

	final static String JSON_PROP_SCROLL_DIRECTION = "direction";

	final static String JSON_VALUE_SCROLL_DIRECTION_HORIZONTAL = "horizontal";

	final static String JSON_VALUE_SCROLL_DIRECTION_VERTICAL = "vertical";

	protected final static String JSON_PROP_BOUNCE = "bounce";

	private final static String JSON_PROP_INDICATORS = "showscrollindicators";

	private final static String JSON_PROP_PAGING = "pagingenabled";

	private final static String JSON_PROP_LOOP = "loop";

	private Direction aDirection;

	private boolean aPaging;

	private boolean aIndicators;

	protected boolean aBounce;

	protected boolean aLoop;

	DataScrollViewObject(final Page page, final AbstractDataObject parent, final File folder, final JSONObject json,
			final Collection<Map.Entry<AbstractDataObject, JSONObject>> references) {
		super(page, parent, folder, json, references);

		if (JSON_VALUE_SCROLL_DIRECTION_HORIZONTAL.equals(JSONUtils.optString(json, JSON_PROP_SCROLL_DIRECTION))) {
			this.aDirection = Direction.HORIZONAL;
		} else if (JSON_VALUE_SCROLL_DIRECTION_VERTICAL.equals(JSONUtils.optString(json, JSON_PROP_SCROLL_DIRECTION))) {
			this.aDirection = Direction.VERTICAL;
		} else {
			this.aDirection = Direction.BOTH;
		}
		this.aPaging = JSONUtils.getBoolean(json, JSON_PROP_PAGING, false);
		this.aIndicators = JSONUtils.getBoolean(json, JSON_PROP_INDICATORS, false);
		this.aBounce = JSONUtils.getBoolean(json, JSON_PROP_BOUNCE, false);
		this.aLoop = JSONUtils.getBoolean(json, JSON_PROP_LOOP, false);
		this.aContentObjects = AbstractDataObject.mapObjects(page, this, folder, json.optJSONArray(JSON_PROP_CONTENT_OBJECTS),
				references);
	}

	@Override
	void attach(final InternalContainerView parent) {
		// With plain objects present, the first call wraps everything in an InternalContainerView
		// tagged with this object. A later call with that container adds the scroll view and the
		// plain objects. A container whose parent view carries this tag receives the content
		// objects.
		if (this.aObjects.length > 0) {
			if (parent.getTag() == this) {
				final InternalScrollView pScrollView = this.build(parent);
				parent.addView(pScrollView, this);
				AbstractDataObject.attach(parent, this.aObjects);
			} else if (((View) parent.getParent()).getTag() == this) {
				AbstractDataObject.attach(parent, this.aContentObjects);
			} else {
				final InternalContainerView pContainerView = new InternalContainerView(parent.getEngineView());

				this.apply(pContainerView);
				pContainerView.setTag(this);
				pContainerView.setDataObject(this);
				parent.addView(pContainerView, this);
			}
		} else {
			// Without plain objects, the scroll view is tagged itself, so the later call with it
			// as parent attaches the content objects.
			if (parent.getTag() == this) {
				AbstractDataObject.attach(parent, this.aContentObjects);
			} else {
				final InternalScrollView pScrollView = this.build(parent);
				pScrollView.setTag(this);
				this.apply(pScrollView);

				final AbstractEngineView pEngineView = parent.getEngineView();
				// The object's own scroll lock wins if set, otherwise the engine default applies.
				// An engine that forces its default overrides both.
				boolean aScrollLock = this.aScrollLockIsSet ? this.aScrollLock : pEngineView.isDefaultScrollLock();
				aScrollLock = pEngineView.isForceDefaultScrollLock() ? pEngineView.isDefaultScrollLock() : aScrollLock;
				pScrollView.setScrollLock(aScrollLock);

				pScrollView.setDataObject(this);
				parent.addView(pScrollView, this);
			}
		}
	}

	protected InternalScrollView build(final InternalContainerView parent) {
		final InternalScrollView pScrollView = this.buildObject(parent);
		pScrollView.setDirection(this.aDirection);
		pScrollView.setPaging(this.aPaging);
		// Scroll bars are shown only for the axes the direction allows, and only when indicators
		// are on.
		pScrollView.setHorizontalScrollBarEnabled(this.aIndicators && Direction.HORIZONAL.has(this.aDirection));
		pScrollView.setVerticalScrollBarEnabled(this.aIndicators && Direction.VERTICAL.has(this.aDirection));
		// Bounce maps to Android's over-scroll mode: over-scroll only if the content scrolls, or
		// never.
		pScrollView.setOverScrollMode(this.aBounce ? View.OVER_SCROLL_IF_CONTENT_SCROLLS : View.OVER_SCROLL_NEVER);
		pScrollView.setLoop(this.aLoop);
		return pScrollView;
	}

	/**
	 * Factory hook that subclasses override, so build configures any subclass view the same way.
	 */
	protected InternalScrollView buildObject(final InternalContainerView parent) {
		return new InternalScrollView(parent.getEngineView());
	}
}
