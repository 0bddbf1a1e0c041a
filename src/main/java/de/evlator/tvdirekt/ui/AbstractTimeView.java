/*
 * Base for timeline views: holds the current page data and a time hint, converts minute durations
 * into pixels on a grid of hour-wide columns or hour-high rows, and reads its sizes, fonts and
 * thumb settings from XML. The number of hours in the day comes from the data's date, or from the
 * current time when there is no data, and is cached until setData replaces the data. setData
 * requests a new layout, while setTimeHint only redraws.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.gong.base.R;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;

/** Container for timeline. */
public class AbstractTimeView extends ScrollBuddyLayout {
	/** Data of current page. */
	protected BroadcastDataNG aData;
	/** Time hint. */
	protected Time aTimeHint;
	protected Rect aTextBounds = new Rect();
	protected Rect aRect = new android.graphics.Rect();
	/** Cached amount of hours per day. */
	private int aHoursOfDay = -1;

	/** Thumb (like divider, but as column) display width. */
	protected float aThumbWidth = MetricUtil.dpToPx(2.f, getContext());
	/** Thumb (like divider, but as column) display height. */
	protected float aThumbLargeHeight = MetricUtil.dpToPx(6.f, getContext());
	/** Thumb (like divider, but as column) display height. */
	protected float aThumbSmallHeight = aThumbLargeHeight / 2.f;
	/** Thumb spacing. */
	protected float aThumbSpacing = MetricUtil.dpToPx(2.f, getContext());

	/** Pixel column width. */
	protected int aColumnWidth = MetricUtil.dpToPx(100, getContext());
	/** Pixel row height. */
	protected int aRowHeight = aColumnWidth;
	/** Text paint for info texts. */
	protected TextPaint aTextPaint;
	private Paint aPaintOverlay;
	/** Small text paint for info texts. */
	protected TextPaint aTextSmallPaint;
	/**
	 * Extra offsets read from the shiftLeft/Top/Right/Bottom XML attributes; they stay 0 when no
	 * attributes are given.
	 */
	protected int aShiftLeft;
	protected int aShiftTop;
	protected int aShiftRight;
	protected int aShiftBottom;

	public AbstractTimeView(final Context aContext) {
		this(aContext, null);
	}

	public AbstractTimeView(final Context aContext, final AttributeSet aAttrs) {
		this(aContext, aAttrs, android.R.attr.scrollViewStyle);
	}

	/**
	 * Builds the large text paint (16 dp, white) first so XML values can override it; the small
	 * paint is derived from it only at the end.
	 */
	public AbstractTimeView(final Context aContext, final AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
		aTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaint.setTextSize(MetricUtil.dpToPx(16.f, getContext()));
		aTextPaint.setColor(0xFFFFFFFF);

		isInEditMode();

		aPaintOverlay = new Paint();
		aPaintOverlay.setColor(getResources().getColor(R.color.red));

		if (aAttrs != null) {
			final AttributeSetHelper aAttributes = new AttributeSetHelper();
			aAttributes.add(android.R.attr.columnWidth);
			aAttributes.add(android.R.attr.rowHeight);
			aAttributes.add(android.R.attr.textSize);
			aAttributes.add(android.R.attr.textStyle);
			aAttributes.add(android.R.attr.textColor);
			aAttributes.add(android.R.attr.dividerHeight);
			aAttributes.add(android.R.attr.thickness);
			aAttributes.add(android.R.attr.spacing);
			aAttributes.add(R.attr.customFont);
			aAttributes.add(R.attr.shiftLeft);
			aAttributes.add(R.attr.shiftTop);
			aAttributes.add(R.attr.shiftRight);
			aAttributes.add(R.attr.shiftBottom);
			final TypedArray aStyledAttributes = aAttributes.obtainStyledAttributes(getContext(), aAttrs);
			// The text style is only used to pick a custom asset font; without customFont it has
			// no effect.
			final int aTextStyle = aStyledAttributes.getInt(aAttributes.indexOf(android.R.attr.textStyle), Typeface.NORMAL);
			final String aTypefaceName = aStyledAttributes.getString(aAttributes.indexOf(R.attr.customFont));
			// An empty font name, or a lookup that returns null, keeps the paint's default
			// typeface.
			if (aTypefaceName != null && aTypefaceName.length() > 0) {
				final Typeface aTypeface = TypefaceCache.getAssetTypeface(getContext(), aTypefaceName, aTextStyle);
				if (aTypeface != null) aTextPaint.setTypeface(aTypeface);
			}
			aColumnWidth = aStyledAttributes.getDimensionPixelSize(aAttributes.indexOf(android.R.attr.columnWidth), aColumnWidth);
			aRowHeight = aStyledAttributes.getDimensionPixelSize(aAttributes.indexOf(android.R.attr.rowHeight), aRowHeight);
			aTextPaint.setTextSize(aStyledAttributes.getDimension(aAttributes.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
			aTextPaint.setColor(aStyledAttributes.getColor(aAttributes.indexOf(android.R.attr.textColor), aTextPaint.getColor()));
			aThumbLargeHeight = aStyledAttributes.getDimension(aAttributes.indexOf(android.R.attr.dividerHeight), aThumbLargeHeight);
			// The small thumb height always stays half of the large one, so it is recomputed after
			// the XML override.
			aThumbSmallHeight = aThumbLargeHeight / 2.f;
			aThumbWidth = aStyledAttributes.getDimension(aAttributes.indexOf(android.R.attr.thickness), aThumbWidth);
			aThumbSpacing = aStyledAttributes.getDimension(aAttributes.indexOf(android.R.attr.spacing), aThumbSpacing);
			aShiftLeft = aStyledAttributes.getDimensionPixelSize(aAttributes.indexOf(R.attr.shiftLeft), 0);
			aShiftTop = aStyledAttributes.getDimensionPixelSize(aAttributes.indexOf(R.attr.shiftTop), 0);
			aShiftRight = aStyledAttributes.getDimensionPixelSize(aAttributes.indexOf(R.attr.shiftRight), 0);
			aShiftBottom = aStyledAttributes.getDimensionPixelSize(aAttributes.indexOf(R.attr.shiftBottom), 0);
			aStyledAttributes.recycle();
		}

		// Copying after XML parsing gives the small paint the same typeface and color; with the 16
		// dp default it ends up at 12 dp.
		aTextSmallPaint = new TextPaint(aTextPaint);
		aTextSmallPaint.setTextSize(aTextSmallPaint.getTextSize() * 0.75f);
	}

	/** Returns complete width of one day. */
	protected int getDayWidth() {
		// Scales with the hour count, for example 24 hours at a 100 px column width give 2400 px.
		return getHoursOfDay() * aColumnWidth;
	}

	/** Returns complete height of one day. */
	protected int getDayHeight() {
		return getHoursOfDay() * aRowHeight;
	}

	protected int _duration_width(final int aDuration) {
		// Whole hours map exactly and the remaining minutes are scaled and truncated; 90 minutes
		// at 100 px per hour give 100 + 50 = 150 px.
		return aDuration / 60 * aColumnWidth + (int) ((aDuration % 60) / 60.f * aColumnWidth);
	}

	protected int _duration_height(final int aDuration) {
		return aDuration / 60 * aRowHeight + (int) ((aDuration % 60) / 60.f * aRowHeight);
	}

	/** Returns day of current data. */
	protected int getDay() {
		// Without data this falls back to the current time in seconds, aligned through
		// alignLocalDay; getDate below uses the same fallback.
		return (aData != null) ? aData.day : BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000));
	}

	/** Returns date of current data. */
	protected int getDate() {
		return (aData != null) ? aData.date : BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000));
	}

	/** Returns amount of hours of the day of current data. */
	protected int getHoursOfDay() {
		// -1 marks the cache as empty. A value computed without data is kept until setData
		// installs a different object.
		if (aHoursOfDay == -1) {
			if (aData != null) {
				aHoursOfDay = BroadcastFactoryNG.getRemoteHoursOfDay(aData.date);
			} else {
				aHoursOfDay = BroadcastFactoryNG.getLocalHoursOfDay((int) (System.currentTimeMillis() / 1000));
			}
		}

		return aHoursOfDay;
	}

	/** Sets new data. */
	public void setData(final BroadcastDataNG aData) {
		// Clearing the cached hour count makes the next getHoursOfDay call read it from the new
		// data's date.
		if (this.aData != aData) {
			this.aData = aData;
			aHoursOfDay = -1;

			requestLayout();
		}
	}

	public void setTimeHint(final Time aTime) {
		// Compares by reference, so an equal but distinct Time object still causes a redraw.
		if (aTimeHint != aTime) {
			aTimeHint = aTime;

			invalidate();
		}
	}
}
