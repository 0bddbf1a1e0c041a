/*
 * Shows the pages of a loaded document in one view group, lets the user pinch-zoom and pan inside
 * the current page, and lets the user drag or fling to a neighbouring page with a slide or curl
 * effect. dispatchTouchEvent keeps one PointerObject per finger in aPointerObjects, lets the
 * children see each event first, then classifies the gesture through aTouchType and moves, scales
 * or animates through aScroller, which computeScroll advances every frame. arrange rebuilds
 * aElements (the live current page and its overlays, a preview of the target page, the content
 * view and the menu page) and adds or removes their views. onLayout then measures page sizes and
 * calls update, which computes the fit scale and each element's base position, so arrange must
 * come before the layout pass that positions its elements. EngineHandler, running on the main
 * looper, performs delayed taps, long presses and page switches, so these take effect after the
 * current event or frame.
 */
package de.evlator.engine.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import de.evlator.engine.app.EngineApplication;
import de.evlator.engine.document.IDocument;
import de.evlator.engine.document.IGroup;
import de.evlator.engine.document.ILogicalPage;
import de.evlator.engine.document.IPage;
import de.evlator.engine.document.Orientation;
import de.evlator.engine.document.TypefaceRegistry;
import de.evlator.engine.graphics.BitmapCache;
import de.evlator.engine.graphics.GraphicUtils;
import de.evlator.engine.helper.BrowseType;
import de.evlator.engine.helper.IEngineClient;
import de.evlator.engine.helper.IEngineResourceClient;
import de.evlator.engine.internal.PointerObject.PointerType;
import de.evlator.engine.util.Log;
import de.evlator.engine.widget.IScroller;
import de.evlator.engine.widget.OverScroller;
import de.evlator.engine.widget.Scroller;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public abstract class AbstractEngineView extends ViewGroup
{
    /**
     * The same window is used three ways: a down within it of the previous down continues a click
     * series, a pending MSG_TAP waits this long before it is handled, and a press no longer than
     * this counts as a tap.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    /**
     * Gesture state of the current touch sequence. A down inside aFrame starts UNDETERMINED. A
     * down outside aFrame gives OUTER when the menu or content element is missing, and NONE
     * otherwise. Movement past aTouchSlop promotes the state to one of the scroll types, a second
     * finger gives INNER_SCALE, and INNER is what remains after a pinch ends.
     */
    private enum TouchType
    {
        UNDETERMINED,
        NONE,
        OUTER,
        OUTER_SCROLL_HORIZONTAL,
        OUTER_SCROLL_VERTICAL,
        INNER,
        INNER_SCALE,
        INNER_SCROLL
    }

    /**
     * Tells computeScroll which coordinates the shared aScroller drives; a null aScrollerType
     * means no animation is running.
     */
    private enum ScrollerType
    {
        OUTER,
        INNER
    }

    /**
     * PAGE elements pair a Page with a live or preview view, while the single CONTENT element
     * wraps the external view given to setContentView.
     */
    private enum PageContainerElementType
    {
        PAGE,
        CONTENT
    }

    /**
     * The ordinal also indexes aPagePreviews. getPage maps LEFT and RIGHT to the first page of the
     * previous or next non-empty group, and TOP and BOTTOM to the previous or next page.
     */
    private enum BrowseDirection
    {
        LEFT, TOP, RIGHT, BOTTOM
    }

    /**
     * What codes of messages handled by EngineHandler.handleMessage; messages posted through
     * postDelayed and postAtTime carry a Runnable instead and are told apart by their obj page.
     */
    private static final int MSG_TAP = 0;
    private static final int MSG_DOUBLE_TAP = 1;
    private static final int MSG_LONG_PRESSED = 2;
    private static final int MSG_SET_CURRENT_PAGE = 3;

    private boolean aDefaultScrollLock;
    private IEngineResourceClient aResourceClient;
    private IEngineClient aClient;

    private VelocityTracker aVelocityTracker;

    /**
     * One scroller is shared by outer spring animations and inner flings, so starting one replaces
     * the other; springTo refuses to start while an inner fling owns it.
     */
    private IScroller aScroller;

    private ScrollerType aScrollerType;

    /**
     * Direction of the neighbour currently being revealed. update(BrowseDirection) sets it and
     * loads the matching aTargetPage, and it is cleared on a fresh down or when a browse ends.
     */
    private BrowseDirection aBrowseDirection;
    private BrowseType aBrowseType;
    BitmapCache aBitmapCache;
    Document aDocument;

    /**
     * Last pinch distance and midpoint, kept so that lifting one finger can commit the final scale
     * around the last midpoint.
     */
    private float aLastScaleDistance;
    private PointF aLastScaleMotion = new PointF();

    /**
     * Id of the pointer whose movement drives scrolling, or -1. aTouchScalePointerId is the second
     * pinch finger, or -1 outside a pinch.
     */
    private int aTouchDragPointerId = -1;

    private int aTouchScalePointerId = -1;

    /**
     * Live pointers keyed by pointer id. Each down adds an entry, and up, pointer up and cancel
     * remove it. A completed tap removes it early so the pending MSG_TAP becomes the only holder.
     */
    SparseArray<PointerObject> aPointerObjects = new SparseArray<PointerObject>();

    private boolean aNonInteractive;
    private boolean aForceDefaultScrollLock;

    // do not forget to initialize all boolean
    private boolean aZoomEnabled = true;

    /**
     * aOverscanRectTmp is the view-sized box that Gravity.apply places the scaled page into during
     * onLayout, with the result written to aOverscanRect.
     */
    private Rect aOverscanRectTmp = new Rect();
    private Rect aOverscanRect = new Rect();
    private boolean aOverscan;
    private boolean aForceOverscan;
    private boolean aForceRetina;
    private int aOverscanGravity;
    private boolean aClientRectDirty;
    /**
     * Both point into aElements as last set by arrange, or are null; touch, scale and scroll code
     * skips them so the menu and content keep still while pages zoom and pan.
     */
    private PageContainerElement aElementContent;
    private PageContainerElement aElementMenu;
    private boolean aArranging;
    /**
     * Elements in drawing order: arrange calls bringToFront in array order, so later entries are
     * drawn on top and the menu, added last, is uppermost.
     */
    private PageContainerElement[] aElements = new PageContainerElement[0];
    /**
     * Index in aElements of the last target-page element added by arrange, or -1 without a target;
     * drawCurlShadow draws the shadow right after this child.
     */
    private int aElementTargetLast = -1;
    /**
     * Rectangle of the full page at the current scale in view coordinates, recomputed by update
     * and setScale. A down inside it starts an inner gesture, and it clips the children when a
     * menu exists and clips the curl halves.
     */
    private RectF aFrame = new RectF();

    /**
     * Previews of the four neighbour pages held in the bitmap cache, one slot per BrowseDirection
     * ordinal; arrange releases a slot's old drawable when it changes.
     */
    private Drawable[] aPagePreviews = new Drawable[BrowseDirection.values().length];
    private float aSpacing;
    private float aThumbSize;
    private float aCurlDrawableShadowWidth;
    private Drawable aCurlDrawableShadowLeft;
    private Drawable aCurlDrawableShadowRight;
    private boolean aCurlShadowDrawn;
    private boolean aMenuVisibileOnDocumentLoad = true;
    private boolean aMenuVisibileOnDocumentLoadDone = false;
    private int aVelocityMinimum;
    private Rect aVisibleFrame = new Rect();
    private Rect aVisibleFrameTmp = new Rect();

    private float aScaleMin;
    private float aScaleMax;
    private float aScaleUnderzoom;
    private float aScaleOverzoom;
    /**
     * Unscaled page sizes written by onLayout. Full is the largest of all elements including the
     * menu, current is the largest live non-menu element, and next is the largest target preview.
     */
    private int aPageFullWidth;
    private int aPageFullHeight;
    private int aPageCurrentWidth;
    private int aPageCurrentHeight;
    private int aPageNextWidth;
    private int aPageNextHeight;
    /**
     * Inner pan state. Max is the pan range in pixels from setScale, Adjust is half of it, and X
     * and Y are the pan position. Because containers sit at base + Adjust - scroll, a pan position
     * of Adjust leaves them exactly at their base position.
     */
    private float aInnerScrollMaxX;
    private float aInnerScrollMaxY;
    private float aInnerScrollAdjustX;
    private float aInnerScrollAdjustY;
    private float aInnerScrollX;
    private float aInnerScrollY;
    /**
     * Outer browse state. X and Y are the drag offset, Min and Max bound it as set by update, and
     * OverScroll is the part of the offset beyond those bounds, which sticky elements follow.
     */
    private float aOuterOverScrollX;
    private float aOuterOverScrollY;
    private float aOuterScrollMinX;
    private float aOuterScrollMaxX;
    private float aOuterScrollX;
    private float aOuterScrollMinY;
    private float aOuterScrollMaxY;
    private float aOuterScrollY;
    /**
     * Slack allowed beyond the outer bounds in moveOuterTo. The constructor reads it to choose
     * between Scroller and OverScroller.
     */
    private float aOverScroll;
    private float aInitialScale;
    private float aInitialScaleDistance;
    TextPaint aPaint;
    private Page aTargetPage;
    private boolean aTouchDragDispatched;

    private TouchType aTouchType;

    private boolean aVisibile;

    /**
     * clickCount counts downs that each came within DOUBLE_TAP_TIMEOUT of the one before. duration
     * adds up the press times of the series so a second release can test for a double tap.
     */
    int clickCount = 0;
    long startTime = 0;
    long oldStarttime = 0;
    long duration = 0;

    /**
     * Paging touch slop in pixels, the distance a finger must move before a drag, browse or inner
     * scroll starts.
     */
    private int aTouchSlop;

    private boolean aUseRetina;

    final Handler aHandler;

    /**
     * Any change of selection in the document rebuilds every element with fresh live views
     * (force), lets the bitmap cache purge, and recomputes positions.
     */
    private IDocument.ISelectionListener aSelectionListener = new IDocument.ISelectionListener()
    {
        @Override
        public void onSelectionChanged(IDocument pDocument, IGroup pGroup, ILogicalPage pLogicalPage, IPage pPage, boolean pForced)
        {
            arrange(null, pForced);
            free();
            update();
        }
    };

    /**
     * Registers lifecycle callbacks on the Application so page views hear about start, resume,
     * pause and stop of their activity; ActivityLifeCycle unregisters itself when that activity is
     * destroyed. The cast needs the application context to be an Application.
     */
    public AbstractEngineView(android.content.Context pContext, AttributeSet pAttributes, int pDefStyle)
    {
        super(pContext, pAttributes, pDefStyle);

        final Application application = (Application) pContext.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new ActivityLifeCycle());

        // The result is passed to each document through setUseRetina, combined with aForceRetina.
        aUseRetina = getContext().getResources().getDisplayMetrics().densityDpi >= 320; // >= DENSITY_XHIGH
        // The handler runs on the main looper, so delayed taps and page switches run on the UI
        // thread.
        aHandler = new EngineHandler(this, getContext().getMainLooper());

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        aTouchSlop = configuration.getScaledPagingTouchSlop();
        aVelocityMinimum = configuration.getScaledMinimumFlingVelocity();
        // aThumbSize (25dp) is the minimum finger width used in the curl drag offset, and the
        // shadow gradients are 30dp wide.
        aThumbSize = 25 * getResources().getDisplayMetrics().density;
        aCurlDrawableShadowWidth = 30 * getResources().getDisplayMetrics().density;
        // The left shadow fades from transparent to black going right, so it darkens just left of
        // an edge; the right shadow is its mirror image.
        aCurlDrawableShadowLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x00000000, 0xFF000000 });
        aCurlDrawableShadowLeft.setDither(true);
        aCurlDrawableShadowRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFF000000, 0x00000000 });
        aCurlDrawableShadowRight.setDither(true);
        // aOverScroll still has its default value of 0 here, so this picks a Scroller.
        aScroller = (aOverScroll <= 0.f) ? new Scroller(getContext(), null, false) : new OverScroller(getContext());
        // Splitting lets different fingers reach different child views, which the per-pointer
        // ownership in PointerObject builds on.
        setMotionEventSplittingEnabled(true);

        aPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        aPaint.setColor(Color.BLACK);
        aPaint.setTextSize(15 * getResources().getDisplayMetrics().density);

        aVisibile = false;

        // Without this, a ViewGroup skips its own draw pass; the curl shadow and clipping are
        // drawn from dispatchDraw and drawChild.
        setWillNotDraw(false);
    }

    public AbstractEngineView(android.content.Context pContext)
    {
        this(pContext, null);
    }

    public AbstractEngineView(android.content.Context pContext, AttributeSet pAttributes)
    {
        this(pContext, pAttributes, 0);
    }

    @Override
    public void addView(View pChild)
    {
        new UnsupportedOperationException("addView(View)");
    }

    @Override
    public void addView(View pChild, int pIndex)
    {
        new UnsupportedOperationException("addView(View, int)");
    }

    @Override
    public void addView(View pChild, int pWidth, int pHeight)
    {
        new UnsupportedOperationException("addView(View, int, int)");
    }

    @Override
    public void addView(View pChild, LayoutParams pParams)
    {
        new UnsupportedOperationException("addView(View, LayoutParams)");
    }

    @Override
    public void addView(View pChild, int pIndex, LayoutParams pParams)
    {
        new UnsupportedOperationException("addView(View, int, LayoutParams)");
    }

    /**
     * Looks up the entry of the pointer at the event's action index, which is index 0 for
     * ACTION_MOVE. Returns null once the entry is gone, for example after a tap or
     * recyclePointerForce.
     */
    final PointerObject getPointerObject(MotionEvent pEvent)
    {
        return aPointerObjects.get(pEvent.getPointerId(pEvent.getActionIndex()));
    }

    boolean isPointerTouchStopped(View pView, MotionEvent pEvent)
    {
        final PointerObject pointerObject = getPointerObject(pEvent);
        return (pointerObject != null) ? pointerObject.isTouchStopped(pView) : false;
    }

    boolean putPointerTouchStopHint(View pView, MotionEvent pEvent)
    {
        final PointerObject pointerObject = getPointerObject(pEvent);
        return (pointerObject != null) ? pointerObject.hintTouchStop(pView) : false;
    }

    /**
     * Child views use these helpers to coordinate which of them scrolls with a given finger. The
     * owner is the first view that claimed the finger, and the user is the view currently moving
     * with it.
     */
    boolean isPointerScrollTarget(View pView, MotionEvent pEvent)
    {
        PointerObject pointerObject = getPointerObject(pEvent);
        return (pointerObject != null && pointerObject.scrollTarget == pView);
    }

    boolean putPointerScrollTarget(View pView, MotionEvent pEvent)
    {
        PointerObject pointerObject = getPointerObject(pEvent);
        if (pointerObject != null)
        {
            pointerObject.scrollTarget = pView;
            return true;
        }
        return false;
    }

    boolean isPointerTouchStopResolved(View pView, MotionEvent pEvent)
    {
        return false;
    }

    void markPointerTouchStopResolved(View pView, MotionEvent pEvent)
    {
    }

    boolean hasPointerOwner(View pView, MotionEvent pEvent)
    {
        final PointerObject pointerObject = getPointerObject(pEvent);
        return (pointerObject != null && pointerObject.owner != null);
    }

    boolean isPointerOwner(View pView, MotionEvent pEvent)
    {
        final PointerObject pointerObject = getPointerObject(pEvent);
        return (pointerObject != null && pointerObject.owner == pView);
    }

    boolean isPointerUser(View pView, MotionEvent pEvent)
    {
        final PointerObject pointerObject = getPointerObject(pEvent);
        return (pointerObject != null && pointerObject.user == pView);
    }

    /**
     * True when any live pointer is in use by a view other than pView, which lets a view find out
     * that another finger is busy elsewhere.
     */
    boolean hasOccupiedPointers(View pView)
    {
        for (int i = 0, l = aPointerObjects.size(); i < l; i++)
        {
            final PointerObject pointerObject = aPointerObjects.valueAt(i);
            if (pointerObject != null && pointerObject.user != null && pointerObject.user != pView)
            {
                return true;
            }
        }
        return false;
    }

    boolean takePointer(View pView, MotionEvent pEvent)
    {
        final PointerObject pointerObject = getPointerObject(pEvent);
        return (pointerObject != null && takePointer(pView, pointerObject));
    }

    /**
     * A claim succeeds when pView already uses the pointer, or when nobody uses it and mayScroll
     * allows pView. The first successful claim also makes pView the owner and switches the pointer
     * to SCROLL. This means its queued MSG_TAP no longer clicks, and removing its callbacks
     * cancels that message outright. The client is told once, through dispatchTouchClaimed.
     */
    boolean takePointer(View pView, PointerObject pPointerObject)
    {
        if (pPointerObject.user == pView)
        {
            return true;
        }
        else if (pPointerObject.user == null && pPointerObject.mayScroll(pView))
        {
            if (pPointerObject.owner == null)
            {
                pPointerObject.owner = pView;
                pPointerObject.type = PointerType.SCROLL;
                pPointerObject.scrollTarget = null;
                aHandler.removeCallbacksAndMessages(pPointerObject);
                dispatchTouchClaimed();
            }
            pPointerObject.user = pView;
            pPointerObject.arrangeTargets(2);
            return true;
        }
        return false;
    }

    /**
     * Releases only the user, not the owner, so a later takePointer by another view does not count
     * as a first claim and does not notify the client again.
     */
    void offerPointer(View pView, MotionEvent pEvent)
    {
        PointerObject pointerObject = getPointerObject(pEvent);
        if (pointerObject != null && pointerObject.user == pView)
        {
            pointerObject.user = null;
        }
    }

    /**
     * Drops the engine's record of the pointer entirely, so the rest of its sequence finds no
     * PointerObject and is neither scrolled nor clicked by the engine; ContentContainerView calls
     * this when its child took the down.
     */
    private void recyclePointerForce(MotionEvent pEvent)
    {
        PointerObject pointerObject = getPointerObject(pEvent);
        if (pointerObject != null)
        {
            aPointerObjects.remove(pointerObject.id);
            pointerObject.recycle();
        }
    }

    /**
     * Runs in three phases. The first does pointer bookkeeping and tap timing, the second lets the
     * children dispatch, and the third does the engine's own gesture handling if the pointer is
     * still tracked. The finally block then releases the pointer and the tracker at the end of
     * each finger. Every event is consumed unless the view is non-interactive.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent pEvent)
    {
        // Returns before any PointerObject is created, so neither the engine nor its children
        // react while non-interactive.
        if (aNonInteractive)
        {
            return false;
        }

        final int action = pEvent.getActionMasked();
        final int index = pEvent.getActionIndex();
        final int id = pEvent.getPointerId(index);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Raw screen coordinates are used so that slop and click positions stay correct
                // while the pages themselves move under the finger.
                final PointerObject pointerObject = PointerObject.obtain();
                pointerObject.id = id;
                pointerObject.root = this;
                pointerObject.rawX = pEvent.getRawX();
                pointerObject.rawY = pEvent.getRawY();
                pointerObject.downRawX = pointerObject.rawX;
                pointerObject.downRawY = pointerObject.rawY;
                pointerObject.discoverTargets();
                aPointerObjects.put(pointerObject.id, pointerObject);

                if (action == MotionEvent.ACTION_DOWN)
                {
                    // A down during an animation catches it. The scroller stops, the finger
                    // becomes the drag pointer owned by the engine, and no click is counted.
                    // Because the engine owns the pointer, the post-dispatch DOWN branch keeps the
                    // previous aTouchType, so the drag continues in the same mode.
                    if (aScrollerType != null)
                    {
                        aScrollerType = null;
                        aScroller.forceFinished(true);

                        pointerObject.getStashedPoint(this).set(pEvent.getX(), pEvent.getY());

                        aTouchDragPointerId = id;

                        takePointer(this, pointerObject);
                    }
                    else
                    {
                        // A gap longer than the timeout starts a new click series. Example with a
                        // timeout of 300: downs at 1000 and 1200 ms give clickCount 2, so no
                        // second MSG_TAP is queued and the release decides about a double tap.
                        oldStarttime = startTime;
                        startTime = System.currentTimeMillis();
                        if (startTime - oldStarttime > DOUBLE_TAP_TIMEOUT)
                        {
                            // initiate new series
                            clickCount = 0;
                            duration = 0;
                        }
                        clickCount++;
                        if (clickCount < 2)
                        {
                            aHandler.sendMessageDelayed(aHandler.obtainMessage(MSG_TAP, pointerObject), DOUBLE_TAP_TIMEOUT);
                        }
                    }

                    // Lets dispatchTouchDrag report at most once per sequence.
                    aTouchDragDispatched = false;
                    dispatchTouchDown();
                }
                else
                {
                    // An extra finger always schedules its own tap check, independent of the click
                    // series of the first finger.
                    aHandler.sendMessageDelayed(aHandler.obtainMessage(MSG_TAP, pointerObject), DOUBLE_TAP_TIMEOUT);
                }

                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                final PointerObject pointerObject = aPointerObjects.get(id);
                if (pointerObject != null)
                {
                    pointerObject.rawX = pEvent.getRawX();
                    pointerObject.rawY = pEvent.getRawY();
                    // A pointer counts as dragging once its total movement from the down point
                    // reaches aTouchSlop; the client hears about the first such drag through
                    // dispatchTouchDrag.
                    if (!pointerObject.dragging && GraphicUtils.distance(pointerObject.downRawX, pointerObject.downRawY, pointerObject.rawX, pointerObject.rawY) >= aTouchSlop)
                    {
                        pointerObject.dragging = true;
                        dispatchTouchDrag();
                    }
                }
                break;
            }
        }

        try
        {
            // Children see every event before the engine, so views inside a page can claim a
            // pointer and keep the engine from scrolling it.
            super.dispatchTouchEvent(pEvent);

            PointerObject pointerObject = aPointerObjects.get(id);
            if (pointerObject != null)
            {
                // The stashed point is the last position the engine consumed for this pointer, and
                // each move applies only the distance from it, then advances it.
                PointF p = pointerObject.getStashedPoint(this);
                switch (action)
                {
                    case MotionEvent.ACTION_MOVE:
                    {
                        // A pointer occupied by another view belongs to that view, so the engine
                        // neither scrolls nor tracks velocity for it.
                        if (pointerObject.isOccupied(this))
                        {
                        }
                        else
                        {
                            // is there a horizontal/vertical scroll with the current pointer?
                            if ((aTouchType == TouchType.UNDETERMINED || aTouchType == TouchType.INNER) && (aInnerScrollMaxX > 0.f || aInnerScrollMaxY > 0.f))
                            {
                                if (GraphicUtils.distanceX(p, pEvent) > aTouchSlop)
                                {
                                    if (wouldScrollInnerBy(p.x - pEvent.getX(), 0.f))
                                    {
                                        p.set(pEvent.getX(), pEvent.getY());

                                        aTouchDragPointerId = id;
                                        aTouchType = TouchType.INNER_SCROLL;
                                    }
                                }
                                else if (GraphicUtils.distanceY(p, pEvent) > aTouchSlop)
                                {
                                    if (wouldScrollInnerBy(0.f, p.y - pEvent.getY()))
                                    {
                                        p.set(pEvent.getX(), pEvent.getY());

                                        aTouchDragPointerId = id;
                                        aTouchType = TouchType.INNER_SCROLL;
                                    }
                                }
                            }

                            // Browsing needs a neighbour on the side being revealed: moving right
                            // needs a LEFT page, moving down needs a TOP page. Example with slop
                            // 16: stash x 100 and finger at 130 gives +30, which starts a
                            // horizontal browse only if getPage(LEFT) is not null.
                            if (aTouchType == TouchType.UNDETERMINED || aTouchType == TouchType.OUTER)
                            {
                                if (GraphicUtils.distance(p.x, pEvent.getX(index)) > aTouchSlop) // is there a horizontal scroll with the current pointer
                                {
                                    if (pEvent.getX(index) - p.x > 0 && getPage(BrowseDirection.LEFT) != null || pEvent.getX(index) - p.x < 0 && getPage(BrowseDirection.RIGHT) != null)
                                    {
                                        aTouchType = TouchType.OUTER_SCROLL_HORIZONTAL;

                                        aTouchDragPointerId = id;

                                        p.set(pEvent.getX(index), pEvent.getY(index));
                                    }
                                }
                                else if (GraphicUtils.distance(p.y, pEvent.getY(index)) > aTouchSlop) // is there a vertical scroll with the current pointer
                                {
                                    if (pEvent.getY(index) - p.y > 0 && getPage(BrowseDirection.TOP) != null || pEvent.getY(index) - p.y < 0 && getPage(BrowseDirection.BOTTOM) != null)
                                    {
                                        aTouchType = TouchType.OUTER_SCROLL_VERTICAL;

                                        aTouchDragPointerId = id;

                                        p.set(pEvent.getX(index), pEvent.getY(index));
                                    }
                                }
                            }

                            // The other pinch finger is the drag pointer when this one is the
                            // scale pointer, and the scale pointer otherwise. The scale is the
                            // starting scale times the ratio of distances, for example 1.0 * 300 /
                            // 200 = 1.5. Forcing allows the wider under- and overzoom range while
                            // fingers are down.
                            if (aTouchType == TouchType.INNER_SCALE)
                            {
                                final int i2 = aTouchScalePointerId == id ? pEvent.findPointerIndex(aTouchDragPointerId) : pEvent.findPointerIndex(aTouchScalePointerId);

                                GraphicUtils.center(pEvent.getX(i2), pEvent.getY(i2), pEvent.getX(index), pEvent.getY(index), aLastScaleMotion);

                                aLastScaleDistance = GraphicUtils.distance(pEvent.getX(i2), pEvent.getY(i2), pEvent.getX(index), pEvent.getY(index));

                                setScale((aLastScaleDistance / aInitialScaleDistance) * aInitialScale, p, true);

                                invalidate();
                            }

                            if (aTouchType == TouchType.OUTER_SCROLL_HORIZONTAL)
                            {
                                // Only the driving finger moves the page. A negative resulting
                                // offset reveals the right neighbour and a positive one the left,
                                // and update(BrowseDirection) does nothing when the direction is
                                // unchanged. If another direction is already active and the engine
                                // does not own the pointer, the browse is dropped and the pointer
                                // is offered back to the children.
                                if (aTouchDragPointerId == id)
                                {
                                    if (aBrowseDirection == null || aBrowseType == BrowseType.SLIDE)
                                    {
                                        if (aOuterScrollX + pEvent.getX(index) - p.x < 0)
                                        {
                                            if (aBrowseDirection == null || isPointerOwner(this, pEvent))
                                            {
                                                update(BrowseDirection.RIGHT);
                                            }
                                            else if (aBrowseDirection != BrowseDirection.RIGHT)
                                            {
                                                aBrowseDirection = null;
                                                offerPointer(this, pEvent);
                                            }
                                        }
                                        else if (aOuterScrollX + pEvent.getX(index) - p.x > 0)
                                        {
                                            if (aBrowseDirection == null || isPointerOwner(this, pEvent))
                                            {
                                                update(BrowseDirection.LEFT);
                                            }
                                            else if (aBrowseDirection != BrowseDirection.LEFT)
                                            {
                                                aBrowseDirection = null;
                                                offerPointer(this, pEvent);
                                            }
                                        }
                                    }

                                    // In curl mode the offset follows the absolute finger
                                    // position, not the delta, so the fold edge stays under the
                                    // finger. Example for RIGHT: width 1000 and a bound span of
                                    // 800 give a margin of (1000 - 800) / 2 = 100. With the finger
                                    // at 700 and a thumb of 40, the offset is 700 - 1000 + 100 -
                                    // 40 = -240.
                                    if (aBrowseType == BrowseType.CURL)
                                    {
                                        if (aBrowseDirection == BrowseDirection.RIGHT)
                                        {
                                            moveOuterTo(pEvent.getX(index) - getWidth() + (getWidth() - Math.abs(aOuterScrollMinX - aOuterScrollMaxX)) / 2f - Math.max(pEvent.getSize(index), aThumbSize), 0f);
                                        }
                                        else if (aBrowseDirection == BrowseDirection.LEFT)
                                        {
                                            moveOuterTo(pEvent.getX(index) - (getWidth() - Math.abs(aOuterScrollMinX - aOuterScrollMaxX)) / 2f + Math.max(pEvent.getSize(index), aThumbSize), 0f);
                                        }
                                    }
                                    else
                                    {
                                        moveOuterBy(pEvent.getX(index) - p.x, 0f);
                                    }

                                    p.set(pEvent.getX(index), pEvent.getY(index));
                                }
                            }
                            else if (aTouchType == TouchType.OUTER_SCROLL_VERTICAL)
                            {
                                // Vertical browsing always slides, with the same direction rules
                                // as the horizontal case.
                                if (aTouchDragPointerId == id)
                                {
                                    if (aOuterScrollY + pEvent.getY(index) - p.y < 0)
                                    {
                                        if (aBrowseDirection == null || isPointerOwner(this, pEvent))
                                        {
                                            update(BrowseDirection.BOTTOM);
                                        }
                                        else if (aBrowseDirection != BrowseDirection.BOTTOM)
                                        {
                                            aBrowseDirection = null;
                                            offerPointer(this, pEvent);
                                        }
                                    }
                                    else if (aOuterScrollY + pEvent.getY(index) - p.y > 0)
                                    {
                                        if (aBrowseDirection == null || isPointerOwner(this, pEvent))
                                        {
                                            update(BrowseDirection.TOP);
                                        }
                                        else if (aBrowseDirection != BrowseDirection.TOP)
                                        {
                                            aBrowseDirection = null;
                                            offerPointer(this, pEvent);
                                        }
                                    }

                                    moveOuterBy(0f, pEvent.getY(index) - p.y);

                                    p.set(pEvent.getX(index), pEvent.getY(index));
                                }
                            }
                            else if (aTouchType == TouchType.INNER_SCROLL)
                            {
                                // The pan moves opposite to the finger: dragging left by 20 pixels
                                // raises the pan position by 20 and shows content further right.
                                if (aTouchDragPointerId == id)
                                {
                                    scrollInnerBy(p.x - pEvent.getX(index), p.y - pEvent.getY(index));

                                    p.set(pEvent.getX(index), pEvent.getY(index));
                                }
                            }

                            // Velocity is collected only once the gesture is a scroll, so a fling
                            // measures just the scrolling part.
                            if (aTouchType == TouchType.INNER_SCROLL || aTouchType == TouchType.OUTER_SCROLL_HORIZONTAL || aTouchType == TouchType.OUTER_SCROLL_VERTICAL)
                            {
                                if (aVelocityTracker == null) // retrieve a new VelocityTracker object to watch the velocity of a motion
                                {
                                    aVelocityTracker = VelocityTracker.obtain();
                                }

                                aVelocityTracker.addMovement(pEvent); // add movement to velocity tracker
                            }
                        } // !pointerObject.isOccupied(this)
                        break;
                    } // case MOVE

                    case MotionEvent.ACTION_DOWN:
                    {
                        // An engine-owned pointer here means a running animation was just caught,
                        // so the gesture state from before stays in place.
                        if (pointerObject.isOwner(this))
                        {
                        }
                        else
                        {
                            p.set(pEvent.getX(), pEvent.getY());

                            if (aFrame.contains(p.x, p.y))
                            {
                                aTouchType = TouchType.UNDETERMINED;
                            }
                            else if (aElementMenu == null || aElementContent == null)
                            {
                                aTouchType = TouchType.OUTER;
                            }
                            else
                            {
                                aTouchType = TouchType.NONE;
                            }

                            // Each new sequence starts without a browse direction; movement
                            // chooses it again.
                            aBrowseDirection = null;
                        }
                        break;
                    } // case DOWN

                    // A pinch starts only when zoom is enabled, the finger is free, and the
                    // gesture is not an outer browse. It also needs a first finger the engine can
                    // drive and a successful claim on the new finger; failing any of these leaves
                    // the pointer to the children.
                    case MotionEvent.ACTION_POINTER_DOWN:
                    {
                        if (!aZoomEnabled)
                        {
                            break;
                        }

                        if (pointerObject.isOccupied(this))
                        {
                            break;
                        }

                        if (aTouchType != TouchType.UNDETERMINED && aTouchType != TouchType.INNER && aTouchType != TouchType.INNER_SCROLL)
                        {
                            break;
                        }

                        if (aTouchDragPointerId == -1)
                        {
                            // Without a drag pointer yet, the first other live finger that the
                            // engine can take becomes the pinch anchor.
                            for (int i = 0, l = pEvent.getPointerCount(); i < l; i++)
                            {
                                if (i != index)
                                {
                                    final int newId = pEvent.getPointerId(i);
                                    PointerObject po = aPointerObjects.get(newId);
                                    if (po != null)
                                    {
                                        if (po.isOccupied(this) || !takePointer(this, po))
                                        {
                                            continue;
                                        }
                                        aTouchDragPointerId = po.id;
                                        break;
                                    }
                                }
                            }
                        }

                        if (aTouchDragPointerId == -1)
                        {
                            break;
                        }

                        if (!takePointer(this, pointerObject))
                        {
                            break;
                        }

                        final int i2 = pEvent.findPointerIndex(aTouchDragPointerId);

                        aTouchScalePointerId = id;
                        aInitialScaleDistance = GraphicUtils.distance(pEvent.getX(i2), pEvent.getY(i2), pEvent.getX(index), pEvent.getY(index));
                        aLastScaleDistance = aInitialScaleDistance;
                        aInitialScale = getScale();
                        aTouchType = TouchType.INNER_SCALE;
                        break;
                    } // case POINTER_DOWN

                    // A cancel springs back to whichever bound is nearer, so the browse is
                    // abandoned or completed visually. Example: offset -300 with bounds -900 and 0
                    // is 600 from -900 and 300 from 0, so it springs to 0.
                    case MotionEvent.ACTION_CANCEL:
                    {
                        if (aTouchType == TouchType.OUTER_SCROLL_HORIZONTAL || aTouchType == TouchType.OUTER_SCROLL_VERTICAL)
                        {
                            if (springBack(Math.round(Math.abs(aOuterScrollX - aOuterScrollMinX) < Math.abs(aOuterScrollMaxX - aOuterScrollX) ? aOuterScrollMinX : aOuterScrollMaxX), Math.round(Math.abs(aOuterScrollY - aOuterScrollMinY) < Math.abs(aOuterScrollMaxY - aOuterScrollY) ? aOuterScrollMinY : aOuterScrollMaxY)))
                            {
                                invalidate();
                            }
                        }
                        break;
                    } // case CANCEL

                    case MotionEvent.ACTION_UP:
                    {
                        if (aTouchType == TouchType.OUTER_SCROLL_HORIZONTAL || aTouchType == TouchType.OUTER_SCROLL_VERTICAL)
                        {
                            if (aVelocityTracker == null)
                            {
                                aVelocityTracker = VelocityTracker.obtain();
                            }
                            // Velocity in pixels per second. A fling faster than the system
                            // minimum completes toward the bound in its direction, with leftward
                            // (negative) flings going to Min, which reveals the right page.
                            // springTo returns false when no animation is needed, which counts as
                            // done.
                            aVelocityTracker.computeCurrentVelocity(1000);

                            boolean done = false;
                            if (aTouchType == TouchType.OUTER_SCROLL_HORIZONTAL)
                            {
                                int velocity = (int) aVelocityTracker.getXVelocity();
                                if (Math.abs(velocity) < aVelocityMinimum)
                                {
                                    done = true;
                                }
                                else
                                {
                                    done = !springTo(Math.round(velocity < 0 ? aOuterScrollMinX : aOuterScrollMaxX), 0);
                                }
                            }
                            else if (aTouchType == TouchType.OUTER_SCROLL_VERTICAL)
                            {
                                int velocity = (int) aVelocityTracker.getYVelocity();
                                if (Math.abs(velocity) < aVelocityMinimum)
                                {
                                    done = true;
                                }
                                else
                                {
                                    done = !springTo(0, Math.round(velocity < 0 ? aOuterScrollMinY : aOuterScrollMaxY));
                                }
                            }

                            // A slow release, or a fling that could not start, falls back to
                            // springing to the nearer bound.
                            if (done)
                            {
                                done = !springBack(Math.round(Math.abs(aOuterScrollX - aOuterScrollMinX) < Math.abs(aOuterScrollMaxX - aOuterScrollX) ? aOuterScrollMinX : aOuterScrollMaxX), Math.round(Math.abs(aOuterScrollY - aOuterScrollMinY) < Math.abs(aOuterScrollMaxY - aOuterScrollY) ? aOuterScrollMinY : aOuterScrollMaxY));
                            }

                            // With nothing left to animate, the browse ends. An offset of zero
                            // means the user returned to the current page, so the preview is
                            // discarded. Otherwise the target becomes current through a posted
                            // message, after the offsets are reset, so the page switch happens
                            // outside this dispatch.
                            if (done && aTargetPage != null)
                            {
                                aBrowseDirection = null;

                                if (aOuterScrollX == 0f && aOuterScrollY == 0f)
                                {
                                    aTargetPage = null;
                                    arrange(null);
                                    requestLayout();
                                    invalidate();
                                }
                                else
                                {
                                    Page targetPage = aTargetPage;
                                    aTargetPage = null;
                                    aOuterScrollX = 0f;
                                    aOuterScrollY = 0f;
                                    Message.obtain(aHandler, MSG_SET_CURRENT_PAGE, targetPage).sendToTarget();
                                }
                            }

                            invalidate();
                        }
                        else if (aTouchType == TouchType.INNER_SCROLL)
                        {
                            // The velocity unit is scaled by the zoom, so at scale 2 velocities
                            // are reported per 2000 ms, which doubles the fling. The signs are
                            // flipped because the pan moves opposite to the finger, and the fling
                            // is bounded to 0..ceil(Max) on each axis.
                            if (aVelocityTracker != null)
                            {
                                aVelocityTracker.computeCurrentVelocity(Math.round(getScale() * 1000));

                                aScroller.fling((int) aInnerScrollX, (int) aInnerScrollY, (int) -aVelocityTracker.getXVelocity(), (int) -aVelocityTracker.getYVelocity(), 0, (int) Math.ceil(aInnerScrollMaxX), 0, (int) Math.ceil(aInnerScrollMaxY), 0, 0);
                            }
                            invalidate();
                            // Set even without a tracker; computeScroll then finds the scroller
                            // not running and clears the type again.
                            aScrollerType = ScrollerType.INNER;
                        }
                        break;
                    } // case UP
                } // switch (action)
            }
        }
        finally
        {
            // recycle?
            switch (action)
            {
                case (MotionEvent.ACTION_CANCEL):
                case (MotionEvent.ACTION_UP):
                case (MotionEvent.ACTION_POINTER_UP):
                {
                    {
                        PointerObject pointerObject = aPointerObjects.get(id);
                        // When the drag finger lifts mid-pinch, the scale finger takes over
                        // dragging. Its stash is reset to where it is now, so the next move does
                        // not jump. The scale is then committed without forcing, which pulls it
                        // back into the min to max range.
                        if (id == aTouchDragPointerId)
                        {
                            if (aTouchType == TouchType.INNER_SCALE)
                            {
                                final PointerObject o = aPointerObjects.get(aTouchScalePointerId);
                                final int i = pEvent.findPointerIndex(aTouchScalePointerId);
                                o.getStashedPoint(this).set(pEvent.getX(i), pEvent.getY(i));
                                aTouchDragPointerId = aTouchScalePointerId;
                                aTouchScalePointerId = -1;
                                aTouchType = TouchType.INNER;

                                setScale((aLastScaleDistance / aInitialScaleDistance) * aInitialScale, aLastScaleMotion, false);
                            }
                            else
                            {
                                aTouchDragPointerId = -1;
                            }
                        }
                        else if (id == aTouchScalePointerId)
                        {
                            PointerObject o = aPointerObjects.get(aTouchDragPointerId);
                            final int i = pEvent.findPointerIndex(aTouchDragPointerId);
                            o.getStashedPoint(this).set(pEvent.getX(i), pEvent.getY(i));

                            setScale((aLastScaleDistance / aInitialScaleDistance) * aInitialScale, aLastScaleMotion, false);

                            aTouchScalePointerId = -1;
                            aTouchType = TouchType.INNER;
                        }

                        if (pointerObject != null)
                        {
                            // Only pointers no view claimed can become taps. Each release adds its
                            // press time to the series. On the second release, a total within the
                            // timeout is a double tap. Example with a timeout of 300: presses of
                            // 80 and 90 ms total 170, so it counts as a double tap. A double tap
                            // removes every pending handler message, including the first tap's
                            // click and posted page runnables. It then zooms out to the fit scale,
                            // or zooms in to 1.6 around the finger.
                            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && pointerObject.type == PointerType.UNDETERMINED)
                            {
                                final long newStarttime = System.currentTimeMillis();
                                duration += newStarttime - startTime;
                                if (clickCount == 2)
                                {
                                    // second tap down
                                    if (duration <= DOUBLE_TAP_TIMEOUT) // check for double tap
                                    {
                                        aHandler.removeCallbacksAndMessages(null);

                                        if (getScale() > aScaleMin)
                                        {
                                            setScale(aScaleMin, new PointF(pEvent.getX(), pEvent.getY()), false);
                                        }
                                        else
                                        {
                                            setScale(1.6f, new PointF(pEvent.getX(), pEvent.getY()), false);
                                        }
                                    }

                                    clickCount = 0;
                                    duration = 0;
                                }
                                // A short press that stayed within slop becomes a TAP. It is taken
                                // out of the map but not recycled here, because the queued MSG_TAP
                                // still holds it and recycles it after clicking.
                                if (pEvent.getEventTime() - pEvent.getDownTime() <= DOUBLE_TAP_TIMEOUT && GraphicUtils.distanceRaw(pEvent, pointerObject.downRawX, pointerObject.downRawY) <= aTouchSlop)
                                {
                                    pointerObject.type = PointerType.TAP;

                                    aPointerObjects.remove(pointerObject.id);
                                    pointerObject = null;
                                }

                                // Otherwise the press was too long or moved too far. Its queued
                                // messages are removed and it is marked SCROLL, so no click is
                                // performed.
                                if (pointerObject != null)
                                {
                                    aHandler.removeCallbacksAndMessages(pointerObject);
                                    pointerObject.type = PointerType.SCROLL;
                                }
                            }
                        }

                        // Anything still tracked is removed and returned to the PointerObject
                        // pool.
                        if (pointerObject != null)
                        {
                            aPointerObjects.remove(pointerObject.id);
                            pointerObject.recycle();
                        }
                    }

                    // The tracker lives for the whole gesture and is returned only when the last
                    // finger leaves or the sequence is cancelled.
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    {
                        if (aVelocityTracker != null)
                        {
                            aVelocityTracker.recycle();
                            aVelocityTracker = null;
                        }
                    }
                }
                break;
            }
        }

        return true;
    }

    public final Document getDocument()
    {
        return aDocument;
    }

    public final void setDocument(IDocument pDocument)
    {
        setDocument(pDocument, null);
    }

    /**
     * Runs only when the document changes. It hides the content view, unless the client rejects
     * onHideContentCommand, and moves the selection listener to the new document. It applies the
     * engine settings, optionally jumps to the named page, and then rebuilds elements. The
     * argument must be a Document, because it is cast. aDocumentFile is cleared so the File
     * variant reloads next time.
     */
    public final void setDocument(IDocument pDocument, String pPageName)
    {
        if (aDocument != pDocument)
        {
            if (getContentView() != null)
            {
                if (aClient != null)
                {
                    if (aClient.onHideContentCommand(this) == IEngineClient.ReturnType.CONTINUE)
                    {
                        setContentView(null);
                    }
                }
                else
                {
                    setContentView(null);
                }
            }

            // Lets arrange apply the menu-visibility preference again for the new document's menu.
            aMenuVisibileOnDocumentLoadDone = false;

            if (aDocument != null)
            {
                aDocument.removeSelectionListener(aSelectionListener);
            }

            aDocument = (Document) pDocument;
            aDocumentFile = null;

            if (pDocument != null)
            {
                aDocument.setResourceClient(aResourceClient);
                aDocument.setUseRetina(aUseRetina || aForceRetina);
                aBrowseType = aDocument.getBrowseType();
                // Overzoom lets a pinch go 20% beyond the document's maximum zoom; releasing the
                // fingers brings the scale back to aScaleMax.
                aScaleOverzoom = (aScaleMax = aDocument.getMaxZoom()) * 1.2f;
                aOverscan = aDocument.isOverscan() || aForceOverscan;
                if (pPageName != null)
                {
                    pDocument.setCurrentPage(pDocument.lookupPage(pPageName));
                }
                pDocument.addSelectionListener(aSelectionListener);

            }
            arrange(null);
            free();
        }
    }

    /**
     * Returns null when no neighbour exists, which the move handling uses to refuse browsing in
     * that direction.
     */
    private Page getPage(BrowseDirection pDirection)
    {
        if (aDocument != null)
        {
            switch (pDirection)
            {
                case LEFT:
                    Group preGroup = aDocument.getPreviousNonEmptyGroup();
                    if (preGroup != null)
                    {
                        return preGroup.getPage(0);
                    }
                    break;
                case TOP:
                    return aDocument.getPreviousPage();
                case RIGHT:
                    Group nextGroup = aDocument.getNextNonEmptyGroup();
                    if (nextGroup != null)
                    {
                        return nextGroup.getPage(0);
                    }
                    break;
                case BOTTOM:
                    return aDocument.getNextPage();
            }
        }
        return null;
    }

    /**
     * Runs only on a change of direction. It loads the neighbour as aTargetPage, rebuilds elements
     * so the neighbour's preview is added, and marks every element dirty so the next layout
     * repositions it.
     */
    private void update(BrowseDirection pDirection)
    {
        if (pDirection != aBrowseDirection)
        {
            Log.d(this, ".update(" + pDirection + ")");

            aTargetPage = getPage(aBrowseDirection = pDirection);

            arrange(aTargetPage);

            forceDirty();

            requestLayout();
        }
    }

    private void forceDirty()
    {
        for (PageContainerElement container : aElements)
        {
            container.isDirty = true;
        }
    }

    /**
     * Recomputes the fit scale (aScaleMin), the outer bounds and each dirty element's base
     * position and scale, and resets both bounds and the inner pan to zero. It reads the page
     * sizes from onLayout, so it must run after them. Callers that skip a layout rely on those
     * values still holding.
     */
    private void update()
    {
        aOuterScrollMinY = aOuterScrollMaxY = aOuterScrollMinX = aOuterScrollMaxX = aInnerScrollMaxY = aInnerScrollMaxX = aInnerScrollY = aInnerScrollX = 0f;

        if (aOverscan)
        {
            aScaleMin = GraphicUtils.measureScaleOverscan(getWidth(), getHeight(), aPageFullWidth, aPageFullHeight);
        }
        else
        {
            aScaleMin = GraphicUtils.measureScale(getWidth(), getHeight(), aPageFullWidth, aPageFullHeight);
        }
        aScaleUnderzoom = aScaleMin * 0.8f;

        // x and y center the laid-out child box, which is full size with a menu and current size
        // without one, inside the view.
        float x = (getWidth() - (aElementMenu != null ? aPageFullWidth : aPageCurrentWidth)) / 2f;
        float y = (getHeight() - (aElementMenu != null ? aPageFullHeight : aPageCurrentHeight)) / 2f;
        float x2 = aPageCurrentWidth * aScaleMin;
        float y2 = aPageCurrentHeight * aScaleMin;
        float xn = 0f;
        float yn = 0f;
        // Outside curl mode on the horizontal axis, x2 becomes the distance a neighbour needs to
        // start just off screen. Example: view 1000, page 800, scale 1 gives x = 100 and x2 = 800
        // + 100 = 900. The right neighbour then sits at 1000, and Min = -900 drags it back to 100.
        // xn centers a next page of another size, for example (800 - 600) / 2 = 100.
        if (aElementMenu == null && (aBrowseType != BrowseType.CURL || (aBrowseDirection != BrowseDirection.LEFT && aBrowseDirection != BrowseDirection.RIGHT)))
        {
            xn = (aPageCurrentWidth - aPageNextWidth) / 2f;
            yn = (aPageCurrentHeight - aPageNextHeight) / 2f;
            x2 += (getWidth() - x2) / 2f;
            y2 += (getHeight() - y2) / 2f;
            if (xn < 0)
            {
                x2 -= xn;
            }
        }
        float xo = x;
        float yo = y;
        if (aBrowseDirection != null)
        {
            switch (aBrowseDirection)
            {
                case LEFT:
                    xo = x - x2 + xn - aSpacing;
                    if (aTargetPage != null)
                    {
                        aOuterScrollMaxX = x2 + aSpacing;
                    }
                    break;
                case TOP:
                    yo = y - y2 + yn - aSpacing;
                    if (aTargetPage != null)
                    {
                        aOuterScrollMaxY = y2 + aSpacing;
                    }
                    break;
                case RIGHT:
                    xo = x + x2 + xn + aSpacing;
                    if (aTargetPage != null)
                    {
                        aOuterScrollMinX = -x2;
                    }
                    break;
                case BOTTOM:
                    yo = y + y2 + yn + aSpacing;
                    if (aTargetPage != null)
                    {
                        aOuterScrollMinY = -y2 - aSpacing;
                    }
                    break;
            }

            // In curl mode the target stays in place and drawChild builds the fold by clipping, so
            // no offset is applied.
            if ((aBrowseType == BrowseType.CURL) && (aBrowseDirection == BrowseDirection.LEFT || aBrowseDirection == BrowseDirection.RIGHT))
            {
                xo = x;
                yo = y;
            }
        }

        // Translating by the outer offset applies only to sliding and vertical browsing; a
        // horizontal curl is drawn from aOuterScrollX without moving views.
        float dx = (aBrowseType == BrowseType.SLIDE || aBrowseDirection == BrowseDirection.TOP || aBrowseDirection == BrowseDirection.BOTTOM) ? aOuterScrollX : 0;

        float dy = (aBrowseType == BrowseType.SLIDE || aBrowseDirection == BrowseDirection.TOP || aBrowseDirection == BrowseDirection.BOTTOM) ? aOuterScrollY : 0;

        float odx = (aBrowseType == BrowseType.SLIDE || aBrowseDirection == BrowseDirection.TOP || aBrowseDirection == BrowseDirection.BOTTOM) ? aOuterOverScrollX : 0;

        float ody = (aBrowseType == BrowseType.SLIDE || aBrowseDirection == BrowseDirection.TOP || aBrowseDirection == BrowseDirection.BOTTOM) ? aOuterOverScrollY : 0;

        for (PageContainerElement container : aElements)
        {
            if (container.isDirty)
            {
                if (container.view instanceof InternalView)
                {
                    ((InternalView) container.view).setScale(aScaleMin);
                }
                else
                {
                    container.view.setScaleX(aScaleMin);
                    container.view.setScaleY(aScaleMin);
                }

                // The target preview starts at the neighbour position. Clamped elements such as
                // the menu never move, unclamped sticky ones follow only the overscroll, and all
                // other elements follow the full offset.
                if (container.isNext)
                {
                    container.view.setTranslationX((container.x = xo) + dx);
                    container.view.setTranslationY((container.y = yo) + dy);
                }
                else if (container.isSticky)
                {
                    if (container.isClamped)
                    {
                        container.view.setTranslationX(container.x = x);
                        container.view.setTranslationY(container.y = y);
                    }
                    else
                    {
                        container.view.setTranslationX((container.x = x) + odx);
                        container.view.setTranslationY((container.y = y) + ody);
                    }
                }
                else
                {
                    container.view.setTranslationX((container.x = x) + dx);
                    container.view.setTranslationY((container.y = y) + dy);
                }

                container.isDirty = false;
            }
        }

        // aFrame is the full page at fit scale, centered in the view; setScale reshapes it when
        // zooming.
        x2 = aPageFullWidth * aScaleMin;
        y2 = aPageFullHeight * aScaleMin;
        aFrame.left = (getWidth() - x2) / 2f;
        aFrame.top = (getHeight() - y2) / 2f;
        aFrame.right = aFrame.left + x2;
        aFrame.bottom = aFrame.top + y2;
    }

    /**
     * File last loaded by setDocument(File, String); the same file again only rearranges instead
     * of reloading.
     */
    private File aDocumentFile;

    public final void setDocument(File pDocument) throws IOException
    {
        setDocument(pDocument, null);
    }

    /**
     * A null file clears the document. A new file is loaded and installed before aDocumentFile is
     * updated, so an IOException from loading leaves the previous file recorded.
     */
    public final void setDocument(File pDocument, String pPageName) throws IOException
    {
        if (pDocument == null)
        {
            setDocument((IDocument) null);
            aDocumentFile = null;
            return;
        }

        if (!pDocument.equals(aDocumentFile))
        {
            setDocument(Document.load(getContext(), pDocument, true), pPageName);
            aDocumentFile = pDocument;
        }
        else
        {
            arrange(null);
        }
    }

    /**
     * A rotation stops any animation and resets the outer offsets. It marks every element dirty
     * and lets the menu preference apply again. The new orientation goes to the document, and the
     * selection listener rearranges if that changes the selection.
     */
    @Override
    protected void onConfigurationChanged(Configuration pNewConfig)
    {
        aScroller.forceFinished(true);
        aOuterOverScrollX = aOuterOverScrollY = aOuterScrollX = aOuterScrollY = 0f;

        if (aDocument != null)
        {
            for (PageContainerElement container : aElements)
            {
                container.isDirty = true;
            }

            aMenuVisibileOnDocumentLoadDone = false;

            aDocument.setCurrentOrientation(Orientation.valueOf(pNewConfig.orientation));

            requestLayout();
            invalidate();
        }

        super.onConfigurationChanged(pNewConfig);
    }

    /**
     * Like onConfigurationChanged, but takes the orientation from the current resources and keeps
     * aMenuVisibileOnDocumentLoadDone.
     */
    @Override
    protected void onAttachedToWindow()
    {
        aScroller.forceFinished(true);
        aOuterOverScrollX = aOuterOverScrollY = aOuterScrollX = aOuterScrollY = 0f;

        if (aDocument != null)
        {
            for (PageContainerElement container : aElements)
            {
                container.isDirty = true;
            }

            aDocument.setCurrentOrientation(Orientation.valueOf(getResources().getConfiguration().orientation));

            requestLayout();
        }

        super.onAttachedToWindow();
    }

    private boolean wouldScrollInnerBy(float pDeltaX, float pDeltaY)
    {
        return wouldScrollInnerTo(aInnerScrollX + pDeltaX, aInnerScrollY + pDeltaY);
    }

    /**
     * Clamps the proposed position to 0..Max and reports whether anything would change. Example:
     * pan 0, Max 300 and a delta of -20 clamp back to 0, so the result is false and an edge push
     * is left to outer browsing.
     */
    private boolean wouldScrollInnerTo(float pX, float pY)
    {
        pX = Math.max(0, Math.min(aInnerScrollMaxX, pX));
        pY = Math.max(0, Math.min(aInnerScrollMaxY, pY));
        if (aInnerScrollX != pX || aInnerScrollY != pY)
        {
            return true;
        }
        return false;
    }

    private void scrollInnerBy(float pDeltaX, float pDeltaY)
    {
        scrollInnerTo(aInnerScrollX + pDeltaX, aInnerScrollY + pDeltaY);
    }

    /**
     * Same clamping, but the position is applied: every element except the menu and content is
     * moved to base + Adjust - pan, and client rectangles are resolved at once so page views see
     * the new visible area in the same frame. Returns false when clamping leaves the position
     * unchanged.
     */
    private boolean scrollInnerTo(float pX, float pY)
    {
        pX = Math.max(0, Math.min(aInnerScrollMaxX, pX));
        pY = Math.max(0, Math.min(aInnerScrollMaxY, pY));
        if (aInnerScrollX != pX || aInnerScrollY != pY)
        {
            aInnerScrollX = pX;
            aInnerScrollY = pY;

            for (PageContainerElement container : aElements)
            {
                if (container != aElementContent && container != aElementMenu)
                {
                    container.view.setTranslationX(container.x + aInnerScrollAdjustX - aInnerScrollX);
                    container.view.setTranslationY(container.y + aInnerScrollAdjustY - aInnerScrollY);
                }
            }

            aClientRectDirty = true;
            resolveClientRect();

            return true;
        }
        return false;
    }

    private void moveOuterBy(float pDeltaX, float pDeltaY)
    {
        moveOuterTo(aOuterScrollX + pDeltaX, aOuterScrollY + pDeltaY);
    }

    /**
     * Clamps the offset to Min..Max widened by aOverScroll and keeps the excess in the overscroll
     * fields. Example: bounds -900..0, slack 40, request 50: the offset becomes 40 and the
     * overscroll 40; with no slack both would be 0.
     */
    private void moveOuterTo(float pX, float pY)
    {
        aOuterScrollX = Math.max(aOuterScrollMinX - aOverScroll, Math.min(aOuterScrollMaxX + aOverScroll, pX));
        aOuterScrollY = Math.max(aOuterScrollMinY - aOverScroll, Math.min(aOuterScrollMaxY + aOverScroll, pY));

        aOuterOverScrollX = (aOuterScrollX < aOuterScrollMinX) ? aOuterScrollX - aOuterScrollMinX : (aOuterScrollX > aOuterScrollMaxX) ? aOuterScrollX - aOuterScrollMaxX : 0f;
        aOuterOverScrollY = (aOuterScrollY < aOuterScrollMinY) ? aOuterScrollY - aOuterScrollMinY : (aOuterScrollY > aOuterScrollMaxY) ? aOuterScrollY - aOuterScrollMaxY : 0f;

        if (aBrowseType == BrowseType.SLIDE || aBrowseDirection == BrowseDirection.TOP || aBrowseDirection == BrowseDirection.BOTTOM)
        {
            for (PageContainerElement container : aElements)
            {
                if (container.isSticky)
                {
                    if (container.isClamped)
                    {
                        container.view.setTranslationX(container.x);
                        container.view.setTranslationY(container.y);
                    }
                    else
                    {
                        container.view.setTranslationX(container.x + aOuterOverScrollX);
                        container.view.setTranslationY(container.y + aOuterOverScrollY);
                    }
                }
                else
                {
                    container.view.setTranslationX(container.x + aOuterScrollX);
                    container.view.setTranslationY(container.y + aOuterScrollY);
                }
            }
        }
        else
        {
            invalidate();
        }
    }

    /**
     * Measures page children without limits to learn their natural size, then gives the content
     * element exactly the largest page size. The view's own size is that page size scaled by
     * GraphicUtils.measureScale to the offered space. EXACTLY keeps the offered size and AT_MOST
     * caps the scaled size at it, while UNSPECIFIED uses Integer.MAX_VALUE as the available space.
     */
    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec)
    {
        int actWidth = 0;
        int actHeight = 0;
        int maxPageWidth = 0;
        int maxPageHeight = 0;
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (PageContainerElement container : aElements)
        {
            if (container.type == PageContainerElementType.PAGE)
            {
                container.view.measure(spec, spec);
                actWidth = Math.max(actWidth, container.view.getMeasuredWidth());
                actHeight = Math.max(actHeight, container.view.getMeasuredHeight());

                if (container != aElementMenu)
                {
                    maxPageWidth = Math.max(maxPageWidth, container.view.getMeasuredWidth());
                    maxPageHeight = Math.max(maxPageHeight, container.view.getMeasuredHeight());
                }
            }
        }

        if (aElementContent != null)
        {
            aElementContent.view.measure(MeasureSpec.makeMeasureSpec(actWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(actHeight, MeasureSpec.EXACTLY));
        }

        int pWidth = (MeasureSpec.getMode(pWidthMeasureSpec) == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : MeasureSpec.getSize(pWidthMeasureSpec);
        int pHeight = (MeasureSpec.getMode(pHeightMeasureSpec) == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : MeasureSpec.getSize(pHeightMeasureSpec);
        int resWidth = pWidth;
        int resHeight = pHeight;

        float scale = GraphicUtils.measureScale(pWidth, pHeight, actWidth, actHeight);

        if (MeasureSpec.getMode(pWidthMeasureSpec) == MeasureSpec.AT_MOST)
        {
            resWidth = (int) Math.min(Math.ceil(actWidth * scale), pWidth);
        }
        else if (MeasureSpec.getMode(pWidthMeasureSpec) == MeasureSpec.UNSPECIFIED)
        {
            resWidth = (int) Math.ceil(actWidth * scale);
        }

        if (MeasureSpec.getMode(pHeightMeasureSpec) == MeasureSpec.AT_MOST)
        {
            resHeight = (int) Math.min(Math.ceil(actHeight * scale), pHeight);
        }
        else if (MeasureSpec.getMode(pHeightMeasureSpec) == MeasureSpec.UNSPECIFIED)
        {
            resHeight = (int) Math.ceil(actHeight * scale);
        }

        setMeasuredDimension(resWidth, resHeight);
    }

    /**
     * Collects three maximum sizes: over all elements, over target previews, and over live
     * non-menu elements. Overscan may reduce them, and any change marks every element dirty. It
     * then calls update and places each child at the top padding with the size for its role; with
     * a menu present, every child gets the full size.
     */
    @Override
    protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom)
    {
        int maxWidth = 0;
        int maxHeight = 0;
        int maxWidth2 = 0;
        int maxHeight2 = 0;
        int maxWidth3 = 0;
        int maxHeight3 = 0;
        for (PageContainerElement container : aElements)
        {
            maxWidth = Math.max(maxWidth, container.view.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, container.view.getMeasuredHeight());

            if (container != aElementMenu)
            {
                if (container.isNext)
                {
                    maxWidth2 = Math.max(maxWidth2, container.view.getMeasuredWidth());
                    maxHeight2 = Math.max(maxHeight2, container.view.getMeasuredHeight());

                }
                else
                {
                    maxWidth3 = Math.max(maxWidth3, container.view.getMeasuredWidth());
                    maxHeight3 = Math.max(maxHeight3, container.view.getMeasuredHeight());
                }
            }
        }

        int topPadding = 0;
        if (aOverscan)
        {
            // In overscan mode the page is scaled so it can exceed the view. FILL_HORIZONTAL
            // instead forces a width fit whenever the overscan scale would not fill the width
            // exactly. The scaled page is placed top-centered, and its box is turned back into
            // unscaled sizes that cap all three maxima.
            int l = pRight - pLeft;
            int t = pBottom - pTop;
            float scale = GraphicUtils.measureScaleOverscan(l, t, maxWidth, maxHeight);
            aOverscanRectTmp.set(0, 0, l, t);

            if ((aOverscanGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL)
            {
                // force overscan text (cut horizontal text without scrolling lines / text)
                if (Math.round(maxWidth * scale) != l)
                {
                    scale = GraphicUtils.measureScale(l, maxWidth);
                }
            }

            Gravity.apply(Gravity.TOP | Gravity.CENTER_HORIZONTAL, Math.round(maxWidth * scale), Math.round(maxHeight * scale), aOverscanRectTmp, aOverscanRect);

            maxWidth = Math.round(aOverscanRect.width() / scale);
            maxHeight = Math.round(aOverscanRect.height() / scale);

            // Half of the amount by which the scaled page is taller than the view; children are
            // laid out this far down.
            topPadding = (aOverscanRect.height() - (pBottom - pTop)) / 2;

            maxWidth2 = Math.min(maxWidth, maxWidth2);
            maxHeight2 = Math.min(maxHeight, maxHeight2);
            maxWidth3 = Math.min(maxWidth, maxWidth3);
            maxHeight3 = Math.min(maxHeight, maxHeight3);
            aOverscanRect.set(0, 0, maxWidth, maxHeight);

            if (aElementContent != null)
            {
                aElementContent.view.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
            }
        }

        // Only a real change of page size invalidates positions, so repeated layouts do not reset
        // elements that are in place.
        if (maxWidth != aPageFullWidth || maxHeight != aPageFullHeight || maxWidth3 != aPageCurrentWidth || maxHeight3 != aPageCurrentHeight || maxWidth2 != aPageNextWidth || maxHeight2 != aPageNextHeight)
        {
            for (PageContainerElement container : aElements)
            {
                container.isDirty = true;
            }

            aPageFullWidth = maxWidth;
            aPageFullHeight = maxHeight;
            aPageCurrentWidth = maxWidth3;
            aPageCurrentHeight = maxHeight3;
            aPageNextWidth = maxWidth2;
            aPageNextHeight = maxHeight2;
        }

        update();

        for (PageContainerElement container : aElements)
        {
            if (aElementMenu == null)
            {
                if (container.isNext)
                {
                    container.view.layout(0, topPadding, maxWidth2, topPadding + maxHeight2);
                }
                else
                {
                    container.view.layout(0, topPadding, maxWidth3, topPadding + maxHeight3);
                }
            }
            else
            {
                container.view.layout(0, topPadding, maxWidth, topPadding + maxHeight);
            }
        }
    }

    /**
     * Skipped while arrange runs, because arrange purges the cache itself once the new previews
     * are acquired.
     */
    void free()
    {
        if (!aArranging && aBitmapCache != null)
        {
            aBitmapCache.purge();
        }
    }

    View findViewByObject(AbstractDataObject pObject)
    {
        return findViewByObject(getPageView(pObject), pObject);
    }

    /**
     * Returns null for a target preview or for a page not currently arranged, so lookups only
     * search live pages.
     */
    View getPageView(AbstractDataObject pObject)
    {
        return getPageView(pObject.getPage());
    }

    View getPageView(Page pPage)
    {
        PageContainerElement container = find(aElements, pPage);
        if (container != null && !container.isNext)
        {
            return container.view;
        }
        return null;
    }

    /**
     * Depth-first search that matches an InternalView by its aDataObject or any view by its
     * R.id.ENGINE_DATA_OBJECT tag; returns the first match or null.
     */
    private static View findViewByObject(View pView, AbstractDataObject pObject)
    {
        View check;
        if (pView != null && pObject != null)
        {
            if ((pView instanceof InternalView && ((InternalView) pView).aDataObject == pObject) || (pView.getTag(R.id.ENGINE_DATA_OBJECT) == pObject))
            {
                return pView;
            }
            else if (pView instanceof ViewGroup)
            {
                ViewGroup container = (ViewGroup) pView;
                for (int i = 0, l = container.getChildCount(); i < l; i++)
                {
                    if ((check = findViewByObject(container.getChildAt(i), pObject)) != null)
                    {
                        return check;
                    }
                }
            }
        }
        return null;
    }

    /**
     * With a menu, children are clipped to aFrame so zoomed pages do not spill outside the page
     * area. The shadow call after the children draws the curl shadow only if drawChild has not
     * already drawn it this frame.
     */
    @Override
    protected void dispatchDraw(Canvas pCanvas)
    {
        if (aElements.length <= 0)
        {
            super.dispatchDraw(pCanvas);
            return;
        }

        aCurlShadowDrawn = false;

        if (aElementMenu != null)
        {
            pCanvas.save();
            pCanvas.clipRect(aFrame);
            super.dispatchDraw(pCanvas);
            drawCurlShadow(pCanvas, null);
            pCanvas.restore();
        }
        else
        {
            super.dispatchDraw(pCanvas);
            drawCurlShadow(pCanvas, null);
        }
    }

    public IEngineClient getEngineClient()
    {
        return aClient;
    }

    public void setEngineClient(IEngineClient pListener)
    {
        this.aClient = pListener;
    }

    public IEngineResourceClient getEngineResourceClient()
    {
        return aResourceClient;
    }

    public void setEngineResourceClient(IEngineResourceClient pResourceClient)
    {
        this.aResourceClient = pResourceClient;
    }

    private void arrange(Page pTargetPage)
    {
        arrange(pTargetPage, false);
    }

    /**
     * Builds the new element array in this order: current page, its overlays, target preview, new
     * target overlays, content, menu. Elements are reused by page identity, and each view is
     * converted between a live InternalContainerView and a PreView when its role changes. Elements
     * left out are detached, the array order becomes drawing order, and neighbour previews are
     * refreshed. Cache loading is held for the whole rebuild and resumed at the end.
     */
    private void arrange(Page pTargetPage, boolean force)
    {
        aArranging = true;
        final BitmapCache bitmapCache = getBitmapCache();

        bitmapCache.holdLoading();

        Page currentPage = (aDocument != null) ? aDocument.getCurrentPage() : null;
        Page menuPage = (aDocument != null) ? aDocument.getMenuPage() : null;
        PageContainerElement content = find(aElements, PageContainerElementType.CONTENT);

        // Upper bound of the new array; target overlays already shown as current overlays are not
        // added again, so the array is trimmed later.
        int size = ((currentPage != null) ? currentPage.getOverlayPages().length + 1 : 0) + ((pTargetPage != null) ? pTargetPage.getOverlayPages().length + 1 : 0) + (content != null ? 1 : 0) + (menuPage != null ? 1 : 0);

        PageContainerElement[] elements = new PageContainerElement[size];

        int z = 0;

        final Page[] overlayPages;
        if (currentPage != null)
        {
            // fetch array of current elements and validate data model
            PageContainerElement container = force ? null : find(aElements, currentPage);
            if (container == null)
            {
                container = new PageContainerElement(PageContainerElementType.PAGE);
                container.page = currentPage;
                container.isDirty = true;
            }

            // An element changing from preview to live drops its preview image before it gets a
            // live view.
            if (container.view instanceof PreView)
            {
                ((PreView) container.view).setPreview(null);
                container.isDirty = true;
            }

            if (!(container.view instanceof InternalContainerView))
            {
                if (container.view != null)
                {
                    removeViewInLayout(container.view);
                }
                addViewInLayout(container.view = new InternalContainerView(this), 0, generateDefaultLayoutParams(), true);
                container.isDirty = true;
            }

            ((InternalContainerView) container.view).setTouchStop(false);

            container.isNext = false;
            container.isClamped = false;
            container.isSticky = false;

            elements[z++] = container;

            // fetch array of current overlay elements and validate data model
            overlayPages = currentPage.getOverlayPages();
            for (Page overlayPage : overlayPages)
            {
                container = force ? null : find(aElements, overlayPage);
                if (container == null)
                {
                    container = new PageContainerElement(PageContainerElementType.PAGE);
                    container.page = overlayPage;
                    container.isDirty = true;
                }

                if (container.view instanceof PreView)
                {
                    ((PreView) container.view).setPreview(null);
                }

                if (!(container.view instanceof InternalContainerView))
                {
                    if (container.view != null)
                    {
                        removeViewInLayout(container.view);
                    }
                    addViewInLayout(container.view = new InternalContainerView(this), z, generateDefaultLayoutParams(), true);
                    container.isDirty = true;
                }

                ((InternalContainerView) container.view).setTouchStop(false);

                container.isNext = false;
                container.isClamped = false;
                container.isSticky = false;

                elements[z++] = container;
            }
        }

        if (pTargetPage != null)
        {
            // f is the first current element for which pTargetPage.containsPage is true. The
            // target is inserted before it, so for example current [A, O] with a target containing
            // O becomes [A, T, O].
            int f = -1;
            for (int i = 0; i < z; i++)
            {
                if (pTargetPage.containsPage(elements[i].page))
                {
                    f = i;
                    break;
                }
            }

            PageContainerElement container = find(aElements, pTargetPage);
            if (container == null)
            {
                container = new PageContainerElement(PageContainerElementType.PAGE);
                container.page = pTargetPage;
                container.isDirty = true;
            }

            // An element changing from live to preview loses its page data before its view is
            // replaced.
            if (container.view instanceof InternalContainerView)
            {
                ((InternalContainerView) container.view).setDataObject((Page) null);
            }

            if (!(container.view instanceof PreView))
            {
                if (container.view != null)
                {
                    removeViewInLayout(container.view);
                }
                addViewInLayout(container.view = new PreView(this), f != -1 ? f : z, generateDefaultLayoutParams(), true);
                container.isDirty = true;
            }

            container.isNext = true;
            container.isClamped = false;
            container.isSticky = false;

            if (f != -1)
            {
                aElementTargetLast = f;
                System.arraycopy(elements, f, elements, f + 1, z - f);
                elements[f] = container;
                z++;
            }
            else
            {
                aElementTargetLast = z;
                elements[z++] = container;
            }

            // fetch array of target overlay elements and validate data model
            for (Page overlayPage : pTargetPage.getOverlayPages())
            {
                // An overlay shared with the current page stays live and is marked sticky, so it
                // keeps its place while the pages slide past it.
                PageContainerElement existing = find(elements, overlayPage);
                if (existing == null)
                {
                    container = find(aElements, overlayPage);
                    if (container == null)
                    {
                        container = new PageContainerElement(PageContainerElementType.PAGE);
                        container.page = overlayPage;
                        container.isDirty = true;
                    }

                    if (container.view instanceof InternalContainerView)
                    {
                        ((InternalContainerView) container.view).setDataObject((Page) null);
                    }

                    if (!(container.view instanceof PreView))
                    {
                        if (container.view != null)
                        {
                            removeViewInLayout(container.view);
                        }
                        addViewInLayout(container.view = new PreView(this), z, generateDefaultLayoutParams(), true);
                        container.isDirty = true;
                    }
                    container.isNext = true;
                    container.isClamped = false;
                    container.isSticky = false;

                    aElementTargetLast = z;
                    elements[z++] = container;
                }
                else
                {
                    existing.isSticky = true;
                }
            }
        }
        else
        {
            aElementTargetLast = -1;
        }

        if (content != null)
        {
            aElementContent = content;
            elements[z++] = content;
        }
        else
        {
            aElementContent = null;
        }

        // The menu is live, stops touches, and is clamped and sticky, so neither the offset nor
        // the overscroll moves it.
        if (menuPage != null)
        {
            PageContainerElement container = find(aElements, menuPage);
            if (container == null)
            {
                container = new PageContainerElement(PageContainerElementType.PAGE);
                container.page = menuPage;
                container.isDirty = true;
            }

            if (container.view instanceof PreView)
            {
                ((PreView) container.view).setPreview(null);
            }

            if (!(container.view instanceof InternalContainerView))
            {
                if (container.view != null)
                {
                    removeViewInLayout(container.view);
                }
                addViewInLayout(container.view = new InternalContainerView(this), z, generateDefaultLayoutParams(), true);
                container.isDirty = true;
            }

            ((InternalContainerView) container.view).setTouchStop(true);

            container.isNext = false;
            container.isClamped = true;
            container.isSticky = true;

            aElementMenu = container;
            elements[z++] = aElementMenu;
        }
        else
        {
            aElementMenu = null;
        }

        // resize elements if necessary
        if (z != size)
        {
            elements = Arrays.copyOf(elements, z);
        }

        // cleanup unused elements
        if (aElements != null)
        {
            for (PageContainerElement container1 : aElements)
            {
                boolean found = false;
                for (int j = 0; j < z; j++)
                {
                    if (elements[j] == container1)
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    if (container1.type == PageContainerElementType.PAGE)
                    {
                        aHandler.removeCallbacksAndMessages(container1.page);
                        if (container1.view != null)
                        {
                            if (container1.view instanceof PreView)
                            {
                                ((PreView) container1.view).setPreview(null);
                            }
                            else if (container1.view instanceof InternalContainerView)
                            {
                                ((InternalContainerView) container1.view).setDataObject((Page) null);
                            }
                            removeViewInLayout(container1.view);
                        }
                    }
                }
            }
        }

        // actualize all elements
        for (int i = 0; i < elements.length; i++)
        {
            PageContainerElement container1 = elements[i];
            if (container1.type == PageContainerElementType.PAGE)
            {
                if (container1.view instanceof PreView)
                {
                    ((PreView) container1.view).setPreview(container1.page.getPreview());
                }
                else if (container1.view instanceof InternalContainerView)
                {
                    if (!aMenuVisibileOnDocumentLoadDone && aElementMenu == container1)
                    {
                        if (container1.page.isPageDataLoaded())
                        {
                            container1.page.isValid();
                        }
                        if (!aMenuVisibileOnDocumentLoad)
                        {
                            container1.view.setVisibility(GONE);
                        }
                        aMenuVisibileOnDocumentLoadDone = true;
                    }

                    container1.page.isValid();
                    container1.isDirty |= ((InternalContainerView) container1.view).setDataObject(container1.page.getPageData());
                }
            }
            elements[i].view.bringToFront();
        }

        aElements = elements;

        // acquire previews of the neighbour pages
        for (BrowseDirection direction : BrowseDirection.values())
        {
            Page page = getPage(direction);
            Drawable old = aPagePreviews[direction.ordinal()];
            Drawable preview = null;
            if (page != null)
            {
                preview = bitmapCache.acquire(old, page.getPreview(), BitmapCache.FLAG_QUEUED_PREFETCH_SIZE);
            }
            if (preview != old)
            {
                if (old != null)
                {
                    BitmapCache.release(old);
                }
                aPagePreviews[direction.ordinal()] = preview;
            }
        }

        bitmapCache.purge();

        bitmapCache.pushLoading();

        aArranging = false;
    }

    /**
     * Matches by page identity, not equality, and skips null slots so it also works on the partly
     * filled new array.
     */
    private static PageContainerElement find(PageContainerElement[] pElements, Page pPage)
    {
        if (pPage != null)
        {
            for (PageContainerElement container : pElements)
            {
                if (container != null && container.page == pPage)
                {
                    return container;
                }
            }
        }
        return null;
    }

    private static PageContainerElement find(PageContainerElement[] pElements, PageContainerElementType pType)
    {
        if (pType != null)
        {
            for (PageContainerElement container : pElements)
            {
                if (container != null && container.type == pType)
                {
                    return container;
                }
            }
        }
        return null;
    }

    /**
     * Walks up the view tree; an InternalView answers at once with its own aParent, and otherwise
     * the first AbstractEngineView ancestor is returned.
     */
    static AbstractEngineView findEngineView(View view)
    {
        ViewParent viewParent = view.getParent();
        do
        {
            if (view instanceof InternalView)
            {
                return ((InternalView) view).aParent;
            }
            else if (view instanceof AbstractEngineView)
            {
                return ((AbstractEngineView) view);
            }
            view = viewParent instanceof View ? (View) viewParent : null;
            viewParent = viewParent.getParent();
        }
        while (view != null || viewParent != null);
        return null;
    }

    /**
     * The page is stored as the message's obj so arrange can cancel every pending message of a
     * page it removes; the Runnable runs in place of handleMessage.
     */
    boolean postDelayed(Page pPage, Runnable pRunnable, long pDelayMillis)
    {
        Message message = Message.obtain(aHandler, pRunnable);
        message.obj = pPage;
        return aHandler.sendMessageDelayed(message, pDelayMillis);
    }

    boolean postAtTime(Page pPage, Runnable pRunnable, long pUptimeMillis)
    {
        Message message = Message.obtain(aHandler, pRunnable);
        message.obj = pPage;
        return aHandler.sendMessageAtTime(message, pUptimeMillis);
    }

    public View getContentView()
    {
        PageContainerElement container = find(aElements, PageContainerElementType.CONTENT);
        return container != null ? container.view : null;
    }

    /**
     * The first non-null content creates the CONTENT element, appends it and adds its wrapper
     * view. Later calls swap the wrapped child, and null removes the element and its wrapper.
     * arrange then runs with the current target, which moves the content between the pages and the
     * menu.
     */
    public void setContentView(View pContent)
    {
        PageContainerElement container = find(aElements, PageContainerElementType.CONTENT);
        if (container == null && pContent != null)
        {
            container = new PageContainerElement(PageContainerElementType.CONTENT);
            container.view = new ContentContainerView(getContext());
            container.isDirty = true;

            // add new element
            aElements = Arrays.copyOf(aElements, aElements.length + 1);
            aElements[aElements.length - 1] = container;

            addViewInLayout(container.view, -1, generateDefaultLayoutParams(), true);
        }

        if (container != null && pContent != container.content)
        {
            if (container.content != null)
            {
                ((ViewGroup) container.view).removeView(container.content);
            }

            if (pContent == null)
            {
                // remove element
                for (int i = 0; i < aElements.length; i++)
                {
                    if (aElements[i] == container)
                    {
                        if (i + 1 < aElements.length)
                        {
                            System.arraycopy(aElements, i + 1, aElements, i, aElements.length - i - 1);
                        }
                        aElements = Arrays.copyOf(aElements, aElements.length - 1);
                        break;
                    }
                }
                removeViewInLayout(container.view);
            }
            else
            {
                ((ViewGroup) container.view).addView(pContent);
                container.content = pContent;
                container.isDirty = true;
            }

            arrange(aTargetPage);
        }
    }

    public boolean hasBitmapCache()
    {
        return aBitmapCache != null;
    }

    /**
     * Created lazily on first use, because arrange calls this on every rebuild.
     */
    public BitmapCache getBitmapCache()
    {
        if (aBitmapCache == null)
        {
            aBitmapCache = new BitmapCache(getResources(), getContext().getMainLooper());
        }
        return aBitmapCache;
    }

    public void setBitmapCache(BitmapCache pBitmapCache)
    {
        this.aBitmapCache = pBitmapCache;
    }

    /**
     * Refused while an inner fling owns the scroller. The duration is 1000 ms per page diagonal of
     * distance. Example: page 600x800 has a diagonal of 1000, so a 300 pixel spring lasts 300 ms.
     * Returns false when the rounded offset is already at the target.
     */
    protected boolean springTo(int pX, int pY)
    {
        // already in use?
        if (aScrollerType != null && aScrollerType != ScrollerType.OUTER)
        {
            return false;
        }

        int x = Math.round(aOuterScrollX);
        int y = Math.round(aOuterScrollY);

        if (x != pX || y != pY)
        {
            aScroller.startScroll(x, y, pX - x, pY - y, (int) (GraphicUtils.distance(x, y, pX, pY) / GraphicUtils.distance(0f, 0f, aPageCurrentWidth, aPageCurrentHeight) * 1000f));
            aScrollerType = ScrollerType.OUTER;

            invalidate();
            return true;
        }
        return false;
    }

    protected boolean springBack(int pX, int pY)
    {
        return springTo(pX, pY);
    }

    /**
     * Applies only to page elements, never to content or the menu. Hiding detaches the views from
     * this group, and showing reattaches any detached view at its element index.
     */
    public void setPageVisibility(int visibility)
    {

        Page menuPage = (aDocument != null) ? aDocument.getMenuPage() : null;
        PageContainerElement content = find(aElements, PageContainerElementType.CONTENT);
        PageContainerElement container;

        if (visibility != View.GONE)
        {
            for (int index = 0, size = aElements.length; index < size; index++)
            {
                container = aElements[index];

                if ((container == content) || (menuPage != null && container.page == menuPage))
                    continue;

                container.view.setVisibility(visibility);

                if (container.view.getParent() == null)
                {
                    addViewInLayout(container.view, index, container.view.getLayoutParams());
                }
            }
        }
        else
        {
            for (int index = 0, size = aElements.length; index < size; index++)
            {
                container = aElements[index];

                if ((container == content) || (menuPage != null && container.page == menuPage))
                    continue;

                if (container.view.getParent() != null)
                {
                    container.view.setVisibility(visibility);
                    removeViewInLayout(container.view);
                }
            }
        }
    }

    /**
     * During a horizontal curl with a target, the element whose page containsPage(aTargetPage) is
     * drawn twice: a strip half the offset wide at the moving edge, and a shifted copy clipped to
     * the opposite edge. This forms the folded sheet. Other page elements shift a little in
     * proportion to the curl progress. Clips use Integer.MAX_VALUE as their bottom, so only the
     * horizontal range matters.
     */
    @Override
    protected boolean drawChild(Canvas pCanvas, View pChild, long pDrawingTime)
    {
        if (!pChild.isLayoutRequested())
        {
            if (aBrowseType == BrowseType.CURL && (aBrowseDirection == BrowseDirection.LEFT || aBrowseDirection == BrowseDirection.RIGHT) && aTargetPage != null)
            {
                boolean drawn = false;

                for (PageContainerElement container : aElements)
                {
                    if (container.view == pChild)
                    {
                        if (container != aElementMenu && container.type == PageContainerElementType.PAGE)
                        {
                            if (container.page.containsPage(aTargetPage))
                            {
                                float width = aFrame.width();
                                float x3 = aOuterScrollX / 2f;

                                if (aBrowseDirection == BrowseDirection.LEFT)
                                {
                                    // left page
                                    pCanvas.save();
                                    pCanvas.clipRect(aFrame.left, 0, aFrame.left + x3, 2147483647);
                                    drawn |= super.drawChild(pCanvas, pChild, pDrawingTime);
                                    pCanvas.restore();

                                    pCanvas.save();
                                    pCanvas.translate(-(width - aOuterScrollX), 0f);
                                    pCanvas.clipRect(aFrame.left + width - x3, 0, aFrame.left + width, 2147483647);
                                    drawn |= super.drawChild(pCanvas, pChild, pDrawingTime);
                                    pCanvas.restore();

                                    drawCurlShadow(pCanvas, pChild);

                                    return drawn;
                                }
                                else if (aBrowseDirection == BrowseDirection.RIGHT)
                                {
                                    // right page
                                    pCanvas.save();
                                    pCanvas.clipRect(aFrame.right + x3, 0, aFrame.right, 2147483647);
                                    drawn |= super.drawChild(pCanvas, pChild, pDrawingTime);
                                    pCanvas.restore();

                                    pCanvas.save();
                                    pCanvas.translate(width + aOuterScrollX, 0f);
                                    pCanvas.clipRect(aFrame.left, 0, aFrame.left + Math.abs(x3), 2147483647);
                                    drawn |= super.drawChild(pCanvas, pChild, pDrawingTime);
                                    pCanvas.restore();

                                    drawCurlShadow(pCanvas, pChild);

                                    return drawn;
                                }
                                break;
                            }
                            pCanvas.save();
                            // Slides the current page toward the center of a narrower target as
                            // the curl advances. Example: scale 1, widths 800 and 600 give a shift
                            // of 100; offset -450 over bounds -900..0 gives a progress of 0.5, so
                            // the translation is 50.
                            float widthDifferenceShift = aScaleMin * (aPageCurrentWidth - aPageNextWidth) / 2f;

                            float deltaTranslationX;

                            deltaTranslationX = widthDifferenceShift * (aOuterScrollX / (aOuterScrollMinX - aOuterScrollMaxX));

                            pCanvas.translate(deltaTranslationX, 0f);

                            drawn |= super.drawChild(pCanvas, pChild, pDrawingTime);
                            pCanvas.restore();

                            return drawn;
                        }
                        break;
                    }
                }
            }
        }
        drawCurlShadow(pCanvas, pChild);
        return super.drawChild(pCanvas, pChild, pDrawingTime);
    }

    /**
     * Draws at most once per frame, since dispatchDraw resets the flag. When called for a child,
     * it draws only right after the child at aElementTargetLast, so the shadow lies above the
     * target and below later elements. A negative offset (revealing the right page) puts a solid
     * shadow at the moving edge and a fading one at the fold. Example: offset -450 over a range of
     * 900 gives progress 0.5 and alpha 127.
     */
    private void drawCurlShadow(Canvas pCanvas, View pChild)
    {

        if (!aCurlShadowDrawn && aBrowseType == BrowseType.CURL && (aBrowseDirection == BrowseDirection.LEFT || aBrowseDirection == BrowseDirection.RIGHT))
        {
            if (pChild != null && (aElementTargetLast == -1 || aElementTargetLast != indexOfChild(pChild)))
            {
                return;
            }

            float halfOuterScrollX = aOuterScrollX / 2f;
            float curlProgress = Math.abs(aOuterScrollX / (aOuterScrollMaxX - aOuterScrollMinX));

            if (aOuterScrollX < 0)
            {
                aCurlDrawableShadowLeft.setBounds((int) Math.floor(aFrame.right + aOuterScrollX - aCurlDrawableShadowWidth), 0, (int) Math.ceil(aFrame.right + aOuterScrollX), Integer.MAX_VALUE);
                aCurlDrawableShadowLeft.setAlpha(255);
                aCurlDrawableShadowLeft.draw(pCanvas);

                aCurlDrawableShadowRight.setBounds((int) Math.floor(aFrame.right + halfOuterScrollX), 0, (int) Math.ceil(aFrame.right + halfOuterScrollX + aCurlDrawableShadowWidth), Integer.MAX_VALUE);
                aCurlDrawableShadowRight.setAlpha(Math.max(0, Math.min(255, (int) (255f - curlProgress * 255f))));
                aCurlDrawableShadowRight.draw(pCanvas);
            }
            else if (aOuterScrollX > 0)
            {
                aCurlDrawableShadowRight.setBounds((int) Math.floor(aFrame.left + aOuterScrollX), 0, (int) Math.ceil(aFrame.left + aOuterScrollX + aCurlDrawableShadowWidth), Integer.MAX_VALUE);
                aCurlDrawableShadowRight.setAlpha(255);
                aCurlDrawableShadowRight.draw(pCanvas);

                aCurlDrawableShadowLeft.setBounds((int) Math.floor(aFrame.left + halfOuterScrollX - aCurlDrawableShadowWidth), 0, (int) Math.ceil(aFrame.left + halfOuterScrollX), Integer.MAX_VALUE);
                aCurlDrawableShadowLeft.setAlpha(Math.max(0, Math.min(255, (int) (255f - curlProgress * 255f))));
                aCurlDrawableShadowLeft.draw(pCanvas);
            }
            aCurlShadowDrawn = true;
        }
    }

    /**
     * The scale is read from the first element other than content and menu, since setScale scales
     * all of them alike; 1 when there is none.
     */
    private float getScale()
    {
        for (PageContainerElement container : aElements)
        {
            if (container != aElementContent && container != aElementMenu)
            {
                return container.view.getScaleX();
            }
        }
        return 1f;
    }

    /**
     * Clamps to aScaleMin..aScaleMax, or to the under- to overzoom range while a pinch forces it.
     * Example: min 1 and max 3 widen to 0.8..3.6. It recomputes the pan range and frame, then
     * adjusts the pan so the point under pCenter stays put, and applies scale and translation to
     * every page element.
     */
    private void setScale(float pScale, PointF pCenter, boolean pForce)
    {
        if (!aZoomEnabled)
        {
            return;
        }

        float scale = getScale();
        pScale = Math.max(pForce ? aScaleUnderzoom : aScaleMin, Math.min(pForce ? aScaleOverzoom : aScaleMax, pScale));
        if (scale != pScale)
        {
            if (aElementMenu == null)
            {
                aInnerScrollMaxX = Math.max(0, aPageFullWidth * pScale - getWidth());
                aInnerScrollMaxY = Math.max(0, aPageFullHeight * pScale - getHeight());

                aFrame.left = Math.max(0, (getWidth() - aPageFullWidth * pScale) / 2f);
                aFrame.top = Math.max(0, (getHeight() - aPageFullHeight * pScale) / 2f);
                aFrame.right = getWidth() - aFrame.left;
                aFrame.bottom = getHeight() - aFrame.top;
            }
            else
            {
                // With a menu, the pan range is measured against the fit-scale page rather than
                // the view, and the part of the full page wider or taller than the current page is
                // taken off the range.
                aInnerScrollMaxX = Math.max(0, aPageFullWidth * pScale - aPageFullWidth * aScaleMin);
                aInnerScrollMaxY = Math.max(0, aPageFullHeight * pScale - aPageFullHeight * aScaleMin);
            }
            aInnerScrollAdjustX = aInnerScrollMaxX / 2f;
            aInnerScrollAdjustY = aInnerScrollMaxY / 2f;

            if (aElementMenu != null)
            {
                aInnerScrollMaxX -= Math.max(0, (aPageFullWidth - aPageCurrentWidth) * pScale - (aPageFullWidth - aPageCurrentWidth) * aScaleMin);
                aInnerScrollMaxY -= Math.max(0, (aPageFullHeight - aPageCurrentHeight) * pScale - (aPageFullHeight - aPageCurrentHeight) * aScaleMin);
            }

            // Position of the focus inside the frame, clamped to its edges. Example: pan 0, focus
            // 100, scale 1 to 2 gives (0 + 100) / 1 * 2 - 100 = 100, so the point that was 100
            // pixels in stays under the finger.
            float w = Math.min(aFrame.right, Math.max(aFrame.left, pCenter.x)) - aFrame.left;
            float h = Math.min(aFrame.bottom, Math.max(aFrame.top, pCenter.y)) - aFrame.top;

            aInnerScrollX = Math.max(0, Math.min(aInnerScrollMaxX, (aInnerScrollX + w) / scale * pScale - w));
            aInnerScrollY = Math.max(0, Math.min(aInnerScrollMaxY, (aInnerScrollY + h) / scale * pScale - h));

            for (PageContainerElement container : aElements)
            {
                if (container != aElementContent && container != aElementMenu)
                {
                    if (container.view instanceof InternalView)
                    {
                        ((InternalView) container.view).setScale(pScale);
                    }
                    else
                    {
                        container.view.setScaleX(pScale);
                        container.view.setScaleY(pScale);
                    }
                    container.view.setTranslationX(container.x + aInnerScrollAdjustX - aInnerScrollX);
                    container.view.setTranslationY(container.y + aInnerScrollAdjustY - aInnerScrollY);
                }
            }

            aClientRectDirty = true;
            resolveClientRect();
        }
    }

    /**
     * The bitmap is the full page size divided by display density, and the canvas is scaled by the
     * inverse density so the drawing fits. Each element's draw is called directly over a black
     * background, later elements on top, all from the same origin.
     */
    public Bitmap capture()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap capture = Bitmap.createBitmap(Math.round(aPageFullWidth / metrics.density), Math.round(aPageFullHeight / metrics.density), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(capture);
        canvas.drawColor(Color.BLACK);
        canvas.scale(1f / metrics.density, 1f / metrics.density, 0f, 0f);
        for (PageContainerElement container : aElements)
        {
            container.view.draw(canvas);
        }
        return capture;
    }

    public boolean isForceOverscan()
    {
        return aForceOverscan;
    }

    public void setForceOverscan(boolean pForceOverscan)
    {
        this.aForceOverscan = pForceOverscan;
    }

    public boolean isForceRetina()
    {
        return aForceRetina;
    }

    public void setForceRetina(boolean pForceRetina)
    {
        this.aForceRetina = pForceRetina;
    }

    public boolean isZoomEnabled()
    {
        return aZoomEnabled;
    }

    /**
     * Turning zoom off marks all elements dirty and runs update, which resets them to the fit
     * scale and clears the pan.
     */
    public void setZoomEnabled(boolean pZoomEnabled)
    {
        if (this.aZoomEnabled != pZoomEnabled)
        {
            this.aZoomEnabled = pZoomEnabled;
            if (!pZoomEnabled)
            {
                forceDirty();
                update();
            }
        }
    }

    public boolean isMenuVisible()
    {
        return aElementMenu != null && aElementMenu.view != null && aElementMenu.view.getVisibility() == View.VISIBLE;
    }

    public boolean isMenuVisibleOnDocumentLoad()
    {
        return aMenuVisibileOnDocumentLoad;
    }

    /**
     * Clearing the done flag makes the next arrange apply the new preference to the menu.
     */
    public void setMenuVisibleOnDocumentLoad(boolean pMenuVisibileOnDocumentLoad)
    {
        if (this.aMenuVisibileOnDocumentLoad != pMenuVisibileOnDocumentLoad)
        {
            this.aMenuVisibileOnDocumentLoad = pMenuVisibileOnDocumentLoad;
            this.aMenuVisibileOnDocumentLoadDone = false;
        }
    }

    public int getOverscanGravity()
    {
        return aOverscanGravity;
    }

    public void setOverscanGravity(int pOverscanGravity)
    {
        this.aOverscanGravity = pOverscanGravity;
    }

    void dispatchTouchDown()
    {
        if (aClient != null)
        {
            aClient.onTouchDown(this);
        }
    }

    /**
     * Reports the first drag of a sequence only; computeScroll also calls this every animated
     * frame, which is harmless once the flag is set.
     */
    void dispatchTouchDrag()
    {
        if (!aTouchDragDispatched)
        {
            aTouchDragDispatched = true;

            if (aClient != null)
            {
                aClient.onTouchDrag(this);
            }
        }
    }

    void dispatchTouchClaimed()
    {
        if (aClient != null)
        {
            aClient.onTouchClaimed(this);
        }
    }

    void dispatchUnclaimedClick(PointerObject pPointerObject)
    {
        dispatchUnclaimedClick(pPointerObject.downRawX, pPointerObject.downRawY);
    }

    /**
     * Converts raw screen coordinates to view coordinates by subtracting the view's screen
     * location. Example: a view at (0, 200) and a tap at (150, 500) report (150, 300).
     */
    void dispatchUnclaimedClick(float pX, float pY)
    {
        if (aClient != null)
        {
            int[] l = new int[2];
            getLocationOnScreen(l);
            aClient.onUnclaimedClick(this, pX - l[0], pY - l[1]);
        }
    }

    void dispatchClaimedClick()
    {
        if (aClient != null)
        {
            aClient.onClaimedClick(this);
        }
    }

    /**
     * These four lifecycle hooks forward activity events to live page views only; previews and
     * content views do not get them.
     */
    void onActivityStart()
    {
        for (PageContainerElement container : aElements)
        {
            if (container != null && container.type == PageContainerElementType.PAGE && container.view instanceof InternalView)
            {
                ((InternalView) container.view).onStart();
            }
        }
    }

    void onActivityStop()
    {
        for (PageContainerElement container : aElements)
        {
            if (container != null && container.type == PageContainerElementType.PAGE && container.view instanceof InternalView)
            {
                ((InternalView) container.view).onStop();
            }
        }
    }

    void onActivityPause()
    {
        for (PageContainerElement container : aElements)
        {
            if (container != null && container.type == PageContainerElementType.PAGE && container.view instanceof InternalView)
            {
                ((InternalView) container.view).onPause();
            }
        }
    }

    void onActivityResume()
    {
        for (PageContainerElement container : aElements)
        {
            if (container != null && container.type == PageContainerElementType.PAGE && container.view instanceof InternalView)
            {
                ((InternalView) container.view).onResume();
            }
        }
    }

    public InternalContainerView createContainer()
    {
        return new InternalContainerView(this);
    }

    public boolean isForceDefaultScrollLock()
    {
        return aForceDefaultScrollLock;
    }

    public void setForceDefaultScrollLock(boolean pForceDefaultScrollLock)
    {
        this.aForceDefaultScrollLock = pForceDefaultScrollLock;
    }

    public boolean isDefaultScrollLock()
    {
        return aDefaultScrollLock;
    }

    public void setDefaultScrollLock(boolean pDefaultScrollLock)
    {
        this.aDefaultScrollLock = pDefaultScrollLock;
    }

    private JavaScriptRuntime aJavaScriptRuntime;

    /**
     * Created lazily on first use; synchronized so concurrent first calls share one runtime.
     * JSEngineViewObject is passed in together with the name engine.
     */
    final synchronized JavaScriptRuntime getJavaScriptRuntime()
    {
        if (aJavaScriptRuntime == null)
        {
            aJavaScriptRuntime = new JavaScriptRuntime(getContext(), "engine", new JSEngineViewObject());
        }
        return aJavaScriptRuntime;
    }

    private class JSEngineViewObject extends Object
    {
        /**
         * Searches live page elements in array order for a data object with this id. It returns
         * the script object of the first matching view that is an InternalView, or null. The
         * annotation makes the method callable from JavaScript.
         */
        @JavascriptInterface
        public Object getElementById(String pId)
        {
            PageContainerElement container;
            AbstractDataObject dataObject;
            View view;
            for (int i = 0; i < aElements.length; i++)
            {
                container = aElements[i];
                if (container != null && !container.isNext && container.type == PageContainerElementType.PAGE)
                {
                    dataObject = container.page.getPageData().findObject(pId);
                    if (dataObject != null)
                    {
                        view = dataObject.findView(container.view);
                        if (view instanceof InternalView)
                        {
                            return ((InternalView) view).getJavaScriptObject();
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Only a change of isShown matters; it forces page views to recompute their client rectangles.
     */
    @Override
    protected void onVisibilityChanged(View pChangedView, int visibility)
    {
        super.onVisibilityChanged(pChangedView, visibility);

        if (aVisibile != isShown())
        {
            aVisibile = !aVisibile;
            aClientRectDirty = true;
            resolveClientRect();
        }
    }

    public void setDefaultFont(String pFont)
    {
        setDefaultFont(TypefaceRegistry.getFont(pFont));
    }

    public void setDefaultFont(Typeface pTypeface)
    {
        aPaint.setTypeface(pTypeface);
    }

    public void setDefaultTextSize(float pTextSize)
    {
        aPaint.setTextSize(pTextSize);
    }

    /**
     * Advances any running animation, moving the outer offset or the inner pan. When an outer
     * animation ends, it springs to the nearer bound if needed; once at rest it finishes the
     * browse the same way a touch release does. Every frame it also compares the visible rectangle
     * with the last one and resolves client rectangles, so views react to scrolling by ancestors.
     */
    @Override
    public void computeScroll()
    {
        super.computeScroll();

        if (aScrollerType != null)
        {
            if (aScroller.computeScrollOffset())
            {
                if (aScrollerType == ScrollerType.OUTER)
                {
                    moveOuterTo(aScroller.getCurrX(), aScroller.getCurrY());
                    invalidate();
                }
                else if (aScrollerType == ScrollerType.INNER)
                {
                    scrollInnerTo(aScroller.getCurrX(), aScroller.getCurrY());
                    invalidate();
                }
                else
                {
                    aScroller.forceFinished(true);
                }
                aClientRectDirty = true;
            }
            else
            {
                if (aScrollerType == ScrollerType.OUTER)
                {
                    // Spring targets are the nearer bound on each axis; springBack starts a new
                    // outer animation when needed, which keeps aScrollerType OUTER and the loop
                    // going.
                    boolean done = !springBack(Math.round(Math.abs(aOuterScrollX - aOuterScrollMinX) < Math.abs(aOuterScrollMaxX - aOuterScrollX) ? aOuterScrollMinX : aOuterScrollMaxX), Math.round(Math.abs(aOuterScrollY - aOuterScrollMinY) < Math.abs(aOuterScrollMaxY - aOuterScrollY) ? aOuterScrollMinY : aOuterScrollMaxY));
                    if (done)
                    {
                        aScrollerType = null;
                        if (aTargetPage != null)
                        {
                            aBrowseDirection = null;

                            if (aOuterScrollX == 0f && aOuterScrollY == 0f)
                            {
                                aTargetPage = null;
                                arrange(null);
                                requestLayout();
                                invalidate();
                            }
                            else
                            {
                                Page targetPage = aTargetPage;
                                aTargetPage = null;
                                aOuterScrollX = 0f;
                                aOuterScrollY = 0f;
                                Message.obtain(aHandler, MSG_SET_CURRENT_PAGE, targetPage).sendToTarget();
                            }
                        }
                    }
                }
                else
                {
                    aScrollerType = null;
                }
                aClientRectDirty = true;
            }
            dispatchTouchDrag();
        }

        if (getLocalVisibleRect(aVisibleFrameTmp))
        {
            aClientRectDirty = !aVisibleFrame.equals(aVisibleFrameTmp);
            aVisibleFrame.set(aVisibleFrameTmp);
        }
        else if (!aVisibleFrame.isEmpty())
        {
            aClientRectDirty = true;
            aVisibleFrame.setEmpty();
        }

        resolveClientRect();
    }

    /**
     * Hands the dirty flag to every live page view once and clears it, so each change is resolved
     * a single time.
     */
    private void resolveClientRect()
    {
        if (aElements != null)
        {
            boolean clientRectDirty = aClientRectDirty;
            aClientRectDirty = false;

            for (int i = 0; i < aElements.length; i++)
            {
                PageContainerElement container = aElements[i];
                if (container.type == PageContainerElementType.PAGE && container.view instanceof InternalView)
                {
                    ((InternalView) container.view).resolveClientRect(clientRectDirty);
                }
            }
        }
    }

    float getScaleMin()
    {
        return aScaleMin;
    }

    float getScaleMax()
    {
        return aScaleMax;
    }

    public boolean isNonInteractive()
    {
        return aNonInteractive;
    }

    public void setNonInteractive(boolean pNonInteractive)
    {
        this.aNonInteractive = pNonInteractive;
    }

    /**
     * x and y are the base translation from update. isNext marks a target preview, isSticky keeps
     * the element put while pages slide, and isClamped makes it ignore the overscroll too.
     */
    private static class PageContainerElement
    {
        final PageContainerElementType type;
        Page page;
        View view;
        View content;
        boolean isDirty;
        boolean isNext;
        boolean isSticky;
        boolean isClamped;
        float x, y;

        PageContainerElement(PageContainerElementType pType)
        {
            // Dereferences the type so a null type fails in the constructor rather than later.
            pType.getClass();
            this.type = pType;
        }
    }

    /**
     * Wraps the external content view. Its children are laid out at the current page size, and it
     * consumes every touch that reaches it, so pages beneath it do not react.
     */
    private class ContentContainerView extends ViewGroup
    {
        private boolean aTouchStopIsSet;

        ContentContainerView(Context context)
        {
            super(context);
        }

        @Override
        protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec)
        {
            measureChildren(pWidthMeasureSpec, pHeightMeasureSpec);
            super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom)
        {
            for (int l = getChildCount(), i = 0; i < l; i++)
            {
                getChildAt(i).layout(0, 0, aPageCurrentWidth, aPageCurrentHeight);
            }
        }

        /**
         * When a child takes the down, this blocks interception by ancestors and drops the
         * engine's pointer record, so the engine neither clicks nor scrolls for that finger. The
         * block is lifted again on up or cancel.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent pEvent)
        {
            final int action = pEvent.getActionMasked();

            if (aTouchStopIsSet && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
            {
                requestDisallowInterceptTouchEvent(false);
                aTouchStopIsSet = false;
            }

            if (super.dispatchTouchEvent(pEvent))
            {
                if (!aTouchStopIsSet && action == MotionEvent.ACTION_DOWN)
                {
                    requestDisallowInterceptTouchEvent(true);
                    aTouchStopIsSet = true;
                    recyclePointerForce(pEvent);
                }
                return true;
            }
            else
            {
                return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent pEvent)
        {
            super.onTouchEvent(pEvent);
            return true;
        }
    }

    /**
     * Holds the engine view and handles engine message codes on the main looper; posted Runnables
     * run their own callback instead of reaching handleMessage.
     */
    private static class EngineHandler extends Handler
    {
        private AbstractEngineView aEngineView;

        EngineHandler(AbstractEngineView view, Looper looper)
        {
            super(looper);
            this.aEngineView = view;
        }

        @Override
        public void handleMessage(Message pMessage)
        {
            float[] p;
            switch (pMessage.what)
            {
                // Clicks only when the release classified the pointer as a TAP; otherwise the
                // message does nothing. Targets are walked front to back. A null entry or the
                // engine itself is an unclaimed click, and a view that handles the click claims
                // it. A view that is opaque at the point blocks those behind it as unclaimed, and
                // a target that does neither passes the tap on.
                case MSG_TAP:
                {
                    final PointerObject pointerObject = (PointerObject) pMessage.obj;
                    if (pointerObject.type == PointerType.TAP)
                    {
                        p = new float[2];
                        pointerObject.arrangeTargets(1);
                        try
                        {
                            int i = 0;
                            for (; i < pointerObject.targets.length; i++)
                            {
                                final View target = pointerObject.targets[i];
                                if (target == null || target == aEngineView)
                                {
                                    aEngineView.dispatchUnclaimedClick(pointerObject);
                                    break;
                                }
                                else if (target instanceof InternalView)
                                {
                                    final int[] l = new int[] { 0, 0 };
                                    target.getLocationOnScreen(l);
                                    p[0] = pointerObject.downRawX - l[0];
                                    p[1] = pointerObject.downRawY - l[1];
                                    // The screen point is mapped through the inverse of the
                                    // target's matrix and its scroll into its own coordinates.
                                    final Matrix inverse = new Matrix();
                                    target.getMatrix().invert(inverse);
                                    inverse.mapVectors(p);
                                    p[0] += target.getScrollX();
                                    p[1] += target.getScrollY();
                                    if (((InternalView) target).dispatchOnClick(p[0], p[1]))
                                    {
                                        aEngineView.dispatchClaimedClick();
                                        break;
                                    }
                                    else if (((InternalView) target).isOpaqueAt(p[0], p[1]))
                                    {
                                        aEngineView.dispatchUnclaimedClick(pointerObject);
                                        break;
                                    }
                                }
                                else
                                {
                                    if (target.performClick())
                                    {
                                        aEngineView.dispatchClaimedClick();
                                        break;
                                    }
                                    else if (target.isOpaque())
                                    {
                                        aEngineView.dispatchUnclaimedClick(pointerObject);
                                        break;
                                    }
                                }
                            }

                            // no target took the tap
                            if (i == pointerObject.targets.length)
                            {
                                aEngineView.dispatchUnclaimedClick(pointerObject);
                            }
                        }
                        finally
                        {
                            pointerObject.recycle();
                            removeCallbacksAndMessages(pointerObject);
                        }
                    }
                    break;
                }

                // For a pointer still undetermined, gives the pointer to the first
                // InternalScrollView target that can scroll by the finger's movement since the
                // down, stopping at a null entry or the engine.
                case MSG_LONG_PRESSED:
                {
                    final PointerObject pointerObject = (PointerObject) pMessage.obj;
                    if (pointerObject.type == PointerType.UNDETERMINED)
                    {
                        final float dx = pointerObject.rawX - pointerObject.downRawX;
                        final float dy = pointerObject.rawY - pointerObject.downRawY;
                        for (int i = 0; i < pointerObject.targets.length; i++)
                        {
                            final View target = pointerObject.targets[i];
                            if (target == null || target == aEngineView)
                            {
                                break;
                            }
                            else if (target instanceof InternalScrollView)
                            {
                                if (((InternalScrollView) target).canScrollBy(dx, dy))
                                {
                                    aEngineView.takePointer(target, pointerObject);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }

                // Marks all elements dirty before changing the page, so the rearrangement
                // triggered by the selection listener repositions every element.
                case MSG_SET_CURRENT_PAGE:
                {
                    Document document = aEngineView.aDocument;
                    if (document != null)
                    {
                        aEngineView.forceDirty();
                        document.setCurrentPage((Page) pMessage.obj);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reacts only to the activity that is this view's context, and stops listening once that
     * activity is destroyed.
     */
    private class ActivityLifeCycle extends EngineApplication.ActivityLifecycleCallbacksAdapter
    {
        @Override
        public void onActivityStarted(Activity pActivity)
        {
            if (getContext() == pActivity)
            {
                onActivityStart();
            }
        }

        @Override
        public void onActivityResumed(Activity pActivity)
        {
            if (getContext() == pActivity)
            {
                onActivityResume();
            }
        }

        @Override
        public void onActivityStopped(Activity pActivity)
        {
            if (getContext() == pActivity)
            {
                onActivityStop();
            }
        }

        @Override
        public void onActivityDestroyed(Activity pActivity)
        {
            if (getContext() == pActivity)
            {
                pActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public void onActivityPaused(Activity pActivity)
        {
            if (getContext() == pActivity)
            {
                onActivityPause();
            }
        }
    }
}
