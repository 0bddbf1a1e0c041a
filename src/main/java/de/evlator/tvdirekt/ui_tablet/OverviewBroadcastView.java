/*
 * Draws a scrollable program grid with one row per channel, where horizontal position is time
 * since the data's day start, at aColumnWidth pixels per hour. When data arrives,
 * onBroadcastDataUpdate turns each broadcast's start and end into a pixel span (BroadcastElement
 * in/out). onDraw paints only the visible tiles, builds their text layouts on demand through
 * buildLayout, and shades the area before the current time. Child views tagged 0 act as an ad slot
 * below the last row: relayout positions it, and updateAds shows, hides, pauses and pins it as
 * scrolling changes. The view is also the data's load-direction adapter and reports the first
 * visible row and any unbuilt visible rows.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.LineHeightSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import de.evlator.ads.AdsFactory;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.text.style.ParagraphLineHeightSpan;
import de.evlator.text.style.TextStyleSpan;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TypefaceCache;

import dalvodex.tvdirekt.R;

public class OverviewBroadcastView extends AbstractBroadcastView implements IBroadcastLoadDirectionAdapter {

    /**
     * Content-coordinate limits that text layouts are clamped to, set in onSizeChanged. With
     * density 2 and aShiftLeft 80, aLeft is 82. aRight is the maximum horizontal scroll plus the
     * view width plus one density pixel.
     */
    private int aLeft, aRight;
    /**
     * Scratch rectangle for measuring title glyph bounds in the non-tablet branch of buildLayout;
     * it is overwritten on every measurement.
     */
    Rect       aTextBounds = new Rect();
	private CharacterStyle     aSpanTitle;
	private LineHeightSpan     aSpanTitleLineHeight;
	private TextPaint		   aTitlePaint;

    /**
     * Copies mTextPaint into aTitlePaint and builds the extra-bold 8.3pt title span and a 9pt
     * paragraph line-height span, which buildLayout attaches to tablet titles. aTitlePaint then
     * takes the draw state the title span applies.
     */
    public OverviewBroadcastView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources rs = context.getResources();
		aTitlePaint = new TextPaint(mTextPaint);
        aSpanTitle = new TextStyleSpan(TypefaceCache.getAssetTypeface(context, "OpenSans-ExtraBold"), rs.getColor(R.color.black_85_percent), MetricUtil.ptToPx(8.3f, context));
		aSpanTitleLineHeight = new ParagraphLineHeightSpan((int)MetricUtil.ptToPx(9.0f, context));
		aSpanTitle.updateDrawState(aTitlePaint);
    }

    public OverviewBroadcastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverviewBroadcastView(Context context) {
        this(context, null);
    }

    @Override
    public void scrollToBegin() {
        // Keeps the current horizontal position and returns only the vertical scroll to the top
        // row.
        buddyScrollTo(getScrollX(), 0);
    }

    @Override
    protected int getScrollMaxX() {
        // Grid width minus the visible width, clamped at 0. For example, 24 hours × 100 px + 80 px
        // shift − 1000 px view width gives a maximum scroll of 1480.
        return (int) Math.max(0, getHoursOfDay() * aColumnWidth - getWidth() + aShiftLeft);
    }

    @Override
    protected int getScrollMaxY() {
        // The ad slot sits below the last row, so its measured height extends the vertical scroll
        // range. Only the first child tagged with the number 0 counts, and its height is 0 when
        // there are no ad views.
        int adHeight = 0;
        if (aAdViews.size() > 0 ) {
            final int count = getChildCount();
            for (int index = 0; index < count; index++) {
                final Object tag = getChildAt(index).getTag();
                if (tag instanceof Number && ((Number) tag).intValue() == 0) {
                    adHeight = getChildAt(index).getMeasuredHeight();
                    break;
                }
            }
         }
         // For example, 20 channels × 100 px + 40 px shift + 250 px ad − 800 px view height gives
         // 1490.
         return (int) Math.max(0, getChannelCount() * aRowHeight - getHeight() + aShiftTop + adHeight);

    }

    /**
     * Same content height as getScrollMaxY but without subtracting the view height, so it is the
     * full scrollable extent of rows plus ad.
     */
    int getFullHeight(){
    	int adHeight = 0;
        if (aAdViews.size() > 0 ) {
            final int count = getChildCount();
            for (int index = 0; index < count; index++) {
                final Object tag = getChildAt(index).getTag();
                if (tag instanceof Number && ((Number) tag).intValue() == 0) {
                    adHeight = getChildAt(index).getMeasuredHeight();
                    break;
                }
            }
         }
         return (int) Math.max(0, getChannelCount() * aRowHeight + aShiftTop + adHeight);
    } 
   
    
    
	/**
	 * Measured height of the child tagged 0, or 0 when no ads exist or none carries that tag.
	 */
	int getAdHeight() {
    	int adHeight = 0;
        if (aAdViews.size() > 0 ) {
            final int count = getChildCount();
            for (int index = 0; index < count; index++) {
                final Object tag = getChildAt(index).getTag();
                if (tag instanceof Number && ((Number) tag).intValue() == 0) {
                    adHeight = getChildAt(index).getMeasuredHeight();
                    break;
                }
            }
         }
         return adHeight;
    } 
    
    @Override
    protected void doScrollToTime(int time, boolean immediate) {
        // Converts the time to seconds after aData.day, divides by seconds per pixel, then
        // subtracts half the visible grid width so that time lands in the middle. With a column
        // width of 120 (30 s/px), 14:00 gives 1680 px; 1680 − (1000 − 80)/2 + 40 = 1260. An
        // immediate scroll also resets vertical scroll to 0.
        buddyScrollTo((int) ((BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(time) - aData.day) / ((3600f / aColumnWidth)) // ca. # of pixels
                        - (getWidth() - aShiftLeft) / 2 + aShiftLeft / 2), immediate ? 0 : getScrollY());

        invalidate();
    }

    @Override
    protected void doScrollToCoords(int x, int y) {
        buddyScrollTo(x, y);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (aData != null) {
            final BroadcastChannelNG[] rows = aData.rows;
            final int yOffset = aShifting;
            // aRect now holds the clip bounds in content coordinates. invalidate(BroadcastMarker)
            // later reads it as the last drawn area, while scrollToElement and
            // hasSurfaceLoadingElements overwrite it.
            canvas.getClipBounds(aRect);

            // get number and starting point of visible rows
            final boolean isFlinging = isFlinging();
            int recreateCounter = 0;
            // First row is the floor of top / row height and the end is the ceiling of bottom /
            // row height, capped at the channel count. A clip of 250..700 with 100 px rows draws
            // rows 2 through 6.
            int firstVisibleRowIndex = Math.max(0, aRect.top / aRowHeight);
            int lastVisibleRowIndex = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aBroadcastChannels.length);

            // Each tile is inset by aShifting at top and bottom, so bottom = top + row height − 2
            // × aShifting; both edges then advance one row per iteration.
            for (int i = firstVisibleRowIndex, top = i * aRowHeight + yOffset, bottom = top + aRowHeight - 2 * yOffset; i < lastVisibleRowIndex; i++, top += aRowHeight, bottom += aRowHeight) {
                // get broadcasts
                final BroadcastElement[] broadcasts = aBroadcastChannels[i];
                if (broadcasts == null) continue; // not yet initialized
                final BroadcastChannelNG row = rows[i];
                if (row == null) continue;

                // get count of broadcasts
                final int broadcastCount = row.broadcasts.length;
                // Relies on the element array having been built from this same row's broadcasts,
                // so that index k matches in both arrays.
                for (int k = 0; k < broadcastCount; k++) {
                    final BroadcastElement broadcastElement = broadcasts[k];
                    // only draw panels that are currently visible
                    if (aRect.intersects(broadcastElement.in, top, broadcastElement.out, bottom)) {
                        canvas.save();
                        canvas.translate(broadcastElement.in, top);
                        final BroadcastNG broadcast = row.broadcasts[k];

                        // let's check which state the broadcast is in
                        final int[] state;
                        // Bit 0x01 means the broadcast is held by WatchItemManager and 0x02 means
                        // it also carries focus in this channel. Unlisted values fall through to
                        // the plain pressed state.
                        if (aPressed.broadcastId == broadcast.id && aPressed.channel == i) {
                            switch ((WatchItemManager.hasItem(broadcast.id) ? 0x01 : 0) | (aFocused.broadcastId == broadcast.id && aFocused.channel == i ? 0x02 : 0)) {
                                default:
                                case 0x00: // pressed
                                    state = PRESSED_ENABLED_STATE_SET;
                                    break;
                                case 0x02: // pressed & focused
                                    state = PRESSED_ENABLED_FOCUSED_STATE_SET;
                                    break;
                                case 0x01: // selected & pressed
                                    state = PRESSED_SELECTED_STATE_SET;
                                    break;
                                case 0x03: // selected & pressed & focused
                                    state = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
                                    break;
                            }
                        } else {
                            // The non-pressed states use bits 0x10 (held item) and 0x20 (focused)
                            // in the same way, with the normal state as the fallback.
                            switch ((WatchItemManager.hasItem(broadcast.id) ? 0x10 : 0) | (aFocused.broadcastId == broadcast.id && aFocused.channel == i ? 0x20 : 0)) {
                                default:
                                case 0x00: // normal
                                    state = EMPTY_STATE_SET;
                                    break;
                                case 0x20: // focused
                                    state = FOCUSED_STATE_SET;
                                    break;
                                case 0x10: // selected
                                    state = ENABLED_SELECTED_STATE_SET;
                                    break;
                                case 0x30: // selected & focused
                                    state = FOCUSED_SELECTED_STATE_SET;
                                    break;
                            }
                        }

                        // calculate alpha
                        final int alpha = (aGenreMask == 0 || (broadcast.genres & aGenreMask) == aGenreMask ? 0xff : 0x7f);
                        aTileMain.setAlpha(alpha);
                        // Bounds are relative to the tile origin set by the translate above,
                        // covering the tile's pixel width and inset height.
                        aTileMain.setBounds(0, 0, broadcastElement.out - broadcastElement.in, bottom - top);
                        aTileMain.setState(state);
                        aTileMain.draw(canvas);

                        // draw the overlay if there's any...
                        if (aTileOverlay != null) {
                            aTileOverlay.setAlpha(alpha);
                            // The overlay is inset by one pixel on every side so the main tile's
                            // edge stays visible.
                            aTileOverlay.setBounds(1, 1, broadcastElement.out - broadcastElement.in - 1, bottom - top - 1);
                            aTileOverlay.setState(state);
                            aTileOverlay.draw(canvas);
                        }

                        // Layouts are cached on the element and built only once. While flinging,
                        // recreateCounter ≤ 1 allows two new layouts per frame. A skipped tile
                        // shows its background without text and keeps a null layout, so a later
                        // frame builds it.
                        if (broadcastElement.layout == null) {
                            // While flinging, only a few layouts are freshly created per frame
                            if (!isFlinging || recreateCounter <= 1) {
                                // recreate layout
                                broadcastElement.layout = buildLayout(broadcastElement, broadcast, state);
                                recreateCounter++;
                            } else {
                                // enough layouts have been freshly created --> done.
                                canvas.restore();
                                continue;
                            }
                        }

                        // draw layout to canvas
                        canvas.clipRect(0, 0, broadcastElement.out - broadcastElement.in, bottom - top);
                        canvas.translate(broadcastElement.layoutX, broadcastElement.layoutY);
                        broadcastElement.layout.draw(canvas);
                        canvas.translate(0, broadcastElement.layout.getHeight());

                        canvas.restore();
                    }
                }
            }

            // calculate position for "now" line
            final long nowX = 1000L * (BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000L)) - aData.day);
            if (nowX > 0) {
                final float xPos = nowX / (3600000L / aColumnWidth) + aShiftLeft;
                canvas.save();
                // Shades everything from the clip's left edge up to the current time with
                // mPaintOverlay, then paints a two-density-pixel strip ending at that x with
                // mPaintOverlayEnd. Nothing is drawn when the current time is not after the day
                // start.
                canvas.clipRect(aRect.left, aRect.top, xPos, aRect.bottom);
                canvas.drawPaint(mPaintOverlay);
                canvas.clipRect(xPos - getResources().getDisplayMetrics().density * 2, aRect.top, xPos, aRect.bottom);
                canvas.drawPaint(mPaintOverlayEnd);
                canvas.restore();
            }
        }
    }


    /**
     * Returns aDummyLayout when there is no title, no horizontal room, a time range that needs
     * more than one line, or any Throwable. It stores the text offset (layoutX, layoutY) on the
     * element for onDraw.
     */
    private Layout buildLayout(final BroadcastElement broadcastElement, final BroadcastNG broadcast, final int[] state) {
        Layout layout;
        try {
            String title = broadcast.getCleanTitle();
            if (title == null || title.length() <= 0) return aDummyLayout;
            // Text starts at the tile's padded left edge or at aLeft, whichever is further right,
            // expressed relative to the tile. With in = 50, pad 6 and aLeft 82, layoutX is 32.
            broadcastElement.layoutX = Math.max(broadcastElement.in + aTextPad.left, aLeft) - broadcastElement.in;

            broadcastElement.layoutY = aTextPad.top;
			int length = title.length();
			// Continuing that example with out = 300 and right pad 6, the width is min(294,
			// aRight) − 82 = 212.
			int	width	= Math.min(broadcastElement.out - aTextPad.right, aRight) - (broadcastElement.in + broadcastElement.layoutX);
			int height  = aRowHeight - aTextPad.top - aTextPad.bottom;
			if (width <= 0)
				return aDummyLayout;
			
			if (TABLET) {
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				// A DynamicLayout over spannable text reflows whenever the builder is edited.
				// Every getLineCount below therefore measures the builder's current contents, and
				// the returned layout shows the final text.
				layout = new DynamicLayout(ssb, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
				
				ssb.append(broadcast.getNormalizedTimeString()).append('-').append(broadcast.getNormalizedTimeEndString());
				
				// Probes the width with the time range alone; if that already wraps, the tile is
				// too narrow for useful text.
				if (layout.getLineCount() > 1) {
					return aDummyLayout;
				}
				ssb.clear();
				TextPaint tp = new TextPaint(TextPaint.ANTI_ALIAS_FLAG|TextPaint.SUBPIXEL_TEXT_FLAG);
				tp.setTypeface(TypefaceCache.getAssetTypeface(getContext(), "OpenSans-ExtraBold", Typeface.BOLD));
				tp.setTextSize(MetricUtil.ptToPx(8.3f, getContext()));
				tp.setColor(getResources().getColor(R.color.black_85_percent));
				
                // A separately configured bold paint trims the title to two line widths as a first
                // estimate of fitting in two lines. Exact fitting is done by the loop below.
                CharSequence title2 = TextUtils.ellipsize(title, tp, width*2, TextUtils.TruncateAt.END);
				ssb.append(title2);
				int bspLengthTitle = title2.length();
				// With INCLUSIVE_EXCLUSIVE, text appended later at the end is not covered. The
				// title spans therefore stay on the title, and the time line gets its own span.
				ssb.setSpan(aSpanTitle, 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				ssb.setSpan(aSpanTitleLineHeight, 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				
				boolean reduce_width=true;
				// While the styled title wraps past two lines, the first pass swaps its final
				// character for the ellipsis sequence. Each later pass replaces the two characters
				// ending at bspLengthTitle with the ellipsis and decrements bspLengthTitle,
				// shortening the title by one each time.
				while (layout.getLineCount() > 2) {
					if (reduce_width) {
						ssb.replace(bspLengthTitle-1, bspLengthTitle, TextLayoutHelper.ELLIPSIS_SEQ);
						reduce_width = false;
					}
					else {
						ssb.replace(bspLengthTitle-2, bspLengthTitle, TextLayoutHelper.ELLIPSIS_SEQ);
						bspLengthTitle--;
					}
				}
				
				ssb.append("\n");
				int le = ssb.length();
				ssb.append(broadcast.getNormalizedTimeString()).append('-').append(broadcast.getNormalizedTimeEndString());
				// Only the time range gets mSpanTime; the optional extra is appended after the
				// span's exclusive end, so it uses the layout's base paint.
				ssb.setSpan(mSpanTime, le, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				if (broadcast.hasExtra()) {
					ssb.append("\n"+broadcast.getExtra());
				}

				// check if last line is visible, search the line where we have to cut off...
				if (layout.getLineBottom(layout.getLineCount() - 1) > height) for (int i = layout.getLineCount() - 2; i > 0; i--) {
					if (layout.getLineBottom(i) <= height) {
						ssb.replace(layout.getLineStart(i), ssb.length(), TextUtils.ellipsize(ssb
								.subSequence(layout.getLineStart(i), ssb.length()), mTextPaint, width, TextUtils.TruncateAt.END));
						break;
					}
				}
			}
			else // old slow way
			{
				// Single-line path: measure the whole title; if it is too wide, breakText gives
				// how many characters fit. The last kept one becomes an ellipsis, and characters
				// are dropped one by one until the glyph bounds fit the width.
				char[] buf=title.toCharArray();
				
				mTextPaint.getTextBounds(buf, 0, length, aTextBounds);
	
	        	if (aTextBounds.width() > width) {
	        		// we have to cut or use ellipsis
	        		length = mTextPaint.breakText(buf, 0, length, width, null);
	
	        		if (length > 0) {
	        			// yippie, we have new dimensions, so let's add ellipsis glyph
	        			buf[length - 1] = '\u2026';
	        			
	        			// not good enough, maybe smaller and it will fit in the end...
	        			mTextPaint.getTextBounds(buf, 0, length, aTextBounds);
	        			while (length > 1 && aTextBounds.width() > width) {
	    	        		buf[(--length) - 1] = '\u2026';
	    	        		mTextPaint.getTextBounds(buf, 0, length, aTextBounds);
	        			}
	        			
	        			// A length of 1 means only the ellipsis is left, which counts as not
	        			// fitting at all.
	        			if (length == 1) {
	        				// it just won't fit
	        				length = 0;
	        			}
	        		}
	        	}

	        	// okay, we definitely cannot fit the text in this field...
	        	if (length == 0) return aDummyLayout;

	        	// create layout
	        	layout = new StaticLayout(new String(buf, 0, length), mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			}
        } catch (Throwable e) {
            // Any failure while building text falls back to the dummy layout, so drawing
            // continues.
            layout = aDummyLayout;
        }
        return layout;
    }

    @Override
    protected boolean lookupElement(PointF pos, BroadcastMarker marker) {
        // Converts the touch point to content coordinates by adding scroll, takes the row by
        // integer division, then searches that row linearly for the element with in ≤ x < out.
        int x = (int) pos.x + getScrollX(), row = ((int) pos.y + getScrollY()) / aRowHeight;
        if (row >= 0 && aBroadcastChannels.length > row) {
            final BroadcastElement[] broadcasts = aBroadcastChannels[row];
            final int count = broadcasts != null ? broadcasts.length : 0;
            for (int i = 0; i < count; i++) {
                BroadcastElement broadcast = broadcasts[i];
                if (broadcast.in <= x && broadcast.out > x) {
                    // TODO: maybe we shouldn't be safe here and trust that scolls/replacements/etc.
                    // always stick to the rules and crash if something isn't working as epected?
                    if (aData.rowCount <= row || aData.rows == null || aData.rows.length <= row || aData.rows[row] == null
                            || aData.rows[row].broadcasts == null || aData.rows[row].broadcasts.length <= i
                            || aData.rows[row].broadcasts[i] == null) return false;

                    // Fills the marker only after confirming that the data still has a broadcast
                    // at that row and index. Otherwise the lookup reports no hit.
                    marker.channel = row;
                    marker.broadcast = i;
                    marker.broadcastId = aData.rows[row].broadcasts[i].id;
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void invalidate(BroadcastMarker marker) {
        // Invalidates only when the tile overlaps aRect, which normally holds the clip from the
        // last onDraw, so off-screen tiles trigger no redraw.
        if (marker.fits(this, aBroadcastChannels)) {
            final BroadcastElement broadcast = aBroadcastChannels[marker.channel][marker.broadcast];
            if (broadcast != null && aRect.left < broadcast.out && aRect.right > broadcast.in && aRect.bottom > aRowHeight * marker.channel
                    && aRect.top < aRowHeight * (marker.channel + 1)) {
                invalidate(broadcast.in, aRowHeight * marker.channel, broadcast.out, aRowHeight * (marker.channel + 1));
            }
        }
    }

    @Override
    protected void scrollToElement(final BroadcastMarker marker) {
        if (marker.fits(this, aBroadcastChannels)) {
            // Builds the visible grid rectangle in content coordinates, excluding the left shift
            // column.
            aRect.left = getScrollX() + aShiftLeft;
            aRect.top = getScrollY();
            aRect.right = getWidth() + aRect.left - aShiftLeft;
            aRect.bottom = getHeight() + aRect.top;
            final BroadcastElement broadcast = aBroadcastChannels[marker.channel][marker.broadcast];
            final int top = aRowHeight * marker.channel;
            final int bottom = top + aRowHeight;
            // A tile wider than the viewport is aligned to its start. A tile sticking out on the
            // right is aligned by its right edge, and one sticking out on the left by its left
            // edge. For example, with the viewport at 500..1420 and the tile at 1300..1600, left
            // becomes 680 and the scroll x becomes 600.
            if (!aRect.contains(broadcast.in, top, broadcast.out, bottom)) {
                if (aRect.width() < broadcast.out - broadcast.in) {
                    aRect.offsetTo(broadcast.in, aRect.top);
                } else if (aRect.right < broadcast.out) {
                    aRect.offsetTo(broadcast.out - aRect.width(), aRect.top);
                } else if (aRect.left > broadcast.in) {
                    aRect.offsetTo(broadcast.in, aRect.top);
                }
                if (aRect.top > top) {
                    aRect.offsetTo(aRect.left, top);
                } else if (aRect.bottom < bottom) {
                    aRect.offsetTo(aRect.left, bottom - aRect.height());
                }
                // Only the horizontal position is clamped, to the range aShiftLeft through maximum
                // scroll plus aShiftLeft, before the shift is removed again for scrolling.
                aRect.left = (int) Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));

                buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
            }
        }
    }

    @Override
    protected long calculateNextRefresh() {
        // Milliseconds per pixel, so the current-time shading advances about one pixel per
        // refresh; at column width 120 that is 30000 ms.
        return 3600000L / aColumnWidth;
    }

    @Override
    protected void setDrawableBounds(BroadcastElement element, Drawable drawable) {
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG data) {
        super.onBroadcastDataUpdate(data);

        // Acts only for the data this view shows and once the channel array exists. Rows that
        // already have elements are skipped, so their cached layouts survive.
        if (aData == data && aBroadcastChannels != EMPTY_CHANNELS) {
            for (int i = 0, rowCount = data.rowCount; i < rowCount; i++) {
                if (aBroadcastChannels[i] != null) continue;

                final BroadcastChannelNG channel = data.rows[i];
                // Rows still missing stay null, so a later update fills them and
                // hasSurfaceLoadingElements reports them as loading.
                if (channel == null) continue; // not yet loaded or change

                if (channel.broadcasts.length > 0) {
                	int cl = channel.broadcasts.length;
                	final BroadcastElement[] broadcastElements = new BroadcastElement[cl];
                	for (int k = 0; k < cl; k++) {
                        final BroadcastNG broadcast = channel.broadcasts[k];
                        final BroadcastElement broadcastElement = new BroadcastElement();
                        // Minutes since the day start are converted to pixels through
                        // _duration_width. The start is moved right and the end left by aShifting,
                        // leaving a gap between adjacent tiles.
                        broadcastElement.in = (int) _duration_width((broadcast.time - aData.day) / 60) + aShiftLeft + aShifting;
                        broadcastElement.out = (int) _duration_width((broadcast.timeEnd - aData.day) / 60) + aShiftLeft - aShifting;
                        broadcastElements[k] = broadcastElement;
                    }
                    aBroadcastChannels[i] = broadcastElements;
                } else {
                    aBroadcastChannels[i] = EMPTY_CHANNEL;
                }

                // using crossing over channel numbers again
                // we don't want to create multiple instances of the same array
                for (int j = i + 1; j < rowCount; j++) {
                    if (data.rowChannelIds[j] != channel.channelId) continue;

                    aBroadcastChannels[j] = aBroadcastChannels[i];
                }
            }

            relayout();
            // postInvalidate may be called from any thread and schedules the redraw for the new
            // rows.
            postInvalidate();
        }
    }

    private synchronized void relayout() {
        // Guarded by synchronization and the aRelayoutIsRunning flag, so a call made during a
        // relayout returns at once.
        if (aRelayoutIsRunning) return;

        aRelayoutIsRunning = true;
        if (aBroadcastChannels != null) {
            // get position of adview
            int adviewTop = Math.max(0, getScrollY() - getHeight()), bottom = getScrollY() + 2 * getHeight(), adTop = aBroadcastChannels.length
                    * aRowHeight;
            final View child = getAdView(0, adviewTop <= adTop && bottom > adTop);
            if (child != null) {
                // Moves the ad to its slot only once it has been measured and when it is not
                // already there, which avoids redundant layout calls.
                if (child.getMeasuredHeight() > 0 && adTop != child.getTop()) {
                    child.layout(child.getLeft(), adTop, child.getLeft() + child.getMeasuredWidth(), adTop + child.getMeasuredHeight());
                }
            }
        } else {
            // Without a channel array there is no slot position, so ads are removed.
            clearAds();
        }
        aRelayoutIsRunning = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        relayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Children keep their current position but take their newly measured size; relayout then
        // moves the ad into its slot.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            child.layout(child.getLeft(), child.getTop(), child.getLeft() + child.getMeasuredWidth(), child.getTop() + child.getMeasuredHeight());
        }

        relayout();
        invalidate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        relayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured with an unspecified height so the ad reports its natural height,
        // while the width follows the parent's spec.
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // aRight depends on getScrollMaxX, which uses the new width. For example, width 1000,
        // density 2 and maximum scroll 1480 give aRight 2482 and, with an 80 px shift, aLeft 82.
        int width = (int) (getWidth() + Math.round(getResources().getDisplayMetrics().density));

        aRight = getScrollMaxX() + width;
        aLeft = Math.round(getResources().getDisplayMetrics().density) + aShiftLeft;

        relayoutAds();
    }

    @Override
    public void setData(BroadcastDataNG data) {
        // Reassigning the same data does nothing. Otherwise the old data loses this adapter, ads
        // are cleared, and the new data is registered.
        if (aData != data) {
            if (aData != null) aData.setLoadDirectionAdapter(null);
            clearAds();
            super.setData(data);
            if (data != null) data.setLoadDirectionAdapter(this);
        }
    }

    // =============================================================================================
    // LoadDirectionAdapter
    // =============================================================================================

    @Override
    public int calulateLoadDirection(BroadcastDataNG instance) {
        if (aData == instance) {
            // The first visible row index; the mask clears the sign bit, so the result is never
            // negative. Any other data instance gets 0.
            return getScrollY() / aRowHeight & 0x7fffffff;
        }
        return 0;
    }

    @Override
    public boolean hasSurfaceLoadingElements() {
        if (aData != null) {
            // get number and startuing point of visible rows
            aRect.left = getScrollX();
            aRect.top = getScrollY();
            aRect.right = aRect.left + getWidth();
            aRect.bottom = aRect.top + getHeight();

            int index = Math.max(0, aRect.top / aRowHeight), bottom = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0),
                    aBroadcastChannels.length);

            // A null element array marks a visible row whose broadcasts are not yet built.
            for (; index < bottom; index++) {
                if (aBroadcastChannels[index] == null) return true;
            }
        }

        return false;
    }
    
    @Override
    protected View adjustAdLayout(View child) {
        // put adview into frame layout and return it
        FrameLayout frame = new FrameLayout(getContext());
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params.width = getWidth();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        frame.setLayoutParams(params);
        frame.setForegroundGravity(Gravity.CENTER);
        frame.addView(child);
        return frame;
    }

    /**
     * After a size change, resets every child's width to the new view width. Each requestLayout is
     * posted so it runs after the current pass; updateAds then repositions the ads.
     */
    private void relayoutAds() {
        final int count = getChildCount();
        for (int index = 0; index < count; index++) {
            final View finalAdView = getChildAt(index);
            ViewGroup.LayoutParams params = finalAdView.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            } else {
                params.width = getWidth();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            finalAdView.setLayoutParams(params);
            ((FrameLayout) finalAdView).setForegroundGravity(Gravity.CENTER);
            post(new Runnable() {
                @Override
                public void run() {
                    finalAdView.requestLayout();
                }
            });
        }
        updateAds();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Runs on every scroll animation step so ads follow flings.
        updateAds();
    }

    @Override
    protected void updateAds() {
        final int count = getChildCount();
        final int top = getScrollY();
        final int bottom = top + getHeight();
        for (int index = 0; index < count; index++) {
            final View child = getChildAt(index);

            // remove any ads no longer needed
            switch (child.getVisibility()) {
                case View.VISIBLE:
                    if (child.getTop() < bottom && child.getBottom() >= top) {
                        break;
                    }
                    AdsFactory.onPauseAd(child);
                    child.setVisibility(View.INVISIBLE);
                    break;
                case View.INVISIBLE:
                    if (child.getBottom() < top || child.getTop() >= bottom) {
                        break;
                    }
                    child.setVisibility(View.VISIBLE);
                    AdsFactory.onResumeAd(child);
                    break;
            }

            // place any ads properly
            if (child.getVisibility() == View.VISIBLE) {
                // Visible ads are shifted horizontally to the scroll x plus half the left shift,
                // keeping them pinned in view while the grid scrolls sideways.
                final int left = getScrollX() + aShiftLeft / 2;
                if (left != child.getLeft()) {
                    ViewCompat.offsetLeftAndRight(child, left - child.getLeft());
                }
            }
        }
    }
}
