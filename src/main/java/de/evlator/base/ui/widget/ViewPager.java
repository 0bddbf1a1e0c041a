/*
 * Shows one adapter item at a time as a full-size page, keeping a small window of neighbouring
 * pages built around the selection, with wraparound at both ends of the list. The selection is
 * held as a position plus an item id; setAdapter, setSelection and updateSelection (run by the
 * adapter's data observer) change it and rebuild the window through doRefresh, which runs
 * onRefresh on the main thread. onRefresh computes the window in aColumnPositions, reuses or
 * evicts views in aViews through aViewScraps, and hides every page but the selected one. Flings
 * and doPagingNext/doPagingPrevious call doPaging, which slides the old and new pages with
 * translate animations; touch input is swallowed until the animation's end clears aPaging and
 * refreshes again.
 */
package de.evlator.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;

import de.evlator.base.ui.animation.AnimationAdapter;
import de.evlator.base.util.DataSetObserver;
import de.evlator.base.util.LongSparseIntArray;
import de.evlator.engine.util.Log;
import de.evlator.engine.util.ResourceLookup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class ViewPager<T extends Adapter> extends AdapterView<T> {
   private static final long ANIMATION_DURATION = 250;
   /**
    * Styleable ids are looked up by name once, on the first construction that has attributes, and
    * then shared by all instances.
    */
   private static int[] STYLEABLE_VIEWPAGER;
   private static int STYLEABLE_VIEWPAGER_COLUMNCACHE;
   private static int STYLEABLE_VIEWPAGER_COLUMNCOUNT;
   /**
    * Kept here rather than in the superclass; every read in this class goes through getAdapter,
    * which returns this field.
    */
   private T aAdapter;
   private TranslateAnimation aAnimationMoveInFromEast;
   private TranslateAnimation aAnimationMoveInFromWest;
   private TranslateAnimation aAnimationMoveOutToEast;
   private TranslateAnimation aAnimationMoveOutToWest;
   /**
    * One shared listener, attached to whichever move-in animation runs, so every paging ends by
    * clearing aPaging and refreshing.
    */
   private PagingDoneAdapter aPagingDoneCallback;
   /**
    * True from the start of doPaging until its move-in animation ends; while set, doPaging refuses
    * to start and touch events are swallowed.
    */
   private boolean aPaging;
   private DataSetObserver aObserver;
   /**
    * Selected position, or -1 when nothing is selected; paired with aItemId, which is
    * Long.MIN_VALUE in that case.
    */
   private int aItemPosition;
   private long aItemId;
   /**
    * Item id to adapter position for the current window of pages, filled in window order by
    * onRefresh.
    */
   private LongSparseIntArray aColumnPositions;
   /**
    * Item id to page view; insertion order decides which unused pages are evicted first once the
    * cache limit is exceeded.
    */
   private LinkedHashMap<Long, android.view.View> aViews;
   /**
    * Views waiting to be reused or removed during one pass; onRefresh empties it at its end.
    */
   private ArrayList<android.view.View> aViewScraps;
   private boolean aSwipeEnabled;
   /**
    * Maximum number of pages in the window around the selection (default 3).
    */
   private int aColumnCountMax;
   /**
    * Maximum number of pages outside the window kept as hidden views; beyond this the oldest are
    * removed (default 5).
    */
   private int aColumnCacheMax;
   private GestureDetector aGestureDetector;

   public ViewPager(Context context) {
      this(context, (AttributeSet)null);
   }

   public ViewPager(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public ViewPager(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.aItemPosition = -1;
      this.aItemId = Long.MIN_VALUE;
      this.aSwipeEnabled = true;
      this.aPagingDoneCallback = new PagingDoneAdapter();
      this.aGestureDetector = new GestureDetector(this.getContext(), new GestureListener(this.getContext()));
      this.aColumnPositions = new LongSparseIntArray();
      this.aViews = new LinkedHashMap();
      this.aViewScraps = new ArrayList();
      if (attrs != null) {
         if (STYLEABLE_VIEWPAGER == null) {
            STYLEABLE_VIEWPAGER = ResourceLookup.getStyleableAttributesArray(context, "ViewPager");
            STYLEABLE_VIEWPAGER_COLUMNCACHE = ResourceLookup.getStyleableAttribute(context, "ViewPager", "columnCache");
            STYLEABLE_VIEWPAGER_COLUMNCOUNT = ResourceLookup.getStyleableAttribute(context, "ViewPager", "columnCount");
         }

         TypedArray a = this.getContext().obtainStyledAttributes(attrs, STYLEABLE_VIEWPAGER);
         // Both values fall back to 3 and 5 when the attribute is not set, the same as without
         // attributes.
         this.aColumnCountMax = a.getInt(STYLEABLE_VIEWPAGER_COLUMNCOUNT, 3);
         this.aColumnCacheMax = a.getInt(STYLEABLE_VIEWPAGER_COLUMNCACHE, 5);
         a.recycle();
      } else {
         this.aColumnCountMax = 3;
         this.aColumnCacheMax = 5;
      }

   }

   protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
      // Both dimensions are -1, MATCH_PARENT, so each page fills the pager.
      return new ViewGroup.LayoutParams(-1, -1);
   }

   public T getAdapter() {
      return this.aAdapter;
   }

   /**
    * Passing the current adapter again does nothing. Otherwise the old adapter is detached, the
    * new one attached, the first item (if any) selected, pages rebuilt, and the listener told of
    * the new selection.
    */
   public synchronized void setAdapter(T adapter) {
      if(adapter == this.aAdapter) {
         return;
      }
      T oldAdapter = this.aAdapter;
      this.aAdapter = adapter;
      if (oldAdapter != null) {
         oldAdapter.unregisterDataSetObserver(this.aObserver);
      }

      int newItemPosition;
      long newItemId;
      if (adapter != null) {
         // The observer is created once and reused across adapters; it asks updateSelection first
         // because that method already refreshes when the selection changes, so doRefresh runs
         // only when it did not.
         if (this.aObserver == null) {
            this.aObserver = new DataSetObserver() {
               public void onChangedRouted() {
                  if(!ViewPager.this.updateSelection()) {
                     ViewPager.this.doRefresh();
                  }

               }
            };
         }

         adapter.registerDataSetObserver(this.aObserver);
         if(adapter.getCount() > 0) {
            newItemPosition = 0;
            newItemId = adapter.getItemId(0);
         } else {
            newItemPosition = -1;
            newItemId = Long.MIN_VALUE;
         }
      } else {
         newItemPosition = -1;
         newItemId = Long.MIN_VALUE;
      }

      this.aItemPosition = newItemPosition;
      this.aItemId = newItemId;
      // Runs before the listener so that, on the main thread, aViews already holds the selected
      // page passed to onItemSelected.
      this.doRefresh();
      android.widget.AdapterView.OnItemSelectedListener listener = this.getOnItemSelectedListener();
      if(listener != null) {
         if(newItemId != Long.MIN_VALUE) {
            listener.onItemSelected(this, this.aViews.get(Long.valueOf(newItemId)), newItemPosition, newItemId);
         } else {
            listener.onNothingSelected(this);
         }
      }

   }

   protected void doRefresh() {
      // onRefresh touches the view hierarchy, so it runs immediately only on the main looper's
      // thread; otherwise it is posted to this view's queue.
      if(this.aGestureDetector != null && Thread.currentThread() == this.getContext().getMainLooper().getThread()) {
         this.onRefresh();
      } else {
         this.post(new Runnable() {
            public void run() {
               ViewPager.this.onRefresh();
            }
         });
      }

   }

   /**
    * Builds the window of pages centred on the selection, wrapping past either end, then hides
    * pages outside it, evicts the oldest beyond aColumnCacheMax, and binds or reuses a view for
    * each window entry.
    */
   protected void onRefresh() {
      T adapter = this.getAdapter();
      PageAdapter pageAdapter = adapter instanceof PageAdapter?(PageAdapter)adapter:null;
      int columnCount = 0;
      if(adapter != null) {
         columnCount = adapter.getCount();
      }

      // The window never holds more pages than the adapter has items, so no item appears twice.
      int columnStart = Math.min(this.aColumnCountMax, columnCount);
      this.aColumnPositions.clear();
      // Centres the window on the selection: with 10 items, a maximum of 3 and position 0, i runs
      // from -1 to 1 and maps to positions 9, 0 and 1.
      int i = this.aItemPosition - columnStart / 2;
      int lastPosition = i + columnStart;
      // area 0: wraps from the end, 1: wraps to the start, 2: in range
      byte area;
      if(i < 0) {
         area = 0;
      } else if(i >= columnCount) {
         area = 1;
      } else {
         area = 2;
      }

      int k;
      while(i < lastPosition) {
         switch(area) {
         case 0:
            k = i + columnCount;
            break;
         case 1:
            k = i - columnCount;
            break;
         default:
            k = i;
         }

         // Keys are item ids, so aItemId can be matched against them directly when visibility is
         // set below.
         this.aColumnPositions.append(adapter.getItemId(k), k);
         ++i;
         if(i < 0) {
            area = 0;
         } else if(i >= columnCount) {
            area = 1;
         } else {
            area = 2;
         }
      }

      if(this.aViews.size() > 0) {
         LinkedList<Long> toDelete = new LinkedList<Long>();
         Iterator<Long> keys = this.aViews.keySet().iterator();

         while(keys.hasNext()) {
            Long id = keys.next();
            // Pages whose id is no longer in the window become candidates for eviction or hiding.
            if(this.aColumnPositions.indexOfKey(id.longValue()) < 0) {
               toDelete.add(id);
            }
         }

         i = toDelete.size();

         // An evicted view leaves aViews and is added to aViewScraps, so the scrap removal at the
         // end of this method takes it out of the layout unless it is reused.
         while(i > this.aColumnCacheMax) {
            // Removes from the front of toDelete, which follows aViews' insertion order, so the
            // pages added earliest are evicted first.
            this.aViewScraps.add(this.aViews.remove(toDelete.remove(0)));
            --i;
         }

         for(Long id : toDelete) {
            // The remaining out-of-window pages stay attached but GONE, so onLayout skips them and
            // they can be reused by id later.
            this.aViews.get(id).setVisibility(8);
         }
      }

      for(i = 0; i < this.aColumnPositions.size(); ++i) {
         long id = this.aColumnPositions.keyAt(i);
         android.view.View v1 = (android.view.View)this.aViews.get(Long.valueOf(id));
         boolean recycled = false;
         // A page without a view for its id borrows the first scrap so the adapter can rebind it
         // instead of inflating a new one.
         if(v1 == null && !this.aViewScraps.isEmpty()) {
            v1 = (android.view.View)this.aViewScraps.get(0);
            recycled = true;
         }

         android.view.View pageView;
         if(pageAdapter != null) {
            pageView = pageAdapter.getPageView(this.aColumnPositions.valueAt(i), v1, this);
         } else {
            pageView = adapter.getView(this.aColumnPositions.valueAt(i), v1, this);
         }

         // Only the selected page is VISIBLE; other window pages are INVISIBLE, laid out and ready
         // to animate in.
         if(id == this.aItemId) {
            pageView.setVisibility(0);
         } else {
            pageView.setVisibility(4);
         }

         if(v1 != pageView) {
            // A view the adapter refused is scrapped, unless it was a borrowed scrap, which is
            // already in the scrap list.
            if(v1 != null && !recycled) {
               this.aViews.remove(Long.valueOf(id));
               this.aViewScraps.add(v1);
            }

            this.aViews.put(Long.valueOf(id), pageView);
            // The final false lets the add request a layout; the view is not yet a child when
            // first returned by the adapter.
            this.addViewInLayout(pageView, -1, this.generateDefaultLayoutParams(), false);
         } else if(recycled) {
            // The adapter rebound the borrowed scrap, so it leaves the scrap list and is not
            // removed from the layout below.
            this.aViewScraps.remove(0);
            this.aViews.put(Long.valueOf(id), pageView);
         }
      }

      // Whatever is still scrapped was neither reused nor kept in aViews, so it is detached from
      // this layout.
      for(i = this.aViewScraps.size() - 1; i >= 0; --i) {
         this.removeViewInLayout((android.view.View)this.aViewScraps.get(i));
      }

      this.aViewScraps.clear();
   }

   public boolean doPaging(int position) {
      return this.doPaging(position, false);
   }

   /** Pages to the next item, from the last one to the first. */
   public void doPagingNext() {
      this.onSwipeLeft();
   }

   /** Pages to the previous item, from the first one to the last. */
   public void doPagingPrevious() {
      this.onSwipeRight();
   }

   /**
    * Returns false without effect while an animation is running, for the current position, or when
    * no item id exists there. isSwipe is true only for the wraparound steps of onSwipeLeft and
    * onSwipeRight.
    */
   private boolean doPaging(int position, boolean isSwipe) {
      if(this.aPaging || this.aItemPosition == position) {
         return false;
      }

      long newItemId = this.getItemIdAtPosition(position);
      if(newItemId == Long.MIN_VALUE) {
         return false;
      }

      this.aPaging = true;
      boolean recycled = false;
      android.view.View newView = (android.view.View)this.aViews.get(Long.valueOf(newItemId));
      T adapter = this.getAdapter();
      // The same view reuse as in onRefresh, applied just to the incoming page.
      if(newView == null && !this.aViewScraps.isEmpty()) {
         newView = (android.view.View)this.aViewScraps.get(0);
         recycled = true;
      }

      android.view.View pageView;
      if(adapter instanceof PageAdapter) {
         pageView = ((PageAdapter)adapter).getPageView(position, newView, this);
      } else {
         pageView = adapter.getView(position, newView, this);
      }

      if(newView != pageView) {
         if(newView != null && !recycled) {
            this.aViews.remove(Long.valueOf(newItemId));
            this.aViewScraps.add(newView);
            newView.setVisibility(8);
         }

         this.aViews.put(Long.valueOf(newItemId), pageView);
         // This overload has no preventRequestLayout argument; requestLayout is called at the end
         // of this method anyway.
         this.addViewInLayout(pageView, -1, this.generateDefaultLayoutParams());
      } else if(recycled) {
         this.aViewScraps.remove(0);
         this.aViews.put(Long.valueOf(newItemId), pageView);
         // A rebound scrap may still be GONE from an earlier eviction, so it is made visible
         // before it animates in.
         pageView.setVisibility(0);
      }

      // True when the target comes before the current page, which normally slides the old page
      // east and the new one in from the west.
      boolean left = this.aItemPosition > position;
      android.view.View oldView = this.getSelectedView();
      // wrapping around via swipe reverses the animation direction
      if(isSwipe?!left:left) {
         if(this.aAnimationMoveOutToEast == null) {
            // Built lazily from the current width; onSizeChanged drops these when the width
            // changes so they are rebuilt with the new distance.
            this.aAnimationMoveOutToEast = new TranslateAnimation(0.0F, (float)this.getWidth(), 0.0F, 0.0F);
            this.aAnimationMoveOutToEast.setDuration(ANIMATION_DURATION);
         }

         if(this.aAnimationMoveInFromWest == null) {
            this.aAnimationMoveInFromWest = new TranslateAnimation((float)(-this.getWidth()), 0.0F, 0.0F, 0.0F);
            this.aAnimationMoveInFromWest.setDuration(ANIMATION_DURATION);
         }

         // The outgoing page is made INVISIBLE when its slide ends, so it does not snap back after
         // the translation.
         this.aAnimationMoveOutToEast.setAnimationListener(new HideViewAdapter(oldView));
         this.aAnimationMoveInFromWest.setAnimationListener(this.aPagingDoneCallback);
         oldView.startAnimation(this.aAnimationMoveOutToEast);
         pageView.startAnimation(this.aAnimationMoveInFromWest);
      } else {
         if(this.aAnimationMoveOutToWest == null) {
            this.aAnimationMoveOutToWest = new TranslateAnimation(0.0F, (float)(-this.getWidth()), 0.0F, 0.0F);
            this.aAnimationMoveOutToWest.setDuration(ANIMATION_DURATION);
         }

         if(this.aAnimationMoveInFromEast == null) {
            this.aAnimationMoveInFromEast = new TranslateAnimation((float)this.getWidth(), 0.0F, 0.0F, 0.0F);
            this.aAnimationMoveInFromEast.setDuration(ANIMATION_DURATION);
         }

         this.aAnimationMoveOutToWest.setAnimationListener(new HideViewAdapter(oldView));
         this.aAnimationMoveInFromEast.setAnimationListener(this.aPagingDoneCallback);
         oldView.startAnimation(this.aAnimationMoveOutToWest);
         pageView.startAnimation(this.aAnimationMoveInFromEast);
      }

      // Selection is updated before the animation finishes; the window is rebuilt only when
      // PagingDoneAdapter runs.
      this.aItemId = newItemId;
      this.aItemPosition = position;
      android.widget.AdapterView.OnItemSelectedListener listener = this.getOnItemSelectedListener();
      if(listener != null) {
         listener.onItemSelected(this, pageView, position, newItemId);
      }

      this.requestLayout();
      return true;
   }

   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int childWidthMeasureSpec = widthMeasureSpec;
      int childHeightMeasureSpec = heightMeasureSpec;
      // Mode 0 is UNSPECIFIED, which has no size to reduce; otherwise padding is removed from the
      // size passed to the pages.
      if(MeasureSpec.getMode(widthMeasureSpec) != 0) {
         childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - this.getPaddingLeft() - this.getPaddingRight()), MeasureSpec.getMode(widthMeasureSpec));
      }

      if(MeasureSpec.getMode(heightMeasureSpec) != 0) {
         childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - this.getPaddingTop() - this.getPaddingBottom()), MeasureSpec.getMode(heightMeasureSpec));
      }

      this.measureChildren(childWidthMeasureSpec, childHeightMeasureSpec);
      // The pager always takes the full size of the incoming specs, so with UNSPECIFIED it reports
      // whatever size that spec carries.
      this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
   }

   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      super.onLayout(changed, l, t, r, b);
      int childCount = this.getChildCount();
      // Converts to local coordinates, r - l being the width, minus the right padding.
      int childRight = r - (l + this.getPaddingRight());
      int childBottom = b - (t + this.getPaddingBottom());
      int paddingLeft = this.getPaddingLeft();
      int paddingTop = this.getPaddingTop();
      if(changed) {
         for(int i = 0; i < childCount; ++i) {
            this.getChildAt(i).forceLayout();
         }
      }

      android.view.View selectedView = this.getSelectedView();
      // The selected page is moved last in the child order so it draws above the other stacked
      // pages.
      if(selectedView != null && this.indexOfChild(selectedView) != childCount - 1) {
         selectedView.bringToFront();
      }

      for(int i = 0; i < childCount; ++i) {
         android.view.View child = this.getChildAt(i);
         if(child.getVisibility() != 8) {
            // Every page that is not GONE gets the same box, so pages stack and only visibility
            // and animation tell them apart.
            child.layout(paddingLeft, paddingTop, childRight, childBottom);
         }
      }

   }

   public int getCount() {
      T adapter = this.getAdapter();
      return adapter != null?adapter.getCount():0;
   }

   public Object getSelectedItem() {
      return this.getItemAtPosition(this.aItemPosition);
   }

   public long getSelectedItemId() {
      return this.aItemId;
   }

   public int getSelectedItemPosition() {
      return this.aItemPosition;
   }

   public android.view.View getSelectedView() {
      // Returns null when nothing is selected or the selected page has no view yet.
      return this.aItemId != Long.MIN_VALUE?(android.view.View)this.aViews.get(Long.valueOf(this.aItemId)):null;
   }

   public void setSelection(int position) {
      long id = this.getItemIdAtPosition(position);
      byte selection;
      if(id < Long.MIN_VALUE) {
         selection = -1;
      } else if(id == Long.MIN_VALUE) {
         selection = 0;
      } else {
         selection = 1;
      }

      // Position -1 stands for no selection whenever the id lookup gives the Long.MIN_VALUE
      // sentinel.
      int pos = selection == 0?-1:position;
      // Only a change of position refreshes and notifies; selecting the current position again
      // does nothing.
      if(this.aItemPosition != pos) {
         this.aItemPosition = pos;
         this.aItemId = id;
         this.doRefresh();
         android.widget.AdapterView.OnItemSelectedListener listener = this.getOnItemSelectedListener();
         if(listener != null) {
            if(selection != 0) {
               android.view.View v = (android.view.View)this.aViews.get(Long.valueOf(id));
               listener.onItemSelected(this, v, pos, id);
            } else {
               listener.onNothingSelected(this);
            }
         }

      }
   }

   /**
    * Reconciles the selection with changed adapter data and returns true only if it changed, in
    * which case it has already refreshed and notified the listener.
    */
   private boolean updateSelection() {
      int newItemPosition = this.aItemPosition;
      long newItemId = this.aItemId;
      if(newItemPosition != -1 && newItemId != Long.MIN_VALUE) {
         // The selection is kept as is while the same id still sits at the same position.
         if(newItemPosition >= this.getCount() || newItemId != this.getItemIdAtPosition(newItemPosition)) {
            T adapter = this.getAdapter();
            int count = adapter != null?adapter.getCount():0;
            int i = 0;

            while(true) {
               if(i >= count) {
                  i = -1;
                  break;
               }

               // Linear search for the old id, so a selected item that moved is followed to its
               // new position.
               if(adapter.getItemId(i) == newItemId) {
                  break;
               }

               ++i;
            }

            if(i == -1) {
               // A vanished item past the new end clamps to the last item: at position 4 of 5,
               // with the list now 3 items, position 2 is selected. An item that vanished with its
               // position still in range leaves nothing selected.
               if(count <= newItemPosition && count > 0) {
                  newItemPosition = count - 1;
                  newItemId = adapter.getItemId(newItemPosition);
               } else {
                  newItemId = Long.MIN_VALUE;
                  newItemPosition = i;
               }
            } else {
               newItemPosition = i;
            }
         }
      } else if(this.getCount() > 0) {
         newItemPosition = 0;
         newItemId = this.getItemIdAtPosition(0);
      }

      if(newItemPosition == this.aItemPosition && newItemId == this.aItemId) {
         return false;
      } else {
         this.aItemId = newItemId;
         this.aItemPosition = newItemPosition;
         this.doRefresh();
         android.widget.AdapterView.OnItemSelectedListener listener = this.getOnItemSelectedListener();
         if(listener != null) {
            if(newItemId != Long.MIN_VALUE) {
               listener.onItemSelected(this, (android.view.View)this.aViews.get(Long.valueOf(newItemId)), newItemPosition, newItemId);
            } else {
               listener.onNothingSelected(this);
            }
         }

         return true;
      }
   }

   public boolean dispatchTouchEvent(MotionEvent ev) {
      boolean consumed = false;
      if(this.aSwipeEnabled) {
         consumed = this.aGestureDetector.onTouchEvent(ev);
         // While a page animation is running every event is consumed here and never reaches the
         // pages.
         if(this.aPaging) {
            return true;
         }
      }

      // Children get the event when not paging; the result is true if either they or the gesture
      // detector handled it.
      return super.dispatchTouchEvent(ev) || consumed;
   }

   public boolean isSwipeEnabled() {
      return this.aSwipeEnabled;
   }

   public void setSwipeEnabled(boolean enabled) {
      this.aSwipeEnabled = enabled;
   }

   /**
    * Moves to the next item, wrapping from the last to the first; needs at least two items and a
    * selection.
    */
   protected void onSwipeLeft() {
      if(this.getCount() > 1) {
         int pos = this.getSelectedItemPosition();
         if(pos != -1) {
            ++pos;
            if(pos == this.getCount()) {
               this.doPaging(0, true);
            } else {
               this.doPaging(pos, false);
            }
         }
      }

   }

   /**
    * Moves to the previous item, wrapping from the first to the last; same preconditions as
    * onSwipeLeft.
    */
   protected void onSwipeRight() {
      if(this.getCount() > 1) {
         int pos = this.getSelectedItemPosition();
         if(pos != -1) {
            if(pos == 0) {
               this.doPaging(this.getCount() - 1, true);
            } else {
               this.doPaging(pos - 1, false);
            }
         }
      }

   }

   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      if(w != oldw) {
         this.aAnimationMoveInFromEast = null;
         this.aAnimationMoveInFromWest = null;
         this.aAnimationMoveOutToEast = null;
         this.aAnimationMoveOutToWest = null;
      }

   }

   private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
      private final float SWIPE_THRESHOLD;
      private final float SWIPE_VELOCITY_THRESHOLD;

      public GestureListener(Context context) {
         // 100 density-independent pixels converted to pixels; the same value is used as the
         // minimum fling speed in pixels per second.
         this.SWIPE_THRESHOLD = 100.0F * context.getResources().getDisplayMetrics().density;
         this.SWIPE_VELOCITY_THRESHOLD = this.SWIPE_THRESHOLD;
      }

      public boolean onDown(MotionEvent e) {
         // Returning true for the down event lets the detector go on to recognise a fling for the
         // gesture.
         return true;
      }

      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
         try {
            float ex = e1.getX();
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - ex;
            // A fling counts only when it is mostly horizontal and exceeds both distance and speed
            // thresholds; a rightward drag shows the previous page.
            if(Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > this.SWIPE_THRESHOLD && Math.abs(velocityX) > this.SWIPE_VELOCITY_THRESHOLD) {
               if(diffX > 0.0F) {
                  ViewPager.this.onSwipeRight();
               } else {
                  ViewPager.this.onSwipeLeft();
               }
            }
         } catch (Exception e) {
            Log.e(this, e);
         }

         // Always false, so fling handling does not mark the event as consumed by itself.
         return false;
      }
   }

   private class HideViewAdapter extends AnimationAdapter {
      private android.view.View aView;

      public HideViewAdapter(android.view.View v) {
         this.aView = v;
      }

      public void onAnimationEnd(Animation animation) {
         this.aView.setVisibility(4);
      }
   }

   private class PagingDoneAdapter extends AnimationAdapter {
      private PagingDoneAdapter() {
      }

      public void onAnimationEnd(Animation animation) {
         // Clearing the flag first lets the refresh and new touches run; the refresh then rebuilds
         // the window around the new selection.
         ViewPager.this.aPaging = false;
         ViewPager.this.doRefresh();
      }
   }
}
