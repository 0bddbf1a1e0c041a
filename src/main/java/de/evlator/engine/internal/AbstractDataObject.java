/*
 * Builds a tree of page objects from JSON, lays out their rectangles in parent-relative scaled
 * units, and links them to Android views. The constructor recursively creates children through
 * mapObjects and mapObject, which pick a subclass by the "type" property. Once the whole tree
 * under the outermost object is built, it maps the event handlers. The remaining methods walk that
 * tree in both directions: searching objects and animations by id (across pages too), finding a
 * matching view through the view tag, dispatching click, show, hide and page-start events, and
 * applying visibility, alpha, rotation, background and scroll lock to a view.
 */
package de.evlator.engine.internal;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import java.io.File;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractDataObject {

	protected static final String JSON_PROP_TYPE = "type";
	protected static final String JSON_PROP_OBJECTS = "objects";
	
	private static final String JSON_PROP_ID = "id";
	private static final String JSON_PROP_LABEL = "label";
	private static final String JSON_PROP_X = "x";
	private static final String JSON_PROP_Y = "y";
	private static final String JSON_PROP_WIDTH = "width";
	private static final String JSON_PROP_HEIGHT = "height";
	private static final String JSON_PROP_ALPHA = "alpha";
	private static final String JSON_PROP_ROTATION = "rotation";
	private static final String JSON_PROP_SCROLLLOCK = "scrolllock";
	private static final String JSON_PROP_BACKGROUND_COLOR = "backgroundcolor";

	private static final String JSON_PROP_VISIBLE = "visible";

	/**
	 * View tag key under which the data object behind a view is stored; detach and
	 * findViewByObject read it back with getTag.
	 */
	static final int TAG_OBJ_ID = 0x03000000;
	static final AbstractDataObject[] EMPTY = new AbstractDataObject[] {};

	/**
	 * Sentinel object built by the private constructor, so its page, id, children and events are
	 * null. It compares equal to itself and to null.
	 */
	static final AbstractDataObject NULL = new AbstractDataObject() {
		@Override
		public String toString() {
			return "null";
		};
		public boolean equals(Object obj) {
			return ((obj == this) || (obj == null));
		};
	};

	/**
	 * Consumes only ACTION_DOWN, and only while the view and every ancestor below the engine view
	 * have non-zero alpha. Claiming the down event keeps the gesture for this view; fully
	 * transparent views let it pass.
	 */
	protected static final View.OnTouchListener aOnTouchEatListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return (event.getActionMasked() == MotionEvent.ACTION_DOWN) && isSlightlyVisibible(v);
		}
	};

	private final Page aPage;

	/**
	 * Coordinates below are relative to the parent object, already scaled by
	 * Document.applyDimension.
	 */
	final String aId;
	final String aLabel;

	final AbstractAnimationObject[] aAnimations;
	/**
	 * Child objects built from the "objects" array, excluding entries of type "animation", which
	 * go to aAnimations instead.
	 */
	AbstractDataObject[] aObjects;
	/**
	 * Defaults to EMPTY so searches, dispatch and containsText can iterate it without a null
	 * check.
	 */
	AbstractDataObject[] aContentObjects = EMPTY;
	boolean aVisible;
	float aAlpha;

	float aRotation;

	final int aBackgroundColor;
	final boolean aScrollLock;
	/**
	 * Tells an absent "scrolllock" apart from an explicit false; apply only touches scroll lock
	 * when it was set.
	 */
	final boolean aScrollLockIsSet;
	/**
	 * Handler arrays indexed by event code: 0 click, 1 show, 2 hide, 3 page start, as used by the
	 * dispatch methods. They stay null until the outermost constructor in the tree maps them.
	 */
	AbstractCall[][] aEvents;
	int aLeft;
	int aTop;

	int aRight;

	int aBottom;

	AbstractDataObject aParent;

	private AbstractDataObject() {
		aPage = null;
		aId = null;
		aLabel = null;
		aAnimations = null;
		aVisible = true;
		aAlpha = 1.0f;
		aRotation = 0;
		aBackgroundColor = 0;
		aScrollLock = false;
		aScrollLockIsSet = false;
	}

	AbstractDataObject(final Page page, final AbstractDataObject parent, final File itemPath, final JSONObject data, final Collection<Entry<AbstractDataObject, JSONObject>> events) {
		aPage = page;
		aId = JSONUtils.optString(data, JSON_PROP_ID);
		aLabel = JSONUtils.optString(data, JSON_PROP_LABEL);
		aVisible = JSONUtils.getBoolean(data, JSON_PROP_VISIBLE, true);
		// Clamps alpha into 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
		aAlpha = (float) Math.max(0.0, Math.min(1.0, data.optDouble(JSON_PROP_ALPHA, 1.0)));
		aRotation = (float) data.optDouble(JSON_PROP_ROTATION, 0.0);

		if (data.has(JSON_PROP_SCROLLLOCK)) {
			aScrollLock = JSONUtils.getBoolean(data, JSON_PROP_SCROLLLOCK, false);
			aScrollLockIsSet = true;
		}
		else {
			aScrollLock = false;
			aScrollLockIsSet = false;
		}

		// A missing or unparsable color leaves 0, whose alpha byte is zero, so apply and isUseless
		// treat it as no background.
		int backgroundColor = 0;

		try {
			final String color = JSONUtils.optString(data, JSON_PROP_BACKGROUND_COLOR);
			if (color != null) backgroundColor = Color.parseColor(color);
		}
		catch (IllegalArgumentException e) {
			Log.w(this, e);
		}

		aBackgroundColor = backgroundColor;

		// Needs a page with a document; only the NULL sentinel skips this path.
		final Document doc = aPage.getDocument();

		aLeft = doc.applyDimension(data.optInt(JSON_PROP_X, 0));
		aTop = doc.applyDimension(data.optInt(JSON_PROP_Y, 0));

		if (parent == null) {
			// A top-level object has no parent to fill, so a missing width or height yields zero
			// size.
			aRight = aLeft + doc.applyDimension(data.optInt(JSON_PROP_WIDTH));
			aBottom = aTop + doc.applyDimension(data.optInt(JSON_PROP_HEIGHT));
		}
		else {
			// Inside a parent, a missing width or height fills the rest of the parent from this
			// object's offset. Example: parent width 300 and x 40 give a default width of 260,
			// already in scaled units, so applyDimension is not applied to it again.
			aRight = aLeft + (data.has(JSON_PROP_WIDTH) ? doc.applyDimension(data.optInt(JSON_PROP_WIDTH)) : parent.getWidth() - aLeft);
			aBottom = aTop + (data.has(JSON_PROP_HEIGHT) ? doc.applyDimension(data.optInt(JSON_PROP_HEIGHT)) : parent.getHeight() - aTop);
		}

		aParent = parent;

		// Non-object entries are skipped, so objectArray holds the valid items packed at the
		// front, with trailing nulls that the mappers ignore.
		final JSONArray objects = data.optJSONArray(JSON_PROP_OBJECTS);
		JSONObject[] objectArray = null;

		if ((objects != null) && (objects.length() > 0)) {
			final int size = objects.length();
			int added = 0;

			objectArray = new JSONObject[size];

			for (int i = 0; i < size; ++i) {
				final JSONObject item = objects.optJSONObject(i);

				if (item != null) {
					objectArray[added++] = item;
				}
			}
		}

		// A null events collection marks this as the outermost object of the build. It creates the
		// shared list, and every descendant appends to it.
		final boolean idle = events == null;
		final Collection<Entry<AbstractDataObject, JSONObject>> listeners = (idle ? new LinkedList<Entry<AbstractDataObject, JSONObject>>() : events);

		// Animations must be mapped first: mapAnimations nulls their entries in objectArray, so
		// mapObjects does not build them again as data objects.
		aAnimations = mapAnimations(this, objectArray);
		aObjects = mapObjects(aPage, this, itemPath, objectArray, listeners);

		// Added after the children, so the list runs children before parents.
		listeners.add(new SimpleEntry<AbstractDataObject, JSONObject>(this, data)); 

		// map event listeners

		if (idle) {
			// Handlers are mapped only after the whole tree exists, so a handler may refer to any
			// object in it, not only those built before its owner.
			for (final Entry<AbstractDataObject, JSONObject> event : listeners) {
				event.getKey().aEvents = AbstractCall.mapEvents(event.getKey(), event.getValue());
			}
		}
	}

    public Document getDocument() {
		return getPage().getDocument();
	}

	public Page getPage() {
		return aPage;
	}
	
	/**
	 * Follows aParent links up to the object that has no parent.
	 */
	AbstractDataObject getRoot() {
		if (aParent == null) return this;

		return aParent.getRoot();
	}

	/**
	 * Half-open test: left and top edges are inside, right and bottom are not; an empty or
	 * inverted rectangle contains nothing.
	 */
	boolean contains(final int x, final int y) {
		return (aLeft < aRight) && (aTop < aBottom) && (aLeft <= x) && (aRight > x) && (aTop <= y) && (aBottom > y);
	}

	boolean contains(final float x, final float y) {
		return (aLeft < aRight) && (aTop < aBottom) && (aLeft <= x) && (aRight > x) && (aTop <= y) && (aBottom > y);
	}

	/**
	 * Strict comparisons mean rectangles that only share an edge do not intersect.
	 */
	boolean intersects(final int left, final int top, final int right, final int bottom) {
		return (aLeft < right) && (left < aRight) && (aTop < bottom) && (top < aBottom);
	}

	boolean intersects(final Rect rect) {
		return (aLeft < rect.right) && (rect.left < aRight) && (aTop < rect.bottom) && (rect.top < aBottom);
	}
	
	public int getWidth() {
		// Clamps inverted rectangles to zero.
		return (aLeft < aRight ? aRight - aLeft : 0);
	}

	public int getHeight() {
		return (aTop < aBottom ? aBottom - aTop : 0);
	}

	float getCenterX() {
		return aLeft + (getWidth() / 2.0f);
	}
	
	float getCenterY() {
		return aTop + (getHeight() / 2.0f);
	}

	final int getLeft() {
		return aLeft;
	}

	final int getTop() {
		return aTop;
	}

	final int getRight() {
		return aRight;
	}

	final int getBottom() {
		return aBottom;
	}

	/**
	 * Adds offsets up the parent chain. Example: root at x 20, parent at 100 inside it, this
	 * object at 10 gives 130.
	 */
	int getSurfaceLeft() {
		return (aParent == null ? aLeft : aLeft + aParent.getSurfaceLeft());
	}

	int getSurfaceTop() {
		return (aParent == null ? aTop : aTop + aParent.getSurfaceTop());
	}

	/**
	 * Right is shifted by the parent's surface left, the same offset as getSurfaceLeft, since both
	 * edges share the parent's origin.
	 */
	int getSurfaceRight() {
		return (aParent == null ? aRight : aRight + aParent.getSurfaceLeft());
	}

	int getSurfaceBottom() {
		return (aParent == null ? aBottom : aBottom + aParent.getSurfaceTop());
	}

	boolean isSurfaceVisible() {
		return aVisible && ((aParent == null) || aParent.isSurfaceVisible());
	}

	boolean isSurfaceRectVisible() {
		// An object counts as visible only with a positive size, its own flag set, and its
		// rectangle overlapping every ancestor.
		return aVisible && (getWidth() > 0) && (getHeight() > 0) && ((aParent == null) || aParent.isSurfaceRectVisible(aLeft, aTop, aRight, aBottom));
	}

	/**
	 * Moves the child rectangle into this object's parent coordinates by adding aLeft and aTop,
	 * then tests it against this object's own rectangle. Example: child 10,10,50,50 in a parent at
	 * 100,0,200,100 becomes 110,10,150,50 and intersects. The moved rectangle is passed on upward.
	 */
	boolean isSurfaceRectVisible(int left, int top, int right, int bottom) {
		return aVisible && intersects(left += aLeft, top += aTop, right += aLeft, bottom += aTop) && ((aParent == null) || aParent.isSurfaceRectVisible(left, top, right, bottom));
	}

	@Override
	public String toString() {
		// Prints raw edge differences, so an inverted rectangle shows a negative width here,
		// unlike getWidth.
		return aPage + "[" + getClass().getSimpleName() + ", " + ((aId != null) && (aId.length() > 0) ? "id=" + aId + ", " : "") + ((aLabel != null) && (aLabel.length() > 0) ? "label=" + aLabel + ", " : "") + "x=" + aLeft + ", y=" + aTop + ", width=" + (aRight - aLeft) + ", height=" + (aBottom - aTop) + "]";
	}

	/**
	 * Consumes every entry of type "animation" by setting it to null, even when mapObject returns
	 * null. The result array is allocated at the first hit, sized for the rest of the input, and
	 * trimmed afterwards.
	 */
	private static AbstractAnimationObject[] mapAnimations(final AbstractDataObject page, final JSONObject... dataArray) {
		if ((dataArray != null) && (dataArray.length > 0)) {
			int added = 0;
			AbstractAnimationObject[] objects = null;

			for (int i = 0; i < dataArray.length; ++i) {
				final JSONObject data = dataArray[i];

				if ((data != null) && "animation".equals(JSONUtils.optString(data, JSON_PROP_TYPE))) {
					final AbstractAnimationObject object = AbstractAnimationObject.mapObject(page, dataArray[i]);

					if (object != null) {
						if (objects == null) objects = new AbstractAnimationObject[dataArray.length - i];
						objects[added++] = object;
					}

					dataArray[i] = null;
				}
			}

			if (added != 0) {
				return (objects.length == added ? objects : Arrays.copyOf(objects, added));
			}
		}

		return AbstractAnimationObject.EMPTY;
	}

	/**
	 * Never returns null. A missing or empty type, or an unknown one, falls back to
	 * DataAreaObject; the missing-type warning is logged only for objects with a parent.
	 */
	static AbstractDataObject mapObject(final Page page, final AbstractDataObject parent, final File itemPath, final JSONObject data, final Collection<Entry<AbstractDataObject, JSONObject>> events) {
		final String type = JSONUtils.optString(data, JSON_PROP_TYPE);

		if ((type == null) || (type.length() == 0)) {
			if (parent != null) Log.w(AbstractDataObject.class, parent + "\nobject without type seen\n" + data.toString());
			return new DataAreaObject(page, parent, itemPath, data, events);
		}

		// mapping types to appropriate classes

		if ("area".equals(type)) {
			return new DataAreaObject(page, parent, itemPath, data, events);
		}
		else if ("image".equals(type)) {
			return new DataImageObject(page, parent, itemPath, data, events);
		}
		else if ("scrollview".equals(type)) {
			return new DataScrollViewObject(page, parent, itemPath, data, events);
		}
		else if ("scrolltext".equals(type)) {
			return new DataScrollTextObject(page, parent, itemPath, data, events);
		}
		else if ("gallery".equals(type)) {
			return new DataGalleryObject(page, parent, itemPath, data, events);
		}
		else if ("video".equals(type)) {
			return new DataVideoObject(page, parent, itemPath, data, events);
		}
		else if ("audio".equals(type)) {
			return new DataAudioObject(page, parent, itemPath, data, events);
		}
		else if ("html".equals(type)) {
			return new DataHtmlObject(page, parent, itemPath, data, events);
		}
		else if ("parallax".equals(type)) {
			return new DataParallaxObject(page, parent, itemPath, data, events);
		}
		else if ("parallaxlayer".equals(type)) {
			return new DataParallaxLayerObject(page, parent, itemPath, data, events);
		}
		else if ("custom".equals(type)) {
			return new DataCustomObject(page, parent, itemPath, data, events);
		}
		else if ("text".equals(type)) {
			return new DataTextObject(page, parent, itemPath, data, events);
		}
		else if ("threesixty".equals(type)) {
			return new DataThreeSixtyObject(page, parent, itemPath, data, events);
		}
		else if ("pdf".equals(type)) {
			return new DataPDFObject(page, parent, itemPath, data, events);
		}

		// fallback to default
		Log.w(AbstractDataObject.class, parent + "\nunsupported object type seen\n" + data.toString());
		return new DataAreaObject(page, parent, itemPath, data, events);
	}

	/**
	 * The array is sized from the first mapped index to the end and trimmed. Example: 5 entries,
	 * first mapped at index 1 gives length 4; with 3 mapped it is copied down to 3. With nothing
	 * mapped it returns the shared EMPTY.
	 */
	static AbstractDataObject[] mapObjects(final Page page, final AbstractDataObject parent, final File itemPath, final JSONObject[] objects, final Collection<Entry<AbstractDataObject, JSONObject>> events) {
		if ((objects != null) && (objects.length > 0)) {
			int added = 0;
			AbstractDataObject[] mapped = null;

			for (int i = 0; i < objects.length; ++i) {
				final JSONObject item = objects[i];

				if (item != null) {
					final AbstractDataObject obj = mapObject(page, parent, itemPath, item, events);

					if (obj != null) {
						if (mapped == null) mapped = new AbstractDataObject[objects.length - i];
						mapped[added++] = obj;
					}
				}
			}

			if (added != 0) {
				return (mapped.length == added ? mapped : Arrays.copyOf(mapped, added));
			}
		}

		return EMPTY;
	}

	/**
	 * Same as the array overload, but reads straight from a JSONArray and skips elements that are
	 * not objects.
	 */
	static AbstractDataObject[] mapObjects(final Page page, final AbstractDataObject parent, final File itemPath, final JSONArray objects, final Collection<Entry<AbstractDataObject, JSONObject>> events) {
		if ((objects != null) && (objects.length() > 0)) {
			final int size = objects.length();
			int added = 0;
			AbstractDataObject[] mapped = null;

			for (int i = 0; i < size; ++i) {
				final JSONObject item = objects.optJSONObject(i);

				if (item != null) {
					final AbstractDataObject obj = mapObject(page, parent, itemPath, item, events);

					if (obj != null) {
						if (mapped == null) mapped = new AbstractDataObject[size - i];
						mapped[added++] = obj;
					}
				}
			}

			if (added != 0) {
				return (mapped.length == added ? mapped : Arrays.copyOf(mapped, added));
			}
		}

		return EMPTY;
	}

	/**
	 * Attaches only the children to the container; each child attaches its own subtree in turn.
	 */
	void attach(final InternalContainerView parent) {
		attach(parent, aObjects);
	}

	static final void attach(final InternalContainerView parent, final AbstractDataObject... objects) {
		for (final AbstractDataObject obj : objects) {
			obj.attach(parent);
		}
	}

	void apply(final InternalView view) {
		// Needs aEvents mapped first. Clickable objects get any touch listener on the view
		// removed.
		if (aEvents[0].length > 0) view.setOnTouchListener(null);

		updateVisibility(view, aVisible);

		view.setAlpha(aAlpha);
        view.setRotation(aRotation);

		// Applies the background only when the color's alpha byte is non-zero.
		if ((aBackgroundColor & 0xff000000) != 0) {
			view.setBackgroundColor(aBackgroundColor);
		}

		if (aScrollLockIsSet) {
			final AbstractEngineView engineView = view.getEngineView();
			
			// @formatter:off
			if (engineView.isForceDefaultScrollLock()) view.setScrollLock(engineView.isDefaultScrollLock());
			else view.setScrollLock(aScrollLock);
			// @formatter:on
		}
	}

	/**
	 * A container view is only unbound from its data object. Other view groups recurse into
	 * children tagged with an object and then drop all their children.
	 */
	void detach(final InternalContainerView container, final View view, final boolean helper) {
		if (view instanceof InternalContainerView) {
			((InternalContainerView) view).setDataObject((AbstractDataObject) null);
		}
		else if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			final int children = group.getChildCount();

			for (int i = 0; i < children; ++i) {
				final View child = group.getChildAt(i);
				final AbstractDataObject obj = (AbstractDataObject) child.getTag(TAG_OBJ_ID);

				if (obj != null) obj.detach(container, child, helper);
			}

			group.removeAllViews();
		}
	}

	AbstractAnimationObject findAnimation(final String id) {
		// Null or empty ids find nothing, so the private search can call equals on id safely.
		return (id == null) || (id.length() <= 0) ? null : findAnimation(id, null);
	}

	/**
	 * Searches outward from this object: its own animations, then child subtrees, then content
	 * subtrees, then the parent. The callee argument is the node the search came from, so it is
	 * never searched twice and the walk does not bounce back.
	 */
	private AbstractAnimationObject findAnimation(final String id, final AbstractDataObject callee) {
		AbstractAnimationObject found = null;

		for (final AbstractAnimationObject obj : aAnimations) {
			if (id.equals(obj.aId)) {
				found = obj;
				break;
			}
		}

		if (found == null) {
			for (final AbstractDataObject obj : aObjects) {
				if (obj != callee) {
					found = obj.findAnimation(id, this);
					if (found != null) break;
				}
			}
		}

		if (found == null) {
			for (final AbstractDataObject obj : aContentObjects) {
				if (obj != callee) {
					found = obj.findAnimation(id, this);
					if (found != null) break;
				}
			}
		}

		if ((found == null) && (aParent != null) && (aParent != callee)) {
			found = aParent.findAnimation(id, this);
		}

		return found;
	}

	AbstractAnimationObject findAnimationOnCurrentPage(final String id) {
		return findAnimationOnCurrentPage(this, id);
	}

	static AbstractAnimationObject findAnimationOnCurrentPage(final AbstractDataObject exclude, final String id) {
		// Searches this object's tree first. If the current page differs from this object's page,
		// its tree is searched next, then each overlay page other than this object's page.
		AbstractAnimationObject found = exclude.findAnimation(id);

		if (found == null) {
			final Document doc = exclude.getDocument();
			final Page page = doc.getCurrentPage();
			final Page check = exclude.getPage();

			if (page != check) {
				final AbstractDataObject root = page.getPageData();
				if (root != null) found = root.findAnimation(id);
			}

			if (found == null) {
				for (final Page overlay : page.getOverlayPages()) {
					if (overlay != check) {
						final AbstractDataObject root = overlay.getPageData();
						if (root != null) found = root.findAnimation(id);
						if (found != null) break;
					}
				}
			}
		}

		return found;
	}

	AbstractDataObject findObject(final String id) {
		return (id == null) || (id.length() <= 0) ? null : findObject(id, null);
	}

	/**
	 * Same outward walk as findAnimation, but matches the objects' own ids, starting with this
	 * object.
	 */
	private AbstractDataObject findObject(final String id, final AbstractDataObject callee) {
		AbstractDataObject found = null;

		if (id.equals(aId)) {
			found = this;
		}
		else {
			for (final AbstractDataObject obj : aObjects) {
				if (obj != callee) {
					found = obj.findObject(id, this);
					if (found != null) break;
				}
			}
	
			if (found == null) {
				for (final AbstractDataObject obj : aContentObjects) {
					if (obj != callee) {
						found = obj.findObject(id, this);
						if (found != null) break;
					}
				}
			}
	
			if ((found == null) && (aParent != null) && (aParent != callee)) {
				found = aParent.findObject(id, this);
			}
		}

		return found;
	}

	protected View findView(final View src) {
		return findViewByObject(src, this);
	}

	protected static View findViewByObject(final View src, final AbstractDataObject obj) {
		return findViewByObject(src, obj, null, false);
	}
	
	/**
	 * Walks the view hierarchy looking for a view tagged with obj, checking src, then its
	 * children, then its parent. The walk never climbs past an AbstractEngineView. The callee view
	 * prevents going back the way the walk came.
	 */
	private static View findViewByObject(final View src, final AbstractDataObject obj, final View callee, boolean foundPage) {
		if ((src == null) || (obj == null)) return null;

		// ask src and check

		final AbstractDataObject check = (AbstractDataObject) src.getTag(TAG_OBJ_ID);

		if (check == obj) {
			return src;
		}
		
		// At the first tagged view, a page other than obj's restarts the search once from a page
		// view taken from the enclosing engine view, with foundPage set so no second jump happens.
		// If no engine view is found, the result is null.
		if ((foundPage == false) && (check != null)) {
			final Page objPage = obj.getPage();
			final Page checkPage = check.getPage();

			if (checkPage != objPage) {
				final AbstractEngineView engineView = AbstractEngineView.findEngineView(src);
				if (engineView == null) return null;

				final View view = engineView.getPageView(checkPage);

				return findViewByObject(view, obj, null, true);
			}

			foundPage = true;
		}

		// ask children (if any)

		if (src instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) src;
			final int children = group.getChildCount();

			for (int i = 0; i < children; ++i) {
				final View v = group.getChildAt(i);
				if (v == callee) continue;
				
				final View view = findViewByObject(v, obj, src, foundPage);
				if (view != null) return view;
			}
		}

		// ask parent
		
		final ViewParent parent = (src instanceof AbstractEngineView ? null : src.getParent());

		// @formatter:off
		return (parent instanceof View) && (parent != callee) ? findViewByObject((View) parent, obj, src, foundPage) : null;
		// @formatter:on
	}
	
	AbstractDataObject findObjectOnCurrentPage(final String id) {
		return findObjectOnCurrentPage(this, id);
	}

	static AbstractDataObject findObjectOnCurrentPage(final AbstractDataObject exclude, final String id) {
		AbstractDataObject found = exclude.findObject(id);

		if (found == null) {
			final Document doc = exclude.getDocument();
			final Page page = doc.getCurrentPage();
			final Page check = exclude.getPage();

			if (page != check) {
				final AbstractDataObject root = page.getPageData();
				if (root != null) found = root.findObject(id);
			}

			if (found == null) {
				for (final Page overlay : page.getOverlayPages()) {
					if (overlay != check) {
						final AbstractDataObject root = overlay.getPageData();
						if (root != null) found = root.findObject(id);
						if (found != null) break;
					}
				}
			}
		}

		return found;
	}

	void dispatchOnPageStart(final View view) {
		// One EventObject is shared by the whole subtree and finished only after every nested
		// dispatch returns.
		final EventObject event = EventObject.obtain(view);
		dispatchOnPageStart(view, event);
		event.finish();
	}

	private void dispatchOnPageStart(final View view, final EventObject event) {
		if (aEvents[3].length > 0) {
			// Uses the view found for this object, or the given view when none is found.
			final View child = findView(view);
			dispatchEventCall((child == null ? view : child), 3, event);
		}

		for (final AbstractDataObject obj : aObjects) {
			final View child = findViewByObject(view, obj);
			obj.dispatchOnPageStart(child == null ? view : child, event);
		}

		for (final AbstractDataObject obj : aContentObjects) {
			final View child = findViewByObject(view, obj);
			obj.dispatchOnPageStart(child == null ? view : child, event);
		}
	}

	boolean dispatchOnClick(final View view) {
		return dispatchEventCall(view, 0);
	}

	boolean dispatchOnShow(final View view) {
		Log.d(this, ".onShow(" + this + ")");
		return dispatchEventCall(view, 1);
	}

	boolean dispatchOnHide(final View view) {
		return dispatchEventCall(view, 2);
	}

	/**
	 * Wraps a single dispatch in a freshly obtained EventObject, finishing it even when no handler
	 * runs.
	 */
	private boolean dispatchEventCall(final View view, final int code) {
		boolean done = false;
		final EventObject event = EventObject.obtain(view);

		done = dispatchEventCall(view, code, event);

		event.finish();

		return done;
	}

	boolean dispatchEventCall(final View view, final int code, final EventObject event) {
		// Returns AbstractCall.dispatch's result, or false when no handlers exist for this code.
		final AbstractCall[] events = aEvents[code];

		if (events.length > 0) {
			return AbstractCall.dispatch(view, this, events, event, 0);
		}

		return false;
	}

	/**
	 * Checks only alpha, on the view and on each ancestor up to, not including, the engine view;
	 * visibility flags are not consulted.
	 */
	private static boolean isSlightlyVisibible(final View view) {
		if (view.getAlpha() == 0.0f) {
			return false;
		}

		ViewParent parent = view.getParent();

		while ((parent != null) && !(parent instanceof AbstractEngineView)) {
			if ((parent instanceof View) && (((View) parent).getAlpha() == 0.0f)) {
				return false;
			}

			parent = parent.getParent();
		}

		return true;
	}

	static boolean updateVisibility(final View view, final boolean visible) {
		// Showing a GONE view makes it INVISIBLE when its alpha is zero, otherwise VISIBLE.
		// Returns true only when the visibility was changed.
		if (visible && (view.getVisibility() == View.GONE)) {
			view.setVisibility((view.getAlpha() == 0.0f ? View.INVISIBLE : View.VISIBLE));
			return true;
		}

		if (!visible && (view.getVisibility() != View.GONE)) {
			view.setVisibility(View.GONE);
			return true;
		}

		return false;
	}

	static boolean updateVisibility(final View view, final int visible) {
		// Leaves GONE views untouched, and returns true only when it changed the visibility.
		final int visibility = view.getVisibility();

		if (visibility != View.GONE) {
			// @formatter:off
			if ((visible == View.VISIBLE) && (visibility == View.VISIBLE)) {
				view.setVisibility(View.INVISIBLE); return true;
			}
			
			if ((visible != View.VISIBLE) && (visibility == View.INVISIBLE)) {
				view.setVisibility(View.VISIBLE); return true;
			}
			// @formatter:on
		}

		return false;
	}

	/**
	 * An object is clickable when it has at least one click handler (code 0).
	 */
	boolean isClickable() {
		return aEvents[0].length > 0;
	}

	/**
	 * Useless only if every descendant is useless and the object has no visible background and no
	 * handler for any event code. Requires aEvents to be mapped.
	 */
	boolean isUseless() {
		if (aContentObjects.length > 0) {
			for (int i = 0; i < aContentObjects.length; ++i) {
				if (!aContentObjects[i].isUseless()) {
					return false;
				}
			}
		}

		if (aObjects.length > 0) {
			for (int i = 0; i < aObjects.length; ++i) {
				if (!aObjects[i].isUseless()) {
					return false;
				}
			}
		}

		if ((aBackgroundColor & 0xff000000) != 0) return false;

		if (aEvents.length > 0) {
			for (int i = 0; i < aEvents.length; ++i) {
				if (aEvents[i].length > 0) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Sizes the drawable to the object with its origin at 0,0; a null drawable or object is
	 * returned unchanged.
	 */
	final static <T extends Drawable> T setBounds(final T drawable, final AbstractDataObject obj) {
		if ((drawable != null) && (obj != null)) {
			drawable.setBounds(0, 0, obj.getWidth(), obj.getHeight());
		}

		return drawable;
	}

	/**
	 * Here only descendants are checked, content objects before children, so a leaf object always
	 * answers false.
	 */
	boolean containsText(final String text) {
		for (int i = 0; i < aContentObjects.length; ++i) {
			if (aContentObjects[i].containsText(text)) {
				return true;
			}
		}

		for (int i = 0; i < aObjects.length; ++i) {
			if (aObjects[i].containsText(text)) {
				return true;
			}
		}

		return false;
	}

}
