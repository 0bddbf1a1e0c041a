/*
 * Lays children out left to right in rows, starting a new row when the next child plus spacing and
 * margins would overflow the available width. onMeasure and onLayout run the same row-breaking
 * loop. onMeasure measures the children, sums the rows into a content size and stores it. onLayout
 * places that content inside the padded area by gravity, then positions each row by its horizontal
 * gravity. Spacing and gravity come from the standard gravity, horizontalSpacing and
 * verticalSpacing XML attributes, and each child carries this class's LayoutParams for its
 * margins.
 */
package de.evlator.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("unused")
public class FlowLayout extends ViewGroup {

    private int mGravity = 0;

    private int mHorizontalSpacing = 0;

    private int mVerticalSpacing = 0;

    private Rect mLayoutRect = new Rect();

    private int mMeasuredInnerWidth = 0;

    private int mMeasuredInnerHeight = 0;

    public FlowLayout(final Context pContext) {
        this(pContext, null);
    }

    public FlowLayout(final Context pContext, final AttributeSet pAttr) {
        this(pContext, pAttr, 0);
    }

    public FlowLayout(final Context pContext, final AttributeSet pAttr, final int pDefStyle) {
        super(pContext, pAttr, pDefStyle);

        initialize(pAttr);
    }

    private void initialize(final AttributeSet pAttr) {
        if (pAttr != null) {
            // TypedArray indices 0, 1 and 2 follow the order of this array; attributes that are
            // absent keep the zero defaults.
            final int[] mAttr = {android.R.attr.gravity, android.R.attr.horizontalSpacing, android.R.attr.verticalSpacing};
            final TypedArray a = getContext().obtainStyledAttributes(pAttr, mAttr);

            mGravity = a.getInt(0, mGravity);
            mHorizontalSpacing = a.getDimensionPixelSize(1, mHorizontalSpacing);
            mVerticalSpacing = a.getDimensionPixelSize(2, mVerticalSpacing);

            a.recycle();
        }
    }

    public int getGravity() {
        return mGravity;
    }

    public void setGravity(final int pGravity) {
        this.mGravity = pGravity;
    }

    public int getHorizontalSpacing() {
        return mHorizontalSpacing;
    }

    public void setHorizontalSpacing(final int pHorizontalSpacing) {
        this.mHorizontalSpacing = pHorizontalSpacing;
    }

    public int getVerticalSpacing() {
        return mVerticalSpacing;
    }

    public void setVerticalSpacing(final int pVerticalSpacing) {
        this.mVerticalSpacing = pVerticalSpacing;
    }

    @Override
    protected LayoutParams generateLayoutParams(final ViewGroup.LayoutParams pLayoutParams) {
        // Keeps existing margins when the incoming params already carry them.
        if (pLayoutParams instanceof MarginLayoutParams) return new LayoutParams((MarginLayoutParams) pLayoutParams);
        else return new LayoutParams(pLayoutParams);
    }

    @Override
    public LayoutParams generateLayoutParams(final AttributeSet pAttr) {
        return new LayoutParams(getContext(), pAttr);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams pLayoutParams) {
        // Rejecting other params makes the framework convert them through generateLayoutParams, so
        // the casts in onMeasure and onLayout hold.
        return pLayoutParams instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
        final int mWidth = MeasureSpec.getSize(pWidthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int mHeight = MeasureSpec.getSize(pHeightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        // Children may be as wide as the inner width; with an UNSPECIFIED height the size 0 is
        // passed, which that mode ignores.
        measureChildren(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(pHeightMeasureSpec) == MeasureSpec.UNSPECIFIED? 0 : mHeight, MeasureSpec.getMode(pHeightMeasureSpec)));

        int a, mWidthNeeded = 0, mHeightNeeded = 0, mRowHeight, mRowWidth, mRowHeightNeeded = 0, i = 0, l = getChildCount(), mFirst;
        // Gone children are skipped but still advance i; a row ends when a later child would push
        // the running width past mWidth. For example, width 300, spacing 10 and children 120, 120,
        // 100 give rows of 250 and 100.
        while (i < l) { // Rows
            mFirst = i; mRowHeight = mRowWidth = 0;
            while (i < l) { // fill row
                final View j = getChildAt(i);

                if (j.getVisibility() != View.GONE) {
                    a = j.getMeasuredWidth();

                    final LayoutParams mLayout = (LayoutParams) j.getLayoutParams();
                    // the first child of a row is always taken so the row advances
                    if (i != mFirst && a + mRowWidth + (i == mFirst? 0 : mHorizontalSpacing) + mLayout.leftMargin + mLayout.rightMargin > mWidth) break;
                    mRowWidth += a + (i == mFirst? 0 : mHorizontalSpacing) + mLayout.leftMargin + mLayout.rightMargin;
                    mRowHeight = Math.max(mRowHeight, j.getMeasuredHeight() + mLayout.topMargin + mLayout.bottomMargin);
                }
                i++;
            }
            mRowHeightNeeded = Math.max(mRowHeightNeeded, mRowHeight);
            // Rows after the first also add the vertical spacing, so two rows of 40 with spacing 8
            // need 88.
            mHeightNeeded += mRowHeight + (mFirst == 0? 0 : mVerticalSpacing);
            mWidthNeeded = Math.max(mWidthNeeded, mRowWidth);
        }

        // Kept for onLayout, which sizes the gravity box from the unpadded content.
        mMeasuredInnerWidth = mWidthNeeded;
        mMeasuredInnerHeight = mHeightNeeded;

        // Sets a bit inside MEASURED_STATE_MASK when the content is wider than allowed; the
        // masking that follows keeps these state bits apart from the size bits.
        if (mWidth < mWidthNeeded) mWidthNeeded |= 0x01000000;
        // For width only EXACTLY overrides the content size; for height EXACTLY replaces it and
        // AT_MOST caps it at the inner height.
        if (MeasureSpec.getMode(pWidthMeasureSpec) == MeasureSpec.EXACTLY) mWidthNeeded = (mWidthNeeded & MEASURED_STATE_MASK) | mWidth;
        if (MeasureSpec.getMode(pHeightMeasureSpec) != MeasureSpec.UNSPECIFIED && mHeight < mHeightNeeded) mHeightNeeded |= 0x01000000;
        if (MeasureSpec.getMode(pHeightMeasureSpec) == MeasureSpec.EXACTLY) mHeightNeeded = (mHeightNeeded & MEASURED_STATE_MASK) | mHeight;
        else if (MeasureSpec.getMode(pHeightMeasureSpec) == MeasureSpec.AT_MOST) mHeightNeeded = (mHeightNeeded & MEASURED_STATE_MASK) | Math.min(mHeightNeeded & MEASURED_SIZE_MASK, mHeight);

        // Adds the padding back onto the size bits while carrying the state bits through
        // unchanged.
        setMeasuredDimension((mWidthNeeded & MEASURED_STATE_MASK) | ((mWidthNeeded & MEASURED_SIZE_MASK) + getPaddingLeft() + getPaddingRight()), (mHeightNeeded & MEASURED_STATE_MASK) | ((mHeightNeeded & MEASURED_SIZE_MASK) + getPaddingTop() + getPaddingBottom()));
    }

    @Override
    protected void onLayout(final boolean pChanged, final int pLeft, final int pTop, final int pRight, final int pBottom) {
        // Starts from the padded inner area; Gravity.apply then shrinks it in place to the
        // measured content size, placed by mGravity, except that a fill gravity keeps the full
        // span on that axis.
        mLayoutRect.set(getPaddingLeft(), getPaddingTop(), pRight - pLeft - getPaddingRight(), pBottom - pTop - getPaddingBottom());

        Gravity.apply(mGravity, mMeasuredInnerWidth, mMeasuredInnerHeight, mLayoutRect, mLayoutRect);

        int a, b, x, y, w, h, mWidth, mRowHeight, l = getChildCount(), i = 0, mFirst;
        // Rows are broken again with the same rule, now against the width of the gravity box.
        y = mLayoutRect.top;
        while (i < l) { // Rows
            mFirst = i; mWidth = mRowHeight = 0;
            while (i < l) { // Fill row
                final View v = getChildAt(i);
                if (v.getVisibility() == View.GONE) { i++; continue; }

                a = v.getMeasuredWidth();

                final LayoutParams mLayout = (LayoutParams) v.getLayoutParams();

                // the first child of a row is always taken so the row advances
                if (i != mFirst && a + mWidth + (i == mFirst? 0 : mHorizontalSpacing) + mLayout.leftMargin + mLayout.rightMargin > mLayoutRect.width()) break;
                mWidth += a + (i == mFirst? 0 : mHorizontalSpacing) + mLayout.leftMargin + mLayout.rightMargin;
                mRowHeight = Math.max(mRowHeight, v.getMeasuredHeight() + mLayout.topMargin + mLayout.bottomMargin);

                i++;
            }

            // Distribute columns
            b = 0;
            // Each row is placed inside the box by the horizontal part of the gravity; any other
            // value starts the row at the box's left edge.
            switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL:
                    x = mLayoutRect.left + (mLayoutRect.width() - mWidth) / 2;
                    break;
                case Gravity.RIGHT:
                    x = mLayoutRect.right - mWidth;
                    break;
                case Gravity.FILL_HORIZONTAL:
                    // Splits the free width into equal gaps before, between and after children,
                    // where i - mFirst counts every child of the row including gone ones. For
                    // example, box 300, row 240 and 3 children give b = 60 / 4 = 15, so the first
                    // child starts 15 in and each gap grows by 15.
                    b = (mLayoutRect.width() - mWidth) / (i - mFirst + 1);

                    x = mLayoutRect.left + b;
                    break;
                default:
                    x = mLayoutRect.left;

                    break;
            }

            for (; mFirst < i; mFirst++) {
                final View v = getChildAt(mFirst);
                if (v.getVisibility() == View.GONE) continue;

                final LayoutParams mLayout = (LayoutParams) v.getLayoutParams();

                w = v.getMeasuredWidth();
                h = v.getMeasuredHeight();

                // Children sit at the row's top plus their own top margin, so shorter children in
                // a row stay top-aligned.
                v.layout(mLayout.leftMargin + x, mLayout.topMargin + y, mLayout.leftMargin + x + w, mLayout.topMargin + y + h);

                x += w + mLayout.leftMargin + mLayout.rightMargin + mHorizontalSpacing + b;
            }
            // Each row advances by its tallest child including margins, plus the vertical spacing.
            y += mRowHeight + mVerticalSpacing;
        }

    }

    /**
     * Margin-aware params; each constructor passes straight through to MarginLayoutParams.
     */
    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(final Context pContext, final AttributeSet pAttr) {
            super(pContext, pAttr);
        }

        public LayoutParams(final int pWidth, final int pHeight) {
            super(pWidth, pHeight);
        }

        public LayoutParams(final MarginLayoutParams pSource) {
            super(pSource);
        }

        public LayoutParams(final ViewGroup.LayoutParams pSource) {
            super(pSource);
        }

    }

}
