/*
 * Keeps one icon drawable per channel id for a scrollable layout and loads each icon on demand
 * through Picasso. getChannelDrawable answers from the aDrawables cache; on a miss it creates or
 * reuses a ChannelImageTarget, which looks up the channel's image file name through the session
 * and hands it to Picasso. When the bitmap arrives, the target caches a BitmapDrawable, lets the
 * subclass size it through updateBounds and requests a redraw. setData zeroes all cached bounds so
 * they are sized again for the new data, and detaching from the window empties the cache.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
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

import java.util.LinkedHashMap;

/** Provides functionality for showing the channel icons. */
public abstract class AbstractChannelView extends ScrollBuddyLayout {
	/** Data of current page. */
	protected BroadcastDataNG aData;
	/** Text paint for channel names. */
	protected TextPaint aTextPaint;
	/** Divider. */
	protected Drawable aDivider;
	protected Rect aRect = new Rect();
	protected Layout aTextLayout;
	/** List of channel icons. */
	protected SparseArray<Drawable> aDrawables = new SparseArray<Drawable>();
	/** List of channel image targets. Needed to keep strong reference to target, or it will be garbage collected. */
	private final LinkedHashMap<Integer, ChannelImageTarget> channelImageTargets = new LinkedHashMap<Integer, ChannelImageTarget>();

	protected int aMargin = MetricUtil.dpToPx(5, getContext());

	/** Pixel column width. */
	protected int aColumnWidth = MetricUtil.dpToPx(178, getContext());
	/** Pixel row height. */
	protected int aRowHeight = aColumnWidth;
	/**
	 * Extra offsets read from the shiftLeft/Top/Right/Bottom XML attributes; they stay 0 when no
	 * attributes are given.
	 */
	protected int aShiftLeft;
	protected int aShiftTop;
	protected int aShiftRight;
	protected int aShiftBottom;

	/**
	 * Intrinsic size of the divider drawable; both stay 0 when there is no divider or no XML
	 * attributes.
	 */
	protected int aDividerWidth;
	protected int aDividerHeight;
	/**
	 * Hold the negated left and top padding of the divider drawable, for example -4 for a left
	 * padding of 4 px; 0 without a divider.
	 */
	protected int aDividerHorizontalCorrection;
	protected int aDividerVerticalCorrection;

	public AbstractChannelView(final Context aContext) {
		this(aContext, null);
	}

	public AbstractChannelView(final Context aContext, final AttributeSet aAttrs) {
		this(aContext, aAttrs, android.R.attr.scrollViewStyle);
	}

	/**
	 * Sets text paint defaults first (10 dp, centered, anti-aliased, black) so that XML values can
	 * override them, with each default used as the fallback.
	 */
	public AbstractChannelView(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);

		aTextPaint = new TextPaint();
		aTextPaint.setTextSize(MetricUtil.dpToPx(10.f, getContext()));
		aTextPaint.setTextAlign(Paint.Align.CENTER);
		aTextPaint.setAntiAlias(true);
		aTextPaint.setColor(0xFF000000);

		// setWillNotDraw(false) is only called inside this branch, so a view built without
		// attributes keeps the base class's will-not-draw setting.
		if (aAttrs != null) { // read from XML definition
			final AttributeSetHelper aAttributes = new AttributeSetHelper(android.R.attr.columnWidth, android.R.attr.rowHeight,
					android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.divider,
					R.attr.shiftLeft, R.attr.shiftTop, R.attr.shiftRight, R.attr.shiftBottom);
			final TypedArray aStyledAttributes = aAttributes.obtainStyledAttributes(getContext(), aAttrs);
			// getDimension returns a float, which is rounded to whole pixels; with the 178 dp
			// default at density 2 the fallback is 356 px.
			aColumnWidth = Math.round(aStyledAttributes.getDimension(aAttributes.indexOf(android.R.attr.columnWidth), aColumnWidth));
			aRowHeight = Math.round(aStyledAttributes.getDimension(aAttributes.indexOf(android.R.attr.rowHeight), aRowHeight));
			aTextPaint.setTextSize(aStyledAttributes.getDimension(aAttributes.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
			aTextPaint.setColor(aStyledAttributes.getColor(aAttributes.indexOf(android.R.attr.textColor), aTextPaint.getColor()));
			aDivider = aStyledAttributes.getDrawable(aAttributes.indexOf(android.R.attr.divider));
			aShiftLeft = aStyledAttributes.getDimensionPixelSize(aAttributes.indexOf(R.attr.shiftLeft), 0);
			aShiftTop = aStyledAttributes.getDimensionPixelSize(aAttributes.indexOf(R.attr.shiftTop), 0);
			aShiftRight = aStyledAttributes.getDimensionPixelSize(aAttributes.indexOf(R.attr.shiftRight), 0);
			aShiftBottom = aStyledAttributes.getDimensionPixelSize(aAttributes.indexOf(R.attr.shiftBottom), 0);
			aStyledAttributes.recycle();

			if (aDivider != null) {
				final Rect aDividerPadding = new Rect();
				aDivider.getPadding(aDividerPadding);

				aDividerHorizontalCorrection = -aDividerPadding.left;
				aDividerVerticalCorrection = -aDividerPadding.top;

				aDividerWidth = aDivider.getIntrinsicWidth();
				aDividerHeight = aDivider.getIntrinsicHeight();
			}

			setWillNotDraw(false);
		}
	}

	/** Returns item/channel count. */
	protected int getItemCount() {
		return (aData != null) ? aData.rows.length : 0;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Detaches each cached icon from this view before the cache is cleared, so later
		// invalidations from those drawables no longer reach it.
		for (int i = 0, l = aDrawables.size(); i < l; i++) {
			final Drawable aDrawable = aDrawables.valueAt(i);
			if (aDrawable != null) aDrawable.setCallback(null);
		}

		aDrawables.clear();

		super.onDetachedFromWindow();
	}

	/** Verifies drawable. */
	@Override
	protected boolean verifyDrawable(final Drawable who) {
		// Accepting cached icons here is what lets invalidateDrawable below redraw the view when
		// one of them changes.
		return (super.verifyDrawable(who) || aDrawables.indexOfValue(who) >= 0);
	}

	/** Invalidates drawable. */
	@Override
	public void invalidateDrawable(Drawable who) {
		super.invalidateDrawable(who);

		if (verifyDrawable(who)) {
			invalidate();
		}
	}

	/**
	 * Returns the cached icon for the channel, or null for a null channel or one whose icon has
	 * not loaded yet. A miss starts a load at most once per target; a target that has failed stays
	 * in the map, so its load is never retried.
	 */
	protected Drawable getChannelDrawable(final Channel aChannel) {
		Drawable aDrawable = null;
		if (aChannel != null) { // obtain drawable from cache
			int aIndex = aDrawables.indexOfKey(aChannel.getId());
			if (aIndex >= 0) aDrawable = aDrawables.valueAt(aIndex);

			if (aIndex < 0) {
				ChannelImageTarget aTarget = channelImageTargets.get(aChannel.getId());

				if (aTarget != null) {
					if (!aTarget.loadingFailed && !aTarget.loadingTriggered) {
						aTarget.trigger();
					}
				} else {
					// The map holds the target strongly while Picasso loads into it; it is removed
					// again in onBitmapLoaded.
					channelImageTargets.put(aChannel.getId(), (aTarget = new ChannelImageTarget(aChannel.getId())));
					aTarget.trigger();
				}
			}

			// Empty bounds occur for a freshly loaded drawable whose sizing did not stick or after
			// setData zeroed them; the subclass sizes it again only once its intrinsic size is
			// known.
			if (aDrawable != null && aDrawable.getBounds().isEmpty() && aDrawable.getIntrinsicWidth() != -1
					&& aDrawable.getIntrinsicHeight() != -1) {
				updateBounds(aDrawable);
			}
		}

		return aDrawable;
	}

	/** Sets the bounds of a channel logo drawable. */
	protected abstract void updateBounds(final Drawable aDrawable);

	/** Set new data. */
	public void setData(final BroadcastDataNG aData) {
		// Passing the same data object again is a no-op. Zeroed bounds mark every cached icon for
		// resizing on its next getChannelDrawable call.
		if (this.aData != aData) {
			for (int i = 0, l = aDrawables.size(); i < l; i++) {
				final Drawable aDrawable = aDrawables.valueAt(i);
				if (aDrawable != null) aDrawable.setBounds(0, 0, 0, 0);
			}

			this.aData = aData;

			requestLayout();
		}
	}

	/** Picasso target to display channel icon. */
	private class ChannelImageTarget implements Target {
		/** Channel id. */
		private final int channelId;
		/** Flag, to prevent multiple loading. */
		private boolean loadingFailed = false;
		/**
		 * Set once Picasso has been asked to load, so that getChannelDrawable does not trigger the
		 * same target twice.
		 */
		private boolean loadingTriggered = false;

		ChannelImageTarget(final int aChannelId) {
			channelId = aChannelId;
		}

		/** Tries to load icon. */
		void trigger() {
			// A load starts only for a nonzero id whose channel is known to the session and has a
			// non-empty image file name; any other path ends by marking the target failed.
			if (!loadingTriggered && !loadingFailed && channelId != 0) {
				Channel c = AbstractSession.getChannelById(channelId);
				String fileName = c != null
						? c.getImageFileName(0) : null;
				if (!TextUtils.isEmpty(fileName)) {
					Picasso
							.get()
							.load(fileName)
							.noFade()
							.into(this);
					loadingTriggered = true;
					return;
				}
			}
			loadingFailed = true;
		}

		/** Compares with another channel id. */
		boolean equals(final int aChannelId) {
			return channelId == aChannelId;
		}

		@Override
		public void onBitmapLoaded(Bitmap aBitmap, Picasso.LoadedFrom aFrom) {
			final BitmapDrawable aDrawable = new BitmapDrawable(getResources(), aBitmap);
			// Caches the icon under its channel id, so the next getChannelDrawable call finds it
			// before looking for a target.
			aDrawables.put(channelId, aDrawable);
			updateBounds(aDrawable);
			channelImageTargets.remove(channelId);

			// invalidate must run on the main thread, so calls from any other thread go through
			// postInvalidate.
			if (Thread.currentThread() != getContext().getMainLooper().getThread()) {
				postInvalidate();
			} else {
				invalidate();
			}
		}

		@Override
		public void onBitmapFailed(Exception aException, Drawable aErrorDrawable) {
			// Failure is final: the target stays in the map with this flag set, and
			// getChannelDrawable will not trigger it again.
			loadingFailed = true;
		}

		@Override
		public void onPrepareLoad(Drawable aPlaceHolderDrawable) {

		}
	}
}
