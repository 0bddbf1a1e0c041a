/*
 * Draws a single drawable scaled to fit the padded content area, keeping its aspect ratio, and
 * places it by gravity. During measurement the max-size caps first narrow the parent's specs. The
 * drawable's intrinsic size and the adjust-bounds flag then choose which MeasureUtils routine
 * writes the size into aDimension. After layout, updateDrawable turns the final size into drawable
 * bounds held in aContainer, and onDraw clips to the padded area so an overscanned image stays
 * inside the padding. The view registers as the drawable's callback, so invalidations and state
 * changes come back to it.
 */
package de.evlator.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import de.evlator.base.ui.util.ViewUtil;
import de.evlator.base.ui.widget.helper.IViewMaxSize;
import de.evlator.engine.graphics.GraphicUtils;
import de.evlator.engine.widget.helper.MeasureUtils;

import java.util.Arrays;

/**
 * Class for scaling and fitting images.<br>
 * Similar to the android ImageView.<br>
 * But this Class supports an overscan mode, which is used when the view bounds are not adjusted. The view size can
 * also be limited to a given maximum dimension.
 */
public class ScaleFitImageView extends android.view.View implements IViewMaxSize {

    /**
     * obtainStyledAttributes needs the attribute ids in ascending order, so the array is sorted
     * below and each ATTR_ index is looked up afterwards instead of being written as a fixed
     * number.
     */
    private static final int[] ATTRS = { android.R.attr.gravity, android.R.attr.src, android.R.attr.adjustViewBounds, android.R.attr.tint };

    static {
        // Static initializers run in textual order, so this sort happens before the binarySearch
        // calls below; moving it after them would give wrong indices.
        Arrays.sort(ATTRS);
    }

    private static final int ATTR_SRC = Arrays.binarySearch(ATTRS, android.R.attr.src);

    private static final int ATTR_GRAVITY = Arrays.binarySearch(ATTRS, android.R.attr.gravity);

    private static final int ATTR_ADJUST_VIEW_BOUNDS = Arrays.binarySearch(ATTRS, android.R.attr.adjustViewBounds);

    private static final int ATTR_TINT = Arrays.binarySearch(ATTRS, android.R.attr.tint);

    /**
     * Gravity flags used to place the scaled drawable inside the padded area.
     */
    private int aGravity = Gravity.CENTER;

    /**
     * Reused output of the MeasureUtils calls, so onMeasure does not allocate a new Point on each
     * pass.
     */
    private final Point aDimension = new Point();

    /**
     * Scratch rect that first holds the padded content area and then, after Gravity.apply, the
     * drawable bounds.
     */
    private final Rect aContainer = new Rect();

    /**
     * -1 means no cap; setMaxWidth clamps anything lower to -1.
     */
    private int mMaxWidth = -1;

    private int mMaxHeight = -1;

    /**
     * When true the whole image stays inside the view; when false the overscan routines are used
     * for measuring and scaling.
     */
    private boolean aAdjustViewBounds = true;

    private Drawable aDrawable;

    /**
     * 0 means no tint.
     */
    private int aTint;

    /**
     * Filter set through setColorFilter, kept so it can be moved onto a new drawable; the XML tint
     * is not stored here.
     */
    private ColorFilter aColorFilter;

    /**
     * Basic Constructor.
     * 
     * @param pContext
     * @param pAttrs
     * @param pDefaultStyle
     */

    public ScaleFitImageView(Context pContext, AttributeSet pAttrs, int pDefaultStyle) {
        super(pContext, pAttrs, pDefaultStyle);

        // With no attribute set the view starts without a drawable and with the field defaults.
        if (pAttrs != null) {
            ViewUtil.parseAttributes(this, pAttrs);

            // pDefaultStyle is not passed to this call.
            TypedArray values = getContext().obtainStyledAttributes(pAttrs, ATTRS);

            aDrawable = values.getDrawable(ATTR_SRC);
            aGravity = values.getInt(ATTR_GRAVITY, Gravity.CENTER);
            aAdjustViewBounds = values.getBoolean(ATTR_ADJUST_VIEW_BOUNDS, true);
            aTint = values.getColor(ATTR_TINT, 0);

            values.recycle();

            // apply the tint on a mutated drawable
            if (aTint != 0 && aDrawable != null) {
                // mutate gives this drawable its own state, so the filter does not tint other
                // drawables loaded from the same resource.
                aDrawable = aDrawable.mutate();
                aDrawable.setColorFilter(aTint, PorterDuff.Mode.SRC_ATOP);
            }

            if (aDrawable != null) {
                // As the callback, this view receives the drawable's invalidations in
                // invalidateDrawable and its scheduled animation steps.
                aDrawable.setCallback(this);
            }
        }
    }

    /**
     * Basic Constructor.
     * 
     * @param pContext
     */

    public ScaleFitImageView(Context pContext) {
        this(pContext, null);
    }

    /**
     * Basic Constructor.
     * 
     * @param pContext
     * @param pAttrs
     */

    public ScaleFitImageView(Context pContext, AttributeSet pAttrs) {
        this(pContext, pAttrs, 0);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Forwards pressed, focused and similar states so that state-list drawables switch their
        // image.
        if (aDrawable != null && aDrawable.isStateful()) {
            aDrawable.setState(getDrawableState());
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void invalidateDrawable(Drawable pDrawable) {
        if (verifyDrawable(pDrawable)) {
            // Empty bounds mean layout has not yet placed this drawable, so bounds are computed
            // from the current size and a new layout is requested.
            if ((pDrawable == aDrawable) && pDrawable.getBounds().isEmpty()) {
                updateDrawable(getWidth(), getHeight());

                requestLayout();
            }
        }

        super.invalidateDrawable(pDrawable);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected boolean verifyDrawable(Drawable pDrawable) {
        if (pDrawable == null) {
            return false;
        }

        // Claiming aDrawable here lets View accept its invalidations and scheduled callbacks.
        if (pDrawable == aDrawable) {
            return true;
        }

        return super.verifyDrawable(pDrawable);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        // An EXACTLY spec is never overridden. Any other spec, UNSPECIFIED included, is replaced
        // by an AT_MOST cap at the maximum size, or at the parent's limit when that is smaller.
        if ((mMaxWidth != -1) && (MeasureSpec.getMode(pWidthMeasureSpec) != MeasureSpec.EXACTLY)) {
            // Example: with mMaxWidth 200, AT_MOST 300 becomes AT_MOST 200, UNSPECIFIED becomes
            // AT_MOST 200, and AT_MOST 150 stays at 150.
            pWidthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(pWidthMeasureSpec) == MeasureSpec.AT_MOST
                    ? Math.min(mMaxWidth, MeasureSpec.getSize(pWidthMeasureSpec)) : mMaxWidth, MeasureSpec.AT_MOST);
        }

        if ((mMaxHeight != -1) && (MeasureSpec.getMode(pHeightMeasureSpec) != MeasureSpec.EXACTLY)) {
            pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(pHeightMeasureSpec) == MeasureSpec.AT_MOST
                    ? Math.min(mMaxHeight, MeasureSpec.getSize(pHeightMeasureSpec)) : mMaxHeight, MeasureSpec.AT_MOST);
        }

        if (aDrawable != null) {
            int wDrawableWidth = aDrawable.getIntrinsicWidth();
            int wDrawableHeight = aDrawable.getIntrinsicHeight();

            // A drawable without an intrinsic size reports -1, so it falls back to the platform
            // measurement, which uses the suggested minimum size.
            if ((wDrawableWidth != -1) && (wDrawableHeight != -1)) {
                if (aAdjustViewBounds) {
                    MeasureUtils.measureDimensionWithAspectRatio(wDrawableWidth, wDrawableHeight, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(),
                            pWidthMeasureSpec, pHeightMeasureSpec, aDimension);
                } else {
                    MeasureUtils.measureDimensionWithAspectRatioOverscan(wDrawableWidth, wDrawableHeight, getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                            getPaddingBottom(), pWidthMeasureSpec, pHeightMeasureSpec, aDimension);
                }

                // The computed size is set directly, and the early return skips super.onMeasure.
                setMeasuredDimension(aDimension.x, aDimension.y);
                return;
            }
        }

        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
        super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);
        // Bounds are recomputed on every layout pass, because the size or the padding may have
        // changed.
        updateDrawable(pRight - pLeft, pBottom - pTop);
    }

    private void updateDrawable(int pWidth, int pHeight) {
        if (aDrawable != null) {
            int wDrawableWidth = aDrawable.getIntrinsicWidth();
            int wDrawableHeight = aDrawable.getIntrinsicHeight();

            // Starts from the area inside the padding; when the intrinsic size is unknown, the
            // drawable fills this whole area.
            aContainer.set(getPaddingLeft(), getPaddingTop(), pWidth - getPaddingRight(), pHeight - getPaddingBottom());

            if ((wDrawableWidth != -1) && (wDrawableHeight != -1)) {
                float wScale;

                if (aAdjustViewBounds) {
                    wScale = GraphicUtils.measureScale(aContainer.width(), aContainer.height(), wDrawableWidth, wDrawableHeight);
                } else {
                    wScale = GraphicUtils.measureScaleOverscan(aContainer.width(), aContainer.height(), wDrawableWidth, wDrawableHeight);
                }

                // Gravity.apply writes the placed rect back into aContainer. Example: a 120x80
                // area, a 40x40 drawable and a scale of 2 give 80x80, and CENTER places it 20 px
                // in from the left edge of the area.
                Gravity.apply(aGravity, Math.round(wDrawableWidth * wScale), Math.round(wDrawableHeight * wScale), aContainer, aContainer);
            }

            aDrawable.setBounds(aContainer);
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onDraw(Canvas pCanvas) {
        super.onDraw(pCanvas);

        if (aDrawable != null) {
            pCanvas.save();
            // Clips to the padded area, because overscan bounds can be larger than it; save and
            // restore keep this clip from affecting later drawing.
            pCanvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            aDrawable.draw(pCanvas);
            pCanvas.restore();
        }
    }

    /**
     * Set Drawable.
     * 
     * @param pDrawable
     */

    public void setImageDrawable(Drawable pDrawable) {
        if (aDrawable != pDrawable) {
            if (aDrawable != null) {
                // Detaches the old drawable so it no longer invalidates this view, and removes the
                // filter this view put on it.
                aDrawable.setCallback(null);

                // reset filter if needed
                if (aColorFilter != null) {
                    aDrawable.clearColorFilter();
                }
            }

            aDrawable = pDrawable;

            if (aDrawable != null) {
                aDrawable.setCallback(this);

                // apply current filter if valid
                if (aColorFilter != null) {
                    aDrawable.setColorFilter(aColorFilter);
                }
            }

            // A new drawable can have a different intrinsic size, so the view is measured again;
            // the new bounds are set at the next layout.
            requestLayout();
        }
    }

    /**
     * Returns the current Drawable.
     * 
     * @return
     */

    public Drawable getDrawable() {
        return aDrawable;
    }

    /**
     * Returns the current Color Filter.
     * 
     * @return
     */

    public ColorFilter getColorFilter() {
        return aColorFilter;
    }

    /**
     * Set the current Color Filter.
     * 
     * @param pColorFilter
     */

    public void setColorFilter(ColorFilter pColorFilter) {
        // Compares by identity, so setting the same filter object again does nothing.
        if (aColorFilter != pColorFilter) {
            aColorFilter = pColorFilter;

            if (aDrawable != null) {
                // Passing null after a filter was set clears the drawable's filter, and this also
                // removes the XML tint.
                if (aColorFilter != null) {
                    aDrawable.setColorFilter(aColorFilter);
                } else {
                    aDrawable.clearColorFilter();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public int getMaxWidth() {
        return mMaxWidth;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void setMaxWidth(int pMaxWidth) {
        // Values below -1 clamp to -1, which means no cap; 0 is a real cap of zero pixels.
        pMaxWidth = Math.max(-1, pMaxWidth);

        if (mMaxWidth != pMaxWidth) {
            mMaxWidth = pMaxWidth;

            requestLayout();
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public int getMaxHeight() {
        return mMaxHeight;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void setMaxHeight(int pMaxHeight) {
        pMaxHeight = Math.max(-1, pMaxHeight);

        if (mMaxHeight != pMaxHeight) {
            mMaxHeight = pMaxHeight;

            requestLayout();
        }
    }

    /**
     * Returns if the view bounds are adjusted to the scaled image.
     * 
     * @return if bounds are scaled with image
     */

    public boolean isAdjustViewBounds() {
        return aAdjustViewBounds;
    }

    /**
     * Set scaled view bounds.<br>
     * See {@link MeasureUtils#measureDimensionWithAspectRatio(int, int, int, int, int, int, int, int, Point)}.
     * 
     * @param pAdjustViewBounds
     */

    public void setAdjustViewBounds(boolean pAdjustViewBounds) {
        // Switching between fit and overscan changes both the measured size and the bounds, so a
        // new layout is requested.
        if (aAdjustViewBounds != pAdjustViewBounds) {
            aAdjustViewBounds = pAdjustViewBounds;

            requestLayout();
        }
    }
}
