/*
 * Shows a vertically scrolling list of broadcast tiles, one per data row, each for the broadcast
 * at that row's current position. Each tile gets a gradient background, an image or placeholder, a
 * text layout, facts, and a progress bar with elapsed minutes while the broadcast is running.
 * relayout() stacks the tiles top to bottom with optional ad views between them, and onDraw() uses
 * those positions. Scroll requests made before the view has a size or its data has loaded are kept
 * and replayed from onSizeChanged(). The view also registers itself as its data's load-direction
 * adapter so loading can follow the visible row.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import de.gong.base.R;
import de.evlator.gong.model.ImageHandler;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.base.ui.util.MetricUtil;

import java.util.Locale;

/**
 * Horizontal scrolling is pinned to zero, so every tile spans the view's width and only the
 * vertical position varies.
 */
public class RememberBroadcastView extends AbstractBroadcastView implements IBroadcastLoadDirectionAdapter {
	/**
	 * Scratch rectangle reused by buildLayout() and onDraw() for text measurement, so drawing a
	 * frame allocates no new Rect.
	 */
	Rect aTextBounds = new Rect();
	/**
	 * Pixel width of the image box at the left of each tile, 160 dp scaled by density (density 2
	 * gives 320 px); text starts to its right.
	 */
	private int aImageWidth;
	/**
	 * Leftmost x a text layout may start at, set to 1 dp plus aShiftLeft whenever the width
	 * changes.
	 */
	private int aLeft;
	/**
	 * Right limit for text layouts, set to view width plus 1 dp whenever the width changes.
	 */
	private int aRight;
	/**
	 * Time from scrollToTime() that could not be applied yet, replayed in onSizeChanged(); -1
	 * means nothing pending, and user scrolling clears it.
	 */
	private int aLocalScrollToTime = -1;
	/**
	 * Pending scroll coordinates, clamped to at least 0 and replayed in onSizeChanged(); -1 in
	 * both means none pending.
	 */
	private int aLocalScrollToX = -1;
	private int aLocalScrollToY = -1;
	/**
	 * Progress bar rectangle, 80 x 8 dp, moved onto each running broadcast's tile in onDraw().
	 */
	private Rect aTimeProgress;
	
	public RememberBroadcastView(final Context pContext) {
		super(pContext);
		initialize();
	}
	
	public RememberBroadcastView(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
		initialize();
	}
	
	public RememberBroadcastView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		initialize();
	}
	
	private void initialize() {
		aImageWidth = Math.round(getResources().getDisplayMetrics().density * 160);
		aTimeProgress = new Rect();
		aTimeProgress.set(0, 0, MetricUtil.dpToPx(80, getContext()), MetricUtil.dpToPx(8, getContext()));
		setDontLimitChildren(true);
	}
	
	@Override
	protected boolean createDrawables() {
		// Pressed states share one gray-to-white gradient and selected uses a dark-blue gradient.
		// EMPTY_STATE_SET matches every state, so it is added last as the fallback; a
		// StateListDrawable picks the first state set that matches. The overlay list is left
		// empty.
		StateListDrawable overlay, main = new StateListDrawable();
		GradientDrawable draw;
		draw = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { getResources().getColor(R.color.mediumgray), getResources().getColor(R.color.white) });
		main.addState(PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET, draw);
		main.addState(PRESSED_SELECTED_STATE_SET, draw);
		main.addState(PRESSED_ENABLED_STATE_SET, draw);
		main.addState(SELECTED_STATE_SET, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { getResources().getColor(R.color.darkblue), getResources().getColor(R.color.white) }));
		main.addState(EMPTY_STATE_SET, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xffb3e6fa, getResources().getColor(R.color.white) }));
		main.setState(SELECTED_STATE_SET);
		main.setState(EMPTY_STATE_SET);
		
		overlay = new StateListDrawable();
		
		aTileMain = main;
		aTileOverlay = overlay;
		return true;
	}
	
	@Override
	public void scrollToBegin() {
		// Keeps the current x and jumps to the first row.
		buddyScrollTo(getScrollX(), 0);
	}
	
	@Override
	protected int getScrollMaxX() {
		return 0;
	}
	
	@Override
	protected int getScrollMaxY() {
		// Content height minus view height, floored at 0 when all rows fit; aBottom 1200 and
		// height 800 allow scrolling to 400.
		return Math.max(aBottom - getHeight(), 0);
	}
	
	@Override
	public void scrollToTime(final int pTime, final boolean pAnimate) {
		// Only data of type 1 is handled. Until it is done loading, the time is stored and retried
		// on the next size change.
		if (aData != null && aData.type == 1) {
			if (aData.done == 1) {
				final BroadcastChannelNG channel = aData.rows[0];
				
				// With no channel in row 0 yet, the request is kept for a later attempt.
				if (channel == null) {
					aLocalScrollToTime = pTime;
				}
				else {
					final BroadcastNG[] broadcasts = channel.broadcasts;
					
					for (int i = 0; i < broadcasts.length; i++) {
						final BroadcastNG broadcast = broadcasts[i];
						
						// Matches the broadcast whose half-open interval [time, timeEnd) holds
						// pTime and scrolls to aRowHeight times its index. For example, with 200
						// px rows, index 3 scrolls to 600. If nothing matches, the request is
						// dropped.
						if (broadcast.time <= pTime && broadcast.timeEnd > pTime) {
							buddyScrollTo(getScrollX(), aRowHeight * i);
							aLocalScrollToTime = -1;
							return;
						}
					}
					aLocalScrollToTime = -1;
				}
			}
			else
				aLocalScrollToTime = pTime;
		}
	}
	
	@Override
	protected void doScrollToCoords(final int pX, final int pY) {
		// Only records the clamped coordinates; they take effect when onSizeChanged() replays them
		// through scrollToCoords().
		aLocalScrollToY = Math.max(pY, 0);
		aLocalScrollToX = Math.max(pX, 0);
	}
	
	@Override
	protected void doScrollToTime(final int pTime, final boolean pAnimate) {
	}
	
	@Override
	public void scrollToCoords(final int pX, final int pY) {
		// A view without size cannot scroll yet, so the clamped target is stored instead.
		// Otherwise any running scroll is stopped, the jump is applied, and the pending values are
		// cleared.
		if (getWidth() != 0 && getHeight() != 0) {
			stopScroll();
			buddyScrollTo(Math.max(pX, 0), Math.max(pY, 0));
			aLocalScrollToY = -1;
			aLocalScrollToX = -1;
		}
		else {
			aLocalScrollToY = Math.max(pY, 0);
			aLocalScrollToX = Math.max(pX, 0);
		}
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int pOldW, final int pOldH) {
		super.onSizeChanged(w, h, pOldW, pOldH);
		
		// Text widths depend on the view width, so a width change resets every tile's span and
		// drops its cached layout before the text limits are recomputed.
		if (w != pOldW) {
			reset();
			
			aRight = getScrollMaxX() + getWidth() + Math.round(getResources().getDisplayMetrics().density);
			aLeft = Math.round(getResources().getDisplayMetrics().density) + aShiftLeft;
		}
		
		// A pending time wins over pending coordinates.
		if (aLocalScrollToTime != -1)
			scrollToTime(aLocalScrollToTime, false);
		else if (aLocalScrollToX >= 0 || aLocalScrollToY >= 0)
			scrollToCoords(aLocalScrollToX, aLocalScrollToY);
	}
	
	/**
	 * Makes every element span aShiftLeft to the current width and clears its layout, so onDraw()
	 * rebuilds the text at the new width.
	 */
	private void reset() {
		if (aData != null) {
			final int right = getWidth();
			
			for (BroadcastElement[] ells : aBroadcastChannels) {
				if (ells != null) {
					for (BroadcastElement ell : ells) {
						ell.in = aShiftLeft;
						ell.out = right;
						ell.layout = null;
					}
				}
			}
		}
	}
	
	/**
	 * Adds the scroll offset to turn the touch y into content y, then tests it against each row's
	 * first element; rows without elements are skipped, and -1 means no row was hit.
	 */
	protected int lookupChannel(final PointF pToTest) {
		if (aData != null) {
			final int y = (int)(pToTest.y + getScrollY());
			
			for (int i = 0; i < aBroadcastChannels.length; ++i) {
				if (aBroadcastChannels[i] == null || aBroadcastChannels[i].length == 0)
					continue;
				
				final BroadcastElement elem = aBroadcastChannels[i][0];
				if (y >= elem.top && y < elem.bottom)
					return i;
			}
		}
		
		return -1;
	}
	
	@Override
	protected boolean lookupElement(final PointF pToTest, final BroadcastMarker pResult) {
		if (aData != null) {
			final int y = (int)(pToTest.y + getScrollY());
			
			for (int i = 0; i < aBroadcastChannels.length; ++i) {
				if (aBroadcastChannels[i] != null && aBroadcastChannels[i].length > 0) {
					final BroadcastElement elem = aBroadcastChannels[i][0];
					if (y >= elem.top && y < elem.bottom) {
						final BroadcastElement[] ells = aBroadcastChannels[i];
						if (ells != null && ells.length > 0) {
							pResult.channel = i;
							pResult.broadcast = 0;
							pResult.broadcastId = aData.rows[i].broadcasts[aData.rowPositions[i]].id;
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	@Override
	protected void invalidate(final BroadcastMarker pElement) {
		// Repaints only when the element overlaps aRect, which onDraw() fills with the canvas clip
		// bounds.
		if (pElement.fits(this, aBroadcastChannels)) {
			final BroadcastElement el = aBroadcastChannels[pElement.channel][pElement.broadcast];
			
			if (el != null && aRect.left < el.out && aRect.right > el.in && aRect.bottom > el.top && aRect.top < el.bottom)
				invalidate(el.in, el.top, el.out, el.bottom);
		}
	}
	
	@Override
	protected void setDrawableBounds(final BroadcastElement pElement, final Drawable pDrawable) {
		// Gives the image box the same bounds onDraw() uses: inside the tile padding, shifted down
		// by half the text top padding, aImageWidth wide, in tile-local coordinates.
		pElement.drawable.setBounds(aTilePad.left, aTilePad.top + aTextPad.top / 2, aImageWidth + aTilePad.left, pElement.bottom - pElement.top - aTilePad.bottom);
	}
	
	@Override
	protected void scrollToElement(final BroadcastMarker pMarker) {
		if (pMarker.fits(this, aBroadcastChannels)) {
			// Builds the visible area in content coordinates, excluding the aShiftLeft strip, and
			// returns early if the element is already fully inside it.
			aRect.left = getScrollX() + aShiftLeft;
			aRect.top = getScrollY();
			aRect.right = getWidth() + aRect.left - aShiftLeft;
			aRect.bottom = getHeight() + aRect.top;
			
			final BroadcastElement el = aBroadcastChannels[pMarker.channel][pMarker.broadcast];
			final int top = el.top, bottom = el.bottom;
			
			if (aRect.contains(el.in, top, el.out, bottom))
				return;
			
			// Horizontally, an element wider than the viewport aligns to its left edge; otherwise
			// the viewport moves just enough to uncover whichever side sticks out.
			if (aRect.width() < el.out - el.in)
				aRect.offsetTo(el.in, aRect.top);
			else if (aRect.right < el.out)
				aRect.offsetTo(el.out - aRect.width(), aRect.top);
			else if (aRect.left > el.in)
				aRect.offsetTo(el.in, aRect.top);
			
			// Vertically, the same rule applies. With an 800 px viewport at scrollY 0 and an
			// element spanning 900 to 1100, the top moves to 300 so the element's bottom is flush
			// with the viewport's bottom.
			if (aRect.top > top)
				aRect.offsetTo(aRect.left, top);
			else if (aRect.bottom < bottom)
				aRect.offsetTo(aRect.left, bottom - aRect.height());
			
			// Clamps left between aShiftLeft and getScrollMaxX() plus aShiftLeft; since the max is
			// 0, the x scroll always ends at 0.
			aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));
			buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
		}
	}
	
	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG pData) {
		super.onBroadcastDataUpdate(pData);
		// Acts only if the update is for the current data and rows are allocated. A single element
		// is created for each row that has just received a channel with a valid position, meaning
		// not -1 and inside its broadcasts array.
		if (aData == pData && aBroadcastChannels != EMPTY_CHANNELS) {
			final int right = getWidth();
			
			for (int ci = 0; ci < pData.rowCount; ++ci) {
				final BroadcastChannelNG details = pData.rows[ci];
				
				if (aBroadcastChannels[ci] == null && details != null && pData.rowPositions[ci] != -1 && pData.rowPositions[ci] < details.broadcasts.length) {
					final BroadcastElement ell = new BroadcastElement();
					
					// New elements start at top 0 with one row height; relayout() moves them to
					// their real place. postInvalidate() queues the redraw, so this also works off
					// the UI thread.
					ell.in = aShiftLeft;
					ell.out = right;
					ell.bottom = aRowHeight;
					aBroadcastChannels[ci] = new BroadcastElement[] { ell };
				}
			}
			
			relayout();
			postInvalidate();
		}
	}
	
	@Override
	protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
		// A height spec of 0 is UNSPECIFIED with size 0, so children such as ad views pick their
		// own height at the given width.
		measureChildren(pWidthMeasureSpec, 0);
	}
	
	@Override
	protected void onLayout(final boolean pChanged, final int pLeft, final int pTop, final int pRight, final int pBottom) {
		// Children keep their current left and top and only take their measured size; relayout()
		// then moves ad views to their rows.
		super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);
		
		final int count = getChildCount();
		
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			child.layout(child.getLeft(), child.getTop(), child.getLeft() + child.getMeasuredWidth(), child.getTop() + child.getMeasuredHeight());
		}
		
		relayout();
	}
	
	@Override
	protected void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop) {
		super.onScrollChanged(left, top, oldLeft, oldTop);
		
		// Once the view is scrolling, pending scroll requests are cancelled so a later size change
		// does not jump back to them.
		if (isScrolling())
			aLocalScrollToTime = aLocalScrollToX = aLocalScrollToY = -1;
		
		relayout();
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Tiles are positioned before the superclass handles attachment.
		relayout();
		
		super.onAttachedToWindow();
	}
	
	/**
	 * Recomputes every row's top and bottom and the content bottom, and returns whether anything
	 * moved. The flag makes nested calls return false, because a synchronized method does not
	 * block the thread that already holds its lock.
	 */
	private synchronized boolean relayout() {
		if (aData == null || aData.isWeak())
			return false;
		
		if (aRelayoutIsRunning)
			return false;
		
		aRelayoutIsRunning = true;
		
		final boolean loading = aData.isLoading();
		// Rows whose top lies from one screen above to two screens below the scroll position ask
		// for a visible ad view. With scrollY 1000 and height 800, that range is 200 to 2600.
		final int top = Math.max(0, getScrollY() - getHeight());
		final int bottom = getHeight() * 2 + getScrollY();
		
		aBroadcastBottomPos = null;
		
		// With no rows or no width, content height drops to 0 unless data is still loading. The
		// result is true only when aBottom was non-zero.
		if (aBroadcastChannels == EMPTY_CHANNELS || getWidth() <= 0) {
			if (aBottom != 0) {
				if (!loading)
					aBottom = 0;
				aRelayoutIsRunning = false;
				setRowPositionOnSiblings();
				return true;
			}
			
			aRelayoutIsRunning = false;
			setRowPositionOnSiblings();
			return false;
		}
		
		// t is the running y where the next ad view or tile begins; count numbers the ad slots in
		// order of the non-empty rows.
		int count = 0, t = 0;
		boolean changed = false;
		
		for (int i = 0, b = 0; i < aBroadcastChannels.length; ++i) {
			final BroadcastElement[] elems = aBroadcastChannels[i];
			
			// An empty row still takes one row height, so the positions of later rows do not
			// depend on when earlier rows fill in.
			if (elems == null || elems.length <= 0) {
				t += aRowHeight;
			}
			else {
				for (int l = 0; l < elems.length; ++l) {
					final BroadcastElement elem = elems[l];
					
					if (l < 1) {
						// The ad view for this slot goes at the current y and pushes the tile down
						// by its measured height, unless the ad is GONE.
						final View adView = getAdView(count++, top <= t && bottom > t);
						
						if (adView != null && adView.getMeasuredHeight() > 0) {
							if (t != adView.getTop())
								adView.layout(adView.getLeft(), t, adView.getMeasuredWidth(), t + adView.getMeasuredHeight());
							
							if (adView.getVisibility() != View.GONE)
								t += adView.getMeasuredHeight();
						}
						
						b = aRowHeight;
						
						// changed is set only when a tile actually moves, so an unchanged layout
						// reports false.
						if (elem.top != t || elem.bottom != t + b) {
							elem.bottom = b + t;
							elem.top = t;
							changed = true;
						}
						
						if (l == 0 || l == elems.length - 1)
							t = elem.bottom;
					}
				}
			}
		}
		
		// While loading, content height may only grow. With aBottom 2000 and t 1500 during
		// loading, aBottom stays 2000, so the scroll range does not shrink while rows arrive.
		if (aBottom != t && (!loading || aBottom < t)) {
			aBottom = t;
			changed = true;
		}
		
		// Builds the cumulative bottom of each row: a non-empty row uses its tile bottom, and an
		// empty row adds one row height. With 200 px rows, where rows 0 and 2 have tiles and row 1
		// is empty, this gives [200, 400, 600]. The extra last slot is aBottom if it differs from
		// the last row's bottom, else -1.
		if (aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null) {
			aBroadcastBottomPos = new int[aBroadcastChannels.length + 1];
			int i = 0;
			count = 0;
			
			for (final BroadcastElement[] elems : aBroadcastChannels) {
				if (elems != null && elems.length > 0)
					aBroadcastBottomPos[i++] = count = elems[0].bottom;
				else
					aBroadcastBottomPos[i++] = count += aRowHeight;
			}
			
			if (aBottom != count)
				aBroadcastBottomPos[aBroadcastChannels.length] = aBottom;
			else
				aBroadcastBottomPos[aBroadcastChannels.length] = -1;
		}
		
		aRelayoutIsRunning = false;
		setRowPositionOnSiblings();
		return changed;
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		
		if (aData == null)
			return;
		
		// While flinging, no more than two missing text layouts are built per frame. Later tiles
		// without text are skipped entirely for that frame, including their progress bar.
		final boolean flinging = isFlinging();
		
		canvas.getClipBounds(aRect);
		int hits = 0;
		// Current time mapped into the same remote time fields as broadcast times, so it can be
		// compared with time and timeEnd.
		int currentUnixTimestamp = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int)(System.currentTimeMillis() / 1000L));
		
		for (int i = 0, n = aBroadcastChannels.length; i < n; ++i) {
			final BroadcastElement[] elements = aBroadcastChannels[i];
			
			if (elements == null)
				continue;
			
			final BroadcastChannelNG details = aData.rows[i];
			
			if (details == null)
				continue;
			
			final BroadcastElement ell = elements[0];
			
			canvas.save();
			// Everything up to canvas.restore() is drawn in tile-local coordinates.
			canvas.translate(ell.in, ell.top);
			
			final BroadcastNG broadcast = details.broadcasts[aData.rowPositions[i]];
			final int[] state = aPressed.channel == i ? aFocused.channel == i ? PRESSED_ENABLED_FOCUSED_STATE_SET : PRESSED_ENABLED_STATE_SET : aFocused.channel == i ? FOCUSED_STATE_SET : EMPTY_STATE_SET;
			
			aTileMain.setBounds(0, 0, ell.out - ell.in, ell.bottom - ell.top);
			aTileMain.setState(state);
			aTileMain.draw(canvas);
			
			// A newly assigned image gets its bounds and this view as callback, so loaded images
			// reach invalidateDrawable().
			if (updateBroadcastDrawable(ell, broadcast, flinging)) {
				ell.drawable.setBounds(aTilePad.left, aTilePad.top + aTextPad.top / 2, aImageWidth + aTilePad.left, ell.bottom - ell.top - aTilePad.bottom);
				ell.drawable.setCallback(this);
			}
			
			if (ell.drawable != null)
				ell.drawable.draw(canvas);
			else if (aEmptyImage != null) {
				aEmptyImage.setBounds(aTilePad.left, aTilePad.top + aTextPad.top / 2, aImageWidth + aTilePad.left, ell.bottom - ell.top - aTilePad.bottom);
				aEmptyImage.draw(canvas);
			}
			
			if (aTileOverlay != null) {
				aTileOverlay.setBounds(0, 0, ell.out - ell.in, ell.bottom - ell.top);
				aTileOverlay.setState(state);
				aTileOverlay.draw(canvas);
			}
			
			if (ell.layout == null) {
				if (flinging && hits > 1) {
					canvas.restore();
					continue;
				}
				
				ell.layout = buildLayout(ell, broadcast, state, true);
				++hits;
			}
			
			// The text is drawn at its offset, then the canvas moves below it. drawFacts() gets
			// the remaining height: tile height minus bottom padding, text offset and text height.
			canvas.translate(ell.layoutX, ell.layoutY);
			ell.layout.draw(canvas);
			canvas.translate(0, ell.layout.getHeight());
			drawFacts(broadcast, canvas, ell.layout.getWidth(), ell.bottom - aTextPad.bottom - ell.top - ell.layoutY - ell.layout.getHeight());
			canvas.restore();
			
			// Only a broadcast running now gets a bar. The filled part is the elapsed fraction of
			// its width: time 1000, end 4600 and now 2800 fill half. Minutes are truncated, so 119
			// s reads as one minute and 59 s as 0 minutes.
			if (broadcast.timeEnd > currentUnixTimestamp && broadcast.time <= currentUnixTimestamp) {
				aTimeProgress.offsetTo(ell.in + ell.layoutX, ell.bottom - aTimeProgress.height() - aTextPad.bottom);
				canvas.drawRect(aTimeProgress, mPaintTime);
				
				canvas.save();
				canvas.clipRect(aTimeProgress);
				canvas.clipRect(aTimeProgress.left, aTimeProgress.top, aTimeProgress.left + (float)(currentUnixTimestamp - broadcast.time) / (broadcast.timeEnd - broadcast.time) * aTimeProgress.width(), aTimeProgress.bottom);
				canvas.drawColor(mPaintTime.getColor());
				canvas.restore();
				
				final int minutesSinceBroadcastBegin = (currentUnixTimestamp - broadcast.time) / 60;
				final String broadcastedSinceString;
				
				if (minutesSinceBroadcastBegin == 1)
					broadcastedSinceString = "seit einer Minute";
				else
					broadcastedSinceString = String.format(Locale.GERMAN, "seit %d Minuten", minutesSinceBroadcastBegin);
				
				// Stroke width is zeroed while measuring and drawing the label, then restored for
				// the next bar outline.
				float strokeWidth = mPaintTime.getStrokeWidth();
				mPaintTime.setStrokeWidth(0);
				mPaintTime.getTextBounds(broadcastedSinceString, 0, broadcastedSinceString.length(), aTextBounds);
				
				// Places the label right of the bar with left text padding. Subtracting the bounds
				// top, which is negative, sits the text bottom on the tile's bottom padding line.
				canvas.drawText(broadcastedSinceString, ell.in + ell.layoutX - aTextBounds.left + aTimeProgress.width() + aTextPad.left, ell.bottom - aTextPad.bottom - aTextBounds.height() - aTextBounds.top, mPaintTime);
				mPaintTime.setStrokeWidth(strokeWidth);
			}
		}
	}
	
	/**
	 * Returns the shared dummy layout for an empty title, a non-positive width, a date line that
	 * wraps, a title that cannot fit even as an ellipsis, or any thrown error.
	 */
	private Layout buildLayout(final BroadcastElement pElement, final BroadcastNG pBroadcast, final int[] pState, final boolean pShiftRight) {
		try {
			String title = pBroadcast.getCleanTitle();
			if (title == null || title.length() <= 0)
				return aDummyLayout;
			
			// Text starts after the image when pShiftRight is set, but never left of aLeft,
			// relative to the element. For example, in 0, left pad 10 and image 320 give 330.
			pElement.layoutX = Math.max(pElement.in + aTextPad.left + (pShiftRight ? aImageWidth : 0), aLeft) - pElement.in;
			pElement.layoutY = aTextPad.top;
			
			int count = title.length();
			// Available width is limited by the element's right padding and aRight. Out 1080,
			// right pad 10 and layoutX 330 leave 740.
			final int width = Math.min(pElement.out - aTextPad.right, aRight) - (pElement.in + pElement.layoutX);
			final int maxHeight = aRowHeight - aTextPad.top - aTextPad.bottom;
			
			if (width > 0) {
				// Off tablets the result is one line: breakText() finds how many characters fit,
				// the last one is replaced with an ellipsis, and characters are dropped until the
				// measured width fits.
				if (!TABLET) {
					StaticLayout l;
					final char[] txt = title.toCharArray();
					
					// get size of width for text
					mTextPaint.getTextBounds(txt, 0, count, aTextBounds);
					
					// test if text fits the allowed size
					if (aTextBounds.width() > width) {
						// get the number of possible characters
						count = mTextPaint.breakText(txt, 0, count, width, null);
						
						// if can be shown on line
						if (count > 0) {
							int len = count;
							
							txt[len - 1] = '…';
							mTextPaint.getTextBounds(txt, 0, len, aTextBounds);
							
							// find matching length of text
							while (len > 1 && aTextBounds.width() > width) {
								--len;
								txt[len - 1] = '…';
								mTextPaint.getTextBounds(txt, 0, len, aTextBounds);
							}
							
							// Shrinking down to one character means only the ellipsis would
							// remain, which counts as not fitting.
							count = len == 1 ? 0 : len;
						}
					}
					
					if (count == 0) {
						// if can't be shown even with only ellipsize
						return aDummyLayout;
					}
					
					title = new String(txt, 0, count);
					l = new StaticLayout(title, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
					
					return l;
				}
				
				final SpannableStringBuilder text = new SpannableStringBuilder();
				// A DynamicLayout bound to the builder reflows on every edit, so getLineCount()
				// below always reflects the current text.
				final DynamicLayout l = new DynamicLayout(text, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
				text.append(pBroadcast.getNormalizedDateString()).append(" • ");
				final int offset = text.length();
				text.append(pBroadcast.getNormalizedTimeString()).setSpan(mSpanExtra, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				
				// If the date and time line alone wraps at this width, the tile gets no text.
				if (l.getLineCount() > 1)
					return aDummyLayout;
				
				text.setSpan(mSpanTime, offset, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				title = TextUtils.ellipsize(title, mTextPaint, width, TextUtils.TruncateAt.END).toString();
				// Result so far is the one-line ellipsized title, a newline, then date • time.
				text.insert(0, title).insert(title.length(), "\n");
				
				count = title.length();
				text.setSpan(mSpanTitle, 0, count, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				
				// Facts follow the time after a bullet. Genre and country are joined by ", ", and
				// the year follows a country after a space, or a lone genre after ", ".
				if (pBroadcast.genre != null || pBroadcast.country != null || pBroadcast.year != null || (pBroadcast.flags & 0x1000) != 0 || (pBroadcast.flags & 7) > 0) {
					text.append(" • ");
					final int firstLine = l.getLineCount();
					final int genreStart = text.length();
					// c tracks the end of the appended facts; -1 means none were appended.
					int c = -1, genreEnd = genreStart, countryEnd, yearEnd;
					
					if (pBroadcast.genre != null)
						genreEnd = c = text.append(pBroadcast.genre).length();
					
					countryEnd = genreEnd;
					if (pBroadcast.country != null) {
						// add separator
						if (genreStart != genreEnd)
							text.append(", ");
						
						countryEnd = c = text.append(pBroadcast.country).length();
					}
					
					yearEnd = countryEnd;
					if (pBroadcast.year != null) {
						// add separator
						if (genreEnd != countryEnd)
							text.append(' ');
						else if (genreStart != genreEnd)
							text.append(", ");
						
						yearEnd = c = text.append(pBroadcast.year).length();
					}
					
					// shrink genre & co. to fit: drop year first, then country, then everything
					if (l.getLineCount() > firstLine) {
						while (l.getLineCount() > firstLine) {
							if (countryEnd != yearEnd) {
								text.delete(countryEnd, yearEnd);
								c -= yearEnd - countryEnd;
								yearEnd = countryEnd;
							}
							else if (genreEnd != countryEnd) {
								text.delete(genreEnd, countryEnd);
								c -= countryEnd - genreEnd;
								yearEnd -= countryEnd - genreEnd;
								countryEnd = genreEnd;
							}
							else if (c > genreStart) {
								text.delete(genreStart, text.length());
								c = genreStart;
								break;
							}
						}
						
						while (c > genreStart && Character.isWhitespace(text.charAt(c - 1)))
							text.delete(--c, c + 1);
					}
				}
				
				// test if the text fits the allowed number of line
				if (l.getLineBottom(l.getLineCount() - 1) > maxHeight) {
					for (int li = l.getLineCount() - 2; li > 0; --li) {
						if (l.getLineBottom(li) <= maxHeight) {
							text.replace(l.getLineStart(li), text.length(), TextUtils.ellipsize(text.subSequence(l.getLineStart(li), text.length()), mTextPaint, width, TextUtils.TruncateAt.END));
							break;
						}
					}
				}
				
				return l;
			}
		}
		catch (Throwable t) {
		}
		
		return aDummyLayout;
	}
	
	@Override
	public void setData(final BroadcastDataNG pData) {
		if (aData != pData) {
			if (aData != null)
				aData.setLoadDirectionAdapter(null);
			
			clearAds();
			super.setData(pData);
			
			if (pData != null)
				pData.setLoadDirectionAdapter(this);
			else
				setUsePagingTouchSlop(false);
		}
	}
	
	@Override
	public int calulateLoadDirection(final BroadcastDataNG pData) {
		// Reports the row index at the top of the viewport, so scrollY 1050 with 200 px rows gives
		// 5. The mask clears the sign bit so the result is never negative; other data gets 0.
		if (aData == pData) {
			final int y = getScrollY() / aRowHeight;
			return y & 0x7fffffff;
		}
		
		return 0;
	}
	
	@Override
	public void invalidateDrawable(final Drawable pPrevious) {
		// Image bounds are relative to their tile rather than to the view, so an image update
		// repaints the whole view.
		if (pPrevious instanceof ImageHandler.ImageDrawable)
			invalidate();
		else
			super.invalidateDrawable(pPrevious);
	}
	
	@Override
	void discard() {
		// Releases every element's image drawable before the superclass discards its state, then
		// asks the shared ImageHandler to trim.
		for (int i = 0, count = aBroadcastChannels.length; i < count; ++i) {
			final BroadcastElement[] details = aBroadcastChannels[i];
			
			if (details != null)
				for (int j = 0, count2 = details.length; j < count2; ++j) {
					final BroadcastElement ell = details[j];
					
					if (ell != null && ell.drawable instanceof ImageHandler.ImageDrawable)
						((ImageHandler.ImageDrawable)ell.drawable).discard();
				}
		}
		
		super.discard();
		
		ImageHandler.getInstance(getContext()).trim();
	}
	
	@Override
	public void computeScroll() {
		// Runs on each scroll animation step after the superclass updates the scroll position, so
		// ads follow the new position.
		super.computeScroll();
		
		updateAds();
	}
}
