/*
 * A vertically scrolling list of broadcast tiles, painted directly on the canvas; only ad frames
 * are real child views. onBroadcastDataUpdate turns the data rows into BroadcastElement arrays.
 * relayout then stacks those elements into top/bottom bands and builds text layouts and image
 * requests only near the viewport, and onDraw paints the bands that intersect the clip. Broadcast
 * images pass through ImageAdapter, which loads one URL at a time with Picasso and caches the
 * prepared drawables by URL; channel logos load separately through ChannelImageTarget. For data of
 * type 2 a horizontal drag or a tap on the slider swaps a row to its previous or next broadcast,
 * and scrollRows moves the other visible rows to the same time. Scroll requests made before the
 * view has size or data are kept in fields and retried from onLayout and computeScroll.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.LineHeightSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ScrollerCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.gong.base.R;
import de.evlator.ads.AdsExtraData;
import de.evlator.ads.AdsFactory;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.graphics.ScaleFitDrawable;
import de.evlator.httpx.HttpClient;
import de.evlator.base.text.style.ColorSpan;
import de.evlator.text.style.HorizontalFadeOutSpan;
import de.evlator.text.style.ParagraphLineHeightSpan;
import de.evlator.text.style.TextSizeSpan;
import de.evlator.text.style.TextStyleSpan;
import de.evlator.tvdirekt.app.AbstractTVDirektActivity;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.engine.graphics.GraphicUtils;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.AdHelper;
import de.evlator.tvdirekt.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.engine.util.IntSet;
import de.evlator.engine.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ProgramBroadcastView extends AbstractBroadcastView<ProgramBroadcastView.BroadcastElement> implements IBroadcastLoadDirectionAdapter {

    /**
     * Shared zero-length row, returned by create and empty for non-positive counts;
     * onBroadcastDataUpdate also assigns it to non-sparse rows that have no broadcast at their
     * position, so such rows take no height in relayout.
     */
    private static final BroadcastElement[] EMPTY = {};
    /**
     * Shared empty channel array; relayout compares aBroadcastChannels against it by identity to
     * detect "nothing to lay out", so createMulti and emptyMulti must hand out this instance for
     * zero counts.
     */
    private static final BroadcastElement[][] EMPTY_CHANNELS = {};
    /**
     * Duration in milliseconds passed to every startScroll of the slide animations.
     */
    private static final int ANIMATED_SCROLL_TIME = 600;
    /**
     * Fraction of the view width used as overshoot or lead-in distance for slide animations; for a
     * 1080 px wide view (int) (1080 * 2/3f) is 720 px.
     */
    private static final float ANIMATED_SCROLL_DIFF = 2 / 3f;

    /**
     * When set, onBroadcastDataUpdate gives the first element of each row whose local day differs
     * from the previous non-empty row an extra day header band of aDayHeight.
     */
    private boolean aAddDayHeader;
    /**
     * Re-entry guard for relayout: a relayout started while another one is running returns false
     * at once and does not walk the rows a second time.
     */
    private boolean aRelayoutIsRunning;
    private Drawable aTileMainOdd;
    /**
     * Width of the running-broadcast progress bar, set in onLayout from the view width minus the
     * image column, the left text pad and 100 dp.
     */
    private int  aTimeProgressWidth;

    /**
     * Orientation the cached text layouts were built for; when the configuration differs, relayout
     * drops every element layout so it is rebuilt for the new width.
     */
    private int  aUsedOrientation;

    /**
     * Pending scroll coordinates, -1 meaning none; stored while the view has no size and replayed
     * through scrollToCoords from computeScroll and onLayout.
     */
    private int aLocalScrollToY = -1;
    private int aLocalScrollToX = -1;

    /**
     * Scratch rectangle reused by drawElement to measure the day header and progress text, so no
     * Rect is allocated while drawing.
     */
    Rect aTextBounds = new Rect();

    /**
     * Pending scroll target time in seconds, -1 meaning none; it takes priority over the pending
     * coordinates in computeScroll and onLayout and is cleared once user scrolling starts.
     */
    private int aLocalScrollToTime = -1;

    /**
     * Layout and drawing state of one tile. top and bottom are content coordinates assigned by
     * relayout; layout, image and channel are built lazily near the viewport; move, moveAfter and
     * moveDirection are set by scrollRows while a row animates to another broadcast; after and
     * afterChecked cache whether a following broadcast exists, which decides if the slider is
     * drawn.
     */
    static class BroadcastElement extends AbstractBroadcastElement {
        int followCharPos;
        boolean afterChecked;
        /**
         * Start time of the broadcast in seconds, copied from the data when the element is
         * created; -1 marks an element without a known time, and the day header pass skips it.
         */
        int time = -1;
        int top;
        int bottom;
        /**
         * Broadcast this row is moving to during a scrollRows animation, or null when the channel
         * has none at the target time.
         */
        BroadcastNG move;
        BroadcastNG moveAfter;
        /**
         * Horizontal direction of the scrollRows animation: 1 when the row's broadcast starts
         * before the target time, -1 when it starts after, 0 when the row is not moving.
         */
        int moveDirection;
        Layout layout;
        Drawable image;
        Drawable channel;
        boolean addDayHeader;

        Layout layoutAfter;
        boolean after;

        /**
         * Set when the image load for this element failed; relayout and prepareDragRow stop
         * requesting the image then and fetch the channel logo instead.
         */
        boolean imageFailed;

        /**
         * Only the bottom is set, so a fresh element spans 0 to bottom until relayout places it;
         * callers pass the row height or the bottom of the element it stands beside.
         */
        private BroadcastElement (int bottom) {
            this.bottom = bottom;
        }
    }

    /**
     * Neighbour tiles of the dragged row: index 0 holds the previous broadcast, drawn left of the
     * row when dragX is positive; index 1 holds the next broadcast, drawn to the right when dragX
     * is negative.
     */
    private BroadcastElement[] aDragElements  = new BroadcastElement[2];
    private BroadcastNG[] aDragBroadcasts = new BroadcastNG[2];

    /**
     * Loaded channel logos keyed by channel id, filled by ChannelImageTarget.onBitmapLoaded and
     * read by drawElement and getChannelDrawable.
     */
    protected final SparseArray<Drawable> aChannelDrawables = new SparseArray<>();
    /**
     * Ad positions for which getAdView already attempted to create an ad; for these it only
     * searches the children, so a position whose creation returned null is not retried until
     * clearAds empties the set.
     */
    private IntSet aAdViews = new IntSet(0, 4);
    private ImageAdapter aImageAdapter = new ImageAdapter();
    /**
     * Posted from onImageFailed when the failure arrives off the main thread, so that the relayout
     * that fetches channel logos for failed images runs on the UI thread; it invalidates only if
     * the geometry changed.
     */
    private Runnable aRelayoutRunnable = new Runnable() {
        @Override
        public void run () {
            if (relayout()) {
                invalidate();
            }
        }
    };

    /**
     * Touch position of the previous event; during a drag it is updated on every move so aDragX
     * accumulates the horizontal deltas.
     */
    private PointF aTouchPoint = new PointF();
    private boolean aDragging;
    private int aDragX;
    private int aDragMin;
    private int aDragMax;
    /**
     * Animates aDragX of the dragged row; computeScroll copies its current x and finishes the drag
     * once it stops.
     */
    private ScrollerCompat aDragScroller;
    /**
     * Animates the horizontal offset of the other rows moved by scrollRows; onDraw uses only the
     * negative part of its current x.
     */
    private ScrollerCompat aDragAfterScroller;
    private VelocityTracker aDragVelocityTracker;
    /**
     * Row index being dragged or slid, -1 when none; set on ACTION_DOWN by hit-testing the first
     * column of each row.
     */
    private int aDragRow;
    private int aDarkColor;
    /**
     * Broadcast whose start time is reported to the activity when the slide animation in
     * computeScroll finishes.
     */
    private BroadcastNG aDragTarget;

    /**
     * Tiles prepared by scrollRows, keyed by the id of the broadcast a row currently shows,
     * holding the broadcast that row is moving to; onDraw draws them beside the moving row.
     */
    private LongSparseArray<BroadcastElement> aDragStash = new LongSparseArray<>();

    private Drawable aDragSliderOdd;
    private Drawable aDragSliderEven;

    private boolean aAllowDrag = true;
    /**
     * Counts finished slide animations; the third one refreshes all ads and refreshAds resets it
     * to 0.
     */
    private int aSlideCounter = 0;

    private int aTimeBackgroundColor;
    private int aTimeHeight;

    /**
     * Pending channel logo loads keyed by channel id; keeping the target in this map gives it a
     * strong reference, because Picasso holds Target instances only weakly. A target is removed
     * when its bitmap arrives.
     */
    private final LinkedHashMap<Integer, ChannelImageTarget> channelImageTargets = new LinkedHashMap<>();

    /**
     * Total content height computed by relayout; getScrollMaxY derives the vertical scroll range
     * from it.
     */
    private int aBottom;
    /**
     * Width of the left column that holds the broadcast image or channel logo, 120 dp; text starts
     * to its right.
     */
    private int aImageColumn;
    private TextPaint aPaintAfter;
    private Rect aTimeProgress;
    private int aTimeProgressBorder;
    private int aTimeProgressHeight;
    private TextStyleSpan aSpanChannel;
    private TextStyleSpan aSpanTitle;
    private LineHeightSpan aSpanTitleLineHeight;
    private Object aSpanExtra;
    private Object aSpanNewLineBeforeTitle;
    private Object aSpanNewLineBeforeGenreCountryYear;
    private ColorSpan aSpanAfterColor;
    private Object[] aSpanRating;
    private Object aSpanHD;
    /**
     * Hit box of the slider handle used by onClickAt: a vertical range relative to the element
     * top, and a width measured from the right edge of the view.
     */
    private int aSliderTop;
    private int aSliderBottom;
    private int aSliderWidth;
    private TextPaint aTitlePaint;
    /**
     * Maximum width in pixels of the fade-out applied where a channel name or title is cut, 20 dp.
     */
    private float aFadeStrength;
    private Object aSpanBox;
    private Drawable aDrawableTimeProgress;
    private int aTimeProgressBgColor;
    private TextPaint aDayPaint;
    /**
     * Height of the day header band added above a tile, and the left inset of its text.
     */
    private int aDayHeight;
    private int aDayPad;


    public ProgramBroadcastView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Scale factor for converting dp values into pixels in the fields below.
        float density = getResources().getDisplayMetrics().density;

        aDragScroller = ScrollerCompat.create(context);
        aDragAfterScroller = ScrollerCompat.create(context);
        aDarkColor = ContextCompat.getColor(context, R.color.darkblue);

        // One drawable serves both odd and even rows, so the two slider fields differ only by
        // name.
        aDragSliderEven = ContextCompat.getDrawable(context, dalvodex.tvdirekt.R.drawable.drag_slider);
        aDragSliderOdd = aDragSliderEven;

        setOverScrollMode(OVER_SCROLL_NEVER);
        setDontLimitChildren(true);

        // Text padding left, top, right and bottom of 8, 4, 12 and 6 dp, shared with the base
        // class; the top pad also leaves the strip above the image.
        aTextPad.set((int) MetricUtil.dpToPx(8f, context), (int) MetricUtil.dpToPx(4f, context), (int) MetricUtil.dpToPx(12f, context), (int) MetricUtil.dpToPx(6f, context));
        aImageColumn = Math.round(120 * density);

        // Time span for the header line: semi-bold font in the dark blue colour, applied in
        // buildLayout from the separator box to the end of the time range.
        mSpanTime = new TextStyleSpan(TypefaceCache.getAssetTypeface(context, "OpenSans-SemiBold"), ContextCompat.getColor(context, R.color.darkblue));

        Typeface typeface;

        typeface = TypefaceCache.getAssetTypeface(context, "OpenSans-SemiBold");
        mTextPaint.setTypeface(typeface);
        mTextPaint.setTextSize(MetricUtil.ptToPx(6f, context));

        mPaintExtra.setTypeface(typeface);
        mPaintExtra.setTextSize(MetricUtil.ptToPx(5.3f, context));
        mPaintExtra.setColor(ContextCompat.getColor(context, R.color.black));

        // Copy of the extra paint at a slightly smaller size, used for the "seit N Min." progress
        // text.
        aPaintAfter = new TextPaint(mPaintExtra);
        aPaintAfter.setTextSize(MetricUtil.ptToPx(5.2f, context));
        aPaintAfter.setColor(ContextCompat.getColor(context, R.color.black));

        aTimeBackgroundColor = 0xffeaedef;
        aTimeHeight = (int) (-mPaintExtra.ascent() - mPaintExtra.descent() + MetricUtil.dpToPx(3f, context) * 2);

        aTimeProgress = new Rect();
        // The progress rectangle starts as wide as the image column and 6 dp high; only its height
        // is kept in aTimeProgressHeight.
        aTimeProgress.set(0, 0, aImageColumn, MetricUtil.dpToPx(6, context));
        aTimeProgressBorder = (int) MetricUtil.dpToPx(1f, context);
        aTimeProgressHeight = aTimeProgress.height();

        aSpanChannel  = new TextStyleSpan (TypefaceCache.getAssetTypeface(context, "OpenSans-Bold"),  ContextCompat.getColor(context, R.color.black), MetricUtil.ptToPx(6.5f, context));
        aSpanTitle    = new TextStyleSpan (TypefaceCache.getAssetTypeface(context, "OpenSans-ExtraBold"),  ContextCompat.getColor(context, R.color.black), MetricUtil.ptToPx(7.5f, context));
        // Paragraph line height span that buildLayout applies to the title together with
        // aSpanTitle.
        aSpanTitleLineHeight = new ParagraphLineHeightSpan((int) MetricUtil.ptToPx(7.5f, context));

        aSpanExtra               = new TextSizeSpan (MetricUtil.ptToPx(6f, context));
        // The newline before the title is shrunk to 2 dp text size, so the gap between header and
        // title stays small.
        aSpanNewLineBeforeTitle = new TextSizeSpan(MetricUtil.dpToPx(2f, context));
        // The spacer newline before the info line gets a near-zero text size, so that line follows
        // the title almost without a gap.
        aSpanNewLineBeforeGenreCountryYear = new TextSizeSpan(0.1f);
        aSpanAfterColor      = new ColorSpan(ContextCompat.getColor(context, R.color.black));

        // Rating icons indexed by rating value minus one, taken from the low three bits of the
        // broadcast flags in buildLayout.
        aSpanRating = new Object[3];
        aSpanRating[0] = new IconSpan(context, dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_rating_1, ImageSpan.ALIGN_BOTTOM);
        aSpanRating[1] = new IconSpan(context, dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_rating_2, ImageSpan.ALIGN_BOTTOM);
        aSpanRating[2] = new IconSpan(context, dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_rating_3, ImageSpan.ALIGN_BOTTOM);

        // HD icon attached in buildLayout when bit 0x1000 of the broadcast flags is set.
        aSpanHD = new IconSpan(context, dalvodex.tvdirekt.R.drawable.ic_hd);

        // Row height of 100 dp; relayout, scrollToTime and the image bounds all rely on this
        // single value.
        aRowHeight = (int) MetricUtil.dpToPx(100f, context);

        // The slider hit box is the icon centred in the row, widened by 20 dp above, 40 dp in
        // total height and 20 dp in width; with a 300 px row, a 90 px icon and 60 px per 20 dp,
        // the top is (300 - 90) / 2 - 60 = 45 and the bottom is 45 + 90 + 120 = 255.
        aSliderTop = (aRowHeight - aDragSliderOdd.getIntrinsicHeight()) / 2 - MetricUtil.dpToPx(20f, context);
        aSliderBottom = aSliderTop + aDragSliderOdd.getIntrinsicHeight() + MetricUtil.dpToPx(40f, context);
        aSliderWidth = aDragSliderOdd.getIntrinsicWidth() + MetricUtil.dpToPx(20f, context);

        // Paint carrying the title typeface, colour and size, so TextLayoutHelper.reflow measures
        // the title lines with the title's metrics.
        aTitlePaint = new TextPaint(mTextPaint);
        aSpanTitle.updateDrawState(aTitlePaint);

        aFadeStrength = 20 * density;

        // separator box between channel name and time
        Shape      splitDotShape = new RectShape();
        // A 6 dp square in dark blue; the inset adds 2 dp below it and the bounds add (int)
        // (density + 2) px of height so it sits on the baseline like a glyph.
        int splitSize = (int) (6 * density);
        splitDotShape.resize(splitSize, splitSize);
        ShapeDrawable splitDotDrwbl = new ShapeDrawable(splitDotShape);
        splitDotDrwbl.setIntrinsicWidth((int) splitDotShape.getWidth());
        splitDotDrwbl.setIntrinsicHeight((int) splitDotShape.getHeight());
        splitDotDrwbl.getPaint().setColor(ContextCompat.getColor(context, R.color.darkblue));
        InsetDrawable ins = new InsetDrawable(splitDotDrwbl, 0, 0, 0, (int) (2 * density));
        ins.setBounds(0, 0, splitDotDrwbl.getIntrinsicWidth(), splitDotDrwbl.getIntrinsicHeight() + (int) (density + 2));
        // Replaces the square character between channel name and time in buildLayout.
        aSpanBox = new ImageSpan(ins, ImageSpan.ALIGN_BASELINE);

        // time progress indicator
        splitSize = (int) (10 * density);
        // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the right
        // corners are rounded with half the 10 dp size, giving the progress fill a rounded leading
        // end.
        float halfSquare = splitSize / 2f;
        float [] rad = {0, 0, halfSquare, halfSquare, halfSquare, halfSquare, 0, 0};
        splitDotShape = new RoundRectShape(rad, null, null);
        splitDotShape.resize(splitSize, splitSize);
        splitDotDrwbl = new ShapeDrawable(splitDotShape);
        splitDotDrwbl.setIntrinsicWidth((int) splitDotShape.getWidth());
        splitDotDrwbl.setIntrinsicHeight((int) splitDotShape.getHeight());
        splitDotDrwbl.getPaint().setColor(ContextCompat.getColor(context, R.color.red));

        aDrawableTimeProgress = splitDotDrwbl;

        // Background colour of the empty part of the progress bar.
        aTimeProgressBgColor = ContextCompat.getColor(context, R.color.mediumgray);

        // White extra-bold 12 dp paint for the day name painted on the dark header band.
        aDayPaint = new TextPaint(mTextPaint);
        aDayPaint.setColor(0xffffffff);
        aDayPaint.setTypeface(TypefaceCache.getAssetTypeface(context, "OpenSans-ExtraBold"));
        aDayPaint.setTextSize(MetricUtil.dpToPx(12f, context));
        aDayHeight = (int) (16f * density);
        aDayPad = (int) (9f * density);
    }

    public ProgramBroadcastView(Context context) {
        // Chains to the three-argument constructor with no attributes and default style 0.
        this(context, null);
    }

    public ProgramBroadcastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected boolean createDrawables() {

        StateListDrawable overlayDrawable = new StateListDrawable();
        StateListDrawable tileDrawable = new StateListDrawable();
        GradientDrawable pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { ContextCompat.getColor(getContext(), R.color.mediumgray), ContextCompat.getColor(getContext(), R.color.white) });
        tileDrawable.addState(PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET, pressedDrawable);
        tileDrawable.addState(PRESSED_SELECTED_STATE_SET, pressedDrawable);
        tileDrawable.addState(PRESSED_ENABLED_STATE_SET, pressedDrawable);
        tileDrawable.addState(SELECTED_STATE_SET, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { ContextCompat.getColor(getContext(), R.color.darkblue), ContextCompat.getColor(getContext(), R.color.white) }));
        tileDrawable.addState(EMPTY_STATE_SET, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xffb3e6fa, ContextCompat.getColor(getContext(), R.color.white) }));
        tileDrawable.setState(SELECTED_STATE_SET);
        tileDrawable.setState(EMPTY_STATE_SET);

        aTileMain = tileDrawable;
        aTileMainOdd = aTileMain;
        aTileOverlay = overlayDrawable;

        return true;
    }


    @Override
    public void scrollToBegin() {
        stopScroll();
        buddyScrollTo(getScrollX(), 0);
    }


    @Override
    protected int getScrollMaxX() {
        return 0;
    }

    @Override
    protected int getScrollMaxY() {
        return Math.max(aBottom - getHeight(), 0);
    }

    @Override
    protected int getChannelCount() {
        if (aData != null && aData.type == 1 && aData.rows.length == 1 && aData.rows[0] != null) {
            return aData.rows[0].broadcasts.length;
        }
        return super.getChannelCount();
    }

    @Override
    protected void doScrollToCoords(int x, int y) {
        aLocalScrollToY = Math.max(y, 0);
        aLocalScrollToX = Math.max(x, 0);
    }

    @Override
    public void scrollToCoords(int x, int y) {
        if (getWidth() == 0 || getHeight() == 0) {
            aLocalScrollToY = Math.max(y, 0);
            aLocalScrollToX = Math.max(x, 0);
        } else {
            stopScroll();
            buddyScrollTo(Math.max(x, 0), Math.max(y, 0));
            aLocalScrollToY = -1;
            aLocalScrollToX = -1;
        }
    }

    @Override
    protected void doScrollToTime(int scrollTime, boolean force) {
        aLocalScrollToTime = scrollTime;
        if (force) {
            scrollToBegin();
        }
    }

    @Override
    public void scrollToTime(int scrollTime, boolean force) {

        if (aData != null && aData.type != 2) {
            if (aData.type == 1) {
                if (aData.done == 1) {
                    BroadcastChannelNG chan = aData.rows[0];
                    if (chan == null) {
                        aLocalScrollToTime = scrollTime;
                        return;
                    }
                    for (int i = 0; i < chan.broadcasts.length; i++) {
                        BroadcastNG b = chan.broadcasts[i];
                        if (b.time <= scrollTime && b.timeEnd > scrollTime) {
                            stopScroll();
                            buddyScrollTo(getScrollX(), i * aRowHeight);
                            aLocalScrollToTime = -1;
                            return;
                        }
                    }
                    aLocalScrollToTime = -1;
                } else {
                    aLocalScrollToTime = scrollTime;
                }
            } else if (aData.type == 6 || aData.type == 7) {
                // The request stays recorded here; the loop below scrolls but does not reset it.
                aLocalScrollToTime = scrollTime;
                for (int i = 0; i < aData.rows.length; i++) {
                    BroadcastNG b = rowBroadcast(i);
                    if (b == null) {
                        continue;
                    }
                    if (b.time == scrollTime) {
                        stopScroll();
                        buddyScrollTo(getScrollX(), i * aRowHeight);
                        return;
                    } else if (b.time > scrollTime) {
                        // Example: row start times 100, 100, 200, 300 and target 150: the first
                        // later row is index 2, one step back gives index 1, and the loop then
                        // reaches index 0 because it also starts at 100, so the view scrolls to 0.
                        if (i > 0 && rowBroadcast(i - 1) != null) {
                            --i;
                        }
                        int time = rowBroadcast(i).time;
                        // go back to the first row starting at the same time
                        while (i > 0) {
                            BroadcastNG prev = rowBroadcast(i - 1);
                            if (prev == null || prev.time != time) {
                                break;
                            }
                            --i;
                        }
                        stopScroll();
                        buddyScrollTo(getScrollX(), i * aRowHeight);
                        return;
                    }
                }
            }
        } else if (force) {
            scrollToBegin();
        }
    }

    private BroadcastNG rowBroadcast(int i) {
        // Returns the broadcast the row currently shows, or null when the row is missing or its
        // position lies outside the broadcast array.
        BroadcastChannelNG chan = aData.rows[i];
        int pos = aData.rowPositions[i];
        if (chan == null || pos < 0 || pos >= chan.broadcasts.length) {
            return null;
        }
        return chan.broadcasts[pos];
    }

    @Override
    protected boolean lookupElement (PointF aPressed, BroadcastMarker found) {
        return lookupElement(aPressed, found, false);
    }

    private boolean lookupElement (PointF aPressed, BroadcastMarker found, boolean alsoEmpty) {
        // Maps a tap position to the element whose vertical band contains it, scanning only the
        // first column unless the data is type 1. It fills the marker with row, column and
        // broadcast id, and returns false when no element matches or the row has no broadcast at
        // that column.
        if (aData != null) {

            int y = (int) (getScrollY() + aPressed.y);

            int maxX = aData.type == 1 ? Integer.MAX_VALUE : 1;
            for (int row = 0; row < aBroadcastChannels.length; row++) {
                if (aBroadcastChannels[row] == null || aBroadcastChannels[row].length <= 0) {
                    continue;
                }
                for (int column = 0; column < maxX && column < aBroadcastChannels[row].length; column++) {
                    if (aBroadcastChannels[row][column] == null) {
                        continue;
                    }
                    // Columns are stacked downwards, so once an element starts at or below the tap
                    // the rest of this row cannot match.
                    if (aBroadcastChannels[row][column].top >= y) {
                        break;
                    }
                    if (aBroadcastChannels[row][column].top <= y && aBroadcastChannels[row][column].bottom > y) {
                        if (aData.rowPositions[row] == -1 || aData.rows[row].broadcasts.length <= aData.rowPositions[row] + column) {
                            return false;
                        }
                        found.channel = row;
                        found.subselect = -1;
                        found.broadcast = column;
                        found.broadcastId = aData.rows[row].broadcasts[aData.rowPositions[row] + column].id;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void invalidate(BroadcastMarker marker) {
        if (marker.fits(this, aBroadcastChannels)) {
            BroadcastElement element = aBroadcastChannels[marker.channel][marker.broadcast];
            if (element != null) {
                if (aRect.intersects(0, element.top, getWidth(), element.bottom)) {
                    invalidate(0, element.top, getWidth(), element.bottom);
                }
            }
        }
    }

    @Override
    protected void scrollToElement(BroadcastMarker e) {
        if (e.fits(this, aBroadcastChannels)) {
            aRect.left = getScrollX() + aShiftLeft;
            aRect.top = getScrollY();
            aRect.right = getWidth() + aRect.left - aShiftLeft;
            aRect.bottom = getHeight() + aRect.top;
        }
    }

    @Override
    protected long calculateNextRefresh() {
        if (aData != null) {
            return 60000 - (System.currentTimeMillis() % 60000);
        } else {
            return -1;
        }
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG data) {
        super.onBroadcastDataUpdate(data);

        if (aData != data) return;

        boolean requestInvalidation = false;
        if (data.type == 1) {
            if (data.rows.length > 0) {
                BroadcastChannelNG chan = data.rows[0];
                if (chan != null) {
                    // Type 1 gets one element per broadcast from the row position onwards: 30
                    // broadcasts at position 5 give 25 elements, each with the row height as
                    // bottom until relayout stacks them.
                    int count = chan.broadcasts.length - data.rowPositions[0];
                    if (count >= 0) {
                        BroadcastElement[] single = new BroadcastElement[count];
                        for (int j = 0; j < count; j++) {
                            single[j] = new BroadcastElement(aRowHeight);
                        }
                        aBroadcastChannels[0] = single;
                        requestInvalidation = true;
                    }
                }
                // A pending time scroll is retried only on the main thread, because scrolling must
                // happen there.
                if (aLocalScrollToTime != -1 && getContext().getMainLooper().getThread() == Thread.currentThread()) {
                    scrollToTime(aLocalScrollToTime, false);
                    requestInvalidation = true;
                }
            }
        } else {
            int maxX = aData.type == 1 ? Integer.MAX_VALUE : 1;
            // Types 6 and 7 rebuild the row array when the row count changes; other types resize
            // it, and images are cleared when rows are added.
            if (aData.type == 6 || aData.type == 7) {
                if (data.rows.length != aBroadcastChannels.length) {
                    clearImages();
                    aBroadcastChannels = createMulti(data.rows.length);
                }
            } else {
                if (aBroadcastChannels.length < data.rows.length) {
                    clearImages();
                }
                aBroadcastChannels = Helper.resize(aBroadcastChannels, data.rows.length);
            }

            for (int row = 0; row < data.rows.length; row++) {
                BroadcastElement[] add = aBroadcastChannels[row];
                BroadcastChannelNG chan = data.rows[row];
                // A row is rebuilt when it has no elements yet or its sparse flag changed; outside
                // type 1 maxX is 1, so it gets at most one element.
                if (chan != null && (add == null || (add.length > 0 && add[0].sparse != chan.sparse))) {
                    requestInvalidation = true;
                    if (chan.broadcasts.length > data.rowPositions[row] && data.rowPositions[row] >= 0) {
                        int count = Math.min(maxX, chan.broadcasts.length - data.rowPositions[row]);
                        int pos = data.rowPositions[row];
                        add = new BroadcastElement[count];
                        for (int j = 0; j < count; j++) {
                            BroadcastElement insert =  new BroadcastElement(aRowHeight);
                            add[j] = insert;
                            insert.sparse = chan.sparse;
                            insert.time = chan.broadcasts[pos + j].time;
                        }
                        aBroadcastChannels[row] = add;
                    } else {
                        // A sparse row without a broadcast stays null and relayout treats it as an
                        // ad slot; a non-sparse one gets the shared empty array, which takes no
                        // height.
                        if (chan.sparse) {
                            add = null;
                        } else {
                            add = EMPTY;
                            aBroadcastChannels[row] = add;
                        }
                    }
                    // update rows with the same channel
                    if (aData.type != 6 && aData.type != 7 && aData.type != 5) {
                        // Later rows showing the same channel share the same element array, so
                        // their tiles stay in step.
                        for (int rep = row + 1; rep < data.rows.length; rep++) {
                            if (data.rowChannelIds[rep] == chan.channelId) {
                                aBroadcastChannels[rep] = add;
                            }
                        }
                    }
                }
            }

            // Example: first elements on day A, A, B get a header on the first and third; a header
            // left over from an earlier pass on the second is removed and its bottom reset to the
            // row height.
            if (aAddDayHeader && aBroadcastChannels != null && aBroadcastChannels.length > 0) {
                int count = aBroadcastChannels.length;
                int lastDay = -1;
                for (int i = 0; i < count; i++) {
                    if (aBroadcastChannels[i] == null || aBroadcastChannels[i].length <= 0) {
                        continue;
                    }
                    if (aBroadcastChannels[i][0] == null || aBroadcastChannels[i][0].time == -1) {
                        continue;
                    }
                    int day = BroadcastFactoryNG.getLocalDay(aBroadcastChannels[i][0].time);
                    if (day != lastDay) {
                        aBroadcastChannels[i][0].addDayHeader = true;
                        aBroadcastChannels[i][0].bottom += aDayHeight;
                        lastDay = day;
                    } else if (aBroadcastChannels[i][0].addDayHeader) {
                        aBroadcastChannels[i][0].addDayHeader = false;
                        aBroadcastChannels[i][0].bottom = aRowHeight;
                    }
                }
            }
        }
        // Repaints when relayout moved something or rows were rebuilt, directly on the main thread
        // and through postInvalidate from other threads.
        if (relayout() || requestInvalidation) {
            if (getContext().getMainLooper().getThread() == Thread.currentThread()) {
                invalidate();
            } else {
                postInvalidate();
            }
        }
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG data) {
        super.onBroadcastDataDone(data);
    }

    @Override
    public void onBroadcastDataFailed (BroadcastDataNG data, String message, int code) {
        super.onBroadcastDataFailed(data, message, code);
    }

    private synchronized boolean relayout () {
        // Recomputes the bands of all elements from top to bottom, inserting ad views before them.
        // Near the viewport it builds text layouts, image requests and channel logos. Returns true
        // when any element band or the content height changed. Weak data and a relayout already in
        // progress return false without changes.
        if (aData == null || aData.isWeak()) {
            return false;
        }
        if (aRelayoutIsRunning) {
            return false;
        }
        aRelayoutIsRunning = true;
        boolean hasChanged = false;
        boolean isOrientationChange = false;

        if (aUsedOrientation != getResources().getConfiguration().orientation) {
            aUsedOrientation = getResources().getConfiguration().orientation;
            isOrientationChange = true;
        }

        boolean isLoadingNextPage = aData.isLoading();

        // Nothing to lay out, or no width yet: the content height collapses to 0, except while a
        // further page loads, so the scroll position survives the load.
        if (aBroadcastChannels == EMPTY_CHANNELS || getWidth() <= 0) {
            if (aBottom != 0) {
                if (!isLoadingNextPage) {
                    aBottom = 0;
                }
                hasChanged = true;
            }
            aRelayoutIsRunning = false;
            return hasChanged;
        }

        // Cancels queued image loads whose elements have left aRect before new ones are queued.
        aImageAdapter.adjust();

        int maxX = aData.type == 1 ? Integer.MAX_VALUE : 1;
        int y = 0;

        BroadcastNG b;
        BroadcastNG nextAfterB = null;

        // layouts and images are only prepared near the visible area
        int topPreload = Math.max(0, getScrollY() - getHeight());
        // With a 1000 px tall view scrolled to 5000, layouts are built for rows starting between
        // 4000 and 7000. Images use the final fling position: 4500 to 6500 for a final position of
        // 5000.
        int bottomPreload = getScrollY() + 2 * getHeight();
        int topPreloadImage = getFinalScrollY() - getHeight() / 2;
        int bottomPreloadImage = topPreloadImage + getHeight() * 2;

        int thisHeight;
        BroadcastElement element;

        // Text width next to the image, minus the slider icon when sliding is possible;
        // fullTextWidth adds the slider width back for lines that may run under it.
        int withImageTextWidth = getWidth() - aImageColumn - aTextPad.left - aTextPad.right - (aAllowDrag && aData.type == 2 ? aDragSliderEven.getIntrinsicWidth() : 0);
        int fullTextWidth = withImageTextWidth + (aAllowDrag && aData.type == 2 ? aDragSliderEven.getIntrinsicWidth() : 0);

        // Running index of ad slots: every null row and every laid-out element uses one position,
        // whether or not an ad exists there.
        int adPosition = 0;

        for (int row = 0; row < aBroadcastChannels.length; row++) {

            if (aBroadcastChannels[row] == null || aBroadcastChannels[row].length <= 0) {

                // A null row is an ad slot: the ad is placed at y and, when not gone, adds its
                // height and a 1 dp border; a row height is added in every case. Empty arrays take
                // no space.
                if (aBroadcastChannels[row] == null) {
                    final int position = adPosition;
                    adPosition += 1;

                    View ad = getAdView(position, y, topPreload <= y && bottomPreload > y);
                    if (ad != null) {
                        final int adHeight = ad.getMeasuredHeight();
                        if (adHeight > 0) {
                            if (y != ad.getTop()) {
                                ad.layout(ad.getLeft(), y, ad.getLeft() + ad.getMeasuredWidth(), y + adHeight);
                            }
                            if (ad.getVisibility() != View.GONE) {
                                y += adHeight + aTimeProgressBorder;
                            }
                        }
                    }
                    y += aRowHeight;
                }
                continue;
            }

            for (int column = 0; column < aBroadcastChannels[row].length && column < maxX; column++) {

                element = aBroadcastChannels[row][column];

                if (aData.rowPositions[row] != -1 && aData.rows[row] != null) {

                    if (aData.rowPositions[row] != -1 && aData.rowPositions[row] + column < aData.rows[row].broadcasts.length) {
                        b = aData.rows[row].broadcasts[aData.rowPositions[row] + column];

                        // Types 1, 5 and 7 do not update the following broadcast here, so it keeps
                        // the value from an earlier row.
                        if (aData.type != 1 && aData.type != 7 && aData.type != 5) {
                            if (aData.rowPositions[row] + column + 1 < aData.rows[row].broadcasts.length) {
                                nextAfterB = aData.rows[row].broadcasts[aData.rowPositions[row] + column + 1];
                            } else {
                                nextAfterB = null;
                            }
                        }

                        if (isOrientationChange) {
                            element.layout = null;
                        }

                        if (element.layout == null && y >= topPreload && y < bottomPreload) {
                            buildLayout(element, b, nextAfterB, null, withImageTextWidth, fullTextWidth);
                        }

                        if ((element.image == null && !element.imageFailed) && b.image != null) {
                            element.image = aImageAdapter.drawableCache.get(b.image);
                            if (element.image == null) {
                                if (y >= topPreloadImage && y < bottomPreloadImage) {
                                    // Rows outside the image window pass true as the flinging
                                    // flag, which makes addImage return without queuing anything.
                                    aImageAdapter.addImage(b.id, b.image, element, false);
                                } else {
                                    aImageAdapter.addImage(b.id, b.image, element, true);
                                }
                            }
                        }

                        // The channel logo is requested only when the broadcast has no image or
                        // its image failed.
                        if ((b.image == null || element.imageFailed) && element.channel == null && y >= topPreload && y < bottomPreload) {
                            element.channel = getChannelDrawable(element, b.channelId);
                        }

                        if (element.layout != null && element.layout != aDummyLayout) {
                            element.layout.getHeight();
                        }

                        // Each element gets its ad slot placed at y before the element's own band,
                        // so an ad appears above the tile.
                        final int position = adPosition;
                        adPosition += 1;

                        View ad = getAdView(position, y, topPreload <= y && bottomPreload > y);
                        if (ad != null) {
                            final int adHeight = ad.getMeasuredHeight();
                            if (adHeight > 0) {
                                if (y != ad.getTop()) {
                                    ad.layout(ad.getLeft(), y, ad.getLeft() + ad.getMeasuredWidth(), y + adHeight);
                                }
                                if (ad.getVisibility() != View.GONE) {
                                    y += adHeight;
                                }
                            }
                        }
                    }
                } else if (!isLoadingNextPage) {
                    if (element.bottom != element.top) {
                        element.bottom = element.top;
                        hasChanged = true;
                    }
                    continue;
                }

                if (element.addDayHeader) {
                    thisHeight = aRowHeight + aDayHeight;
                } else {
                    thisHeight = aRowHeight;
                }

                // hasChanged is set only when the band really moves, so unchanged scrolls cause no
                // extra repaint.
                if (element.top != y || element.bottom != y + thisHeight) {
                    element.bottom = y + thisHeight;
                    element.top  = y;
                    hasChanged = true;
                }
                y = element.bottom;
            }
        }

        // While a page loads the content height may only grow, so the scroll range does not shrink
        // under the user.
        if (aBottom != y && (!isLoadingNextPage || aBottom < y)) {
            aBottom = y;
            hasChanged = true;
        }

        aRelayoutIsRunning = false;
        return hasChanged;
    }

    @Override
    public void computeScroll () {
        super.computeScroll();

        if (aLocalScrollToTime != -1) {
            if (!isScrolling()) {
                scrollToTime(aLocalScrollToTime, false);
            }
        } else if (aLocalScrollToY != -1 || aLocalScrollToX != -1) {
            if (!isScrolling()) {
                scrollToCoords(aLocalScrollToX, aLocalScrollToY);
            }
        }

        aImageAdapter.adjust();

        updateAds();

        if (aDragging && !aDragScroller.isFinished()) {
            int count;
            if (aDragScroller.computeScrollOffset()) {
                aDragX = aDragScroller.getCurrX();
                invalidate(0, aBroadcastChannels[aDragRow][0].top, getWidth(), aBroadcastChannels[aDragRow][0].bottom);
            }
            if (aDragAfterScroller.computeScrollOffset()) {
                count = aDragStash.size();
                for (int j = 0; j < count; j++) {
                    BroadcastElement element = aDragStash.valueAt(j);
                    invalidate(0, element.top, getWidth(), element.bottom);
                }
            }
            if (aDragScroller.isFinished()) {
                aDragRow = -1;
                aDragging = false;
                aDragX = 0;
                if (++aSlideCounter == 3) {
                    refreshAds();
                }
                setNoTouchEnabled(false);
                if (aDragTarget != null) {
                    ((AbstractTVDirektActivity) getContext()).onTimeSelected(aDragTarget.time * 1000L, true, true, true);
                }
                aDragTarget = null;
                aDragElements[0] = null;
                aDragElements[1] = null;
            }
        }
    }

    /**
     * Draws from the first element near the clip downwards and stops at the first element below
     * it. It alternates odd and even per element and per null row. Dragged rows are offset by the
     * clamped drag position with the neighbour tile beside them, and rows moved by scrollRows are
     * offset by the after-scroller with their stashed target one width away.
     */
    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);

        if (aData == null) {
            return;
        }

        boolean isFlinging  = isFlinging();

        // Server time in seconds, the same unit as broadcast start and end times.
        int now = (int) (HttpClient.getServerTime() / 1000L);

        canvas.getClipBounds(aRect);
        BroadcastElement[] be;
        BroadcastChannelNG bec;
        BroadcastNG b = null;
        BroadcastElement stash = null;
        int width = getWidth();

        boolean allowSlider = aAllowDrag && aData != null && aData.type == 2;
        int sliderTop;
        if (allowSlider) {
            // Slider bounds are relative to the tile, right aligned and vertically centred,
            // because each tile is drawn after translating the canvas to its top.
            sliderTop = (aRowHeight - aDragSliderEven.getIntrinsicHeight()) / 2;
            aDragSliderEven.setBounds(width - aDragSliderEven.getIntrinsicWidth(), sliderTop, width, sliderTop + aDragSliderEven.getIntrinsicHeight());
            sliderTop = (aRowHeight - aDragSliderOdd.getIntrinsicHeight()) / 2;
            aDragSliderOdd.setBounds(width - aDragSliderOdd.getIntrinsicWidth(), sliderTop, width, sliderTop + aDragSliderOdd.getIntrinsicHeight());
        }

        aTileMain.setBounds(aImageColumn, 0, getWidth(), 0);

        int maxX = aData.type == 1 ? Integer.MAX_VALUE : 1;
        boolean odd = true;


        int row = 0;
        int column = 0;
        boolean finished = false;

        // identify first broadcast visible on screen
        for (row = 0; row < aBroadcastChannels.length; row++) {
            be = aBroadcastChannels[row];
            if (be != null) {
                for (column = 0; column < be.length && column < maxX; column++) {
                    odd = !odd;
                    // The band is extended 500 px upwards, so elements starting up to 500 px below
                    // the clip bottom still count as visible; odd keeps toggling for elements
                    // before the first match, so shading does not depend on the scroll position.
                    if (aRect.intersects(0, be[column].top - 500, Integer.MAX_VALUE, be[column].bottom)) {
                        finished = true;
                        break;
                    }
                }
                if (finished) {
                    break;
                }
            } else {
                odd = !odd;
            }
        }

        // Only the negative part of the after-scroller is used: it runs from +2/3 width down to
        // -width, so rows stand still until it passes 0.
        int scrollAfterDiff = Math.min(0, aDragAfterScroller.getCurrX());

        while (row < aBroadcastChannels.length && finished) {
            be = aBroadcastChannels[row];
            if (be != null) {
                bec = aData.rows[row];

                int dragX = 0;
                if (aDragging && aDragRow == row) {
                    dragX = Math.max(aDragMin, Math.min(aDragMax, aDragX));
                }

                for (; column < be.length && finished && column < maxX; column++) {
                    b = null;
                    stash = null;
                    if (aRect.intersects(0, be[column].top - 500, width, be[column].bottom)) {
                        if (bec != null && aData.rowPositions[row] != -1 && aData.rowPositions[row] + column < bec.broadcasts.length) {
                            b = bec.broadcasts[aData.rowPositions[row] + column];
                            stash = aDragStash.get(b.id);
                        }

                        canvas.save();
                        canvas.translate(0, be[column].top);
                        canvas.save();
                        canvas.clipRect(0, 0, width, be[column].bottom - be[column].top);
                        canvas.drawColor(aDarkColor);
                        canvas.restore();

                        if (be[column].moveDirection != 0) {
                            // Width 1080, direction 1: at the end the offset is -1080, so the row
                            // sits fully left and its stashed target, shifted by +1080, lands at
                            // 0; direction -1 mirrors this.
                            canvas.translate(scrollAfterDiff * be[column].moveDirection, 0);

                            drawElement(canvas, be[column], b, row, odd, width, isFlinging, now, allowSlider);

                            if (stash != null) {
                                canvas.translate(width * be[column].moveDirection, 0);
                                drawElement(canvas, stash, be[column].move, row, odd, width, isFlinging, now, allowSlider);
                            }
                        } else {
                            canvas.translate(dragX, 0);

                            drawElement(canvas, be[column], b, row, odd, width, isFlinging, now, allowSlider);

                            // Dragging right reveals the previous broadcast one width plus border
                            // to the left; dragging left reveals the next one to the right.
                            if (dragX > 0 && aDragElements[0] != null) {
                                canvas.translate(-width - aTimeProgressBorder, 0);
                                drawElement(canvas, aDragElements[0], aDragBroadcasts[0], row, odd, width, isFlinging, now, allowSlider);
                            } else if (dragX < 0 && aDragElements[1] != null) {
                                canvas.translate(width + aTimeProgressBorder, 0);
                                drawElement(canvas, aDragElements[1], aDragBroadcasts[1], row, odd, width, isFlinging, now, allowSlider);
                            }
                        }
                        canvas.restore();
                    } else {
                        finished = false;
                        break;
                    }
                    odd = !odd;
                }
            } else {
                odd = !odd;
            }
            row++;
            column = 0;
        }
    }

    private void drawElement(Canvas canvas, BroadcastElement be, BroadcastNG b, int row, boolean odd, int width, boolean isFlinging, long now, boolean allowSlider) {
        // Draws one tile with the canvas already moved to its top: an optional day header band,
        // then the state-dependent background, the text layout and the slider, then the image or
        // channel logo with the progress bar of a running broadcast. The two sections are skipped
        // when the clip lies wholly inside or wholly right of the image column.
        int top = be.top;

        if (be.addDayHeader) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), aDayHeight);
            canvas.drawColor(aDarkColor);
            // A 1 px line at the top of the header band gets a translucent white over the dark
            // fill.
            canvas.clipRect(0, 0, getWidth(), 1);
            canvas.drawColor(0x3fffffff);
            canvas.restore();

            if (b != null) {
                String day = CalendarUtil.formatLongDay(getContext(), BroadcastFactoryNG.mapTimeByFieldsFromRemoteToLocal(b.time));
                aDayPaint.getTextBounds(day, 0, day.length(), aTextBounds);
                canvas.drawText(day, aDayPad, -aTextBounds.top + (aDayHeight - aTextBounds.height()) / 2 + getResources().getDisplayMetrics().density, aDayPaint);
            }

            canvas.save();
            // Everything below is shifted under the header; the matching restore is at the end of
            // the method.
            canvas.translate(0, aDayHeight);
        }

        if (aRect.right > aImageColumn) {
            // Pressed wins over the rest, then watch-list membership maps to selected, then focus;
            // focus counts only on the same row, except in the pressed watch-list case. Without a
            // broadcast the empty state is used.
            int[]  it = b != null ? aPressed.subselect == -1 && aPressed.broadcastId == b.id && aPressed.channel == row ? aWatchItemHighlightEnabled && WatchItemManager.hasItem(b.id) ? aFocused.broadcastId == b.id ? PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET : PRESSED_SELECTED_STATE_SET : aFocused.broadcastId == b.id && aFocused.channel == row ? PRESSED_ENABLED_FOCUSED_STATE_SET : PRESSED_ENABLED_STATE_SET : aWatchItemHighlightEnabled && WatchItemManager.hasItem(b.id) ? aFocused.broadcastId == b.id && aFocused.channel == row ? FOCUSED_SELECTED_STATE_SET : ENABLED_SELECTED_STATE_SET : aFocused.broadcastId == b.id && aFocused.channel == row ? FOCUSED_STATE_SET : EMPTY_STATE_SET : EMPTY_STATE_SET;
            Drawable gr = odd ? aTileMainOdd : aTileMain;
            gr.setBounds(0, 0, width, be.bottom - be.top);
            gr.setState(it);
            gr.draw(canvas);

            canvas.save();
            // Dark fill of the image column below the top pad, where images without a full-size
            // fill leave gaps.
            canvas.clipRect(0, aTextPad.top, aImageColumn, be.bottom - top);
            canvas.drawColor(aDarkColor);
            canvas.restore();

            if (be.layout != null) {
                int xPos = aTextPad.left + aImageColumn;
                canvas.save();
                canvas.translate(xPos, aTextPad.top);
                be.layout.draw(canvas);
                canvas.restore();
            }

            // Whether a following broadcast exists is looked up once per element and cached,
            // because onDraw runs often.
            if (!be.afterChecked) {
                be.after = BroadcastFactoryNG.findBroadcastAfterFast(b) != null;
                be.afterChecked = true;
            }
            if (allowSlider && be.after) {

                Drawable sl = odd ? aDragSliderOdd : aDragSliderEven;

                sl.draw(canvas);
            }
        }

        // draw image and text
        if (aRect.left < aImageColumn) {

            canvas.save();

            if (be.image != null) {
                be.image.draw(canvas);
            }
            boolean progressDrawn = false;
            if (b != null) {
                // Images missing at layout time are requested while drawing; during a fling the
                // request is skipped.
                if (be.image == null && b.image != null) {
                    be.image = aImageAdapter.drawableCache.get(b.image);
                    if (be.image == null) {
                        aImageAdapter.addImage(b.id, b.image, be, isFlinging);
                    }
                }

                if (be.channel == null) {
                    be.channel = aChannelDrawables.get(b.channelId);
                }

                if (be.channel != null && be.image == null) {
                    if (be.channel.getBounds().isEmpty()) {
                        updateChannelBounds(be.channel);
                    }
                    be.channel.draw(canvas);
                }

                // draw progress of a running broadcast
                if (b.timeEnd > now && b.time <= now) {
                    // Example: 30 of 60 minutes elapsed, region 500 px, end cap 30 px: end = 0.5 *
                    // 560 = 280, bounds -30 to 250, clipped to the 500 px region; at the start the
                    // fill is empty and at the end it reaches 530, past the clip.
                    int time = (int) (now - b.time);
                    int duration = (b.timeEnd - b.time);

                    canvas.translate(aImageColumn + aTextPad.left, aRowHeight - aTextPad.bottom - aDrawableTimeProgress.getIntrinsicHeight());

                    int dw = aDrawableTimeProgress.getIntrinsicWidth();
                    int dh = aDrawableTimeProgress.getIntrinsicHeight();
                    int region = aTimeProgressWidth;
                    int end = (int) ((float) (time) / duration * (region + dw * 2));
                    aDrawableTimeProgress.setBounds(-dw, 0, end - dw, dh);

                    canvas.save();
                    canvas.clipRect(0, 0, region, dh);
                    canvas.drawColor(aTimeProgressBgColor);
                    aDrawableTimeProgress.draw(canvas);
                    canvas.restore();

                    // Whole minutes since the start: 1799 s gives 29.
                    long timei = (now - b.time) / 60;
                    String progressText = String.format(Locale.GERMAN, "seit %d Min.", timei);
                    aPaintAfter.getTextBounds(progressText, 0, progressText.length(), aTextBounds);
                    canvas.drawText(progressText, region + aTextPad.left, -aTextBounds.top + aTextBounds.bottom / 2, aPaintAfter);
                    progressDrawn = true;
                }
            }
            if (!progressDrawn && be.layoutAfter != null) {
                canvas.save();

                canvas.translate(aTextPad.left + aImageColumn, aRowHeight - aTextPad.bottom - be.layoutAfter.getHeight());

                if (b != null && aPressed.broadcastId == b.id && aPressed.subselect != -1) {
                    // The colour span is one shared instance, so its colour is switched to red
                    // only for this draw and restored right after.
                    int oldColor = aSpanAfterColor.getColor();
                    aSpanAfterColor.setColor(ContextCompat.getColor(getContext(), R.color.red));
                    be.layoutAfter.draw(canvas);
                    aSpanAfterColor.setColor(oldColor);
                } else {
                    be.layoutAfter.draw(canvas);
                }

                canvas.restore();
            }

            canvas.restore();
        }

        if (be.addDayHeader) {
            canvas.restore();
        }
    }

    private void buildLayout(BroadcastElement returnTo, BroadcastNG b, BroadcastNG followsb, int[] targetRegion, int withImageTextWidth, int fullTextWidth) {
        // Builds the tile text as one spannable string: a single header line with channel name,
        // separator box and time range, then the title on at most two lines, then one info line
        // with genre, country, year and icons. Each part is cut until it fits. DynamicLayout
        // follows the edits, so its line counts reflect each deletion. Any exception leaves the
        // dummy layout.
        try {

            SpannableStringBuilder layoutText = new SpannableStringBuilder();

            DynamicLayout layout = new DynamicLayout(layoutText, mTextPaint, fullTextWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

            int start;

            Channel channel;
            int   channelLength = -1;

            // The channel name is added only for a non-zero id with a known channel and a clean
            // name.
            if (b.channelId != 0 && (channel = AbstractSession.getChannelById(b.channelId)) != null && channel.getNameClean() != null) {
                layoutText.append(channel.getNameClean());
                channelLength = layoutText.length();
            }

            start = layoutText.length();
            layoutText.append(" \u25FE ").append(b.getNormalizedTimeString()).append('-').append(b.getNormalizedTimeEndString());
            layoutText.setSpan(aSpanChannel, 0, start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // The channel span covers the name, the time span covers the rest, and the box span
            // replaces the square, one character after the leading space.
            layoutText.setSpan(mSpanTime, start, layoutText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            layoutText.setSpan(aSpanBox, start + 1, start + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // shorten the channel name until the header fits into one line
            if (channelLength != -1 && layout.getLineCount() > 1) {
                while (layout.getLineCount() > 1) {
                    layoutText.delete(channelLength - 1, channelLength);
                    channelLength--;
                }

                // remove any trailing space
                while (channelLength > 0) {
                    if (Character.isWhitespace(layoutText.charAt(channelLength - 1))) {
                        layoutText.delete(channelLength - 1, channelLength);
                        channelLength--;
                    } else {
                        break;
                    }
                }

                if (channelLength > 0) {
                    // The fade gets width min(position, aFadeStrength) and start position minus
                    // that width: a name ending at 150 px with a 60 px fade fades from 90; one
                    // ending at 40 px fades over all 40.
                    float position = layout.getSecondaryHorizontal(channelLength);
                    HorizontalFadeOutSpan horizontalFadeOutSpan = new HorizontalFadeOutSpan(mTextPaint.getColor(), Math.min(position, aFadeStrength), position - Math.min (position, aFadeStrength));
                    layoutText.setSpan(horizontalFadeOutSpan, 0, channelLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            // Narrower layout that leaves room for the slider; its line counts decide where title
            // and info lines must end.
            DynamicLayout imageLayout = new DynamicLayout(layoutText, mTextPaint, withImageTextWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

            int titleLength = -1;

            if (b.getCleanTitle() != null) {
                // The spacer starts here; the 2 dp span is attached to this no-break space and
                // newline at the end.
                titleLength = layoutText.length();

                layoutText.append("\u00A0").append("\n");

                // Lines before the title; a count above this means the title started or wrapped
                // onto further lines.
                int newLineCount = imageLayout.getLineCount();

                start = layoutText.length();
                layoutText.append(b.getCleanTitle());
                layoutText.setSpan(aSpanTitle, start, layoutText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                layoutText.setSpan(aSpanTitleLineHeight, start, layoutText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                imageLayout = TextLayoutHelper.strip(TextLayoutHelper.reflow(imageLayout, newLineCount - 1, newLineCount + 1, aTitlePaint, true));

                // start the title on its own line
                if (imageLayout.getLineCount() > newLineCount) {
                    int lineEnd = imageLayout.getLineEnd(newLineCount - 1);
                    char c = layoutText.charAt(lineEnd - 1);
                    if (c != '\n') {
                        if (Character.isWhitespace(c)) {
                            layoutText.replace(lineEnd - 1, lineEnd, "\n");
                        } else {
                            layoutText.insert(lineEnd, "\n");
                        }
                    }
                }

                // A title wider than one line is rebuilt at full width, cut to two lines, trimmed,
                // cut again at the narrow width on its last line so it stays clear of the slider,
                // and faded at its end.
                if (imageLayout.getLineCount() > newLineCount + 1) {
                    layout = new DynamicLayout(layoutText, mTextPaint, fullTextWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

                    // limit the title to two lines
                    int reflowLine = layout.getLineForOffset(start);
                    if (layout.getLineCount() > reflowLine + 3) {
                        // Everything from the end of the third line onwards goes at once; the loop
                        // below then removes single characters until two lines remain.
                        layoutText.delete(layout.getLineEnd(reflowLine + 2), layoutText.length());
                    }

                    while (layout.getLineCount() > reflowLine + 2) {
                        layoutText.delete(layoutText.length() - 1, layoutText.length());
                    }

                    while (true) {
                        char c = layoutText.charAt(layoutText.length() - 1);
                        if (Character.isWhitespace(c)) {
                            layoutText.delete(layoutText.length() - 1, layoutText.length());
                        } else {
                            break;
                        }
                    }

                    int pos = layout.getOffsetForHorizontal(layout.getLineCount() - 1, imageLayout.getWidth() - 1);

                    if (pos + 1 < layoutText.length()) {
                        layoutText.delete(pos + 1, layoutText.length());
                    }

                    float position = layout.getPrimaryHorizontal(layoutText.length() - 1);
                    HorizontalFadeOutSpan horizontalFadeOutSpan = new HorizontalFadeOutSpan(mTextPaint.getColor(), Math.min(position, aFadeStrength), position - Math.min (position, aFadeStrength));
                    layoutText.setSpan(horizontalFadeOutSpan, layout.getLineStart(layout.getLineCount() - 1), layoutText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    imageLayout = new DynamicLayout(layoutText, mTextPaint, withImageTextWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                }
            }

            int pos = -1;

            // An info line is built when any of genre, country or year exists, bit 0x1000 is set,
            // or the low three flag bits are non-zero.
            if (b.genre != null || b.country != null || b.year != null || (b.flags & 0x1000) != 0 || (b.flags & 7) > 0) {
                pos = layoutText.length();
                layoutText.append("\u00A0").append("\n");

                int newLineCount = imageLayout.getLineCount();

                int start2 = layoutText.length();
                int genreEnd;
                int textEnd;
                if (b.genre != null) {
                    // Each End offset marks where that part stops, so the parts can later be
                    // removed from the end without searching the text.
                    genreEnd = layoutText.append(b.genre).length();
                    textEnd = genreEnd;
                } else {
                    genreEnd = start2;
                    textEnd = -1;
                }

                int countryEnd;
                if (b.country != null) {
                    if (start2 != genreEnd) {
                        layoutText.append(", ");
                    }

                    // Commas in the country become slashes and spaces are dropped: "A, B" becomes
                    // "A/B".
                    countryEnd = layoutText.append(b.country.replace(",", "/").replace(" ", "")).length();
                    textEnd = countryEnd;
                } else {
                    countryEnd = genreEnd;
                }

                int yearEnd;
                if (b.year != null) {
                    // Year follows the country after a space, or the genre after a comma: genre
                    // "Krimi", country "D", year "2010" give "Krimi, D 2010"; without a country
                    // "Krimi, 2010".
                    if (genreEnd != countryEnd) {
                        layoutText.append(' ');
                    } else if (start2 != genreEnd) {
                        layoutText.append(", ");
                    }

                    yearEnd = layoutText.append(b.year).length();
                    textEnd = yearEnd;
                } else {
                    yearEnd = countryEnd;
                }

                int hdEnd;
                if ((b.flags & 0x1000) != 0) {
                    // Two no-break spaces keep the icon attached to the text; the icon span
                    // replaces the second one.
                    layoutText.append("\u00A0\u00A0");
                    layoutText.setSpan(aSpanHD, layoutText.length() - 1, layoutText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    hdEnd = layoutText.length();
                } else {
                    hdEnd = yearEnd;
                }

                int rating = b.flags & 7;
                int ratingEnd;
                if (rating > 0) {
                    layoutText.append("\u00A0\u00A0");
                    // Rating values 1 to 3 select icons 0 to 2.
                    layoutText.setSpan(aSpanRating[rating - 1], layoutText.length() - 1, layoutText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ratingEnd = layoutText.length();
                } else {
                    ratingEnd = hdEnd;
                }

                if (imageLayout.getLineCount() > newLineCount) {
                    // drop trailing parts until the info fits into one line
                    while (imageLayout.getLineCount() > newLineCount) {
                        // Parts are dropped from the end in the order rating, HD, year, country;
                        // after each deletion the later end offsets move back by the removed
                        // length. If only the genre remains, the whole info text is cut.
                        if (hdEnd != ratingEnd) {
                            layoutText.delete(hdEnd, ratingEnd);
                            ratingEnd = hdEnd;
                        } else if (yearEnd != hdEnd) {
                            layoutText.delete(yearEnd, hdEnd);
                            ratingEnd -= hdEnd - yearEnd;
                            hdEnd = yearEnd;
                        } else if (countryEnd != yearEnd) {
                            layoutText.delete(countryEnd, yearEnd);
                            int diff = yearEnd - countryEnd;
                            hdEnd -= diff;
                            ratingEnd -= diff;
                            textEnd -= diff;
                            yearEnd = countryEnd;
                        } else if (genreEnd != countryEnd) {
                            layoutText.delete(genreEnd, countryEnd);
                            int diff = countryEnd - genreEnd;
                            yearEnd -= diff;
                            hdEnd -= diff;
                            ratingEnd -= diff;
                            textEnd -= diff;
                            countryEnd = genreEnd;
                        } else if (textEnd > start2) {
                            layoutText.delete(start2, layoutText.length());
                            textEnd = start2;
                            break;
                        }
                    }

                    // Trailing whitespace before the cut is trimmed, so the extra size span ends
                    // on visible text.
                    while (textEnd > start2) {
                        if (Character.isWhitespace(layoutText.charAt(textEnd - 1))) {
                            layoutText.delete(textEnd - 1, textEnd);
                            textEnd--;
                        } else {
                            break;
                        }
                    }

                    if (textEnd > start2) {
                        layoutText.setSpan(aSpanExtra, start2, textEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            if (titleLength != -1) {
                // Both spacer pairs get their size spans last, so the deletions above cannot shift
                // them.
                layoutText.setSpan(aSpanNewLineBeforeTitle, titleLength, titleLength + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            if (pos != -1) {
                layoutText.setSpan(aSpanNewLineBeforeGenreCountryYear, pos, pos + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            if (layoutText.length() == 0) {
                returnTo.layout = aDummyLayout;
            } else {
                // The final layout uses the width of the full-width layout, so lines may run under
                // the slider area.
                returnTo.layout = TextLayoutHelper.strip(new DynamicLayout(layoutText, mTextPaint, layout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false));
            }
        } catch (Throwable e) {
            // Any failure leaves the tile with the dummy layout instead of breaking drawing.
            returnTo.layout = aDummyLayout;
        }
    }

    protected class ImageTarget implements Target {
        /**
         * Reusable Picasso target for one broadcast image; set binds it to a broadcast, element
         * and URL, clear resets it for the pool, and Long.MIN_VALUE marks an unbound target.
         */
        boolean loadingFailed = false;
        private String url;
        private BroadcastElement element;
        private long broadcastId = Long.MIN_VALUE;

        ImageTarget() {
        }

        ImageTarget(long broadcastId, BroadcastElement element, String url) {
            this.url = url;
            this.element = element;
            this.broadcastId = broadcastId;
        }

        void set(long broadcastId, BroadcastElement element, String url) {
            this.url = url;
            this.element = element;
            this.broadcastId = broadcastId;
        }

        void clear() {
            this.url = null;
            this.element = null;
            this.loadingFailed = false;
            this.broadcastId = Long.MIN_VALUE;
        }

        /**
         * An empty url starts no request and is reported as failed, so triggerNext advances.
         */
        void trigger() {
            if (!TextUtils.isEmpty(url)) {
                Picasso.get().load(url).noFade().into(this);
            } else {
                loadingFailed = true;
                aImageAdapter.onImageFailed(this, broadcastId, url, element, null);
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Passes itself along so the adapter can check whether this target is the one
            // currently loading.
            aImageAdapter.onImageDone(this, broadcastId, url, element, new BitmapDrawable(getResources(), bitmap));
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            loadingFailed = true;
            aImageAdapter.onImageFailed(this, broadcastId, url, element, e.getMessage());
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
    }

    private class ImageAdapter {
        /**
         * Serial image loader: imageTargetMap2 holds queued targets keyed by broadcast id,
         * aRunning2 is the single load in flight, and triggerNext starts the next one when the
         * current one finishes or fails. drawableCache maps URLs to prepared drawables shared by
         * all elements, and targetPool recycles targets.
         */
        private final LongSparseArray<ImageTarget> imageTargetMap2 = new LongSparseArray<>();
        private final ArrayList<ImageTarget> targetPool = new ArrayList<>();
        private final LinkedHashMap<String, Drawable> drawableCache = new LinkedHashMap<>();
        private ImageTarget aRunning2;

        synchronized void adjust() {
            // Queued targets whose element lies outside aRect are collected first and removed
            // afterwards, since removing by index inside the loop would skip entries; they return
            // to the pool.
            ArrayList<ImageTarget> toCancel = new ArrayList<>();
            for (int i = 0; i < imageTargetMap2.size(); i++) {
                ImageTarget imageTarget = imageTargetMap2.valueAt(i);
                if (imageTarget != null) {
                    if (imageTarget.element.top >= aRect.bottom || imageTarget.element.bottom < aRect.top) {
                        // cancel load process
                        toCancel.add(imageTarget);
                    }
                }
            }
            if (!toCancel.isEmpty()) {
                Picasso picasso = Picasso.get();
                for (ImageTarget imageTarget: toCancel) {
                    imageTargetMap2.removeAt(imageTargetMap2.indexOfValue(imageTarget));
                    picasso.cancelRequest(imageTarget);
                    imageTarget.clear();
                    targetPool.add(imageTarget);
                }
            }
        }

        protected synchronized void clear() {
            // Drops element images, the pool, all queued targets and the URL cache, and forgets
            // the running target.
            clearImages();
            targetPool.clear();
            if (!imageTargetMap2.isEmpty()) {
                Picasso picasso = Picasso.get();
                for (int i = 0; i < imageTargetMap2.size(); i++) {
                    ImageTarget imageTarget = imageTargetMap2.valueAt(i);
                    if (imageTarget != null) {
                        picasso.cancelRequest(imageTarget);
                        imageTarget.clear();
                    }
                }
                imageTargetMap2.clear();
            }
            aRunning2 = null;
            drawableCache.clear();
        }

        synchronized void addImage(long broadcastId, String url, BroadcastElement be, boolean isFlinging) {

            // An element that already has an image, or a flinging caller, queues nothing; a second
            // request for the same broadcast id is ignored while one is queued.
            if (be.image != null) {
                return;
            } else if (isFlinging) {
                return;
            }

            ImageTarget imageTarget = imageTargetMap2.get(broadcastId);
            if (imageTarget == null) {
                if (targetPool.size() > 0) {
                    imageTarget = targetPool.remove(0);
                } else {
                    imageTarget = new ImageTarget();
                }
                imageTarget.set(broadcastId, be, url);
                imageTargetMap2.put(broadcastId, imageTarget);
                triggerNext();
            }
        }

        private synchronized void triggerNext () {
            // Starts a load only when none runs; an empty URL fails inside trigger, which moves
            // straight on to the next queued target.
            if (aRunning2 == null && !imageTargetMap2.isEmpty()) {
                aRunning2 = imageTargetMap2.valueAt(0);
                imageTargetMap2.removeAt(0);
                aRunning2.trigger();
            }
        }

        protected synchronized void onImageDone (ImageTarget imageTarget, long broadcastId, String url, Object objekt, Drawable image) {

            int scalewidth = 0;

            if (image.getIntrinsicHeight() > image.getIntrinsicWidth()) {
                // portrait image: center it in the image column
                float scale = GraphicUtils.measureScale(aImageColumn, aRowHeight - aTextPad.top, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                // Example with a scaled size of 144 x 288, a 360 px column, a 12 px top pad and a
                // 300 px row: x = (360 - 144) / 2 = 108, y = (300 - 12 - 288) / 2 + 12 = 12.
                scalewidth = Math.round(image.getIntrinsicWidth() * scale);
                int scaleheight = Math.round(image.getIntrinsicHeight() * scale);

                int oX1 = (aImageColumn - scalewidth) / 2;
                int oY1 = (aRowHeight - aTextPad.top - scaleheight) / 2 + aTextPad.top;

                image.setBounds(oX1, oY1, oX1 + scalewidth, oY1 + scaleheight);
            } else {
                // Landscape and square images are fitted into the whole column below the top pad.
                Drawable wrapperDrawable = new ScaleFitDrawable(image, true, 0);
                wrapperDrawable.setBounds(0, aTextPad.top, aImageColumn, aRowHeight);
                image = wrapperDrawable;
            }

            // Bounds are tile-relative and the drawable is shared, which works because every tile
            // is drawn after translating the canvas to its top.
            drawableCache.put(url, image);

            BroadcastElement be = (BroadcastElement) objekt;
            // The view becomes the drawable callback so the drawable can request redraws; clear
            // and clearImages remove it again.
            image.setCallback(ProgramBroadcastView.this);
            be.image = image;
            if (aRunning2 == imageTarget) {
                // apply the image to all targets waiting for the same url
                ArrayList<ImageTarget> completed = new ArrayList<>();
                for (int i = 0; i < imageTargetMap2.size(); i++) {
                    ImageTarget target = imageTargetMap2.valueAt(i);
                    if (target != null && TextUtils.equals(target.url, url)) {
                        completed.add(target);
                    }
                }
                for (ImageTarget target : completed) {
                    target.element.image = image;
                    imageTargetMap2.removeAt(imageTargetMap2.indexOfValue(target));
                    target.clear();
                    targetPool.add(target);
                }
                if (Thread.currentThread() != getContext().getMainLooper().getThread()) {
                    postInvalidate();
                } else {
                    invalidate();
                }
                aRunning2 = null;
                triggerNext();
            }
        }

        protected synchronized void onImageFailed (ImageTarget imageTarget, long broadcastId, String url, Object objekt, String errorMessage) {
            // Only the running load is handled: the element and all queued targets for the same
            // URL are marked failed, so relayout fetches channel logos for them.
            if (imageTarget == aRunning2) {
                if (objekt != null) {
                    ((BroadcastElement) objekt).imageFailed = true;
                }
                // mark all targets waiting for the same url as failed
                ArrayList<ImageTarget> completed = new ArrayList<>();
                for (int i = 0; i < imageTargetMap2.size(); i++) {
                    ImageTarget target = imageTargetMap2.valueAt(i);
                    if (target != null && TextUtils.equals(target.url, url)) {
                        completed.add(target);
                    }
                }

                for (ImageTarget target : completed) {
                    target.element.imageFailed = true;
                    // remove it from list
                    imageTargetMap2.removeAt(imageTargetMap2.indexOfValue(target));
                    target.clear();
                    targetPool.add(target);
                }

                if (Thread.currentThread() != getContext().getMainLooper().getThread()) {
                    removeCallbacks(aRelayoutRunnable);
                    post(aRelayoutRunnable);

                    postInvalidate();
                }

                aRunning2 = null;
                triggerNext();
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {

        if (aAllowDrag && aData != null && aData.type == 2 && !isDragging()) {

            if (!aDragScroller.isFinished() || !aDragAfterScroller.isFinished() ) {
                return true;
            }

            if (aDragVelocityTracker == null) {
                aDragVelocityTracker = VelocityTracker.obtain();
            }
            aDragVelocityTracker.addMovement(aEvent);

            switch (aEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {

                    aTouchPoint.set(aEvent.getX(), aEvent.getY());
                    aDragRow = -1;
                    aDragging = false;

                    int y = (int) (getScrollY() + aTouchPoint.y);

                    int columnsMax = 1;
                    // Only the first column of each row is hit-tested.
                    for (int row = 0; row < aBroadcastChannels.length; row++) {
                        if (aBroadcastChannels[row] == null) {
                            continue;
                        }
                        boolean break2 = false;
                        for (int column = 0; column < columnsMax && column < aBroadcastChannels[row].length; column++) {
                            if (y >= aBroadcastChannels[row][column].top && y < aBroadcastChannels[row][column].bottom) {
                                aDragRow = row;
                                break2 = true;
                                break;
                            }
                        }
                        if (break2) {
                            break;
                        }
                    }
                } break;

                case MotionEvent.ACTION_MOVE: {

                    if (!aDragging && aDragRow != -1) {
                        if (GraphicUtils.distanceX(aTouchPoint, aEvent) >= aTouchSlop) {
                            Log.d(this, "DRAGGING");
                            aTouchPoint.set(aEvent.getX(), aEvent.getY());
                            aDragging = true;
                            clearPressed();
                            prepareDragRow(aDragRow);
                        }
                    }

                    if (aDragging) {
                        // The new offset is the old one plus the finger's movement, clamped to the
                        // range set by prepareDragRow.
                        int x = Math.max(aDragMin, Math.min(aDragMax, (int) (aDragX + aEvent.getX() - aTouchPoint.x)));
                        if (x != aDragX) {
                            aDragX = x;
                            invalidate(0, aBroadcastChannels[aDragRow][0].top, getWidth(), aBroadcastChannels[aDragRow][0].bottom);
                        }
                        aTouchPoint.set(aEvent.getX(), aEvent.getY());
                    }

                } break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    // Velocity is measured in pixels per (500 × density) ms, 1500 ms at density 3,
                    // and capped at the system's maximum fling velocity.
                    aDragVelocityTracker.computeCurrentVelocity((int) (500 * getResources().getDisplayMetrics().density), ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity());
                    int velocity = (int) aDragVelocityTracker.getXVelocity();
                    aDragVelocityTracker.recycle();
                    aDragVelocityTracker = null;
                    if (aDragging) {

                        BroadcastNG b = null;
                        BroadcastChannelNG bec = aData.rows[aDragRow];

                        int slideTo = aDragX;

                        // compute slide scroll
                        Log.d(this, "" + velocity);
                        if (Math.abs(velocity) >= aVelocityMin) {
                            // The fling only finds the direction from its final x and is aborted
                            // at once; a fling toward the centre snaps the row back to 0.
                            aDragScroller.fling(aDragX, 0, velocity, 0, aDragMin, aDragMax, 0, 0);
                            velocity = aDragScroller.getFinalX();
                            aDragScroller.abortAnimation();
                            if (velocity > aDragX) {
                                if (aDragX > 0) {
                                    Log.d(this, "fling to left");
                                    slideTo = aDragMax;
                                } else {
                                    Log.d(this, "fling to center");
                                    slideTo = 0;
                                }
                            } else {
                                if (aDragX < 0) {
                                    Log.d(this, "fling to right");
                                    slideTo = aDragMin;
                                } else {
                                    Log.d(this, "fling to center");
                                    slideTo = 0;
                                }
                            }
                        }

                        // The row slides over only past half its range: with aDragMax 1083 a
                        // release at 541 or more selects the previous broadcast.
                        if (aDragMin < 0 && slideTo <= aDragMin / 2) {
                            b = aDragBroadcasts[1];
                            slideTo = aDragMin;
                        } else if (aDragMax > 0 && slideTo >= aDragMax / 2) {
                            b = aDragBroadcasts[0];
                            slideTo = aDragMax;
                        } else {
                            // not enough: slide back to the center
                            slideTo = 0;
                        }

                        if (b == null) {
                            if (slideTo != aDragX) {
                                aDragScroller.startScroll(aDragX, 0, slideTo - aDragX, 0, ANIMATED_SCROLL_TIME);
                            } else {
                                aDragRow = -1;
                                aDragging = false;
                                aDragX = 0;
                            }
                            invalidate();
                        } else if (slideTo != aDragX) {
                            // The slide overshoots by 2/3 of the width in its direction so the row
                            // leaves the screen fully before computeScroll reports the target.
                            int sliderTo = (int) (getWidth() * ANIMATED_SCROLL_DIFF) * (slideTo >= 0 ? 1 : -1);

                            if (bec != null && bec.broadcasts != null && bec.broadcasts.length > aData.rowPositions[aDragRow] && bec.broadcasts[aData.rowPositions[aDragRow]] != null) {
                                scrollRows(b.time, bec.broadcasts[aData.rowPositions[aDragRow]].id);
                            }

                            aDragScroller.startScroll(aDragX, 0, slideTo - aDragX + sliderTo, 0, ANIMATED_SCROLL_TIME);
                            aDragTarget = b;
                            invalidate();
                        } else if (getContext() instanceof AbstractEPGActivity) {
                            ((AbstractTVDirektActivity) getContext()).onTimeSelected(b.time * 1000L, true, true);
                        }
                        return true;
                    }
                } break;

                default:
                    break;
            }

            if (aDragging) {
                return true;
            }
            super.onTouchEvent(aEvent);
            return true;
        }

        return super.onTouchEvent(aEvent);
    }

    private void prepareDragRow(int row) {
        // Sets the drag range and builds tiles for the previous and next broadcast with the row's
        // band. Landscape allows half the usable width to the right and the rest to the left;
        // portrait allows width plus border both ways. A missing neighbour clamps that direction
        // to 0, and a row without a broadcast cannot move.
        aDragging = true;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Width 1920 with no shift gives 960 to the right and -960 to the left.
            aDragMax = (getWidth() - aShiftLeft) / 2;
            aDragMin = aDragMax - (getWidth() - aShiftLeft);
        } else {
            aDragMax = getWidth() + aTimeProgressBorder;
            aDragMin = -aDragMax;
        }
        BroadcastNG b;
        BroadcastChannelNG bec = aData.rows[row];
        if (bec != null && aData.rowPositions[row] >= 0 && aData.rowPositions[row] < bec.broadcasts.length) {
            b = bec.broadcasts[aData.rowPositions[row]];

            BroadcastElement be = aBroadcastChannels[row][0];

            int withImageTextWidth = getWidth() - aImageColumn - aTextPad.left - aTextPad.right - aDragSliderEven.getIntrinsicWidth();
            int fullTextWidth = withImageTextWidth + aDragSliderEven.getIntrinsicWidth();

            BroadcastNG before = BroadcastFactoryNG.findBroadcastBeforeFast(b);
            if (before != null) {
                aDragBroadcasts[0] = before;
                aDragElements[0] = new BroadcastElement(be.bottom);
                buildLayout(aDragElements[0], before, b, null, withImageTextWidth, fullTextWidth);
                aDragElements[0].top = be.top;
                if ((aDragElements[0].image == null && !aDragElements[0].imageFailed) && before.image != null) {
                    aDragElements[0].image = aImageAdapter.drawableCache.get(before.image);
                    if (aDragElements[0].image == null) {
                        aImageAdapter.addImage(before.id, before.image, aDragElements[0], false);
                    }
                }
                if ((before.image == null || aDragElements[0].imageFailed) &&  aDragElements[0].channel == null) {
                    aDragElements[0].channel = getChannelDrawable(aDragElements[0], before.channelId);
                }
            } else {
                aDragMax = 0;
            }

            BroadcastNG after = BroadcastFactoryNG.findBroadcastAfterFast(b);
            BroadcastNG revisedAfter = BroadcastFactoryNG.findBroadcastAfterFast(after);
            if (after != null) {
                aDragBroadcasts[1] = after;
                aDragElements[1] = new BroadcastElement(be.bottom);
                buildLayout(aDragElements[1], after, revisedAfter, null, withImageTextWidth, fullTextWidth);
                aDragElements[1].top = be.top;
                if ((aDragElements[1].image == null && !aDragElements[1].imageFailed) && after.image != null) {
                    aDragElements[1].image = aImageAdapter.drawableCache.get(after.image);
                    if (aDragElements[1].image == null) {
                        aImageAdapter.addImage(after.id, after.image, aDragElements[1], false);
                    }
                }
                if ((after.image == null || aDragElements[1].imageFailed) &&  aDragElements[1].channel == null) {
                    aDragElements[1].channel = getChannelDrawable(aDragElements[1], after.channelId);
                }

            } else {
                aDragMin = 0;
            }

            aDragX = 0;
        } else {
            aDragMin = 0;
            aDragMax = 0;
            aDragX = 0;
        }
    }


    @Override
    protected boolean onClickAt(PointF p) {
        if (aAllowDrag && aData != null && aData.type == 2) {
            int y = (int) (getScrollY() + p.y);
            BroadcastNG b;
            BroadcastChannelNG bec;

            int columnsMax = 1;

            for (int row = 0; row < aBroadcastChannels.length; row++) {
                if (aBroadcastChannels[row] == null) {
                    continue;
                }
                for (int column = 0; column < aBroadcastChannels[row].length && column < columnsMax; column++) {
                    BroadcastElement element = aBroadcastChannels[row][column];
                    if (y >= element.top && y < element.bottom) {
                        if (!element.afterChecked) {
                            if (aData.rows != null && aData.rows.length > row && aData.rows[row] != null && aData.rowPositions != null && aData.rowPositions.length > row
                                    && aData.rows[row].broadcasts != null && aData.rows[row].broadcasts.length > aData.rowPositions[row] ) {
                                b = aData.rows[row].broadcasts[aData.rowPositions[row]];
                                element.after = BroadcastFactoryNG.findBroadcastAfterFast(b) != null;
                                element.afterChecked = true;
                            }
                        }
                        // click on the slider handle: slide to the next broadcast
                        if (element.after && getWidth() - p.x <= aSliderWidth && (y - element.top) >= aSliderTop && (y - element.top) < aSliderBottom) {
                            bec = aData.rows[row];
                            aDragRow = row;
                            prepareDragRow(row);
                            BroadcastNG nextbn = BroadcastFactoryNG.findBroadcastAfterFast(bec.broadcasts[aData.rowPositions[row]]);
                            aDragTarget = nextbn;
                            if (nextbn != null) {
                                scrollRows(nextbn.time, bec.broadcasts[aData.rowPositions[row]].id);
                            }
                            aDragMax = 0;
                            int dragdist = (int) (getWidth() * ANIMATED_SCROLL_DIFF) / 2;
                            aDragScroller.startScroll(0, 0, -getWidth() - dragdist, 0, ANIMATED_SCROLL_TIME);
                            invalidate();
                            return false;
                        }
                    }
                }
            }
        }
        return super.onClickAt(p);
    }

    private void scrollRows(int time, long broadcastId) {
        // Moves every visible row, other than the given broadcast and rows already covering the
        // time, to the broadcast of its channel at that time. It prepares a stash tile keyed by
        // the current broadcast id, sets the direction, and starts one shared after-scroller when
        // any row moves.
        Rect intersect = new Rect(0, getScrollY(), getWidth(), getScrollY() + getHeight());
        int allowSlider = 0;
        int withImageTextWidth = getWidth() - aImageColumn - aTextPad.left - aTextPad.right - aDragSliderEven.getIntrinsicWidth();
        int fullTextWidth = withImageTextWidth + aDragSliderEven.getIntrinsicWidth();

        for (int row = 0; row < aBroadcastChannels.length; row++) {
            if (aBroadcastChannels[row] == null) {
                continue;
            }
            for (int column = 0; column < aBroadcastChannels[row].length && column < 1; column++) {
                BroadcastElement element = aBroadcastChannels[row][column];

                if (intersect.intersects(0, element.top, 1, element.bottom) && aData.rows.length > row && aData.rowPositions.length > row && aData.rowPositions[row] != -1 && aData.rows[row] != null && aData.rows[row].broadcasts.length > aData.rowPositions[row]) {

                    BroadcastNG b = aData.rows[row].broadcasts[aData.rowPositions[row]];
                    if (b.id == broadcastId) {
                        continue;
                    }
                    if (b.time <= time && b.timeEnd > time) {
                        continue;
                    }

                    // Direction 1 means the row's broadcast starts before the time, so the content
                    // moves left.
                    int direction = (b.time < time ? 1 : -1);
                    BroadcastNG move_afterB = null;
                    BroadcastNG move_b = BroadcastFactoryNG.findBroadcastFast(b.channelId, time);
                    if (move_b != null) {
                        move_afterB = BroadcastFactoryNG.findBroadcastAfterFast(move_b);
                    }

                    if (move_b != null) {
                        BroadcastElement stash = new BroadcastElement(element.bottom);
                        buildLayout(stash, move_b, move_afterB, null, withImageTextWidth, fullTextWidth);
                        stash.top = element.top;
                        if (stash.image == null && !stash.imageFailed && move_b.image != null) {
                            stash.image = aImageAdapter.drawableCache.get(move_b.image);
                            if (stash.image == null) {
                                aImageAdapter.addImage(move_b.id, move_b.image, stash, false);
                            }
                        }
                        if ((move_b.image == null || stash.imageFailed) && stash.channel == null) {
                            stash.channel = getChannelDrawable(stash, move_b.channelId);
                        }
                        aDragStash.put(b.id, stash);
                    }

                    // The direction is set even when the channel has no broadcast at that time;
                    // the row then moves without a stash tile beside it.
                    element.move = move_b;
                    element.moveAfter = move_afterB;
                    element.moveDirection = direction;
                    allowSlider += 1;
                }
            }
        }
        if (allowSlider != 0) {
            int dragdist = (int) (getWidth() * ANIMATED_SCROLL_DIFF);
            // The scroller runs from +2/3 width to -width; at width 1080 the rows wait during the
            // first 720 px of the 1800 px travel, because onDraw uses only negative values.
            aDragAfterScroller.startScroll(dragdist, 0, -(getWidth() + dragdist), 0, ANIMATED_SCROLL_TIME);
        }
    }

    @Override
    public void setData(BroadcastDataNG data) {
        if (aData != data) {
            if (aData != null) {
                aData.setLoadDirectionAdapter(null);
                clearImages();
            }
            aLocalScrollToTime = -1;
            aLocalScrollToY = -1;
            aLocalScrollToX = -1;
            if (!aKeepState) {
                clearAds();
            }
            super.setData(data);
            if (data != null) {
                data.setLoadDirectionAdapter(this);
                setUsePagingTouchSlop(data.type == 2);
            } else {
                setUsePagingTouchSlop(false);
            }
        }
        aKeepState = false;
        clearDragStash();
        aDragging = false;
    }

    @Override
    public int calulateLoadDirection(BroadcastDataNG data) {
        // For type 2 returns the index of the row at the top of the viewport, with the sign bit
        // cleared: scrollY 2500 with 300 px rows gives 8.
        if (aData == data && data.type == 2) {
            return getScrollY() / aRowHeight & 0x7fffffff;
        }
        return 0;
    }

    @Override
    public boolean hasSurfaceLoadingElements () {
        if (aData != null) {
            if (aData.type == 1) {
                if (aData.rows.length > 0 && aBroadcastChannels[0] == null) {
                    return true;
                }
            } else {
                aRect.left = getScrollX();
                aRect.top =  getScrollY();
                aRect.right = aRect.left + getWidth();
                aRect.bottom = aRect.top + getHeight();

                int width = getWidth();
                int bottom = 0;
                for (int row = 0; row < aBroadcastChannels.length; row++) {
                    if (aBroadcastChannels[row] == null) {
                        if (aRect.intersects(0, bottom, width, bottom + aRowHeight)) {
                            return true;
                        }
                        bottom += aRowHeight;
                    } else {
                        bottom = aBroadcastChannels[row].length == 0 ? bottom : aBroadcastChannels[row][aBroadcastChannels[row].length - 1].bottom;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected BroadcastElement[] create(int count) {
        return count <= 0 ? EMPTY : new BroadcastElement[count];
    }

    @Override
    protected BroadcastElement[][] createMulti(int count) {
        return count <= 0 ? EMPTY_CHANNELS : new BroadcastElement[count][];
    }

    @Override
    protected BroadcastElement[] empty() {
        return EMPTY;
    }

    @Override
    protected BroadcastElement[][] emptyMulti() {
        return EMPTY_CHANNELS;
    }

    protected Drawable getChannelDrawable (BroadcastElement e, int channelId) {
        // Returns the cached logo or starts a load and returns null for now; a known failure or a
        // load already started is not triggered again. Unknown channels yield null.
        Drawable widget = null;
        Channel channel = AbstractSession.getChannelById(channelId);
        if (channel != null) {
            int pos = aChannelDrawables.indexOfKey(channelId);
            if (pos >= 0) {
                widget = aChannelDrawables.valueAt(pos);
            }
            if (pos < 0) {
                ChannelImageTarget channelImageTarget = channelImageTargets.get(channel.getId());
                if (channelImageTarget != null) {
                    if (!channelImageTarget.loadingFailed && !channelImageTarget.loadingTriggered) {
                        channelImageTarget.trigger();
                    }
                } else {
                    channelImageTargets.put(channel.getId(), channelImageTarget = new ChannelImageTarget(channel.getId()));
                    channelImageTarget.trigger();
                }
            }
            if (widget != null && widget.getBounds().isEmpty()) {
                updateChannelBounds(widget);
            }
        }
        return widget;
    }

    private void updateChannelBounds(Drawable drawable) {
        // Fits the drawable with 5 dp padding on every side into the image column and row height,
        // and centres it; drawables without an intrinsic size keep their bounds.
        if (drawable.getIntrinsicWidth() != -1 && drawable.getIntrinsicHeight() != -1) {
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            int padding = MetricUtil.dpToPx(5f, getContext()) * 2;
            float scale = GraphicUtils.measureScale(aImageColumn - padding, aRowHeight - padding, intrinsicWidth, intrinsicHeight);
            int scaledWidth = Math.round(intrinsicWidth * scale);
            int scaledHeight = Math.round(intrinsicHeight * scale);
            int left = (aImageColumn - scaledWidth) / 2;
            int top = (aRowHeight - scaledHeight) / 2;
            drawable.setBounds(left, top, left + scaledWidth, top + scaledHeight);
        }
    }

    /**
     * Loads one channel logo; loadingTriggered and loadingFailed stop repeated requests, and
     * success stores the drawable and removes the target from the pending map.
     */
    private class ChannelImageTarget implements Target {
        private boolean loadingFailed = false;
        private boolean loadingTriggered = false;
        private final int channelId;

        ChannelImageTarget(int channelId) {
            this.channelId = channelId;
        }

        void trigger() {
            String imageFileName = null;
            if (channelId != 0) {
                Channel channel = AbstractSession.getChannelById(channelId);
                if (channel != null) {
                    imageFileName = channel.getImageFileName(1);
                }
            }
            if (!TextUtils.isEmpty(imageFileName)) {
                Picasso.get().load(imageFileName).noFade().into(this);
                loadingTriggered = true;
            } else {
                loadingFailed = true;
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            // Bounds are set once here, since the drawable is shared by every tile of that
            // channel.
            aChannelDrawables.put(channelId, drawable);
            updateChannelBounds(drawable);
            channelImageTargets.remove(channelId);
            if (Thread.currentThread() != getContext().getMainLooper().getThread()) {
                postInvalidate();
            } else {
                invalidate();
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            loadingFailed = true;
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

    @Override
    protected void clear (BroadcastElement[][] clear) {
        super.clear(clear);
        for (BroadcastElement[] row : clear) {
            if (row != null) {
                for (BroadcastElement element : row) {
                    element.layout = null;
                    element.followCharPos = 0;
                    element.afterChecked = false;
                    if (element.image != null) {
                        element.image.setCallback(null);
                        element.image = null;
                    }
                    element.imageFailed = false;
                }
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Ad frames take the full width and their natural height.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured with unspecified height so relayout gets each ad's natural height.
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children keep the position relayout gave them and only take their measured size. Pending
        // scrolls are retried once the layout is known.
        super.onLayout(changed, l, t, r, b);

        int count = getChildCount();
        for (int j = 0; j < count; j++) {
            View child = getChildAt(j);
            child.layout(child.getLeft(), child.getTop(), child.getLeft() + child.getMeasuredWidth(), child.getTop() + child.getMeasuredHeight());
        }

        relayout();

        if (aLocalScrollToTime != -1) {
            scrollToTime(aLocalScrollToTime, false);
        } else if (aLocalScrollToY != -1 || aLocalScrollToX != -1) {
            scrollToCoords(aLocalScrollToX, aLocalScrollToY);
        }

        // With width 1080, a 360 px column, a 24 px pad and density 3 the bar is 1080 - (360 + 24
        // + 300) = 396 px wide.
        aTimeProgressWidth = r - l - (int) (aImageColumn + aTextPad.left + (100 * getResources().getDisplayMetrics().density));

        invalidate();
    }

    @Override
    protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
        super.onScrollChanged(newX, newY, oldX, oldY);
        if (isScrolling()) {
            aLocalScrollToTime = -1;
            aLocalScrollToY = -1;
            aLocalScrollToX = -1;
        }
        relayout();
    }

    private View getAdView (int position, int y, boolean relevant) {
        // Returns the ad frame for a slot, found by its integer tag, or creates one when the slot
        // is within the preload range and was never tried. Keywords are "page", then "search" for
        // view type 2 or "program", then "category" and the genre name in lower case; a genre
        // containing "spielfilme" becomes "filme", and spaces become underscores, so "Sport Live"
        // becomes "sport_live".
        View aAdView = null;
        if (aAdViews.has(position)) {
            final int size = getChildCount();
            for (int i = 0; i < size; i++) {
                View child = getChildAt(i);
                Object tag = child.getTag();
                if (tag instanceof Number && ((Number) tag).intValue() == position) {
                    aAdView = child;
                    break;
                }
            }
        } else if (relevant) {
            AdsExtraData.Companion.Settings settings = AdHelper.getAdsExtraDataSettings();
            settings.setViewType(aAdViewType);
            settings.setPosition(position);
            settings.setPageIdentifier(getContext().getClass().getSimpleName());
            settings.setKeywordsDefault(new ArrayList<String>());
            settings.getKeywordsDefault().add("page");
            if (aAdViewType == 2) {
                settings.getKeywordsDefault().add("search");
            } else {
                settings.getKeywordsDefault().add("program");
            }
            if (aData != null) {
                Genre genre = Session.getGenreById(aData.genre);
                if (genre != null) {
                    String genreSegment = genre.getNameClean();
                    if (genreSegment != null) {
                        genreSegment = genreSegment.toLowerCase();
                        genreSegment = genreSegment.contains("spielfilme") ? "filme" : genreSegment.replace(' ', '_');
                        settings.getKeywordsDefault().add("category");
                        settings.getKeywordsDefault().add(genreSegment);
                    }
                }
            }

            aAdView = AdsFactory.createView(getContext(), position, aAdViewType | 0x20000, null, new AdsExtraData(settings));
            if (aAdView != null) {
                FrameLayout frame = new FrameLayout(getContext());
                frame.addView(aAdView);
                frame.setBackgroundColor(ContextCompat.getColor(getContext(), dalvodex.tvdirekt.R.color.ad_bg_gray));
                frame.setTag(position);
                // The frame is tagged with its slot so later calls find it among the children; the
                // slot is recorded even when no ad was created.
                addView(frame, -1, generateDefaultLayoutParams());
                aAdView = frame;
            }
            aAdViews.add(position);
        }
        return aAdView;
    }

    private void updateAds () {
        // Ads leaving the viewport are paused and made invisible, ads entering it are made visible
        // and resumed; gone views stay untouched.
        final int size = getChildCount();
        int top = getScrollY();
        int bottom = top + getHeight();
        for (int i = 0; i < size; i++) {
            View child = getChildAt(i);
            switch (child.getVisibility()) {
                case View.VISIBLE:
                    if (child.getTop() >= bottom || child.getBottom() < top) {
                        AdsFactory.onPauseAd(child);
                        child.setVisibility(View.INVISIBLE);
                    }
                    break;
                case View.INVISIBLE:
                    if (child.getBottom() >= top && child.getTop() < bottom) {
                        child.setVisibility(View.VISIBLE);
                        AdsFactory.onResumeAd(child);
                    }
                    break;
            }
        }
    }

    private void refreshAds () {
        final int size = getChildCount();
        for (int i = 0; i < size; i++) {
            AdsFactory.onRefreshAd(getChildAt(i));
        }
        aSlideCounter = 0;
    }

    @Override
    public void clearAds () {
        int shiftDistance = 0;
        final int size = getChildCount();
        int scrollY = getScrollY();
        for (int i = 0; i < size; i++) {
            View child = getChildAt(i);
            AdsFactory.onDestroyAd(child);
            if (child.getTop() <= scrollY) {
                shiftDistance += child.getHeight();
            }
        }
        removeAllViews();
        aAdViews.clear();
        if (shiftDistance > 0) {
            buddyScrollTo(0, Math.max(0, scrollY - shiftDistance));
        }

        AdsFactory.clearSharedContext(getContext(), aAdViewType);
    }

    @Override
    protected void onAttachedToWindow() {
        // Lays out before attaching, since bands may be stale after the view was detached.
        relayout();
        invalidate();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        clearAds();
        aDragging = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void clearImages() {
        super.clearImages();
        for (BroadcastElement[] row :  aBroadcastChannels) {
            if (row != null) {
                for (BroadcastElement element : row) {
                    if (element.image != null) {
                        element.image.setCallback(null);
                        element.image = null;
                    }
                    element.imageFailed = false;
                }
            }
        }
        clearDragStash();
    }

    private void clearDragStash() {
        // Detaches images of the stash tiles before the stash is emptied.
        for (int i = 0, count = aDragStash.size(); i < count; i++) {
            BroadcastElement element = aDragStash.valueAt(i);
            if (element.image != null) {
                element.image.setCallback(null);
                element.image = null;
            }
            element.imageFailed = false;
        }
        aDragStash.clear();
    }


    public void setAddDayHeader(boolean addDayHeader) {
        // Takes effect at the next data update, when the day headers are recomputed.
        aAddDayHeader = addDayHeader;
    }

    /**
     * Image span for the HD and rating icons: getDrawable shifts the icon 1 dp to the right, and
     * getSize passes no font metrics, so the icon cannot change the line height.
     */
    private class IconSpan extends ImageSpan {

        public IconSpan(Context context, int resourceId) {
            this(context, resourceId, ALIGN_BASELINE);
        }

        public IconSpan(Context context, int resourceId, int verticalAlignment) {
            super(context, resourceId, verticalAlignment);
        }

        @Override
        public Drawable getDrawable() {
            Drawable ret = super.getDrawable();
            if (ret != null) {
                ret.getBounds().offset(aTimeProgressBorder, 0);
            }
            return ret;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return super.getSize(paint, text, start, end, null);
        }
    }
}
