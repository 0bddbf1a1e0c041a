/*
 * Draws channel logos in a scrolling layout and caches them by channel id for subclasses that lay
 * out broadcast rows. initialize sets sizes, text paint and divider from dp defaults, then
 * replaces them with any XML attributes. getChannelDrawable returns a cached logo or starts one
 * asynchronous Picasso load through a per-channel target. When a bitmap arrives, the target stores
 * it in aDrawables, asks the subclass for its bounds through updateBounds and triggers a redraw.
 * setData zeroes the cached logos' bounds so they are measured again, and detaching drops the
 * whole cache.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.gong.base.R;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;

import java.util.LinkedHashMap;

public abstract class AbstractChannelView extends ScrollBuddyLayout
{
	protected BroadcastDataNG aData;
	protected Rect aRect = new Rect();

	protected int aColumnWidth;
	protected int aRowHeight;
	protected int aMargin;
	protected TextPaint aTextPaint;
	protected Layout aTextLayout;

	protected Drawable aDivider;
	protected int aDividerWidth;
	protected int aDividerHeight;
	protected int aDividerHorizontalCorrection;
	protected int aDividerVerticalCorrection;
	protected int aShiftLeft, aShiftTop, aShiftRight, aShiftBottom;

	protected SparseArray<Drawable> aDrawables = new SparseArray<>();

	/**
	 * Holds pending or failed loads keyed by channel id; an entry is removed once its bitmap
	 * arrives, and a failed entry stays so the channel is not requested again.
	 */
	private final LinkedHashMap<Integer, ChannelImageTarget> channelImageTargets = new LinkedHashMap<>();

	private boolean aInitialized;

	/**
	 * Stays null until setBroadcastRowBottomPosition is called.
	 */
	protected int aBroadcastBottomPositions[] = null;

	public AbstractChannelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initialize(attrs);
	}

	public AbstractChannelView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		initialize(attrs);
	}

	private void initialize(AttributeSet attrs)
	{
		if (aInitialized)
			return;

		aInitialized = true;


		// Defaults are converted from dp to pixels, and row height equals column width unless a
		// rowHeight attribute is set; at density 2, 178 dp gives 356 px for both.
		aMargin = MetricUtil.dpToPx(5, getContext());
		aColumnWidth = MetricUtil.dpToPx(178, getContext());
		aRowHeight = aColumnWidth;

		// An empty theme font falls back to the bold system typeface.
		final String font = getResources().getString(R.string.themeFont);
		aTextPaint = new TextPaint();
		if (font != null && font.length() > 0)
		{
			final Typeface tf = TypefaceCache.getAssetTypeface(getContext(), font, Typeface.BOLD);
			aTextPaint.setTypeface(tf);
		}
		else
		{
			aTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
		aTextPaint.setTextSize(MetricUtil.dpToPx(10.0f, getContext()));
		aTextPaint.setTextAlign(Paint.Align.CENTER);
		aTextPaint.setAntiAlias(true);
		aTextPaint.setColor(0xff000000);

		// Without XML attributes there is no divider, all shifts stay 0 and setWillNotDraw(false)
		// below is skipped.
		if (attrs == null)
			return;


		final AttributeSetHelper ash = new AttributeSetHelper(
				android.R.attr.columnWidth,
				android.R.attr.rowHeight,
				android.R.attr.textSize,
				android.R.attr.textStyle,
				android.R.attr.textColor,
				android.R.attr.divider,
				R.attr.shiftLeft,
				R.attr.shiftTop,
				R.attr.shiftRight,
				R.attr.shiftBottom
		);
		final TypedArray a = ash.obtainStyledAttributes(getContext(), attrs);

		// Each attribute falls back to the value computed above when it is absent.
		aColumnWidth = Math.round(a.getDimension(ash.indexOf(android.R.attr.columnWidth), aColumnWidth));
		aRowHeight = Math.round(a.getDimension(ash.indexOf(android.R.attr.rowHeight), aRowHeight));
		aTextPaint.setTextSize(a.getDimension(ash.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
		// A textStyle attribute replaces the theme font with a system typeface of that style.
		if (a.hasValue(ash.indexOf(android.R.attr.textStyle)))
			aTextPaint.setTypeface(Typeface.defaultFromStyle(a.getInt(ash.indexOf(android.R.attr.textStyle), Typeface.NORMAL)));
		aTextPaint.setColor(a.getColor(ash.indexOf(android.R.attr.textColor), aTextPaint.getColor()));
		aDivider = a.getDrawable(ash.indexOf(android.R.attr.divider));
		aShiftLeft = a.getDimensionPixelSize(ash.indexOf(R.attr.shiftLeft), 0);
		aShiftTop = a.getDimensionPixelSize(ash.indexOf(R.attr.shiftTop), 0);
		aShiftRight = a.getDimensionPixelSize(ash.indexOf(R.attr.shiftRight), 0);
		aShiftBottom = a.getDimensionPixelSize(ash.indexOf(R.attr.shiftBottom), 0);

		a.recycle();

		if (aDivider != null)
		{
			final Rect r = new Rect();
			aDivider.getPadding(r);
			// The corrections are the negated padding, so a divider with 3 px left padding gets a
			// horizontal correction of -3.
			aDividerHorizontalCorrection = -r.left;
			aDividerVerticalCorrection = -r.top;
			aDividerWidth = aDivider.getIntrinsicWidth();
			aDividerHeight = aDivider.getIntrinsicHeight();
		}

		// ViewGroups skip onDraw by default; clearing this flag lets subclasses draw.
		setWillNotDraw(false);
	}

	/**
	 * Assigns bounds to the given drawable.
	 */
	protected abstract void updateBounds(Drawable drawable);

	@Override
	protected void onDetachedFromWindow()
	{
		// release all attached drawables
		final int c = aDrawables.size();
		// Removing the callbacks unhooks the logos from this view, and clearing the cache means
		// they are loaded again after reattaching.
		for (int i = 0; i < c; i++)
		{
			final Drawable d = aDrawables.valueAt(i);
			if (d != null)
				d.setCallback(null);
		}
		aDrawables.clear();

		super.onDetachedFromWindow();
	}

	@Override
	protected boolean verifyDrawable(final Drawable who)
	{
		// Lets cached logos schedule invalidations on this view.
		return super.verifyDrawable(who) || aDrawables.indexOfValue(who) >= 0;
	}

	protected int getItemCount() {
		return (aData != null) ? aData.rows.length : 0;
	}

	protected Drawable getChannelDrawable(final Channel channel)
	{
		Drawable result = null;
		if (channel != null)
		{
			int index = aDrawables.indexOfKey(channel.getId());
			if (index >= 0)
				result = aDrawables.valueAt(index);

			if (index < 0)
			{
				// need to load channel image
				final ChannelImageTarget target = channelImageTargets.get(channel.getId());
				if (target != null) {
					if (!target.loadingFailed && !target.loadingTriggered) {
						target.trigger();
					}
				} else {
					channelImageTargets.put(channel.getId(), new ChannelImageTarget(channel.getId()));
					channelImageTargets.get(channel.getId()).trigger();
				}
			}

			// prepare drawable if it had no bounds/size assigned
			if (result != null && result.getBounds().isEmpty() && result.getIntrinsicWidth() != -1 && result.getIntrinsicHeight() != -1)
			{
				updateBounds(result);
			}
		}
		return result;
	}

	private class ChannelImageTarget implements Target {
		private final int channelId;
		private boolean loadingFailed = false;
		private boolean loadingTriggered = false;

		ChannelImageTarget(final int channelId) {
			this.channelId = channelId;
		}

		void trigger() {
			// A channel id of 0 counts as a failure, so no load is made for it.
			if (loadingTriggered || loadingFailed || (channelId == 0)) {
				loadingFailed = true;
				return;
			}

			final Channel channel = AbstractSession.getChannelById(channelId);
			// The channel's image name at index 0 is used as the URL; an unknown channel or empty
			// name marks the target failed for good.
			final String imageUrl = (channel != null) ? channel.getImageFileName(0) : null;
			if (TextUtils.isEmpty(imageUrl)) {
				loadingFailed = true;
				return;
			}

			Picasso.get().load(imageUrl).noFade().into(this);
			loadingTriggered = true;
		}

		boolean equals(final int channelId) {
			return this.channelId == channelId;
		}

		@Override
		public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
			// Once the drawable is cached, the target is no longer needed, so it is removed from
			// the pending map.
			aDrawables.put(channelId, new BitmapDrawable(getResources(), bitmap));
			updateBounds(aDrawables.get(channelId));
			channelImageTargets.remove(channelId);
			// Picasso may call back off the main thread, where only postInvalidate may be used.
			if (Thread.currentThread() != getContext().getMainLooper().getThread())
				postInvalidate();
			else
				invalidate();
		}

		@Override
		public void onBitmapFailed(final Exception e, final Drawable drawable) {
			// The target stays in channelImageTargets, so getChannelDrawable does not retry it.
			loadingFailed = true;
		}

		@Override
		public void onPrepareLoad(final Drawable drawable) {}
	}

	public void setData(final BroadcastDataNG data)
	{
		// Setting the same instance again does nothing; new data keeps the logo cache but zeroes
		// all bounds so getChannelDrawable recomputes them for the new layout.
		if (aData != data)
		{
			int c = aDrawables.size();
			for (int i = 0; i < c; i++)
			{
				final Drawable d = aDrawables.valueAt(i);
				if (d != null)
					d.setBounds(0, 0, 0, 0);
			}

			aData = data;
			requestLayout();
		}
	}

	public void setBroadcastRowBottomPosition(int[] value)
	{
		// The array is stored as given, then a redraw picks it up.
		aBroadcastBottomPositions = value;
		invalidate();
	}
}
