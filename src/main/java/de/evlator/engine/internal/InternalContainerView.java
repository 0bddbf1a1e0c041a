/*
 * A view group that places children at bounds taken from their data object tag, or from margins
 * and measured size, shifted by content insets, and records the content extent reported as scroll
 * ranges. setDataObject swaps the bound data object: old children are detached and removed, the
 * new object is applied and attached, and a layout is requested. After the first layout following
 * each swap it dispatches page start for a data object that has no parent. Lifecycle calls are
 * forwarded to InternalView children, and bitmaps come from the engine view's BitmapCache with
 * files resolved through the bound object's page.
 */
package de.evlator.engine.internal;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import de.evlator.engine.graphics.BitmapCache;
import de.evlator.graphics.PrepareableDrawable;

import java.io.File;

public class InternalContainerView extends InternalView {
    /**
     * Insets added to every child's left/top position in onLayout; the right and bottom insets
     * only widen the content extent.
     */
    private int aContentInsetLeft;
    private int aContentInsetTop;
    private int aContentInsetRight;
    private int aContentInsetBottom;
    /**
     * When set, down events are refused in dispatchTouchEvent unless the pointer object accepts a
     * touch-stop hint.
     */
    private boolean aTouchStop;
    /**
     * Content bounds computed in onLayout and read by the scroll range methods; all 0 before the
     * first layout.
     */
    protected int aTmpContentLeft;
    protected int aTmpContentTop;
    protected int aTmpContentRight;
    protected int aTmpContentBottom;
    /**
     * Makes page start fire once per data object binding; cleared by setDataObject and set in
     * onLayout.
     */
    private boolean aDispatchedPageStart;

    InternalContainerView(AbstractEngineView aParent) {
        super(aParent);
    }

    AbstractDataObject getDataObject() {
        return this.aDataObject;
    }

    void setTouchStop(boolean aStop) {
        if (this.aTouchStop != aStop) {
            this.aTouchStop = aStop;
        }
    }

    boolean setDataObject(Page aPage) {
        // A null page unbinds the current data object.
        return aPage != null ? setDataObject(aPage.getPageData(), true) : setDataObject((AbstractDataObject)null, true);
    }

    boolean setDataObject(AbstractDataObject aDataObject) {
        return setDataObject(aDataObject, false);
    }

    synchronized boolean setDataObject(AbstractDataObject aDataObject, boolean aAcquire) {
        // Binding the object that is already bound changes nothing and returns false.
        if (this.aDataObject == aDataObject)
            return false;

        if (this.aDataObject != null) {
            // Detach runs before the field is reassigned; when a new object follows it passes true
            // so free() is skipped, while unbinding to null passes false and the engine view's
            // free() is called.
            detach(aDataObject != null);
        }

        this.aDataObject = aDataObject;
        if (aDataObject != null) {
            // The object is applied before it attaches, and both run after the field is set.
            aDataObject.apply(this);
            aDataObject.attach(this);
        }

        // Page start must fire again after the next layout for the new object.
        this.aDispatchedPageStart = false;
        requestLayout();
        return true;
    }

    void detach(boolean aAcquire) {
        // Detach views
        int aCount = getChildCount();
        for(int i = 0; i < aCount; ++i) {
            View aChild = getChildAt(i);
            AbstractDataObject aDataObject = (AbstractDataObject)aChild.getTag(AbstractDataObject.TAG_OBJ_ID);
            if (aDataObject != null) {
                aDataObject.detach(this, aChild, aAcquire);
            }
        }

        // Remove views
        removeAllViews();

        // Free ourself
        if (!aAcquire) {
            free();
        }
    }

    void free() {
        // Delegates to the engine view's free().
        aParent.free();
    }

    PrepareableDrawable acquire(File aFile, int aFlags) {
        // Resolves the file through the bound object's page before the cache lookup, so a data
        // object must be bound when this is called.
        return aParent.aBitmapCache.acquire(aDataObject.getPage().getAvailableFile(aFile), aFlags);
    }

    boolean acquire(ImageView aView, File aFile, int aFlags) {
        return aParent.aBitmapCache.acquire(aView, aDataObject.getPage().getAvailableFile(aFile), aFlags);
    }

    void release(ImageView aView) {
        BitmapCache.release(aView);
    }

    void release(Drawable aDrawable) {
        BitmapCache.release(aDrawable);
    }

    @Override
    protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
        // ...Default width and height specs
        int aWidth;
        int aHeight;

        // Get width from data object
        if (aDataObject != null) {
            aWidth = aDataObject.getWidth();
            aHeight = aDataObject.getHeight();
        } else {
            aWidth = MeasureSpec.getSize(aWidthMeasureSpec);
            aHeight = MeasureSpec.getSize(aHeightMeasureSpec);
        }

        int aCount = getChildCount();
        for(int i = 0; i < aCount; ++i) {
            View aChild = getChildAt(i);
            if (aChild.getVisibility() == View.GONE) {
                continue;
            }

            // Get child data object (may be null)
            AbstractDataObject aDataObject = (AbstractDataObject)aChild.getTag(AbstractDataObject.TAG_OBJ_ID);

            // Use the data object if available
            if (aDataObject != null) {
                aChild.measure(
                    MeasureSpec.makeMeasureSpec(aDataObject.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(aDataObject.getHeight(), MeasureSpec.EXACTLY)
                );
            } else {
                // Resolve size
                LayoutParams aParams = aChild.getLayoutParams();

                boolean aChildWidthFlag = false;
                boolean aChildHeightFlag = false;

                int aChildWidthSpec;
                int aChildHeightSpec;

                // Child width
                if (aParams.width == LayoutParams.MATCH_PARENT) {
                    aChildWidthSpec = MeasureSpec.makeMeasureSpec(aWidth, MeasureSpec.EXACTLY);
                } else if (aParams.width == LayoutParams.WRAP_CONTENT) {
                    aChildWidthFlag = true;
                    aChildWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                } else {
                    aChildWidthSpec = MeasureSpec.makeMeasureSpec(aParams.width, MeasureSpec.EXACTLY);
                }

                // Child height
                if (aParams.height == LayoutParams.MATCH_PARENT) {
                    aChildHeightSpec = MeasureSpec.makeMeasureSpec(aHeight, MeasureSpec.EXACTLY);
                } else if (aParams.height == LayoutParams.WRAP_CONTENT) {
                    aChildHeightFlag = true;
                    aChildHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                } else {
                    aChildHeightSpec = MeasureSpec.makeMeasureSpec(aParams.height, MeasureSpec.EXACTLY);
                }

                // ...Measure one time
                aChild.measure(aChildWidthSpec, aChildHeightSpec);

                // Remeasure wrap-content sizes that came back 0
                if (aChildWidthFlag || aChildHeightFlag) {
                    // Adjust width
                    if (aChildWidthFlag && aChild.getMeasuredWidth() == 0) {
                        aChildWidthSpec = MeasureSpec.makeMeasureSpec(aWidth, MeasureSpec.AT_MOST);
                    } else {
                        aChildWidthFlag = false;
                    }

                    // Adjust height
                    if (aChildHeightFlag && aChild.getMeasuredHeight() == 0) {
                        aChildHeightSpec = MeasureSpec.makeMeasureSpec(aHeight, MeasureSpec.AT_MOST);
                    } else {
                        aChildHeightFlag = false;
                    }

                    // Do remeasure if required
                    if (aChildWidthFlag || aChildHeightFlag) {
                        aChild.measure(aChildWidthSpec, aChildHeightSpec);

                        // Use specific measure spec when size came back 0
                        if (aChildWidthFlag && aChild.getMeasuredWidth() == 0) {
                            aChildWidthSpec = MeasureSpec.makeMeasureSpec(aWidth, MeasureSpec.EXACTLY);
                        } else {
                            aChildWidthFlag = false;
                        }

                        // Use specific measure spec when size came back 0
                        if (aChildHeightFlag && aChild.getMeasuredHeight() == 0) {
                            aChildHeightSpec = MeasureSpec.makeMeasureSpec(aHeight, MeasureSpec.EXACTLY);
                        } else {
                            aChildHeightFlag = false;
                        }

                        // Remeasure again if required
                        if (aChildWidthFlag || aChildHeightFlag) {
                            aChild.measure(aChildWidthSpec, aChildHeightSpec);
                        }
                    }
                }
            }
        }

        setMeasuredDimension(aWidth, aHeight);
    }

    @Override
    protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
        // Reset
        aTmpContentLeft = 0;
        aTmpContentTop = 0;
        aTmpContentRight = 0;
        aTmpContentBottom = 0;

        // Layout all child views
        int aCount = getChildCount();
        for ( int i = 0; i < aCount; ++i ) {
            View aChild = getChildAt ( i );
            if (aChild.getVisibility() == View.GONE)
                continue;

            // Try to get the data object from the child's data tag
            AbstractDataObject aDataObject = ( AbstractDataObject ) aChild.getTag ( AbstractDataObject.TAG_OBJ_ID );

            int aChildLeft;
            int aChildTop;
            int aChildRight;
            int aChildBottom;

            if (aDataObject != null) {
                // Child bounds are specified by data object

                aChildLeft = aDataObject.aLeft + aContentInsetLeft;
                aTmpContentLeft = Math.min(aChildLeft, aTmpContentLeft);

                aChildTop = aDataObject.aTop + aContentInsetTop;
                aTmpContentTop = Math.min(aChildTop, aTmpContentTop);

                aChildRight = aDataObject.aRight + aContentInsetLeft;
                aTmpContentRight = Math.max(aChildRight, aTmpContentRight);

                aChildBottom = aDataObject.aBottom + aContentInsetTop;
                aTmpContentBottom = Math.max(aChildBottom, aTmpContentBottom);
            } else {
                // Position the view using it's layout (margin) and size (measured)

                // Try to get the margin
                int aChildMarginLeft;
                int aChildMarginTop;

                LayoutParams aParams = aChild.getLayoutParams();

                if (aParams instanceof MarginLayoutParams) {
                    MarginLayoutParams aMarginParams = (MarginLayoutParams) aParams;
                    aChildMarginLeft = aMarginParams.leftMargin;
                    aChildMarginTop = aMarginParams.topMargin;
                } else {
                    aChildMarginLeft = aChildMarginTop = 0;
                }

                // Without a data object, a child sits at its margins plus the insets, sized by its
                // last measurement.
                aChildLeft = aChildMarginLeft + aContentInsetLeft;
                aTmpContentLeft = Math.min(aChildLeft, aTmpContentLeft);

                aChildTop = aChildMarginTop + aContentInsetTop;
                aTmpContentTop = Math.min(aChildTop, aTmpContentTop);

                aChildRight = aChildLeft + aChild.getMeasuredWidth();
                aTmpContentRight = Math.max(aChildRight, aTmpContentRight);

                aChildBottom = aChildTop + aChild.getMeasuredHeight();
                aTmpContentBottom = Math.max(aChildBottom, aTmpContentBottom);
            }

            aChild.layout(
                aChildLeft,
                aChildTop,
                aChildRight,
                aChildBottom
            );
        }

        // The extent is at least this view's own size. With width 400, content 0..350 and right
        // inset 20 the range is max(400, 370) = 400; with content 0..420 it becomes 440.
        aTmpContentRight = aTmpContentLeft + Math.max(aRight - aLeft, (aTmpContentRight - aTmpContentLeft) + aContentInsetRight);
        aTmpContentBottom = aTmpContentTop + Math.max(aBottom - aTop, (aTmpContentBottom - aTmpContentTop) + aContentInsetBottom);

        // Fires after all children are positioned, only for a data object without a parent, and
        // only once per binding.
        if (!aDispatchedPageStart) {
            if (aDataObject != null && aDataObject.aParent == null) {
                aDataObject.dispatchOnPageStart(this);
            }
            aDispatchedPageStart = true;
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return aTmpContentRight - aTmpContentLeft;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return aTmpContentBottom - aTmpContentTop;
    }

    /**
     * Tags the view with its data object for lookup, measure and layout; addViewInLayout adds it
     * without requesting a layout, using MATCH_PARENT params. A nested container binds through
     * setDataObject, which applies and attaches the object, while a plain InternalView only gets
     * the field set.
     */
    void addView(View aView, AbstractDataObject aDataObject) {
        aView.setTag(AbstractDataObject.TAG_OBJ_ID, aDataObject);
        addViewInLayout(aView, -1, generateDefaultLayoutParams());
        if (aView instanceof InternalContainerView) {
            ((InternalContainerView)aView).setDataObject(aDataObject);
        } else if (aView instanceof InternalView) {
            ((InternalView)aView).aDataObject = aDataObject;
        }
    }

    View findViewByObject(AbstractDataObject aObject) {
        return findViewByObject(this, aObject);
    }

    /**
     * Depth-first search by reference equality on the tag, the root included; the first match wins
     * and a null root or object yields null.
     */
    private static View findViewByObject(View aRoot, AbstractDataObject aObject) {
        if (aRoot == null || aObject == null)
            return null;

        if (aRoot.getTag(AbstractDataObject.TAG_OBJ_ID) == aObject)
            return aRoot;

        if (aRoot instanceof ViewGroup) {
            ViewGroup aGroup = (ViewGroup)aRoot;
            int aCount = aGroup.getChildCount();
            for(int i = 0; i < aCount; ++i) {
                View aView = findViewByObject(aGroup.getChildAt(i), aObject);
                if (aView != null) {
                    return aView;
                }
            }
        }

        return null;
    }

    public boolean dispatchTouchEvent(MotionEvent aEvent) {
        // Make InternalContainerViews touch invisible if we are touch-stop
        if ( aTouchStop ) {
            switch ( aEvent.getActionMasked() ) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Get pointer object
                    PointerObject aPointerObject = getPointerObject( aEvent );

                    // Can we hint touch stop / do we have hit areas?
                    if (aPointerObject != null && aPointerObject.hintTouchStop(this)) {
                        boolean aResult = super.dispatchTouchEvent(aEvent);
                        aPointerObject.clearTouchStopHint(this);
                        return aResult;
                    }
                    // Nope, touch stop
                    return false;
            }
        }

        // Pass event to hierachy
        return super.dispatchTouchEvent ( aEvent );
    }

    protected float getPageScale() {
        // Walk up to the view directly below the engine view
        ViewParent aParent = this;
        while ( aParent != null ) {
            if (aParent.getParent() == this.aParent)
                break;
            aParent = aParent.getParent();
        }
        return (aParent instanceof View ? ( (View) aParent ).getScaleX() : 1f);
    }

    public void setContentInset(int aLeft, int aTop, int aRight, int aBottom) {
        // A layout is requested only when at least one inset actually changes.
        if (aContentInsetLeft != aLeft || aContentInsetTop != aTop || aContentInsetRight != aRight || aContentInsetBottom != aBottom) {
            aContentInsetLeft = aLeft;
            aContentInsetTop = aTop;
            aContentInsetRight = aRight;
            aContentInsetBottom = aBottom;
            requestLayout();
        }
    }

    public int getContentInsetLeft() {
        return aContentInsetLeft;
    }

    public int getContentInsetTop() {
        return aContentInsetTop;
    }

    public int getContentInsetRight() {
        return aContentInsetRight;
    }

    public int getContentInsetBottom() {
        return aContentInsetBottom;
    }

    @Override
    void onStart() {
        super.onStart();
        // Forwarded after this view's own handling, to direct InternalView children only; nested
        // containers forward further themselves. The same pattern holds for pause, resume and
        // stop.
        int aCount = getChildCount();
        for(int i = 0; i < aCount; ++i) {
            View aView = getChildAt(i);
            if (aView instanceof InternalView) {
                ((InternalView)aView).onStart();
            }
        }
    }

    @Override
    void onPause() {
        super.onPause();
        int aCount = getChildCount();
        for(int i = 0; i < aCount; ++i) {
            View aView = getChildAt(i);
            if (aView instanceof InternalView) {
                ((InternalView)aView).onPause();
            }
        }
    }

    @Override
    void onResume() {
        super.onResume();
        int aCount = getChildCount();
        for(int i = 0; i < aCount; ++i) {
            View aView = getChildAt(i);
            if (aView instanceof InternalView) {
                ((InternalView)aView).onResume();
            }
        }
    }

    @Override
    void onStop() {
        super.onStop();
        int aCount = getChildCount();
        for(int i = 0; i < aCount; ++i) {
            View aView = getChildAt(i);
            if (aView instanceof InternalView) {
                ((InternalView)aView).onStop();
            }
        }
    }

    public View addView(View aView, int aLeft, int aTop, int aWidth, int aHeight) {
        // A view that is not an InternalView is wrapped in a new container sharing the engine
        // view, so the returned view can be the wrapper rather than the argument.
        if (!(aView instanceof InternalView)) {
            InternalContainerView aParent = new InternalContainerView(this.aParent);
            aParent.addView(aView);
            aView = aParent;
        }

        // Non-zero offsets are carried as margins, which onLayout reads for children without a
        // data object.
        if (aLeft == 0 && aTop == 0) {
            addView(aView, new LayoutParams(aWidth, aHeight));
            return aView;
        }

        MarginLayoutParams aParams = new MarginLayoutParams(aWidth, aHeight);
        aParams.leftMargin = aLeft;
        aParams.topMargin = aTop;

        addView(aView, aParams);
        return aView;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the container in onMeasure.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false lets children show their pressed state at once instead of after a delay.
        return false;
    }
}
