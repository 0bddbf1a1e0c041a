/*
 * Draws four corner brackets, each shaped like an L, just inside the padding, like a viewfinder
 * frame. Every bracket has two arms aDash long and aStrokeWidth thick. Each arm is painted by
 * clipping the canvas to its rectangle and filling it with aColor.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ScanOverlayView extends View {

	private Rect aRect = new Rect ();
	private int aColor;
	private int aStrokeWidth;
	private int aDash;

    public ScanOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public ScanOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public ScanOverlayView(Context context) {
        this(context, null);
    }

    public ScanOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		aColor = Color.WHITE;
		// Density scaling converts dp to pixels, and the cast truncates. At density 2.0 the stroke
		// is 6 px and the dash is 106 px.
		aStrokeWidth = (int) (3 * getResources ().getDisplayMetrics ().density);
		aDash = (int) (53 * getResources ().getDisplayMetrics ().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
    }

	@Override
	protected void onDraw (Canvas canvas) {
		// A zero size, which can occur before layout, draws nothing.
		if (getWidth () <= 0 || getHeight () <= 0) return;

		int left = getPaddingLeft ();
		int right = getPaddingRight ();
		int top = getPaddingTop ();
		int bottom = getPaddingBottom ();
		int width = getWidth ();
		int height = getHeight ();

		aRect.set (left, top, left + aDash, top + aStrokeWidth);
		canvas.save ();
		// Clipping and then calling drawColor fills exactly aRect. Without the restore, each clip
		// would narrow the next arm's clip to nothing.
		canvas.clipRect (aRect);
		canvas.drawColor (aColor);
		canvas.restore ();

		// The vertical arm starts one stroke lower so the corner square is painted only once.
		aRect.set (left, top + aStrokeWidth, left + aStrokeWidth, top + aDash);
		canvas.save ();
		canvas.clipRect (aRect);
		canvas.drawColor (aColor);
		canvas.restore ();

		aRect.set (width - right - aDash, top, width - right, top + aStrokeWidth);
		canvas.save ();
		canvas.clipRect (aRect);
		canvas.drawColor (aColor);
		canvas.restore ();

		// This is the top-right vertical arm, aligned to the right padding edge.
		aRect.set (width - right - aStrokeWidth, top + aStrokeWidth, width - right, top + aDash);
		canvas.save ();
		canvas.clipRect (aRect);
		canvas.drawColor (aColor);
		canvas.restore ();


		// In the bottom corners the vertical arm has full length, so the horizontal arm starts or
		// ends one stroke inward.
		aRect.set (left, height - bottom - aDash, left + aStrokeWidth, height - bottom);
		canvas.save ();
		canvas.clipRect (aRect);
		canvas.drawColor (aColor);
		canvas.restore ();

		aRect.set (left + aStrokeWidth, height - bottom - aStrokeWidth, left + aDash, height - bottom);
		canvas.save ();
		canvas.clipRect (aRect);
		canvas.drawColor (aColor);
		canvas.restore ();


		aRect.set (width - right - aStrokeWidth, height - bottom - aDash, width - right, height - bottom);
		canvas.save ();
		canvas.clipRect (aRect);
		canvas.drawColor (aColor);
		canvas.restore ();

		// The bottom-right horizontal arm stops one stroke short of the right edge, where the
		// vertical arm already covers the corner.
		aRect.set (width - right - aDash, height - bottom - aStrokeWidth, width - right - aStrokeWidth, height - bottom);
		canvas.save ();
		canvas.clipRect (aRect);
		canvas.drawColor (aColor);
		canvas.restore ();

	}
}
