/*
 * Shows an adapter's items inside one FlowLayout container, which is the only direct child of this
 * AdapterView. Setting an adapter registers a data-set observer, so each data change re-runs
 * refresh. Refresh walks the adapter positions, reuses or replaces the container child at the same
 * index, and drops leftover children, so a child's index always equals its adapter position.
 * Clicks rely on that equality to report the item. Measuring offers the container the available
 * width as an upper bound and takes on its size, and layout centres it horizontally.
 */
package de.evlator.base.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.evlator.base.ui.util.ViewUtil;

public class FlowLayoutView<T extends Adapter> extends AdapterView<T> {

    private T adapter;
    private ViewGroup container;
    /**
     * Kept in a field so the same instance can be unregistered from the old adapter when
     * setAdapter swaps adapters.
     */
    private final DataSetObserver observer = new DataSetObserver() {

        @Override
        public void onChanged() {
            refresh();
        }
    };

    private final android.view.View.OnClickListener onClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View child) {
            // The child's index in the container is its adapter position, because refresh places
            // the view for position i at child index i.
            int position = container.indexOfChild(child);
            performItemClick(child, position, adapter.getItemId(position));
        }
    };

    public FlowLayoutView(Context context) {
        this(context, null);
    }

    public FlowLayoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        // Guards against adding a second container if initialize runs again.
        if (container == null) {
            final FlowLayout layout = new FlowLayout(getContext());
            layout.setGravity(Gravity.LEFT);
            // addViewInLayout is used because AdapterView rejects addView. Index -1 appends, so
            // the container becomes child 0, which onMeasure and onLayout read.
            addViewInLayout(layout, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container = layout;

            if (attrs != null) {
                ViewUtil.parseAttributes(this, attrs);
            }
        }
    }

    @Override
    public T getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(T adapter) {
        // Passing the current adapter again does nothing, so the observer is not registered twice
        // and no refresh runs.
        if (this.adapter != adapter) {
            if (this.adapter != null) {
                this.adapter.unregisterDataSetObserver(observer);
            }

            this.adapter = adapter;

            if (this.adapter != null) {
                this.adapter.registerDataSetObserver(observer);
            }

            refresh();
        }
    }

    @Override
    public android.view.View getSelectedView() {
        // this AdapterView does not support select items
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Rebuilds the children first so the selection is applied to the views for the current
        // data.
        refresh();

        final int count = this.container.getChildCount();
        // Leaves only the child at position selected. A position outside 0..count-1, such as -1,
        // deselects every child.
        for (int i = 0; i < count; ++i) {
            final android.view.View child = this.container.getChildAt(i);
            if (child.isSelected()) {
                if (i != position) {
                    child.setSelected(false);
                }
            } else {
                if (i == position) {
                    child.setSelected(true);
                }
            }
        }
    }

    private void refresh() {
        final T adapter = this.adapter;
        if (adapter != null) {

            final int itemCount = adapter.getCount();
            final int viewCount = container.getChildCount();

            int index = 0;
            // Example: with 3 items and 5 existing children, children 0 to 2 are reused or
            // replaced, then the trailing step removes the 2 children from index 3 on.
            while (index < itemCount) {
                android.view.View view = null;
                android.view.View child = null;

                if (index < viewCount) {
                    child = container.getChildAt(index);
                }

                view = adapter.getView(index, child, this);

                // When getView returns a different view, it replaces the old child at the same
                // index. The click listener is attached only to newly added views, so reused
                // children keep the listener set when they were added.
                if (view != child) {
                    if (child != null) {
                        container.removeViewAt(index);
                    }

                    view.setOnClickListener(onClickListener);
                    container.addView(view, index);
                }

                ++index;
            }
            if (index < viewCount) {
                final int n = viewCount - index;
                container.removeViewsInLayout(index, n);
            }
        } else {
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }
        }

        this.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final android.view.View child = getChildAt(0);

        // Padding is subtracted from both sizes. The width mode is forced to AT_MOST so the
        // container may wrap narrower than the given width, while the height keeps the parent's
        // mode.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());
        final int widthMode = MeasureSpec.AT_MOST;
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        measureChildren(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
        setMeasuredDimension(child.getMeasuredWidthAndState(), child.getMeasuredHeightAndState());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final android.view.View child = getChildAt(0);

        final int width = child.getMeasuredWidth();

        // Example: a width of 400 and a child measured at 300 give l = 50 and r = 350. The child
        // spans the full height from top 0.
        int l = ((right - left) - width) / 2;
        int t = 0;
        int r = l + width;
        int b = (bottom - top);

        child.layout(l, t, r, b);
    }
}
