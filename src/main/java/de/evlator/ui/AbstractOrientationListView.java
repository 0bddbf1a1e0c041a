/*
 * Shows every adapter item at once inside one scrolling LinearLayout, without recycling. The
 * constructor builds a HorizontalScrollView or ScrollView around that LinearLayout, based on
 * getOrientation(), and makes it this view's only child. Adapter changes only set the dirty flag
 * and request layout; refresh() later rebuilds the LinearLayout's children, either from onMeasure
 * or from setSelection. A click on a child becomes performItemClick with the child's index as its
 * position.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.evlator.base.ui.widget.AdapterView;

public abstract class AbstractOrientationListView<T extends Adapter> extends AdapterView<T> {
  
  /**
   * Bit flags tested against the android:fadingEdge value; both the horizontal and the vertical
   * bit can be set at once.
   */
  static final int FADING_EDGE_NONE       = 0x0000;
  static final int FADING_EDGE_HORIZONTAL = 0x1000;
  static final int FADING_EDGE_VERTICAL   = 0x2000;
  static final int FADING_EDGE_MASK       = 0x3000;
  
  private final int[] ATTRIBUTES = new int[] {
    android.R.attr.fadingEdge
  };

  /**
   * Index of fadingEdge within ATTRIBUTES, used to read it from the TypedArray.
   */
  private final int ATTRIBUTE_FADING_EDGE = 0;
  
  
  /**
   * The child's index in the LinearLayout serves as the adapter position, because refresh() keeps
   * child i bound to item i.
   */
  private final OnClickListener onClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      final int position = mContainer.indexOfChild(v);
      performItemClick(v, position, mAdapter.getItemId(position));
    }
  };
  
  private T mAdapter;
  /**
   * Holds the inner LinearLayout, not the scroller; the scroller is this view's child 0.
   */
  private ViewGroup mContainer;
  
  private DataSetObserver mObserver;
  
  /**
   * Set when the adapter or its data changes; cleared by refresh() once it rebuilds the children.
   */
  private boolean dirty;
  
  
  public AbstractOrientationListView(Context context) {
    this(context, null);
  }
  
  public AbstractOrientationListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public AbstractOrientationListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    // getOrientation() runs from this constructor, so a subclass must answer it without relying on
    // its own fields.
    final ViewGroup container = (getOrientation() == LinearLayout.HORIZONTAL) ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
    final LinearLayout layout  = new LinearLayout(getContext());
    
    if (null != attrs) {
      final TypedArray attributes = getContext().obtainStyledAttributes(attrs, ATTRIBUTES);
      if (attributes.hasValue(ATTRIBUTE_FADING_EDGE)) {
        final int fadingEdge = attributes.getInt(ATTRIBUTE_FADING_EDGE, FADING_EDGE_NONE);
        if ((fadingEdge & FADING_EDGE_VERTICAL) != 0) {
          setVerticalFadingEdgeEnabled(true);
        }
        if ((fadingEdge & FADING_EDGE_HORIZONTAL) != 0) {
          setHorizontalFadingEdgeEnabled(true);
        }
      }
      attributes.recycle();
    }
    
    container.setOverScrollMode(getOverScrollMode());
    if (isVerticalFadingEdgeEnabled()) {
      container.setVerticalFadingEdgeEnabled(true);
      // Both branches call setFadingEdgeLength on the same scroller, so when both edges are on,
      // the horizontal length set below wins.
      container.setFadingEdgeLength(getVerticalFadingEdgeLength());
    } else {
      container.setVerticalFadingEdgeEnabled(false);
    }
    
    if (isHorizontalFadingEdgeEnabled()) {
      container.setHorizontalFadingEdgeEnabled(true);
      container.setFadingEdgeLength(getHorizontalFadingEdgeLength());
    } else {
      container.setHorizontalFadingEdgeEnabled(false);
    }
    
    layout.setOrientation(getOrientation());
    
    // Padding moves onto the scroller and this view keeps zero, so the padding terms in onMeasure
    // and onLayout are 0 unless padding is set again.
    container.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    setPadding(0, 0, 0, 0);
    container.setScrollBarStyle(getScrollBarStyle());
    
    if (getOrientation() == LinearLayout.HORIZONTAL) {
      // The LinearLayout is centred across the scroll axis; addViewInLayout appends the scroller
      // at index -1 without requesting a new layout.
      container.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
      addViewInLayout(container, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    } else {
      container.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
      addViewInLayout(container, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
    mContainer = layout;
  }
  
  
  @Override
  public T getAdapter() {
    return mAdapter;
  }
  
  @Override
  public View getSelectedView() {
    // Returns the first selected child, or null when none is selected.
    final int count = mContainer.getChildCount();
    for (int i = 0; i < count; i++) {
      final View child = mContainer.getChildAt(i);
      if (child.isSelected()) {
        return child;
      }
    }
    
    return null;
  }
  
  @Override
  public void setAdapter(T adapter) {
    // Setting the same adapter again does nothing, and no rebuild is queued.
    if (mAdapter != adapter) {
      
      if (null != mAdapter) {
        mAdapter.unregisterDataSetObserver(mObserver);
      }
      
      mAdapter = adapter;
      
      if (null != mAdapter) {
        // A single observer is created lazily and reused for every later adapter.
        if (null == mObserver) {
          mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
              // Marks the children stale and requests layout; the rebuild happens on the next
              // measure or setSelection().
              dirty = true;
              requestLayout();
            }
          };
        }
        mAdapter.registerDataSetObserver(mObserver);
      }
      
      dirty = true;
      requestLayout();
    }
  }
  
  @Override
  public void setSelection(int position) {
    // Rebuilds first so that indices match the adapter; a position outside 0..count-1 just
    // deselects every child.
    refresh(false);
    
    for (int i = 0, count = mContainer.getChildCount(); i < count; i++) {
      final View child = mContainer.getChildAt(i);
      if (child.isSelected()) {
        if (i != position) {
          child.setSelected(false);
        }
      } else if (i == position) {
        child.setSelected(true);
      }
    }
  }
  
  
  /**
   * Reconciles children by index. Example: with 3 items and 5 children, positions 0–2 are reused
   * or replaced, then removeViewsInLayout(3, 2) drops the rest. With 5 items and 3 children, items
   * 3 and 4 get a null convertView and are appended.
   */
  private void refresh(boolean skipLayout) {
    if (dirty) {
      dirty = false;
      
      if (null != mAdapter) {
        final int count = mAdapter.getCount();
        final int childCount = mContainer.getChildCount();
        
        int i = 0;
        for (; i < count; i++) {
          final View child = (i < childCount) ? mContainer.getChildAt(i) : null;
          final View theChild = mAdapter.getView(i, child, this);
          
          if (theChild != child) {
            if (null != child) {
              // Removing at i and then adding at i keeps later children at their own indices.
              mContainer.removeViewAt(i);
            }
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
            // The 5 left and right margins are raw pixels and apply in both orientations.
            layoutParams.setMargins(5, 0, 5, 0); 
            theChild.setOnClickListener(onClickListener);
            mContainer.addView(theChild, i, layoutParams);
          }
        }
        
        if (i < childCount) {
          mContainer.removeViewsInLayout(i, childCount - i);
        }

      } else if (mContainer.getChildCount() > 0) {
        mContainer.removeAllViews();
      }
      
      // onMeasure passes true because it is already inside a layout pass.
      if (!skipLayout) {
        requestLayout();
      }
    }
  }
  
  /**
   * HORIZONTAL selects a HorizontalScrollView; any other value gives a vertical ScrollView. The
   * same value sets the LinearLayout's axis.
   */
  protected abstract int getOrientation();
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Builds the children before the scroller is measured, so the measured size includes current
    // adapter items.
    refresh(true);
    
    final View child = getChildAt(0);
    // Width is capped with AT_MOST, while height keeps the parent's mode.
    child.measure(
        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(), MeasureSpec.getMode(heightMeasureSpec)));
    
    // Under AT_MOST, height comes from this view's own layout height. Example: WRAP_CONTENT with a
    // 120-pixel scroller gives 120, and a fixed 80 gives 80 even if the spec allows more.
    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
      int mh = 0;
      final int ch = getLayoutParams().height;
      if (ch == LayoutParams.WRAP_CONTENT) {
        mh = getPaddingTop() + child.getMeasuredHeight() + getPaddingBottom();
      } else if (ch == LayoutParams.MATCH_PARENT) {
        mh = MeasureSpec.getSize(heightMeasureSpec);
      } else if (ch >= 0) {
        mh = ch;
      }
      setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mh);
    } else {
      // Otherwise both dimensions take the spec sizes as they are.
      setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    
    final View child = getChildAt(0);
    final int width = (r - (l + getPaddingRight())) - getPaddingLeft();
    final int height = b - (t + getPaddingBottom());
    
    final int mw = child.getMeasuredWidth();
    // Centres the scroller horizontally. Example: width 300 and measured width 200 give cl 50 and
    // cr 250.
    final int cl = ((width - mw) / 2) + getPaddingLeft();
    final int ct = getPaddingTop();
    final int cr = cl + mw;
    final int cb = height;
    
    child.layout(cl, ct, cr, cb);
  }
  
}
