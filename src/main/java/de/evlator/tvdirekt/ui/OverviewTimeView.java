/*
 * Draws a horizontal time ruler for one day, with a bold hour label and a large tick at each hour
 * and small "15", "30" and "45" labels with small ticks at each quarter hour. The constructor sets
 * dp-based tick sizes and point-based fonts. Scrolling is limited to the x axis. onDraw runs four
 * passes, one per quarter offset, and each pass draws only the columns inside the current clip
 * bounds.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;

import java.util.Calendar;
import java.util.Locale;

public class OverviewTimeView extends AbstractTimeView {

	private int aThumbSmallSpacing;

	public OverviewTimeView (Context context) {
		this (context, null);
	}
	
	public OverviewTimeView (Context context, AttributeSet attrs) {
		this (context, attrs, android.R.attr.scrollViewStyle);
	}
	
	public OverviewTimeView (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		aThumbWidth = MetricUtil.dpToPx (2, getContext ());
		aThumbLargeHeight = MetricUtil.dpToPx (6, getContext ());
		aThumbSmallHeight = MetricUtil.dpToPx (3, getContext ());
		aThumbSpacing = MetricUtil.dpToPx (2, getContext ());
		aThumbSmallSpacing = MetricUtil.dpToPx (4, getContext ());
		aTextPaint.setTypeface (TypefaceCache.getAssetTypeface (getContext (), "OpenSans-Bold", Typeface.BOLD));
		aTextPaint.setTextSize (MetricUtil.ptToPx (6.0f, context));
		aTextSmallPaint.setTypeface (TypefaceCache.getAssetTypeface (getContext (), "OpenSans-SemiBold", Typeface.BOLD));
		aTextSmallPaint.setTextSize (MetricUtil.ptToPx (5.2f, context));
	}

	@Override
	protected int getScrollMaxX () {
		// The farthest horizontal scroll is the full day width plus both margins, minus the
		// visible width. For example, a day width of 2400, shifts of 20 and 20, and a width of
		// 1000 give 1440.
		return getDayWidth () + aShiftLeft + aShiftRight - getWidth ();
	}

	@Override
	protected int getScrollMaxY () {
		// Vertical scrolling is off, so the view never scrolls on the y axis.
		return 0;
	}

	@Override
	public void scrollTo (int x, int y) {
		// Any y value is dropped here, so callers cannot move the ruler vertically.
		super.scrollTo (x, 0);
	}

	@Override
	protected void onDraw (Canvas canvas) {

		super.onDraw (canvas);
		
		// The day value is multiplied by 1000 to match the millisecond constants used below. The
		// long literal keeps the product from overflowing an int.
		long day = getDay () * 1000l;
		// Rounds down to the full hour so that column 0 starts on an hour. For example, 10:25
		// becomes 10:00.
		day = day - day % DateUtils.HOUR_IN_MILLIS;
		
		Calendar remoteCalendar = BroadcastFactoryNG.getRemoteCalendar ();

		int startIndex;
		int endIndex;
		String label;
		
		canvas.save ();
		// The four passes place ticks a quarter column apart, all shifted by aShiftLeft: the hour
		// at minus half a column, :15 at minus a quarter, :30 at zero and :45 at plus a quarter.
		canvas.translate (- aColumnWidth / 2.0f + aShiftLeft, 0);
		// Clip bounds read after the translate are in the shifted coordinates. Dividing them by
		// the column width gives the visible column range. The extra 2 covers a partial column on
		// the right and labels that reach past their tick.
		canvas.getClipBounds (aRect);
		startIndex = aRect.left / aColumnWidth;
		endIndex = aRect.right / aColumnWidth + 2;

		for (int i = startIndex; i < endIndex; i++)	{
			// The hour label comes from the remote calendar, so its hour and minute follow that
			// calendar's time zone rather than the raw offset.
			remoteCalendar.setTimeInMillis (i * DateUtils.HOUR_IN_MILLIS + day);
			// draw hour
			label = String.format (Locale.GERMAN, "%d:%02d", remoteCalendar.get (Calendar.HOUR_OF_DAY), remoteCalendar.get (Calendar.MINUTE));
			aTextPaint.getTextBounds (label, 0, label.length (), aTextBounds);
			// The label is centred on the tick by subtracting half its width and its left bearing.
			// Subtracting bounds.top, which is negative, puts the bottom of the text aThumbSpacing
			// above the top of the large tick.
			canvas.drawText (label, i * aColumnWidth - aTextBounds.width () / 2.0f - aTextBounds.left, getHeight () - aThumbLargeHeight - aThumbSpacing - aTextBounds.height () - getPaddingBottom () - aTextBounds.top, aTextPaint);
			// draw large thumbnail
			canvas.save ();
			// Each tick is a rectangle aThumbWidth wide, centred on x and resting on the bottom
			// padding edge. It is filled by clipping and calling drawColor in the label colour.
			canvas.translate (i * aColumnWidth - aThumbWidth / 2.0f, getHeight () - aThumbLargeHeight - getPaddingBottom ());
			canvas.clipRect (0, 0, aThumbWidth, aThumbLargeHeight);
			canvas.drawColor (aTextPaint.getColor ());
			canvas.restore ();
		}		
		
		canvas.restore ();
		
		canvas.save ();
		canvas.translate (- aColumnWidth / 4.0f + aShiftLeft, 0);
		canvas.getClipBounds (aRect);
		startIndex = aRect.left / aColumnWidth;
		endIndex = aRect.right / aColumnWidth + 2;	
		aTextSmallPaint.getTextBounds ("15", 0, 2, aTextBounds);

		for (int i = startIndex; i < endIndex; i++)	{
			// Each quarter pass uses the same hourly index as the hour pass, and only the canvas
			// offset moves its ticks.
			remoteCalendar.setTimeInMillis (i * DateUtils.HOUR_IN_MILLIS + day + DateUtils.MINUTE_IN_MILLIS * 15);
			// draw 15 minutes
			label = "15";
			aTextSmallPaint.getTextBounds (label, 0, label.length (), aTextBounds);
			// The small-label baseline uses the same formula as the hour label, with the small
			// tick height and aThumbSmallSpacing.
			canvas.drawText (label, i * aColumnWidth - aTextBounds.width () / 2.0f - aTextBounds.left, getHeight () - aThumbSmallHeight - aThumbSmallSpacing - aTextBounds.height () - getPaddingBottom () - aTextBounds.top, aTextSmallPaint);
			// draw small thumbnail
			canvas.save ();
			canvas.translate (i * aColumnWidth - aThumbWidth / 2.0f, getHeight () - aThumbSmallHeight - getPaddingBottom ());
			canvas.clipRect (0, 0, aThumbWidth, aThumbSmallHeight);
			canvas.drawColor (aTextSmallPaint.getColor ());
			canvas.restore ();
		}		
		
		canvas.restore ();

		canvas.save ();
		canvas.translate (aShiftLeft, 0);
		canvas.getClipBounds (aRect);
		startIndex = aRect.left / aColumnWidth;
		endIndex = aRect.right / aColumnWidth + 2;		
		aTextSmallPaint.getTextBounds ("30", 0, 2, aTextBounds);

		for (int i = startIndex; i < endIndex; i++)	{
			remoteCalendar.setTimeInMillis (i * DateUtils.HOUR_IN_MILLIS + day + DateUtils.MINUTE_IN_MILLIS * 30);
			// draw 30 minutes
			label = "30";
			aTextSmallPaint.getTextBounds (label, 0, label.length (), aTextBounds);
			canvas.drawText (label, i * aColumnWidth - aTextBounds.width () / 2.0f - aTextBounds.left, getHeight () - aThumbSmallHeight - aThumbSmallSpacing - aTextBounds.height () - getPaddingBottom () - aTextBounds.top, aTextSmallPaint);
			// draw small thumbnail
			canvas.save ();
			canvas.translate (i * aColumnWidth - aThumbWidth / 2.0f, getHeight () - aThumbSmallHeight - getPaddingBottom ());
			canvas.clipRect (0, 0, aThumbWidth, aThumbSmallHeight);
			canvas.drawColor (aTextSmallPaint.getColor ());
			canvas.restore ();
		}		
		
		
		canvas.restore ();
		
		
		canvas.save ();
		// With integer division the :45 offset is truncated, so it can sit up to a pixel away from
		// an exact quarter.
		canvas.translate (aColumnWidth / 4 + aShiftLeft, 0);
		canvas.getClipBounds (aRect);
		startIndex = aRect.left / aColumnWidth;
		endIndex = aRect.right / aColumnWidth + 2;	
		aTextSmallPaint.getTextBounds ("45", 0, 2, aTextBounds);

		for (int i = startIndex; i < endIndex; i++)	{
			remoteCalendar.setTimeInMillis (i * DateUtils.HOUR_IN_MILLIS + day + DateUtils.MINUTE_IN_MILLIS * 45);
			// draw 45 minutes
			label = "45";
			aTextSmallPaint.getTextBounds (label, 0, label.length (), aTextBounds);
			canvas.drawText (label, i * aColumnWidth - aTextBounds.width () / 2.0f - aTextBounds.left, getHeight () - aThumbSmallHeight - aThumbSmallSpacing - aTextBounds.height () - getPaddingBottom () - aTextBounds.top, aTextSmallPaint);
			// draw small thumbnail
			canvas.save ();
			canvas.translate (i * aColumnWidth - aThumbWidth / 2.0f, getHeight () - aThumbSmallHeight - getPaddingBottom ());
			canvas.clipRect (0, 0, aThumbWidth, aThumbSmallHeight);
			canvas.drawColor (aTextSmallPaint.getColor ());
			canvas.restore ();
		}		
		
		
		// Each pass restores the canvas so the next pass translates from the unshifted origin.
		canvas.restore ();

	}

}
