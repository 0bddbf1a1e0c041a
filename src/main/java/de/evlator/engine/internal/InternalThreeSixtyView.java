/*
 * Shows one child at a time out of a row of frames, picking it from the horizontal scroll offset,
 * so dragging, flinging or auto play steps through the frames. Touch events go through
 * onInterceptTouchEvent and touch, which record the down point and decide when a drag passes the
 * slop and takes the pointer. They then move the offset with tryScrollBy and start an OverScroller
 * fling on release. computeScroll applies fling deltas, wraps or clamps the offset to 0..width and
 * shows only the matching child. While auto play runs, it also keeps one delayed Handler message
 * queued that advances a frame, and the visibility and attach callbacks start and stop that loop.
 */
package de.evlator.engine.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.widget.OverScroller;

import de.evlator.engine.graphics.GraphicUtils;
import de.evlator.engine.util.Log;
import de.evlator.engine.util.ResourceLookup;

import java.lang.reflect.Method;

class InternalThreeSixtyView extends InternalContainerView {

	private final static Method ANDROID_VIEW_INITIALIZE_SCROLLBARS;
	private final static int[] ANDROID_VIEW_ATTRS;

	static {
		// Looks up View's scrollbar initializer by reflection, trying the internal name first and
		// the older name second; if both fail the field stays null and the constructor skips
		// scrollbar setup.
		Method method = null;
		try {
			method = View.class.getDeclaredMethod("initializeScrollbarsInternal", TypedArray.class);
		} catch(Throwable t) {
			// ignore
		}
		if(method == null) {
			try {
				method = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
			} catch(Throwable t) {
				// ignore
			}
		}
		ANDROID_VIEW_INITIALIZE_SCROLLBARS = method;
		ANDROID_VIEW_ATTRS = ResourceLookup.getAndroidInternalAttributesArray("View");
	}

	private class PendingLongPressCheck implements Runnable {
		/**
		 * Once run, the next ACTION_MOVE takes the pointer whatever the slop.
		 */
		public void run() {
			aTakeScrolling = true;
		}
	}

	private class AutoPlayCallback implements Handler.Callback {
		public boolean handleMessage(Message message) {
			if(message.what == MSG_AUTO_PLAY) {
				if(aAutoPlayTmp) {
					// Frames are spaced width/(n-1) pixels apart, so with width 1000 and 11
					// children a frame is 100 px and scrollX 349 rounds to frame 3, which then
					// scrolls to 400.
					final int vPos = Math.round(getScrollX() / ((float)getWidth() / (getChildCount() - 1)));
					if(vPos + 1 < getChildCount()) {
						scrollTo(Math.round(getWidth() / (float)(getChildCount() - 1) * (vPos + 1)), 0);
						invalidate();
					} else {
						// At the last frame, looping jumps back to frame 0; otherwise auto play
						// stops and no further message is queued by computeScroll.
						if(aLoop) {
							scrollTo(0, 0);
							invalidate();
						} else {
							aAutoPlayTmp = false;
						}
					}
				}
				// A message is consumed even after auto play stopped, so a stale message only does
				// nothing.
				return true;
			}
			return false;
		}
	}

	private static final int MSG_AUTO_PLAY = 1;

	/**
	 * After a fling ends, the touch slop is zero for this long, if the scroll timeout is enabled.
	 */
	private static final long SCROLL_TIMEOUT = ViewConfiguration.getScrollDefaultDelay() + ViewConfiguration.getScrollBarFadeDuration() + 500;
	private static final long TAKEOVER_TIMEOUT = ViewConfiguration.getPressedStateDuration();

	private boolean aScrollTimeoutEnabled = false;
	private long aScrollTimeout;

	private boolean aAutoPlay, aAutoPlayTmp;
	private boolean aScrolling;
	private boolean aTakeScrolling;
	private boolean aFlingActive;
	private int aLastFlingX;
	private boolean aIgnoreTouchSlop = false;
	private long aFrameDuration = 250;

	private int aTouchSlop;
	private int aVelocityMaximum;
	private float aDownAtX;
	private float aDownAtY;
	private float aLastPosX;
	private float aLastPosY;

	private boolean aLoop;

	private OverScroller aScroller;
	private VelocityTracker aVelocityTracker;

	private PendingLongPressCheck aLongPressCheck;
	private View.OnClickListener aOnClickListener;

	private boolean aScrollLock;

	private Handler aHandler;


	InternalThreeSixtyView(final AbstractEngineView view) {
		super(view);

		final ViewConfiguration c = ViewConfiguration.get(getContext());
		aTouchSlop = c.getScaledTouchSlop();
		aVelocityMaximum = c.getScaledMaximumFlingVelocity();
		aScroller = new OverScroller(getContext());

		setScrollContainer(true);

		// Scrollbar setup is optional: any failure is logged and construction carries on without
		// it.
		if(ANDROID_VIEW_ATTRS != null && ANDROID_VIEW_INITIALIZE_SCROLLBARS != null) {
			try {
				final TypedArray a = getContext().getTheme().obtainStyledAttributes(ANDROID_VIEW_ATTRS);
				try {
					// recycle in finally returns the TypedArray even when the reflective call
					// throws.
					ANDROID_VIEW_INITIALIZE_SCROLLBARS.invoke(this, a);
				} finally {
					a.recycle();
				}
				setWillNotDraw(false);
				setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			} catch (Throwable t) {
				Log.e(this, t);
			}
		}

		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		if(isPointerUser(event)) {
			touch(event);
			return false;
		}

		// Records positions here so that touch can compare later moves against the same down
		// point.
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN :
				if(getChildCount() > 0) {
					putPointerScrollTarget(event);
				}

				aTakeScrolling = false;
				aDownAtX = event.getX();
				aDownAtY = event.getY();
				aLastPosX = event.getX();
				aLastPosY = event.getY();

				// A touch during a running fling stops it and tries to take the pointer at once,
				// so the user catches the spinning frames.
				if(!aScroller.isFinished()) {
					aScroller.forceFinished(true);
					aScrolling = takePointer(event);
				} else if(aIgnoreTouchSlop) {
					return aScrolling = takePointer(event);
				}
				if(!aScrolling && aLongPressCheck != null) {
					postDelayed(aLongPressCheck, TAKEOVER_TIMEOUT);
				}
				break;

			case MotionEvent.ACTION_MOVE :
				if(!aScrolling) {
					final float xDiff = GraphicUtils.distanceX(event, aLastPosX);
					// The slop is scaled by the page scale and drops to zero while the post-fling
					// timeout is still running, so a quick second drag starts without a threshold.
					final int touchSlop = aScrollTimeoutEnabled && aScrollTimeout > SystemClock.elapsedRealtime() ? 0 : (int)Math.floor(aTouchSlop * getPageScale());
					if(aTakeScrolling || xDiff > touchSlop) {
						aLastPosX = event.getX();
						aLastPosY = event.getY();
						if(aScrolling = takePointer(event)) {
							if(aLongPressCheck != null) removeCallbacks(aLongPressCheck);
						}
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_UP :
				aTakeScrolling = false;
				if(aLongPressCheck != null) {
					removeCallbacks(aLongPressCheck);
				}

				if(aScrolling) {
					aScrolling = false;
				}
				// A click is a release within the tap timeout whose position lies within the
				// scaled slop of the down point.
				if(aOnClickListener != null && ViewConfiguration.getTapTimeout() > event.getEventTime() - event.getDownTime() && GraphicUtils.distance(event, aDownAtX, aDownAtY) <= Math.floor(aTouchSlop * getPageScale())) {
					aOnClickListener.onClick(this);
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return touch(event);
	}

	boolean touch(final MotionEvent event) {
		final PointerObject pointerObject = getPointerObject(event);

		// Without a pointer object the tracker is released and the event is not handled.
		if(pointerObject == null) {
			if(aVelocityTracker != null) {
				aVelocityTracker.recycle();
				aVelocityTracker = null;
			}
			return false;
		}
		if(aVelocityTracker == null) {
			aVelocityTracker = VelocityTracker.obtain();
		}
		aVelocityTracker.addMovement(event);

		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN :
				if(!aScroller.isFinished()) {
					aScroller.forceFinished(true);
					aScrolling = takePointer(event);
				} else if(aIgnoreTouchSlop) {
					takePointer(event);
				}
				if(!aScrolling && aLongPressCheck != null) {
					postDelayed(aLongPressCheck, TAKEOVER_TIMEOUT);
				}
				return true;

			case MotionEvent.ACTION_MOVE :
				if(!aScrolling) {
					final float xDiff = GraphicUtils.distanceX(event, aLastPosX);
					final int touchSlop = aScrollTimeoutEnabled && aScrollTimeout > SystemClock.elapsedRealtime() ? 0 : (int)(aTouchSlop * getPageScale());
					if(aTakeScrolling || xDiff > touchSlop) {
						aLastPosX = event.getX();
						aLastPosY = event.getY();
						// Taking over the drag also cancels auto play and drops its handler, so
						// the user's scroll is not overwritten by the next frame step.
						if(aScrolling = takePointer(event)) {
							if(aAutoPlayTmp) {
								aAutoPlayTmp = false;
								if(aHandler != null) {
									aHandler.removeCallbacksAndMessages(null);
									aHandler = null;
								}
							}
							if(aLongPressCheck != null) removeCallbacks(aLongPressCheck);
						}
					}
				} else {
					// When this view does not own the pointer yet, the last position is rebased so
					// the offset does not jump by the distance moved meanwhile.
					if(!pointerObject.isUser(this)) {
						aLastPosX = event.getX();
						aLastPosY = event.getY();
					}

					if(!pointerObject.isOccupied(this)) {
						// Moving the finger left gives a positive dx and so advances to later
						// frames.
						final int dx = Math.round(aLastPosX - event.getX());

						if(tryScrollBy(dx, 0)) {
							aLastPosX = event.getX();
							aLastPosY = event.getY();
							takePointer(event);
						} else if(!aScrollLock) {
							offerPointer(event);
						} else {
							aLastPosX = event.getX();
							aLastPosY = event.getY();
						}
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_UP :
				if(aScrolling) {
					// The velocity unit scales with frame spacing: with width 1000 and 11 children
					// it is pixels per 181 ms.
					aVelocityTracker.computeCurrentVelocity(getWidth() * 2 / getChildCount());

					final int initialVelocity = getWidth() > 0 ? (int) aVelocityTracker.getXVelocity() : 0;
					final int xVelocity = Math.max(-aVelocityMaximum, Math.min(aVelocityMaximum, initialVelocity));
					// The fling is unbounded; computeScroll wraps or clamps the result.
					aScroller.fling(getScrollX(), getScrollY(), -xVelocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
					aLastFlingX = aScroller.getStartX();
					aFlingActive = true;

					invalidate();
				}

				if(aOnClickListener != null && ViewConfiguration.getTapTimeout() > event.getEventTime() - event.getDownTime() && GraphicUtils.distance(event, aDownAtX, aDownAtY) <= Math.floor(aTouchSlop * getPageScale())) {
					aOnClickListener.onClick(this);
				}

				if(aVelocityTracker != null) {
					aVelocityTracker.recycle();
					aVelocityTracker = null;
				}

				if(aScrolling || aIgnoreTouchSlop) {
					aScrolling = false;
				}
				aTakeScrolling = false;
				if(aLongPressCheck != null) {
					removeCallbacks(aLongPressCheck);
				}
				break;
		}
		// Keeps reporting the event as handled while a drag is active.
		return super.onTouchEvent(event) || aScrolling;
	}

	@Override
	public void computeScroll() {
		if(aAutoPlayTmp) {
			if(aHandler == null) {
				final Context c = getContext();
				aHandler = new Handler(c.getMainLooper(), new AutoPlayCallback());
			}
			if(!aHandler.hasMessages(MSG_AUTO_PLAY)) {
				aHandler.sendEmptyMessageDelayed(MSG_AUTO_PLAY, aFrameDuration);
			}
		}

		final int scrollWidth = getWidth();
		int scrollX = getScrollX();

		// Applies the scroller's delta since the previous frame instead of getCurrX directly, so
		// drag scrolls made while flinging are kept.
		if(aScroller.computeScrollOffset()) {
			// The scroller's delta since the previous frame is added to the current offset instead of
			// taking getCurrX directly, so drag scrolls made while flinging are kept.
			final int currX = aScroller.getCurrX();
			scrollX += currX - aLastFlingX;
			aLastFlingX = currX;
		} else if(aFlingActive) {
			aFlingActive = false;
			aScrollTimeout = SystemClock.elapsedRealtime() + SCROLL_TIMEOUT;
		}

		if(scrollX < 0) {
			if(aLoop) {
				// With looping, -250 on a width of 1000 becomes -250 % 1000 + 1000 = 750, and 2300
				// becomes 300; scrollX equal to the width stays and shows the last frame.
				scrollX = scrollX % scrollWidth + scrollWidth;
				setScrollX(scrollX);
			} else {
				setScrollX(scrollX = 0);
			}
		} else if(scrollX > scrollWidth) {
			if(aLoop) {
				scrollX = scrollX % scrollWidth;
				setScrollX(scrollX);
			} else {
				setScrollX(scrollX = scrollWidth);
			}
		} else {
			setScrollX(scrollX);
		}

		final int n = getChildCount();
		if(n > 1) {
			final int vPos = Math.round(scrollX / ((float)scrollWidth / (n - 1)));
			if(vPos < n) {
				for(int i=0; i<n; i++) {
					if(i != vPos) {
						getChildAt(i).setVisibility(INVISIBLE);
					}
				}
				final View child = getChildAt(vPos);
				child.setVisibility(VISIBLE);
				// The shown child is shifted by the scroll offset so it stays in place on screen
				// while the container scrolls.
				child.setTranslationX(scrollX);
			}
		}

		super.computeScroll();
	}

	public boolean isScrollTimeoutEnabled() {
		return aScrollTimeoutEnabled;
	}

	public void setScrollTimeoutEnabled(final boolean value) {
		aScrollTimeoutEnabled = value;
	}

	@ViewDebug.ExportedProperty
	public boolean isClickable() {
		return super.isClickable() || aOnClickListener != null;
	}

	public void setOnClickListener(final View.OnClickListener l) {
		aOnClickListener = l;
	}

	public boolean isScrollLock() {
		return aScrollLock;
	}

	public void setScrollLock(final boolean value) {
		aScrollLock = value;
	}

	public boolean isLoop() {
		return aLoop;
	}

	public void setLoop(final boolean value) {
		aLoop = value;
	}

	@Override
	void addView(final View view, final AbstractDataObject properties) {
		if(getChildCount() > 0) {
			// Every child after the first starts hidden, so only frame 0 shows until computeScroll
			// picks one.
			view.setVisibility(INVISIBLE);
		}
		super.addView(view, properties);
	}

	private boolean tryScrollBy(int dx, int dy) {
		// A zero move counts as success, so the caller keeps the pointer.
		if(dx == 0) return true;

		final int oldX = getScrollX();

		if(!aLoop) {
			// Without looping, only moves that push outward from an edge are refused; an overshoot
			// past the edge is clamped in computeScroll.
			if(dx < 0 && oldX == 0 || dx > 0 && oldX == getWidth()) {
				return false;
			}
		}

		scrollTo(oldX+dx, 0);
		return true;
	}

	@Override
	protected void onGlobalVisible() {
		super.onGlobalVisible();

		// Becoming visible restarts auto play from frame 0, when there is more than one frame.
		if(aAutoPlay && getChildCount() > 1) {
			aAutoPlayTmp = true;
			scrollTo(0, 0);
		}
	}

	@Override
	protected void onGlobalInvisible() {
		super.onGlobalInvisible();

		aAutoPlayTmp = false;
		if(aHandler != null) aHandler.removeCallbacksAndMessages(null);
	}

	public boolean isAutoPlay() {
		return aAutoPlay;
	}

	public void setAutoPlay(final boolean value) {
		// Enabling only sets aAutoPlayTmp and invalidates; the following computeScroll queues the
		// first frame message.
		if(aAutoPlay != value) {
			if(value) {
				setClientRectTracking(true);
				if(getChildCount() > 1 && getContainerVisibility() == VISIBLE) {
					aAutoPlayTmp = true;
					invalidate();
				}
			} else {
				setClientRectTracking(false);
				aAutoPlayTmp = false;
				if(aHandler != null) {
					aHandler.removeCallbacksAndMessages(null);
					aHandler = null;
				}
			}
			aAutoPlay = value;
		}
	}

	public long getFrameDuration() {
		return aFrameDuration;
	}

	public void setFrameDuration(long frameDuration) {
		aFrameDuration = frameDuration;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if(aHandler != null) {
			aHandler.removeCallbacksAndMessages(null);
			aHandler = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Reattaching re-arms auto play; its handler was dropped on detach and is made again
		// lazily in computeScroll.
		if(aAutoPlay && getContainerVisibility() == VISIBLE && getChildCount() > 1) {
			aAutoPlayTmp = true;
		}
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return true;
	}
}
