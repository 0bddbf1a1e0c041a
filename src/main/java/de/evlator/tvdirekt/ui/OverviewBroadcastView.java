/*
 * Draws a scrollable programme grid: each row is a channel, the horizontal axis is time, and each
 * broadcast is a tile placed by its start and end time. Each tile is tinted by its pressed,
 * focused and watch-list state and labelled with a title of at most two lines.
 * onBroadcastDataUpdate builds tile geometry for rows that are still empty, and onDraw builds text
 * layouts lazily and caches them on each element. Touch lookup, invalidation and scroll-to-element
 * read the same pixel ranges. Ads are child views placed below the last channel row; relayout,
 * updateAds and clearAds request, show or pause, and remove them as the view scrolls.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LineHeightSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import de.evlator.ads.AdsExtraData;
import de.evlator.ads.AdsFactory;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.text.style.ParagraphLineHeightSpan;
import de.evlator.base.ui.widget.FrameLayout;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.util.AdHelper;
import de.evlator.engine.util.IntSet;

import dalvodex.tvdirekt.R;

public class OverviewBroadcastView extends AbstractBroadcastView<OverviewBroadcastView.BroadcastElement> implements IBroadcastLoadDirectionAdapter {

    /**
     * Shared zero-length row for channels whose data holds no broadcasts, so a built row is never
     * null and is not rebuilt.
     */
    private static final BroadcastElement[] EMPTY = new BroadcastElement[0];
    /**
     * Compared by reference in onBroadcastDataUpdate to detect that no channel array has been
     * allocated for the current data.
     */
    private static final BroadcastElement[][] EMPTY_CHANNELS = new BroadcastElement[0][];

    /**
     * Per-broadcast pixel geometry, kept parallel to the broadcasts array of the matching channel
     * row.
     */
    static class BroadcastElement extends AbstractBroadcastElement {

        /**
         * Cached title layout, built on first draw; aDummyLayout is cached here too when there is
         * nothing to draw, so the build is not retried.
         */
        Layout layout;
        /**
         * Offset of the text inside the tile, relative to the tile's left edge.
         */
        int layoutX;
        int layoutY;
        int  flags;
        /**
         * Left and right pixel edges of the tile in content coordinates, already inset by
         * aShifting on each side.
         */
        int  in;
        int  out;

        Drawable drawable;

    }

    /**
     * Re-entrancy guard for relayout, which can be reached again through child layout and scroll
     * callbacks while it runs.
     */
    private boolean aRelayoutIsRunning;
    /**
     * Row indices for which an ad was already requested, whether or not the factory returned a
     * view.
     */
    private IntSet aAdViews = new IntSet(0, 4);
    /**
     * One span instance shared by every title layout built on Android 15 and later.
     */
    private LineHeightSpan lineHeightSpan;
    /**
     * Horizontal text bounds in content coordinates, set in onSizeChanged and used to clamp title
     * placement in buildLayout.
     */
    private int aLeft;
    private int aRight;

    public OverviewBroadcastView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Title text is 6pt, and on the Android 15 path the paragraph line height is fixed at
        // 7.5pt through the span.
        mTextPaint.setTextSize(MetricUtil.ptToPx(6f, context));
        lineHeightSpan = new ParagraphLineHeightSpan((int) MetricUtil.ptToPx(7.5f, getContext()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Reduce the top text padding on Android 15+
            int top2p = MetricUtil.dpToPx(2, getContext());
            aTextPad.top -= top2p;
        }
        setDontLimitChildren(true);
    }

    public OverviewBroadcastView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public OverviewBroadcastView(Context context) {
        this(context, null);
    }

    @Override
    protected boolean createDrawables() {
        // The overlay is the second layer of a LayerDrawable over an empty first layer, so focus
        // is drawn on top of the main tile state.
        StateListDrawable overlay = new StateListDrawable();
        StateListDrawable drawable = new StateListDrawable();
        StateListDrawable overlayInit = new StateListDrawable();

        Resources resources = getResources();

        Drawable empty = ResourcesCompat.getDrawable(resources, R.drawable.overview_tile_empty, null);
        Drawable pressed = ResourcesCompat.getDrawable(resources, R.drawable.overview_tile_pressed, null);
        Drawable selected = ResourcesCompat.getDrawable(resources, R.drawable.overview_tile_selected, null);
        Drawable focused = ResourcesCompat.getDrawable(resources, R.drawable.overview_tile_focused, null);

        // StateListDrawable picks the first entry whose set matches, so order matters and
        // EMPTY_STATE_SET must come last as the catch-all. For example,
        // PRESSED_ENABLED_FOCUSED_STATE_SET matches PRESSED_ENABLED and shows the pressed tile,
        // and ENABLED_SELECTED matches SELECTED.
        drawable.addState(PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET, pressed);
        drawable.addState(PRESSED_SELECTED_STATE_SET, pressed);
        drawable.addState(PRESSED_ENABLED_STATE_SET, pressed);
        drawable.addState(SELECTED_STATE_SET, selected);
        drawable.addState(EMPTY_STATE_SET, empty);

        // Switch through the states once before use
        drawable.setState(SELECTED_STATE_SET);
        drawable.setState(EMPTY_STATE_SET);

        // Only focused states have an overlay image; every other state leaves this layer blank.
        overlay.addState(FOCUSED_SELECTED_STATE_SET, focused);
        overlay.addState(FOCUSED_STATE_SET, focused);

        aTileMain = drawable;
        aTileOverlay = new LayerDrawable(new Drawable[] { overlayInit, overlay });

        return true;
    }

    @Override
    public void scrollToBegin() {
        buddyScrollTo(getScrollX(), 0);
    }

    @Override
    protected int getScrollMaxX() {
        // Content width is one column per hour, plus the left header shift, minus the visible
        // width; for example 24 hours at 200 px with a 1000 px view and a 100 px shift gives 3900.
        return Math.max(0, getHoursOfDay() * aColumnWidth - getWidth() + aShiftLeft);
    }

    @Override
    protected int getScrollMaxY() {
        // The ad row sits below the last channel row, so its measured height extends the vertical
        // scroll range.
        int ad = 0;
        // Height of the first ad view, if any
        if (aAdViews.size() > 0) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                Object tag = getChildAt(i).getTag();
                if (tag instanceof Number && ((Number) tag).intValue() == 0) {
                    ad = getChildAt(i).getMeasuredHeight();
                    break;
                }
            }
        }
        return Math.max(0, getChannelCount() * aRowHeight - getHeight() + aShiftTop + ad);
    }

    /**
     * Total content height without subtracting the view height; the ad lookup matches the one in
     * getScrollMaxY.
     */
    int getFullHeight() {
        int ad = 0;
        // Height of the first ad view, if any
        if (aAdViews.size() > 0) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                Object tag = getChildAt(i).getTag();
                if (tag instanceof Number && ((Number) tag).intValue() == 0) {
                    ad = getChildAt(i).getMeasuredHeight();
                    break;
                }
            }
        }
        return Math.max(0, getChannelCount() * aRowHeight + aShiftTop + ad);
    }

    /**
     * Returns the measured height of the child tagged with row 0, or 0 when no ad was requested or
     * none was added.
     */
    int getAdHeight() {
        if (aAdViews.size() > 0) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                Object tag = getChildAt(i).getTag();
                if (tag instanceof Number && ((Number) tag).intValue() == 0) {
                    return getChildAt(i).getMeasuredHeight();
                }
            }
        }
        return 0;
    }

    @Override
    protected void doScrollToTime(int seconds, boolean now) {
        // Converts seconds since the day start to pixels at aColumnWidth per hour, then centres
        // that point in the area right of the header. For example, with 200 px per hour, 2 hours
        // in, a 1000 px width and a 100 px shift: 7200/18 - 450 + 50 = 0. A true now also resets
        // the vertical scroll to the top.
        buddyScrollTo((int) ((BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(seconds) - aData.day) / (3600f / aColumnWidth) - (getWidth() - aShiftLeft) / 2 + aShiftLeft / 2), now ? 0 : getScrollY());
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
        if (aData == null || aData.rows == null || aBroadcastChannels == null) {
            return;
        }

        // aRect is shared scratch state; invalidate(BroadcastMarker) later reads the clip bounds
        // stored here.
        canvas.getClipBounds(aRect);

        final BroadcastChannelNG[] data = aData.rows;
        final BroadcastElement[][] rows = aBroadcastChannels;
        int[] state;
        BroadcastElement broadcast;
        BroadcastNG programme;
        final boolean flinging = isFlinging();
        int relayoutCount = 0;

        // Calculate painting boundaries
        int i = Math.max(0, aRect.top / aRowHeight);
        int maxi = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), rows.length);
        // Tiles are inset vertically by aShifting at top and bottom, matching the horizontal inset
        // applied to in and out.
        int top = i * aRowHeight + aShifting;
        int bottom = top + aRowHeight - aShifting * 2;

        // Draw only visible channels
        for ( ; i < maxi; i++, top += aRowHeight, bottom += aRowHeight) {

            final BroadcastElement[] programs = rows[i];

            // Rows not yet built or not yet loaded are skipped; the row's data and elements are
            // walked only up to the shorter of the two lengths.
            if (programs == null || data.length <= i || data[i] == null || data[i].broadcasts == null) {
                continue;
            }

            // Draw only visible programs
            for (int j = 0, maxj = Math.min(data[i].broadcasts.length, programs.length); j < maxj; j++) {

                broadcast = programs[j];

                if (aRect.intersects(broadcast.in, top, broadcast.out, bottom)) {

                    canvas.save();
                    canvas.translate(broadcast.in, top);

                    // Get current state of this broadcast
                    programme = data[i].broadcasts[j];
                    // Pressed and focused need both the broadcast id and the row to match, because
                    // rows with the same channel id share element arrays. A watch-list entry maps
                    // to the selected variants.
                    if (aPressed.broadcastId == programme.id && aPressed.channel == i) {
                        if (WatchItemManager.hasItem(programme.id)) {
                            if (aFocused.broadcastId == programme.id && aFocused.channel == i) {
                                state = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
                            } else {
                                state = PRESSED_SELECTED_STATE_SET;
                            }
                        } else if (aFocused.broadcastId == programme.id && aFocused.channel == i) {
                            state = PRESSED_ENABLED_FOCUSED_STATE_SET;
                        } else {
                            state = PRESSED_ENABLED_STATE_SET;
                        }
                    } else {
                        if (WatchItemManager.hasItem(programme.id)) {
                            if (aFocused.broadcastId == programme.id && aFocused.channel == i) {
                                state = FOCUSED_SELECTED_STATE_SET;
                            } else {
                                state = ENABLED_SELECTED_STATE_SET;
                            }
                        } else if (aFocused.broadcastId == programme.id && aFocused.channel == i) {
                            state = FOCUSED_STATE_SET;
                        } else {
                            state = EMPTY_STATE_SET;
                        }
                    }

                    // When a genre filter is active, a tile is dimmed to half alpha unless its
                    // genre bits contain every bit of the mask.
                    int alpha = aGenreMask != 0 && (programme.genres & aGenreMask) != aGenreMask ? 127 : 255;

                    aTileMain.setAlpha(alpha);
                    aTileMain.setBounds(0, 0, broadcast.out - broadcast.in, bottom - top);
                    aTileMain.setState(state);
                    aTileMain.draw(canvas);

                    if (aTileOverlay != null) {
                        aTileOverlay.setAlpha(alpha);
                        aTileOverlay.setBounds(0, 0, broadcast.out - broadcast.in, bottom - top);
                        aTileOverlay.setState(state);
                        aTileOverlay.draw(canvas);
                    }

                    // While flinging, at most two title layouts are built per frame (relayoutCount
                    // 0 and 1); the remaining tiles show no text until a later frame.
                    if (broadcast.layout == null) {
                        if (flinging && relayoutCount > 1) {
                            canvas.restore();
                            continue;
                        }
                        broadcast.layout = buildLayout(broadcast, programme, state);
                        relayoutCount++;
                    }

                    // aDummyLayout marks a tile without drawable text. Text is clipped to the
                    // tile, and its colour follows the same state as the background.
                    if (broadcast.layout != aDummyLayout) {
                        canvas.clipRect(0, 0, broadcast.out - broadcast.in, bottom - top);
                        canvas.translate(broadcast.layoutX, broadcast.layoutY);
                        mPaintExtra.setColor(aTextColor.getColorForState(state, aTextColor.getDefaultColor()));
                        broadcast.layout.draw(canvas);
                    }

                    canvas.restore();
                }
            }
        }

        // Draws overlay up to the current time
        long millis = (BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000)) - aData.day) * 1000L;

        if (millis > 0) {
            float x = millis / (3600000L / aColumnWidth) + aShiftLeft;

            canvas.save();
            canvas.clipRect(aRect.left, aRect.top, x, aRect.bottom);
            canvas.drawPaint(mPaintOverlay);

            if (mPaintOverlayEnd != null) {
                // mPaintOverlayEnd draws a band about two density units wide centred on the
                // current-time boundary.
                canvas.clipRect(x - getResources().getDisplayMetrics().density, aRect.top, x + getResources().getDisplayMetrics().density, aRect.bottom);
                canvas.drawPaint(mPaintOverlayEnd);
            }
            canvas.restore();
        }

    }

    /**
     * Returns aDummyLayout when the title is empty or the space is too narrow. Otherwise it
     * returns a layout of at most two lines, shortening the text before an ellipsis until it fits.
     */
    private Layout buildLayout(final BroadcastElement broadcast, final BroadcastNG programme, int[] state) {

        final String text = programme.getCleanTitle();
        if (text == null || text.isEmpty()) return aDummyLayout;

        // Text starts at the padded tile edge but never left of aLeft. For example, in=50, left
        // pad 4 and aLeft 101 give layoutX 51. The width then runs to the smaller of the padded
        // right edge and aRight.
        broadcast.layoutX = Math.max(broadcast.in + aTextPad.left, aLeft) - broadcast.in;
        broadcast.layoutY = aTextPad.top;
        int width = Math.min(broadcast.out - aTextPad.right, aRight) - (broadcast.in + broadcast.layoutX);
        // If not even the ellipsis fits, there is nothing meaningful to show.
        if (width <= mTextPaint.measureText(TextLayoutHelper.ELLIPSIS_SEQ)) {
            // Too narrow
            return aDummyLayout;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            DynamicLayout layout;
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // The layout is created over an empty builder, and the text and line-height span are
            // added afterwards.
            layout = new DynamicLayout(sb, mPaintExtra, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

            sb.append(text);

            sb.setSpan(lineHeightSpan, 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // Reflow and strip the layout
            layout = TextLayoutHelper.strip(TextLayoutHelper.reflow(layout, 0, 1, mPaintExtra, true));

            // Touch the text once so the layout gets updated
            int end = sb.length();
            // Appending and then deleting a character edits the builder once; the loop trims back
            // to the original length.
            sb.append(' ');
            while (sb.length() != end) {
                sb.delete(end, sb.length());
            }

            int clipLen = sb.length();

            // For more than two lines, everything after the end of line index 2 is replaced by the
            // ellipsis. Each pass then swaps the character before the ellipsis, together with the
            // ellipsis, for the ellipsis alone, and re-reads the line count.
            if (layout.getLineCount() > 2) {
                final String e = TextLayoutHelper.ELLIPSIS_SEQ;
                int segmentLen = e.length();
                clipLen = sb.replace(layout.getLineEnd(2), clipLen, e).length();
                while (layout.getLineCount() > 2) {
                    sb.replace(clipLen - segmentLen - 1, clipLen, e);
                    clipLen--;
                }
            }

            // Only the ellipsis is left, so the title is treated as not drawable.
            if (clipLen == 1 && sb.charAt(0) == '…') {
                return aDummyLayout;
            }
            return layout;
        }

        SpannableStringBuilder sb= new SpannableStringBuilder(text);

        DynamicLayout layout;
        // Before API 28 the constructor is used; later versions use the Builder with the same
        // alignment, spacing and padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            layout = new DynamicLayout(sb, mPaintExtra, width, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
        else
            layout = DynamicLayout.Builder.obtain(sb, mPaintExtra, width).setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(1, 1).setIncludePad(true).build();

        int maxidx = layout.getLineCount();

        // Reflow and strip the layout
        layout = TextLayoutHelper.strip(TextLayoutHelper.reflow(layout, maxidx, maxidx + 1, mPaintExtra, true));

        // Applying maxlines
        int clipLen = sb.length();

        // Same two-line cut as in the Android 15 branch: cut after line index 2, then shorten one
        // character at a time while more than two lines remain.
        if (layout.getLineCount() > 2) {
            String e = TextLayoutHelper.ELLIPSIS_SEQ;
            int segmentLen = e.length();
            clipLen = sb.replace(layout.getLineEnd(2), clipLen, e).length();
            while (layout.getLineCount() > 2) {
                sb.replace(clipLen - segmentLen - 1, clipLen, e);
                clipLen--;
            }
        }

        if (clipLen == 1 && sb.charAt(0) == '…') {
            return aDummyLayout;
        }

        return layout;
    }

    @Override
    protected boolean lookupElement(PointF pos, BroadcastMarker dst) {
        // Touch coordinates are turned into content coordinates by adding the scroll offsets; the
        // row comes from integer division by the row height.
        int x = (int) pos.x + getScrollX();

        int row = ((int) pos.y + getScrollY()) / aRowHeight;
        if (row < 0 || aBroadcastChannels.length <= row) {
            return false;
        }
        final BroadcastElement[] programs = aBroadcastChannels[row];
        int len = programs != null ? programs.length : 0;

        for (int i = 0; i < len; i++) {
            // Linear scan for the tile whose half-open range [in, out) holds x; the gaps left by
            // aShifting hit nothing.
            if (programs[i].in <= x && programs[i].out > x) {
                // Element and data arrays can differ in length while loading, so the broadcast
                // must also exist in the data before the marker is filled.
                if (aData.rowCount <= row || aData.rows == null || aData.rows[row] == null || aData.rows[row].broadcasts.length <= i) {
                    return false;
                }

                dst.channel     = row;
                dst.broadcast   = i;
                dst.broadcastId = aData.rows[row].broadcasts[i].id;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void invalidate(BroadcastMarker element) {
        if (!element.fits(this, aBroadcastChannels))
            return;

        BroadcastElement program = aBroadcastChannels[element.channel][element.broadcast];
        // Repaints only when the tile overlaps aRect, the rectangle stored by the last onDraw,
        // scrollToElement or hasSurfaceLoadingElements.
        if (program != null && aRect.left < program.out && aRect.right > program.in && aRect.bottom > aRowHeight * element.channel && aRect.top < aRowHeight * (element.channel + 1)) {
            invalidate(program.in, aRowHeight * element.channel, program.out, aRowHeight * (element.channel + 1));
        }
    }

    @Override
    protected void scrollToElement(BroadcastMarker element) {
        if (!element.fits(this, aBroadcastChannels))
            return;

        // The visible content rectangle, excluding the left header strip.
        aRect.left   = getScrollX() + aShiftLeft;
        aRect.top    = getScrollY();
        aRect.right  = getWidth() + aRect.left - aShiftLeft;
        aRect.bottom = getHeight() + aRect.top;

        BroadcastElement program = aBroadcastChannels[element.channel][element.broadcast];
        int top = aRowHeight * element.channel;
        int bottom = top + aRowHeight;

        if (!aRect.contains(program.in, top, program.out, bottom)) {
            // A tile wider than the viewport is aligned to its start. Otherwise the rectangle
            // moves just far enough to show the right or the left edge, and vertically just far
            // enough to show the row.
            if (aRect.width() < program.out - program.in) {
                aRect.offsetTo(program.in, aRect.top);
            } else if (aRect.right < program.out) {
                aRect.offsetTo(program.out - aRect.width(), aRect.top);
            } else if (aRect.left > program.in) {
                aRect.offsetTo(program.in, aRect.top);
            }

            if (aRect.top > top) {
                aRect.offsetTo(aRect.left, top);
            } else if (aRect.bottom < bottom) {
                aRect.offsetTo(aRect.left, bottom - aRect.height());
            }

            // The left edge is clamped between the header shift and the maximum scroll plus the
            // shift, then converted back to a scroll position by removing the shift.
            aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));
            buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
        }

    }

    @Override
    protected long calculateNextRefresh() {
        if (aData != null) {
            int start    = getScrollX();
            // Converts the visible horizontal range to epoch milliseconds. For example, at 200 px
            // per hour a scroll of 450 is 2 h + 0.25 h after the day start.
            long millis   = aData.day * 1000L + start / aColumnWidth * 3600000 + (long) ((float) (start % aColumnWidth) / aColumnWidth * 3600000f);
            int width = getWidth();
            long end = width / aColumnWidth * 3600000 + millis + (long) ((float) (width % aColumnWidth) / aColumnWidth * 3600000f);

            // We use remote time zone
            final long now = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000)) * 1000L;
            // While the current time is visible, refresh once per pixel of movement, which is
            // 18000 ms at 200 px per hour.
            if (millis <= now && now < end) {
                return 3600000L / aColumnWidth;
            }
            // Once the window lies entirely in the past, the elapsed time since its start is
            // returned; a window in the future returns -1.
            if (millis < now) {
                return now - millis;
            }
        }
        return -1;
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG aData) {
        super.onBroadcastDataUpdate(aData);

        // Only updates for the currently shown data are applied, and only once a channel array
        // exists; any other update just drops the ads.
        if (this.aData != aData || aBroadcastChannels == EMPTY_CHANNELS) {
            clearAds();
            return;
        }

        for (int i = 0; i < aData.rowCount; i++) {
            // Rows that are already built, including shared rows, are left untouched, so only
            // newly loaded channels are processed.
            if (aBroadcastChannels[i] != null) continue;

            final BroadcastChannelNG data = aData.rows[i];
            if (data == null) continue;

            if (data.broadcasts.length > 0) {

                // Create ui elements
                int len = data.broadcasts.length;
                BroadcastElement[] list = new BroadcastElement[len];

                BroadcastNG broadcast;
                BroadcastElement element;
                for (int j = 0; j < len; j++) {
                    broadcast = data.broadcasts[j];

                    element      = new BroadcastElement();
                    // Minutes since the day start are turned into pixels by _duration_width,
                    // shifted past the header and inset by aShifting on both sides.
                    element.in   = _duration_width((broadcast.time - aData.day) / 60) + aShiftLeft + aShifting;
                    element.out  = _duration_width((broadcast.timeEnd - aData.day) / 60) + aShiftLeft - aShifting;

                    list[j] = element;
                }

                aBroadcastChannels[i] = list;
            } else {
                aBroadcastChannels[i] = EMPTY;
            }

            // Assign everything to the displayed rows
            for (int j = i + 1; j < aData.rowCount; j++) {
                if (aData.rowChannelIds[j] == data.channelId) {
                    aBroadcastChannels[j] = aBroadcastChannels[i];
                }
            }
        }

        relayout();
        // postInvalidate is used so a redraw can be requested from any thread.
        postInvalidate();
    }

    private synchronized void relayout() {
        if (aRelayoutIsRunning) {
            return;
        }
        aRelayoutIsRunning = true;

        View ad;

        if (aBroadcastChannels != null) {
            // Looks one view height above and below the current viewport. For example, with a 1000
            // px view scrolled to 5000, the range is 4000 to 7000.
            int top = Math.max(0, getScrollY() - getHeight());
            int bottom = getScrollY() + getHeight() * 2;
            int height = aBroadcastChannels.length * aRowHeight;

            // Load ads if necessary
            ad = getAdView(0, top <= height && bottom > height);

            // Relayouting if ads exist
            if (ad != null && ad.getMeasuredHeight() > 0 && height != ad.getTop()) {
                // The ad is placed directly below the last channel row and keeps its left offset
                // and measured size.
                ad.layout(ad.getLeft(), height, ad.getLeft() + ad.getMeasuredWidth(), height + ad.getMeasuredHeight());
            }
        } else {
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
    protected void onDetachedFromWindow() {
        clearAds();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        View child;
        int i = 0,
            e = getChildCount();

        while (i < e) {
            child = getChildAt(i++);
            // Children keep their current left and top and only take their measured size; relayout
            // and updateAds handle their placement.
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
        // Children are measured with an unspecified height so each ad gets its natural height.
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Text bounds, inset by about 1dp
        aRight  = getScrollMaxX() + getWidth() + Math.round(getResources().getDisplayMetrics().density);
        aLeft = Math.round(getResources().getDisplayMetrics().density) + aShiftLeft;
    }


    /*
     * ########## Helper ##########
     */

    @Override
    public void setData(BroadcastDataNG data) {
        // Setting the same data again does nothing. On a change, the old data stops using this
        // view for load directions, ads are dropped, and the new data registers this view.
        if (aData != data) {
            if (aData != null) {
                aData.setLoadDirectionAdapter(null);
            }
            clearAds();
            super.setData(data);
            if (data != null) {
                data.setLoadDirectionAdapter(this);
            }
        }
    }

    @Override
    protected BroadcastElement[] empty() {
        return EMPTY;
    }

    @Override
    protected BroadcastElement[][] emptyMulti() {
        return EMPTY_CHANNELS;
    }

    @Override
    protected BroadcastElement[] create(int size) {
        return new BroadcastElement[size];
    }

    @Override
    protected BroadcastElement[][] createMulti(int size) {
        return new BroadcastElement[size][];
    }


    /*
     * ########## Ads ##########
     */

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Runs on every scroll animation step so ad visibility and horizontal pinning keep up with
        // the scroll.
        updateAds();
    }

    /**
     * Returns the ad view itself, not its wrapping container. For a row already requested it
     * returns the container found by tag, or null when none was added.
     */
    private View getAdView(int row, boolean load) {
        if (aAdViews.has(row)) {
            int i = 0,
                e = getChildCount();
            while (i < e) {
                Object tag = getChildAt(i).getTag();
                if (tag instanceof Number && ((Number) tag).intValue() == row) {
                    return getChildAt(i);
                }
                i++;
            }
            return null;
        }

        if (!load)
            return null;

        AdsExtraData.Companion.Settings settings = AdHelper.getAdsExtraDataSettings();
        settings.setViewType(aAdViewType);
        settings.setPosition(row);
        settings.setPageIdentifier(getContext().getClass().getSimpleName());
        View ad = AdsFactory.createView(getContext(), row, aAdViewType | 0x20000, null, new AdsExtraData(settings));

        if (ad != null) {
            // Wrap the ad in a container
            FrameLayout container = new FrameLayout(getContext());
            // The container spans the full view width with wrap-content height; measurement uses
            // an unspecified height as set in onMeasure.
            ViewGroup.LayoutParams params = container.getLayoutParams();
            if (params == null) {
                params = new android.widget.FrameLayout.LayoutParams(getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                params.width = getWidth();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            container.setLayoutParams(params);
            container.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
            container.addView(ad);
            // The row tag is how getAdView, getAdHeight and getScrollMaxY find this container
            // later.
            container.setTag(row);

            addView(container, -1);
            // a frame added during a layout pass is measured and placed by the next one
            if (isInLayout()) post(this::requestLayout);
        }

        // The row is recorded even when no ad view was created, so a failed request is not
        // repeated until clearAds.
        aAdViews.add(row);

        return ad;
    }

    private void updateAds() {
        View ad;
        int i = 0;
        int e = getChildCount();
        int top = getScrollY();
        int bottom = top + getHeight();

        while (i < e) {
            ad = getChildAt(i++);

            switch (ad.getVisibility()) {
                case View.VISIBLE:
                    // Children fully outside the viewport are paused and hidden, and resumed when
                    // they come back. Visible ones are shifted to the current scrollX so they stay
                    // pinned while the grid scrolls sideways.
                    if (ad.getTop() >= bottom || ad.getBottom() < top) {
                        AdsFactory.onPauseAd(ad);
                        ad.setVisibility(View.INVISIBLE);
                    }
                    break;
                case View.INVISIBLE:
                    if (ad.getBottom() >= top && ad.getTop() < bottom) {
                        ad.setVisibility(View.VISIBLE);
                        AdsFactory.onResumeAd(ad);
                    }
                    break;
            }
            if (ad.getVisibility() == View.VISIBLE) {
                ViewCompat.offsetLeftAndRight(ad, getScrollX() - ad.getLeft());
            }
        }
    }

    @Override
    public void clearAds() {
        View v;
        int i = 0,
            e = getChildCount();
        int scrollY = getScrollY();
        int offset = 0;

        while (i < e) {
            v = getChildAt(i++);
            AdsFactory.onDestroyAd(v);
            // Children starting at or above the current scroll position add their height to the
            // offset, so the content does not jump when they are removed.
            if (v.getTop() <= scrollY) {
                offset += v.getHeight();
            }
        }
        removeAllViews();
        aAdViews.clear();

        // Adjust scroll y-position
        if (offset > 0) {
            // The compensating scroll also resets the horizontal position to 0.
            buddyScrollTo(0, Math.max(0, scrollY - offset));
        }
    }


    /*
     * ########## Loading directions ##########
     */

    @Override
    public int calulateLoadDirection(BroadcastDataNG data) {
        if (aData == data) {
            // Reports the first visible row index, with the sign bit masked off; data other than
            // the current one gets 0.
            return getScrollY() / aRowHeight & 0x7FFFFFFF;
        }
        return 0;
    }

    @Override
    public boolean hasSurfaceLoadingElements() {
        if (aData != null) {
            aRect.left   = getScrollX();
            aRect.top    = getScrollY();
            aRect.right  = aRect.left + getWidth();
            aRect.bottom = aRect.top + getHeight();

            // Load only visible channel rows
            int i    = Math.max(0, aRect.top / aRowHeight);
            // Same visible-row range as in onDraw; any row there without elements means loading is
            // still needed.
            int maxi = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aBroadcastChannels.length);

            for ( ; i < maxi; i++) {
                if (aBroadcastChannels[i] == null) {
                    return true;
                }
            }
        }
        return false;
    }

}
