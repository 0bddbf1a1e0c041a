/*
 * Implements dragging, flinging and optional page snapping for a ViewGroup on top of an
 * OverScroller, restricted to the axes in aDirection. A gesture begins in onInterceptTouchEvent or
 * onTouchEvent; it becomes a scroll once movement passes the touch slop, or on any move after the
 * pending long-press check has run. From then on, moves go through overScrollBy into
 * onOverScrolled. On release, a fling is handed to the scroller, and computeScroll plays it back
 * on each frame. When the fling ends, computeScroll snaps to a page if paging is on and starts a
 * timeout during which a new touch continues scrolling instead of reaching children.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import de.evlator.engine.document.Direction;
import de.evlator.engine.graphics.GraphicUtils;

public abstract class AbstractScrollView extends ViewGroup
{
  /**
   * Length in milliseconds, matching SystemClock.elapsedRealtime, of the window after a fling ends
   * in which a new touch down is taken as a scroll.
   */
  private static final long SCROLL_TIMEOUT =
      ViewConfiguration.getScrollDefaultDelay() + ViewConfiguration.getScrollBarFadeDuration() + 500;

  private int aTouchSlop;

  private int aVelocityMinimum;

  private OverScroller aScroller;

  private boolean aPaging;

  private boolean aScrolling;

  /**
   * Set by PendingLongPressCheck after the finger rests; once true, any move starts scrolling
   * without checking the touch slop.
   */
  private boolean aTakeScrolling;

  /**
   * Anchor of the last handled touch; a move scrolls by the difference to it, so it is reset after
   * every applied step.
   */
  private float aLastPosX;

  private float aLastPosY;

  /**
   * Allowed over-scroll distances, set to an eighth of the view size in onSizeChanged and filtered
   * by selectOverScrollValue.
   */
  private int aOverScrollX;

  private int aOverScrollY;

  private PendingLongPressCheck aLongPressCheck;

  private OnScrollChangedListener aOnScrollChangedListener;

  private VelocityTracker aVelocityTracker;

  /**
   * True from a release that started a fling until computeScroll sees the scroller finish, so page
   * snapping and the timeout run once per fling.
   */
  private boolean aFlingActive;

  /**
   * Absolute elapsedRealtime deadline, not a duration; zero until the first fling ends.
   */
  private long aScrollTimeout;

  private Direction aDirection = Direction.BOTH;

  private boolean aScrollTimeoutEnabled = true;

  /**
   * Nesting depth across draw, dispatchDraw and drawChild, which can run inside each other, so a
   * counter is kept rather than a flag.
   */
  private int aDrawing;

  public AbstractScrollView(Context pContext)
  {
    super(pContext);

    initialize();
  }

  public AbstractScrollView(Context pContext, AttributeSet pAttrs)
  {
    super(pContext, pAttrs);

    initialize();
  }

  public AbstractScrollView(Context pContext, AttributeSet pAttrs, int pDefStyle)
  {
    super(pContext, pAttrs, pDefStyle);

    initialize();
  }

  private void initialize()
  {
    // Guards against a second setup.
    if (aScroller != null)
    {
      return;
    }

    final ViewConfiguration configuration = ViewConfiguration.get(getContext());

    aTouchSlop = configuration.getScaledTouchSlop();

    aVelocityMinimum = configuration.getScaledMinimumFlingVelocity();

    aScroller = new OverScroller(getContext());

    aLongPressCheck = new PendingLongPressCheck();

    setScrollContainer(true);
    setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    setWillNotDraw(false);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent pEvent)
  {
    final int action = pEvent.getActionMasked();

    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
      {
        aTakeScrolling = false;
        aLastPosX = pEvent.getX();
        aLastPosY = pEvent.getY();

        if (!aScroller.isFinished())
        {
          aScroller.forceFinished(true);

          requestDisallowInterceptTouchEvent(true);

          aScrolling = true;
        }
        else if (aScrollTimeoutEnabled && aScrollTimeout > SystemClock.elapsedRealtime())
        {
          requestDisallowInterceptTouchEvent(true);

          aScrolling = true;
        }

        if (!aScrolling)
        {
          // Delay sits halfway between the pressed-state duration and the long-press timeout, e.g.
          // a 500 ms timeout and 100 ms pressed duration give (500 - 100) / 2 + 100 = 300 ms.
          postDelayed(aLongPressCheck,
              (ViewConfiguration.getLongPressTimeout() - ViewConfiguration.getPressedStateDuration()) / 2
                  + ViewConfiguration.getPressedStateDuration());
        }

        break;
      }

      case MotionEvent.ACTION_MOVE:
      {
        if (!aScrolling)
        {
          // Horizontal and vertical tests use Direction.has here, while onTouchEvent compares with
          // ==; BOTH measures the straight-line distance.
          if ((Direction.HORIZONAL.has(aDirection) && (aTakeScrolling || GraphicUtils.distanceX(pEvent, aLastPosX) > aTouchSlop))
              || (Direction.VERTICAL.has(aDirection) && (aTakeScrolling || GraphicUtils.distanceY(pEvent, aLastPosY) > aTouchSlop))
              || (Direction.BOTH == aDirection && (aTakeScrolling || GraphicUtils.distance(pEvent, aLastPosX, aLastPosY) > aTouchSlop)))
          {
            aLastPosX = pEvent.getX();
            aLastPosY = pEvent.getY();

            requestDisallowInterceptTouchEvent(true);

            aScrolling = true;

            removeCallbacks(aLongPressCheck);
          }
        }

        break;
      }

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      {
        if (aScrolling)
        {
          requestDisallowInterceptTouchEvent(false);

          aScrolling = false;
        }

        aTakeScrolling = false;

        removeCallbacks(aLongPressCheck);

        break;
      }

      default:
      {
        return false;
      }
    }

    // Returning true once dragging has started steals the remaining events from children and
    // routes them to onTouchEvent.
    return aScrolling;
  }

  @Override
  public boolean onTouchEvent(MotionEvent pEvent)
  {
    // Tracker is created lazily per gesture and released on up or cancel.
    if (aVelocityTracker == null)
    {
      aVelocityTracker = VelocityTracker.obtain();
    }

    aVelocityTracker.addMovement(pEvent);

    final int action = pEvent.getActionMasked();

    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
      {
        // Same down handling as the intercept path, for touches that reach this view directly
        // because no child took them.
        if (!aScroller.isFinished())
        {
          aScroller.forceFinished(true);

          requestDisallowInterceptTouchEvent(true);

          aScrolling = true;
        }
        else if (aScrollTimeoutEnabled && aScrollTimeout > SystemClock.elapsedRealtime())
        {
          requestDisallowInterceptTouchEvent(true);

          aScrolling = true;
        }

        if (!aScrolling)
        {
          postDelayed(aLongPressCheck,
              (ViewConfiguration.getLongPressTimeout() - ViewConfiguration.getPressedStateDuration()) / 2
                  + ViewConfiguration.getPressedStateDuration());
        }

        // Returning true for down is needed to receive the following move and up events.
        return true;
      }

      case MotionEvent.ACTION_MOVE:
      {
        if (!aScrolling)
        {
          // The move that crosses the slop only re-anchors the position; scrolling starts with the
          // next move, so there is no jump by the slop distance.
          if ((Direction.HORIZONAL == aDirection && (aTakeScrolling || GraphicUtils.distanceX(pEvent, aLastPosX) > aTouchSlop))
              || (Direction.VERTICAL == aDirection && (aTakeScrolling || GraphicUtils.distanceY(pEvent, aLastPosY) > aTouchSlop))
              || (Direction.BOTH == aDirection && (aTakeScrolling || GraphicUtils.distance(pEvent, aLastPosX, aLastPosY) > aTouchSlop)))
          {
            aLastPosX = pEvent.getX();
            aLastPosY = pEvent.getY();

            requestDisallowInterceptTouchEvent(true);

            aScrolling = true;

            removeCallbacks(aLongPressCheck);
          }
        }
        else
        {
          // Scrollable range is content extent minus view size; zero or negative means the axis
          // cannot scroll.
          final int vRangeX = computeHorizontalScrollRange() - getWidth();
          final int vRangeY = computeVerticalScrollRange() - getHeight();

          // Delta is last position minus current, because content moves against the finger; every
          // argument passes through Direction.select with 0 as its alternative, and the final true
          // marks it as a touch-driven over-scroll.
          overScrollBy(
              Direction.HORIZONAL.select(aDirection, Math.round(aLastPosX - pEvent.getX()), 0),
              Direction.VERTICAL.select(aDirection, Math.round(aLastPosY - pEvent.getY()), 0),
              Direction.HORIZONAL.select(aDirection, getScrollX(), 0),
              Direction.VERTICAL.select(aDirection, getScrollY(), 0),
              Direction.HORIZONAL.select(aDirection, vRangeX, 0),
              Direction.VERTICAL.select(aDirection, vRangeY, 0),
              Direction.HORIZONAL.select(aDirection, selectOverScrollValue(vRangeX, aOverScrollX), 0),
              Direction.VERTICAL.select(aDirection, selectOverScrollValue(vRangeY, aOverScrollY), 0),
              true);

          aLastPosX = pEvent.getX();
          aLastPosY = pEvent.getY();
        }

        return aScrolling;
      }

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      {
        if (aScrolling)
        {
          requestDisallowInterceptTouchEvent(false);

          aScrolling = false;
        }

        aTakeScrolling = false;

        removeCallbacks(aLongPressCheck);

        if (aDirection.has(Direction.BOTH))
        {
          final int vRangeX = computeHorizontalScrollRange() - getWidth();
          final int vRangeY = computeVerticalScrollRange() - getHeight();

          // Units of 1000 give velocities in pixels per second.
          aVelocityTracker.computeCurrentVelocity(1000);

          // An axis without scrollable range gets zero velocity, so a fling cannot move it.
          final int vVelocityX = (vRangeX > 0 ? (int) aVelocityTracker.getXVelocity() : 0);
          final int vVelocityY = (vRangeY > 0 ? (int) aVelocityTracker.getYVelocity() : 0);

          // Velocities are negated for the same reason as the drag delta; bounds are 0 to the
          // range plus the over-scroll allowance.
          aScroller.fling(
              getScrollX(), getScrollY(), -vVelocityX, -vVelocityY,
              0, vRangeX,
              0, vRangeY,
              selectOverScrollValue(vRangeX, aOverScrollX),
              selectOverScrollValue(vRangeY, aOverScrollY));

          // Checked by computeScroll to run page snapping and start the timeout once the fling
          // settles.
          aFlingActive = true;

          invalidate();
        }

        if (aVelocityTracker != null)
        {
          aVelocityTracker.recycle();
          aVelocityTracker = null;
        }

        return super.onTouchEvent(pEvent);
      }

      default:
      {
        return super.onTouchEvent(pEvent);
      }
    }
  }

  /**
   * Returns the over-scroll allowance to use for the current mode: zero for NEVER and unknown
   * modes, zero for IF_CONTENT_SCROLLS when the range is not positive, and pValue otherwise, since
   * that case falls through to ALWAYS.
   */
  int selectOverScrollValue(int pRange, int pValue)
  {
    final int vOverScrollMode = getOverScrollMode();

    switch (vOverScrollMode)
    {
      default:
        return 0;

      case View.OVER_SCROLL_NEVER:
        return 0;

      case View.OVER_SCROLL_IF_CONTENT_SCROLLS:
      {
        if (pRange <= 0)
        {
          return 0;
        }
      }
      // fall through

      case View.OVER_SCROLL_ALWAYS:
        return pValue;
    }
  }

  @Override
  protected void onSizeChanged(int pW, int pH, int pOldw, int pOldh)
  {
    super.onSizeChanged(pW, pH, pOldw, pOldh);

    // For example, an 800 by 600 view allows 100 and 75 pixels of over-scroll.
    aOverScrollX = pW / 8;
    aOverScrollY = pH / 8;
  }

  @Override
  public void computeScroll()
  {
    // While the scroller is still animating, its position is applied and another frame is
    // requested through invalidate.
    if (aScroller.computeScrollOffset())
    {
      scrollTo(aScroller.getCurrX(), aScroller.getCurrY());

      awakenScrollBars();

      invalidate();
    }
    else if (aFlingActive)
    {
      if (aPaging)
      {
        // Snaps to the nearer page boundary, e.g. width 1000 and scrollX 1600 give remainder 600 >
        // 500, so x = 2000; scrollX 1400 gives remainder 400, so x = 1000.
        int x = ((getScrollX() % getWidth()) > (getWidth() / 2) ?
            getScrollX() - (getScrollX() % getWidth()) + getWidth() : getScrollX() - (getScrollX() % getWidth()));

        // The remainder is taken from scrollY clamped at zero, so for a negative scrollY the
        // target y equals the current scrollY.
        int y = ((Math.max(getScrollY(), 0) % getHeight()) > (getHeight() / 2) ?
            getScrollY() - (Math.max(getScrollY(), 0) % getHeight()) + getHeight() : getScrollY() - (Math.max(getScrollY(), 0) % getHeight()));

        springBack(x, y);
      }

      aFlingActive = false;

      // Any touch down before this deadline is treated as continuing the scroll and is kept from
      // children.
      aScrollTimeout = SystemClock.elapsedRealtime() + SCROLL_TIMEOUT;
    }
  }

  @Override
  protected void onOverScrolled(int pScrollX, int pScrollY, boolean pClampedX, boolean pClampedY)
  {
    // Receives the position overScrollBy computed, already limited to range plus allowance.
    scrollTo(pScrollX, pScrollY);

    awakenScrollBars();

    invalidate();
  }

  protected boolean springBack(int pX, int pY)
  {
    // Min and max are the same value, so the scroller animates to exactly that point; it returns
    // false when the position is already there and nothing starts.
    if (aScroller.springBack(getScrollX(), getScrollY(), pX, pX, pY, pY))
    {
      awakenScrollBars();

      invalidate();

      return true;
    }

    return false;
  }

  protected boolean springTo(int pX, int pY)
  {
    if (getScrollX() != pX || getScrollY() != pY)
    {
      // Fixed 250 ms animation; aFlingActive is not set, so no page snap or timeout follows.
      aScroller.startScroll(getScrollX(), getScrollY(), pX - getScrollX(), pY - getScrollY(), 250);

      awakenScrollBars();

      invalidate();

      return true;
    }

    return false;
  }

  public void setPaging(boolean pPaging)
  {
    aPaging = pPaging;
  }

  public void setDirection(Direction pDirection)
  {
    aDirection = pDirection;
  }

  public boolean isScrollTimeoutEnabled()
  {
    return aScrollTimeoutEnabled;
  }

  public void setScrollTimeoutEnabled(boolean pScrollTimeoutEnabled)
  {
    aScrollTimeoutEnabled = pScrollTimeoutEnabled;
  }

  @Override
  public void draw(Canvas pCanvas)
  {
    ++aDrawing;
    try
    {
      super.draw(pCanvas);
    }
    finally
    {
      --aDrawing;
    }
  }

  @Override
  protected void dispatchDraw(Canvas pCanvas)
  {
    ++aDrawing;
    try
    {
      super.dispatchDraw(pCanvas);
    }
    finally
    {
      --aDrawing;
    }
  }

  @Override
  protected boolean drawChild(Canvas pCanvas, View pChild, long pDrawingTime)
  {
    ++aDrawing;
    try
    {
      return super.drawChild(pCanvas, pChild, pDrawingTime);
    }
    finally
    {
      --aDrawing;
    }
  }

  protected boolean isDrawing()
  {
    return (aDrawing != 0);
  }

  public boolean isScrolling()
  {
    return aScrolling || !aScroller.isFinished();
  }

  /**
   * Reports whether an active drag moves below the platform minimum fling velocity; the signed
   * axis velocities are summed, e.g. 300 and -250 give |50|.
   */
  protected boolean isSlowScrolling()
  {
    if (aScrolling && aVelocityTracker != null)
    {
      final int vRangeX = computeHorizontalScrollRange() - getWidth();
      final int vRangeY = computeVerticalScrollRange() - getHeight();

      aVelocityTracker.computeCurrentVelocity(1000);

      final float vVelocityX = (vRangeX > 0 ? aVelocityTracker.getXVelocity() : 0);
      final float vVelocityY = (vRangeY > 0 ? aVelocityTracker.getYVelocity() : 0);

      return Math.abs(vVelocityX + vVelocityY) < aVelocityMinimum;
    }

    return false;
  }

  @Override
  protected void onScrollChanged(int pLeft, int pTop, int pOldLeft, int pOldTop)
  {
    super.onScrollChanged(pLeft, pTop, pOldLeft, pOldTop);

    if (aOnScrollChangedListener != null)
    {
      aOnScrollChangedListener.onScrollChanged(pLeft, pTop, pOldLeft, pOldTop);
    }
  }

  public void setOnScrollChangedListener(OnScrollChangedListener pOnScrollChangedListener)
  {
    aOnScrollChangedListener = pOnScrollChangedListener;
  }

  public static interface OnScrollChangedListener
  {
    void onScrollChanged(int pLeft, int pTop, int pOldLeft, int pOldTop);
  }

  @Override
  public boolean shouldDelayChildPressedState()
  {
    // Prevent view from becoming pressed during scroll.
    return true;
  }

  /**
   * Posted on touch down and removed once scrolling starts or the touch ends, so it only fires
   * when the finger rests without crossing the slop.
   */
  private class PendingLongPressCheck implements Runnable
  {
    @Override
    public void run()
    {
      aTakeScrolling = true;
    }
  }
}
