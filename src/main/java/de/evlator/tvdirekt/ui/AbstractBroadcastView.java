/*
 * Abstract scrolling grid view that lays out broadcasts from a BroadcastDataNG as rows of
 * elements, with each row a channel and each element a broadcast. The constructor reads layout
 * attributes and builds the shared paints, fact icons and image spans. Subclasses supply the
 * element arrays, hit testing, invalidation and the actual scrolling. Taps and presses are
 * resolved into BroadcastMarker objects through lookupElement. setData swaps the data source and
 * keeps cached element rows when date and type match. Attach and detach call recover and discard,
 * which strengthen or weaken the current data.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.BoringLayout;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.view.ViewDebug;

import de.gong.base.R;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.text.EmptyLayout;
import de.evlator.base.text.style.ColorSpan;
import de.evlator.base.text.style.TextPaintSpan;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.engine.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * T is the per-broadcast element type; aBroadcastChannels caches these elements, indexed as
 * [row][broadcast within the visible row].
 */
public abstract class AbstractBroadcastView<T extends AbstractBroadcastView.AbstractBroadcastElement> extends ScrollBuddyLayout implements IBroadcastDataNGListener
{
	protected Rect aRect = new Rect();
	
	/**
	 * Scroll requests made while the view still has zero width or height are parked in these three
	 * fields, and onSizeChanged replays them; -1 means nothing is pending.
	 */
	private int aLocalScrollToY = -1;
	private int aLocalScrollToX = -1;
	private int aLocalScrollToTime = -1;
	
	protected final boolean TABLET = false;

	/**
	 * Scratch buffer filled by mapFacts; ten slots are enough because mapFacts adds at most one
	 * rating icon plus nine flag icons.
	 */
	Drawable[] aDrawables = new Drawable[10];
	
	protected BroadcastDataNG aData;
	
	/**
	 * Cached hour count, where -1 means not yet computed; setData resets it whenever element rows
	 * are rebuilt for other data.
	 */
	private int aHoursOfDay = -1;
	
	/**
	 * Identifies a cell by row index (channel), index within that row (broadcast), its id and a
	 * subselect value; -1 marks an unset field.
	 */
	public static class BroadcastMarker
	{
		int channel = -1;
		int broadcast = -1;
		long broadcastId = -1;
		long subselect = -1L;
		public final AbstractBroadcastView<?> source;

		BroadcastMarker(AbstractBroadcastView<?> view)
		{
			source = view;
		}

		void clear()
		{
			channel = broadcast = -1;
			broadcastId = -1;
			subselect = -1L;
		}
		
		/**
		 * Copies only when both markers belong to the same view; a marker from another view leaves
		 * this one unchanged.
		 */
		void set(BroadcastMarker marker)
		{
			if (marker.source == this.source)
			{
				channel = marker.channel;
				broadcast = marker.broadcast;
				broadcastId = marker.broadcastId;
				subselect = marker.subselect;
			}
		}
		
		/**
		 * True only when the marker belongs to the given view, has an id, and both indices lie
		 * inside the given array and a non-null row. For example, channel 3 against an array of
		 * length 3 fails. subselect is not checked.
		 */
		boolean fits(AbstractBroadcastView<?> view, AbstractBroadcastElement[][] channels)
		{
			return (view == this.source)
				&& (channels != null)
				&& (channel >= 0)
				&& (broadcast >= 0)
				&& (broadcastId != -1)
				&& (channels.length > channel)
				&& (channels[channel] != null)
				&& (channels[channel].length > broadcast);
		}
		
		/**
		 * Deep copy used to snapshot aTempMarker, because that marker is overwritten by every
		 * later lookup.
		 */
		@Override
		@SuppressWarnings("CloneDoesntCallSuperClone")
		protected BroadcastMarker clone()
		{
			BroadcastMarker clone = new BroadcastMarker(source);
			clone.channel = channel;
			clone.broadcast = broadcast;
			clone.broadcastId = broadcastId;
			clone.subselect = subselect;
			return clone;
		}

		/**
		 * Any unset index or id makes the marker empty; subselect plays no part here.
		 */
		boolean isEmpty()
		{
			return (channel < 0)
					|| (broadcast < 0)
					|| (broadcastId == -1L);
		}
	}

	protected final BroadcastMarker aFocused = new BroadcastMarker(this);
	protected final BroadcastMarker aPressed = new BroadcastMarker(this);

	/**
	 * Scratch marker reused by onClickAt, onPressedAt and lookupElement(PointF); its contents are
	 * only valid until the next lookup.
	 */
	protected final BroadcastMarker aTempMarker = new BroadcastMarker(this);
	
	abstract static class AbstractBroadcastElement
	{
		boolean sparse;
	}

	/**
	 * Cached reflective handler on the Context class; reads and writes are guarded by
	 * synchronized(this).
	 */
	private Method aMethod;

	private OnBroadcastClickListener aOnBroadcastClickListener;

	protected int aGenreMask;
	
	protected T[][] aBroadcastChannels;
	
	protected int aAdViewType;

	protected boolean aWatchItemHighlightEnabled;

	protected final BoringLayout aDummyLayout = EmptyLayout.INSTANCE;

	protected int aColumnWidth;
	protected int aRowHeight;
	
	protected boolean aKeepState;
	
	/**
	 * Generic arrays cannot be created directly in Java, so subclasses supply these four array
	 * factories.
	 */
	protected abstract T[] create(int pLength);
	
	protected abstract T[] empty();
	
	protected abstract T[][] emptyMulti();
	
	protected abstract T[][] createMulti(int pLength);

	/**
	 * Row count of the current data, or 0 when no data is set.
	 */
	protected int getChannelCount()
	{
		return aData != null
				? aData.rows.length
				: 0;
	}

	public AbstractBroadcastView(Context pContext)
	{
		this(pContext, null);
	}

	public AbstractBroadcastView(Context pContext, AttributeSet pAttrs)
	{
		this(pContext, pAttrs, android.R.attr.scrollViewStyle);
	}

	/**
	 * Defaults of 100dp columns and 178dp rows apply unless the AttributeSet supplies columnWidth
	 * or rowHeight; spacing and shift values default to 0.
	 */
	public AbstractBroadcastView(Context pContext, AttributeSet pAttrs, int pDefStyle)
	{
		super(pContext, pAttrs, pDefStyle);

		aBroadcastChannels = emptyMulti();
		aWatchItemHighlightEnabled = true;

		Resources resources = pContext.getResources();

		aColumnWidth = MetricUtil.dpToPx(100, getContext());
		aRowHeight = MetricUtil.dpToPx(178, getContext());

		mPaintOverlay = new Paint();
		mPaintOverlay.setColor(0x7FB3E6FA);

		mPaintOverlayEnd = new Paint();
		mPaintOverlayEnd.setColor(resources.getColor(R.color.red));

		// Provisional value only; it is overwritten further down once the tile padding is known.
		aShifting = MetricUtil.dpToPx(0, getContext());

		if (pAttrs != null)
		{
			AttributeSetHelper helper = new AttributeSetHelper();
			helper.add(android.R.attr.columnWidth);
			helper.add(android.R.attr.rowHeight);
			helper.add(android.R.attr.horizontalSpacing);
			helper.add(android.R.attr.verticalSpacing);
			helper.add(R.attr.shiftLeft);
			helper.add(R.attr.shiftTop);
			helper.add(R.attr.shiftRight);
			helper.add(R.attr.shiftBottom);

			TypedArray array = helper.obtainStyledAttributes(getContext(), pAttrs);
			aColumnWidth = array.getDimensionPixelSize(helper.indexOf(android.R.attr.columnWidth), aColumnWidth);
			aRowHeight = array.getDimensionPixelSize(helper.indexOf(android.R.attr.rowHeight), aRowHeight);
			aSpacingHorizontal = array.getDimensionPixelSize(helper.indexOf(android.R.attr.horizontalSpacing), 0);
			aSpacingVertical = array.getDimensionPixelSize(helper.indexOf(android.R.attr.verticalSpacing), 0);
			aShiftLeft = array.getDimensionPixelSize(helper.indexOf(R.attr.shiftLeft), 0);
			aShiftTop = array.getDimensionPixelSize(helper.indexOf(R.attr.shiftTop), 0);
			aShiftRight = array.getDimensionPixelSize(helper.indexOf(R.attr.shiftRight), 0);
			aShiftBottom = array.getDimensionPixelSize(helper.indexOf(R.attr.shiftBottom), 0);
			array.recycle();
		}

		// Subclasses may assign aTileMain here; if they do not, both pad rects stay at zero.
		createDrawables();

		aTextPad = new Rect();
		aTilePad = new Rect();

		// The padding is read into two separate rects so the text pad can be inset below without
		// changing the tile pad.
		if (aTileMain != null)
		{
			aTileMain.getPadding(aTextPad);
			aTileMain.getPadding(aTilePad);
		}

		// anti alias | subpixel text, bold
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), getResources().getString(R.string.themeFont), 1));
		mTextPaint.setTextSize(MetricUtil.dpToPx(15.0F, getContext()));
		mTextPaint.setColor(resources.getColor(R.color.black));

		// Adds twice 2dp on every side; for example, if 2dp is 4 px, each side of aTextPad grows
		// by 8 px.
		int inset = MetricUtil.dpToPx(2, getContext()) * 2;
		aTextPad.left += inset;
		aTextPad.top += inset;
		aTextPad.right += inset;
		aTextPad.bottom += inset;

		mPaintExtra = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mPaintExtra.setTypeface(TypefaceCache.getAssetTypeface(getContext(), getResources().getString(R.string.themeFont), 0));
		mPaintExtra.setTextSize(MetricUtil.dpToPx(11.0F, pContext));
		mPaintExtra.setColor(resources.getColor(R.color.black));

		// Starts as a copy of the 11dp extra paint, then draws as a 1dp stroke instead of filled
		// text.
		mPaintTime = new TextPaint(mPaintExtra);
		mPaintTime.setStyle(Paint.Style.STROKE);
		mPaintTime.setStrokeWidth(MetricUtil.dpToPx(1, pContext));
		mPaintTime.setColor(resources.getColor(R.color.black));

		mSpanTime = new ColorSpan(resources.getColor(R.color.red));
		mSpanExtra = new TextPaintSpan(mPaintExtra);
		// The title span is built from the bold 15dp paint here, before mTextPaint is replaced
		// further down.
		mSpanTitle = new TextPaintSpan(mTextPaint);

		aFactsRating = resources.getDrawable(dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_rating);
		// The level set here is only an initial value; mapFacts sets it again for each broadcast
		// from its rating bits.
		aFactsRating.setLevel(1);
		aFactsRating.setBounds(0, 0, aFactsRating.getIntrinsicWidth(), aFactsRating.getIntrinsicHeight());

		aFactsStereo = resources.getDrawable(dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_stereo);
		aFactsStereo.setBounds(0, 0, aFactsStereo.getIntrinsicWidth(), aFactsStereo.getIntrinsicHeight());

		aFactsDolby = resources.getDrawable(dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_dolby);
		aFactsDolby.setBounds(0, 0, aFactsDolby.getIntrinsicWidth(), aFactsDolby.getIntrinsicHeight());

		aFactsSubtitle = resources.getDrawable(dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_subtitle);
		aFactsSubtitle.setBounds(0, 0, aFactsSubtitle.getIntrinsicWidth(), aFactsSubtitle.getIntrinsicHeight());

		aFactsLive = resources.getDrawable(dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_live);
		aFactsLive.setBounds(0, 0, aFactsLive.getIntrinsicWidth(), aFactsLive.getIntrinsicHeight());

		aFacts169 = resources.getDrawable(dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_16_9);
		aFacts169.setBounds(0, 0, aFacts169.getIntrinsicWidth(), aFacts169.getIntrinsicHeight());

		aFactsBlackAndWhite = resources.getDrawable(dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_black_and_white);
		aFactsBlackAndWhite.setBounds(0, 0, aFactsBlackAndWhite.getIntrinsicWidth(), aFactsBlackAndWhite.getIntrinsicHeight());

		aFactsDualChannel = resources.getDrawable(dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_dual_channel);
		aFactsDualChannel.setBounds(0, 0, aFactsDualChannel.getIntrinsicWidth(), aFactsDualChannel.getIntrinsicHeight());

		aFactsAudioComment = resources.getDrawable(dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_audio_comment);
		aFactsAudioComment.setBounds(0, 0, aFactsAudioComment.getIntrinsicWidth(), aFactsAudioComment.getIntrinsicHeight());

		aFactsHD = resources.getDrawable(dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_hd);
		aFactsHD.setBounds(0, 0, aFactsHD.getIntrinsicWidth(), aFactsHD.getIntrinsicHeight());

		// Index 0 stays null so a rating value from 1 to 3 can index the array directly.
		aFactsRatingSpan = new ImageSpan[4];
		aFactsRatingSpan[1] = new ImageSpan(getContext(), dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_rating_1);
		aFactsRatingSpan[2] = new ImageSpan(getContext(), dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_rating_2);
		aFactsRatingSpan[3] = new ImageSpan(getContext(), dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_rating_3);
		aFactsStereoSpan = new ImageSpan(getContext(), dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_stereo);
		aFactsDolbySpan = new ImageSpan(getContext(), dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_dolby);
		aFactsSubtitleSpan = new ImageSpan(getContext(), dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_subtitle);
		aFactsLiveSpan = new ImageSpan(getContext(), dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_live);
		aFacts169Span = new ImageSpan(getContext(), dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_16_9);
		aFactsBlackAndWhiteSpan = new ImageSpan(getContext(), dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_black_and_white);
		aFactsDualChannelSpan = new ImageSpan(getContext(), dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_dual_channel);
		aFactsAudioCommentSpan = new ImageSpan(getContext(), dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_audio_comment);
		aFactsHDSpan = new ImageSpan(getContext(), dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_hd);

		// Two density-scaled pixels, rounded; for example, density 1.5 gives 3 px.
		aFactsPadding = Math.round(getResources().getDisplayMetrics().density * 2.0F);

		// Integer division truncates toward zero, so a left pad of 7 gives -3 and a pad of 10
		// gives -5.
		aShifting = -aTilePad.left / 2;

		// replaces the title paint with a regular, smaller one
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), getResources().getString(R.string.themeFont), 0));
		mTextPaint.setTextSize(MetricUtil.dpToPx(11.0F, getContext()));
		mTextPaint.setColor(resources.getColor(R.color.black));

		// ColorStateList uses the first matching state set, and EMPTY_STATE_SET matches any state,
		// so the selected entry must come first.
		aTextColor = new ColorStateList(new int[][] { SELECTED_STATE_SET, EMPTY_STATE_SET },
				new int[] { getResources().getColor(R.color.white), getResources().getColor(R.color.black) });
	}

	protected int aSpacingHorizontal;
	protected int aSpacingVertical;
	
	protected int aShiftLeft;
	protected int aShiftTop;
	protected int aShiftRight;
	protected int aShiftBottom;
	
	/**
	 * Marker indices are relative to the row's visible start, so rowPositions[channel] is added;
	 * with a subselect the index moves one further. For example, broadcast 2 at position 5 gives
	 * index 7, or 8 with a subselect. aData must be non-null and the indices valid.
	 */
	protected BroadcastNG getBroadcast(BroadcastMarker pPoint)
	{
		if (pPoint.subselect != -1L) return aData.rows[pPoint.channel].broadcasts[pPoint.broadcast + aData.rowPositions[pPoint.channel] + 1];
		else return aData.rows[pPoint.channel].broadcasts[pPoint.broadcast + aData.rowPositions[pPoint.channel]];
	}

	/**
	 * The registered listener takes priority. Otherwise a public onBroadcastClicked(BroadcastNG,
	 * BroadcastMarker) is looked up on the Context class and called reflectively. Returns false if
	 * there is no hit, no handler is found, or the call fails.
	 */
	@Override
	protected boolean onClickAt(PointF point)
	{
		if (lookupElement(point, aTempMarker))
		{
			BroadcastNG broadcast = getBroadcast(aTempMarker);

			OnBroadcastClickListener listener = aOnBroadcastClickListener;

			if (listener != null)
			{
				// The listener receives aTempMarker itself, which the next lookup overwrites, so
				// it must clone the marker if it keeps it.
				listener.onBroadcastClicked(broadcast, aTempMarker);
				return true;
			}

			Method method;
			
			synchronized (this)
			{
				// The cached method is dropped whenever the context class is no longer its
				// declaring class, which forces a fresh lookup.
				if ((aMethod != null) && (aMethod.getDeclaringClass() != getContext().getClass())) aMethod = null;

				if (aMethod == null)
				{
					try
					{
						aMethod = getContext().getClass().getMethod("onBroadcastClicked",
								BroadcastNG.class, BroadcastMarker.class);
					}
					catch (SecurityException exceptionSecurity) { Log.e(this, exceptionSecurity); }
					catch (NoSuchMethodException exceptionNoSuchMethod) { Log.e(this, exceptionNoSuchMethod); }
				}

				method = aMethod;
			}

			if (method != null)
			{
				try
				{
					method.invoke(getContext(), broadcast, aTempMarker);
					return true;
				}
				catch (IllegalArgumentException exceptionIllegalArgument) { Log.e(this, exceptionIllegalArgument); }
				catch (IllegalAccessException exceptionIllegalArgument) { Log.e(this, exceptionIllegalArgument); }
				catch (InvocationTargetException exceptionIllegalArgument) { Log.e(this, exceptionIllegalArgument); }
			}
		}
		
		return false;
	}

	@Override
	protected int getScrollMaxX()
	{
		// Content width minus viewport plus the left shift. For example, 24 hours at 100 px minus
		// a 1080 px view gives 1320. The result is negative when the content is narrower than the
		// view.
		return getHoursOfDay() * aColumnWidth - getWidth() + aShiftLeft;
	}
	
	@Override
	protected int getScrollMaxY()
	{
		// Total row height minus viewport height; negative when all rows fit on screen.
		return getChannelCount() * aRowHeight - getHeight();
	}
	
	@Override
	protected void onSizeChanged(int pWidth, int pHeight, int pPreviousWidth, int pPreviousHeight)
	{
		super.onSizeChanged(pWidth, pHeight, pPreviousWidth, pPreviousHeight);

		// A pending time request wins and returns early, so any pending coordinates wait for the
		// next size change.
		if (aLocalScrollToTime != -1)
		{
			scrollToTime(aLocalScrollToTime, false);
			aLocalScrollToTime = -1;
			return;
		}
		
		if ((aLocalScrollToY == -1) && (aLocalScrollToX == -1)) return;
		scrollToCoords(aLocalScrollToX, aLocalScrollToY);
		aLocalScrollToY = -1;
		aLocalScrollToX = -1;
	}
	
	protected abstract void doScrollToTime(int pTime, boolean pSmooth);

	/**
	 * Any running scroll is stopped first. Before the first layout only the latest time is
	 * remembered, and it is replayed from onSizeChanged.
	 */
	public void scrollToTime(int pTime, boolean pSmooth)
	{
		stopScroll();
		
		if ((getWidth() == 0) || (getHeight() == 0))
		{
			aLocalScrollToTime = pTime;
			return;
		}
		
		doScrollToTime(pTime, pSmooth);
	}
	
	protected abstract void doScrollToCoords(int pX, int pY);

	/**
	 * Deferred coordinates are clamped to zero or more, which also keeps them apart from the -1
	 * marker for nothing pending; direct calls pass values through unclamped.
	 */
	public void scrollToCoords(int pX, int pY)
	{
		stopScroll();
		
		if ((getWidth() == 0) || (getHeight() == 0))
		{
			aLocalScrollToY = Math.max(pY, 0);
			aLocalScrollToX = Math.max(pX, 0);
			return;
		}
		
		doScrollToCoords(pX, pY);
	}
	
	
	/**
	 * Works on a clone because aTempMarker changes meanwhile. run re-checks fits against the
	 * current rows, since data may have been swapped during the delay.
	 */
	private class DelayedPressedCallback implements Runnable
	{
		private BroadcastMarker aMarker;
		
		public DelayedPressedCallback(BroadcastMarker pMarker)
		{
			super();
			aMarker = pMarker.clone();
		}
		
		@Override
		public void run()
		{
			aDelayedPressedCallback = null;
			if (aMarker.fits(aMarker.source, aBroadcastChannels))
			{
				aPressed.set(aMarker);
				invalidate(aMarker);
			}
		}
	}
	
	private DelayedPressedCallback aDelayedPressedCallback;
	
	
	@Override
	protected void onPressedAt(PointF pPoint)
	{
		// A newer press replaces any press that has not yet been shown.
		if (aDelayedPressedCallback != null)
		{
			removeCallbacks(aDelayedPressedCallback);
			aDelayedPressedCallback = null;
		}
		
		// Cancelling the pending clear stops an earlier release from wiping the highlight set by
		// this new press.
		removeCallbacks(aClearPressedCallback);
		if (lookupElement(pPoint, aTempMarker))
		{
			postDelayed(aDelayedPressedCallback = new DelayedPressedCallback(aTempMarker), 30L); // wait 30ms before marking as pressed
		}
	}
	
	
	protected abstract boolean lookupElement(PointF pPoint, BroadcastMarker pMarker);
	
	
	/**
	 * Invalidates before clearing, because invalidate needs the marker's cell position to know
	 * what to redraw.
	 */
	private class ClearPressedCallback implements Runnable
	{
		@Override
		public void run()
		{
			invalidate(aPressed);
			aPressed.clear();
		}
		
	}
	
	protected abstract void invalidate(BroadcastMarker pMarker);
	
	private ClearPressedCallback aClearPressedCallback = new ClearPressedCallback();
	
	@Override
	protected void clearPressed()
	{
		if (aDelayedPressedCallback != null)
		{
			removeCallbacks(aDelayedPressedCallback);
			aDelayedPressedCallback = null;
		}
		
		// aPressed is final and set at construction, so the clear is always scheduled; it runs
		// after the platform's pressed-state duration so the highlight stays briefly visible.
		if (aPressed != null)
		{
			removeCallbacks(aClearPressedCallback);
			postDelayed(aClearPressedCallback, ViewConfiguration.getPressedStateDuration());
		}
		
	}
	
	/**
	 * Returns the cached element at the hit cell, or null when the point hits nothing.
	 */
	protected AbstractBroadcastElement lookupElement(PointF pPoint)
	{
		if (lookupElement(pPoint, aTempMarker))
		{
			return aBroadcastChannels[aTempMarker.channel][aTempMarker.broadcast];
		}
		
		return null;
	}

	
	/**
	 * Invalidates the old cell before clearing, since the marker must still hold its position to
	 * be redrawn.
	 */
	public void clearFocused()
	{
		if (!aFocused.isEmpty())
		{
			invalidate(aFocused);
			aFocused.clear();
		}
	}
	
	/**
	 * Markers that belong to another view or lie outside the current rows are ignored. Otherwise
	 * both the old and the new focused cell are redrawn.
	 */
	public void setFocused(BroadcastMarker pMarker)
	{
		if (pMarker.fits(this, aBroadcastChannels))
		{
			if (!aFocused.isEmpty()) invalidate(aFocused);
			aFocused.set(pMarker);
			invalidate(aFocused);
		}
	}
	
	protected abstract void scrollToElement(BroadcastMarker pMarker);
	
	public void scrollToFocused()
	{
		scrollToElement(aFocused);
	}
	
	public void scrollToBegin()
	{
		buddyScrollTo(0, 0);
	}
	
	/**
	 * Minutes to pixels, with whole hours exact and the remainder rounded; for example, 90 minutes
	 * at 100 px per hour gives 100 + 50 = 150.
	 */
	protected int _duration_width(int pDuration)
	{
		return pDuration / 60 * aColumnWidth + Math.round((pDuration % 60) / 60f * aColumnWidth);
	}

	protected int _duration_height(int pDuration)
	{
		return pDuration / 60 * aRowHeight + Math.round((pDuration % 60) / 60f * aRowHeight);
	}

	// HINT: @Nullable
	public BroadcastDataNG getData()
	{
		return aData;
	}

	/**
	 * Does nothing for the same instance. Otherwise it unregisters from the old data, rebuilds or
	 * carries over the element rows, registers with the new data, pushes an initial update and
	 * requests a layout.
	 */
	public void setData(BroadcastDataNG pData)
	{
		if (aData != pData)
		{
			if (aData != null)
			{
				aData.removeListener(this);
				
				if (pData != null)
				{
					// Rows are carried over only if rows existed and date and type are both
					// unchanged; aHoursOfDay is kept in that case because the date is the same.
					if (	(aBroadcastChannels.length > 0) &&
							(aData.date == pData.date) && (aData.type == pData.type))
					{
						// same date and type -> keep elements of matching rows
						T[][] channels = createMulti(pData.rows.length);
						
						// Each old row is copied to every new row with the same id. For example,
						// old row 0 with id 42 becomes new row 3 if that row has id 42. A
						// duplicated id shares one old array, and unmatched rows stay null.
						if (aData.type == 5) // rows matched by broadcast id
						{
							for (int i = 0; i < aData.rows.length; i++)
							{
								long bouquetId = aData.broadcastIds[i];
								for (int j = 0; j < pData.rows.length; j++)
								{
									if (pData.broadcastIds[j] == bouquetId) channels[j] = aBroadcastChannels[i];
								}
							}
						}
						else if (aData.type != 6) // rows matched by channel id
						{
							for (int i = 0; i < aData.rows.length; i++)
							{
								int channelID = aData.rowChannelIds[i];
								for (int j = 0; j < pData.rows.length; j++)
								{
									if (pData.rowChannelIds[j] == channelID) channels[j] = aBroadcastChannels[i];
								}
							}
						}
						
						aBroadcastChannels = channels;
					}
					else if (pData.rows.length > 0)
					{
						// change of date or data type -> drop elements
						aBroadcastChannels = createMulti(pData.rows.length);
						aHoursOfDay = -1;
					}

					else
					{
						aBroadcastChannels = emptyMulti();
						aHoursOfDay = -1;
					}
				}
				else
				{
					aBroadcastChannels = emptyMulti();
					aHoursOfDay = -1;
				}
			}
			else if (pData.rows.length > 0)
			{
				aBroadcastChannels = createMulti(pData.rows.length);
				aHoursOfDay = -1;
			}
			
			else
			{
				aBroadcastChannels = emptyMulti();
				aHoursOfDay = -1;
			}
			
			
			aData = pData;

			if (aData != null)
			{
				// The listener is registered before the initial update so that later changes are
				// delivered as well.
				aData.addListener(this);

				onBroadcastDataUpdate(aData);
			}
			
			requestLayout();
		}
	}
	
	/**
	 * Computed lazily from the data's date, or from the current time in seconds when no data is
	 * set; the result stays cached until setData resets it.
	 */
	protected int getHoursOfDay()
	{
		if (aHoursOfDay == -1)
		{
			if (aData != null)
			{
				aHoursOfDay = BroadcastFactoryNG.getRemoteHoursOfDay(aData.date);
			}

			else aHoursOfDay = BroadcastFactoryNG.getLocalHoursOfDay((int) (System.currentTimeMillis() / 1000L));
		}

		return aHoursOfDay;
	}

    @Override
    protected void onDetachedFromWindow()
    {
    	super.onDetachedFromWindow();
    	discard();
    }
    
    
    @Override
    protected void onAttachedToWindow()
    {
    	super.onAttachedToWindow();
    	recover();
    }
    
    
    protected void clear(T[][] pChannels)
    {
	}
	
	/**
	 * With data, the subclass may release elements through clear, and the data is weakened while
	 * the rows array is kept; without data, the rows are dropped.
	 */
	void discard()
	{
		if (aData != null)
		{
			clear(aBroadcastChannels);
			aData.weaken();
		}
		else
		{
			aBroadcastChannels = emptyMulti();
		}
	}
	
	/**
	 * Rebuilds the rows array if it was emptied, strengthens the data and pushes an update so the
	 * subclass can repopulate.
	 */
	void recover()
	{
    	if (aData != null)
    	{
    		if (aBroadcastChannels.length == 0) aBroadcastChannels = createMulti(aData.rows.length);
			aData.strengthen();

    		onBroadcastDataUpdate(aData);
    	}
	}
	
	public void resume()
	{
		invalidate();
	}
	
	public void pause()
	{
	}

	public int getGenreMask()
	{
		return aGenreMask;
	}
	
	public void setGenreMask(int genreMask)
	{
		if (aGenreMask != genreMask)
		{
			aGenreMask = genreMask;

			invalidate();
		}
	}
	
	
	@Override
	@ViewDebug.ExportedProperty(category = "drawing")
	public boolean isOpaque()
	{
		return true;
	}

	protected int aShifting;


	protected TextPaint mTextPaint;
	protected TextPaint mPaintExtra;
	protected CharacterStyle mSpanTime;
	protected CharacterStyle mSpanExtra;
	protected CharacterStyle mSpanTitle;
	protected Drawable aFactsRating;
	protected Drawable aFactsStereo;
	protected Drawable aFactsDolby;
	protected Drawable aFactsSubtitle;
	protected Drawable aFactsLive;
	protected Drawable aFacts169;
	protected Drawable aFactsBlackAndWhite;
	protected Drawable aFactsDualChannel;
	protected Drawable aFactsAudioComment;
	protected Drawable aFactsHD;


	protected ImageSpan[] aFactsRatingSpan;
	protected ImageSpan aFactsStereoSpan;
	protected ImageSpan aFactsDolbySpan;
	protected ImageSpan aFactsSubtitleSpan;
	protected ImageSpan aFactsLiveSpan;
	protected ImageSpan aFacts169Span;
	protected ImageSpan aFactsBlackAndWhiteSpan;
	protected ImageSpan aFactsDualChannelSpan;
	protected ImageSpan aFactsAudioCommentSpan;
	protected ImageSpan aFactsHDSpan;

	protected int aFactsPadding;
	protected ColorStateList aTextColor;


	protected static final int FLAG_TEMPORARY_DRAWABLE = 1 << 0;

	protected Rect aTextPad;

	protected Rect aTilePad;
	protected Drawable aTileOverlay;
	protected Drawable aTileMain;

	protected Paint mPaintOverlay;
	protected Paint mPaintOverlayEnd;
	protected TextPaint mPaintTime;


	protected boolean createDrawables()
	{
		return true;
	}


	/**
	 * Fills aDrawables in a fixed order and returns the count. For example, flags 0x0B give the
	 * rating icon at level 3 and then stereo, so the count is 2. The rating drawable is shared, so
	 * its level reflects the last broadcast mapped.
	 */
	protected int mapFacts(BroadcastNG broadcast)
	{
		int i = 0;

		// lowest three bits hold the rating
		int flags = broadcast.flags & 0x7;
		if (flags > 0)
		{
			aFactsRating.setLevel(broadcast.flags & 0x7);
			aDrawables[i++] = aFactsRating;
		}

		if ((broadcast.flags & 0x8) != 0) aDrawables[i++] = aFactsStereo;
		// Either of the two bits in 0x30 selects the Dolby icon.
		if ((broadcast.flags & 0x30) != 0) aDrawables[i++] = aFactsDolby;
		if ((broadcast.flags & 0x40) != 0) aDrawables[i++] = aFactsSubtitle;
		if ((broadcast.flags & 0x1000) != 0) aDrawables[i++] = aFactsHD;
		if ((broadcast.flags & 0x80) != 0) aDrawables[i++] = aFactsLive;
		if ((broadcast.flags & 0x100) != 0) aDrawables[i++] = aFacts169;
		if ((broadcast.flags & 0x200) != 0) aDrawables[i++] = aFactsBlackAndWhite;
		if ((broadcast.flags & 0x400) != 0) aDrawables[i++] = aFactsDualChannel;
		if ((broadcast.flags & 0x2000) != 0) aDrawables[i++] = aFactsAudioComment;

		return i;
	}

	/**
	 * Returns the height the wrapped icon rows need, using the first icon's height for every row.
	 * Returns 0 when there are no icons, the width is not positive, or not even one row fits in
	 * height.
	 */
	protected int calculateFactsHeight(BroadcastNG broadcast, int width, int height)
	{
		int rc = 0;

		if (width <= 0) return 0;

		int count = mapFacts(broadcast);
		if (count > 0)
		{
			int iconSpace = aFactsPadding + aDrawables[0].getIntrinsicHeight();

			if (height >= iconSpace)
			{
				rc = iconSpace;
				int x = 0;
				for (int i = 0; i < count; i++)
				{
					int widthOfIcon = aDrawables[i].getIntrinsicWidth();

					// Wrap example with width 50, 20 px icons and 3 px padding: x goes 0, 23, 46,
					// and the third icon fails because 46 + 20 > 50, so it starts a new row.
					if (x + widthOfIcon > width)
					{
						// Stops adding rows once another row would exceed the height; the icons
						// left over are not counted.
						if (rc + iconSpace > height) break;
						rc += iconSpace;
						x = 0;
					}

					x += widthOfIcon + aFactsPadding;
			    }
			}
		}

		return rc;
	}


	/**
	 * Uses the same wrapping rule as calculateFactsHeight and draws each icon at the translated
	 * origin, so the icons must have bounds starting at 0,0, as the constructor sets.
	 */
	protected void drawFacts(BroadcastNG broadcast, Canvas canvas, int width, int height)
	{
		if ((width <= 0) || (height <= 0)) return;

		int count = mapFacts(broadcast);
		if (count > 0)
		{
			canvas.save();

			canvas.translate(0, aFactsPadding);

			int y = aFactsPadding;
			int iconSpace = aDrawables[0].getIntrinsicHeight();

			int x = 0;
			for (int i = 0; i < count; i++)
			{
				if (y + iconSpace > height) break;

				Drawable icon = aDrawables[i];
				int widthOfIcon = icon.getIntrinsicWidth();

				if (x + widthOfIcon > width)
				{
					// y moves down by padding plus icon height, and drawing stops if the next row
					// would not fit.
					if ((y += aFactsPadding + iconSpace) + iconSpace > height) break;

					// Restoring and saving again resets the translation, so each new row starts at
					// x 0.
					canvas.restore(); canvas.save();
					canvas.translate(0, y);

					x = 0;
				}

				icon.draw(canvas);
				canvas.translate(aFactsPadding + widthOfIcon, 0);

				x += widthOfIcon + aFactsPadding;
			}

			canvas.restore();
		}
    }
	
	
	public boolean hasSurfaceLoadingElements()
	{
		return true;
	}
	
	@Override
	public void computeScroll()
	{
		super.computeScroll();

		// Redraws are scheduled only when scrolling has stopped; the base calculateNextRefresh
		// returns -1, so by default none are scheduled.
		if (!isScrolling())
		{
			long delay = calculateNextRefresh();
			if (delay > 0) postInvalidateDelayed(delay);
		}
	}
	
	protected long calculateNextRefresh()
	{
		return -1;
	}
	

	public static interface OnBroadcastClickListener
	{
		public void onBroadcastClicked(BroadcastNG pBroadcast, BroadcastMarker pMarker);
	}
	
	public void clearAds()
	{
	}
	
	
	protected void clearImages()
	{
		
	}
	
	public void setAdViewType(int pAdViewType)
	{
		// Only the low ten bits are kept; for example, 1025 becomes 1.
		aAdViewType = pAdViewType & 1023;
	}
	
	public void setWatchItemHighlightEnabled(boolean pWatchItemHighlightEnabled)
	{
		if (aWatchItemHighlightEnabled != pWatchItemHighlightEnabled)
		{
			aWatchItemHighlightEnabled = pWatchItemHighlightEnabled;
		
			invalidate();
		}
	}
	
	/**
	 * Only sets the flag, for subclasses to read.
	 */
	public void markKeepState()
	{
		aKeepState = true;
	}

	public void setOnBroadcastClickListener(OnBroadcastClickListener pOnBroadcastClickListener)
	{
		aOnBroadcastClickListener = pOnBroadcastClickListener;
	}


	@Override
	public void onBroadcastDataStart(BroadcastDataNG pBroadcastData)
	{
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG pBroadcastData)
	{
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG pBroadcastData)
	{
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG pBroadcastData, String pMessage, int pHttpStatus)
	{
	}
}
