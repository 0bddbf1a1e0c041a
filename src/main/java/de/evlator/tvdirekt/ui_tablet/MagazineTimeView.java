/*
 * Draws a vertical time ruler: right-aligned clock labels with short tick marks, bold at each full
 * hour and smaller at 15, 30 and 45 minutes. It scrolls only vertically. Both constructors call
 * initialize, which sets tick sizes and fonts on the tick fields and paints that AbstractTimeView
 * provides. onDraw then makes four passes. Each pass shifts the canvas by a fraction of
 * aRowHeight, reads the visible clip, and labels only the rows in view. Times start from getDay()
 * in seconds, truncated to the hour, and are read back through the calendar from
 * BroadcastFactoryNG.getRemoteCalendar().
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import de.gong.base.R;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;

import java.util.Calendar;
import java.util.Locale;

public class MagazineTimeView extends AbstractTimeView {


    public MagazineTimeView(Context pContext, AttributeSet pAttributes, int pDefaultStyle) {
        super(pContext, pAttributes, pDefaultStyle);
        initialize();
    }

    public MagazineTimeView(Context pContext, AttributeSet pAttributes) {
        super(pContext, pAttributes);
        initialize();
    }


    private void initialize() {
        aThumbSpacing = MetricUtil.dpToPx(1, getContext());

        // Tick geometry used by onDraw's clipRect: aThumbWidth is the tick's vertical thickness,
        // and the two heights are its horizontal length for hour and quarter ticks, converted from
        // dp to pixels.
        aThumbWidth = MetricUtil.dpToPx(1, getContext());
        aThumbLargeHeight = MetricUtil.dpToPx(2, getContext());
        aThumbSmallHeight = MetricUtil.dpToPx(2, getContext());
        aThumbSpacing = MetricUtil.dpToPx(1, getContext());

        //font
        final String lFont = getResources().getString(R.string.themeFont);
        // A non-empty theme font is loaded from assets. Otherwise the system default is used, bold
        // for hour labels and normal for quarter labels.
        if (lFont != null && lFont.length() > 0) {
            aTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), lFont, Typeface.BOLD));
            aTextSmallPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), lFont, Typeface.NORMAL));
        } else {
            aTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            aTextSmallPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }


    @Override
    protected int getScrollMaxX()
    {
        // A zero maximum leaves no horizontal scroll range.
        return 0;
    }


    @Override
    protected int getScrollMaxY() {
        // The scroll range is the full day height plus both shifts minus the visible height. For
        // example, a day of 2400 px, shifts of 20 and 20, and a height of 800 give 1640.
        return getDayHeight() + aShiftTop + aShiftBottom - getHeight();
    }


    // horizontal scrolling is disabled
    @Override
    public void scrollTo(int pX, int pY) {
        super.scrollTo(0, pY);
    }


    @Override
    protected void onDraw(Canvas pCanvas) {
        // The base view draws first, so labels and ticks paint over it.
        super.onDraw(pCanvas);


        //---------------------------------------------------------
        //----- Time Left

        long lHour = getDay() * 1000L;
        // Drops the part past the whole hour in epoch milliseconds. For example, 5,400,000 (1.5 h)
        // becomes 3,600,000.
        lHour -= lHour % DateUtils.HOUR_IN_MILLIS;

        // One calendar is reused by all four passes. Only its time is reset for each label.
        Calendar lRemoteCalendar = BroadcastFactoryNG.getRemoteCalendar();

        pCanvas.save();
        // Hour marks sit half a row above each multiple of aRowHeight. The later passes shift by
        // -1/4, 0 and +1/4 row, so the quarter marks fall in even quarter-row steps.
        pCanvas.translate(0, -aRowHeight / 2f + aShiftTop);

        // Clip bounds taken after the translate are in shifted coordinates, so the loop covers
        // only the rows in view.
        pCanvas.getClipBounds(aRect);

        int lStartHour = aRect.top / aRowHeight;
        // The +2 covers rows that are partly visible at the bottom and the rounding of integer
        // division. With aRowHeight 100 and clip 250..900, indices 2 through 10 are drawn.
        for (int lHourIndex = lStartHour, lHourIndexMax = aRect.bottom / aRowHeight + 2; lHourIndex < lHourIndexMax; ++lHourIndex) {
            lRemoteCalendar.setTimeInMillis(lHour + lHourIndex * DateUtils.HOUR_IN_MILLIS);
            // Formats the hour without a leading zero and the minutes with two digits, as in 9:05.
            final String lText = String.format(Locale.GERMAN, "%d:%02d", lRemoteCalendar.get(Calendar.HOUR_OF_DAY), lRemoteCalendar.get(Calendar.MINUTE));

            aTextPaint.getTextBounds(lText, 0, lText.length(), aTextBounds);
            // X right-aligns the label left of the tick and spacing, inside the right padding.
            // Subtracting bounds.left removes the glyph's side bearing. Y centres the text bounds
            // vertically on the mark.
            pCanvas.drawText(lText, getWidth() - aTextBounds.left - aThumbLargeHeight - aThumbSpacing - aTextBounds.width() - getPaddingRight(), lHourIndex * aRowHeight - aTextBounds.height() / 2f - aTextBounds.top, aTextPaint);

            pCanvas.save();
            // The tick is centred on the mark by half its thickness. It is drawn by clipping to
            // its rectangle and filling with the label colour.
            pCanvas.translate(getWidth() - aThumbLargeHeight - getPaddingRight(), lHourIndex * aRowHeight - aThumbWidth / 2f);
            pCanvas.clipRect(0, 0, aThumbLargeHeight, aThumbWidth);
            pCanvas.drawColor(aTextPaint.getColor());
            // Restoring here drops this tick's translate and clip before the next row.
            pCanvas.restore();
        }

        // Undoes the hour-pass translate, so each pass starts from the unshifted canvas.
        pCanvas.restore();


        //---------------------------------------------------------
        //----- 15 minutes

        pCanvas.save();
        pCanvas.translate(0, -aRowHeight / 4f + aShiftTop);

        pCanvas.getClipBounds(aRect);

        aTextSmallPaint.getTextBounds("15", 0, 2, aTextBounds);
        lStartHour = aRect.top / aRowHeight;
        for (int lHourIndex = lStartHour, lHourIndexMax = aRect.bottom / aRowHeight + 2; lHourIndex < lHourIndexMax; ++lHourIndex) {
            // Same row index as the hour pass, plus 15 minutes on the clock value.
            lRemoteCalendar.setTimeInMillis(lHour + lHourIndex * DateUtils.HOUR_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS * 15L);
            final String lText = String.format(Locale.GERMAN, "%d:%02d", lRemoteCalendar.get(Calendar.HOUR_OF_DAY), lRemoteCalendar.get(Calendar.MINUTE));

            aTextSmallPaint.getTextBounds(lText, 0, lText.length(), aTextBounds);
            pCanvas.drawText(lText, getWidth() - aTextBounds.left - aThumbSmallHeight - aThumbSpacing - aTextBounds.width() - getPaddingRight(), lHourIndex * aRowHeight - aTextBounds.height() / 2f - aTextBounds.top, aTextSmallPaint);

            pCanvas.save();
            pCanvas.translate(getWidth() - aThumbSmallHeight - getPaddingRight(), lHourIndex * aRowHeight - aThumbWidth / 2f);
            pCanvas.clipRect(0, 0, aThumbSmallHeight, aThumbWidth);
            pCanvas.drawColor(aTextSmallPaint.getColor());
            pCanvas.restore();
        }

        pCanvas.restore();


        //---------------------------------------------------------
        //----- 30 minutes

        pCanvas.save();
        pCanvas.translate(0, aShiftTop);

        pCanvas.getClipBounds(aRect);

        aTextSmallPaint.getTextBounds("30", 0, 2, aTextBounds);
        lStartHour = aRect.top / aRowHeight;
        for (int lHourIndex = lStartHour, lHourIndexMax = aRect.bottom / aRowHeight + 2; lHourIndex < lHourIndexMax; ++lHourIndex) {
            // The 30-minute marks need no extra shift because they sit exactly on row multiples.
            lRemoteCalendar.setTimeInMillis(lHour + lHourIndex * DateUtils.HOUR_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS * 30L);
            final String lText = String.format(Locale.GERMAN, "%d:%02d", lRemoteCalendar.get(Calendar.HOUR_OF_DAY), lRemoteCalendar.get(Calendar.MINUTE));

            aTextSmallPaint.getTextBounds(lText, 0, lText.length(), aTextBounds);
            pCanvas.drawText(lText, getWidth() - aTextBounds.left - aThumbSmallHeight - aThumbSpacing - aTextBounds.width() - getPaddingRight(), lHourIndex * aRowHeight - aTextBounds.height() / 2f - aTextBounds.top, aTextSmallPaint);

            pCanvas.save();
            pCanvas.translate(getWidth() - aThumbSmallHeight - getPaddingRight(), lHourIndex * aRowHeight - aThumbWidth / 2f);
            pCanvas.clipRect(0, 0, aThumbSmallHeight, aThumbWidth);
            pCanvas.drawColor(aTextSmallPaint.getColor());
            pCanvas.restore();
        }

        pCanvas.restore();


        //---------------------------------------------------------
        //----- 45 minutes

        pCanvas.save();
        pCanvas.translate(0, aRowHeight / 4 + aShiftTop);

        pCanvas.getClipBounds(aRect);

        aTextSmallPaint.getTextBounds("45", 0, 2, aTextBounds);
        lStartHour = aRect.top / aRowHeight;
        for (int lHourIndex = lStartHour, lHourIndexMax = aRect.bottom / aRowHeight + 2; lHourIndex < lHourIndexMax; ++lHourIndex) {
            // Labels are 45 minutes past each hour, drawn a quarter row below the row multiple.
            lRemoteCalendar.setTimeInMillis(lHour + lHourIndex * DateUtils.HOUR_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS * 45L);
            final String lText = String.format(Locale.GERMAN, "%d:%02d", lRemoteCalendar.get(Calendar.HOUR_OF_DAY), lRemoteCalendar.get(Calendar.MINUTE));

            aTextSmallPaint.getTextBounds(lText, 0, lText.length(), aTextBounds);
            pCanvas.drawText(lText, getWidth() - aTextBounds.left - aThumbSmallHeight - aThumbSpacing - aTextBounds.width() - getPaddingRight(), lHourIndex * aRowHeight - aTextBounds.height() / 2f - aTextBounds.top, aTextSmallPaint);

            pCanvas.save();
            pCanvas.translate(getWidth() - aThumbSmallHeight - getPaddingRight(), lHourIndex * aRowHeight - aThumbWidth / 2f);
            pCanvas.clipRect(0, 0, aThumbSmallHeight, aThumbWidth);
            pCanvas.drawColor(aTextSmallPaint.getColor());
            pCanvas.restore();
        }

        // Balances the last save, so the canvas leaves onDraw in the state it entered.
        pCanvas.restore();
    }
}
