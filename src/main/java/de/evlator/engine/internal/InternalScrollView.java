/*
 * Scrolls its children by touch drag, fling, animated jumps and script calls, and can snap to
 * whole view-sized pages. dispatchTouchEvent decides per pointer whether a touch belongs to
 * scrolling, moves content through overScrollBy, and starts an OverScroller fling on release.
 * computeScroll then advances that scroller each frame, or springs back into range once it stops.
 * onLayout derives the content size, the active direction and the overscroll margins that both the
 * touch and fling paths read. Pointer ownership is shared with the container through takePointer,
 * offerPointer and per-pointer objects.
 */
package de.evlator.engine.internal;

import android.content.res.TypedArray;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.webkit.JavascriptInterface;
import android.widget.OverScroller;

import de.evlator.engine.document.Direction;
import de.evlator.engine.graphics.GraphicUtils;
import de.evlator.engine.util.IntSet;
import de.evlator.engine.util.Log;
import de.evlator.engine.util.ResourceLookup;

import java.lang.reflect.Method;

/**
 * Scrollview(vertical, horizontal or both).
 */
class InternalScrollView extends InternalContainerView
{
	/**
	 * Holds the View method that sets up scrollbars from theme attributes, or null when neither
	 * name was found, in which case the constructor skips scrollbar setup.
	 */
	private static final Method ANDROID_VIEW_INITIALIZE_SCROLLBARS;
	static
	{
		Method lMethod = null;
		
		try
		{
			// Failures of either lookup are swallowed, so loading the class never fails here; the
			// second name is tried only when the first lookup yields nothing.
			lMethod = View.class.getDeclaredMethod("initializeScrollbarsInternal", TypedArray.class);
		}
		catch (Throwable aThrowable)
		{
			// ignore
		}
		
		if (null == lMethod)
		{
			try
			{
				lMethod = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
			}
			catch (Throwable aThrowable)
			{
				// ignore
			}
		}
		
		ANDROID_VIEW_INITIALIZE_SCROLLBARS = lMethod;
	}
	
	/**
	 * Attribute set passed to obtainStyledAttributes for the scrollbar setup; null skips it.
	 */
	private static final int ANDROID_VIEW_ATTRS[] = ResourceLookup.getAndroidInternalAttributesArray("View");
	
	private OverScroller aScroller;
	
	/**
	 * When true, onLayout rounds the content size up to whole multiples of the view size and
	 * computeScroll snaps to the nearest page.
	 */
	private boolean aPaging;
	/**
	 * aDirection is the allowed direction set by setDirection; aCurrentDirection is the direction
	 * onLayout found actually scrollable, or null when nothing overflows.
	 */
	private Direction aDirection;
	private Direction aCurrentDirection;
	
	private int aTouchSlop, aVelocityMaximum;
	
	private VelocityTracker aVelocityTracker;
	
	/** the id of the touch used for scroll&fling. */
	private int aScrollTouchId;
	/**
	 * True while pointer aScrollTouchId drives the scroll; reset on up or cancel, or when that
	 * pointer's object disappears.
	 */
	private boolean aScrolling;
	/** the last coordinates used for scroll&fling of the touch aScrollTouchId. */
	private float aLastPosX, aLastPosY;
	
	/**
	 * Overscroll margins: a quarter of the view size on each scrolling axis, zero otherwise.
	 */
	private int aOverScrollWidth, aOverScrollHeight;
	
	/**
	 * Content extent, never smaller than the view, and padded to whole pages when paging.
	 */
	protected int aScrollContentWidth, aScrollContentHeight;
	
	private OnClickListener aOnClickListener;
	
	private boolean aLoop;
	
	/**
	 * Pointers that went down where canScrollAt refused; their moves never scroll, and each id is
	 * removed on up or cancel.
	 */
	private IntSet aIgnorePointerIds;
	
	/**
	 * While enabled and before this elapsed-realtime instant, the touch slop is zero, so any
	 * movement starts a scroll.
	 */
	private long aScrollTimeout;
	private boolean aScrollTimeoutEnabled;
	private boolean aTakeScrolling;
	
	InternalScrollView(final AbstractEngineView aEngineView)
	{
		super(aEngineView);
		
		aDirection = Direction.BOTH;
		aScrollTouchId = -1;
		aScrollTimeoutEnabled = false;
		
		// Slop and maximum fling velocity come already scaled to the display density.
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		aTouchSlop = configuration.getScaledTouchSlop();
		aVelocityMaximum = configuration.getScaledMaximumFlingVelocity();
		
		aScroller = new OverScroller(getContext());
		
		setScrollContainer(true);
		
		if (null != ANDROID_VIEW_ATTRS && null != ANDROID_VIEW_INITIALIZE_SCROLLBARS)
		{
			try
			{
				// Attributes are resolved from the theme; the array is recycled in finally even
				// when the invoke throws.
				TypedArray lTypedArray = getContext().getTheme().obtainStyledAttributes(ANDROID_VIEW_ATTRS);
				
				try
				{
					ANDROID_VIEW_INITIALIZE_SCROLLBARS.invoke(this, lTypedArray);
				}
				finally
				{
					lTypedArray.recycle();
				}
				
				// The view must draw for the scrollbars to appear; the overlay style draws them
				// over the content without adding padding.
				setWillNotDraw(false);
				setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
			}
			catch (Throwable aThrowable)
			{
				// A failure is only logged; the view still scrolls, just without scrollbars.
				Log.e(this, aThrowable);
			}
		}
	}
	
	/**
	 * A pointer without a PointerObject goes straight to the container. For known pointers the
	 * event is always consumed: down may catch a running fling, move may start or continue a drag,
	 * and up or cancel may start a fling and reset the scroll state.
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent aEvent)
	{
		final int lActionIndex = aEvent.getActionIndex();
		final int lPointerId = aEvent.getPointerId(lActionIndex);
		PointerObject lPointerObject = aPointerObjects.get(lPointerId);
		
		if (null == lPointerObject)
		{
			// ensures the velocity tracker to recycle if there arn't ongoing touch events.
			if (0 == aPointerObjects.size() && null != aVelocityTracker)
			{
				aVelocityTracker.recycle();
				aVelocityTracker = null;
			}
			
			return super.dispatchTouchEvent(aEvent);
		}
		
		final int lActionMasked = aEvent.getActionMasked();
		
		if (MotionEvent.ACTION_DOWN == lActionMasked || MotionEvent.ACTION_POINTER_DOWN == lActionMasked)
		{
			// Adding the scroll offset turns view coordinates into content coordinates.
			final float lAbsoluteX = aEvent.getX() + getScrollX();
			final float lAbsoluteY = aEvent.getY() + getScrollY();
			
			if (canScrollAt(lAbsoluteX, lAbsoluteY))
			{
				if (null == aVelocityTracker)
				{
					aVelocityTracker = VelocityTracker.obtain();
				}
				
				aLastPosX = aEvent.getX();
				aLastPosY = aEvent.getY();
				
				// A down during a running fling stops it and tries to take the pointer at once, so
				// touching moving content stops it instead of reaching a child. If takePointer
				// fails, dispatch continues normally.
				if (!aScroller.isFinished())
				{
					aScroller.forceFinished(true);
					aScrolling = true;
					
					if (takePointer(aEvent))
					{
						aScrollTouchId = lPointerObject.id;
						
						aVelocityTracker.addMovement(aEvent);
						
						return true;
					}
				}
			}
			else
			{
				if (null == aIgnorePointerIds)
				{
					aIgnorePointerIds = new IntSet();
				}
				
				aIgnorePointerIds.add(lPointerId);
			}
		}
		
		if (null != aVelocityTracker)
		{
			aVelocityTracker.addMovement(aEvent);
		}
		
		super.dispatchTouchEvent(aEvent);
		
		// Re-read because the container dispatch may have removed this pointer's object on up or
		// cancel.
		lPointerObject = aPointerObjects.get(lPointerId);
		
		if (null == lPointerObject)
		{
			if (-1 != aScrollTouchId && aScrollTouchId == lPointerId)
			{
				aScrollTouchId = -1;
				aScrolling = false;
				invalidate();
			}
			
			if (null != aVelocityTracker)
			{
				aVelocityTracker.recycle();
				aVelocityTracker = null;
			}
			
			return true;
		}
		else
		{
			if (lPointerObject.isOccupied(this))
			{
				// touch event wurde von einer "inner view" übernommen.
			}
			else if (null != aIgnorePointerIds && aIgnorePointerIds.has(lPointerId))
			{
				// event außerhalb angefangent, dann auch weiter ignorieren.
			}
			else if (MotionEvent.ACTION_MOVE == lActionMasked)
			{
				if (!aScrolling)
				{
					int lTouchSlop;
					
					if (!aScrollTimeoutEnabled || aScrollTimeout <= SystemClock.elapsedRealtime())
					{
						// The slop grows with the page scale; for example, a slop of 16 at scale
						// 1.5 gives 24 px.
						lTouchSlop = (int)(aTouchSlop * getPageScale());
					}
					else
					{
						lTouchSlop = 0;
					}
					
					// Only the distance on the axes of the current direction is compared; with a
					// null direction no branch matches and scrolling never starts.
					if (Direction.HORIZONAL == aCurrentDirection && (aTakeScrolling || GraphicUtils.distanceX(aEvent, aLastPosX) > lTouchSlop) || Direction.VERTICAL == aCurrentDirection && (aTakeScrolling || GraphicUtils.distanceY(aEvent, aLastPosY) > lTouchSlop) || Direction.BOTH == aCurrentDirection && (aTakeScrolling || GraphicUtils.distance(aEvent, aLastPosX, aLastPosY) > lTouchSlop))
					{
						// The anchor is reset where the slop was crossed, so the first drag step
						// does not jump by the slop distance.
						aLastPosX = aEvent.getX();
						aLastPosY = aEvent.getY();
						
						aScrolling = takePointer(aEvent);
						
						if (aScrolling)
						{
							aScrollTouchId = lPointerObject.id;
						}
					}
				}
				else
				{
					// When another view uses the pointer, the anchor follows the finger, so taking
					// control back does not jump by stale coordinates.
					if (!lPointerObject.isUser(this))
					{
						aLastPosX = aEvent.getX();
						aLastPosY = aEvent.getY();
					}
					
					if (lPointerObject.isOccupied(this))
					{
						// touch event wurde von einer "inner view" übernommen.
					}
					else
					{
						final int lSX = getScrollX();
						final int lSY = getScrollY();
						
						// Delta is last minus current: a finger moving 10 px left gives lDX = 10,
						// raising the scroll offset.
						final int lDX = Math.round(aLastPosX - aEvent.getX());
						final int lDY = Math.round(aLastPosY - aEvent.getY());
						
						// For example, content 1500 wide in a 500 px view gives lMaxX = 1000.
						// overScrollBy returns true when clamped at an edge.
						final int lMaxX = aScrollContentWidth - getWidth();
						final int lMaxY = aScrollContentHeight - getHeight();
						
						// overScrollBy returns true if the scroll position was clamped.
						if (!overScrollBy(
							Direction.HORIZONAL.select( aCurrentDirection, lDX, 0 ),
							Direction.VERTICAL.select( aCurrentDirection, lDY, 0 ),
							Direction.HORIZONAL.select( aCurrentDirection, lSX, aTmpContentLeft ),
							Direction.VERTICAL.select( aCurrentDirection, lSY, aTmpContentTop ),
							Direction.HORIZONAL.select( aCurrentDirection, lMaxX, 0 ),
							Direction.VERTICAL.select( aCurrentDirection, lMaxY, 0 ),
							Direction.HORIZONAL.select( aCurrentDirection, selectOverScrollValue(lMaxX, aOverScrollWidth), 0 ),
							Direction.VERTICAL.select( aCurrentDirection, selectOverScrollValue(lMaxY, aOverScrollHeight), 0 ),
							true))
						{
							// Not clamped means the move was fully applied, so the anchor advances
							// and the pointer stays taken.
							aLastPosX = aEvent.getX();
							aLastPosY = aEvent.getY();
							
							takePointer(aEvent);
						}
						else if (!isScrollLock())
						{
							// Clamped at an edge without scroll lock, so the pointer is offered
							// instead of taken.
							offerPointer(aEvent);
						}
						else
						{
							// With scroll lock the pointer stays taken even at an edge.
							takePointer(aEvent);
							
							aLastPosX = aEvent.getX();
							aLastPosY = aEvent.getY();
						}
					}
				}
			}
		}
		
		if (MotionEvent.ACTION_CANCEL == lActionMasked || MotionEvent.ACTION_UP == lActionMasked || MotionEvent.ACTION_POINTER_UP == lActionMasked)
		{
			// Pointer-up of other fingers also passes here, but only the scrolling pointer flings
			// or resets the scroll state.
			if (lPointerObject.id == aScrollTouchId)
			{
				if (MotionEvent.ACTION_CANCEL != lActionMasked)
				{ // fling
					final VelocityTracker lVelocityTracker = aVelocityTracker;
					
					// Velocity in pixels per second.
					lVelocityTracker.computeCurrentVelocity(1000); // 1000ms = 1sec
					
					// For example, content 1500 wide in a 500 px view gives lRight = 1000; a range
					// of zero or less zeroes the velocity on that axis, so no fling there.
					int lRight = computeHorizontalScrollRange() - getWidth();
					int lBottom = computeVerticalScrollRange() - getHeight();
					
					int xVel = lRight > 0 ? (int)lVelocityTracker.getXVelocity(lPointerId) : 0;
					int yVel = lBottom > 0 ? (int)lVelocityTracker.getYVelocity(lPointerId) : 0;
					
					xVel = Math.max(-aVelocityMaximum, Math.min(aVelocityMaximum, xVel)); // clamp velocity
					yVel = Math.max(-aVelocityMaximum, Math.min(aVelocityMaximum, yVel));
					
					final int lStartX = getScrollX();
					final int lStartY = getScrollY();
					
					// Velocities are negated because a finger moving right scrolls toward smaller
					// offsets; the fling stays within 0 to the range plus the overscroll margin.
					aScroller.fling(
						lStartX,
						lStartY,
						-xVel,
						-yVel,
						0,
						lRight,
						0,
						lBottom,
						selectOverScrollValue(lRight, aOverScrollWidth),
						selectOverScrollValue(lBottom, aOverScrollHeight));
				}
				
				aScrollTouchId = -1;
				aScrolling = false;
				
				invalidate();
			}
			
			// Size 1 means only this pointer's object remains, so the tracker is released after
			// the last finger.
			if (null != aVelocityTracker && 1 == aPointerObjects.size())
			{
				aVelocityTracker.recycle();
				aVelocityTracker = null;
			}
			
			if (null != aIgnorePointerIds)
			{
				aIgnorePointerIds.remove(lPointerId);
			}
		}
		
		return true;
	}
	
	/**
	 * Maps the overscroll mode to a margin: ALWAYS gives aOverScrollValue; IF_CONTENT_SCROLLS
	 * gives it only when the range is positive (range -20 gives 0, range 300 gives the margin);
	 * any other mode gives 0.
	 */
	int selectOverScrollValue(final int aTmpValue, final int aOverScrollValue)
	{
		switch (getOverScrollMode())
		{
			case OVER_SCROLL_ALWAYS:
				return aOverScrollValue;
				
			case OVER_SCROLL_IF_CONTENT_SCROLLS:
				return Math.max(0, aTmpValue) != 0 ? aOverScrollValue : 0;
				
			default: // OVER_SCROLL_NEVER
				return 0;
		}
	}
	
	
	@Override
	protected int computeHorizontalScrollRange()
	{
		return aScrollContentWidth;
	}
	
	@Override
	protected int computeVerticalScrollRange()
	{
		return aScrollContentHeight;
	}
	
	/**
	 * The content size is the children's extent but at least the view size; with paging it is
	 * rounded up, e.g. width 400 and content 900 gives 900 % 400 = 100, plus 300, for 1200, three
	 * pages.
	 */
	@Override
	protected void onLayout(final boolean aChanged, final int aLeft, final int aTop, final int aRight, final int aBottom)
	{
		super.onLayout(aChanged, aLeft, aTop, aRight, aBottom);
		
		final int lWidth = aRight - aLeft;
		final int lHeight = aBottom - aTop;
		
		aScrollContentWidth = Math.max(lWidth, super.computeHorizontalScrollRange());
		aScrollContentHeight = Math.max(lHeight, super.computeVerticalScrollRange());
		
		if (aPaging && 0 != lWidth && 0 != lHeight)
		{
			// This is a modulo by the view size, so a zero width or height leaves the size as it is.
			if (0 != aScrollContentWidth % lWidth)
			{
				aScrollContentWidth += lWidth - aScrollContentWidth % lWidth;
			}
			
			if (0 != aScrollContentHeight % lHeight)
			{
				aScrollContentHeight += lHeight - aScrollContentHeight % lHeight;
			}
		}
		
		// BOTH needs both axes overflowing; otherwise the first allowed, overflowing axis wins,
		// horizontal before vertical. Margins are a quarter of the view, e.g. width 400 gives 100.
		if (Direction.BOTH == aDirection && lWidth < aScrollContentWidth && lHeight < aScrollContentHeight)
		{
			aCurrentDirection = Direction.BOTH;
			aOverScrollWidth = lWidth / 4;
			aOverScrollHeight = lHeight / 4;
		}
		else if (aDirection.has(Direction.HORIZONAL) && lWidth < aScrollContentWidth)
		{
			aCurrentDirection = Direction.HORIZONAL;
			aOverScrollWidth = lWidth / 4;
			aOverScrollHeight = 0;
		}
		else if (aDirection.has(Direction.VERTICAL) && lHeight < aScrollContentHeight)
		{
			aCurrentDirection = Direction.VERTICAL;
			aOverScrollWidth = 0;
			aOverScrollHeight = lHeight / 4;
		}
		else
		{
			aCurrentDirection = null;
			aOverScrollWidth = 0;
			aOverScrollHeight = 0;
		}
	}

	/**
	 * Runs only while no touch is running. While the scroller is active, the view moves by the
	 * scroller position minus the actual position; otherwise springBack pulls it back into range.
	 */
	@Override
	public void computeScroll()
	{
		if (!aIsTouchRunning)
		{
			if (aScroller.computeScrollOffset())
			{
				// Same limits as the drag path, so fling and drag clamp alike.
				final int lMaxX = aScrollContentWidth - getWidth();
				final int lMaxY = aScrollContentHeight - getHeight();
				
				overScrollBy(
						Direction.HORIZONAL.select( aCurrentDirection, aScroller.getCurrX() - getScrollX(), 0 ),
						Direction.VERTICAL.select( aCurrentDirection, aScroller.getCurrY() - getScrollY(), 0 ),
						Direction.HORIZONAL.select( aCurrentDirection, getScrollX(), aTmpContentLeft),
						Direction.VERTICAL.select( aCurrentDirection, getScrollY(), aTmpContentTop),
						Direction.HORIZONAL.select( aCurrentDirection, lMaxX, 0 ),
						Direction.VERTICAL.select( aCurrentDirection, lMaxY, 0 ),
						Direction.HORIZONAL.select( aCurrentDirection, selectOverScrollValue(lMaxX, aOverScrollWidth), 0 ),
						Direction.VERTICAL.select( aCurrentDirection, selectOverScrollValue(lMaxY, aOverScrollHeight), 0 ),
						false);
			}
			else
			{
				// Without paging, the allowed range is the content bounds shifted by
				// aTmpContentLeft and aTmpContentTop.
				int lMinX = aTmpContentLeft;
				int lMaxX = aTmpContentLeft + aScrollContentWidth - getWidth();
				int lMinY = aTmpContentTop;
				int lMaxY = aTmpContentTop + aScrollContentHeight - getHeight();
				
				if (aPaging && 0 != getWidth() && 0 != getHeight())
				{
					// Offset within the current page: with width 400, left 0 and scroll 650, lX =
					// 250 > 200, so the target is 800; scroll 550 gives lX = 150 and target 400.
					// Min equals max, so springBack pulls to that one page.
					int lX = (getScrollX() - aTmpContentLeft) % getWidth();
					
					lMaxX = lMinX = getScrollX() - lX;
					
					if (lX > getWidth() / 2)
					{
						lMinX += getWidth();
						lMaxX = lMinX;
					}
					
					int lY = (getScrollY() - aTmpContentTop) % getHeight();
					
					lMaxY = lMinY = getScrollY() - lY;
					
					if (lY > getHeight() / 2)
					{
						lMinY += getHeight();
						lMaxY = lMinY;
					}
				}
				
				// springBack returns true when it started an animation; invalidate makes
				// computeScroll run again on the next frame.
				if (aScroller.springBack(getScrollX(), getScrollY(), lMinX, lMaxX, lMinY, lMaxY))
				{
					awakenScrollBars();
					invalidate ();
				}
			}
		}
		
		super.computeScroll();
	}
	
	/**
	 * Applies the position overScrollBy computed, which may lie within the overscroll margin.
	 */
	@Override
	protected void onOverScrolled(final int aScrollX, final int aScrollY, final boolean aClampedX, final boolean aClampedY)
	{
		scrollTo(aScrollX, aScrollY);
		
		awakenScrollBars();
		
		invalidate();
	}
	
	public boolean isPaging()
	{
		return aPaging;
	}
	
	/**
	 * Changing paging or direction requests a layout, because onLayout derives the content size
	 * and the current direction from them.
	 */
	public void setPaging(final boolean aPaging)
	{
		if (this.aPaging != aPaging)
		{
			this.aPaging = aPaging;
			requestLayout();
		}
	}
	
	public Direction getDirection()
	{
		return aDirection;
	}
	
	public void setDirection(final Direction aDirection)
	{
		if (this.aDirection != aDirection)
		{
			this.aDirection = aDirection;
			requestLayout();
		}
	}
	
	public boolean isScrollTimeoutEnabled()
	{
		return aScrollTimeoutEnabled;
	}
	
	/**
	 * Only gates the timeout check on the drag slop in dispatchTouchEvent.
	 */
	public void setScrollTimeoutEnabled(final boolean aScrollTimeoutEnabled)
	{
		this.aScrollTimeoutEnabled = aScrollTimeoutEnabled;
	}
	
	// View::isClickable wurde extra so überschrieben, damit die ScrollView als clickable wenn ein setOnClickListener(...) gestzt wurde.
	@Override
	@ViewDebug.ExportedProperty
	public boolean isClickable()
	{
		return super.isClickable() || null != aOnClickListener;
	}
	
	@Override
	public void setOnClickListener(final OnClickListener aOnClickListener)
	{
		this.aOnClickListener = aOnClickListener;
		super.setOnClickListener(aOnClickListener);
	}
	
	
	public boolean isLoop()
	{
		return aLoop;
	}
	
	public void setLoop(final boolean aLoop)
	{
		this.aLoop = aLoop;
	}
	
	/**
	 * Animates from the current offset to the target through the scroller, and computeScroll
	 * applies each step, clamping within the range plus the margins. Returns false when already
	 * there.
	 */
	public boolean jumpScrollTo(final int x, final int y)
	{
		final int lScrollX = getScrollX();
		final int lScrollY = getScrollY();
		
		if (lScrollX != x || lScrollY != y)
		{
			aScroller.startScroll(lScrollX, lScrollY, x - lScrollX, y - lScrollY);
			
			awakenScrollBars();
			invalidate ();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Always starts an animation, even for zero deltas, and always returns true.
	 */
	public boolean jumpScrollBy(final int x, final int y)
	{
		aScroller.startScroll(getScrollX(), getScrollY(), x, y);
		
		awakenScrollBars();
		invalidate ();
		
		return true;
	}
	
	
	
	/**
	 * Both ignore their arguments and return true whenever layout found an overflowing axis.
	 */
	public boolean canScrollBy(final float aDeltaX, final float aDeltaY)
	{
		return null != aCurrentDirection;
	}
	
	public boolean canScrollAt(final float aPosX, final float aPosY)
	{
		return null != aCurrentDirection;
	}
	
	@Override
	protected Object createJavaScriptObject()
	{
		return new JSInternalScrollViewObject(this);
	}
	
	private static class JSInternalScrollViewObject extends InternalView.JSInternalViewObject
	{
		JSInternalScrollViewObject(final InternalScrollView aInternalScrollView)
		{
			super(aInternalScrollView);
		}
		
		@JavascriptInterface
		public void scrollBy(final float aX, final float aY)
		{
			InternalScrollView lInternalScrollView = (InternalScrollView)getView();
			
			if (null != lInternalScrollView)
			{
				Document lDocument = lInternalScrollView.aDataObject.getDocument();
				
				// Document units are turned into pixels, and the result is cut to int, not
				// rounded. The scroll runs on the UI thread, as the script calls from its own.
				final int lX = (int)lDocument.applyDimension(aX);
				final int lY = (int)lDocument.applyDimension(aY);
				lInternalScrollView.post(() -> lInternalScrollView.jumpScrollBy(lX, lY));
			}
		}
		
		@JavascriptInterface
		public void scrollTo(final float aX, final float aY)
		{
			InternalScrollView lInternalScrollView = (InternalScrollView)getView();
			
			if (null != lInternalScrollView)
			{
				Document lDocument = lInternalScrollView.aDataObject.getDocument();
				
				// Same conversion and posting to the UI thread as scrollBy.
				final int lX = (int)lDocument.applyDimension(aX);
				final int lY = (int)lDocument.applyDimension(aY);
				lInternalScrollView.post(() -> lInternalScrollView.jumpScrollTo(lX, lY));
			}
		}
	}
	
	/**
	 * Returning true delays the children's pressed state, so a touch that turns into a scroll does
	 * not briefly show it.
	 */
	@Override
	public boolean shouldDelayChildPressedState()
	{
		return true;
	}
}
