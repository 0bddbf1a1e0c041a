/*
 * Records each touch event's coordinates before normal dispatch, so code reacting to a long click
 * can ask where the finger was. The point is relative to this view.
 */
package de.evlator.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An ExpandableListView that remembers where it was last touched, so a long click can tell the
 * point it was made at.
 */
public class ExpandableListView extends android.widget.ExpandableListView {

	private final PointF lastTouch = new PointF();

	public ExpandableListView(final Context context) {
		this(context, null);
	}

	public ExpandableListView(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.expandableListViewStyle);
	}

	public ExpandableListView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		// Recorded for every event, including move and up, so the stored point is the latest one
		// dispatched, not only the down.
		lastTouch.set(event.getX(), event.getY());
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Copies the point of the last touch, in this view's coordinates, into the given point.
	 */
	public void getLastTouchLocation(final PointF point) {
		point.set(lastTouch);
	}

}
