/*
 * Scrolls its content by drag, fling or short animation and keeps its sibling instances at the
 * same position. Touches pass to the children until onInterceptTouchEvent sees movement beyond the
 * slop; onTouchEvent then turns moves into buddyScrollTo calls and a fast release into an
 * OverScroller fling. computeScroll replays each running scroller position through buddyScrollTo,
 * so flings and jumps move the buddies too. Subclasses supply the range through getScrollMaxX/Y
 * and react to touches through onPressedAt, clearPressed and onClickAt.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

/**
 * A scrolling layout that scrolls together with its buddies: the other ScrollBuddyLayouts in the
 * same parent (e.g. the broadcast grid with its time line and channel column). Dragging or flinging
 * one scrolls each buddy along the axes the dragged one scrolls on; each view keeps within
 * 0..getScrollMaxX/Y and may pin an axis in its scrollTo. A tap without dragging reports
 * onClickAt, a touch down onPressedAt and its end clearPressed. With the paging touch slop a drag
 * starts only after the (larger) paging distance, leaving short horizontal moves to the subclass.
 */
public class ScrollBuddyLayout extends ViewGroup {

	/**
	 * Length of the jump animation in milliseconds.
	 */
	private static final int JUMP_SCROLL_DURATION = 250;

	/** the distance a touch moves before it drags */
	protected int aTouchSlop;
	/** the paging distance a touch moves before it drags, with the paging touch slop */
	protected int aPagingTouchSlop;
	/** the slowest move that flings, in px/s */
	protected int aVelocityMin;
	/**
	 * The fastest fling speed in px/s; faster releases are capped to it.
	 */
	protected int aVelocityMax;

	private final OverScroller aScroller;
	private VelocityTracker aVelocityTracker;
	private final PointF aTouchDown = new PointF();
	private final PointF aTouchLast = new PointF();
	private boolean aDragging;
	/**
	 * Set only by a fling, so a jump animation never counts as flinging.
	 */
	private boolean aFlinging;
	/**
	 * Set when a touch went down on a running scroll: that touch only stops the scroll and gives
	 * no press or tap.
	 */
	private boolean aTouchStoppedScroll;
	private boolean aUsePagingTouchSlop;
	private boolean aNoTouchEnabled;
	private boolean aDontLimitChildren;

	public ScrollBuddyLayout(final Context pContext) {
		this(pContext, null);
	}

	public ScrollBuddyLayout(final Context pContext, final AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public ScrollBuddyLayout(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		final ViewConfiguration configuration = ViewConfiguration.get(pContext);
		aTouchSlop = configuration.getScaledTouchSlop();
		aPagingTouchSlop = configuration.getScaledPagingTouchSlop();
		aVelocityMin = configuration.getScaledMinimumFlingVelocity();
		aVelocityMax = configuration.getScaledMaximumFlingVelocity();
		aScroller = new OverScroller(pContext);
		// Lets subclasses draw their own content in onDraw.
		setWillNotDraw(false);
	}

	/* ---------------- range and buddies ---------------- */

	/** The largest horizontal scroll position; 0 when the view doesn't scroll horizontally. */
	protected int getScrollMaxX() {
		return 0;
	}

	/** The largest vertical scroll position; 0 when the view doesn't scroll vertically. */
	protected int getScrollMaxY() {
		return 0;
	}

	private static int clamp(final int pValue, final int pMax) {
		// A negative maximum acts as 0: clamp(150, 100) is 100, clamp(-5, 100) is 0, clamp(50, -3)
		// is 0.
		return Math.max(0, Math.min(pValue, Math.max(0, pMax)));
	}

	/**
	 * Scrolls this view to the position (kept in range) and each buddy along the axes this view
	 * scrolls on.
	 */
	public void buddyScrollTo(final int pX, final int pY) {
		final int maxX = getScrollMaxX();
		final int maxY = getScrollMaxY();
		final int x = clamp(pX, maxX);
		final int y = clamp(pY, maxY);
		scrollTo(x, y);
		final ViewParent parent = getParent();
		if (parent instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) parent;
			for (int i = 0, n = group.getChildCount(); i < n; i++) {
				final View child = group.getChildAt(i);
				// Only direct siblings count, and they get plain scrollTo, so they don't pass the
				// move on again.
				if (child != this && child instanceof ScrollBuddyLayout) {
					final ScrollBuddyLayout buddy = (ScrollBuddyLayout) child;
					// A buddy follows only on an axis this view can scroll, clamped to the buddy's
					// own range. A time line with no vertical range dragged to x 300 moves the
					// grid to x 300 (or the grid's own maximum) and leaves the grid's y as it was.
					buddy.scrollTo(maxX > 0 ? clamp(x, buddy.getScrollMaxX()) : buddy.getScrollX(),
					        maxY > 0 ? clamp(y, buddy.getScrollMaxY()) : buddy.getScrollY());
				}
			}
		}
	}

	/** Scrolls this view and its buddies to the position in a short animation. */
	public void buddyJumpScrollTo(final int pX, final int pY) {
		final int x = clamp(pX, getScrollMaxX());
		final int y = clamp(pY, getScrollMaxY());
		// Any running fling is cut off first; the animation itself runs through computeScroll,
		// which moves the buddies each frame.
		aScroller.forceFinished(true);
		aFlinging = false;
		// No animation when the clamped target is where the view already is.
		if (x != getScrollX() || y != getScrollY()) {
			aScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), JUMP_SCROLL_DURATION);
			postInvalidateOnAnimation();
		}
	}

	@Override
	public void computeScroll() {
		// Called while drawing; each step moves this view and its buddies and asks for another
		// frame until the scroller is done.
		if (aScroller.computeScrollOffset()) {
			buddyScrollTo(aScroller.getCurrX(), aScroller.getCurrY());
			postInvalidateOnAnimation();
		}
		else {
			aFlinging = false;
		}
	}

	/** Where a running scroll or fling ends vertically; the position when none runs. */
	public int getFinalScrollY() {
		return aScroller.isFinished() ? getScrollY() : aScroller.getFinalY();
	}

	public void stopScroll() {
		aScroller.forceFinished(true);
		aFlinging = false;
	}

	public boolean isDragging() {
		return aDragging;
	}

	public boolean isFlinging() {
		return aFlinging && !aScroller.isFinished();
	}

	/** Dragged, flung or animated. */
	public boolean isScrolling() {
		return aDragging || !aScroller.isFinished();
	}

	/* ---------------- settings ---------------- */

	/** Children keep their measured size and own position instead of filling the view. */
	public void setDontLimitChildren(final boolean pDontLimitChildren) {
		aDontLimitChildren = pDontLimitChildren;
		requestLayout();
	}

	/** While set, touches are taken and ignored. */
	public void setNoTouchEnabled(final boolean pNoTouchEnabled) {
		aNoTouchEnabled = pNoTouchEnabled;
	}

	public void setUsePagingTouchSlop(final boolean pUsePagingTouchSlop) {
		aUsePagingTouchSlop = pUsePagingTouchSlop;
	}

	/* ---------------- touch ---------------- */

	/** A tap at the point (view coordinates); true when it was handled. */
	protected boolean onClickAt(final PointF pPoint) {
		return false;
	}

	/** A touch went down at the point (view coordinates). */
	protected void onPressedAt(final PointF pPoint) {
	}

	/** The touch that pressed ended or turned into a drag. */
	protected void clearPressed() {
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent pEvent) {
		switch (pEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Recorded here as well, because when a child takes the touch, onTouchEvent never
				// sees this down, yet exceedsSlop still measures from it.
				aTouchDown.set(pEvent.getX(), pEvent.getY());
				aTouchLast.set(aTouchDown);
				// A touch landing on a running scroll is taken from the children so it can stop
				// the scroll.
				return !aScroller.isFinished();
			case MotionEvent.ACTION_MOVE:
				// Once the finger has moved beyond the slop, the gesture is taken from the
				// children and becomes a drag.
				return exceedsSlop(pEvent);
			default:
				return false;
		}
	}

	private boolean exceedsSlop(final MotionEvent pEvent) {
		final float dx = pEvent.getX() - aTouchDown.x;
		final float dy = pEvent.getY() - aTouchDown.y;
		final int slop = aUsePagingTouchSlop ? aPagingTouchSlop : aTouchSlop;
		// Squared distances avoid a square root: with a slop of 8, a move of (6, 6) gives 72 > 64
		// and drags, while (5, 6) gives 61 and doesn't.
		return dx * dx + dy * dy > (float) slop * slop;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pEvent) {
		// Every touch is consumed without effect, so it isn't passed on to the parent either.
		if (aNoTouchEnabled) {
			return true;
		}
		// Obtained lazily for each gesture and recycled in endTouch.
		if (aVelocityTracker == null) {
			aVelocityTracker = VelocityTracker.obtain();
		}
		aVelocityTracker.addMovement(pEvent);

		switch (pEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				aTouchStoppedScroll = !aScroller.isFinished();
				stopScroll();
				aDragging = false;
				aTouchDown.set(pEvent.getX(), pEvent.getY());
				aTouchLast.set(aTouchDown);
				// No press feedback when the touch only stops a scroll.
				if (!aTouchStoppedScroll) {
					onPressedAt(new PointF(pEvent.getX(), pEvent.getY()));
				}
				return true;

			case MotionEvent.ACTION_MOVE:
				if (!aDragging && exceedsSlop(pEvent)) {
					aDragging = true;
					// Starting the drag from the current point keeps the slop distance from making
					// the content jump.
					aTouchLast.set(pEvent.getX(), pEvent.getY());
					clearPressed();
					if (getParent() != null) {
						// Keeps enclosing views from taking the drag over.
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				if (aDragging) {
					// The content moves against the finger: moving the finger 20 px left raises
					// the scroll x by 20.
					buddyScrollTo(getScrollX() + Math.round(aTouchLast.x - pEvent.getX()), getScrollY() + Math.round(aTouchLast.y - pEvent.getY()));
					aTouchLast.set(pEvent.getX(), pEvent.getY());
				}
				return true;

			case MotionEvent.ACTION_UP:
				if (aDragging) {
					aVelocityTracker.computeCurrentVelocity(1000, aVelocityMax);
					// An axis without a range never flings, whatever the finger's speed along it.
					final int vx = getScrollMaxX() > 0 ? (int) aVelocityTracker.getXVelocity() : 0;
					final int vy = getScrollMaxY() > 0 ? (int) aVelocityTracker.getYVelocity() : 0;
					// A drag released slower than the minimum on both axes simply stops where it
					// is.
					if (Math.abs(vx) >= aVelocityMin || Math.abs(vy) >= aVelocityMin) {
						// Velocities are negated because scrolling runs against the finger, and
						// the fling stays within 0..max on both axes.
						aScroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, Math.max(0, getScrollMaxX()), 0, Math.max(0, getScrollMaxY()));
						aFlinging = true;
						postInvalidateOnAnimation();
					}
				}
				else if (!aTouchStoppedScroll) {
					clearPressed();
					onClickAt(new PointF(pEvent.getX(), pEvent.getY()));
				}
				endTouch();
				return true;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled touch never taps.
				clearPressed();
				endTouch();
				return true;

			default:
				return true;
		}
	}

	private void endTouch() {
		aDragging = false;
		aTouchStoppedScroll = false;
		if (aVelocityTracker != null) {
			aVelocityTracker.recycle();
			aVelocityTracker = null;
		}
	}

	/* ---------------- layout ---------------- */

	@Override
	protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), pWidthMeasureSpec),
		        getDefaultSize(getSuggestedMinimumHeight(), pHeightMeasureSpec));
		// By default every child is measured to exactly this view's size; with the flag set,
		// children are neither measured nor laid out here.
		if (!aDontLimitChildren) {
			final int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
			final int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
			for (int i = 0, n = getChildCount(); i < n; i++) {
				getChildAt(i).measure(w, h);
			}
		}
	}

	@Override
	protected void onLayout(final boolean pChanged, final int pLeft, final int pTop, final int pRight, final int pBottom) {
		if (!aDontLimitChildren) {
			for (int i = 0, n = getChildCount(); i < n; i++) {
				// Children fill the view from 0,0; scrolling then shifts them through scrollTo.
				getChildAt(i).layout(0, 0, pRight - pLeft, pBottom - pTop);
			}
		}
	}
}
