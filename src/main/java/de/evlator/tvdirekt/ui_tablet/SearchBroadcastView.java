/*
 * Draws search results as a vertically scrolling list of broadcast tiles, each with an image, a
 * text layout, extra facts and, for a running broadcast, a progress bar with the elapsed minutes.
 * setData registers the view as the data's load-direction adapter; onBroadcastDataUpdate then
 * creates one BroadcastElement per row, reset sets each element's horizontal extent when the width
 * changes, and relayout stacks the rows vertically, inserts ad views and records row bottoms.
 * onDraw combines those element bounds with the pressed and focused markers and the watch list to
 * pick each tile's drawable state, and builds text layouts lazily. A scroll-to-time request that
 * cannot be served yet is kept in aLocalScrollToTime and retried from computeScroll and
 * onSizeChanged. For type 2 data, a horizontal swipe on a row reports the neighbouring broadcast's
 * start time to the hosting activity.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import de.gong.base.R;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.ImageHandler;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.httpx.HttpClientTask;
import de.evlator.engine.graphics.GraphicUtils;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.engine.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SearchBroadcastView extends AbstractBroadcastView implements IBroadcastLoadDirectionAdapter {

	/**
	 * Values are either a pending HttpClientTask or a loaded Bitmap. clearImages tells the two
	 * apart with instanceof, cancelling tasks and recycling bitmaps while it holds the map's
	 * monitor.
	 */
	private final Map<String, Object> aBitmaps = new HashMap<String, Object>();

	/**
	 * Horizontal offset of the row being dragged. onTouchEvent clamps it to the range
	 * aDragMin..aDragMax and resets it to 0 when a drag starts or ends.
	 */
	private int aDragX;
	private int aDragMin;
	private int aDragMax;
	/**
	 * Becomes true once a move on a type 2 row covers at least aTouchSlop horizontally, and is
	 * cleared on up or cancel.
	 */
	private boolean aDragging;

	/**
	 * The only use here is to abort a running animation when a new row drag starts.
	 */
	private Scroller aDragScroller;
	/**
	 * Set in initialize to four times the platform's scaled touch slop.
	 */
	private int aTouchSlop;
	/**
	 * Last touch position. Each move event adds the x delta from this point to aDragX and then
	 * stores the new position.
	 */
	private PointF aTouchPoint;
	/**
	 * Row index found under the finger on ACTION_DOWN, or -1 when no row was hit or no drag is in
	 * progress.
	 */
	private int aDragChannel;

	/**
	 * Scratch rectangle for text measurement, shared by buildLayout and the "seit N min" label in
	 * onDraw.
	 */
	Rect aTextBounds = new Rect();

	/**
	 * Pending scroll target time, or -1 when none. A user scroll in onScrollChanged and setData
	 * clear it.
	 */
	private int aLocalScrollToTime = -1;

	/**
	 * Progress bar rectangle, 68 x 8 dp, moved to each running tile with offsetTo while drawing.
	 * Its width also divides the refresh interval in calculateNextRefresh.
	 */
	private Rect aTimeProgress;

	/**
	 * Image column width in pixels, set to 160 dp in initialize; at density 2.0 that is 320 px.
	 */
	private int aImageWidth;

	/**
	 * Bounds that clamp where tile text may start and end. buildLayout reads them, and
	 * onSizeChanged computes them.
	 */
	private int aLeft;
	private int aRight;

	public SearchBroadcastView(final Context context) {
		super(context);
		initialize();

	}

	public SearchBroadcastView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public SearchBroadcastView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	{
		// Instance initializers run after the super constructor and before the constructor body,
		// so these fields are set before initialize() runs in each of the three constructors.
		aTouchPoint = new PointF();
		aDragChannel = -1;
	}

	/**
	 * All three constructors call this, so sizes derived from display density and the progress
	 * rectangle exist before any layout or drawing.
	 */
	private void initialize() {
		aImageWidth = Math.round(getResources().getDisplayMetrics().density * 160.0F);
		aTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// Quadrupling the slop means a row drag starts only after a clearly horizontal move. For
		// example, a scaled slop of 16 px requires 64 px.
		aTouchSlop *= 4;
		aDragScroller = new Scroller(getContext());
		aTimeProgress= new Rect();
		aTimeProgress.set(0, 0, MetricUtil.dpToPx(68, getContext()), MetricUtil.dpToPx(8, getContext()));
		setDontLimitChildren(true);
	}

	/**
	 * Builds the tile background as a state list: the three pressed variants share one gradient,
	 * the selected state gets a dark blue one, and every other state falls through to a light
	 * gradient. The overlay is an empty state list.
	 */
	@Override
	protected boolean createDrawables() {
		StateListDrawable overlay = new StateListDrawable();

		StateListDrawable main = new StateListDrawable();

		GradientDrawable gradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {
						getResources().getColor(R.color.mediumgray),
						getResources().getColor(R.color.white) });
		
		main.addState(AbstractBroadcastView.PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET, gradient);
		main.addState(AbstractBroadcastView.PRESSED_SELECTED_STATE_SET, gradient);
		main.addState(AbstractBroadcastView.PRESSED_ENABLED_STATE_SET, gradient);

		main.addState(AbstractBroadcastView.SELECTED_STATE_SET,
				new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] {
								getResources().getColor(R.color.darkblue),
								getResources().getColor(R.color.white)
						}));
			
		// StateListDrawable picks the first spec that matches, and an empty state set matches any
		// state, so this entry has to stay last or it would hide the pressed and selected entries.
		main.addState(AbstractBroadcastView.EMPTY_STATE_SET,
				new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] {
								0xffb3e6fa,
								getResources().getColor(R.color.white)
						}));
		
		// The second setState overrides the first, leaving the drawable in the empty state until
		// onDraw sets a state for each tile.
		main.setState(AbstractBroadcastView.SELECTED_STATE_SET);
		main.setState(AbstractBroadcastView.EMPTY_STATE_SET);

		aTileMain = main;
		aTileOverlay = overlay;
		return true;
	}

	/**
	 * Jumps to the top row and keeps the current horizontal position.
	 */
	@Override
	public void scrollToBegin() {
		buddyScrollTo(getScrollX(), 0);
	}

	/**
	 * Content taller than the view scrolls by the difference, otherwise not at all. For example,
	 * aBottom 1200 and height 800 give 400, while aBottom 500 gives 0.
	 */
	@Override
	protected int getScrollMaxY() {
		return Math.max(aBottom - getHeight(), 0);

	}

	/**
	 * Horizontal scrolling is disabled, which also pins the clamp in scrollToElement to
	 * aShiftLeft.
	 */
	@Override
	protected int getScrollMaxX() {
		return 0;
	}


	/**
	 * For type 1 data with exactly one row, each broadcast of that row counts as a channel. Any
	 * other shape defers to the base count.
	 */
	@Override
	protected int getChannelCount() {
		if (aData == null || aData.type != 1 || aData.rows.length != 1
				|| aData.rows[0] == null) {
			return super.getChannelCount();
		}
		return aData.rows[0].broadcasts.length;

	}

	/**
	 * Only records the target time. With fast set it also jumps to the top; the actual row is
	 * chosen later when computeScroll retries scrollToTime.
	 */
	@Override
	protected void doScrollToTime(final int timeLocal, final boolean fast) {
		aLocalScrollToTime = timeLocal;
		if (fast) {
			scrollToBegin();
		}
	}

	/**
	 * Scrolls vertically to the row that matches a time. How the row is found depends on
	 * aData.type, and aLocalScrollToTime is left set whenever the data is not ready yet.
	 */
	@Override
	public void scrollToTime(final int time,
							 final boolean follow) {
		// Without data, or for type 2, there is no time-ordered row to look for, so follow only
		// returns to the top.
		if (aData == null || aData.type == 2) {
			if (follow) {
				scrollToBegin();
			}
			return;
		}

		if (aData.type == 1) {

			// The search needs fully loaded data. Until done is 1 the time is stored, and
			// computeScroll retries it.
			if (aData.done == 1) {
				final BroadcastChannelNG channel = aData.rows[0];
				if (channel == null) {
					aLocalScrollToTime = time;
					return;
				}
				// Rows map to broadcasts one to one here. The first broadcast running at the time
				// (start <= time < end) decides the row, e.g. n = 3 scrolls to 3 * aRowHeight.
				for (int n = 0; n < channel.broadcasts.length; ++n) {
					final BroadcastNG broadcast = channel.broadcasts[n];
					if (broadcast.time <= time && broadcast.timeEnd > time) {
						buddyScrollTo(getScrollX(), aRowHeight * n);
						aLocalScrollToTime = -1;
						break;
					}
				}
				// Cleared even when no broadcast covers the time, so the request is not retried.
				aLocalScrollToTime = -1;
			}
			else {
				aLocalScrollToTime = time;
			}
			return;
		}

		// The pending time stays set for these types, so computeScroll keeps repeating the request
		// until a user scroll in onScrollChanged clears it.
		if (aData.type == 6 || aData.type == 7) {
			aLocalScrollToTime = time;
			for (int channel = 0; channel < aData.rows.length; ++channel) {
				// Compares the start time of each row's current broadcast, the one at
				// rowPositions, against the target.
				final BroadcastNG broadcast = aData.rows[channel].broadcasts[aData.rowPositions[channel]];
				if (broadcast.time == time) {
					buddyScrollTo(getScrollX(), aRowHeight * channel);
					break;
				}
				// The first row starting after the target means the target falls within the
				// previous row's slot. The walk moves up to the first row sharing that previous
				// start time. For example, starts 20:00, 20:00, 20:15 and target 20:10 give n = 1,
				// then n = 0.
				if (broadcast.time > time) {
					int n = channel > 0 ? channel - 1 : channel;
					final int nn = aData.rows[n].broadcasts[aData.rowPositions[n]].time;
					while (n > 0 && aData.rows[n - 1].broadcasts[aData.rowPositions[n - 1]].time == nn) {
						--n;
					}
					buddyScrollTo(getScrollX(), aRowHeight * n);
					break;
				}
			}
			return;
		}
	}

	/**
	 * Any scroll triggers a relayout, because which ad views get created depends on the current
	 * scroll window.
	 */
	@Override
	protected void onScrollChanged(final int l, final int t, final int ol, final int ot) {
		super.onScrollChanged(l, t, ol, ot);
		// A user-driven scroll wins over a pending time request and drops it.
		if (isScrolling()) {
			aLocalScrollToTime = -1;
		}
		relayout();
	}

	@Override
	protected void onAttachedToWindow() {
		relayout();
		super.onAttachedToWindow();
	}

	/**
	 * Stacks the rows top to bottom, placing an ad view before each row's element, and returns
	 * whether any element or aBottom moved. synchronized alone does not block nested calls from
	 * the same thread, because Java monitors are reentrant; the aRelayoutIsRunning flag stops
	 * those.
	 */
	private synchronized boolean relayout() {
		boolean changed = false;

		if (aData == null || aData.isWeak()) {
			return changed;
		}
		if (aRelayoutIsRunning) {
			return changed;
		}
		aRelayoutIsRunning = true;
		// While loading, aBottom is not shrunk, so the scroll range stays stable until the data
		// settles.
		final boolean loading = aData.isLoading();

		aBroadcastBottomPos = null;

		// Without channels or before the view has a width, nothing can be stacked. aBottom drops
		// to 0 only when not loading.
		if (aBroadcastChannels == EMPTY_CHANNELS || getWidth() <= 0) {
			if (aBottom != 0) {
				if (!loading) {
					aBottom = 0;
				}
				aRelayoutIsRunning = false;
				setRowPositionOnSiblings();
				return true;
			}
			aRelayoutIsRunning = false;
			setRowPositionOnSiblings();
			return false;
		}

		// Ad views are only created for rows starting between one screen above and two screens
		// below the scroll position. For example, scrollY 1000 and height 800 give the window
		// 200..2600.
		final int bottom0 = Math.max(0, getScrollY() - getHeight());
		final int bottom1 = getHeight() * 2 + getScrollY();
		int h = 0;

		View adview;
		int i=0;
		// A row with no elements still takes one row height, so the rows below keep their
		// positions.
		for (int c = 0; c < aBroadcastChannels.length; ++c) {
			final BroadcastElement[] row = aBroadcastChannels[c];
			if (row == null || row.length <= 0) {
				h += aRowHeight;
				continue;
			}

			// Only the first element of each row is stacked. Any further elements are skipped.
			for (int e = 0; e < row.length; ++e) {
				if (e >= 1) {
					continue;
				}
				final BroadcastElement element = row[e];
				final int rh = aRowHeight;
				// check, if we'll create the view here (e.g. if it is visible)
				adview = getAdView(i++,  // the index of the current ad view on the page
						bottom0 <= h
								&& bottom1 > h);// in scroll window?
				// An ad view counts only once it has been measured. It is moved to the current
				// height, and it pushes the row down by its height unless it is GONE.
				if (adview != null) {
					if (adview.getMeasuredHeight() > 0) {
						// do a layout if the view has been measured...
						if (h != adview.getTop()) {
							adview.layout(adview.getLeft(), h, adview.getMeasuredWidth(), h + adview.getMeasuredHeight());
						}
						if (adview.getVisibility() != View.GONE) {
							// only add space inbetween if it is not collapsed
							h += adview.getMeasuredHeight();
						}
					}
				}
				// Element bounds are written, and changed is set, only when they differ, so an
				// unchanged layout reports false.
				if (element.top != h
					|| element.bottom != h + rh)
				{
					element.bottom = h + rh;
					element.top = h;
					changed = true;
				}
				h = element.bottom;
			}
		}
		// During loading the bottom can only grow. Otherwise it follows the last row exactly.
		if (aBottom != h
				&& (!loading || aBottom < h))
		{
			// update the broadcast bottom to end where the last bc ends
			aBottom = h;
			changed = true;
		}

		// remember possible bottom position of every broadcast element
		if (aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null) {
			// Holds one bottom per row plus a final slot, which is aBottom when that differs from
			// the last row's bottom and -1 otherwise. For example, three 100 px rows without ads
			// give [100, 200, 300, -1].
			aBroadcastBottomPos = new int[aBroadcastChannels.length + 1];
			int i1 = 0;
			h = 0;
			for (final BroadcastElement[] row : aBroadcastChannels) {
				if (row != null && row.length > 0) {
					h = aBroadcastBottomPos[i1++] = row[0].bottom;
				} else {
					h = aBroadcastBottomPos[i1++] = (h + aRowHeight);
				}
			}
			if (aBottom != h) {
				final int bottom = aBottom;
				aBroadcastBottomPos[aBroadcastChannels.length] = bottom;
			} else {
				aBroadcastBottomPos[aBroadcastChannels.length] = -1;
			}
		}

		// The flag is cleared and siblings are synced on every exit path, so a later call is not
		// blocked.
		aRelayoutIsRunning = false;
		setRowPositionOnSiblings();
		return changed;
	}

	/**
	 * A width change re-runs reset and recomputes the text clamps. With width 1000 and density 2,
	 * aRight is 0 + 1000 + 2 = 1002 and aLeft is 2 + aShiftLeft.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (w != oldw) {
			reset();
			aRight = getScrollMaxX() + getWidth() + Math.round(getResources().getDisplayMetrics().density);
			aLeft = Math.round(getResources().getDisplayMetrics().density) + this.aShiftLeft;
		}
		// A new size may make a stored time reachable, so the request is retried without
		// following.
		if (aLocalScrollToTime != -1) {
			scrollToTime(aLocalScrollToTime, false);
		}
	}

	/**
	 * Assigns horizontal extents to elements and clears their text layouts, so onDraw rebuilds
	 * each layout for the new width.
	 */
	private void reset() {
		final Rect r = new Rect();
		BroadcastElement element;
		// For type 1, every element of row 0 spans from aShiftLeft to the full width.
		if (aData != null && aData.type == 1) {
			if (aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null) {
				r.set(this.aShiftLeft, 0, getWidth(), aRowHeight);
				for (final BroadcastElement broadcastElement : aBroadcastChannels[0]) {
					element = broadcastElement;
					element.in = r.left;
					element.out = r.right;
				}
			}

		}
		else if (aData != null) {
			final boolean landscape = getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE;
			// For type 2, two tiles share the width left after aShiftLeft and the images. In
			// portrait only the first tile has an image, in landscape both do. Otherwise one tile
			// takes the full width.
			if (aData.type == 2)
				r.set(0, 0, (getWidth() - this.aShiftLeft - (landscape ? 2:1) * aImageWidth) / 2, aRowHeight);
			else
				r.set(0, 0, getWidth(), aRowHeight);
			for (final BroadcastElement[] row : aBroadcastChannels) {
				if (row == null) {
					continue;
				}
				int broadcastPos = 1;
				for (final BroadcastElement broadcastElement : row) {
					element = broadcastElement;
					// A tile spans its text area plus the image when it carries one, inset by
					// aShifting on both sides. Portrait, width 1000, shift 0, image 320: r is 340
					// wide, so the first tile spans 0..660 and the second 660..1000, both inset by
					// aShifting.
					element.in = r.left + this.aShiftLeft + aShifting;
					element.out = r.right + this.aShiftLeft
							+ (landscape || broadcastPos == 1 ? aImageWidth : 0)
							- aShifting;
					element.layout = null;
					// The next tile starts where this one ended, image width included.
					r.offset(r.width() + (landscape || broadcastPos == 1 ? aImageWidth : 0), 0);
					broadcastPos += 1;
				}
				// Each row starts again at x = 0.
				r.offset(-r.left, 0);
			}
		}
	}

	/**
	 * Maps a touch point to a row by its first element's half-open vertical range, adding the
	 * scroll offset first. Returns -1 when nothing matches or when there is no data.
	 */
	protected int lookupChannel(final PointF p) {
		if (aData != null) {
			int c;
			final int y = (int) (p.y + getScrollY());
			for (c = 0; c < aBroadcastChannels.length; ++c) {
				// Rows that are not built yet are skipped.
				if (aBroadcastChannels[c] == null || aBroadcastChannels[c].length == 0) {
					continue;
				}
				final BroadcastElement element = aBroadcastChannels[c][0];
				if (y >= element.top && y < element.bottom) {
					return c;
				}
			}
		}
		return -1;
	}

	/**
	 * Fills the marker for the row under the point. Since i is never changed, the broadcast index
	 * is 0 and the id is taken at the row's current position.
	 */
	@Override
	protected boolean lookupElement(final PointF p, final BroadcastMarker b) {
		if (aData != null) {
			int c, i = 0;
			final int y = (int) (p.y + getScrollY());
			for (c = 0; c < aBroadcastChannels.length; ++c) {
				if (aBroadcastChannels[c] == null || aBroadcastChannels[c].length == 0) {
					continue;
				}
				final BroadcastElement element = aBroadcastChannels[c][0];
				if (y >= element.top && y < element.bottom) {
					final BroadcastElement[] row = aBroadcastChannels[c];
					if (row != null && row.length > 0) {
						b.channel = c;
						b.broadcast = i;
						b.broadcastId = aData.rows[c].broadcasts[aData.rowPositions[c] + i].id;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Redraws only the element's area, and only if it overlaps aRect. aRect is a shared scratch
	 * rectangle that onDraw, scrollToElement and calculateNextRefresh also write, so the test uses
	 * whichever of them wrote it last.
	 */
	@Override
	protected void invalidate(final BroadcastMarker b) {
		if (!b.fits(this, aBroadcastChannels)) {
			return;
		}
		final BroadcastElement element = aBroadcastChannels[b.channel][b.broadcast];
		if (element != null && aRect.left < element.out && aRect.right > element.in && aRect.bottom > element.top && aRect.top < element.bottom) {
			// YES, this is visible !
			invalidate(element.in, element.top, element.out, element.bottom);
		}
	}

	/**
	 * Scrolls just enough for the marked element to come into view, horizontally first and then
	 * vertically. Nothing moves when the element is already fully visible.
	 */
	@Override
	protected void scrollToElement(final BroadcastMarker b) {
		if (!b.fits(this, aBroadcastChannels)) {
			return;
		}
		aRect.left = getScrollX() + this.aShiftLeft;
		aRect.top = getScrollY();
		aRect.right = getWidth() + aRect.left - this.aShiftLeft;
		aRect.bottom = getHeight() + aRect.top;
		final BroadcastElement element = aBroadcastChannels[b.channel][b.broadcast];
		final int newY = element.top;
		final int newBottom = element.bottom;
		// The viewport aRect is first built in content coordinates, with the left edge shifted by
		// aShiftLeft.
		if (!aRect.contains(element.in, newY, element.out, newBottom)) {
			// An element wider than the viewport aligns to its left edge. Otherwise the viewport
			// moves right or left by the overflow.
			if (aRect.width() < element.out - element.in) {
				// Items are to wide to fit.
				aRect.offsetTo(element.in, aRect.top);
			} else
			if (aRect.right < element.out) {
				// We have to offset to the right.
				aRect.offsetTo(element.out - aRect.width(), aRect.top);
			} else
			if (aRect.left > element.in) {
				// We have to offset to the left.
				aRect.offsetTo(element.in, aRect.top);
			}
			// Vertically, an element above the viewport aligns to the top and one below aligns to
			// the bottom. For example, height 800 and an element at 900..1000 give top 200.
			if (aRect.top > newY) {
				// Offset up.
				aRect.offsetTo(aRect.left, newY);
			} else
			if (aRect.bottom < newBottom) {
				// Offset down.
				aRect.offsetTo(aRect.left, newBottom - aRect.height());
			}
			// ensure "legal" range
			aRect.left = Math.min(getScrollMaxX() + this.aShiftLeft
					, Math.max(aRect.left, this.aShiftLeft));

			// Because getScrollMaxX is 0, the clamp always yields aShiftLeft, so the resulting x
			// scroll is 0.
			buddyJumpScrollTo(aRect.left - this.aShiftLeft, aRect.top);
		}
	}

	/**
	 * Returns the delay in milliseconds before the visible progress bars or states need a repaint,
	 * or -1 when no visible broadcast is running or upcoming.
	 */
	@Override
	protected long calculateNextRefresh() {
		if (aData == null) {
			return -1L;
		}
		aRect.left = getScrollX();
		aRect.top = getScrollY();
		aRect.right = aRect.left + getWidth();
		aRect.bottom = aRect.top + getHeight();
		long timeTo = -1L;
		int n = 0;
		if (!aRect.isEmpty()) {
			// Rows have a fixed height, so the first visible row follows from the scroll offset
			// minus aShiftTop.
			final int firstChannel = (aRect.top - this.aShiftTop) / aRowHeight;
			if (aData.type == 2
					|| aData.type == 6
					|| aData.type == 7) {
				// Type 2 rows show two broadcasts side by side, so two per row are checked. The
				// other types check one.
				final int rows = aData.type == 2 ? 2 : 1;

				// Broadcast times are in seconds on the remote clock, so the device time is mapped
				// the same way before comparing.
				long now = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));
				if (now > 0L && firstChannel >= 0 && aData.rows.length > firstChannel) {
					// The number of visible rows is rounded up for a partly visible last row.
					// Height 800 with rows of 150 gives 5 + 1 = 6 rows after the first.
					final int lastRow = Math.min(aData.rows.length,
							firstChannel + aRect.height() / aRowHeight + (aRect.height() % aRowHeight == 0 ? 0 : 1));
					BroadcastNG broadcast;
					int timeNext = 0;
					for (n = firstChannel; n < lastRow; ++n) {
						final BroadcastChannelNG row = aData.rows[n];
						final int broadcastPosition = aData.rowPositions[n];
						if (row != null && broadcastPosition != -1 && row.broadcasts.length > broadcastPosition) {
							for (int i = 0; i < rows; ++i) {
								if (row.broadcasts.length <= broadcastPosition + i) {
									continue;
								}
								broadcast = row.broadcasts[broadcastPosition + i];
								// timeNext ends up holding the start of the last upcoming
								// broadcast the loop visits. timeTo keeps the longest duration
								// among running broadcasts.
								if (broadcast.time > now) {
									timeNext = broadcast.time;
								} else if (broadcast.timeEnd > now) {
									timeTo = Math.max(broadcast.timeEnd - broadcast.time, timeTo);
								}
							}
						}
					}
					// With a running broadcast, the refresh interval is the longest duration
					// divided by the progress bar width in pixels. Example: 3600 s over a 136 px
					// bar gives about 26 s, converted to ms. Otherwise the value is
					// the time until the next start, converted to ms.
					if (timeTo != -1L) {
						timeTo = timeTo * 1000L / aTimeProgress.width();
					} else if (timeNext != 0) {
						timeTo = (timeNext - now) * 1000L;
					}
				}
			} else if (aData.type == 1) {
				// For type 1 the visible row index is used directly as a broadcast index within
				// rows[0].
				long now = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));
				if (now > 0L && firstChannel >= 0 && aData.rows.length > 0 && aData.rows[0] != null
						&& aData.rows[0].broadcasts.length > firstChannel) {
					final BroadcastChannelNG row = aData.rows[0];
					if (row != null) {
						BroadcastNG broadcast;
						int timeNext = 0;
						final BroadcastNG[] broadcasts = row.broadcasts;
						final int lastRow = Math.min(broadcasts.length, firstChannel + aRect.height() / aRowHeight + (aRect.height() % aRowHeight == 0 ? 0 : 1));
						for (n = firstChannel; n < lastRow; ++n) {
							broadcast = broadcasts[n];
							if (broadcast.time > now) {
								timeNext = broadcast.time;
							} else if (broadcast.timeEnd > now) {
								timeTo = Math.max(broadcast.timeEnd - broadcast.time, timeTo);
							}
						}
						if (timeTo != -1L) {
							timeTo = timeTo * 1000L / aTimeProgress.width();
						} else if (timeNext != 0) {
							timeTo = (timeNext - now) * 1000L;
						}
					}
				}
			}
		}
		return timeTo;
	}

	/**
	 * Holds the map's monitor so that cancelling tasks, recycling bitmaps and clearing the map
	 * happen as one step.
	 */
	@Override
	protected void clearImages() {
		synchronized (aBitmaps) {
			for (Object img : aBitmaps.values()) {
				if (img instanceof HttpClientTask) {
					((HttpClientTask)img).cancel();
				} else if (img instanceof Bitmap) {
					((Bitmap)img).recycle();
				}
			}
			aBitmaps.clear();
		}
	}

	/**
	 * Rebuilds element rows after the data changes, then relays out and redraws.
	 */
	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG bcd) {

		super.onBroadcastDataUpdate(bcd);
		// Updates for a data object other than the current one are ignored once the base class has
		// handled them.
		if (aData != bcd) {
			return;
		}
		BroadcastChannelNG row;

		// A change in row count replaces the whole array, so every row is rebuilt. Otherwise
		// existing rows are kept and only missing ones are created.
		if (bcd.rows.length != aBroadcastChannels.length) {
			aBroadcastChannels = new BroadcastElement[bcd.rows.length][];
		}
		final int perChannel = 1;

		final int width = getWidth();
		for (int n = 0; n < aBroadcastChannels.length; ++n) {
			row = bcd.rows[n];
			// A row is built only when its channel exists and its current position points to an
			// existing broadcast.
			if (aBroadcastChannels[n] == null
					&& row != null
					&& bcd.rowPositions[n] != -1
					&& bcd.rowPositions[n] < row.broadcasts.length) {
				final BroadcastElement[] rowChannel = new BroadcastElement[perChannel];
				BroadcastElement element = new BroadcastElement();
				rowChannel[0] = element;
				// The new element spans aShiftLeft to the width, from 0 down to one row height.
				// relayout then moves it to its real vertical place.
				element.in = this.aShiftLeft;
				element.out = width;
				element.bottom = aRowHeight;
					
				aBroadcastChannels[n] = rowChannel;
			}
		}
		// postInvalidate queues the redraw instead of drawing directly, so this also works when
		// called off the UI thread.
		relayout();
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A height spec of 0 is MeasureSpec.UNSPECIFIED, so the child ad views get their own
		// natural height.
		measureChildren(widthMeasureSpec, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (int i = 0 ; i < getChildCount() ; i++) {
			View child = getChildAt(i);
			// Children keep their current position and only take their measured size. relayout
			// then moves them to their row's top.
			child.layout(child.getLeft(), child.getTop(), child.getLeft() + child.getMeasuredWidth(), child.getTop() + child.getMeasuredHeight());
		}
		relayout();
	}

	/**
	 * Runs on each drawing pass. It retries a pending time scroll once no scroll is active, then
	 * lets the ad views update.
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();

		if (aLocalScrollToTime != -1 && !isScrolling()) {
			// retry a pending scroll request
			scrollToTime(aLocalScrollToTime, false);
		}
		
		updateAds();
	}


	/**
	 * Paints each tile inside the clip: background state, image, text layout, facts, and a
	 * progress bar for a running broadcast. Type 1 and all other types have separate loops with
	 * the same steps.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (aData == null) {
			return;
		}

		final boolean isFlinging = isFlinging();
		int count = 0;
		BroadcastNG broadcast;
		int[] state;
		final boolean landscape = getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;

		// now is in remote seconds, to match the broadcast times used for the progress bar and its
		// label.
		int now = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));
		// The clip bounds in aRect drive the culling: only tiles that intersect it are painted.
		canvas.getClipBounds(aRect);
		if (aData.type == 1) {
			if (aData.rows.length > 0) {
				final BroadcastChannelNG channel = aData.rows[0];
				final BroadcastElement[] row = aBroadcastChannels[0];
				// Drawing needs both the data row and the element row. Either one missing ends the
				// frame early.
				if (channel == null || row == null) {
					return;
				}
				int channelPos = 0;
				for (count = 0; count < channel.broadcasts.length; ++count) {
					final BroadcastElement element = row[count];
					if (aRect.intersects(element.in, element.top, element.out, element.bottom)) {
						canvas.save();
						canvas.translate(element.in, element.top);
						broadcast = channel.broadcasts[count
								+ 0];
						// The state depends on pressed, then on whether the broadcast is on the
						// watch list, then on focus. For example, a pressed watched item that is
						// also focused gets the fully combined state.
						if (aPressed.broadcastId == broadcast.id
								&& aPressed.broadcast == count) {
							if (WatchItemManager.hasItem(broadcast.id)) {
								if (aFocused.broadcastId == broadcast.id) {
									state = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
								} else {
									state = PRESSED_SELECTED_STATE_SET;
								}
							} else if (aFocused.broadcastId == broadcast.id
									&& aFocused.broadcast == count) {
								state = PRESSED_ENABLED_FOCUSED_STATE_SET;
							} else {
								state = PRESSED_ENABLED_STATE_SET;
							}
						} else if (WatchItemManager.hasItem(broadcast.id)) {
							if (aFocused.broadcastId == broadcast.id
									&& aFocused.broadcast == count) {
								state = FOCUSED_SELECTED_STATE_SET;
							} else {
								state = ENABLED_SELECTED_STATE_SET;
							}
						} else if (aFocused.broadcastId == broadcast.id
								&& aFocused.broadcast == count) {
							state = FOCUSED_STATE_SET;
						} else {
							state = EMPTY_STATE_SET;
						}

						// Bounds are relative to the tile, because the canvas was translated to
						// the element's top left.
						aTileMain.setBounds(0, 0, element.out - element.in, element.bottom - element.top);
						aTileMain.setState(state);
						aTileMain.draw(canvas);

						// For type 1 this is true for every tile, so each one shows an image.
						final boolean useImage = landscape || count == 0 || aData.type == 1;
						if (useImage) {
							if (updateBroadcastDrawable(element, broadcast, isFlinging)) {
								// changed: new or rebuild drawable, set view's tile to 
								// receive invalidate from the drawable.
								element.drawable.setBounds(
										aTilePad.left,
										aTilePad.top + aTextPad.top/2,
										aImageWidth + aTilePad.left,
										element.bottom - element.top - aTilePad.bottom);
								element.drawable.setCallback(this);
							}
							if (element.drawable != null) {
								element.drawable.draw(canvas);
							} else if (aEmptyImage != null) {
								aEmptyImage.setBounds(
										aTilePad.left,
										aTilePad.top + aTextPad.top/2,
										aImageWidth + aTilePad.left,
										element.bottom - element.top - aTilePad.bottom);
								aEmptyImage.draw(canvas);
							}
						}
						
						if (aTileOverlay != null) {
							aTileOverlay.setBounds(0, 0, element.out - element.in, element.bottom - element.top);
							aTileOverlay.setState(state);
							aTileOverlay.draw(canvas);
						}

						// While flinging, a missing layout is built for at most two tiles per
						// frame, and later tiles are skipped. channelPos goes 0, 1, 2, so the
						// third is skipped. restore balances the earlier save before continue.
						if (element.layout == null) {
							if (isFlinging
									&& channelPos > 1) {
								canvas.restore();
								continue;
							}
							element.layout = buildLayout(element,
									broadcast,
									state,
									count == 0
									|| landscape
									|| aData.type == 1
									);
							channelPos++;
						}
						// The text is drawn at its offset within the tile, and the facts go
						// directly below it in the height that remains above the bottom padding.
						canvas.translate(element.layoutX, element.layoutY);
						element.layout.draw(canvas);

						canvas.translate(0, element.layout.getHeight());
						// Available facts height = tile height minus bottom padding, text offset
						// and text height.
						drawFacts(broadcast, canvas, element.layout.getWidth(), element.bottom - aTextPad.bottom - element.top - element.layoutY - element.layout.getHeight());

						canvas.restore();
						// Only a broadcast running now gets a progress bar. drawRect paints the
						// frame, and a second clip fills the elapsed fraction. With 30 of 60
						// minutes gone and a 136 px bar, 68 px are filled.
						if (broadcast.timeEnd > now && broadcast.time <= now) {
							aTimeProgress.offsetTo(element.in + element.layoutX, element.bottom - aTimeProgress.height() - aTextPad.bottom);
							canvas.drawRect(aTimeProgress, mPaintTime);

							canvas.save();
							canvas.clipRect(aTimeProgress);
							canvas.clipRect(aTimeProgress.left, aTimeProgress.top, aTimeProgress.left + ((float) (now - broadcast.time) / (broadcast.timeEnd - broadcast.time)) * aTimeProgress.width(), aTimeProgress.bottom);
							canvas.drawColor(mPaintTime.getColor());
							canvas.restore();

							// Whole elapsed minutes, rounded down by integer division. For
							// example, 1830 s gives 30.
							final int minutes = (now - broadcast.time) / 60;
							final String text = String.format(Locale.GERMAN, "seit %d min", minutes);
							// Stroke width is set to 0 while measuring and drawing the label, then
							// restored so the bar frame keeps its stroke.
							float strokeWidth = mPaintTime.getStrokeWidth();
							mPaintTime.setStrokeWidth(0);
							mPaintTime.getTextBounds(text, 0, text.length(), aTextBounds);
							canvas.drawText(text,
									element.in + element.layoutX - aTextBounds.left + aTimeProgress.width() + aTextPad.left, element.bottom - aTextPad.bottom - aTextBounds.height() - aTextBounds.top,
									mPaintTime);
							mPaintTime.setStrokeWidth(strokeWidth);
						}
					}
				}
			}
		}
		else {
			final int channels = aBroadcastChannels.length;
			for (int c = 0; c < channels; ++c) {
				final BroadcastElement[] row = aBroadcastChannels[c];
				if (row == null) {
					continue;
				}

				// if moving, copy current left for this channel rows
					final int dragOffset = aDragging && aDragChannel == c ? aDragX : 0;
				final BroadcastChannelNG channel = aData.rows[c];

				// only paint visible channels (f.e. not the loading stuff)
				final int broadcasts = channel != null ? Math.min(row.length,
						channel.broadcasts.length - aData.rowPositions[c]) : 0;

				// The count is limited to the elements that exist and the broadcasts left after
				// the row's current position.
				for (count = 0; count < broadcasts; ++count) {
					final BroadcastElement element = row[count];

					// Culling includes dragOffset, so a tile dragged into view is still painted.
					if (this.aRect.intersects(
							element.in + dragOffset, element.top,
							element.out + dragOffset, element.bottom))
					{
						canvas.save();
						canvas.translate(element.in + dragOffset, element.top);
						// Element count maps to broadcast rowPositions[c] + count within this
						// channel.
						broadcast = channel.broadcasts[aData.rowPositions[c] + count];
						if (aPressed.broadcastId == broadcast.id
								&& aPressed.channel == c) {
							if (WatchItemManager.hasItem(broadcast.id)) {
								if (aFocused.broadcastId == broadcast.id) {
									state = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
								} else {
									state = PRESSED_SELECTED_STATE_SET;
								}
							} else if (aFocused.broadcastId == broadcast.id
									&& aFocused.channel == c) {
								state = PRESSED_ENABLED_FOCUSED_STATE_SET;
							} else {
								state = PRESSED_ENABLED_STATE_SET;
							}
						} else if (WatchItemManager.hasItem(broadcast.id)) {
							if (aFocused.broadcastId == broadcast.id
									&& aFocused.channel == c) {
								state = FOCUSED_SELECTED_STATE_SET;
							} else {
								state = ENABLED_SELECTED_STATE_SET;
							}
						} else if (aFocused.broadcastId == broadcast.id
								&& aFocused.channel == c) {
							state = FOCUSED_STATE_SET;
						} else {
							state = EMPTY_STATE_SET;
						}

						aTileMain.setBounds(0, 0,
								element.out - element.in,
								element.bottom - element.top);
						aTileMain.setState(state);
						aTileMain.draw(canvas);

						// An image is shown in landscape for every tile. In portrait it is shown
						// only for the first tile of the row, matching the widths assigned in
						// reset.
						final boolean useImage = landscape || count == 0;
						if (useImage) {
							if (updateBroadcastDrawable(element, broadcast, isFlinging)) {
								// changed: new or rebuild drawable, set view's tile to 
								// receive invalidate from the drawable.
								element.drawable.setBounds(
										aTilePad.left,
										aTilePad.top + aTextPad.top/2,
										aImageWidth + aTilePad.left,
										element.bottom - element.top - aTilePad.bottom);
								element.drawable.setCallback(this);
							}
							if (element.drawable != null) {
								element.drawable.draw(canvas);
							} else if (aEmptyImage != null) {
								aEmptyImage.setBounds(
										aTilePad.left,
										aTilePad.top + aTextPad.top/2,
										aImageWidth + aTilePad.left,
										element.bottom - element.top - aTilePad.bottom);
								aEmptyImage.draw(canvas);
							}
						}

						// Unlike the type 1 branch, layouts are always built here, flinging or
						// not.
						if (element.layout == null) {
							element.layout = buildLayout(element,
									broadcast,
									state,
									count == 0
									|| landscape
									);
						}

						if (aTileOverlay != null) {
							aTileOverlay.setBounds(0, 0, element.out - element.in, element.bottom - element.top);
							aTileOverlay.setState(state);
							aTileOverlay.draw(canvas);
						}

						canvas.translate(element.layoutX, element.layoutY);
						element.layout.draw(canvas);

						canvas.translate(0, element.layout.getHeight());
						drawFacts(broadcast, canvas, element.layout.getWidth(), element.bottom - aTextPad.bottom - element.top - element.layoutY - element.layout.getHeight());

						canvas.restore();
						if (broadcast.timeEnd > now && broadcast.time <= now) {
							// The progress bar and label move with the row's drag offset, just
							// like the tile.
							aTimeProgress.offsetTo(element.in + element.layoutX + dragOffset, element.bottom - aTimeProgress.height() - aTextPad.bottom);
							canvas.drawRect(aTimeProgress, mPaintTime);

							canvas.save();
							canvas.clipRect(aTimeProgress);
							canvas.clipRect(aTimeProgress.left, aTimeProgress.top, aTimeProgress.left + ((float) (now - broadcast.time) / (broadcast.timeEnd - broadcast.time)) * aTimeProgress.width(), aTimeProgress.bottom);
							canvas.drawColor(mPaintTime.getColor());
							canvas.restore();

							final int minutes = (now - broadcast.time) / 60;
							final String text = String.format(Locale.GERMAN, "seit %d min", minutes);
							float strokeWidth = mPaintTime.getStrokeWidth();
							mPaintTime.setStrokeWidth(0);
							mPaintTime.getTextBounds(text, 0, text.length(), aTextBounds);
							canvas.drawText(text,
									element.in + element.layoutX - aTextBounds.left + dragOffset + aTimeProgress.width() + aTextPad.left, element.bottom - aTextPad.bottom - aTextBounds.height() - aTextBounds.top,
									mPaintTime);
							mPaintTime.setStrokeWidth(strokeWidth);
						}
					} //if: view in clip
				} //for every shown broadcast
			}  // for every channel
		}
	}

	/**
	 * Builds the tile's text layout and stores its offset in element.layoutX and layoutY. Returns
	 * aDummyLayout for an empty title, no room, a date and time line that wraps, or any exception.
	 */
	private Layout buildLayout(final BroadcastElement element,
							   final BroadcastNG broadcast,
							   final int[] state,
							   final boolean showImage)
	{
		Layout layout = aDummyLayout;
		try {
				final String title = broadcast.getCleanTitle();
				if (title != null && title.length() > 0) {
					// Text starts after the padding and, when shown, the image, but never left of
					// aLeft. The offset is stored relative to element.in.
					element.layoutX = Math.max(
							element.in +
									aTextPad.left +
									(showImage ? aImageWidth : 0)// little indent
							, aLeft) - element.in;
					element.layoutY = aTextPad.top;
					int txtLen = title.length();
					// Text ends at the right padding, but never past aRight. Zero or negative
					// width leaves the dummy layout.
					int txtWid = Math.min(element.out - aTextPad.right, aRight) - (element.in + element.layoutX);
					int txtHei = aRowHeight - aTextPad.top - aTextPad.bottom;
					if (txtWid > 0) {
						// On non-tablets the title is cut by hand to one line: breakText finds how
						// many characters fit, the last one becomes an ellipsis, and the text
						// shrinks until it fits. For example, a count of 7 turns "Evening News"
						// into "Evenin…".
						if (!TABLET) {
							final char[] ellipsed = title.toCharArray();
							mTextPaint.getTextBounds(ellipsed, 0, txtLen, aTextBounds);
							if (aTextBounds.width() > txtWid) {
								txtLen = mTextPaint.breakText(ellipsed, 0, txtLen, txtWid, null);
								if (txtLen > 0) {
									ellipsed[txtLen - 1] = '\u2026'; // '...'
									mTextPaint.getTextBounds(ellipsed, 0, txtLen, aTextBounds);
									while (txtLen > 1 && aTextBounds.width() > txtWid) {
										ellipsed[--txtLen - 1] = '\u2026';
										mTextPaint.getTextBounds(ellipsed, 0, txtLen, aTextBounds);
									}
									// A lone ellipsis carries no text, so it falls back to the
									// dummy layout.
									if (txtLen == 1) {
										// only the ellipsis left
										txtLen = 0;
									}
								}
							}
							layout = txtLen == 0 ? aDummyLayout
									: new StaticLayout(new String(ellipsed, 0, txtLen), mTextPaint, txtWid, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
						} else {
							final SpannableStringBuilder builder = new SpannableStringBuilder();
							// A DynamicLayout follows later edits to the builder, so each
							// getLineCount below reflects the text as it is at that moment.
							final DynamicLayout dlayout = new DynamicLayout(builder, mTextPaint, txtWid, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
							builder.append(broadcast.getNormalizedDateString());
							builder.append(" \u2022 "); // bullet:•
							final int timePos = builder.length();
							builder.append(broadcast.getNormalizedTimeString());
							builder.setSpan(mSpanExtra, 0, builder.length(), 18);
							// This check runs before the title is inserted, so it tests only the
							// date and time line.
							if (dlayout.getLineCount() > 1) {
								// date and time do not fit into one line
								return aDummyLayout;
							}
							builder.setSpan(mSpanTime, timePos, builder.length(), 17);
							final CharSequence ellipsed = TextUtils.ellipsize(title, mTextPaint, txtWid, TextUtils.TruncateAt.END);
							// The ellipsized title goes in front on its own line, above the date
							// and time line.
							builder.insert(0, ellipsed).insert(ellipsed.length(), "\n");
							builder.setSpan(mSpanTitle, 0, ellipsed.length(), 18);
							// Facts are added for genre, country or year, or when either flag test
							// on broadcast.flags passes. Even if only a flag passes, only the
							// bullet is appended here.
							if (broadcast.genre != null
								|| broadcast.country != null
								|| broadcast.year != null
								|| (broadcast.flags & 0x1000) != 0
								|| (broadcast.flags & 7) > 0)
							{
								builder.append(" \u2022 ");
								final int lines = dlayout.getLineCount();
								final int factsPos = builder.length();
								int genreEnd = factsPos;
								int countryEnd;
								int yearEnd;
								int textEnd = -1;
								if (broadcast.genre != null) {
									genreEnd = builder.append(broadcast.genre).length();
									textEnd = genreEnd;
								}
								if (broadcast.country != null) {
									// Separators depend on which parts are present: genre G,
									// country C and year Y give "G, C Y", G and Y give "G, Y", and
									// C and Y give "C Y".
									if (factsPos != genreEnd) {
										builder.append(", ");
									}
									countryEnd = builder.append(broadcast.country).length();
									textEnd = countryEnd;
								} else {
									countryEnd = genreEnd;
								}
								if (broadcast.year != null) {
									if (genreEnd != countryEnd) {
										builder.append(' ');
									} else if (factsPos != genreEnd) {
										builder.append(", ");
									}
									yearEnd = builder.append(broadcast.year).length();
									textEnd = yearEnd;
								} else {
									yearEnd = countryEnd;
								}
								// Facts are dropped until the line count is back to what it was
								// before they were appended: first the year, then the country,
								// then all facts after the bullet, which ends the loop.
								if (dlayout.getLineCount() > lines) {
									// drop year, then country, then all facts until it fits
									while (dlayout.getLineCount() > lines) {
										// Each pass removes one part and loops again. The year
										// goes first, then the country, and finally every fact
										// after the bullet, which ends the loop.
										if (countryEnd != yearEnd) {
											builder.delete(countryEnd, yearEnd);
											textEnd -= yearEnd - countryEnd;
											yearEnd = countryEnd;
											continue;
										}
										if (genreEnd != countryEnd) {
											builder.delete(genreEnd, countryEnd);
											final int removed = countryEnd - genreEnd;
											yearEnd -= removed;
											textEnd -= removed;
											countryEnd = genreEnd;
											continue;
										}
										builder.delete(factsPos, builder.length());
										textEnd = factsPos;
										break;
									}
									// Trailing whitespace left by a removed part is trimmed, but
									// never before factsPos.
									for (; textEnd > factsPos; textEnd--) {
										if (!Character.isWhitespace(builder.charAt(textEnd - 1))) {
											break;
										}
										builder.delete(textEnd - 1, textEnd);
									}
								}
							}
							if (dlayout.getLineBottom(dlayout.getLineCount() - 1) > txtHei) {
								for (int s = dlayout.getLineCount() - 2; s > 0; s--) {
									if (dlayout.getLineBottom(s) <= txtHei) {
										builder.replace(dlayout.getLineStart(s), builder.length(),
												TextUtils.ellipsize(builder.subSequence(dlayout.getLineStart(s), builder.length()), mTextPaint, txtWid, TextUtils.TruncateAt.END));
										break;
									}
								}
							}
							layout = dlayout;
						}
					}
				}
		} catch (Throwable t) {
		}
		return layout;
	}


	// Touch and drag effects



	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		// Horizontal row swipes are handled only for type 2 data while the base class is not
		// dragging; all other input goes to the base class. On release, a swipe past half the
		// limit picks the next or previous broadcast.
		final int action = ev.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;
		if (aData == null
				|| aData.type != 2
				|| isDragging()) {
			return super.onTouchEvent(ev);
		}

		switch (actionCode) {
			case MotionEvent.ACTION_DOWN:
				// On down, the row under the finger becomes the drag candidate, or -1 if there is
				// none.
				aTouchPoint.set(ev.getX(), ev.getY());
				aDragChannel = lookupChannel(aTouchPoint);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A drag of at most half of aDragMin (to the left) picks the next broadcast, and
				// at least half of aDragMax (to the right) the previous one. With limits -340..340
				// that means <= -170 or >= 170.
				if (aDragging) {
					BroadcastNG broadcast = null;
					final BroadcastChannelNG channel = aData.rows[aDragChannel];
					if (aDragX <= aDragMin / 2) {
						if (aData.rowPositions[aDragChannel] + 1 < channel.broadcasts.length) {
							broadcast = channel.broadcasts[aData.rowPositions[aDragChannel] + 1];
						}
					} else if (aDragX >= aDragMax / 2) {
						if (channel.broadcasts.length > 0
								&& aData.rowPositions[aDragChannel] - 1 >= 0) {
							broadcast = channel.broadcasts[aData.rowPositions[aDragChannel] - 1];
						}
					}
					// The dragged row is redrawn at offset 0 before the drag state is reset.
					invalidate(getScrollX(), aRowHeight * aDragChannel
							, getScrollX() + getWidth(), aRowHeight * (aDragChannel + 1));
					aDragChannel = -1;
					aDragging = false;
					aDragX = 0;
					clearPressed();

					// report left/right broadcast
					if (broadcast != null
							&& getContext() instanceof AbstractEPGActivity) {
						((AbstractEPGActivity) getContext()).onTimeSelected(broadcast.time * 1000L);
					}
					// The selection is reported to the activity in milliseconds (seconds * 1000),
					// and the release is consumed.
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// A drag begins only on a row hit at down, once the horizontal distance reaches
				// aTouchSlop. Pressed state is cleared so the tile no longer looks tapped.
				if (!aDragging && aDragChannel != -1
						&& GraphicUtils.distanceX(aTouchPoint, ev) >= aTouchSlop) {
					Log.d(this, "DRAGGING");
					aTouchPoint.set(ev.getX(), ev.getY());
					aDragging = true;
					clearPressed();
					// calculate target rects...
					if (getResources().getConfiguration().orientation
							== Configuration.ORIENTATION_LANDSCAPE) {
						// The drag range is half the tile area each way. Landscape width 1000,
						// shift 0: max 500, min -500. Portrait with image 320: max 340, min -340.
						aDragMin = (aDragMax = (getWidth() - this.aShiftLeft) / 2) - (getWidth() - this.aShiftLeft);
					} else {
						aDragMin = (aDragMax = (getWidth() - this.aShiftLeft - aImageWidth) / 2) - (getWidth() - this.aShiftLeft - aImageWidth);
					}
					aDragX = 0;
					if (!aDragScroller.isFinished()) {
						aDragScroller.abortAnimation();
					}
				}
				if (aDragging) {
					// The new offset is the old one plus the movement since the last event,
					// clamped to the range. The row is redrawn only when the offset changes.
					int x = Math.max(aDragMin
							, Math.min(aDragMax, (int) (aDragX + ev.getX() - aTouchPoint.x)));
					if (x != aDragX) {
						aDragX = x;
						invalidate(getScrollX(), aRowHeight * aDragChannel
								, getScrollX() + getWidth(), aRowHeight * (aDragChannel + 1));
					}
					aTouchPoint.set(ev.getX(), ev.getY());
					return true;
				}
				break;
		}
		// Every other event is consumed, either by the active drag or after the base class has
		// handled it.
		if (aDragging) {
			return true;
		}
		super.onTouchEvent(ev);
		return true;
	}

	@Override
	public void setData(final BroadcastDataNG data) {
		// Reassigning the same data does nothing. Otherwise the old data stops using this view for
		// load direction, the pending time and the ads are cleared, and paging touch slop is
		// enabled only for type 2.
		if (aData == data) {
			return;
		}
		if (aData != null) {
			aData.setLoadDirectionAdapter(null);
		}
		aLocalScrollToTime = -1;

		clearAds();

		super.setData(data);

		if (data != null) {
			data.setLoadDirectionAdapter(this);
			setUsePagingTouchSlop(data.type == 2);
		} else {
			setUsePagingTouchSlop(false);
		}
	}

	/**
	 * For the current type 2 data, the load direction is the top visible row index; all other
	 * cases give 0. For example, scrollY 450 and rowHeight 150 give 3. The mask clears the sign
	 * bit, so the result is never negative.
	 */
	@Override
	public int calulateLoadDirection(BroadcastDataNG data) {
		if (aData != data
				|| data.type != 2) {
			return 0;
		}
		final int row = getScrollY() / aRowHeight & 0x7fffffff;
		return row;
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		// Image drawables redraw the whole view instead of only their bounds. Other drawables go
		// to the default handling.
		if (who instanceof ImageHandler.ImageDrawable
		) {
			invalidate(); // request whole view redraw

		} else {
			super.invalidateDrawable(who);
		}
	}

	/**
	 * Releases the image drawables of all elements, then runs the base discard, and finally asks
	 * the shared ImageHandler to trim.
	 */
	@Override
	void discard() {
		for (int row = 0; row < aBroadcastChannels.length; ++row) {
			if (aBroadcastChannels[row] == null) {
				continue;
			}
			for (int n = 0; n < aBroadcastChannels[row].length; ++n) {
				final BroadcastElement element = aBroadcastChannels[row][n];
				if (element == null) {
					continue;
				}
				if (element.drawable instanceof ImageHandler.ImageDrawable) {
					((ImageHandler.ImageDrawable) element.drawable).discard();
				}
			}
		}
		super.discard();
		ImageHandler.getInstance(getContext()).trim();
	}

	/**
	 * Gives the image the same box onDraw uses: image width wide, from the left padding, starting
	 * below the top padding plus half the text top padding, and ending at the bottom padding.
	 */
	@Override
	protected void setDrawableBounds(
			final BroadcastElement element,
			final Drawable drawable) {
		element.drawable.setBounds(aTilePad.left
				, aTilePad.top + aTextPad.top/2
				, aImageWidth + aTilePad.left
				, element.bottom - element.top - aTilePad.bottom);
	}

	/**
	 * Coordinate-based scroll requests have no effect in this view.
	 */
	@SuppressWarnings("unused")
	@Override
	protected void doScrollToCoords(final int x, final int y) {
	}
}
