/*
 * Measures its children with no width limit and the parent's height spec, then sizes itself to the
 * largest child within its own specs. Each child is centred in the laid-out box. The horizontal
 * scroll range is the larger of the view's width and the widest child. It is computed in onLayout,
 * so it is only current after a layout pass.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.engine.widget.helper.MeasureUtils;

public class ThumbnailScrollView extends AbstractScrollView {

    private int aScrollHorizontalRange;

    public ThumbnailScrollView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public ThumbnailScrollView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ThumbnailScrollView(Context context){
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // A spec of 0 is UNSPECIFIED with size 0, so each child takes its natural width.
        measureChildren(0, heightMeasureSpec);
        int width = 0;
        int height = 0;
        for (int i=0, l=getChildCount();i<l;i++) {
            View child = getChildAt(i);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(//
                MeasureUtils.getMeasuredSize(width, widthMeasureSpec),//
                MeasureUtils.getMeasuredSize(height, heightMeasureSpec)//
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        final int w = r-l;
        aScrollHorizontalRange = w;
        for (int i=0, k=getChildCount();i<k;i++) {
            View child = getChildAt(i);
            // Centring is clamped at 0, so a child wider than the view starts at its left edge and
            // extends to the right. Example: width 400 and a child 600 wide give left 0 and a
            // scroll range of 600.
            final int left = Math.max(0, (w - child.getMeasuredWidth())/2);
            final int top = Math.max(0, (b- t - child.getMeasuredHeight())/2);
            aScrollHorizontalRange = Math.max(aScrollHorizontalRange, child.getMeasuredWidth());
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return aScrollHorizontalRange;
    }
}
