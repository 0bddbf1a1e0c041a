/*
 * Shows every adapter item at once inside a scroll view, horizontal or vertical as the subclass's
 * getOrientation decides, holding a LinearLayout whose child i is the view for adapter position i
 * after each refresh. refresh rebuilds those children from the adapter, offering each existing
 * child as the convert view. It runs on setAdapter, on each adapter change and on setSelection.
 * Clicks map a child's index back to a position for performItemClick, and setSelection marks one
 * child selected and scrolls it toward the middle. onMeasure pads the container so the first and
 * last items can reach the center.
 */
package de.evlator.base.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.evlator.base.ui.util.ViewUtil;
import de.evlator.base.util.DataSetObserver;

public abstract class AbstractOrientationListView<T extends Adapter> extends AdapterView<T> {

    private T mAdapter;

    private DataSetObserver mObserver;

    private ViewGroup mContainer;

    private ViewGroup mScroll;

    /**
     * The child's index in the container is its adapter position, because refresh puts the view
     * for position i at index i.
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(final View pView) {
            final int mPos = mContainer.indexOfChild(pView);
            performItemClick(pView, mPos, mAdapter.getItemId(mPos));
        }
    };

    public AbstractOrientationListView(final Context pContext) {
        this(pContext, null);
    }

    public AbstractOrientationListView(final Context pContext, final AttributeSet pAttr) {
        this(pContext, pAttr, 0);
    }

    public AbstractOrientationListView(final Context pContext, final AttributeSet pAttr, final int pDefStyle) {
        super(pContext, pAttr, pDefStyle);

        // Calls getOrientation from the constructor, before subclass fields are assigned, so
        // subclasses must answer it without their own instance state.
        initialize(pAttr);
    }

    private void initialize(final AttributeSet pAttr) {
        // Guard so the scroll view and container are built only once.
        if (mScroll != null) return;

        if (getOrientation() == LinearLayout.HORIZONTAL) {
            // The view's own XML attributes are also handed to the scroll view.
            if (pAttr != null) mScroll = new HorizontalScrollView(getContext(), pAttr);
            else mScroll = new HorizontalScrollView(getContext());
        } else {
            if (pAttr != null) mScroll = new ScrollView(getContext(), pAttr);
            else mScroll = new ScrollView(getContext());
        }
        mContainer = new LinearLayout(getContext());
        ((LinearLayout) mContainer).setOrientation(getOrientation());

        if (getOrientation() == LinearLayout.HORIZONTAL) {
            mScroll.addView(mContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            addViewInLayout(mScroll, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            mScroll.addView(mContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
            addViewInLayout(mScroll, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        ViewUtil.parseAttributes(this, pAttr);
    }

    protected abstract int getOrientation();

    @Override
    public T getAdapter() {
        return mAdapter;
    }

    @Override
    public View getSelectedView() {
        for (int i = 0, l = mContainer.getChildCount(); i < l; i++) {
            final View v = mContainer.getChildAt(i);

            if (v.isSelected()) return v;
        }

        return null;
    }

    @Override
    public void setAdapter(final T pAdapter) {
        final T a = mAdapter;
        if (mAdapter == pAdapter) return;

        if (a != null) a.unregisterDataSetObserver(mObserver);
        mAdapter = pAdapter;
        if (pAdapter != null) {
            // Created once and reused across adapters, so setAdapter can unregister the same
            // instance from the previous adapter.
            if (mObserver == null) mObserver = new DataSetObserver() {
                @Override
                public void onChangedRouted() {
                    refresh();
                }
            };
            mAdapter.registerDataSetObserver(mObserver);
        }
        refresh();
    }

    @Override
    public void setSelection(final int pPotition) {
        // Rebuilds first so child indices match the adapter; a position outside 0 to count-1 just
        // clears every selection, and scrolling happens only when the target was not already
        // selected.
        refresh();

        for (int i = 0, m = mContainer.getChildCount(); i < m; i++) {
            final View v = mContainer.getChildAt(i);

            if (v.isSelected()) {
                if (i != pPotition) v.setSelected(false);
            } else {
                if (i == pPotition) {
                    v.setSelected(true);

                    updateScroll(v);
                }
            }
        }
    }

    private void updateScroll(final View pView) {
        if (mScroll instanceof HorizontalScrollView) {
            // Scrolls only when the view sticks out of the visible window, then centers it: a 400
            // px wide viewport and a view at left 900 with width 100 gives a target scrollX of 900
            // + 50 - 200 = 750.
            if (mScroll.getScrollX() > pView.getLeft() || mScroll.getScrollX() + mScroll.getWidth() < pView.getRight()) ((HorizontalScrollView) mScroll).smoothScrollTo(pView.getLeft() + pView.getWidth() / 2 - mScroll.getWidth() / 2, mScroll.getScrollY());
        } else {
            if (mScroll.getScrollY() > pView.getTop() || mScroll.getScrollY() + mScroll.getHeight() < pView.getBottom()) ((ScrollView) mScroll).smoothScrollTo(mScroll.getScrollX(), pView.getTop() + pView.getHeight() / 2 - mScroll.getHeight() / 2);
        }
    }

    private void refresh() {
        if (mContainer == null) return;

        if (mAdapter != null) {
            final int ic = mAdapter.getCount(), oc = mContainer.getChildCount();

            int i = 0;
            // Offers the child at i as convertView; if the adapter hands it back the child stays,
            // otherwise the new view replaces it at index i with 5 px side margins and the item
            // click listener.
            for (; i < ic; i++) {
                View o = i < oc? mContainer.getChildAt(i) : null;

                final View v = mAdapter.getView(i, o, this);
                if (v == o) continue;

                if (o != null) mContainer.removeViewAt(i);
                final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                p.setMargins(5, 0, 5, 0);
                v.setOnClickListener(mOnClickListener);
                mContainer.addView(v, i, p);
            }
            // Drops leftover children: with 3 items and 5 old children, children 3 and 4 are
            // removed.
            if (i < oc) mContainer.removeViewsInLayout(i, oc - i);
        } else {
            if (mContainer.getChildCount() > 0) mContainer.removeAllViews();
        }

        mContainer.requestLayout();
        mScroll.requestLayout();
        requestLayout();
    }

    @Override
    protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
        // Cleared first so the first measure pass sees the bare content, not padding left over
        // from a previous pass.
        mContainer.setPadding(0, 0, 0, 0);

        mScroll.measure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(pWidthMeasureSpec) - (getPaddingLeft() + getPaddingRight()), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(pHeightMeasureSpec) - (getPaddingTop() + getPaddingBottom()), MeasureSpec.getMode(pHeightMeasureSpec))
        );

        if (mContainer.getChildCount() > 0) {
            final View b = mContainer.getChildAt(0), e = mContainer.getChildAt(mContainer.getChildCount() - 1);

            // Pads the start by half the gap between the viewport and the first child, and the end
            // likewise for the last child, then measures again; a 400 px wide viewport with a 100
            // px first child gets 150 px of left padding, so that child can sit centered.
            if (mScroll instanceof ScrollView) mContainer.setPadding(0, (mScroll.getMeasuredHeight() - b.getMeasuredHeight()) / 2, 0, (mScroll.getMeasuredHeight() - e.getMeasuredHeight()) / 2);
            else mContainer.setPadding((mScroll.getMeasuredWidth() - b.getMeasuredWidth()) / 2, 0, (mScroll.getMeasuredWidth() - e.getMeasuredWidth()) / 2, 0);

            mScroll.measure(
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(pWidthMeasureSpec) - (getPaddingLeft() + getPaddingRight()), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(pHeightMeasureSpec) - (getPaddingTop() + getPaddingBottom()), MeasureSpec.getMode(pHeightMeasureSpec))
            );
        }

        if (MeasureSpec.getMode(pHeightMeasureSpec) == MeasureSpec.AT_MOST) {
            // Only an AT_MOST height consults the layout params: wrap content uses the scroll
            // view's height plus padding, match parent the full spec size, any other negative
            // value 0, and a fixed value as given; width is the spec size in every mode.
            int height = getLayoutParams().height;
            if (height == ViewGroup.LayoutParams.WRAP_CONTENT) height = mScroll.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            else if (height == ViewGroup.LayoutParams.MATCH_PARENT) height = MeasureSpec.getSize(pHeightMeasureSpec);
            else if (height < 0) height = 0;

            setMeasuredDimension(MeasureSpec.getSize(pWidthMeasureSpec), height);
        } else setMeasuredDimension(MeasureSpec.getSize(pWidthMeasureSpec), MeasureSpec.getSize(pHeightMeasureSpec));
    }

    @Override
    protected void onLayout(final boolean pChanged, final int pLeft, final int pTop, final int pRight, final int pBottom) {
        final int w = mScroll.getMeasuredWidth();
        // Centers the scroll view horizontally within the padded area and stretches it vertically
        // between top and bottom padding.
        final int l = (pRight - pLeft - getPaddingLeft() - getPaddingRight() - w) / 2;

        mScroll.layout(l + getPaddingLeft(), getPaddingTop(), l + getPaddingLeft() + w, pBottom - pTop - getPaddingBottom());

        // After a size change the selected child is scrolled back into view.
        if (pChanged) {
            final View v = getSelectedView();
            if (v != null) updateScroll(v);
        }
    }

}
