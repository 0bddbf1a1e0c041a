/*
 * Renders a scrollable magazine-style programme grid with one column per channel and time running
 * downward at aRowHeight pixels per hour. When broadcast data arrives, onBroadcastDataUpdate turns
 * each broadcast's start and end into pixel offsets and stores them in BroadcastElement arrays
 * indexed by channel row. Drawing, hit testing, invalidation and scroll-to-element all read those
 * offsets, with aColumnWidth giving the horizontal position. Tile text is built lazily by
 * buildLayout and cached on the element. setData registers the view as load direction adapter of
 * the current data, and onSizeChanged sets aTop and aBottom, which bound where text may be placed.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;

public class MagazineBroadcastView extends AbstractBroadcastView implements IBroadcastLoadDirectionAdapter {

	// Members
	private int aTop, aBottom;
	/**
	 * Scratch rectangle reused by buildLayout for every text measurement, so measuring allocates
	 * nothing per call.
	 */
	Rect aTextBounds = new Rect();

	// Constructor
	public MagazineBroadcastView(Context context) {
		super(context);
	}

	public MagazineBroadcastView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MagazineBroadcastView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// API
	@Override
	public void scrollToBegin() {
		// Returns to the first channel column but keeps the current vertical (time) position.
		buddyScrollTo(0, getScrollY());
	}

	@Override
	protected int getScrollMaxX() {
		// Content width minus viewport width, clamped at zero; e.g. 10 channels of 200px with no
		// shifts in a 1200px view gives 800.
		return Math.max(0, getChannelCount() * aColumnWidth + aShiftLeft + aShiftRight - getWidth());
	}

	@Override
	protected int getScrollMaxY() {
		// Same rule vertically: hours times row height plus top and bottom shifts, minus view
		// height, never negative.
		return Math.max(0, getHoursOfDay() * aRowHeight + aShiftTop + aShiftBottom - getHeight());
	}

	@Override
	protected void doScrollToCoords(int x, int y) {
		// do nothing
	}

	@Override
	protected void doScrollToTime(int time, boolean animate) {
		
		// map local time to remote time
		time = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(time);
		
		// Seconds since the day start divided by seconds per pixel; with aRowHeight 120 one pixel
		// is 30s, so two hours (7200s) maps to y 240. An animated scroll also jumps back to the
		// first column.
		buddyScrollTo(
				animate ? 0 : getScrollX(),
				(int) ((time - aData.day) / (3600f / aRowHeight))
			);
	}
	
	@Override
	protected void setDrawableBounds(BroadcastElement element, Drawable drawable) {
	}

	@Override
	protected void invalidate(BroadcastMarker marker) {
		// invalidate only if it fits
		if (marker.fits(this, aBroadcastChannels)) {
			// fits has already checked the indices, so the array access cannot go out of range.
			BroadcastElement element = aBroadcastChannels[marker.channel][marker.broadcast];
			if (element != null) {
				// Only the strip of the marker's column between the tile's in and out offsets is
				// redrawn.
				invalidate(marker.channel * aColumnWidth, element.in, (marker.channel + 1) * aColumnWidth, element.out);
			}
		}
	}

	@Override
	protected boolean lookupElement(PointF point, BroadcastMarker marker) {

		// calculate coordinates in magazine view
		int y = (int) point.y + getScrollY();
		// Touch points are converted to content coordinates by adding the scroll offset; e.g. x
		// 150 with scrollX 400 and 200px columns hits column 2.
		int channel = ((int) point.x + getScrollX()) / aColumnWidth;
		BroadcastElement[] broadcasts;
		BroadcastElement element;
		int i, n;

		// test element
		if (channel >= 0 && aBroadcastChannels.length > channel) {
			broadcasts = aBroadcastChannels[channel];
			n = (broadcasts != null ? broadcasts.length : 0);
			for (i = 0; i < n; i++) {
				// The interval is half-open [in, out), so a point exactly on a boundary belongs to
				// the later broadcast.
				if ((element = broadcasts[i]).in <= y && element.out > y) {
					marker.channel = channel;
					marker.broadcast = i;
					// The id is stored alongside the indices because onDraw matches pressed and
					// focused markers by broadcast id and channel.
					marker.broadcastId = aData.rows[channel].broadcasts[i].id;
					return true;
				}
			}
		}

		// nothing found
		return false;
	}

	@Override
	protected void scrollToElement(BroadcastMarker marker) {
		int left, top, right, bottom;

		// test fits
		if (marker.fits(this, aBroadcastChannels)) {

			// calculate scrolled coordinates
			aRect.left = getScrollX() + aShiftLeft;
			// aRect becomes the visible content area, excluding the left and top shift strips.
			aRect.top = getScrollY() + aShiftTop;
			aRect.right = aRect.left + getWidth() - aShiftLeft;
			aRect.bottom = aRect.top + getHeight() - aShiftTop;

			// get bounds
			BroadcastElement element = aBroadcastChannels[marker.channel][marker.broadcast];
			// Tile bounds in content coordinates: the whole column width, vertically from in to
			// out.
			left = aColumnWidth * marker.channel;
			top = element.in;
			right = aColumnWidth + left;
			bottom = element.out;

			// test visible
			if (!aRect.contains(left, top, right, bottom)) {

				// test if element fits into bounds
				if (aRect.height() < bottom - top) {

					// scroll element to top
					aRect.offsetTo(aRect.left, top);

				} else {

					// test if we have to scroll down
					if (aRect.bottom < bottom) {
						// Scrolls just far enough that the tile's bottom meets the viewport
						// bottom; e.g. bottom 900 with a 600px viewport puts the top at 300.
						aRect.offsetTo(aRect.left, bottom - aRect.height());
					}

					// test if we have to scroll up
					else if (aRect.top > top) {
						aRect.offsetTo(aRect.left, top);
					}
				}

				// 1. testcase we scroll left
				if (aRect.left > left) {
					// Horizontal correction is done independently of the vertical one: align the
					// column to the left edge, or its right edge to the right edge.
					aRect.offsetTo(left, aRect.top);
				}

				// 2. testcase we scroll right
				else if (aRect.right < right) {
					aRect.offsetTo(right - aRect.width(), aRect.top);
				}

				// clip visible
				aRect.top = Math.max(aRect.top, aShiftTop);
				// Clamps top to [aShiftTop, getScrollMaxY() + aShiftTop], so after removing the
				// shift the scroll target stays within 0..getScrollMaxY().
				aRect.top = Math.min(aRect.top, getScrollMaxY() + aShiftTop);

				// finally scroll to top/left
				buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top - aShiftTop);
			}
		}
	}

	@Override
	protected long calculateNextRefresh() {
		// Milliseconds per pixel of time; with aRowHeight 120 this is 30000, so the current-time
		// overlay is refreshed once per pixel it advances.
		return (3600 * DateUtils.SECOND_IN_MILLIS) / aRowHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// do nothing without data
		if (aData != null) {

			// local members
			int drawLayoutCount = 0;
			// While flinging, at most two new text layouts are built per frame to keep drawing
			// cheap.
			boolean flinging = isFlinging();
			int left, top, right;
			int channel, channelEnd;
			BroadcastElement[] broadcasts;
			BroadcastElement element;
			BroadcastChannelNG channelNG;
			BroadcastNG broadcastNG;
			int i, o, state[];
			long now;
			float nowY;

			// abuse aRect
			canvas.getClipBounds(aRect);

			// calculate channel bounds
			channel = Math.max(0, aRect.left / aColumnWidth);
			// The last visible column rounds up for a partially visible column; e.g. clip right
			// 650 with 200px columns gives 4, capped at the channel count.
			channelEnd = Math.min(aRect.right / aColumnWidth + (aRect.right % aColumnWidth != 0 ? 1 : 0), aBroadcastChannels.length);

			// calculate outer bounds
			left = (channel * aColumnWidth) + aShifting;
			// left is inset by aShifting, while right ends at the column's outer edge.
			right = left + aColumnWidth - aShifting;

			// iterate over channels
			for (; channel < channelEnd; channel++, left += aColumnWidth, right += aColumnWidth) {

				// get broadcasts
				broadcasts = aBroadcastChannels[channel];
				// Rows whose elements have not been built yet, because their data has not loaded,
				// are skipped.
				if (broadcasts == null) continue;

				// get channels
				channelNG = aData.rows[channel];
				if (channelNG == null) continue;

				// iterate over broadcasts
				for (i = 0; i < channelNG.broadcasts.length; i++) {

					// get element
					element = broadcasts[i];

					// test intersects
					if (aRect.intersects(left, element.in, right, element.out)) {
						// The canvas is moved to the tile origin so the tile drawables and text
						// can be drawn at 0,0.
						top = element.in;

						// translate
						canvas.save();
						canvas.translate(left, top);

						// get broadcast
						broadcastNG = channelNG.broadcasts[i];

						// select state set
						if (aPressed.broadcastId == broadcastNG.id && aPressed.channel == channel) {
							// Within the pressed branch, "selected" means the broadcast is on the
							// watch list and "focused" means it matches aFocused, giving one of
							// four pressed state sets.
							if (WatchItemManager.hasItem(broadcastNG.id)) {
								if (aFocused.broadcastId == broadcastNG.id && aFocused.channel == channel) {
									state = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
								} else {
									state = PRESSED_SELECTED_STATE_SET;
								}
							} else if (aFocused.broadcastId == broadcastNG.id && aFocused.channel == channel) {
								state = PRESSED_ENABLED_FOCUSED_STATE_SET;
							} else {
								state = PRESSED_ENABLED_STATE_SET;
							}
						} else if (WatchItemManager.hasItem(broadcastNG.id)) {
							if (aFocused.broadcastId == broadcastNG.id && aFocused.channel == channel) {
								state = FOCUSED_SELECTED_STATE_SET;
							} else {
								state = ENABLED_SELECTED_STATE_SET;
							}
						} else if (aFocused.broadcastId == broadcastNG.id && aFocused.channel == channel) {
							state = FOCUSED_STATE_SET;
						} else {
							state = EMPTY_STATE_SET;
						}

						// draw tile
						o = (aGenreMask == 0 || (broadcastNG.genres & aGenreMask) == aGenreMask)
							? 255 : 127;
						// Tiles are drawn at half alpha when a genre mask is set and the broadcast
						// lacks any of its bits; e.g. mask 0b0110 with genres 0b0100 gives 127.
						aTileMain.setAlpha(o);
						aTileMain.setBounds(0, 0, aColumnWidth - 2 * aShifting, element.out - element.in);
						aTileMain.setState(state);
						aTileMain.draw(canvas);

						// do we have overlay
						if (aTileOverlay != null) {
							aTileOverlay.setAlpha(o);
							aTileOverlay.setBounds(0, 0, aColumnWidth - 2 * aShifting, element.out - element.in);
							aTileOverlay.setState(state);
							aTileOverlay.draw(canvas);
						}

						// draw text
						if (element.layout == null) {
							// Once two layouts have been built this frame, further uncached tiles
							// keep their drawn tile but lose their text; restore balances the
							// earlier save.
							if (flinging && drawLayoutCount > 1) {
								canvas.restore();
								continue;
							}
							element.layout = buildLayout(element, broadcastNG, state);
							drawLayoutCount++;
						}

						// translate canvas
						canvas.clipRect(0, 0, right - left, element.out - element.in);
						canvas.translate(element.layoutX, element.layoutY);
						element.layout.draw(canvas);
						canvas.translate(0, element.layout.getHeight());

						// restore level
						canvas.restore();
					}
				}
			}

			// draw current time
			now = (int) (System.currentTimeMillis() / 1000);
			// The current time is mapped to remote time in the same way as doScrollToTime, then
			// converted to milliseconds since the day start.
			now = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) now);
			now = (now - aData.day) * 1000L;
			if (now > 0) {
				// Milliseconds divided by milliseconds per pixel; e.g. 90 minutes with aRowHeight
				// 120 gives 5400000 / 30000 = 180, plus aShiftTop. Everything above is covered
				// with the overlay paint, and a 2dp band ending at nowY gets the end paint.
				nowY = (now / (DateUtils.HOUR_IN_MILLIS / aRowHeight)) + aShiftTop;
				canvas.save();
				canvas.clipRect(aRect.left, aRect.top, aRect.right, nowY);
				canvas.drawPaint(mPaintOverlay);
				canvas.clipRect(aRect.left, nowY - 2 * getResources().getDisplayMetrics().density, aRect.right, nowY);
				canvas.drawPaint(mPaintOverlayEnd);
				canvas.restore();
			}
		}
	}

	/**
	 * Any failure returns aDummyLayout: an empty title, no width left, a time string that wraps,
	 * text that cannot fit, or any Throwable.
	 */
	private Layout buildLayout(BroadcastElement element, BroadcastNG broadcastNG, int[] stateSet) {
		try {
			String title = broadcastNG.getCleanTitle();
			Layout layout;
			if (title != null && title.length() > 0) {
				element.layoutX = aTextPad.left;
				// Text starts below the top padding but never above aTop, and the value is stored
				// relative to the tile top.
				element.layoutY = Math.max(element.in + aTextPad.top, aTop) - element.in;

				int length = title.length();
				int width = aColumnWidth - aTextPad.left - aTextPad.right;
				// Available height runs from the text start to the tile bottom minus padding, or
				// to aBottom if that comes first.
				int height = Math.min(element.out - aTextPad.bottom, aBottom) - (element.in + element.layoutY);

				// do we have any width left for text
				if (width > 0) {

					// pre-HC way!
					if (!TABLET) {
						// lookup text bounds using breakText
						char[] text = title.toCharArray();
						// Pre-tablet path: if the title is too wide, breakText finds the character
						// count that fits, the last kept character becomes an ellipsis, and the
						// text shrinks one character at a time until it fits. For example, 12
						// fitting characters first puts the ellipsis at index 11. If only the
						// ellipsis would remain, length becomes 0 and the dummy is used.
						mTextPaint.getTextBounds(text, 0, length, aTextBounds);
						if (aTextBounds.width() > width) {

							// test breakText
							length = mTextPaint.breakText(text, 0, length, width, null);
							if (length > 0) {
								text[length - 1] = '\u2026';
								mTextPaint.getTextBounds(text, 0, length, aTextBounds);
								while (length > 1 && aTextBounds.width() > width) {
									text[--length - 1] = '\u2026';
									mTextPaint.getTextBounds(text, 0, length, aTextBounds);
								}
								if (length == 1) {
									length = 0;
								}
							}
						}

						// test dummy title
						if (length == 0) return aDummyLayout;
						title = new String(text, 0, length);

						// build layout
						layout = new StaticLayout(title, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
						return layout;
					}

					// get time string
					String time = broadcastNG.getNormalizedTimeString();

					// prepare text
					SpannableStringBuilder text = new SpannableStringBuilder();
					// The DynamicLayout follows the builder, so the line counts read below reflect
					// every later append, insert and replace.
					DynamicLayout dynamicLayout = new DynamicLayout(text, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);

					// set time
					text.append(time);
					// The time is measured alone first; if it already wraps onto two lines the
					// tile is too narrow and gets no text.
					text.setSpan(mSpanExtra, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

					// if we have multiple lines with time skip rendering
					if (dynamicLayout.getLineCount() > 1) return aDummyLayout;

					// update time span
					text.setSpan(mSpanTime, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

					// prepare elipsized title
					CharSequence titleEllipsis = TextUtils.ellipsize(title, mTextPaint, width, TextUtils.TruncateAt.END);

					// append title
					text.insert(0, titleEllipsis).insert(titleEllipsis.length(), "\n");
					// The text is now: ellipsized title, newline, time, optionally followed by " •
					// extra".
					length = titleEllipsis.length();
					text.setSpan(mSpanTitle, 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

					// if we have extras append them
					if (broadcastNG.hasExtra()) {
						text.append(" \u2022 " + broadcastNG.getExtra());
					}

					// is the broadcast cutted?
					if (dynamicLayout.getLineBottom(dynamicLayout.getLineCount() - 1) > height) {

						// walk to last but one line
						int line;
						for (line = dynamicLayout.getLineCount() - 2; line > 0; line--) {

							// need we trim??
							if (dynamicLayout.getLineBottom(line) <= height) {
								text.replace(
									dynamicLayout.getLineStart(line), text.length(),
									TextUtils.ellipsize(text.subSequence(dynamicLayout.getLineStart(line), text.length()), mTextPaint, width,
										TextUtils.TruncateAt.END));
								break;
							}
						}
						// No line after the title fits, including a two-line text where the loop
						// never runs, so the tile gets no text.
						if (line == 0) {
							return aDummyLayout;
						}
					}

					// return dynamic layout
					return dynamicLayout;
				}
			}
		} catch (Throwable e) {
			// NOOP!!
		}
		// Reached for an empty title, a width of zero or less, or a swallowed exception.
		return aDummyLayout;
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG data) {
		// super runs first; the work below proceeds only if this data is still current and the
		// channel array is allocated.
		super.onBroadcastDataUpdate(data);

		// do nothing if aData is gone or aBroadcastChannels is empty!
		if (aData != data || aBroadcastChannels == EMPTY_CHANNELS) return;

		// local members
		int i, o;
		int length;
		BroadcastNG broadcastNG;
		BroadcastElement[] broadcasts;
		BroadcastElement element;
		BroadcastChannelNG channelNG;

		// iterate over channels
		for (i = 0; i < data.rowCount; i++) {
			// Rows that are already built are kept, so their cached layouts survive further data
			// updates.
			if (aBroadcastChannels[i] != null) continue;

			// lookup broadcasts for current channel
			if ((channelNG = data.rows[i]) == null) continue;

			// does this channel has any broadcasts?
			if (channelNG.broadcasts.length > 0) {

				// prepare broadcast array
				broadcasts = new BroadcastElement[length = channelNG.broadcasts.length];
				for (o = 0; o < length; o++) {
					broadcastNG = channelNG.broadcasts[o];
					element = new BroadcastElement();
					// Times are turned into whole minutes since the day start and converted by
					// _duration_height. in and out are inset by aShifting so consecutive tiles
					// leave a gap.
					element.in = aShiftTop + aShifting
							+ _duration_height((broadcastNG.time - aData.day) / 60);
					element.out = aShiftTop - aShifting
							+ _duration_height((broadcastNG.timeEnd - aData.day) / 60);
					broadcasts[o] = element;
				}

				// apply to current channel
				aBroadcastChannels[i] = broadcasts;
			} else {
				// A loaded row with no broadcasts gets EMPTY_CHANNEL, so it is no longer null and
				// is not rebuilt.
				aBroadcastChannels[i] = EMPTY_CHANNEL;
			}

			// find duplicates on next channel slots
			for (o = i + 1; o < data.rowCount; o++) {
				// Later rows that show the same channel id share the same element array, and the
				// null check skips them on later iterations.
				if (data.rowChannelIds[o] != channelNG.channelId) continue;
				aBroadcastChannels[o] = aBroadcastChannels[i];
			}
		}

		// redraw
		postInvalidate();
	}

	@Override
	public void setData(BroadcastDataNG data) {
		// The old data is detached before super.setData and the new data attached after, so only
		// the current data calls calulateLoadDirection.
		if (aData != data) {
			// detach from old data
			if (aData != null) {
				aData.setLoadDirectionAdapter(null);
			}
			super.setData(data);
			// attach to new data
			if (data != null) {
				data.setLoadDirectionAdapter(this);
			}
		}
	}

	@Override
	public int calulateLoadDirection(BroadcastDataNG data) {
		if (aData == data) {
			// set calculation base for load direction
			return getScrollX() / aColumnWidth & 0x7FFFFFFF;
		}
		return 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// aBottom is the lowest content y text may reach, the full scroll range plus 1dp; aTop is
		// 1dp below the top shift. Both depend on the view size, so they are recomputed here.
		aBottom = getScrollMaxY() + getHeight() + Math.round(getResources().getDisplayMetrics().density);
		aTop = aShiftTop + Math.round(getResources().getDisplayMetrics().density);
	}
}
