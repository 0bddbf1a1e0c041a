/*
 * Acts as one node of an engine's view tree. It draws a normal or a high drawable, then optional
 * laid-out text, then its children, and it takes its measured size from its bound data object.
 * Touch events are recorded on pointer objects shared with the engine view, so the first opaque
 * view under a pointer can stop the touch. Bit flags track whether the view is really on screen
 * and pass that tracking down through nested InternalViews, and scale changes are pushed down the
 * tree as well. A lazily built JavaScript object lets script show, hide, move or retext the view,
 * moving that work onto the main looper.
 */
package de.evlator.engine.internal;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import de.evlator.graphics.PrepareableDrawable;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
class InternalView extends ViewGroup {

	/**
	 * Client-rect tracking bits live in aViewFlags: THIS means this view watches its own on-screen
	 * state, and CHILDREN means it passes resolves down to its InternalView children.
	 */
	private static final int FLAG_CLIENT_RECT_TRACKING_THIS = 0x00000001;
	private static final int FLAG_CLIENT_RECT_TRACKING_CHILDREN = 0x00000002;
	private static final int FLAG_CLIENT_RECT_TRACKING_MASK = FLAG_CLIENT_RECT_TRACKING_THIS | FLAG_CLIENT_RECT_TRACKING_CHILDREN;

	private static final int FLAG_SCALE_TRACKING_THIS = 0x00000010;
	/**
	 * The mask covers bits 0x10 and 0x20, but the code shown only ever sets 0x10, and only while
	 * both drawables are present.
	 */
	private static final int FLAG_SCALE_TRACKING_MASK = 0x00000030;

	/**
	 * Zero, so setting scroll lock off through setMyFlags simply clears the ENABLED bit under its
	 * mask.
	 */
	private static final int FLAG_SCROLLLOCK_DISABLED = 0x00000000;
	private static final int FLAG_SCROLLLOCK_ENABLED = 0x00000100;
	private static final int FLAG_SCROLLLOCK_MASK = FLAG_SCROLLLOCK_ENABLED;

	/**
	 * These bits live in aPrivateFlags, a separate int, so their values may match bits in
	 * aViewFlags without conflict.
	 */
	private static final int PFLAG_CLIENT_RECT_DIRTY = 0x00000004;
	private static final int PFLAG_CLIENT_RECT_VISIBLE = 0x00000008;

	/**
	 * Owning engine view; getScale and getContainerVisibility stop their upward walks when they
	 * reach it.
	 */
	final AbstractEngineView aParent;
	AbstractDataObject aDataObject;

	/**
	 * The same SparseArray instance the engine view holds, keyed by pointer id, so every
	 * InternalView of one engine sees the same pointer state.
	 */
	SparseArray<PointerObject> aPointerObjects;

	/** flag if touch is running */
	boolean aIsTouchRunning;

	/**
	 * Built once by getJavaScriptObject; setVisibility also synchronizes on it once it exists.
	 */
	private Object aJavaScriptObject;

	private CharSequence aText;
	/**
	 * Cached layout of aText for the width at build time; setText clears it and dispatchDraw
	 * rebuilds it.
	 */
	private Layout aTextLayout;

	private PrepareableDrawable aDrawable;
	private PrepareableDrawable aDrawableHigh;
	/**
	 * When true, dispatchDraw and isOpaqueAt prefer the high drawable even if a normal drawable is
	 * set.
	 */
	private boolean aDrawHigh;

	private int aPrivateFlags;
	private int aViewFlags;
	private Rect aTmpRect;

	/**
	 * Only the other view's engine view is taken over; drawables, text, flags and data object all
	 * start empty.
	 */
	InternalView(final InternalView pInternalView) {
		this(pInternalView.aParent);
	}

	InternalView(final AbstractEngineView pEngineView) {
		super(pEngineView.getContext());
		aParent = pEngineView;
		aPointerObjects = pEngineView.aPointerObjects;
	}

	final AbstractEngineView getEngineView() {
		return aParent;
	}

	// - Visibility and lifecycle -----------------------------------------------------------------

	@Override
	protected boolean onSetAlpha(final int pAlpha) {
		// Adjusts visibility before the framework handles the alpha, so a fully transparent view
		// turns INVISIBLE.
		updateVisibility(pAlpha);
		return super.onSetAlpha(pAlpha);
	}

	// fully transparent views become invisible, non transparent invisible views become visible again
	boolean updateVisibility(final int pAlpha) {
		// Returns whether visibility changed. For example, alpha 0 on a VISIBLE view gives
		// INVISIBLE and true, while a GONE view is never touched by alpha.
		final int lVisibility = getVisibility();
		if (lVisibility != GONE) {
			if (pAlpha == 0 && lVisibility == VISIBLE) {
				setVisibility(INVISIBLE);
				return true;
			}
			if (pAlpha > 0 && lVisibility == INVISIBLE) {
				setVisibility(VISIBLE);
				return true;
			}
		}
		return false;
	}

	protected void onGlobalInvisible() {}

	protected void onGlobalVisible() {}

	@Override
	protected void onSizeChanged(final int pWidth, final int pHeight, final int pOldwidth, final int pOldheight) {
		// Both drawables always cover the whole view, from (0,0) to the new width and height.
		PrepareableDrawable lDrawable = aDrawable;
		if (lDrawable != null) {
			lDrawable.setBounds(0, 0, pWidth, pHeight);
		}
		lDrawable = aDrawableHigh;
		if (lDrawable != null) {
			lDrawable.setBounds(0, 0, pWidth, pHeight);
		}
	}

	// - Drawable ---------------------------------------------------------------------------------

	PrepareableDrawable getDrawable() {
		return aDrawable;
	}

	void setDrawable(final PrepareableDrawable pDrawable) {
		// An identical reference does nothing. Otherwise the old drawable loses its callback, so
		// its invalidations stop reaching this view.
		final PrepareableDrawable lDrawable = aDrawable;
		if (lDrawable != pDrawable) {
			if (lDrawable != null) {
				lDrawable.setCallback(null);
			}
			aDrawable = pDrawable;
			if (pDrawable != null) {
				pDrawable.setCallback(this);
			}
			// The scale-tracking bit is set only while both drawables are present, and cleared
			// otherwise.
			setMyFlags(pDrawable != null && aDrawableHigh != null ? FLAG_SCALE_TRACKING_THIS : 0, FLAG_SCALE_TRACKING_MASK);
			invalidate();
		}
	}

	PrepareableDrawable getDrawableHigh() {
		return aDrawableHigh;
	}

	void setDrawableHigh(final PrepareableDrawable pDrawableHigh) {
		final PrepareableDrawable lDrawable = aDrawableHigh;
		if (lDrawable != pDrawableHigh) {
			if (lDrawable != null) {
				lDrawable.setCallback(null);
			}
			aDrawableHigh = pDrawableHigh;
			if (pDrawableHigh != null) {
				// Bounds are set right away from the current size, since onSizeChanged only runs
				// when the size changes.
				pDrawableHigh.setBounds(0, 0, getWidth(), getHeight());
				pDrawableHigh.setCallback(this);
			}
			setMyFlags(pDrawableHigh != null && aDrawable != null ? FLAG_SCALE_TRACKING_THIS : 0, FLAG_SCALE_TRACKING_MASK);
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(final Drawable pDrawable) {
		// Lets both drawables invalidate or schedule through this view as their callback.
		return pDrawable == aDrawable || pDrawable == aDrawableHigh || super.verifyDrawable(pDrawable);
	}

	@Override
	protected void dispatchDraw(final Canvas pCanvas) {
		// The high drawable wins when it is preferred or there is no normal one, and only once
		// prepare() succeeds and canDraw() is true. It then returns early, so text and children
		// are not drawn. Short-circuiting means prepare() runs only after the earlier checks pass.
		if ((aDrawHigh || aDrawable == null) && aDrawableHigh != null && aDrawableHigh.prepare() && aDrawableHigh.canDraw()) {
			aDrawableHigh.draw(pCanvas);
			return;
		}
		// If the normal drawable is not ready, nothing is painted for it, but text and children
		// are still drawn on top.
		if (aDrawable != null && aDrawable.prepare() && aDrawable.canDraw()) {
			aDrawable.draw(pCanvas);
		}

		final CharSequence lText = aText;
		if (lText != null) {
			if (aTextLayout == null) {
				// Wrapped to the current width with the engine view's shared paint.
				aTextLayout = TextParserUtils.toLayout(lText, getWidth(), aParent.aPaint);
			}
			aTextLayout.draw(pCanvas);
		}

		super.dispatchDraw(pCanvas);
	}

	// - Layout -----------------------------------------------------------------------------------

	@Override
	protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		final AbstractDataObject lDataObject = aDataObject;
		if (lDataObject != null) {
			// The data object's size is applied directly and the measure specs are ignored; only
			// views without a data object use ViewGroup's default.
			setMeasuredDimension(lDataObject.getWidth(), lDataObject.getHeight());
			return;
		}
		super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
	}

	@Override
	protected void onLayout(final boolean pChanged, final int pLeft, final int pTop, final int pRight, final int pBottom) {
		// Marks the rect dirty only when bounds actually changed. resolveClientRect then does
		// nothing unless tracking is on and something is dirty.
		if (pChanged) {
			aPrivateFlags |= PFLAG_CLIENT_RECT_DIRTY;
		}
		resolveClientRect();
	}

	// - Text -------------------------------------------------------------------------------------

	void setText(final CharSequence pText) {
		aText = pText;
		// Dropping the cached layout makes the next draw rebuild it from the new text.
		aTextLayout = null;
		requestLayout();
	}

	// - Touch and events -------------------------------------------------------------------------

	final PointerObject getPointerObject(final MotionEvent pEvent) {
		// Looks up the pointer that triggered this event, by its action index; the result is null
		// if the engine has no entry for that id.
		return aPointerObjects.get(pEvent.getPointerId(pEvent.getActionIndex()));
	}

	final boolean hasPointerObjects() {
		return aPointerObjects.size() > 0;
	}

	/**
	 * This and the following pointer helpers pass this view to the engine view, so the bookkeeping
	 * for pointer ownership and touch stops lives in one place.
	 */
	final boolean isPointerTouchStopped(final MotionEvent pEvent) {
		return aParent.isPointerTouchStopped(this, pEvent);
	}

	boolean putPointerTouchStopHint(final MotionEvent pEvent) {
		return aParent.putPointerTouchStopHint(this, pEvent);
	}

	void markPointerTouchStopResolved(final MotionEvent pEvent) {
		aParent.markPointerTouchStopResolved(this, pEvent);
	}


	boolean isPointerTouchStopResolved(final MotionEvent pEvent) {
		return aParent.isPointerTouchStopResolved(this, pEvent);
	}

	boolean putPointerScrollTarget(final MotionEvent pEvent) {
		return aParent.putPointerScrollTarget(this, pEvent);
	}

	boolean hasPointerOwner(final MotionEvent pEvent) {
		return aParent.hasPointerOwner(this, pEvent);
	}

	boolean isPointerOwner(final MotionEvent pEvent) {
		return aParent.isPointerOwner(this, pEvent);
	}

	boolean isPointerUser(final MotionEvent pEvent) {
		return aParent.isPointerUser(this, pEvent);
	}

	boolean takePointer(final MotionEvent pEvent) {
		return aParent.takePointer(this, pEvent);
	}

	void offerPointer(final MotionEvent pEvent) {
		aParent.offerPointer(this, pEvent);
	}

	boolean isOpaqueAt(final float pTouchX, final float pTouchY) {
		// Chooses a drawable by the same rule as dispatchDraw, but without calling prepare().
		if ((aDrawHigh || aDrawable == null) && aDrawableHigh != null && aDrawableHigh.canDraw()) {
			return aDrawableHigh.isOpaqueAt(pTouchX, pTouchY);
		}
		if (aDrawable != null && aDrawable.canDraw()) {
			return aDrawable.isOpaqueAt(pTouchX, pTouchY);
		}
		// A drawable that exists but cannot draw yet still counts as opaque, so it blocks touches.
		if (aDrawable != null || aDrawableHigh != null) {
			return true;
		}
		return isOpaque();
	}

	boolean dispatchOnClick(final float pVisibleX, final float pVisibleY) {
		final AbstractDataObject lDataObject = aDataObject;
		// A bound data object handles the click; otherwise the standard View click path runs.
		return lDataObject != null
			? lDataObject.dispatchOnClick(this)
			: performClick();
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent pEvent) {
		final int lActionMasked = pEvent.getActionMasked();
		// Only DOWN and POINTER_DOWN register this view as a target of the pointer; later events
		// go straight to super.
		if (lActionMasked == MotionEvent.ACTION_DOWN) {
			aIsTouchRunning = true;
		}
		try {
			if (lActionMasked == MotionEvent.ACTION_DOWN ||
				lActionMasked == MotionEvent.ACTION_POINTER_DOWN)
			{
				final PointerObject lPointerObject = getPointerObject(pEvent);
				if (lPointerObject != null) {
					// A pointer already stopped for this view is consumed here and never reaches
					// the children. In this branch the action is a down, so aIsTouchRunning stays
					// true.
					if (lPointerObject.isTouchStopped(this)) {
						// end of touch
						aIsTouchRunning = lActionMasked != MotionEvent.ACTION_CANCEL && lActionMasked != MotionEvent.ACTION_UP;
						return true;
					}

					// The first opaque view the pointer reaches marks the stop as resolved, so
					// views checked later for this pointer see it as already decided.
					if (!lPointerObject.isTouchStopResolved(this) && isOpaqueAt(pEvent.getX(), pEvent.getY())) {
						// found touch stop
						lPointerObject.markTouchStopResolved(this);
					}

					// Registers this view for the pointer, together with whether it locks
					// scrolling.
					lPointerObject.addTarget(this, pEvent, isScrollLock());
				}
			}

			return super.dispatchTouchEvent(pEvent);
		} finally {
			// Runs after every event, including the early return, so the flag becomes false only
			// after UP or CANCEL; a POINTER_UP, for example, leaves it true.
			aIsTouchRunning = lActionMasked != MotionEvent.ACTION_CANCEL && lActionMasked != MotionEvent.ACTION_UP;
		}
	}

	// - Me, myself I -----------------------------------------------------------------------------

	@Override
	public String toString() {
		// Appends the bound data object's description to the default View description when there
		// is one.
		return aDataObject != null
				? super.toString() + " " + aDataObject
				: super.toString();
	}

	// - JavaScript -------------------------------------------------------------------------------

	protected Object createJavaScriptObject() {
		// A factory that subclasses can override; getJavaScriptObject calls it at most once per
		// view.
		return new JSInternalViewObject(this);
	}

	final Object getJavaScriptObject() {
		// Double-checked locking on this view, so concurrent callers get the same single instance.
		if (aJavaScriptObject == null) synchronized (this) {
			if (aJavaScriptObject == null) {
				aJavaScriptObject = createJavaScriptObject();
			}
		}
		return aJavaScriptObject;
	}

	// - Manager stuff ----------------------------------------------------------------------------

	void onStart() {}

	void onPause() {}

	void onResume() {}

	void onStop() {}

	// - Client rect ------------------------------------------------------------------------------

	@Override
	protected void onVisibilityChanged(final View pView, final int pVisibility) {
		super.onVisibilityChanged(pView, pVisibility);

		if (pVisibility == VISIBLE) {
			// Reacts only when this view alone tracks itself (the THIS bit without the CHILDREN
			// bit) and is not currently marked visible; hiding reacts only while it is marked visible.
			if ((aViewFlags & FLAG_CLIENT_RECT_TRACKING_MASK) == FLAG_CLIENT_RECT_TRACKING_THIS &&
				(aPrivateFlags & PFLAG_CLIENT_RECT_VISIBLE) == 0)
			{
				// Forcing the dirty bit makes resolveClientRect measure again instead of returning
				// early.
				aPrivateFlags |= PFLAG_CLIENT_RECT_DIRTY;
				resolveClientRect();
			}
		} else if ((aViewFlags & FLAG_CLIENT_RECT_TRACKING_MASK) == FLAG_CLIENT_RECT_TRACKING_THIS &&
			(aPrivateFlags & PFLAG_CLIENT_RECT_VISIBLE) != 0)
		{
			// Clears both bits before notifying, so onGlobalInvisible fires once, and a later
			// resolve cannot fire it again while the view is still hidden.
			aPrivateFlags &= ~(PFLAG_CLIENT_RECT_DIRTY | PFLAG_CLIENT_RECT_VISIBLE);
			onGlobalInvisible();
			resolveClientRect();
		}
	}

	@Override
	public void setVisibility(final int pVisibility) {
		final Object lJavaScriptObject = aJavaScriptObject;
		// Once a JavaScript object exists, visibility changes hold its lock, so they cannot
		// interleave with its synchronized show, isVisible or toggleVisibility.
		if (lJavaScriptObject != null) synchronized (lJavaScriptObject) {
			super.setVisibility(pVisibility);
		} else {
			super.setVisibility(pVisibility);
		}
	}

	protected void resolveClientRect() {
		resolveClientRect(false);
	}

	/**
	 * pForceRefresh skips the dirty check; parents pass true because moving a parent shifts a
	 * child's global rect without marking the child dirty.
	 */
	void resolveClientRect(final boolean pForceRefresh) {
		final int lViewFlags = aViewFlags;
		if ((lViewFlags & FLAG_CLIENT_RECT_TRACKING_MASK) == 0 ||
			(!pForceRefresh && (aPrivateFlags & PFLAG_CLIENT_RECT_DIRTY) == 0))
		{
			// don't track or no changes -> we are fine with what we have
			return;
		}

		// flag is used now
		aPrivateFlags &= ~PFLAG_CLIENT_RECT_DIRTY;

		if ((lViewFlags & FLAG_CLIENT_RECT_TRACKING_THIS) != 0) {
			// we are interested in our changes
			if (aTmpRect == null) {
				aTmpRect = new Rect();
			}
			// The view counts as visible only if every ancestor up to the engine view leaves it
			// VISIBLE and part of it is on screen. Callbacks fire only on a change of state, not
			// on every resolve.
			if (getContainerVisibility() == VISIBLE && getGlobalVisibleRect(aTmpRect)) {
				// we are visible again
				if ((aPrivateFlags & PFLAG_CLIENT_RECT_VISIBLE) == 0) {
					aPrivateFlags |= PFLAG_CLIENT_RECT_VISIBLE;
					onGlobalVisible();
				}
			} else {
				// we are not visible anymore
				if ((aPrivateFlags & PFLAG_CLIENT_RECT_VISIBLE) != 0) {
					aPrivateFlags &= ~PFLAG_CLIENT_RECT_VISIBLE;
					onGlobalInvisible();
				}
			}
		}

		if ((aViewFlags & FLAG_CLIENT_RECT_TRACKING_CHILDREN) != 0) {
			// somebody asked on us to forward layout changes
			for (int c = 0, l = getChildCount(); c < l; c++) {
				final View lView = getChildAt(c);
				if (lView instanceof InternalView) {
					((InternalView) lView).resolveClientRect(true);
				}
			}
		}
	}

	@Override
	protected void onScrollChanged(final int pScrollX, final int pScrollY, final int pOldScrollX, final int pOldScrollY) {
		super.onScrollChanged(pScrollX, pScrollY, pOldScrollX, pOldScrollY);
		// Scrolling moves the children on screen. The dirty bit is resolved on the next
		// computeScroll or layout rather than here.
		aPrivateFlags |= PFLAG_CLIENT_RECT_DIRTY;
	}

	protected void setClientRectTracking(final boolean pFlag) {
		// Enabling sets CHILDREN on every InternalView ancestor that exists now, so resolves reach
		// this view. Disabling clears only this view's THIS bit, and ancestors keep their CHILDREN
		// bit.
		if (pFlag && (aViewFlags & FLAG_CLIENT_RECT_TRACKING_THIS) == 0) {
			addMyFlags(FLAG_CLIENT_RECT_TRACKING_THIS, FLAG_CLIENT_RECT_TRACKING_MASK);
			for (ViewParent lParent = getParent(); lParent != null; lParent = lParent.getParent()) {
				if (lParent instanceof InternalView) {
					((InternalView) lParent).addMyFlags(FLAG_CLIENT_RECT_TRACKING_CHILDREN, FLAG_CLIENT_RECT_TRACKING_MASK);
				}
			}
		} else if (!pFlag) {
			clearMyFlags(FLAG_CLIENT_RECT_TRACKING_THIS, FLAG_CLIENT_RECT_TRACKING_MASK);
		}
	}

	@Override
	protected boolean addViewInLayout(final View pChild, final int pIndex, final LayoutParams pParams, final boolean pPreventRequestLayout) {
		if (super.addViewInLayout(pChild, pIndex, pParams, pPreventRequestLayout)) {
			// A child that already tracks gives this view and its InternalView ancestors the
			// CHILDREN bit, covering tracking that was enabled before the child was attached.
			if (pChild instanceof InternalView && (((InternalView) pChild).aViewFlags & FLAG_CLIENT_RECT_TRACKING_MASK) != 0) {
				addMyFlags(FLAG_CLIENT_RECT_TRACKING_CHILDREN, FLAG_CLIENT_RECT_TRACKING_MASK);
				for (ViewParent lParent = getParent(); lParent != null; lParent = lParent.getParent()) {
					if (lParent instanceof InternalView) {
						((InternalView) lParent).addMyFlags(FLAG_CLIENT_RECT_TRACKING_CHILDREN, FLAG_CLIENT_RECT_TRACKING_MASK);
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	protected void attachViewToParent(final View pChild, final int pIndex, final LayoutParams pParams) {
		super.attachViewToParent(pChild, pIndex, pParams);
		// Unlike addViewInLayout, this marks only this view and does not walk up to the ancestors.
		if (pChild instanceof InternalView && (((InternalView) pChild).aViewFlags & FLAG_CLIENT_RECT_TRACKING_MASK) != 0) {
			addMyFlags(FLAG_CLIENT_RECT_TRACKING_CHILDREN, FLAG_CLIENT_RECT_TRACKING_MASK);
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Runs during drawing, giving a regular point where dirty state left by scrolling is
		// resolved.
		resolveClientRect();
	}

	@Override
	public void setOnClickListener(final OnClickListener pOnClickListener) {
		// Both branches store the listener; the view's clickable state stays as it was before the
		// call.
		if (isClickable()) {
			super.setOnClickListener(pOnClickListener);
		} else {
			super.setOnClickListener(pOnClickListener);
			// setOnClickListener() makes the view clickable, just turn it off again
			setClickable(false);
		}
	}

	// - Scale ---------------------------------------------------------------------------------------------------------

	protected void onScaleChanged() {}

	/**
	 * Scale belongs to the ancestor directly under the engine view. For C inside B inside A inside
	 * the engine, the loop stops at A and returns A's scaleX. A walk that never meets the engine
	 * view ends in 1.
	 */
	public float getScale() {
		// if we are a direct child of the container, we own this scale information
		// otherwise we should ask our parent
		if (getParent() == aParent) {
			return getScaleX();
		} else {
			ViewParent lParent = this;
			while (lParent != null && lParent.getParent() != aParent) {
				lParent = lParent.getParent();
			}

			return lParent != null ? ((InternalView) lParent).getScale() : 1f;
		}
	}

	public void setScale(final float pNewScale) {
		final float lOldScaleX = getScaleX();
		final float lOldScaleY = getScaleY();
		// Both axes go through super, so nothing is dispatched per axis. One notification follows
		// if either stored value actually changed; for example, X=1 and Y=2 set to 1 dispatches
		// once.
		if (pNewScale != lOldScaleX || pNewScale != lOldScaleY) {
			super.setScaleX(pNewScale);
			super.setScaleY(pNewScale);
			if (lOldScaleX != getScaleX() || lOldScaleY != getScaleY()) {
				dispatchOnScaleChanged();
			}
		}
	}

	@Override
	public void setScaleX(final float pNewScale) {
		final float lOldScale = getScaleX();
		super.setScaleX(pNewScale);
		// Notifies only if the stored value really changed, so setting the same scale again is
		// silent.
		if (getScaleX() != lOldScale) {
			dispatchOnScaleChanged();
		}
	}

	@Override
	public void setScaleY(final float pNewScale) {
		final float lOldScale = getScaleY();
		super.setScaleY(pNewScale);
		if (getScaleY() != lOldScale) {
			dispatchOnScaleChanged();
		}
	}

	/**
	 * A depth-first walk that notifies this view before its children. GONE children and their
	 * whole subtrees are skipped, but INVISIBLE ones are still notified.
	 */
	void dispatchOnScaleChanged() {
		// let ourself know we have changed our scale
		onScaleChanged();

		// and our visible children
		for (int i = 0, l = getChildCount(); i < l; i++) {
			final View lView = getChildAt(i);
			if (lView.getVisibility() != GONE && lView instanceof InternalView) {
				((InternalView) lView).dispatchOnScaleChanged();
			}
		}
	}

	// - Scroll lock ------------------------------------------------------------------------------

	public boolean isScrollLock() {
		// Reads only the ENABLED bit; the other flags do not affect the result.
		return (aViewFlags & FLAG_SCROLLLOCK_MASK) == FLAG_SCROLLLOCK_ENABLED;

	}

	public void setScrollLock(final boolean pFlag) {
		setMyFlags(pFlag ? FLAG_SCROLLLOCK_ENABLED : FLAG_SCROLLLOCK_DISABLED, FLAG_SCROLLLOCK_MASK);
	}

	// - View flags manipulation ------------------------------------------------------------------

	protected final void addMyFlags(final int pFlags, final int pMask) {
		// ORs into the current flags, so bits already set under the mask stay set. For example,
		// CHILDREN is added while THIS is kept.
		setMyFlags(pFlags | aViewFlags, pMask);
	}

	protected final void clearMyFlags(final int pFlags, final int pMask) {
		// Example: flags 0x3, with clearMyFlags(0x1, 0x3) passing 0x2 to setMyFlags, leave
		// CHILDREN only.
		setMyFlags(~(pFlags & pMask) & aViewFlags, pMask);
	}

	protected final void setMyFlags(final int pFlags, final int pMask) {
		final int lOldViewFlags = aViewFlags;
		// Only bits inside pMask change. For example, flags 0x101 with setMyFlags(0x010, 0x030)
		// become 0x111.
		aViewFlags = (pFlags & pMask) | (~pMask & aViewFlags);

		final int lChangedFlags = lOldViewFlags ^ aViewFlags;
		if (lChangedFlags != 0) {
			// A change in tracking marks the rect dirty; it is resolved later by layout, scrolling
			// or a forced resolve, not here.
			if ((lChangedFlags & FLAG_CLIENT_RECT_TRACKING_MASK) != 0) {
				aPrivateFlags |= PFLAG_CLIENT_RECT_DIRTY;
			}
		}
	}

	// - Utility ----------------------------------------------------------------------------------

	protected final int getContainerVisibility() {
		// Merges ancestor visibility up to, but not including, the engine view. INVISIBLE or GONE
		// on any ancestor overrides, and the walk stops at the first GONE; for example, a VISIBLE
		// view under an INVISIBLE parent yields INVISIBLE.
		int lVisibility = getVisibility();

		ViewParent lParent = getParent();
		while (lVisibility != GONE && lParent != null && lParent != aParent) {
			if (lParent instanceof View) {
				final int lParentVisibility = ((View) lParent).getVisibility();
				if (lParentVisibility != lVisibility) {
					if (lParentVisibility == INVISIBLE) {
						lVisibility = INVISIBLE;
					} else if (lParentVisibility == GONE) {
						lVisibility = GONE;
					}
				}
			}

			lParent = lParent.getParent();
		}

		return lVisibility;
	}

	// - JavaScript -------------------------------------------------------------------------------

	static class JSInternalViewObject {

		/**
		 * Message codes the script bridge posts to the main looper when show or hide is called off
		 * the UI thread.
		 */
		private static final int MSG_SHOW = 1;
		private static final int MSG_HIDE = 2;

		/**
		 * A weak reference, so the script-side object does not keep the view alive; every method
		 * checks for null after collection.
		 */
		private WeakReference<?> aView;
		private Handler aHandler;

		JSInternalViewObject(final InternalView pView) {
			super();
			aView = new WeakReference<>(pView);
		}

		@SuppressWarnings("unchecked")
		final <T> T getView() {
			return (T) aView.get();
		}

		final Handler getHandler() {
			// Created on first use, on the main looper of the view's context; it stays null if the
			// view has already been collected.
			if (aHandler == null) {
				View lView = getView();
				if (lView != null) {
					aHandler = new Handler(lView.getContext().getMainLooper(), createCallback());
				}
			}
			return aHandler;
		}

		Handler.Callback createCallback() {
			return new JSInternalViewHandlerCallback();
		}

		final boolean sendEmptyMessage(final int pMessage) {
			final Handler lHandler = getHandler();
			return lHandler != null && lHandler.sendEmptyMessage(pMessage);
		}

		final boolean hasMessage(final int pMessage) {
			// False until a handler exists, since no message can have been queued before then.
			return aHandler != null && aHandler.hasMessages(pMessage);
		}

		final void removeMessages(final int pMessage) {
			if (aHandler != null) {
				aHandler.removeMessages(pMessage);
			}
		}

		final boolean isUiThread() {
			// Uses the handler's looper once it exists, otherwise the view's main looper; false
			// when the view is gone.
			if (aHandler != null) {
				return aHandler.getLooper().getThread() == Thread.currentThread();
			}
			View lView = getView();
			return lView != null && lView.getContext().getMainLooper().getThread() == Thread.currentThread();
		}

		private class JSInternalViewHandlerCallback implements Handler.Callback {

			@Override
			public boolean handleMessage(final Message pMessage) {
				// Runs on the main looper, and show and hide then act directly because isUiThread
				// is true there.
				switch (pMessage.what) {
				case MSG_SHOW:
					show();
					return true;
				case MSG_HIDE:
					hide();
					return true;
				default:
					return false;
				}
			}

		}

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public final Object getElementById(final String pId) {
			InternalView lView = getView();
			if (lView != null) {
				// Resolves the id through this view's data object, maps the match to its view, and
				// returns that view's script object, or null for anything that is not an
				// InternalView.
				View lElement = AbstractDataObject.findViewByObject(lView, lView.aDataObject.findObject(pId));
				return lElement instanceof InternalView ? ((InternalView) lElement).getJavaScriptObject() : null;
			}

			return null;
		}

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public final synchronized boolean isVisible() {
			// Pending messages decide first, so a queued show counts as visible before it is
			// applied. Otherwise anything not GONE, including INVISIBLE, counts as visible.
			if (hasMessage(MSG_SHOW)) {
				return true;
			}
			if (hasMessage(MSG_HIDE)) {
				return false;
			}

			final InternalView lView = getView();
			return lView != null && lView.getVisibility() != GONE;
		}

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public final synchronized void toggleVisibility() {
			// Decides from isVisible, so a queued show or hide is taken into account.
			if (isVisible()) {
				hide();
			} else {
				show();
			}
		}

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public final synchronized void show() {
			// we are in a different thread context when calling the JavaWrapper methods so we have to do some things manually
			// remove potential hide messages
			if (hasMessage(MSG_SHOW)) {
				// Off the UI thread a show already queued is enough, so this returns. On the UI
				// thread the queued show is dropped and carried out right away.
				if (!isUiThread()) {
					return;
				}
				removeMessages(MSG_SHOW);
			}

			removeMessages(MSG_HIDE);

			final InternalView lView = getView();
			// Acts only on a GONE view. For example, hide then show from script queues MSG_HIDE,
			// show removes it, and the view, never hidden, is left alone.
			if (lView != null && lView.getVisibility() == GONE) {
				if (!isUiThread()) {
					sendEmptyMessage(MSG_SHOW);
				} else if (AbstractDataObject.updateVisibility(lView, true)) {
					lView.aDataObject.dispatchOnShow(lView);
				}
			}
		}

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public final void hide() {
			// we are in a different thread context when calling the JavaWrapper methods so we have to do some things manually
			// remove potential show messages
			if (hasMessage(MSG_HIDE)) {
				// Mirrors show: off the UI thread an already queued hide ends the call, and on the
				// UI thread it is run now.
				if (!isUiThread()) {
					return;
				}
				removeMessages(MSG_HIDE);
			}

			removeMessages(MSG_SHOW);

			final InternalView lView = getView();
			// Anything not GONE, including INVISIBLE, is hidden.
			if (lView != null && lView.getVisibility() != GONE) {
				if (!isUiThread()) {
					sendEmptyMessage(MSG_HIDE);
				} else if (AbstractDataObject.updateVisibility(lView, false)) {
					lView.aDataObject.dispatchOnHide(lView);
				}
			}
		}

		@SuppressWarnings({"UnusedDeclaration", "deprecation"})
		@JavascriptInterface
		public final void setAlpha(final float pAlpha) {
			final InternalView lView = getView();
			if (lView != null) {
				// Script calls arrive off the UI thread, so the change is posted to the view.
				lView.post(() -> lView.setAlpha(pAlpha));
			}
		}

		@SuppressWarnings({"UnusedDeclaration", "deprecation"})
		@JavascriptInterface
		public final void setRotation(final float pRotation) {
			final InternalView lView = getView();
			if (lView != null) {
				lView.post(() -> lView.setRotation(pRotation));
			}
		}

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public final void setX(final float pX) {
			final InternalView lView = getView();
			if (lView != null) {
				// The value is converted by the document's applyDimension inside the posted task,
				// on the UI thread.
				lView.post(() -> lView.setX(lView.aDataObject.getDocument().applyDimension(pX)));
			}
		}

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public final void setY(final float pY) {
			final InternalView lView = getView();
			if (lView != null) {
				lView.post(() -> lView.setY(lView.aDataObject.getDocument().applyDimension(pY)));
			}
		}

		@SuppressWarnings("UnusedDeclaration")
		@JavascriptInterface
		public final void setText(final String pText) {
			final InternalView lView = getView();
			if (lView != null) {
				if (pText != null) {
					// Text is parsed against the document before being set; null clears the text
					// and its cached layout.
					lView.post(() -> lView.setText(TextParserUtils.parse(lView.aDataObject.getDocument(), pText)));
				} else {
					lView.post(() -> lView.setText(null));
				}
			}
		}

	}

}
