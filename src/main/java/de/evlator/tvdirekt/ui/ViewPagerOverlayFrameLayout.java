package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import de.evlator.base.ui.widget.ViewPager;
import de.evlator.ui.util.ViewUtil;
import de.evlator.engine.util.Log;

/**
 * Ein FrameLayout, das Fling-Gesten über dem enthaltenen {@link ViewPager} selbst erkennt
 * und den ViewPager damit blättert, auch wenn andere Views ihn überlagern.
 */
public class ViewPagerOverlayFrameLayout extends FrameLayout {

	private ViewPager<?> aViewPager;
	/** Sichtbarer Bereich von <code>aViewPager</code> in globalen Koordinaten. */
	private Rect aRect;
	private int[] aLoc;
	private boolean aTracking;
	private GestureDetector aGestureDetector;

    public ViewPagerOverlayFrameLayout(Context context, AttributeSet attrs,
                                       int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    public ViewPagerOverlayFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    public ViewPagerOverlayFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerOverlayFrameLayout(Context context) {
        this(context, null);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

		// Only the first ViewPager found is used; without one no detector is built and touches
		// pass through unchanged.
		aViewPager = ViewUtil.findViewByClass (this, ViewPager.class);
		if(aViewPager != null) {
			// The pager's own swipe is turned off so paging happens only through the fling
			// detection here, once per gesture.
			aViewPager.setSwipeEnabled (false);
			aGestureDetector = new GestureDetector (getContext (), new GestureListener (getContext ()));
			aRect = new Rect ();
		}
    }

    /**
	 * Prüft, ob Touch(-Motion)s an den GestureDetector gehen.
	 * <p>Eine ACTION_DOWN aktiviert, wenn der Punkt (<code>MotionEvent#getRawX ()</code>,
	 * <code>MotionEvent#getRawY ()</code>) in <code>aViewPager.getGlobalVisibleRect ()</code>
	 * liegt. Dieser Zustand bleibt aktiv, bis ACTION_CANCEL oder ACTION_UP eintritt.
	 * 
	 *  @see GestureDetector
	 */
	@Override
	public boolean dispatchTouchEvent (MotionEvent event) {
		if (aGestureDetector != null) {
			if (event.getActionMasked () == MotionEvent.ACTION_DOWN) {
				// When the pager has no visible area, aTracking keeps its old value for this
				// gesture.
				if (aViewPager.getGlobalVisibleRect (aRect)) {
					aTracking = aRect.contains ((int) event.getRawX (), (int) event.getRawY ());
				}
			}
			if (aTracking) {
				// The event is copied to the detector and still dispatched normally below, so
				// children keep receiving every touch.
				aGestureDetector.onTouchEvent (event);
				if (event.getActionMasked () == MotionEvent.ACTION_CANCEL || event.getActionMasked () == MotionEvent.ACTION_UP) {
					aTracking = false;
				}
			}

		}
        return super.dispatchTouchEvent (event);
    }    
    
	/**
	 * Bei hoher Geschwindigkeit nach links oder rechts wird der {@link de.evlator.ui.ViewPager} geblättert.
	 * <p>In {@link #dispatchTouchEvent (MotionEvent)} wird geprüft, welche Events hier ankommen.
	 * 
	 * @see GestureDetector.SimpleOnGestureListener#onFling (MotionEvent, MotionEvent, float, float)
	 */
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		private final float SWIPE_THRESHOLD;
	    private final float SWIPE_VELOCITY_THRESHOLD;

	    public GestureListener (Context context) {
	    	// Both the distance and velocity thresholds are 100 dp, e.g. 300 px at density 3.
	    	SWIPE_THRESHOLD = 100 * context.getResources ().getDisplayMetrics ().density;
	    	SWIPE_VELOCITY_THRESHOLD = SWIPE_THRESHOLD;
	    }
	    
		@Override
		public boolean onDown (MotionEvent event) {
			// Returning true on down is required for the detector to keep tracking and later
			// report flings.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed (MotionEvent event) {
			return false;
		}

		@Override
		public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				float diffY = e2.getY () - e1.getY ();
				float diffX = e2.getX () - e1.getX ();
				// Only mostly horizontal flings page; a right swipe (positive diffX) goes to the
				// previous page.
				if (Math.abs (diffX) > Math.abs (diffY)) {
					if (Math.abs (diffX) > SWIPE_THRESHOLD && Math.abs (velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							aViewPager.doPagingPrevious ();
						} else {
							aViewPager.doPagingNext ();
						}
					}
				}
			} catch (Exception exception) {
				Log.e (this, exception);
			}
			// Always false, so the fling is never reported as consumed; dispatch does not depend
			// on it.
			return false;
		}

	}	
	
}
