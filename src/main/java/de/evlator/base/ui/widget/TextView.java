package de.evlator.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;

import de.evlator.base.ui.util.ViewUtil;
import de.evlator.base.ui.widget.helper.IViewMaxSize;

/**
 * This TextView can limit its size to a maximum, and it can shrink its width to the widest wrapped
 * line when adjustViewBounds is set.
 */
public class TextView extends android.widget.TextView implements IViewMaxSize {

    private static final int[] ATTRS = new int[] { android.R.attr.adjustViewBounds };

    // The max sizes have no initializer, because the platform constructor may call the setters
    // before the field initializers run. initMaxSize() sets the default of -1 once.
    private int mMaxWidth;

    private int mMaxHeight;

    private boolean mMaxSizeInit;

    private boolean mAdjustViewBounds = false;

    private void initMaxSize() {
        if (!mMaxSizeInit) {
            mMaxSizeInit = true;
            mMaxWidth = -1;
            mMaxHeight = -1;
        }
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMaxSize();

        ViewUtil.parseAttributes(this, attrs);

        if (attrs != null) {
            // Read in view bounds attribute from XML layout
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            // Index 0 refers to adjustViewBounds, the only attribute in ATTRS.
            mAdjustViewBounds = a.getBoolean(0, false);
            a.recycle();
        }
    }

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        // The default style attribute is passed so that the theme's text view style still applies,
        // as it does for the platform TextView.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An EXACTLY spec is never overridden. Any other spec is replaced by an AT_MOST cap at the
        // maximum size, or at the parent's limit when that is smaller.
        if ((mMaxWidth != -1) && (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST
                    ? Math.min(mMaxWidth, MeasureSpec.getSize(widthMeasureSpec)) : mMaxWidth, MeasureSpec.AT_MOST);
        }

        if ((mMaxHeight != -1) && (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
                    ? Math.min(mMaxHeight, MeasureSpec.getSize(heightMeasureSpec)) : mMaxHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width is only shrunk when it is AT_MOST, because then the text may have wrapped narrower
        // than the width it was given.
        if (mAdjustViewBounds && (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)) {
            Layout wLayout = getLayout();

            if (wLayout != null) {
                int wWidth = 0;

                for (int i = 0, efW = wLayout.getLineCount(); i < efW; ++i) {
                    // The line widths are floats and are rounded up, so the widest line fits
                    // without wrapping again.
                    wWidth = (int) Math.max(wWidth, Math.ceil(wLayout.getLineWidth(i)));
                }

                Drawable[] wCompoundDrawables = getCompoundDrawables();

                if (wCompoundDrawables != null) {
                    Drawable wLeft = wCompoundDrawables[0];

                    if (wLeft != null) {
                        // The left and right drawables add their width and the gap to the text;
                        // the top and bottom ones only widen the total if they are wider than the
                        // text.
                        wWidth += getCompoundPaddingLeft() - getPaddingLeft();
                    }

                    Drawable wRight = wCompoundDrawables[2];

                    if (wRight != null) {
                        wWidth += getCompoundPaddingRight() - getPaddingRight();
                    }

                    Drawable wTop = wCompoundDrawables[1];

                    if (wTop != null) {
                        wWidth = Math.max(wWidth, wTop.getIntrinsicWidth());
                    }

                    Drawable wBottom = wCompoundDrawables[3];

                    if (wBottom != null) {
                        wWidth = Math.max(wWidth, wBottom.getIntrinsicWidth());
                    }
                }

                int wMeasureWidth = wWidth + (getPaddingLeft() + getPaddingRight());

                if (wMeasureWidth != getMeasuredWidth()) {
                    // The view is measured a second time with the tighter width. When the widths
                    // already match, this step is skipped, so no extra measure pass runs.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(wMeasureWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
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
        initMaxSize();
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
        initMaxSize();
        pMaxHeight = Math.max(-1, pMaxHeight);

        if (mMaxHeight != pMaxHeight) {
            mMaxHeight = pMaxHeight;

            requestLayout();
        }
    }

    /**
     * Returns if the view bounds are adjusted to the word wrapped text
     * as wide as the biggest line.
     * 
     * @return <code>false</code> by default.
     */

    public boolean getAdjustViewBounds() {
        return mAdjustViewBounds;
    }

    /**
     * If set to true, this view will set its bounds based on the longest line of text.<br>
     * Off by default.
     * 
     * @param pAdjustViewBounds
     */

    public void setAdjustViewBounds(boolean pAdjustViewBounds) {
        if (pAdjustViewBounds != mAdjustViewBounds) {
            mAdjustViewBounds = pAdjustViewBounds;

            requestLayout();
        }
    }
}
