/*
 * Lays out, draws and handles touch for a vertically scrolling list of broadcast tiles, with the
 * layout chosen by the data's type: type 1 stacks the broadcasts of one channel one per row, type
 * 2 shows up to two broadcasts per channel row side by side and lets the user drag a row sideways,
 * and types 6 and 7 show one broadcast per row. onBroadcastDataUpdate turns the data rows and
 * rowPositions into BroadcastElement arrays with horizontal bounds. relayout then assigns each
 * element its top and bottom, placing ad child views between rows. onDraw paints each element's
 * tile, image, text layout from buildLayout and, for a running broadcast, a progress bar. Scroll
 * requests made before the view has a size or data are kept in the aLocalScrollTo fields and
 * replayed later from onSizeChanged, onBroadcastDataUpdate and computeScroll.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.LineHeightSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import de.gong.base.R;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ImageHandler;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.httpx.HttpClientTask;
import de.evlator.text.style.HorizontalFadeOutSpan;
import de.evlator.text.style.ParagraphLineHeightSpan;
import de.evlator.text.style.TextSizeSpan;
import de.evlator.text.style.TextStyleSpan;
import de.evlator.tvdirekt.app.AbstractTVDirektActivity;
import de.evlator.engine.graphics.GraphicUtils;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Helper;
import de.evlator.engine.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This view is the main element to show broad casts and let the user interact
 * with them.
 * 
 */
public class ProgramBroadcastView extends AbstractBroadcastView implements IBroadcastLoadDirectionAdapter
{

	/**
	 * TAG for log methods.
	 */
	private static final String TAG = "ProgramBroadcastView";

	/**
	 * Bitmaps from HashMap.
	 */
	private final Map<String, Object> aBitmaps = new HashMap<String, Object>();

	/**
	 * Size of all broadcast images
	 */
	private int aImageWidth;

	/**
	 * Bounds of the time progress
	 */
	private Rect aTimeProgress;

	/**
	 * Column for time progress
	 */
	private int aTimeProgressWidth;

	/**
	 * Column for broadcast
	 */
	private int aImageColumn;

	/**
	 * Border of time progress.
	 */
	private int aTimeProgressBorder;

	/**
	 * The progress drawable to show the broad cast state.
	 */
	private Drawable aDrawableTimeProgress;

	/**
	 * The background color to show the broad cast state.
	 */
	private int aTimeProgressBgColor;

	/**
	 * Paint to draw text after time progress (e.g. since 5min)
	 */
	private TextPaint aPaintAfter;

	/**
	 * Temporary text bounds rectangle, which prevents us to waste
	 * objects in onDraw().
	 */
	Rect aTextBounds = new Rect();

	/**
	 * Box separator between channel name and time info
	 */
	private Object aSpanBox;
	
	/**
	 * Channel-name style (bold face, 7.2 pt) that buildLayout applies to the start of the first
	 * text line, up to the time separator.
	 */
	private TextStyleSpan aSpanChannel;
	
	private Object aSpanExtra;
	
	/**
	 * Tiny 2 dp text size put on the non-breaking space and newline before the title, so that
	 * break adds only a thin gap rather than a full empty line.
	 */
	private Object aSpanNewLineBeforeTitle;
	
	/**
	 * Near-zero text size on the break before the genre line, so that break adds almost no height
	 * above it.
	 */
	private Object aSpanNewLineBeforeGenreCountryYear;
	
	/**
	 * Fixed 9 pt paragraph line height for the title lines, set together with aSpanTitle over the
	 * same range.
	 */
	private LineHeightSpan aSpanTitleLineHeight;
	
	private int aDarkColor;
	
	/**
	 * Maximum length in pixels of the fade-out that replaces an ellipsis on a cut channel name or
	 * title; buildLayout uses the smaller of this and the text width.
	 */
	private float aFadeStrength;
	
	/**
	 * Age rating icons, picked in buildLayout with the low three flag bits minus one as the index.
	 */
	private Object[] aSpanRating;
	
	/**
	 * Icon span shown when flag bit 0x1000 is set.
	 */
	private Object aSpanHD;
	
	/**
	 * Title style (extra-bold face, 8.3 pt) applied to the title text in buildLayout.
	 */
	private TextStyleSpan aSpanTitle;
	
	/**
	 * Copy of the text paint carrying the title style, so title text can be measured for reflow
	 * without changing mTextPaint.
	 */
	private TextPaint aTitlePaint;

	/**
	 * Final scroll position set by a previous call to scrollToTime
	 */
	private int aLocalScrollToTime = -1;

	/**
	 * Final scroll position set by a previous call to scrollToCoords
	 */
	private int aLocalScrollToX = -1;

	/**
	 * Final scroll position set by a previous call to scrollToCoords
	 */
	private int aLocalScrollToY = -1;
	
	/**
	 * True from the moment a horizontal move on a type 2 row passes the slop until the finger goes
	 * up or the gesture is cancelled.
	 */
	private boolean aDragging;
	
	/**
	 * Gates the drawing of the drag slider icon; it starts out true.
	 */
	private boolean aAllowDrag = true;
	
	/**
	 * Current horizontal offset of the dragged row, kept within aDragMin to aDragMax by
	 * onTouchEvent.
	 */
	private int aDragX;
	
	/**
	 * Drag limit to the right; set when the drag starts, to half the content width (minus the
	 * image in portrait).
	 */
	private int aDragMax;
	
	/**
	 * Drag limit to the left; always aDragMax minus the full content width, so it is negative.
	 */
	private int aDragMin;
	
	/**
	 * Smallest content x that text may start at; buildLayout never places text left of it. Set
	 * from one density unit plus aShiftLeft when the width changes.
	 */
	private int aLeft;
	
	private int aRight;
	
	/**
	 * Last touch position in view coordinates, updated on down and on every move while dragging so
	 * each move adds only its own delta.
	 */
	private PointF aTouchPoint = new PointF();
	
	/**
	 * Index of the row under the last ACTION_DOWN, or -1 when no row was hit or after a drag ends.
	 */
	private int aDragChannel = -1;
	
	private Scroller aDragScroller;
	
	private Drawable aDragSliderOdd;
	
	private Drawable aDragSliderEven;
	
	/**
	 * Extra tile for the neighbouring broadcast that slides in while a row is dragged; set back to
	 * null when the drag changes direction so the other neighbour gets built.
	 */
	private BroadcastElement aDragElement;
	
	/**
	 * Drag threshold: four times the platform touch slop, so small sideways jitter during a
	 * vertical scroll does not start a row drag.
	 */
	private int aTouchSlop;
	
	/**
	 * White filled rectangle drawn behind portrait tiles; its 2 dp overhang shows as a gap between
	 * side-by-side tiles.
	 */
	private ShapeDrawable aSeperator;

	/**
	 * Each constructor runs the platform constructor first and then initialize, so resources and
	 * base fields exist before the spans and drawables are built.
	 */
	public ProgramBroadcastView(final Context pContext)
	{
		super(pContext);

		initialize(pContext);
	}

	public ProgramBroadcastView(final Context pContext, final AttributeSet pAttrs)
	{
		super(pContext, pAttrs);

		initialize(pContext);
	}

	public ProgramBroadcastView(final Context pContext, final AttributeSet pAttrs, final int defStyle)
	{
		super(pContext, pAttrs, defStyle);

		initialize(pContext);
	}

	/**
	 * Builds all sizes, spans and drawables once per view; onDraw and buildLayout reuse them so no
	 * objects need to be made while drawing.
	 */
	private void initialize(final Context pContext)
	{
		final Resources lResources = pContext.getResources();
		
		final float lDensity = lResources.getDisplayMetrics().density;
		
		// Width of the image column in each tile: 160 dp in pixels, for example 240 px at density
		// 1.5.
		aImageWidth = Math.round(160 * getResources().getDisplayMetrics().density);

		//TapSlop
		aTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4;
		
		//Drag
		aDragScroller = new Scroller(getContext());
		
		// set padding around text
		aTextPad.set(MetricUtil.dpToPx(8f, pContext), MetricUtil.dpToPx(4f, pContext), MetricUtil.dpToPx(12f, pContext), MetricUtil.dpToPx(6f, pContext));

		// time progress is 85 x 8
		aTimeProgress = new Rect();
		// Only the width of this rectangle is read, as the pixel count in the refresh interval of
		// calculateNextRefresh.
		aTimeProgress.set(0, 0, MetricUtil.dpToPx(85, getContext()), MetricUtil.dpToPx(8, getContext()));
		aTimeProgressWidth = MetricUtil.dpToPx(85, getContext());
		
		//Images
		aImageColumn = MetricUtil.dpToPx(68, getContext());
		// 1 dp offset that IconSpan adds to the x position of each icon.
		aTimeProgressBorder = MetricUtil.dpToPx(1f, pContext);

		// set time progress
		final int lwidth = (int)(10 * lDensity);
		// Half the progress cap width is the corner radius; the radii array rounds only the
		// top-right and bottom-right corners, so the bar has a round leading edge and a square
		// left end.
		final float lSize = lwidth / 2f;
		RoundRectShape shape = new RoundRectShape(new float[] { 0, 0, lSize, lSize, lSize, lSize, 0,0}, null, null);
		shape.resize(lwidth, lwidth);
		ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
		shapeDrawable.setIntrinsicWidth((int)shape.getWidth());
		shapeDrawable.setIntrinsicHeight((int)shape.getHeight());
		shapeDrawable.getPaint().setColor(pContext.getResources().getColor(R.color.red));
		aDrawableTimeProgress = shapeDrawable;
		// Gray drawn behind the red progress bar over the full bar width.
		aTimeProgressBgColor = getResources().getColor(R.color.mediumgray);
		
		// Define properties for paint after time
		aPaintAfter = new TextPaint(mPaintExtra);
		//Font size 5.2pt
		aPaintAfter.setTextSize(MetricUtil.ptToPx(5.2f, pContext));
		aPaintAfter.setColor(lResources.getColor(R.color.black));
		
		// A 6 dp dark-blue square, inset 2 dp at the bottom to lift it above the baseline, becomes
		// the image span that replaces the separator glyph between channel name and time.
		Shape shapeIn = new RectShape();
		final int lSizeIn = (int)(lDensity * 6);
		shapeIn.resize(lSizeIn, lSizeIn);
		ShapeDrawable shapeDrawableIn = new ShapeDrawable(shapeIn);
		shapeDrawableIn.setIntrinsicWidth((int)shapeIn.getWidth());
		shapeDrawableIn.setIntrinsicHeight((int)shapeIn.getHeight());
		shapeDrawableIn.getPaint().setColor(pContext.getResources().getColor(R.color.darkblue));
		final InsetDrawable lInsetDrawable = new InsetDrawable(shapeDrawableIn, 0, 0, 0, (int)(lDensity * 2f));
		lInsetDrawable.setBounds(0, 0, shapeDrawableIn.getIntrinsicWidth(), shapeDrawableIn.getIntrinsicHeight() + (int)(lDensity + 2f));
		aSpanBox = new ImageSpan(lInsetDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
		
		aSpanExtra = new TextSizeSpan(MetricUtil.ptToPx(6f, pContext));
		aSpanNewLineBeforeTitle = new TextSizeSpan(MetricUtil.dpToPx(2f, pContext));
		// A size of 0.1 px makes the break it covers add almost no height.
		aSpanNewLineBeforeGenreCountryYear = new TextSizeSpan(0.1f);
		aSpanTitle = new TextStyleSpan(TypefaceCache.getAssetTypeface(pContext, "OpenSans-ExtraBold"), lResources.getColor(dalvodex.tvdirekt.R.color.black_85_percent), MetricUtil.ptToPx(8.3f, pContext));
		aSpanTitleLineHeight = new ParagraphLineHeightSpan((int)MetricUtil.ptToPx(9f, pContext));
		aSpanChannel = new TextStyleSpan(TypefaceCache.getAssetTypeface(pContext, "OpenSans-Bold"), lResources.getColor(dalvodex.tvdirekt.R.color.black_85_percent), MetricUtil.ptToPx(7.2f, pContext));
		
		//A dummy paint, as we may not calculate bounds on the real paint
		aTitlePaint = new TextPaint(mTextPaint);
		// Copies the title face, color and size into the measuring paint.
		aSpanTitle.updateDrawState(aTitlePaint);
		
		//Fade out strength 20dp
		aDarkColor = lResources.getColor(R.color.darkblue);
		// 20 dp in pixels, for example 40 px at density 2.
		aFadeStrength = 20f * lDensity;
		
		// Three rating icons, aligned to the line bottom; their index matches flag values 1 to 3.
		aSpanRating = new Object[3];
		aSpanRating[0] = new IconSpan(pContext, dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_rating_1, ImageSpan.ALIGN_BOTTOM);
		aSpanRating[1] = new IconSpan(pContext, dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_rating_2, ImageSpan.ALIGN_BOTTOM);
		aSpanRating[2] = new IconSpan(pContext, dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_rating_3, ImageSpan.ALIGN_BOTTOM);
		aSpanHD = new IconSpan(pContext, dalvodex.tvdirekt.R.drawable.ic_hd);
		
		
		//Drag
		aDragSliderOdd = aDragSliderEven = lResources.getDrawable(dalvodex.tvdirekt.R.drawable.drag_slider);
		setDontLimitChildren(true);
	}

	/**
	 * Builds the tile background states. A StateListDrawable uses the first entry whose state set
	 * matches, so the pressed entries come first, then selected, then the empty set, which matches
	 * any state and must stay last.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected boolean createDrawables()
	{
		final StateListDrawable lOverlay = new StateListDrawable();
		final StateListDrawable lMain = new StateListDrawable();


		//Touch
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
				new int[] {getResources().getColor(R.color.mediumgray), getResources().getColor(R.color.white)});
		// All three pressed combinations share one gray-to-white gradient.
		lMain.addState(PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET, grad);
		lMain.addState(PRESSED_SELECTED_STATE_SET, grad);
		lMain.addState(PRESSED_ENABLED_STATE_SET, grad);
		
		//Angestimmt
		GradientDrawable gradFocus = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {getResources().getColor(R.color.darkblue), getResources().getColor(R.color.white)});
		lMain.addState(SELECTED_STATE_SET, gradFocus);
		
		//Normal
		GradientDrawable gradNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {0xffb3e6fa, getResources().getColor(R.color.white)});
		// Default tile: light blue fading to white.
		lMain.addState(EMPTY_STATE_SET, gradNormal);
				
		lMain.setState(SELECTED_STATE_SET);
		lMain.setState(EMPTY_STATE_SET);
		

		aTileMain = lMain;
		aTileOverlay = lOverlay;

		// Separator fill for portrait rows; its bounds are set per tile in onDraw.
		aSeperator = new ShapeDrawable();
		aSeperator.getPaint().setStyle(Paint.Style.FILL);
		aSeperator.getPaint().setColor(getResources().getColor(R.color.white));
		
		return true;
	}
	

	/**
	 * Keeps the horizontal position and jumps to the top.
	 */
	@Override
	public void scrollToBegin()
	{
		buddyScrollTo(getScrollX(), 0);
	}


	/**
	 * Horizontal scrolling is disabled in this view; scrollToElement relies on this to keep x at
	 * zero.
	 */
	@Override
	protected int getScrollMaxX()
	{
		return 0;
	}

	/**
	 * Content height from the last relayout minus the view height, never below zero.
	 */
	@Override
	protected int getScrollMaxY()
	{
		return Math.max(aBottom - getHeight(), 0);
	}


	/**
	 * For type 1 with a single row, each broadcast sits in its own row, so the broadcast count is
	 * the row count.
	 */
	@Override
	protected int getChannelCount()
	{
		final BroadcastDataNG lBroadcastDataNG = aData;

		if ((lBroadcastDataNG != null) && (lBroadcastDataNG.type == 1) && (lBroadcastDataNG.rows.length == 1) && (lBroadcastDataNG.rows[0] != null))
		{
			return lBroadcastDataNG.rows[0].broadcasts.length;
		}

		return super.getChannelCount();
	}

	/***
	 * Defers scrolling to the given coordinates
	 */
	@Override
	protected void doScrollToCoords(int pX, int pY)
	{
		// Only stores the clamped target; it is carried out later by scrollToCoords from
		// onSizeChanged, onBroadcastDataUpdate or computeScroll.
		aLocalScrollToY = Math.max(pY, 0);
		aLocalScrollToX = Math.max(pX, 0);
	}

	/***
	 * Scrolls directly to the desired xy position
	 * 
	 * @param pX
	 *            the x coordinate
	 * @param pY
	 *            the y coordinate
	 */
	@Override
	public void scrollToCoords(int pX, int pY)
	{
		// Without a size the target cannot be applied, so it is stored for onSizeChanged to
		// replay.
		if ((getWidth() == 0) || (getHeight() == 0))
		{
			aLocalScrollToY = Math.max(pY, 0);
			aLocalScrollToX = Math.max(pX, 0);
			return;
		}

		// Stops any running scroll so it cannot override the jump, then clears the pending target
		// because it has been applied.
		stopScroll();
		buddyScrollTo(Math.max(pX, 0), Math.max(pY, 0));
		aLocalScrollToX = -1;
		aLocalScrollToY = -1;
	}

	/***
	 * Defers scrolling to the given time
	 */
	@Override
	protected void doScrollToTime(final int pTime, boolean setScrollBarEnabled)
	{
		// Stores the time for a later scrollToTime; with setScrollBarEnabled it also jumps to the
		// top meanwhile.
		aLocalScrollToTime = pTime;
		if (setScrollBarEnabled) scrollToBegin();
	}

	/***
	 * Scrolls to that point in time, where the broadcast intersects with the point in time.
	 * 
	 * @param pTime
	 *            the time in seconds
	 * @param setScrollBarEnabled
	 *            flag, whether to scroll to the beginning if there is no data or the data has no time positions.
	 */
	@Override
	public void scrollToTime(int pTime, boolean setScrollBarEnabled)
	{
		final BroadcastDataNG lBroadcastDataNG = aData;

		// No data or type 2 rows have no time position, so the view can at most go to the top.
		if ((lBroadcastDataNG == null) || (lBroadcastDataNG.type == 2))
		{
			if (setScrollBarEnabled) scrollToBegin();
		}
		else if (lBroadcastDataNG.type == 1)
		{
			// Until loading is done the request is kept and retried from computeScroll,
			// onSizeChanged or the next data update.
			if (lBroadcastDataNG.done != 1)
			{
				aLocalScrollToTime = pTime;
				return;
			}

			final BroadcastChannelNG lBroadcastChannelNG = lBroadcastDataNG.rows[0];

			if (lBroadcastChannelNG == null)
			{
				aLocalScrollToTime = pTime;
				return;
			}

			// Linear search for the broadcast running at pTime, that is time <= pTime < timeEnd.
			// For example, with broadcasts 20:00 to 20:15 and 20:15 to 21:00, a request for 20:15
			// picks the second, since the first ends exactly then.
			for (int i = 0; i < lBroadcastChannelNG.broadcasts.length; i++)
			{
				final BroadcastNG lBroadcastNG = lBroadcastChannelNG.broadcasts[i];

				if ((lBroadcastNG.time <= pTime) && (lBroadcastNG.timeEnd > pTime))
				{
					buddyScrollTo(getScrollX(), getRowTop(i));
					aLocalScrollToTime = -1;
					return;
				}
			}

			// No broadcast covers the time; the request is dropped rather than retried.
			aLocalScrollToTime = -1;
		}
		else if ((lBroadcastDataNG.type == 6) || (lBroadcastDataNG.type == 7))
		{
			// For these types the time stays pending even after a scroll below, so a later call
			// can correct it once more rows are loaded; onScrollChanged clears it when the user
			// scrolls.
			aLocalScrollToTime = pTime;

			if ((lBroadcastDataNG.rows == null) || (lBroadcastDataNG.rowPositions == null)) return;

			final int l = lBroadcastDataNG.rows.length;

			for (int i = 0; i < l; i++)
			{
				// The broadcast shown in row i is rows[i].broadcasts[rowPositions[i]]; c is null
				// when the row, its list or that index is missing.
				final BroadcastNG c = ((lBroadcastDataNG.rowPositions.length > i) && (lBroadcastDataNG.rows[i] != null) && (lBroadcastDataNG.rows[i].broadcasts != null) && (lBroadcastDataNG.rows[i].broadcasts.length > lBroadcastDataNG.rowPositions[i])) ? lBroadcastDataNG.rows[i].broadcasts[lBroadcastDataNG.rowPositions[i]] : null;

				if (c != null)
				{
					// A row starting exactly at the requested time is scrolled to directly.
					if (c.time == pTime)
					{
						buddyScrollTo(getScrollX(), getRowTop(i));
						return;
					}
					else if (c.time > pTime)
					{
						// The first row starting later than pTime means the target lies above:
						// start one row up, then move up while the row above p shows a broadcast
						// starting at t, the time of row i. For times 20:00, 20:15, 20:30 and a
						// request for 20:20, i is 2 and p ends at 1.
						int p = i > 0 ? i - 1 : i;
						final int t = c.time;

						for (; p > 0; p--)
						{
							if ((lBroadcastDataNG.rows[p - 1] == null) || (lBroadcastDataNG.rows[p - 1].broadcasts == null) || (lBroadcastDataNG.rowPositions[p - 1] < 0) || (lBroadcastDataNG.rows[p - 1].broadcasts.length <= lBroadcastDataNG.rowPositions[p - 1])) break;
							if (lBroadcastDataNG.rows[p - 1].broadcasts[lBroadcastDataNG.rowPositions[p - 1]].time != t) break;
						}

						buddyScrollTo(getScrollX(), getRowTop(p));
						return;
					}

				}
			}
		}
	}


	/**
	 * A user scroll or fling overrides stored scroll requests so they do not pull the list back
	 * later; relayout runs on each scroll because which ads are visible depends on the scroll
	 * position.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		if (isScrolling())
		{
			// override former scroll requests
			aLocalScrollToTime = -1;
			aLocalScrollToX = -1;
			aLocalScrollToY = -1;
		}

		relayout();
	}

	/**
	 * Lays out and redraws before the base class handles the attach, so positions are ready for
	 * the first frame.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		relayout();
		invalidate();

		super.onAttachedToWindow();
	}

	/**
	 * Calculates the bounding box of all elements and other positions
	 * 
	 */
	synchronized private boolean relayout()
	{
		// synchronized plus the running flag keeps a second relayout from starting while one is in
		// progress, even on the same thread.
		final BroadcastDataNG lBroadcastData = aData;

		// Weak data is skipped entirely, leaving old positions untouched.
		if ((lBroadcastData == null) || lBroadcastData.isWeak())
		{
			return false;
		}

		if (aRelayoutIsRunning)
		{
			return false;
		}

		aRelayoutIsRunning = true;

		final boolean lIsLoading = lBroadcastData.isLoading();
		int lBottom = 0;
		boolean lInvalid = false;
		int lAds = 0;

		// Cleared first so a return below leaves no stale row table.
		aBroadcastBottomPos = null;

		// With no channels or no width there is nothing to place; the height drops to zero unless
		// data is still loading.
		if ((aBroadcastChannels == EMPTY_CHANNELS) || (getWidth() <= 0))
		{
			if (aBottom != 0)
			{
				if (!lIsLoading) aBottom = 0;
				aRelayoutIsRunning = false;
				setRowPositionOnSiblings();
				return true;
			}

			aRelayoutIsRunning = false;
			setRowPositionOnSiblings();
			return false;
		}

		// Elements placed per row: two for type 2 on tablets, all for type 1 (where every
		// broadcast is its own row), one otherwise.
		final int lMaxRows = (lBroadcastData.type == 2) && TABLET ? 2 : ((lBroadcastData.type == 1) ? Integer.MAX_VALUE : 1);

		// Ads are treated as visible when their top lies from one view height above the viewport
		// to one view height below it.
		final int lTopVisibility = Math.max(0, getScrollY() - getHeight());
		final int lBottomVisibility = getHeight() * 2 + getScrollY();

		// layout all elements
		for (int i = 0; i < aBroadcastChannels.length; i++)
		{
			final BroadcastElement[] lBroadcastRow = aBroadcastChannels[i];

			// A missing or empty row still takes one row height, so rows further down keep their
			// places while data loads.
			if ((lBroadcastRow == null) || (lBroadcastRow.length <= 0))
			{
				lBottom += aRowHeight;
				continue;
			}

			for (int p = 0; (p < lBroadcastRow.length) && (p < lMaxRows); p++)
			{
				final BroadcastElement element = lBroadcastRow[p];

				// Type 1: every broadcast gets an ad slot before it and a row of its own, so
				// lBottom moves down after each element.
				if (lBroadcastData.type == 1)
				{
					final int u = lAds++;

					final View lView = getAdView(u, (lTopVisibility <= lBottom) && (lBottomVisibility > lBottom));

					if ((lView != null) && (lView.getMeasuredHeight() > 0))
					{
						// An ad view is moved only when its top has changed, to avoid needless
						// layout passes.
						if (lBottom != lView.getTop())
						{
							lView.layout(lView.getLeft(), lBottom, lView.getMeasuredWidth(), lBottom + lView.getMeasuredHeight());
						}

						// An ad set to GONE keeps its slot but adds no height.
						if (lView.getVisibility() != View.GONE) lBottom += lView.getMeasuredHeight();
					}

					// Any moved element marks the layout changed, which is what relayout returns.
					if ((element.top != lBottom) || (element.bottom != (lBottom + aRowHeight)))
					{
						element.bottom = lBottom + aRowHeight;
						element.top = lBottom;
						lInvalid = true;
					}

					lBottom = element.bottom;
				}
				else
				{
					// only the first element of a row gets an ad
					if (p == 0)
					{
						final int u = lAds++;

						final View lView = getAdView(u, (lTopVisibility <= lBottom) && (lBottomVisibility > lBottom));

						if ((lView != null) && (lView.getMeasuredHeight() > 0))
						{
							if (lBottom != lView.getTop())
							{
								lView.layout(lView.getLeft(), lBottom, lView.getMeasuredWidth(), lBottom + lView.getMeasuredHeight());
							}

							if (lView.getVisibility() != View.GONE) lBottom += lView.getMeasuredHeight();
						}
					}

					if ((element.top != lBottom) || (element.bottom != (lBottom + aRowHeight)))
					{
						element.bottom = lBottom + aRowHeight;
						element.top = lBottom;
						lInvalid = true;
					}
					
					// lBottom moves down only after the last element placed in the row, so
					// side-by-side elements stay on one line.
					if ((p == (lMaxRows - 1)) || (p == (lBroadcastRow.length - 1)))
					{
						lBottom = element.bottom;
					}
				}
			}
		}

		// update the total height, while loading it may only grow
		if ((aBottom != lBottom) && (!lIsLoading || (aBottom < lBottom)))
		{
			aBottom = lBottom;
			lInvalid = true;
		}

		// create row positions
		if ((aBroadcastChannels.length > 0) && (aBroadcastChannels[0] != null))
		{
			// One bottom per row plus a final slot. For rows with bottoms 200 and 400 and a total
			// height of 550 (an ad after the last row), the table is 200, 400, 550; with total 400
			// the final slot is -1.
			aBroadcastBottomPos = new int[aBroadcastChannels.length + 1];
			int p = 0;
			int l = 0;
			for (final BroadcastElement[] lBroadcastChannel : aBroadcastChannels)
			{
				if ((lBroadcastChannel == null) || (lBroadcastChannel.length <= 0))
				{
					l += aRowHeight;
					aBroadcastBottomPos[p++] = l;
				}
				else
				{
					l = lBroadcastChannel[0].bottom;
					aBroadcastBottomPos[p++] = l;
				}
			}

			// The final slot holds the total height only when something below the last row makes
			// it taller.
			if (aBottom != l)
			{
				aBroadcastBottomPos[aBroadcastChannels.length] = aBottom;
			}
			else
			{
				aBroadcastBottomPos[aBroadcastChannels.length] = -1;
			}
		}
		
		aRelayoutIsRunning = false;

		setRowPositionOnSiblings();

		// True when any element or the total height moved, telling the caller that a redraw is
		// needed.
		return lInvalid;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// A new width changes the element columns, so horizontal bounds are recomputed and text
		// layouts dropped.
		if (w != oldw)
		{
			reset();

			// Right edge is the width plus one density unit, the left edge one density unit plus
			// aShiftLeft; aLeft is the text start limit used by buildLayout.
			aRight = getScrollMaxX() + getWidth() + Math.round(getResources().getDisplayMetrics().density);
			aLeft = (Math.round(getResources().getDisplayMetrics().density) + aShiftLeft);
		}

		// A pending time request takes priority over pending coordinates; both need the new size
		// to work.
		if (aLocalScrollToTime != -1)
		{
			scrollToTime(aLocalScrollToTime, false);
		}
		else if ((aLocalScrollToY >= 0) || (aLocalScrollToX >= 0))
		{
			scrollToCoords(aLocalScrollToX, aLocalScrollToY);
		}
	}

	/**
	 * Recomputes the horizontal bounds of existing elements for the current width without
	 * rebuilding the elements.
	 */
	private void reset()
	{
		final Rect lRect = new Rect();
		final BroadcastDataNG lBroadcastData = aData;

		if (lBroadcastData != null)
		{
			// Type 1 elements span from aShiftLeft to the full width.
			if (lBroadcastData.type == 1)
			{
				if ((aBroadcastChannels.length <= 0) || (aBroadcastChannels[0] == null)) return;

				lRect.set(aShiftLeft, 0, getWidth(), aRowHeight);

				for (final BroadcastElement lBroadcastElement : aBroadcastChannels[0])
				{
					lBroadcastElement.in = lRect.left;
					lBroadcastElement.out = lRect.right;
				}
			}
			else
			{
				final boolean lIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				
				if (lBroadcastData.type == 2)
				{
					
					// Type 2 splits the width left after aShiftLeft and the image columns (two in
					// landscape, one in portrait) into two text columns.
					lRect.set(0, 0, (getWidth() - aShiftLeft - aImageWidth * (lIsLandscape ? 2 : 1)) / 2, aRowHeight);
				}
				else
				{
					lRect.set(0, 0, getWidth(), aRowHeight);
				}

				for (final BroadcastElement[] lBroadcastRow : aBroadcastChannels)
				{
					if (lBroadcastRow == null)
					{
						continue;
					}

					int u = 1;
					
					for (final BroadcastElement lBroadcastElement : lBroadcastRow)
					{
						// Worked example for type 2 with width 1200, shift 0 and image 240.
						// Landscape: the column is 360, so the first element is 0 to 600 and the
						// second 600 to 1200, each with an image. Portrait: the column is 480, so
						// the first is 0 to 720 with an image and the second is 720 to 1200
						// without one.
						lBroadcastElement.in = lRect.left + aShiftLeft + aShifting;
						lBroadcastElement.out = lRect.right + aShiftLeft + (!lIsLandscape && u != 1 ? 0 : aImageWidth) - aShifting;

						// The layout is dropped so onDraw rebuilds the text for the new width.
						lBroadcastElement.layout = null;

						lRect.offset(lRect.width() + (!lIsLandscape && u != 1 ? 0 : aImageWidth), 0);
						
						u++;
					}

					// Back to the left edge for the next row.
					lRect.offset(-lRect.left, 0);
				}
			}
		}
	}


	protected int lookupChannel(final PointF pPoint)
	{
		final BroadcastDataNG lBroadcastData = aData;

		if (lBroadcastData != null)
		{
			// Touch y in content coordinates; the rows are matched by the bounds of their first
			// element.
			final int lY = (int)(pPoint.y + getScrollY());
			final int l = aBroadcastChannels.length;

			for (int i = 0; i < l; i++)
			{
				if ((aBroadcastChannels[i] == null) || (aBroadcastChannels[i].length <= 0)) continue;

				final BroadcastElement lBroadcastElement = aBroadcastChannels[i][0];

				if ((lY >= lBroadcastElement.top) && (lY < lBroadcastElement.bottom))
				{
					// need to check the channel here

					if ((lBroadcastData.type == 1) && ((i < 0) || (aBroadcastChannels.length <= 0) || (aBroadcastChannels[0] == null) || (aBroadcastChannels[0].length <= i))) continue;

					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Finds the broadcast under a touch and fills the marker with the row, the index within the
	 * row and the broadcast id; returns false when nothing is hit.
	 */
	@Override
	protected boolean lookupElement(final PointF pPoint, final BroadcastMarker pMarker)
	{
		final BroadcastDataNG lBroadcastData = aData;

		if (lBroadcastData == null) return false;

		// Touch point moved into content coordinates by the scroll offsets.
		int l = (int)pPoint.x + getScrollX();
		int u = (int)(pPoint.y + getScrollY());

		int c = -1;

		// In type 1 all elements sit in row 0, so the vertical match gives the broadcast index
		// rather than a row.
		if (lBroadcastData.type == 1)
		{
			if ((aBroadcastChannels.length <= 0) || (aBroadcastChannels[0] == null) || (aBroadcastChannels[0].length <= 0)) return false;

			for (int i = 0; i < aBroadcastChannels[0].length; i++)
			{
				if (aBroadcastChannels[0][i] == null) continue;

				final BroadcastElement lBroadcastElement = aBroadcastChannels[0][i];

				if ((u >= lBroadcastElement.top) && (u < lBroadcastElement.bottom))
				{
					c = i;
					break;
				}
			}
		}
		else
		{			
			// Other types: the row is found by the vertical bounds of its first element, since all
			// elements in a row share them.
			for (int i = 0; i < aBroadcastChannels.length; i++)
			{
				if ((aBroadcastChannels[i] == null) || (aBroadcastChannels[i].length <= 0)) continue;

				final BroadcastElement lBroadcastElement = aBroadcastChannels[i][0];

				if ((u >= lBroadcastElement.top) && (u < lBroadcastElement.bottom))
				{
					c = i;
					break;
				}
			}
		}

		// Within the row the element is found by x; the broadcast index is rowPositions[c] plus
		// the element index, and every index is bounds-checked first.
		if ((lBroadcastData.type == 2) || (lBroadcastData.type == 6) || (lBroadcastData.type == 7))
		{
			if ((c < 0) || (aBroadcastChannels.length <= c) || (lBroadcastData.rows == null) || (lBroadcastData.rows.length <= c) || (lBroadcastData.rows[c] == null) || (lBroadcastData.rowPositions == null) || (lBroadcastData.rowPositions.length <= c)) return false;

			final BroadcastElement[] lBroadcastRow = aBroadcastChannels[c];
			final int t = lBroadcastRow != null ? lBroadcastRow.length : 0;


			for (int i = 0; i < t; i++)
			{
				final BroadcastElement lBroadcastElement = lBroadcastRow[i];

				if ((lBroadcastElement.in <= l) && (lBroadcastElement.out > l))
				{
					if ((lBroadcastData.rows[c].broadcasts != null) && (lBroadcastData.rows[c].broadcasts.length > (lBroadcastData.rowPositions[c] + i)) && (lBroadcastData.rows[c].broadcasts[lBroadcastData.rowPositions[c] + i] != null))
					{
						pMarker.channel = c;
						pMarker.broadcast = i;
						// The marker keeps the index within the visible row, while the id comes
						// from the absolute position in the channel's list.
						pMarker.broadcastId = lBroadcastData.rows[c].broadcasts[i + lBroadcastData.rowPositions[c]].id;

						return true;
					}
				}
			}
		}
		else if ((lBroadcastData.type == 1) && (c >= 0) && (aBroadcastChannels.length > 0) && (aBroadcastChannels[0] != null) && (aBroadcastChannels[0].length > c))
		{
			// Type 1 reports channel 0 and the broadcast index found by the vertical search.
			pMarker.channel = 0;
			pMarker.broadcast = c;
			pMarker.broadcastId = lBroadcastData.rows[0].broadcasts[c].id;

			return true;
		}

		return false;
	}

	@Override
	protected void invalidate(final BroadcastMarker pMarker)
	{
		if (pMarker.fits(this, aBroadcastChannels))
		{
			final BroadcastElement element = aBroadcastChannels[pMarker.channel][pMarker.broadcast];

			// Redraws the marked element only when it overlaps the rectangle last stored in aRect
			// (the clip bounds in onDraw or the viewport elsewhere).
			if ((element != null) && (aRect.left < element.out) && (aRect.right > element.in) && (aRect.bottom > element.top) && (aRect.top < element.bottom))
			{
				invalidate(element.in, element.top, element.out, element.bottom);
			}
		}
	}

	@Override
	protected void scrollToElement(final BroadcastMarker pMarker)
	{
		if (pMarker.fits(this, aBroadcastChannels))
		{
			// Viewport in content coordinates, leaving out the shifted left column.
			aRect.left = getScrollX() + aShiftLeft;
			aRect.top = getScrollY();
			aRect.right = getWidth() + aRect.left - aShiftLeft;
			aRect.bottom = getHeight() + aRect.top;

			final BroadcastElement element = aBroadcastChannels[pMarker.channel][pMarker.broadcast];
			final int t = element.top;
			final int b = element.bottom;

			// The viewport moves only as far as needed to show the element: horizontally first,
			// then vertically.
			if (!aRect.contains(element.in, t, element.out, b))
			{
				// we have to move to the element
				if (aRect.width() < (element.out - element.in))
				{
					// An element wider than the viewport is aligned to its left edge.
					aRect.offsetTo(element.in, aRect.top);
				}
				else if (aRect.right < element.out)
				{
					aRect.offsetTo(element.out - aRect.width(), aRect.top);
				}
				else if (aRect.left > element.in)
				{
					aRect.offsetTo(element.in, aRect.top);
				}
				// Top wins over bottom, so an element taller than the viewport is shown from its
				// top.
				if (aRect.top > t)
				{
					aRect.offsetTo(aRect.left, t);
				}
				else if (aRect.bottom < b)
				{
					aRect.offsetTo(aRect.left, b - aRect.height());
				}

				// With getScrollMaxX returning 0 this clamp always gives aShiftLeft, so the scroll
				// that follows keeps x at zero.
				aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));

				buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
			}
		}
	}

	/**
	 * Returns how many milliseconds may pass before the visible progress bars or the next
	 * broadcast start need a redraw, or -1 if none are visible.
	 */
	@Override
	protected long calculateNextRefresh()
	{
		long when = -1;
		// Elements checked per row: two for type 2, one for types 6 and 7.
		int u = 2;
		long p = 0;
		int c;

		if (aData != null)
		{
			aRect.left = getScrollX();
			aRect.top = getScrollY();
			aRect.right = aRect.left + getWidth();
			aRect.bottom = aRect.top + getHeight();

			if (!aRect.isEmpty())
			{
				// Index of the first row at the top of the viewport.
				final int v = (aRect.top - aShiftTop) / aRowHeight;

				if ((aData.type == 6) || (aData.type == 2) || (aData.type == 7))
				{
					if (aData.type == 2) u = 2;
					if (aData.type == 6) u = 1;
					if (aData.type == 7) u = 1;

					// Current time in seconds, mapped the same way as the broadcast times so the
					// two can be compared.
					c = (int)BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int)(System.currentTimeMillis() / 1000L));

					if ((c > 0) && (v >= 0) && (aData.rows.length > v))
					{
						int w = 0;

						// Last visible row, exclusive, rounded up: a 700 px viewport with 200 px
						// rows from row v checks v to v+3.
						final int l = Math.min(aData.rows.length, v + aRect.height() / aRowHeight + (aRect.height() % aRowHeight == 0 ? 0 : 1));

						for (int i = v; i < l; i++)
						{
							final BroadcastChannelNG lBroadcastChannel = aData.rows[i];

							// Rows with no position or a position past the end of their list are
							// skipped.
							if ((lBroadcastChannel == null) || (aData.rowPositions[i] == -1) || (lBroadcastChannel.broadcasts.length <= aData.rowPositions[i])) continue;

							for (int a = 0; a < u; a++)
							{
								if ((lBroadcastChannel.broadcasts.length > (aData.rowPositions[i] + a)))
								{
									final BroadcastNG b = lBroadcastChannel.broadcasts[aData.rowPositions[i] + a];

									// w holds the start of a broadcast that has not begun; p holds
									// the longest duration among the running ones.
									if (b.time > c)
									{
										w = b.time;
									}
									else if (b.timeEnd > c)
									{
										p = Math.max(b.timeEnd - b.time, p);
									}
								}
							}
						}

						// While a broadcast is running, the refresh interval is its length divided
						// by the progress width in pixels, so the bar is redrawn about once per
						// pixel of progress. Example: 3600 s across 255 px gives about 14 s,
						// returned in milliseconds. Otherwise,
						// the wait is until the next broadcast starts.
						if (p != 0)
						{
							when = p * 1000L / aTimeProgress.width();
						}
						else if (w != 0)
						{
							when = (w - c) * 1000L;
						}
					}
				}
				else if (aData.type == 1)
				{
					c = (int)BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int)(System.currentTimeMillis() / 1000L));

					// Type 1: v indexes broadcasts directly because each one takes its own row.
					if ((c > 0) && (v >= 0) && (aData.rows.length > 0) && (aData.rows[0] != null) && (aData.rows[0].broadcasts.length > v))
					{
						final BroadcastChannelNG lBroadcastChannel = aData.rows[0];
						final BroadcastNG lBroadcast[] = lBroadcastChannel != null ? lBroadcastChannel.broadcasts : null;
						int w = 0;

						final int l = Math.min(lBroadcast.length, v + aRect.height() / aRowHeight + (aRect.height() % aRowHeight == 0 ? 0 : 1));

						for (int i = v; i < l; i++)
						{
							final BroadcastNG b = lBroadcast[i];

							if (b.time > c)
							{
								w = b.time;
							}
							else if (b.timeEnd > c)
							{
								p = Math.max(b.timeEnd - b.time, p);
							}
						}

						if (p != 0)
						{
							// evaluate timer before next update
							when = p * 1000L / aTimeProgress.width();
						}
						else if (w != 0)
						{
							// broadcast start in the future,
							// create a next broadcast event
							when = (w - c) * 1000L;
						}
					}
				}
			}
		}

		return when;
	}

	/**
	 * Under the map's lock, pending downloads are cancelled and bitmaps recycled before the map is
	 * emptied, so no task result or bitmap outlives the clear.
	 */
	@Override
	protected void clearImages()
	{
		synchronized (aBitmaps)
		{
			// clean up all images, AsyncTask and cached bitmaps
			for (final Object obj : aBitmaps.values())
			{
				if (obj instanceof HttpClientTask)
				{
					((HttpClientTask)obj).cancel();
				}
				else if (obj instanceof Bitmap)
				{
					((Bitmap)obj).recycle();
				}
			}

			// clear HashMap.
			aBitmaps.clear();
		}
	}


	/**
	 * Rebuilds the elements only when the update is for the data this view shows, then replays
	 * deferred scrolls and lays out again.
	 */
	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG newInstance)
	{
		super.onBroadcastDataUpdate(newInstance);

		/*
		 * Only if this broadcast was given:
		 */
		if (aData == newInstance)
		{
			// create a new list of broadcast channels (broadcast rows) with
			// instances of broadcast elements
			final Rect lRect = new Rect();

			// Type 1: one full-width element per broadcast; relayout fills in the real top and
			// bottom afterwards.
			if (newInstance.type == 1)
			{
				if (newInstance.rows.length > 0)
				{
					final BroadcastChannelNG lBroadcastChannel = newInstance.rows[0];

					if ((lBroadcastChannel != null) && (lBroadcastChannel.broadcasts.length >= 0))
					{
						// create a single row and update the layout
						lRect.set(aShiftLeft, 0, getWidth(), aRowHeight);

						final int l = lBroadcastChannel.broadcasts.length;

						final BroadcastElement lBroadcastRow[] = new BroadcastElement[l];

						for (int i = 0; i < l; i++)
						{
							final BroadcastElement lBroadcastElement = new BroadcastElement();

							lBroadcastRow[i] = lBroadcastElement;

							lBroadcastElement.in = lRect.left;
							lBroadcastElement.out = lRect.right;
							// A provisional height of one row until relayout runs.
							lBroadcastElement.bottom = aRowHeight;
						}

						aBroadcastChannels[0] = lBroadcastRow;
					}

					// deferred scrollToTime, only on the main thread
					if ((aLocalScrollToTime != -1) && (getContext().getMainLooper().getThread() == Thread.currentThread()))
					{
						// Deferred time scrolls run only on the main thread; from other threads
						// they stay pending for computeScroll.
						scrollToTime(aLocalScrollToTime, false);
					}
				}
			}
			else
			{
				// Same column formula as in reset: two columns for type 2, one otherwise, with
				// image columns taken off the width.
				final int maxElementsPerRow = newInstance.type == 2 ? 2 : 1;
				final boolean lIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				lRect.set(0, 0, (getWidth() - aShiftLeft - aImageWidth * (lIsLandscape ? maxElementsPerRow : 1)) / maxElementsPerRow, aRowHeight);
				
				if ((newInstance.type == 6) || (newInstance.type == 7))
				{
					// Types 6 and 7 get a fresh, empty array when the row count changes, so all
					// their elements are rebuilt.
					if (newInstance.rows.length != aBroadcastChannels.length) aBroadcastChannels = new BroadcastElement[newInstance.rows.length][];
				}
				else
				{
					aBroadcastChannels = Helper.resize(aBroadcastChannels, newInstance.rows.length);
				}

				for (int i = 0; i < newInstance.rows.length; i++)
				{
					// Rows that already have elements are kept; only missing rows are built here.
					if (aBroadcastChannels[i] != null) continue;

					final BroadcastChannelNG lBroadcastChannel = newInstance.rows[i];

					// A missing channel or a negative position leaves the row null, which
					// hasSurfaceLoadingElements reports as still loading.
					if ((lBroadcastChannel == null) || (newInstance.rowPositions[i] < 0)) continue;

					final BroadcastElement lBroadcastRow[];

					if (lBroadcastChannel.broadcasts.length > newInstance.rowPositions[i])
					{
						// Elements in the row: at most the per-row maximum and no more than the
						// broadcasts left. A list of 10 with position 9 gives a single element for
						// type 2.
						final int maxBroadcastInRow = Math.min(maxElementsPerRow, (lBroadcastChannel.broadcasts.length - newInstance.rowPositions[i]));
						lBroadcastRow = new BroadcastElement[maxBroadcastInRow];

						for (int u = 0; u < maxBroadcastInRow; u++)
						{
							final BroadcastElement lBroadcastElement = new BroadcastElement();

							// The broadcasts just before and after each element are stored so a
							// drag can show the neighbour that slides in.
							if (newInstance.rowPositions[i] + u - 1 >= 0)
							{
								final BroadcastNG before = lBroadcastChannel.broadcasts[newInstance.rowPositions[i] + u - 1];

								if (before != null) lBroadcastElement.before = before;
							}

							if (newInstance.rowPositions[i] + u + 1 < lBroadcastChannel.broadcasts.length)
							{
								final BroadcastNG after = lBroadcastChannel.broadcasts[newInstance.rowPositions[i] + u + 1];

								if (after != null) lBroadcastElement.after = after;
							}
							
							lBroadcastElement.in = lRect.left + aShiftLeft + aShifting;
							// The first element always has room for an image; later ones only in
							// landscape.
							lBroadcastElement.out = lRect.right + aShiftLeft + (!lIsLandscape && u != 0 ? 0 : aImageWidth) - aShifting;
							lBroadcastElement.channelId = lBroadcastChannel.channelId;

							lBroadcastRow[u] = lBroadcastElement;

							lRect.offset(lRect.width() + (!lIsLandscape && u != 0 ? 0 : aImageWidth), 0);
						}
					}
					else
					{
						// empty element, no broad cast entries for this row
						lBroadcastRow = EMPTY_CHANNEL;
					}

					// A row whose position lies past the end of its list gets the shared
					// EMPTY_CHANNEL.
					aBroadcastChannels[i] = lBroadcastRow;

					// rows of the same channel share their elements
					if ((newInstance.type != 6) && (newInstance.type != 7))
					{
						for (int u = i + 1; u < newInstance.rows.length; u++)
						{
							// Later rows showing the same channel share this array, and the skip
							// check above then leaves them alone.
							if (newInstance.rowChannelIds[u] != lBroadcastChannel.channelId) continue;
							aBroadcastChannels[u] = aBroadcastChannels[i];
						}
					}

					// Back to the left edge for the next row.
					lRect.offset(-lRect.left, 0);
				}
			}

			// Deferred coordinates are applied only on the main thread.
			if (((aLocalScrollToY != -1) || (aLocalScrollToX != -1)) && (getContext().getMainLooper().getThread() == Thread.currentThread()))
			{
				// deferred scrollToY + scrollToX
				//
				scrollToCoords(aLocalScrollToX, aLocalScrollToY);
			}

			relayout();

			// postInvalidate is used because this method may run off the main thread, as the
			// thread checks above allow.
			postInvalidate();
		}

	}

	@Override
	public void computeScroll()
	{
		super.computeScroll();

		// Pending requests are retried each frame once no scroll animation is running; a pending
		// time takes priority over coordinates.
		if (aLocalScrollToTime != -1)
		{
			if (!isScrolling())
			{
				scrollToTime(aLocalScrollToTime, false);
			}
		}
		else if ((aLocalScrollToY != -1) || (aLocalScrollToX != -1))
		{
			if (!isScrolling())
			{
				scrollToCoords(aLocalScrollToX, aLocalScrollToY);
			}
		}

		// Ad views are refreshed on every scroll computation.
		updateAds();
	}


	@Override
	protected void onMeasure(final int pWidth, final int pHeight)
	{
		super.onMeasure(pWidth, pHeight);

		// Children, the ad views, are measured with the parent's width spec and an unspecified
		// height.
		measureChildren(pWidth, 0);
	}

	@Override
	protected void onLayout(final boolean pChanged, final int pLeft, final int pTop, final int pRight, final int pBottom)
	{
		super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);

		final int l = getChildCount();

		for (int i = 0; i < l; i++)
		{
			final View lView = getChildAt(i);

			// Children keep the left and top that relayout gave them; only their measured size is
			// applied here.
			lView.layout(lView.getLeft(), lView.getTop(), lView.getLeft() + lView.getMeasuredWidth(), lView.getTop() + lView.getMeasuredHeight());
		}

		// Runs after the children are measured and laid out, so relayout sees their real heights.
		relayout();
	}

	@Override
	protected void onDraw(final Canvas pCanvas)
	{
		super.onDraw(pCanvas);

		final BroadcastDataNG lBroadcastData = aData;

		if (lBroadcastData == null) return;

		// Fling state limits how much work is done per frame below.
		final boolean isFlinging = isFlinging();
		final boolean lIsLandscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		// Current time in seconds on the same scale as broadcast times, used for progress bars and
		// minute counts.
		final int lNow = (int)BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int)(System.currentTimeMillis() / 1000L));
		// aRect becomes the clip rectangle; tiles outside it are skipped.
		pCanvas.getClipBounds(aRect);
		
		// The drag slider is drawn only for type 2 data.
		final boolean lDrawDraggable = aAllowDrag && aData != null && aData.type == 2;
		
		// 2 dp gap between side-by-side tiles in portrait.
		final int lPadding = MetricUtil.dpToPx(2, getContext());

		if (lBroadcastData.type == 1)
		{
			if (lBroadcastData.rows.length <= 0) return;

			final BroadcastChannelNG lBroadcastChannel = lBroadcastData.rows[0];

			final BroadcastElement[] lBroadcastRow = aBroadcastChannels[0];
			if ((lBroadcastChannel == null) || (lBroadcastRow == null)) return;

			// Loops over the broadcasts of the channel and reads the element with the same index
			// from row 0.
			final int l = lBroadcastChannel.broadcasts.length;

			// count of layouts built in this pass
			int lNumberWithoutDrawable = 0;

			for (int i = 0; i < l; i++)
			{
				final BroadcastElement lBroadcastElement = lBroadcastRow[i];
				// State precedence: pressed first, then "has watch item" as selected, then
				// focused. Given the tile entries, focused alone draws the default gradient and
				// selected-with-focus draws the selected one.
				int[] state = null;

				if (this.aRect.intersects(lBroadcastElement.in, lBroadcastElement.top, lBroadcastElement.out, lBroadcastElement.bottom))
				{
					pCanvas.save();
					pCanvas.translate(lBroadcastElement.in, lBroadcastElement.top);

					final BroadcastNG lBroadcast = lBroadcastChannel.broadcasts[i];


					// touch state
					if ((aPressed.broadcastId == lBroadcast.id) && (aPressed.broadcast == i))
					{
						if (WatchItemManager.hasItem(lBroadcast.id))
						{
							if (aFocused.broadcastId == lBroadcast.id)
							{
								state = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
							}
							else
							{
								state = PRESSED_SELECTED_STATE_SET;
							}
						}
						else if ((aFocused.broadcastId == lBroadcast.id) && (aFocused.broadcast == i))
						{
							state = PRESSED_ENABLED_FOCUSED_STATE_SET;
						}
						else
						{
							state = PRESSED_ENABLED_STATE_SET;
						}
					}
					else if (WatchItemManager.hasItem(lBroadcast.id))
					{
						if ((aFocused.broadcastId == lBroadcast.id) && (aFocused.broadcast == i))
						{
							state = FOCUSED_SELECTED_STATE_SET;
						}
						else
						{
							state = ENABLED_SELECTED_STATE_SET;
						}
					}
					else
					{
						if ((aFocused.broadcastId == lBroadcast.id) && (aFocused.broadcast == i))
						{
							state = FOCUSED_STATE_SET;
						}
						else
						{
							state = EMPTY_STATE_SET;
						}
					}
					
					// draw tile
					aTileMain.setBounds(0, 0, lBroadcastElement.out - lBroadcastElement.in, lBroadcastElement.bottom - lBroadcastElement.top);
					aTileMain.setState(state);
					aTileMain.draw(pCanvas);

					// draw broadcast image
					if (lIsLandscapeMode || i == 0 || lBroadcastData.type == 1)
					{
						// set drawable and bounds
						if (updateBroadcastDrawable(lBroadcastElement, lBroadcast, isFlinging))
						{
							// Image bounds: tile padding on the left, half the text top padding at
							// the top, aImageWidth wide, down to the tile bottom minus padding.
							// setCallback lets a loading image request redraws.
							lBroadcastElement.drawable.setBounds(aTilePad.left, aTilePad.top + aTextPad.top / 2, aImageWidth + aTilePad.left, lBroadcastElement.bottom - lBroadcastElement.top - aTilePad.bottom);
							lBroadcastElement.drawable.setCallback(this);
						}

						// draw drawable
						if (lBroadcastElement.drawable != null)
						{
							// Without a loaded image the empty poster fills the same area.
							lBroadcastElement.drawable.draw(pCanvas);
						}

						// draw empty poster image
						else if (aEmptyImage != null)
						{
							aEmptyImage.setBounds(aTilePad.left, aTilePad.top + aTextPad.top / 2, aImageWidth + aTilePad.left, lBroadcastElement.bottom - lBroadcastElement.top - aTilePad.bottom);
							aEmptyImage.draw(pCanvas);
						}
					}

					// draw tile overlay
					if (aTileOverlay != null)
					{
						aTileOverlay.setBounds(0, 0, lBroadcastElement.out - lBroadcastElement.in, lBroadcastElement.bottom - lBroadcastElement.top);
						aTileOverlay.setState(state);
						aTileOverlay.draw(pCanvas);
					}

					// create a new layout or recycle the existing
					if (lBroadcastElement.layout == null)
					{
						// While flinging, at most two layouts are built per frame (counts 0 and
						// 1). Tiles past that are left without text or progress bar until a later
						// frame.
						if (!isFlinging || (lNumberWithoutDrawable <= 1))
						{
							// build the layout
							buildLayout(lBroadcastElement, lBroadcast, state, i == 0 || lIsLandscapeMode || lBroadcastData.type == 1);
							lNumberWithoutDrawable++;
						}
						else
						{
							pCanvas.restore();
							continue;
						}
					}

					// Moves to the text origin inside the tile; the restore below undoes all these
					// translations.
					pCanvas.translate(lBroadcastElement.layoutX, lBroadcastElement.layoutY);

					// draw the layout
					if (lBroadcastElement.layout != null)
					{
						lBroadcastElement.layout.draw(pCanvas);
						pCanvas.translate(0, lBroadcastElement.layout.getHeight());
					}
					else
					{
						pCanvas.translate(0, aRowHeight);
					}

					pCanvas.restore();

					// time progressing
					if ((lBroadcast.timeEnd > lNow) && (lBroadcast.time <= lNow))
					{
						// setup
						pCanvas.save();
						// The progress bar starts at the text's left edge and sits just above the
						// bottom text padding.
						pCanvas.translate(lBroadcastElement.in + lBroadcastElement.layoutX, lBroadcastElement.bottom - aTextPad.bottom - aDrawableTimeProgress.getIntrinsicHeight());

						// draw background
						final int width = aDrawableTimeProgress.getIntrinsicWidth();
						final int height = aDrawableTimeProgress.getIntrinsicHeight();
						// The fill runs over the bar width plus two cap widths and is shifted left
						// by one cap. With a 10 px cap and an 85 px bar, halfway gives right 52
						// and bounds -10 to 42; at the end 105 gives -10 to 95, clipped to 85, so
						// the cap is hidden when the bar is full.
						final int right = (int)((lNow - lBroadcast.time) / (float)(lBroadcast.timeEnd - lBroadcast.time) * (aTimeProgressWidth + 2 * width));
						aDrawableTimeProgress.setBounds(-width, 0, right - width, height);

						pCanvas.save();
						// The clip keeps the gray background and the red fill inside the bar
						// width.
						pCanvas.clipRect(0, 0, aTimeProgressWidth, height);
						pCanvas.drawColor(aTimeProgressBgColor);
						aDrawableTimeProgress.draw(pCanvas);

						pCanvas.restore();

						// draw text after time
						// calculate minutes since beginning of broad cast
						final int minutes = (lNow - lBroadcast.time)/60;
						// Whole minutes since the start, rounded down by integer division.
						final String timeText = String.format(Locale.GERMAN, "seit %d Min.", minutes);
						aPaintAfter.getTextBounds(timeText, 0, timeText.length(), aTextBounds);
						// Text goes to the right of the bar; a baseline at minus the bounds top
						// puts the text top level with the bar top, lowered by half the descent.
						pCanvas.drawText(timeText, aTimeProgressWidth + aTextPad.left, -aTextBounds.top + aTextBounds.bottom/2, aPaintAfter);

						// takedown
						pCanvas.restore();
					}
				}
			}
		}
		else
		{
			// Types other than 1: one array of elements per row, drawn row by row.
			final int l = aBroadcastChannels.length;

			for (int i = 0; i < l; i++)
			{
				final BroadcastElement lBroadcastRow[] = aBroadcastChannels[i];
				if (lBroadcastRow == null) continue;

				// The channel for row i, or null when the data has no such row.
				final BroadcastChannelNG lBroadcastChannel = (lBroadcastData.rows != null && lBroadcastData.rows.length > i) ? lBroadcastData.rows[i] : null;

				// Only the row being dragged is drawn shifted by the drag offset.
				int o = aDragging && aDragChannel == i ? aDragX : 0;
				// Elements drawn: the row length, but no more than the broadcasts left after the
				// row position.
				final int n = lBroadcastChannel != null ? Math.min(lBroadcastRow.length, (lBroadcastChannel.broadcasts.length - lBroadcastData.rowPositions[i])) : 0;

				for (int u = 0; u < n; u++)
				{
					int[] state = null;
	
					if (aDragChannel == i && o != 0 && aDragElement != null)
					{
						// The incoming neighbour tile is drawn once per dragged row, before the
						// row's own tiles, so those tiles cover it.
						if (u == 0)
						{
							final int width = getWidth() - aShiftLeft;
							final int lXOrigin = (width - (lIsLandscapeMode ? aImageWidth * 2 : aImageWidth)) / 2;
							
							final int lXOffsetBloomPosition = lXOrigin + (lIsLandscapeMode ? aImageWidth : 0);
							final int lXOffsetDecayPosition = lXOrigin + aImageWidth;
							
							pCanvas.save();
							
							// A drag to the right places the neighbour to the left of the row's
							// start; a drag to the left places it past the right edge, so it
							// slides in from the side it comes from.
							final int lXOffset = o > 0 ? -lXOffsetBloomPosition : lXOffsetBloomPosition + lXOffsetDecayPosition;
							
							pCanvas.translate(aDragElement.in + o + lXOffset, aDragElement.top);

							// Dragging left in portrait, the neighbour tile leaves the 2 dp gap at
							// its left edge.
							if (o < 0 && !lIsLandscapeMode)
							{
								aTileMain.setBounds(lPadding, 0, aDragElement.out - aDragElement.in, aDragElement.bottom - aDragElement.top);
							}
							else
							{
								aTileMain.setBounds(0, 0, aDragElement.out - aDragElement.in, aDragElement.bottom - aDragElement.top);
							}
							aTileMain.setState(EMPTY_STATE_SET);
							aTileMain.draw(pCanvas);
							
							// The neighbour tile shows an image only in landscape, matching
							// createDragElement, which reserves image room only there.
							if (lIsLandscapeMode)
							{
								// draw broadcast image
								if (updateBroadcastDrawable(aDragElement, aDragElement.current, isFlinging))
								{
									aDragElement.drawable.setBounds(aTilePad.left, aTilePad.top + aTextPad.top / 2, aImageWidth + aTilePad.left, aDragElement.bottom - aDragElement.top - aTilePad.bottom);
									aDragElement.drawable.setCallback(this);
								}

								// draw drawable
								if (aDragElement.drawable != null)
								{
									aDragElement.drawable.draw(pCanvas);
								}
								// draw empty poster image
								else if (aEmptyImage != null)
								{
									aEmptyImage.setBounds(aTilePad.left, aTilePad.top + aTextPad.top / 2, aImageWidth + aTilePad.left, aDragElement.bottom - aDragElement.top - aTilePad.bottom);
									aEmptyImage.draw(pCanvas);
								}
							}
							
							
							// create a new layout or recycle the existing
							if (aDragElement.layout == null)
							{
								// build the layout
								buildLayout(aDragElement, aDragElement.current, EMPTY_STATE_SET, lIsLandscapeMode);
							}

							// A neighbour tile is always given text; buildLayout sets a dummy
							// layout when building fails.
							pCanvas.translate(aDragElement.layoutX, aDragElement.layoutY);

							// draw the layout
							aDragElement.layout.draw(pCanvas);
							
							pCanvas.restore();
						}
					}
					
					final BroadcastElement lBroadcastElement = lBroadcastRow[u];
					
					// Culling uses the bounds shifted by the drag offset, since that is where the
					// tile is drawn.
					if (this.aRect.intersects(lBroadcastElement.in + o, lBroadcastElement.top, lBroadcastElement.out + o, lBroadcastElement.bottom))
					{
						pCanvas.save();
						pCanvas.translate(lBroadcastElement.in + o, lBroadcastElement.top);

						// The broadcast is the element index plus the row position within the
						// channel's list.
						final BroadcastNG lBroadcast = lBroadcastChannel.broadcasts[lBroadcastData.rowPositions[i] + u];

						// touch state
						if ((aPressed.broadcastId == lBroadcast.id) && (aPressed.channel == i))
						{
							// Same precedence as in type 1, but pressed and focused are matched by
							// row instead of broadcast index.
							if (WatchItemManager.hasItem(lBroadcast.id))
							{
								if (aFocused.broadcastId == lBroadcast.id)
								{
									state = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
								}
								else
								{
									state = PRESSED_SELECTED_STATE_SET;
								}
							}
							else if ((aFocused.broadcastId == lBroadcast.id) && (aFocused.channel == i))
							{
								state = PRESSED_ENABLED_FOCUSED_STATE_SET;
							}
							else
							{
								state = PRESSED_ENABLED_STATE_SET;
							}
						}
						else if (WatchItemManager.hasItem(lBroadcast.id))
						{
							if ((aFocused.broadcastId == lBroadcast.id) && (aFocused.channel == i))
							{
								state = FOCUSED_SELECTED_STATE_SET;
							}
							else
							{
								state = ENABLED_SELECTED_STATE_SET;
							}
						}
						else
						{
							if ((aFocused.broadcastId == lBroadcast.id) && (aFocused.channel == i))
							{
								state = FOCUSED_STATE_SET;
							}
							else
							{
								state = EMPTY_STATE_SET;
							}
						}

						// The separator is 2 dp wider than the tile, so the gap left by the inset
						// tile bounds below shows white.
						aSeperator.setBounds(0, 0, lBroadcastElement.out - lBroadcastElement.in + lPadding, lBroadcastElement.bottom - lBroadcastElement.top);
						// draw tile
						if (lIsLandscapeMode)
						{
							// Landscape tiles fill their element completely.
							aTileMain.setBounds(0, 0, lBroadcastElement.out - lBroadcastElement.in, lBroadcastElement.bottom - lBroadcastElement.top);
						}
						else if (!lIsLandscapeMode && o < 0)
						{
							// Portrait while dragging left: gap on the left side of the tile.
							aTileMain.setBounds(lPadding, 0, lBroadcastElement.out - lBroadcastElement.in - lPadding, lBroadcastElement.bottom - lBroadcastElement.top);
							aSeperator.draw(pCanvas);
						}
						//Draw element no.1
						else if (!lIsLandscapeMode && u == 0)
						{
							// First portrait tile: gap on the right, next to the second tile.
							aTileMain.setBounds(0, 0, lBroadcastElement.out - lBroadcastElement.in - lPadding, lBroadcastElement.bottom - lBroadcastElement.top);
							aSeperator.draw(pCanvas);
						}
						else
						{
							// Any other portrait tile: gap on the left.
							aTileMain.setBounds(lPadding, 0, lBroadcastElement.out - lBroadcastElement.in, lBroadcastElement.bottom - lBroadcastElement.top);
						}
						
						
						
						aTileMain.setState(state);
						aTileMain.draw(pCanvas);

						

						// draw broadcast image
						if (lIsLandscapeMode || u == 0)
						{
							// set drawable and bounds
							if (updateBroadcastDrawable(lBroadcastElement, lBroadcast, isFlinging))
							{
								// Same image bounds as in type 1 and setDrawableBounds.
								lBroadcastElement.drawable.setBounds(aTilePad.left, aTilePad.top + aTextPad.top / 2, aImageWidth + aTilePad.left, lBroadcastElement.bottom - lBroadcastElement.top - aTilePad.bottom);
								lBroadcastElement.drawable.setCallback(this);
							}

							// draw drawable
							if (lBroadcastElement.drawable != null)
							{
								lBroadcastElement.drawable.draw(pCanvas);
							}
							// draw empty poster image
							else if (aEmptyImage != null)
							{
								aEmptyImage.setBounds(aTilePad.left, aTilePad.top + aTextPad.top / 2, aImageWidth + aTilePad.left, lBroadcastElement.bottom - lBroadcastElement.top - aTilePad.bottom);
								aEmptyImage.draw(pCanvas);
							}
						}	
						
						// create a new layout or recycle the existing
						if (lBroadcastElement.layout == null)
						{
							// build the layout
							buildLayout(lBroadcastElement, lBroadcast, state, u == 0 || lIsLandscapeMode);
						}
						
						
						// draw tile overlay
						if (aTileOverlay != null)
						{
							aTileOverlay.setBounds(0, 0, lBroadcastElement.out - lBroadcastElement.in, lBroadcastElement.bottom - lBroadcastElement.top);
							aTileOverlay.setState(state);
							aTileOverlay.draw(pCanvas);
						}
						
						
						pCanvas.translate(lBroadcastElement.layoutX, lBroadcastElement.layoutY);

						// draw the layout
						if (lBroadcastElement.layout != null)
						{
							lBroadcastElement.layout.draw(pCanvas);
							pCanvas.translate(0, lBroadcastElement.layout.getHeight());
						}
						else
						{
							pCanvas.translate(0, aRowHeight);
						}

						pCanvas.restore();

						// The slider icon is drawn on the second element only, right-aligned with
						// 5 dp padding and centered vertically.
						if (lDrawDraggable && u == 1)
						{
							pCanvas.save();
							pCanvas.translate(lBroadcastElement.in + o, lBroadcastElement.top);
							final int sliderPad = MetricUtil.dpToPx(5, getContext());

							final int sliderHeight = aDragSliderEven.getIntrinsicHeight();
							final int sliderOffset = (lBroadcastElement.bottom - lBroadcastElement.top - sliderHeight) / 2;
							aDragSliderEven.setBounds(lBroadcastElement.out - lBroadcastElement.in - aDragSliderEven.getIntrinsicWidth() - sliderPad, sliderOffset, lBroadcastElement.out - lBroadcastElement.in - sliderPad, aDragSliderEven.getIntrinsicHeight() + sliderOffset);
							if (aDragSliderEven != null) aDragSliderEven.draw(pCanvas);
							
							pCanvas.restore();
						}
						
						
						// time progressing
						if ((lBroadcast.timeEnd > lNow) && (lBroadcast.time <= lNow))
						{
							// setup
							pCanvas.save();
							// Same progress bar as in type 1, shifted by the drag offset of the
							// row.
							pCanvas.translate(lBroadcastElement.in + o + lBroadcastElement.layoutX, lBroadcastElement.bottom - aTextPad.bottom - aDrawableTimeProgress.getIntrinsicHeight());

							// draw background
							final int width = aDrawableTimeProgress.getIntrinsicWidth();
							final int height = aDrawableTimeProgress.getIntrinsicHeight();
							final int right = (int)((lNow - lBroadcast.time) / (float)(lBroadcast.timeEnd - lBroadcast.time) * (aTimeProgressWidth + 2 * width));
							aDrawableTimeProgress.setBounds(-width, 0, right - width, height);

							pCanvas.save();
							pCanvas.clipRect(0, 0, aTimeProgressWidth, height);
							pCanvas.drawColor(aTimeProgressBgColor);
							aDrawableTimeProgress.draw(pCanvas);

							pCanvas.restore();

							// draw text after time
							// calculate minutes since beginning of broad cast
							final int minutes = (lNow - lBroadcast.time)/60;
							final String timeText = String.format(Locale.GERMAN, "seit %d Min.", minutes);
							aPaintAfter.getTextBounds(timeText, 0, timeText.length(), aTextBounds);
							pCanvas.drawText(timeText, aTimeProgressWidth + aTextPad.left, -aTextBounds.top + aTextBounds.bottom/2, aPaintAfter);

							// takedown
							pCanvas.restore();
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the tile text: a first line with channel name and time, up to two title lines, and a
	 * genre, country, year and icon line, each shortened to fit. The result goes into the
	 * element's layout fields.
	 */
	private void buildLayout(final BroadcastElement pBroadcastElement, final BroadcastNG pBroadcast, final int[] pState, final boolean isFirstElement)
	{
		// Text starts after the image (or 2 dp when there is none) plus the left padding, never
		// left of aLeft. Stored relative to the element's left edge.
		pBroadcastElement.layoutX = Math.max(pBroadcastElement.in + aTextPad.left + (isFirstElement ? aImageWidth : MetricUtil.dpToPx(2, getContext())), aLeft) - pBroadcastElement.in;
		pBroadcastElement.layoutY = aTextPad.top;

		// lLayoutWidth also leaves room for the slider icon and is used to check the title and
		// genre lines; width is used for the header and for the final layout.
		final int lLayoutWidth = pBroadcastElement.out - pBroadcastElement.layoutX - aTextPad.right - pBroadcastElement.in - aDragSliderEven.getIntrinsicWidth();
		final int width = pBroadcastElement.out - pBroadcastElement.layoutX - aTextPad.right - pBroadcastElement.in;
		// No room for text leaves the layout null; onDraw then skips the text and moves down by a
		// row height.
		if (width < 0)
		{
			return;
		}
		try
		{
			SpannableStringBuilder sb = new SpannableStringBuilder();
			// A DynamicLayout follows every later change to sb, so its line count below always
			// matches the current text.
			DynamicLayout layout = new DynamicLayout(sb, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

			// Length of the channel name, or -1 when no name was added.
			int channelNameLen = -1;
			
			// append channel
			{
				final Channel channel = pBroadcast.channelId != 0 ? AbstractSession.getChannelById(pBroadcast.channelId) : null;
				
				if (channel != null && channel.getNameClean() != null)
				{
					sb.append(channel.getNameClean());
					channelNameLen = sb.length();
				}
			}

			// append time
			{
				final int len = sb.length();
				// The separator is a space, a small square glyph and a space; aSpanBox on the
				// middle character draws the dark-blue box in its place.
				sb.append(" \u25fe ").append(pBroadcast.getNormalizedTimeString()).append('-').append(pBroadcast.getNormalizedTimeEndString());
				// Channel style runs from the start up to the separator, the time style from the
				// separator to the end.
				sb.setSpan(aSpanChannel, 0, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				sb.setSpan(mSpanTime, len, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				sb.setSpan(aSpanBox, len + 1, len + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			// drop channel part if 1st row has two lines
			if (channelNameLen != -1 && layout.getLineCount() > 1)
			{
				// Removes the last character of the channel name one at a time until the first
				// line fits on one line.
				while (layout.getLineCount() > 1)
				{
					channelNameLen--;
					sb.delete(channelNameLen, channelNameLen + 1);
				}

				// Trailing whitespace left at the cut is removed, so the fade ends on a visible
				// character.
				while (channelNameLen > 0 && Character.isWhitespace(sb.charAt(channelNameLen - 1)))
				{
					sb.delete(channelNameLen - 1, channelNameLen);
					channelNameLen--;
				}

				if (channelNameLen > 0)
				{
					// x position where the shortened name ends; the fade covers its last
					// aFadeStrength pixels, or all of it if the name is shorter.
					final float end = layout.getSecondaryHorizontal(channelNameLen);
					
					sb.setSpan(new HorizontalFadeOutSpan(mTextPaint.getColor(), Math.min(end, aFadeStrength), end - Math.min(end, aFadeStrength)), 0, channelNameLen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			
			// narrower layout leaving room for the drag slider
			DynamicLayout layout1 = new DynamicLayout(sb, mTextPaint, lLayoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

			int titleLaneLen = -1;
			// append title
			if (pBroadcast.getCleanTitle() != null)
			{
				// Position of the break before the title, used at the end for the small gap span.
				titleLaneLen = sb.length();
				// The title starts after the two break characters.
				int verticalPaddingLen = titleLaneLen + 2;
								
				// The non-breaking space keeps the line holding the break from collapsing; the
				// newline starts the title on its own line.
				sb.append("\u00A0\n");

				// Line count with the trailing empty line after the break, so a one-line header
				// gives 2 and the title's first line has index 1.
				int verticalPaddingLines = layout1.getLineCount();
				sb.append(pBroadcast.getCleanTitle());
				sb.setSpan(aSpanTitle, verticalPaddingLen, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				sb.setSpan(aSpanTitleLineHeight, verticalPaddingLen, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

				// check for orphans in 1st line
				layout1 = TextLayoutHelper.strip(TextLayoutHelper.reflow(layout1, verticalPaddingLines - 1, verticalPaddingLines + 1, aTitlePaint, true));

				// if the title wraps
				if (layout1.getLineCount() > verticalPaddingLines)
				{
					// force a line break at the end of the line before the title
					final int pos = layout1.getLineEnd(verticalPaddingLines - 1);
					// pos is the end of line verticalPaddingLines-1 of the reflowed layout; a
					// trailing space there becomes a newline, otherwise a newline is inserted, so
					// the break holds in the final layout.
					final char ch = sb.charAt(pos - 1);
					if (ch != '\n')
					{
						if (Character.isWhitespace(ch))
						{
							sb.replace(pos - 1, pos, "\n");
						}
						else
						{
							sb.insert(pos, "\n");
						}
					}
				}

				// if the title needs more than two lines
				if (layout1.getLineCount() > verticalPaddingLines + 1)
				{
					// truncate the title to two lines
					layout = new DynamicLayout(sb, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

					// find the first line of the title
					final int line = layout.getLineForOffset(verticalPaddingLen);

					// Anything past the third title line is dropped first, so the
					// character-by-character loop below has little to do.
					if (layout.getLineCount() > line + 3)
					{
						// drop everything after the third title line
						sb.delete(layout.getLineEnd(line + 2), sb.length());
					}

					// shorten until two title lines remain
					while (layout.getLineCount() > line + 2)
					{
						// One character at a time from the end until the title has two lines.
						sb.delete(sb.length() - 1, sb.length());
					}

					// omit trailing spaces
					while (Character.isWhitespace(sb.charAt(sb.length() - 1)))
					{
						// Trailing whitespace removed so the fade ends on a visible character.
						sb.delete(sb.length() - 1, sb.length());
					}

					// calculate the ending of the second row
					int line2 = layout.getLineCount() - 1;
					// Cuts the last line where it reaches the width of the narrower layout, so the
					// title does not run under the slider icon.
					int pos2 = layout.getOffsetForHorizontal(line2, layout1.getWidth() - 1) + 1;

					if (pos2 < sb.length())
					{
						sb.delete(pos2, sb.length());
					}

					// draw ellipsis-fade
					final float end = layout.getPrimaryHorizontal(sb.length() - 1);
					// Fade over the last line, ending at the last character.
					sb.setSpan(new HorizontalFadeOutSpan(mTextPaint.getColor(), Math.min(end, aFadeStrength), end - Math.min(end, aFadeStrength)), layout.getLineStart(layout.getLineCount() - 1), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

					// Rebuilt so the genre checks below measure the shortened text.
					layout1 = new DynamicLayout(sb, mTextPaint, lLayoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				}
			}

			int genreLaneLen = -1;
			// append genre, country, year, HD package, age rating
			if (pBroadcast.genre != null || pBroadcast.country != null || pBroadcast.year != null || (pBroadcast.flags & 0x1000) != 0 || (pBroadcast.flags & 7) > 0)
			{
				// Position of the break before the genre line, used at the end for the small gap
				// span.
				genreLaneLen = sb.length();

				sb.append("\u00A0\n");

				int verticalPaddingLines = layout1.getLineCount();
				final int start = sb.length();
				int genreEnd;
				int textEnd;

				// adding genre
				if (pBroadcast.genre != null)
				{
					// The *End values record where each part ends; a part that is missing gets the
					// previous part's end, which the separator choices and the cutting loop below
					// rely on.
					textEnd = sb.append(pBroadcast.genre).length();
					genreEnd = textEnd;
				}
				else
				{
					textEnd = -1;
					// textEnd -1 marks that no text has been added yet.
					genreEnd = start;
				}

				// adding country
				int countryEnd;
				if (pBroadcast.country != null)
				{
					// A comma goes between genre and country only when a genre came first.
					if (start != genreEnd)
					{
						sb.append(", ");
					}

					// Commas in the country become slashes and spaces are removed: "A, B" becomes
					// "A/B".
					countryEnd = sb.append(pBroadcast.country.replace(",", "/").replace(" ", "")).length();
					textEnd = countryEnd;
				}
				else
				{
					countryEnd = genreEnd;
				}

				// adding year
				int yearEnd;
				if (pBroadcast.year != null)
				{
					// The year follows the country after a space, or the genre after a comma, or
					// stands alone.
					if (genreEnd != countryEnd)
					{
						sb.append(' ');
					}
					else if (start != genreEnd)
					{
						sb.append(", ");
					}

					yearEnd = sb.append(pBroadcast.year).length();
					textEnd = yearEnd;
				}
				else
				{
					yearEnd = countryEnd;
				}

				// adding HD package
				int hdEnd;
				if ((pBroadcast.flags & 0x1000) != 0)
				{
					// Two non-breaking spaces: the first is a gap, the second is drawn as the HD
					// icon.
					sb.append("\u00A0\u00A0");
					// The span covers only the last character, which the icon replaces.
					sb.setSpan(aSpanHD, sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					hdEnd = sb.length();
				}
				else
				{
					hdEnd = yearEnd;
				}

				// adding age rating
				int flags = pBroadcast.flags & 7;
				int ratingEnd;

				// Rating icon in the same way as HD, picked by the flag value.
				if (flags > 0)
				{
					sb.append("\u00A0\u00A0");
					sb.setSpan(aSpanRating[flags - 1], sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					ratingEnd = sb.length();
				}
				else
				{
					ratingEnd = hdEnd;
				}

				// if more than one line
				if (layout1.getLineCount() > verticalPaddingLines)
				{
					// The marks follow the part ends while characters are removed, so each later
					// step deletes the right range.
					int hdMark = hdEnd;
					int countryMark = countryEnd;
					int yearMark = yearEnd;

					// Parts are removed from the right until the line fits on one line: rating,
					// then HD, then year, then country, and finally the whole line.
					while (layout1.getLineCount() > verticalPaddingLines)
					{
						// start truncation from the right hand side
						if (hdEnd != ratingEnd)
						{
							sb.delete(hdEnd, ratingEnd);
							ratingEnd = hdEnd;
							continue;
						}

						if (yearEnd != hdMark)
						{
							// Removes the year together with any separator before it.
							sb.delete(yearEnd, hdMark);
							int delta = hdMark - yearEnd;
							hdEnd -= delta;
							ratingEnd -= delta;
							hdMark = yearEnd;
							continue;
						}

						if (countryMark != yearMark)
						{
							// Removes the country and its leading separator; every end after it
							// moves left by the removed length.
							sb.delete(countryMark, yearMark);
							int delta = yearMark - countryMark;
							yearEnd -= delta;
							hdMark -= delta;
							hdEnd -= delta;
							ratingEnd -= delta;
							textEnd -= delta;
							yearMark = countryMark;
							continue;
						}

						if (genreEnd != countryEnd)
						{
							// Removes the country range when it differs from genreEnd; if even
							// that is not enough, the branch below clears the whole line.
							sb.delete(genreEnd, countryEnd);
							int delta = countryEnd - genreEnd;
							countryMark -= delta;
							yearMark -= delta;
							yearEnd -= delta;
							hdMark -= delta;
							hdEnd -= delta;
							ratingEnd -= delta;
							textEnd -= delta;
							countryEnd = genreEnd;
							continue;
						}

						if (textEnd > start)
						{
							// Nothing more to remove part by part: the whole genre line goes.
							sb.delete(start, sb.length());
							textEnd = start;
							break;
						}
					}

					// Trailing whitespace at the text end is removed so no blank space is left
					// before the line ends.
					while (textEnd > start && Character.isWhitespace(sb.charAt(textEnd - 1)))
					{
						sb.delete(textEnd - 1, textEnd);
						textEnd -= 1;
					}
				}
			}

			if (titleLaneLen != -1)
			{
				// Small text size on the break before the title.
				sb.setSpan(aSpanNewLineBeforeTitle, titleLaneLen, titleLaneLen + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			if (genreLaneLen != -1)
			{
				// Near-zero text size on the break before the genre line.
				sb.setSpan(aSpanNewLineBeforeGenreCountryYear, genreLaneLen, genreLaneLen + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			if (sb.length() == 0)
			{
				// Empty text gets the shared dummy layout instead of an empty one.
				pBroadcastElement.layout = aDummyLayout;
			}
			else
			{
				// Final layout at the header width, the widest of the measuring widths.
				pBroadcastElement.layout = TextLayoutHelper.strip(new DynamicLayout(sb, mTextPaint, layout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false));
			}
		}
		catch (Throwable t)
		{
			// Any failure while building leaves a dummy layout, so drawing goes on and does not
			// retry each frame.
			pBroadcastElement.layout = aDummyLayout;
		}
	}
	

	
	/**
	 * For type 2 data this view handles horizontal row drags itself; everything else goes to the
	 * base class.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Row dragging starts only when the base class is not already dragging.
		if (aData != null && aData.type == 2 && (!isDragging()))
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_MOVE:
					// A drag starts once the horizontal distance from the down point reaches the
					// slop and the down point hit a row; pressed state is cleared so the tile is
					// not shown as pressed.
					if (!aDragging && aDragChannel != -1 && GraphicUtils.distanceX(aTouchPoint, event) >= aTouchSlop)
					{
						Log.d(this, "DRAGGING");
						aTouchPoint.set(event.getX(), event.getY());
						aDragging = true;
						clearPressed();
						
						// Limits are half the content width each way (without the image in
						// portrait): a 1000 px content width gives 500 and -500.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							aDragMin = (aDragMax = (getWidth() - aShiftLeft) / 2) - (getWidth() - aShiftLeft);
						else
							aDragMin = (aDragMax = (getWidth() - aShiftLeft - aImageWidth) / 2) - (getWidth() - aShiftLeft - aImageWidth);
						aDragX = 0;
						// Any running drag animation is stopped so it does not fight the finger.
						if (!aDragScroller.isFinished()) aDragScroller.abortAnimation();
					}
					if (aDragging)
					{
						// Adds this move's delta to the offset and clamps it to the limits.
						int newDx = Math.max(aDragMin, Math.min(aDragMax, (int)(aDragX + event.getX() - aTouchPoint.x)));
						
						// Crossing zero means the other neighbour must slide in, so the current
						// neighbour tile is dropped.
						if ((newDx < 0 && aDragX >= 0) || (newDx > 0 && aDragX <= 0))
							aDragElement = null;
						
						if (newDx != aDragX)
						{
							aDragX = newDx;
							// Only the dragged row's strip is invalidated, from its element bounds
							// or, without one, from row height times index.
							final BroadcastElement lBroadcastElement = findFirstElementInBroadcastChannelByRow(aDragChannel);
							
							if (lBroadcastElement != null)
							{
								invalidate(getScrollX(), lBroadcastElement.top, getScrollX() + getWidth(), lBroadcastElement.bottom);
							}
							else
							{
								invalidate(getScrollX(), aRowHeight * (aDragChannel), getScrollX() + getWidth(), aRowHeight * (aDragChannel + 1));
							}
							// Builds the neighbour tile for the new direction if none exists yet.
							addDragElements(aDragChannel, newDx);
						}
						// The touch point moves with the finger, so the next delta is measured
						// from here.
						aTouchPoint.set(event.getX(), event.getY());
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (aDragging)
					{
						BroadcastNG tune = null;
						final BroadcastChannelNG lBroadcastChannel = aData.rows[aDragChannel];
						if ((lBroadcastChannel != null) && (lBroadcastChannel.broadcasts != null))
						{
							// Releasing past half the left limit picks the next broadcast; past
							// half the right limit the previous one; in between nothing changes.
							// With limits of -500 and 500, an offset of -260 picks the next one.
							if (aDragX <= aDragMin / 2)
							{
								if (aData.rowPositions[aDragChannel]+1 < lBroadcastChannel.broadcasts.length) tune = lBroadcastChannel.broadcasts[aData.rowPositions[aDragChannel] + 1];
							}
							else if (aDragX >= aDragMax / 2)
							{
								if ((lBroadcastChannel.broadcasts.length > 0) && (aData.rowPositions[aDragChannel]-1 >= 0)) tune = lBroadcastChannel.broadcasts[aData.rowPositions[aDragChannel] - 1];
							}
						}
						
						final BroadcastElement lBroadcastElement = findFirstElementInBroadcastChannelByRow(aDragChannel);
						if (lBroadcastElement != null)
						{
							invalidate(getScrollX(), lBroadcastElement.top, getScrollX() + getWidth(), lBroadcastElement.bottom);
						}
						else
						{
							invalidate(getScrollX(), aRowHeight * (aDragChannel), getScrollX() + getWidth(), aRowHeight * (aDragChannel + 1));
						}
						// Drag state is reset before the activity call below, which can set new
						// data.
						aDragChannel = -1;
						aDragging = false;
						aDragX = 0;
						clearPressed();
						
						if (tune != null)
						{
							if (getContext() instanceof AbstractEPGActivity)
							{
								final AbstractTVDirektActivity lActivity = (AbstractTVDirektActivity)getContext();
								// Broadcast time in seconds is passed in milliseconds.
								lActivity.onTimeSelected(tune.time * 1000l, true, true, true);
							}
						}
						// A finished drag consumes the up event so the base class does not treat
						// it as a tap.
						return true;
					}
					break;
				case MotionEvent.ACTION_DOWN:
					// Records the start point and the row under it; a drag can start only from a
					// row.
					aTouchPoint.set(event.getX(), event.getY());
					aDragChannel = lookupChannel(aTouchPoint);
					break;
			}

			if (aDragging)
			{
				return true;
			}
			else
			{
				// The base class still sees the event for taps and vertical scrolls, but true is
				// returned so the gesture stays with this view.
				super.onTouchEvent(event);
				return true;
			}
		}
		else
		{
			return super.onTouchEvent(event);
		}
	}
	
	

	/**
	 * Switching data moves the load-direction adapter to the new data and clears stored scroll
	 * requests that were meant for the old data.
	 */
	@Override
	public void setData(BroadcastDataNG data)
	{
		if (aData != data)
		{
			if (aData != null)
			{
				aData.setLoadDirectionAdapter(null);
			}
			aLocalScrollToTime = -1;
			aLocalScrollToX = -1;
			aLocalScrollToY = -1;

			// Ads are kept only when aKeepState was set before this call.
			if (!aKeepState) clearAds();

			super.setData(data);

			if (data != null)
			{
				data.setLoadDirectionAdapter(this);
				// Paging touch slop is turned on only for type 2.
				setUsePagingTouchSlop(data.type == 2);
			}
			else
			{
				setUsePagingTouchSlop(false);
			}
		}
		// aKeepState is reset on every call, so it affects one setData at most.
		aKeepState = false;
	}

	@Override
	public int calulateLoadDirection(BroadcastDataNG pData)
	{
		// For this view's type 2 data, returns the index of the first visible row; otherwise 0.
		// The mask clears the sign bit, so a quotient of -1 becomes 2147483647.
		return aData == pData && pData.type == 2 ? (getScrollY() / aRowHeight) & Integer.MAX_VALUE : 0;
	}
	
	@Override
	public void invalidateDrawable(Drawable drawable)
	{
		// Image drawables have bounds relative to the translated tile canvas, not the view, so the
		// whole view is redrawn instead of an area taken from those bounds.
		if (drawable instanceof ImageHandler.ImageDrawable)
		{
			invalidate();
		}
		else
		{
			super.invalidateDrawable(drawable);
		}
	}

	@Override
	void discard()

	{
		for (int i=0; i<aBroadcastChannels.length; i++)
		{
			final BroadcastElement[] lBroadcastRow = aBroadcastChannels[i];
			if (lBroadcastRow == null) continue;

			for (int u=0; u<lBroadcastRow.length; u++)
			{
				final BroadcastElement e = lBroadcastRow[u];
				// Image drawables of all elements are discarded before the base class runs, then
				// the image cache is trimmed.
				if ((e != null) && (e.drawable instanceof ImageHandler.ImageDrawable))
				{
					((ImageHandler.ImageDrawable)e.drawable).discard();
				}
			}
		}

		super.discard();

		ImageHandler.getInstance(getContext()).trim();
	}

	@Override
	public boolean hasSurfaceLoadingElements()
	{
		if ((aData != null))
		{
			if (aData.type == 1)
			{
				// Type 1 counts as loading while rows exist but row 0 has no elements yet.
				return aData.rows.length > 0 && aBroadcastChannels[0] == null;
			}
			else
			{
				aRect.left = getScrollX();
				aRect.top = getScrollY();
				aRect.right = aRect.left + getWidth();
				aRect.bottom = aRect.top + getHeight();

				// Visible rows are found from the scroll position and row height alone. A 700 px
				// view scrolled to 300 with 200 px rows checks rows 1 to 4.
				int min = Math.max(0, aRect.top / aRowHeight);
				int max = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight == 0 ? 0 : 1), aBroadcastChannels.length);

				for (int i=min; i<max; i++)
				{
					if (aBroadcastChannels[i] == null)
					{
						// A null row inside the viewport means its elements are not built yet.
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Builds the neighbour tile for row r once per drag direction: dragging right shows the
	 * broadcast before the first element, dragging left the one after the last element.
	 */
	private void addDragElements(int r, int dx)
	{
		if (aData != null && aData.type == 2)
		{
			// aDragElement is null at the start of each direction, so the tile is built only once.
			if (aDragElement == null && aBroadcastChannels != null && aBroadcastChannels != EMPTY_CHANNELS && aBroadcastChannels.length >= r && aBroadcastChannels[r] != null && aBroadcastChannels[r].length != 0)
			{
				final BroadcastElement[] lBroadcastRow = aBroadcastChannels[r];
				final BroadcastElement lBroadcastElement = findFirstElementInBroadcastChannelByRow(r);
				if (lBroadcastElement != null)
				{
					if (dx > 0)
					{
						if (lBroadcastElement != null && lBroadcastElement.before != null)
						{
							aDragElement = createDragElement(lBroadcastElement.before, lBroadcastElement, true);
						}
					}
					else
					{
						// Dragging left uses the last element of the row, whose after field points
						// past the visible broadcasts.
						BroadcastElement e = lBroadcastRow[lBroadcastRow.length - 1];
						if (e != null && e.after != null)
						{
							aDragElement = createDragElement(e.after, e, false);
						}
					}
				}
			}
		}
	}
	/**
	 * Builds a tile in the first-column geometry for a neighbour broadcast at the top and bottom
	 * of the row element e, and builds its text right away.
	 */
	private BroadcastElement createDragElement(final BroadcastNG lBroadcast, final BroadcastElement e, boolean left)
	{
		if ((lBroadcast != null) && (e != null))
		{
			final BroadcastElement lBroadcastElement = new BroadcastElement();
			final boolean lIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			final Rect lRect = new Rect();
			
			lRect.set(0, 0, (getWidth() - aShiftLeft - aImageWidth * (lIsLandscape ? 2 : 1)) / 2, aRowHeight);
			
			lBroadcastElement.top = e.top;
			lBroadcastElement.bottom = e.bottom;
			
			lBroadcastElement.in = lRect.left + aShiftLeft + aShifting;
			// Room for the image only in landscape, where onDraw also draws the neighbour's image.
			lBroadcastElement.out = lRect.right + aShiftLeft + (!lIsLandscape ? 0 : aImageWidth) - aShifting;
			lBroadcastElement.layout = null;

			// The current field tells onDraw which broadcast this tile shows, since it lies
			// outside the data positions.
			lBroadcastElement.current = lBroadcast;
			
			buildLayout(lBroadcastElement, lBroadcast, EMPTY_STATE_SET, lIsLandscape);
			
			return lBroadcastElement;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Image area of a tile, the same rectangle onDraw uses for the image and the empty poster.
	 */
	@Override
	public void setDrawableBounds(BroadcastElement pBroadcastElement, Drawable pDrawable)
	{
		pDrawable.setBounds(aTilePad.left, aTilePad.top + aTextPad.top / 2, aImageWidth + aTilePad.left, pBroadcastElement.bottom - pBroadcastElement.top - aTilePad.bottom);
	}
	
	
	/**
	 * Image span for the HD and rating icons, moved 1 dp to the right and kept from changing the
	 * line height.
	 */
	private class IconSpan extends ImageSpan
	{
		public IconSpan(Context context, int resourceId)
		{
			this(context, resourceId, ImageSpan.ALIGN_BASELINE);
		}
		public IconSpan(Context context, int resourceId, int verticalAlignment)
		{
			super(context, resourceId, verticalAlignment);
		}
		@Override
		public Drawable getDrawable()
		{
			Drawable drawable = super.getDrawable();
			if (drawable != null)
			{
				// Adds the 1 dp aTimeProgressBorder offset to the x position of the drawable
				// returned for drawing.
				drawable.getBounds().offset(aTimeProgressBorder, 0);
			}
			return drawable;
		}
		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
		{
			// Passing null font metrics keeps ImageSpan from enlarging the line to the icon
			// height, so the genre line keeps its text height.
			return super.getSize(paint, text, start, end, null);
		}
	}
}
