/*
 * Draws the horizontal time ruler. In every visible column it places an "H:MM" label with a tall
 * tick and "15", "30" and "45" labels with shorter ticks. Hour ticks are one aColumnWidth apart,
 * at minus half a column, and the quarter ticks sit at minus a quarter, zero and plus a quarter
 * column from each column index. Hour labels come from the remote calendar, counted from the
 * current day truncated to a full hour. Each of the four passes translates the canvas by its own
 * offset, reads the clip in that space and loops over the columns it covers. Only horizontal
 * scrolling is possible.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;

import de.gong.base.R;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;

import java.util.Calendar;
import java.util.Locale;

public class OverviewTimeView extends AbstractTimeView {

	public OverviewTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public OverviewTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		// Tick width, tick heights and the gap between a tick and its label are given in dp and
		// converted to pixels.
		this.aThumbWidth = MetricUtil.dpToPx(2, getContext());
		this.aThumbLargeHeight = MetricUtil.dpToPx(6, getContext());
		this.aThumbSmallHeight = MetricUtil.dpToPx(5, getContext());
		this.aThumbSpacing = MetricUtil.dpToPx(3, getContext());
		String font = getResources().getString(R.string.themeFont);
		// A non-empty theme font is loaded from the assets in bold for hours and normal for
		// quarters. Otherwise the default typefaces are used.
		if ((font != null) && (font.length() > 0)) {
			this.aTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), font, Typeface.BOLD));
			this.aTextSmallPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), font, Typeface.NORMAL));
		} else {
			this.aTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			this.aTextSmallPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
	}

	@Override
	protected int getScrollMaxX() {
		// The content width is the day width plus both shifts.
		return getDayWidth() + aShiftLeft + aShiftRight - getWidth();
	}

	@Override
	protected int getScrollMaxY() {
		return 0;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// getDay() is in seconds. The value is converted to milliseconds and truncated to the full
		// hour. Example: 5400 s becomes 5,400,000 ms, which truncates to 3,600,000.
		long day = getDay() * 1000l;
		long daySimplified = day - day % 3600000L;
		Calendar calendar = BroadcastFactoryNG.getRemoteCalendar();
		canvas.save();
		canvas.translate(-aColumnWidth / 2f + aShiftLeft, 0);
		canvas.getClipBounds(aRect);
		// The column range comes from the clip, and +2 covers the partly visible column and the
		// translation. Example: clip 250 to 900 with a column width of 200 gives i from 1 to 5.
		for (int i = aRect.left / aColumnWidth, iEnd = aRect.right / aColumnWidth + 2; i < iEnd; i++) {
			calendar.setTimeInMillis(daySimplified + i * 3600000L);
			String text = String.format(Locale.GERMAN, "%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			aTextPaint.getTextBounds(text, 0, text.length(), aTextBounds);
			// x centres the text on the tick. y puts the text's bottom edge aThumbSpacing above
			// the top of the tick, which stands on the bottom padding.
			canvas.drawText(text, i * aColumnWidth - aTextBounds.width() / 2f - aTextBounds.left, getHeight() - aTextBounds.top - aThumbLargeHeight - aThumbSpacing - aTextBounds.height()
					- getPaddingBottom(), aTextPaint);
			canvas.save();
			// Each tick is drawn by clipping to a rectangle the size of the tick and filling it
			// with the label paint's colour.
			canvas.translate(i * aColumnWidth - aThumbWidth / 2f, getHeight() - aThumbLargeHeight - getPaddingBottom());
			canvas.clipRect(0, 0, aThumbWidth, aThumbLargeHeight);
			canvas.drawColor(aTextPaint.getColor());
			canvas.restore();
		}
		canvas.restore();
		// draw :15
		canvas.save();
		// Quarter-hour ticks use the small paint and the shorter tick height, offset a quarter
		// column to the left of each column index.
		canvas.translate(-aColumnWidth / 4f + aShiftLeft, 0);
		canvas.getClipBounds(aRect);
		aTextSmallPaint.getTextBounds("15", 0, 2, aTextBounds);
		for (int i = aRect.left / aColumnWidth, iEnd = aRect.right / aColumnWidth + 2; i < iEnd; i++) {
			calendar.setTimeInMillis(daySimplified + i * 3600000L + 900000);
			String text = "15";
			aTextSmallPaint.getTextBounds(text, 0, text.length(), aTextBounds);
			canvas.drawText(text, i * aColumnWidth - aTextBounds.width() / 2f - aTextBounds.left, getHeight() - aTextBounds.top - aThumbSmallHeight - aThumbSpacing - aTextBounds.height()
					- getPaddingBottom(), aTextSmallPaint);
			canvas.save();
			canvas.translate(i * aColumnWidth - aThumbWidth / 2f, getHeight() - aThumbSmallHeight - getPaddingBottom());
			canvas.clipRect(0, 0, aThumbWidth, aThumbSmallHeight);
			canvas.drawColor(aTextSmallPaint.getColor());
			canvas.restore();
		}
		canvas.restore();
		// draw :30
		canvas.save();
		// The half-hour pass is not offset, so its ticks sit exactly on each column index.
		canvas.translate(aShiftLeft, 0);
		canvas.getClipBounds(aRect);
		aTextSmallPaint.getTextBounds("30", 0, 2, aTextBounds);
		for (int i = aRect.left / aColumnWidth, iEnd = aRect.right / aColumnWidth + 2; i < iEnd; i++) {
			calendar.setTimeInMillis(daySimplified + i * 3600000L + 1800000);
			String text = "30";
			aTextSmallPaint.getTextBounds(text, 0, text.length(), aTextBounds);
			canvas.drawText(text, i * aColumnWidth - aTextBounds.width() / 2f - aTextBounds.left, getHeight() - aTextBounds.top - aThumbSmallHeight - aThumbSpacing - aTextBounds.height()
					- getPaddingBottom(), aTextSmallPaint);
			canvas.save();
			canvas.translate(i * aColumnWidth - aThumbWidth / 2f, getHeight() - aThumbSmallHeight - getPaddingBottom());
			canvas.clipRect(0, 0, aThumbWidth, aThumbSmallHeight);
			canvas.drawColor(aTextSmallPaint.getColor());
			canvas.restore();
		}
		canvas.restore();
		// draw :45
		canvas.save();
		// The quarter-to pass sits a quarter column to the right of each column index.
		canvas.translate(aColumnWidth / 4 + aShiftLeft, 0);
		canvas.getClipBounds(aRect);
		aTextSmallPaint.getTextBounds("45", 0, 2, aTextBounds);
		for (int i = aRect.left / aColumnWidth, iEnd = aRect.right / aColumnWidth + 2; i < iEnd; i++) {
			calendar.setTimeInMillis(daySimplified + i * 3600000L + 2700000);
			String text = "45";
			aTextSmallPaint.getTextBounds(text, 0, text.length(), aTextBounds);
			canvas.drawText(text, i * aColumnWidth - aTextBounds.width() / 2f - aTextBounds.left, getHeight() - aTextBounds.top - aThumbSmallHeight - aThumbSpacing - aTextBounds.height()
					- getPaddingBottom(), aTextSmallPaint);
			canvas.save();
			canvas.translate(i * aColumnWidth - aThumbWidth / 2f, getHeight() - aThumbSmallHeight - getPaddingBottom());
			canvas.clipRect(0, 0, aThumbWidth, aThumbSmallHeight);
			canvas.drawColor(aTextSmallPaint.getColor());
			canvas.restore();
		}
		canvas.restore();
	}
}
