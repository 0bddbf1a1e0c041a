/*
 * Base view for a scrollable broadcast grid: it holds a BroadcastDataNG model and keeps a table of
 * reusable BroadcastElement records whose rows run parallel to the model's rows, while subclasses
 * do hit testing, invalidation, element scrolling and drawable bounds. Touches from
 * ScrollBuddyLayout pass through lookupElement into BroadcastMarker objects, which drive the
 * pressed and focused highlights and a reflective click call on the hosting context. Scroll
 * requests made before the view has a size are stored and replayed in onSizeChanged. Cover images
 * are loaded with Picasso into element drawables and cached by URL, and ad views are kept as
 * tagged children that are paused, resumed and destroyed as they scroll or the view detaches.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Looper;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.evlator.ads.AdsExtraData;
import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.tvdirekt.util.GenreImageHelper;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.AdHelper;
import de.evlator.util.Helper;
import de.evlator.engine.util.IntSet;
import de.evlator.engine.util.Log;

import dalvodex.tvdirekt.R;

import java.util.Objects;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

/**
 * Basic and common behaviour for the broadcast views.
 */
public abstract class AbstractBroadcastView extends ScrollBuddyLayout implements IBroadcastDataNGListener {

    /**
     * Bit in BroadcastElement.flags that marks element.drawable as a generic genre placeholder, so
     * updateBroadcastDrawable later knows to replace it with the real image.
     */
    protected static final int FLAG_TEMPORARY_DRAWABLE = 1;

    /**
     * Fixed at construction from AbstractApplication.isTabletApp; it selects the tablet paints,
     * fact icons and tile drawables, and drawFacts draws nothing when it is false.
     */
    protected final boolean TABLET;

    /** Column width. */
    protected int aColumnWidth;
    /** Row height. */
    protected int aRowHeight;
    /** Spacing between cels */
    protected int aSpacingHorizontal;
    /**
     * Vertical counterpart of aSpacingHorizontal; both come from the XML attributes and default to
     * 0 when no attribute set is passed.
     */
    protected int aSpacingVertical;

    /** Horizontal shift of the tile background in pixel. */
    protected int aShifting;

    /**
     * The four shift values are read from the shiftLeft/Top/Right/Bottom attributes and stay 0
     * without an attribute set; aShiftLeft is added to the horizontal scroll range in
     * getScrollMaxX.
     */
    protected int aShiftLeft;
    protected int aShiftTop;
    protected int aShiftRight;
    protected int aShiftBottom;

    /** Lower edge of the laid out rows, in content pixels; 0 while nothing is laid out. */
    protected int aBottom;

    protected Rect aRect = new Rect();
    /** Text padding. */
    protected Rect aTextPad;
    /** Tile padding. Tile must be the tile main drawable. */
    protected Rect aTilePad;
    /** Tile background drawable. */
    protected Drawable aTileMain;
    /** Tile overlay drawable. */
    protected Drawable aTileOverlay;

    /** Paint for the title text. */
    protected TextPaint mTextPaint;
    /** Paint for the extra text. */
    protected TextPaint mPaintExtra;
    /** Paints for the overlays. */
    protected Paint mPaintOverlay;
    /**
     * Second overlay paint, set to the red theme colour in the constructor.
     */
    protected Paint mPaintOverlayEnd;
    /** Paint for the time. */
    protected TextPaint mPaintTime;

    /**
     * The three spans are only created on tablets: the time span recolours text, while the extra
     * and title spans copy a whole TextPaint into the text they cover.
     */
    protected CharacterStyle mSpanTime;
    protected CharacterStyle mSpanExtra;
    protected CharacterStyle mSpanTitle;

    /** Facts. */
    protected Drawable aFactsRating;
    /**
     * Fact icons, created on tablets only with bounds set to their intrinsic size, so drawFacts
     * can draw them after a plain canvas translate.
     */
    protected Drawable aFactsStereo;
    protected Drawable aFactsDolby;
    protected Drawable aFactsSubtitle;
    protected Drawable aFactsLive;
    protected Drawable aFacts169;
    protected Drawable aFactsBlackAndWhite;
    protected Drawable aFactsDualChannel;
    protected Drawable aFactsAudioComment;
    protected Drawable aFactsHD;
    /**
     * Indexed by rating level 1 to 3; slot 0 is never filled.
     */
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
    /** Facts padding in pixel. */
    protected int aFactsPadding;

    /** Data to render. */
    protected BroadcastDataNG aData;
    /**
     * Pending scroll targets for a view with no size yet; -1 means nothing is pending, and
     * onSizeChanged applies and clears them.
     */
    private int aLocalScrollToY = -1;
    private int aLocalScrollToX = -1;
    private int aLocalScrollToTime = -1;
    /** Reusable elements per channel. */
    protected BroadcastElement[][] aBroadcastChannels;
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    protected int[] aBroadcastBottomPos;
    protected boolean aRelayoutIsRunning;
    protected boolean aKeepState;
    /**
     * The press callback still waiting to run, kept so a new press or clearPressed can cancel it
     * before it marks an element.
     */
    private DelayedPressedCallback aDelayedPressedCallback;

    /** Drawables for facts. */
    Drawable[] aDrawables = new Drawable[10];
    /** Cached hours of the day. */
    private int aHoursOfDay = -1;

    /**
     * Ad positions already requested through getAdView, including those whose creation returned no
     * view.
     */
    protected IntSet aAdViews;
    protected int aAdViewType;

    /** Genre filter mask. */
    protected int aGenreMask;

    protected static final BroadcastElement[] EMPTY_CHANNEL = new BroadcastElement[0];
    /**
     * Identity sentinel for "no element table"; discard sets it and recover rebuilds from it.
     */
    protected static final BroadcastElement[][] EMPTY_CHANNELS = new BroadcastElement[0][];
    
    /**
     * Points to one broadcast as a row index, an index relative to that row's position, and the
     * broadcast id; an id of -1 or a negative index means empty, and every marker is bound to the
     * view that created it.
     */
    static public class BroadcastMarker {
        public final AbstractBroadcastView source;
        // channel and broadcast index, can change
        int channel = -1;
        int broadcast = -1;
        // broadcast id
        long broadcastId = -1;

        BroadcastMarker(AbstractBroadcastView source) {
            this.source = source;
        }

        void clear() {
            broadcastId = -1;
            channel = -1;
            broadcast = -1;
        }

        /**
         * Copies only when both markers belong to the same view, so a marker from another grid
         * leaves this one unchanged.
         */
        void set(BroadcastMarker other) {
            if (other.source == this.source) {
                channel = other.channel;
                broadcast = other.broadcast;
                broadcastId = other.broadcastId;
            }
        }

        /**
         * True only when the marker belongs to the given view, is filled, and both indices lie
         * inside the element table; a row that is null or too short fails the test.
         */
        boolean fits(AbstractBroadcastView source, BroadcastElement[][] list) {
            return (
                source == this.source &&
                    list != null &&
                    channel >= 0 &&
                    broadcast >= 0 &&
                    broadcastId != -1 &&
                    (list.length > channel && list[channel] != null && list[channel].length > broadcast)
            );
        }

        /**
         * A plain field copy taken before posting a delayed callback, so later reuse of
         * aTempMarker cannot change the stored marker.
         */
        @NonNull
        @Override
        protected BroadcastMarker clone() {
            final BroadcastMarker copy = new BroadcastMarker(source);

            copy.channel = this.channel;
            copy.broadcast = this.broadcast;
            copy.broadcastId = this.broadcastId;

            return copy;
        }

        boolean isEmpty() {
            return channel < 0
                || broadcast < 0
                || broadcastId == -1
                ;
        }
    }

    /**
     * Reusable element for rendering a broadcast.
     */
    @SuppressWarnings("unused")
    protected class BroadcastElement {
        int channelId;
        BroadcastNG current;
        BroadcastNG before;
        BroadcastNG after;
        Layout layout;
        int layoutX;
        int layoutY;
        int top;
        int bottom;
        int in;
        int out;
        int flags;
        Drawable drawable;
    }

    /**
     * Empty zero-width layout built from the title paint.
     */
    protected final BoringLayout aDummyLayout;
    
    public AbstractBroadcastView(Context context) {
        this(context, null);
    }

    public AbstractBroadcastView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    /**
     * The defaults (100dp columns, 178dp rows, 1dp shift) are replaced by the XML attributes when
     * an attribute set is given; spacing and shifts stay 0 without one.
     */
    public AbstractBroadcastView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.TABLET = AbstractApplication.isTabletApp(context);

        setWillNotDraw(false);

        aAdViews = new IntSet(0, 4);
        aBroadcastChannels = EMPTY_CHANNELS;

        aColumnWidth = MetricUtil.dpToPx(100, context);
        aRowHeight = MetricUtil.dpToPx(178, context);

        mPaintOverlay = new Paint();
        mPaintOverlay.setColor(ContextCompat.getColor(context, R.color.darkblue_semi_transparent));

        mPaintOverlayEnd = new Paint();
        mPaintOverlayEnd.setColor(ContextCompat.getColor(context, de.gong.base.R.color.red));

        aShifting = MetricUtil.dpToPx(1, context);

        if (attrs != null) {
            final AttributeSetHelper helper = new AttributeSetHelper();
            helper.add(android.R.attr.columnWidth);
            helper.add(android.R.attr.rowHeight);
            helper.add(android.R.attr.horizontalSpacing);
            helper.add(android.R.attr.verticalSpacing);
            helper.add(de.gong.base.R.attr.shiftLeft);
            helper.add(de.gong.base.R.attr.shiftTop);
            helper.add(de.gong.base.R.attr.shiftRight);
            helper.add(de.gong.base.R.attr.shiftBottom);

            // The helper returns the index each attribute was added under, so the order of the add
            // calls only has to match the indexOf lookups below.
            TypedArray a = helper.obtainStyledAttributes(context, attrs);

            aColumnWidth = a.getDimensionPixelSize(helper.indexOf(android.R.attr.columnWidth), aColumnWidth);
            aRowHeight = a.getDimensionPixelSize(helper.indexOf(android.R.attr.rowHeight), aRowHeight);
            aSpacingHorizontal = a.getDimensionPixelSize(helper.indexOf(android.R.attr.horizontalSpacing), 0);
            aSpacingVertical = a.getDimensionPixelSize(helper.indexOf(android.R.attr.verticalSpacing), 0);
            aShiftLeft = a.getDimensionPixelSize(helper.indexOf(de.gong.base.R.attr.shiftLeft), 0);
            aShiftTop = a.getDimensionPixelSize(helper.indexOf(de.gong.base.R.attr.shiftTop), 0);
            aShiftRight = a.getDimensionPixelSize(helper.indexOf(de.gong.base.R.attr.shiftRight), 0);
            aShiftBottom = a.getDimensionPixelSize(helper.indexOf(de.gong.base.R.attr.shiftBottom), 0);

            // The TypedArray must be recycled after the reads so the framework can reuse it.
            a.recycle();
        }

        // Has to run before the padding is read, because aTileMain is only assigned inside
        // createDrawables.
        createDrawables();

        aTextPad = new Rect();
        aTilePad = new Rect();

        if (aTileMain != null) {
            // The text padding starts as the tile padding; on tablets it is then widened by 10dp
            // on each side.
            aTileMain.getPadding(aTextPad);
            aTileMain.getPadding(aTilePad);
        }

        final Resources res = getResources();
        final String fontFam = res.getString(de.gong.base.R.string.themeFont);

        if (TABLET) {
            final Typeface font = TypefaceCache.getAssetTypeface(context, "OpenSans-SemiBold");

            mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            mTextPaint.setTypeface(font);
            mTextPaint.setTextSize(MetricUtil.ptToPx(7.2f, context));
            mTextPaint.setColor(ContextCompat.getColor(context, R.color.black_85_percent));

            // Larger padding for tablets...
            final int pad = MetricUtil.dpToPx(10, context);
            aTextPad.left += pad;
            aTextPad.top += pad;
            aTextPad.right += pad;
            aTextPad.bottom += pad;

            mPaintExtra = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            mPaintExtra.setTypeface(font);
            mPaintExtra.setTextSize(MetricUtil.dpToPx(12f, context));
            mPaintExtra.setColor(0xff1a2f44);

            // Copies the extra paint, so the time text keeps its typeface and size but is drawn as
            // a 1dp red stroke.
            mPaintTime = new TextPaint(mPaintExtra);
            mPaintTime.setStyle(Paint.Style.STROKE);
            mPaintTime.setStrokeWidth(MetricUtil.dpToPx(1, context));
            mPaintTime.setColor(ContextCompat.getColor(context, de.gong.base.R.color.red));


            mSpanTime = new ColorSpan(ContextCompat.getColor(context, de.gong.base.R.color.darkblue));
            mSpanExtra = new TypefaceSpan(mPaintExtra);
            mSpanTitle = new TypefaceSpan(mTextPaint);

            aFactsRating = ContextCompat.getDrawable(context, R.drawable.ic_broadcast_detail_rating);
            // Level 1 is only a starting value; drawFacts sets the level from each broadcast's
            // rating bits before drawing.
            aFactsRating.setLevel(1);
            aFactsRating.setBounds(0, 0, aFactsRating.getIntrinsicWidth(), aFactsRating.getIntrinsicHeight());
            aFactsStereo = ContextCompat.getDrawable(context, R.drawable.ic_broadcast_detail_stereo);
            aFactsStereo.setBounds(0, 0, aFactsStereo.getIntrinsicWidth(), aFactsStereo.getIntrinsicHeight());
            aFactsDolby = ContextCompat.getDrawable(context, R.drawable.ic_broadcast_detail_dolby);
            aFactsDolby.setBounds(0, 0, aFactsDolby.getIntrinsicWidth(), aFactsDolby.getIntrinsicHeight());
            aFactsSubtitle = ContextCompat.getDrawable(context, R.drawable.ic_broadcast_detail_subtitle);
            aFactsSubtitle.setBounds(0, 0, aFactsSubtitle.getIntrinsicWidth(), aFactsSubtitle.getIntrinsicHeight());
            aFactsLive = ContextCompat.getDrawable(context, R.drawable.ic_broadcast_detail_live);
            aFactsLive.setBounds(0, 0, aFactsLive.getIntrinsicWidth(), aFactsLive.getIntrinsicHeight());
            aFacts169 = ContextCompat.getDrawable(context, R.drawable.ic_broadcast_detail_16_9);
            aFacts169.setBounds(0, 0, aFacts169.getIntrinsicWidth(), aFacts169.getIntrinsicHeight());
            aFactsBlackAndWhite = ContextCompat.getDrawable(context, R.drawable.ic_broadcast_detail_black_and_white);
            aFactsBlackAndWhite.setBounds(0, 0, aFactsBlackAndWhite.getIntrinsicWidth(), aFactsBlackAndWhite.getIntrinsicHeight());
            aFactsDualChannel = ContextCompat.getDrawable(context, R.drawable.ic_broadcast_detail_dual_channel);
            aFactsDualChannel.setBounds(0, 0, aFactsDualChannel.getIntrinsicWidth(), aFactsDualChannel.getIntrinsicHeight());
            aFactsAudioComment = ContextCompat.getDrawable(context, R.drawable.ic_broadcast_detail_audio_comment);
            aFactsAudioComment.setBounds(0, 0, aFactsAudioComment.getIntrinsicWidth(), aFactsAudioComment.getIntrinsicHeight());
            aFactsHD = ContextCompat.getDrawable(context, R.drawable.ic_broadcast_detail_hd);
            aFactsHD.setBounds(0, 0, aFactsHD.getIntrinsicWidth(), aFactsHD.getIntrinsicHeight());

            aFactsRatingSpan = new ImageSpan[4];
            aFactsRatingSpan[1] = new ImageSpan(context, R.drawable.ic_broadcast_detail_rating_1);
            aFactsRatingSpan[2] = new ImageSpan(context, R.drawable.ic_broadcast_detail_rating_2);
            aFactsRatingSpan[3] = new ImageSpan(context, R.drawable.ic_broadcast_detail_rating_3);
            aFactsStereoSpan = new ImageSpan(context, R.drawable.ic_broadcast_detail_stereo);
            aFactsDolbySpan = new ImageSpan(context, R.drawable.ic_broadcast_detail_dolby);
            aFactsSubtitleSpan = new ImageSpan(context, R.drawable.ic_broadcast_detail_subtitle);
            aFactsLiveSpan = new ImageSpan(context, R.drawable.ic_broadcast_detail_live);
            aFacts169Span = new ImageSpan(context, R.drawable.ic_broadcast_detail_16_9);
            aFactsBlackAndWhiteSpan = new ImageSpan(context, R.drawable.ic_broadcast_detail_black_and_white);
            aFactsDualChannelSpan = new ImageSpan(context, R.drawable.ic_broadcast_detail_dual_channel);
            aFactsAudioCommentSpan = new ImageSpan(context, R.drawable.ic_broadcast_detail_audio_comment);
            aFactsHDSpan = new ImageSpan(context, R.drawable.ic_broadcast_detail_hd);

            // 4dp turned into pixels by the display density and rounded, for example 4 × 2.0 =
            // 8px.
            aFactsPadding = Math.round(4f * getResources().getDisplayMetrics().density);

            // center tile background image!
            aShifting = -aTilePad.left / 2;

            aEmptyImage = context.getResources().getDrawable(de.gong.base.R.drawable.broadcast_details_empty_cover);
        } else {
            mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

            // An empty or missing theme font falls back to the platform's normal default typeface.
            if (fontFam != null && fontFam.length() > 0) {
                final Typeface typeface = TypefaceCache.getAssetTypeface(context, fontFam, Typeface.NORMAL);

                mTextPaint.setTypeface(typeface);
            } else {
                mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            mTextPaint.setTextSize(MetricUtil.dpToPx(10f, context));
        }

        aDummyLayout = BoringLayout.make("", mTextPaint, 0, Layout.Alignment.ALIGN_NORMAL, 1, 0, new BoringLayout.Metrics(), false);
    }

    /**
     * Default answer for every subclass; a subclass overrides it when it has no such elements.
     */
    public boolean hasSurfaceLoadingElements() {
        return true;
    }

    public void pause() {
        // do nothing
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setViewBackground_JellyBean(final View view, final Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * Builds the tablet tile drawables and returns whether it did; on phones aTileMain stays null
     * and the tile padding in the constructor stays zero.
     */
    protected boolean createDrawables() {
        if (TABLET) {
            final StateListDrawable eTileBackground = new StateListDrawable();
            final StateListDrawable eTileMain = new StateListDrawable();
            final StateListDrawable eTileOverlay = new StateListDrawable();

            final Drawable drawableEmpty = ResourcesCompat.getDrawable(getResources(), R.drawable.overview_tile_empty, null);
            final Drawable drawablePressed = ResourcesCompat.getDrawable(getResources(), R.drawable.overview_tile_pressed, null);
            final Drawable drawableSelected = ResourcesCompat.getDrawable(getResources(), R.drawable.overview_tile_selected, null);
            final Drawable drawableFocused = ResourcesCompat.getDrawable(getResources(), R.drawable.overview_tile_focused, null);

            // The background layer only has focused states, so it is blank unless the view is
            // focused.
            eTileBackground.addState(FOCUSED_SELECTED_STATE_SET, drawableFocused);
            eTileBackground.addState(FOCUSED_STATE_SET, drawableFocused);

            eTileMain.addState(PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET, drawablePressed);
            eTileMain.addState(PRESSED_SELECTED_STATE_SET, drawablePressed);
            eTileMain.addState(PRESSED_ENABLED_STATE_SET, drawablePressed);
            eTileMain.addState(SELECTED_STATE_SET, drawableSelected);
            // StateListDrawable takes the first matching entry, so the pressed sets come before
            // the selected set and EMPTY_STATE_SET, which matches any state, comes last as the
            // default.
            eTileMain.addState(EMPTY_STATE_SET, drawableEmpty);

            // The second setState wins, so the main tile starts in its empty look.
            eTileMain.setState(SELECTED_STATE_SET);
            eTileMain.setState(EMPTY_STATE_SET);

            aTileMain = eTileMain;
            // The overlay stacks the stateless list under the focus background, so only the focus
            // look appears.
            aTileOverlay = new LayerDrawable(new Drawable[] { eTileOverlay, eTileBackground });

            return true;
        } else {
            return false;
        }
    }

    @Override
    @ViewDebug.ExportedProperty(category = "drawing")
    public boolean isOpaque() {
        return true;
    }

    protected int getChannelCount() {
        return aData != null ? aData.rows.length : 0;
    }

    /**
     * The marker's broadcast index is relative to the row's start position; for example, row
     * position 12 and marker index 3 read broadcasts[15]. Throws if no data is set.
     */
    protected BroadcastNG getBroadcast(BroadcastMarker marker) {
        return aData.rows[marker.channel].broadcasts[marker.broadcast + aData.rowPositions[marker.channel]];
    }

    @Override
    protected boolean onClickAt(final PointF point) {
        // Fills the shared aTempMarker, which is also the marker passed to the click handler.
        if (lookupElement(point, aTempMarker)) {
            final BroadcastNG broadcast = getBroadcast(aTempMarker);

            Method m;

            // The cached Method is shared between calls, so its lookup and reset run under the
            // view's lock.
            synchronized (this) {
                m = aMethod;
                // The cache is dropped whenever the method's declaring class differs from the
                // context's class, so the lookup runs again after a context change, and also on
                // each click when the method is only inherited.
                if (m != null && m.getDeclaringClass() != getContext().getClass()) {
                    m = aMethod = null;
                }

                if (m == null) {
                    try {
                        // getMethod finds only public methods named
                        // onBroadcastClicked(BroadcastNG, BroadcastMarker) on the context class or
                        // its superclasses; when there is none, the error is logged and the click
                        // is not handled.
                        m = aMethod = getContext().getClass().getMethod("onBroadcastClicked", new Class[] { BroadcastNG.class, BroadcastMarker.class });
                    } catch (SecurityException e) {
                        Log.e(this, e);
                    } catch (NoSuchMethodException e) {
                        Log.e(this, e);
                    }
                }
            }

            if (m != null) {
                try {
                    // Any failure of the call, including an exception thrown inside the handler,
                    // is logged and reported as an unhandled click.
                    m.invoke(getContext(), broadcast, aTempMarker);
                } catch (IllegalArgumentException e) {
                    Log.e(this, e);
                    return false;
                } catch (IllegalAccessException e) {
                    Log.e(this, e);
                    return false;
                } catch (InvocationTargetException e) {
                    Log.e(this, e);
                    return false;
                }

                return true;
            }
        }

        return false;
    }
    private Method aMethod;

    @Override
    protected int getScrollMaxX() {
        // Full day width minus the visible width plus the left shift; for example, 24 hours ×
        // 100px − 800px + 0 gives 1600px.
        return getHoursOfDay() * aColumnWidth - getWidth() + aShiftLeft;
    }

    @Override
    protected int getScrollMaxY() {
        // Negative when all rows fit on screen, for example 3 rows × 178px − 800px = −266px.
        return getChannelCount() * aRowHeight - getHeight();
    }

    /**
     * Applies a scroll requested before the view had a size; a pending time target wins, any
     * pending coordinates are then kept, and each target is cleared once it has been used.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // 1st priority: time
        if (aLocalScrollToTime != -1) {
            scrollToTime(aLocalScrollToTime, false);
            aLocalScrollToTime = -1;
            return;
        }

        // 2nd priority: coordinates
        if (aLocalScrollToY != -1 || aLocalScrollToX != -1) {
            scrollToCoords(aLocalScrollToX, aLocalScrollToY);
            aLocalScrollToY = -1;
            aLocalScrollToX = -1;
            return;
        }
    }

    public void scrollToTime(int time, boolean smoothScroll) {
        stopScroll();

        // A zero width or height means the view has not been laid out yet, so the request is
        // stored for onSizeChanged.
        if (getWidth() != 0 && getHeight() != 0) {
            doScrollToTime(time, smoothScroll);
        } else {
            aLocalScrollToTime = time;
        }
    }

    public void scrollToCoords(int x, int y) {
        stopScroll();

        if (getWidth() != 0 && getHeight() != 0) {
            doScrollToCoords(x, y);
        } else {
            // Clamping at 0 keeps the stored values off the -1 "nothing pending" sentinel, so a
            // request for (-5, -1) is stored as (0, 0) and still replayed.
            aLocalScrollToY = Math.max(y, 0);
            aLocalScrollToX = Math.max(x, 0);
        }
    }

    protected abstract void doScrollToTime(int time, boolean smoothScroll);
    protected abstract void doScrollToCoords(int x, int y);

    final private ClearPressedCallback aClearPressedCallback = new ClearPressedCallback();
    private class ClearPressedCallback implements Runnable {
        @Override
        public void run() {
            // Invalidates before clearing, because invalidate needs the marker's indices to find
            // the area to redraw.
            invalidate(aPressed);
            aPressed.clear();
        }
    }

    /**
     * Cancels any pending press mark and pending clear, then marks the touched element after 30ms,
     * so a touch that turns into a scroll can be cancelled before the highlight appears.
     */
    @Override
    protected void onPressedAt(final PointF point) {
        if (aDelayedPressedCallback != null) {
            removeCallbacks(aDelayedPressedCallback);
            aDelayedPressedCallback = null;
        }

        removeCallbacks(aClearPressedCallback);

        if (lookupElement(point, aTempMarker)) {
            postDelayed(aDelayedPressedCallback = new DelayedPressedCallback(aTempMarker), 30);
        }
    }

    /**
     * Sets the pressed marker after a short delay. Every instance holds its own copy of the marker used for
     * validation.
     */
    private class DelayedPressedCallback implements Runnable {
        private BroadcastMarker aMarker;

        @SuppressWarnings("AssignmentToCollectionOrArrayFieldFromParameter")
        public DelayedPressedCallback(BroadcastMarker marker) {
            aMarker = marker.clone();
        }

        @Override
        public void run() {
            // Cleared first, so clearPressed no longer sees a callback that has already run.
            aDelayedPressedCallback = null;

            // The table may have been discarded or replaced since the press, so the copied marker
            // is checked against the current table before use.
            if (aMarker.fits(aMarker.source, aBroadcastChannels)) {
                // set pressing
                aPressed.set(aMarker);
                // to reflect change
                invalidate(aMarker);
            }
        }
    }

    /**
     * Keeps the highlight for the system's pressed-state duration, so a quick tap still shows it;
     * a new press cancels this pending clear.
     */
    @Override
    protected void clearPressed() {
        if (aDelayedPressedCallback != null) {
            removeCallbacks(aDelayedPressedCallback);
            aDelayedPressedCallback = null;
        }

        if (aPressed != null) {
            // clear after the system's pressed state duration
            removeCallbacks(aClearPressedCallback);
            postDelayed(aClearPressedCallback, ViewConfiguration.getPressedStateDuration());
        }
    }

    /**
     * Subclasses fill the marker for the element under the point and return whether one was hit.
     */
    protected abstract boolean lookupElement(PointF point, BroadcastMarker marker);

    /**
     * Reuses aTempMarker, so a marker filled earlier in the same step is overwritten.
     */
    protected BroadcastElement lookupElement(PointF point) {
        if (lookupElement(point, aTempMarker)) {
            return aBroadcastChannels[aTempMarker.channel][aTempMarker.broadcast];
        }

        return null;
    }

    protected final BroadcastMarker aFocused = new BroadcastMarker(this);
    protected final BroadcastMarker aPressed = new BroadcastMarker(this);

    /** Temporary marker for intermediate calculations. */
    protected final BroadcastMarker aTempMarker = new BroadcastMarker(this);

    /**
     * Only redraws when a focus existed, then empties the marker.
     */
    public void clearFocused() {
        if (!aFocused.isEmpty()) {
            invalidate(aFocused);
            aFocused.clear();
        }
    }

    /**
     * Markers from another view or with indices outside the current table are ignored; otherwise
     * the old focus is redrawn without its highlight and the new one with it.
     */
    public void setFocused(BroadcastMarker broadcastMarker) {
        if (broadcastMarker.fits(this, aBroadcastChannels)) {
            if (!aFocused.isEmpty()) {
                invalidate(aFocused);
            }

            aFocused.set(broadcastMarker);
            invalidate(aFocused);
        }
    }

    /**
     * Performs an invalidation of the given marker's broadcast element.
     *
     * @param marker the affected marker
     */
    protected abstract void invalidate(BroadcastMarker marker);

    /**
     * Tries to find the given broadcast by id within the actual {@link de.evlator.gong.model.broadcast.BroadcastDataNG}
     * content and sets the {@link BroadcastMarker} to it if found. A valid data model must be set in order to search
     * the id.
     *
     * @param broadcastId broadcast to look for
     * @param broadcastMarker empty or filled broadcast marker
     *
     * @return {@code true} when broadcast was found and marker set, otherwise {@code false}
     */
    protected boolean lookupElement(long broadcastId, BroadcastMarker broadcastMarker) {
        // Without data the search cannot run and returns false.
        if (aData != null) {
            for (int c = 0; c < aData.rows.length; ++c) {
                BroadcastChannelNG row = aData.rows[c];

                // Scans from the row's start position to the row's end; a row whose position is -1
                // gets -1 as both start and bound and is skipped. Example: position 3 with the id
                // found at index 5 stores broadcast 2.
                for (int r = aData.rowPositions[c] < 0 ? -1 : row.broadcasts.length, i = aData.rowPositions[c]; i < r; ++i) {
                    if (row.broadcasts[i].id == broadcastId) {
                        broadcastMarker.channel = c;
                        broadcastMarker.broadcast = i - aData.rowPositions[c];
                        broadcastMarker.broadcastId = broadcastId;

                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void scrollToFocused() {
        scrollToElement(aFocused);
    }

    protected abstract void scrollToElement(BroadcastMarker element);

    public void scrollToBegin() {
        buddyScrollTo(0, 0);
    }

    protected int _duration_width(int min) {
        // Whole hours use the column width, and the remaining minutes are scaled and rounded; for
        // example, 90 minutes at 100px gives 100 + round(0.5 × 100) = 150px.
        return min / 60 * aColumnWidth + Math.round(min % 60 / (float) 60 * aColumnWidth);
    }

    protected int _duration_height(int min) {
        // The same rounding along the row height: 30 minutes at 178px gives 0 + round(0.5 × 178) =
        // 89px.
        return min / 60 * aRowHeight + Math.round(min % 60 / (float) 60 * aRowHeight);
    }

    /**
     * Returns the actual data table assignment to this view.
     *
     * @return data table or {@code null} if data is not avaialble
     */
    public BroadcastDataNG getData() {
        return aData;
    }

    /**
     * Sets or resets the data to be rendered by this view.
     *
     * @param data Broadcast data table or {@code null}.
     */
    public void setData(BroadcastDataNG data) {
        // Setting the same instance again changes nothing, not even the layout.
        if (aData != data) {
            if (aData != null) {
                // Unsubscribes from the old model first, so it stops sending updates to this view.
                aData.removeListener(this);

                if (data != null) {
                    // Keep the current elements if the new data is compatible with the actual data.
                    if (aBroadcastChannels == EMPTY_CHANNELS || aData.date != data.date || aData.type != data.type) {
                        // data not set or new data incompatible with actual data
                        if (data.rows.length > 0) {
                            aBroadcastChannels = new BroadcastElement[data.rows.length][];
                            aHoursOfDay = -1;
                        } else {
                            aBroadcastChannels = EMPTY_CHANNELS;
                            aHoursOfDay = -1;
                        }
                    } else {
                        // copy actual data
                        final BroadcastElement[][] newBroadcastChannels = new BroadcastElement[data.rows.length][];

                        // For type 5, rows are matched by their broadcastIds entries; for type 6
                        // nothing is carried over; for every other type rows are matched by
                        // channel id. Example: a channel that moves from old row 2 to new row 0
                        // takes its elements with it.
                        if (aData.type == 5) {
                            // match rows by broadcast id
                            for (int actual = 0; actual < aData.rows.length; actual++) {
                                final long broadcastId = aData.broadcastIds[actual];

                                for (int next = 0; next < data.rows.length; next++) {
                                    if (data.broadcastIds[next] == broadcastId) {
                                        newBroadcastChannels[next] = aBroadcastChannels[actual];
                                    }
                                }
                            }
                        } else if (aData.type != 6) {
                            // match rows by channel id
                            for (int actual = 0; actual < aData.rows.length; actual++) {
                                final int channelId = aData.rowChannelIds[actual];

                                for (int next = 0; next < data.rows.length; next++) {
                                    if (data.rowChannelIds[next] == channelId) {
                                        newBroadcastChannels[next] = aBroadcastChannels[actual];
                                    }
                                }
                            }
                        }

                        aBroadcastChannels = newBroadcastChannels;
                    }
                } else {
                    aBroadcastChannels = EMPTY_CHANNELS;
                    aHoursOfDay = -1;
                }
            } else {
                if (data != null) {
                    if (data.rows.length > 0) {
                        aBroadcastChannels = new BroadcastElement[data.rows.length][];
                        aHoursOfDay = -1;
                    } else {
                        aBroadcastChannels = EMPTY_CHANNELS;
                        aHoursOfDay = -1;
                    }
                }
            }

            aData = data;

            // Subscribes to the new model; if it already reports done > 0, the update callback
            // runs now, so the view does not wait for an event that may already have passed.
            if (aData != null) {
                aData.addListener(this);

                // Force initial render of data if not already synchronised.
                if (aData.done > 0) {
                    onBroadcastDataUpdate(aData);
                }
            }

            // Runs for every change, including setting null, so scroll ranges and rows are
            // recomputed.
            requestLayout();
        }
    }

    /**
     * Lazily caches the hour count of the shown day: from the data's date when data is set,
     * otherwise from the current time in whole seconds.
     */
    protected int getHoursOfDay() {
        if (aHoursOfDay == -1) {
            if (aData != null) {
                aHoursOfDay = BroadcastFactoryNG.getRemoteHoursOfDay(aData.date);
            } else {
                aHoursOfDay = BroadcastFactoryNG.getLocalHoursOfDay((int) ( (System.currentTimeMillis() / 1000) ));
            }
        }

        return aHoursOfDay;
    }

    @Override
    public void onBroadcastDataStart(BroadcastDataNG broadcastData) {
        // do nothing
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG broadcastData) {
        // do nothing
    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG broadcastData, String message, int code) {
        // do nothing
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG broadcastData) {
        // do nothing
    }

    /** Discards the elements when gone and recovers them when visible. */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.GONE) {
            discard();
        } else if (visibility == View.VISIBLE) {
            recover();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ads are destroyed while the children still exist, before the base class detaches them.
        clearAds();
        super.onDetachedFromWindow();
        discard();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recover();
    }

    /**
     * Drops the element table, which the subclasses fill; the data and its listener registration
     * stay.
     */
    void discard() {
        aBroadcastChannels = EMPTY_CHANNELS;
    }

    /**
     * Rebuilds an empty table only after a discard and only with data present, then sends an
     * update so the subclass fills the rows again.
     */
    void recover() {
        if (aData != null && aBroadcastChannels == EMPTY_CHANNELS) {
            aBroadcastChannels = new BroadcastElement[aData.rows.length][];
            onBroadcastDataUpdate(aData);
        }
    }

    public void stop() {
        clearAds();
    }

    public void resume() {
        invalidate();
    }

    public int getGenreMask() {
        return aGenreMask;
    }

    /**
     * Only a real change triggers a redraw, and the view applies the mask while drawing.
     */
    public void setGenreMask(int genreMask) {
        if (aGenreMask != genreMask) {
            aGenreMask = genreMask;
            invalidate();
        }
    }

    /**
     * Uses the stored row bottoms when they cover the channel, otherwise a uniform grid; for
     * example, channel 3 at 178px starts at 534px. Row 0 always starts at 0.
     */
    protected int getRowTop(int channel) {
        if (channel == 0) {
            return 0;
        } else {
            if (aBroadcastBottomPos != null && aBroadcastBottomPos.length - 1 >= channel) {
                return aBroadcastBottomPos[channel] - aRowHeight;
            } else {
                return channel * aRowHeight;
            }
        }
    }

    /**
     * Draws the fact icons in a fixed order, left to right, wrapping into lines inside w × h;
     * phones draw nothing, and non-positive sizes stop early.
     */
    protected void drawFacts(BroadcastNG broadcast, Canvas canvas, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }

        if (TABLET) {
            int n = 0;

            // The low three bits hold a rating level from 1 to 7, set as the icon's level before
            // it is added.
            if ((broadcast.flags & 7) > 0) {
                aFactsRating.setLevel(broadcast.flags & 7);
                aDrawables[n++] = aFactsRating;
            }

            if ((broadcast.flags & 8) != 0) {
                aDrawables[n++] = aFactsStereo;
            }

            // Addition binds tighter than &, so this tests the mask 0x30: either bit adds the
            // Dolby icon.
            if ((broadcast.flags & 0x10 + 0x20) != 0) {
                aDrawables[n++] = aFactsDolby;
            }

            if ((broadcast.flags & 0x40) != 0) {
                aDrawables[n++] = aFactsSubtitle;
            }

            if ((broadcast.flags & 0x1000) != 0) {
                aDrawables[n++] = aFactsHD;
            }

            if ((broadcast.flags & 0x80) != 0) {
                aDrawables[n++] = aFactsLive;
            }

            if ((broadcast.flags & 0x100) != 0) {
                aDrawables[n++] = aFacts169;
            }

            if ((broadcast.flags & 0x200) != 0) {
                aDrawables[n++] = aFactsBlackAndWhite;
            }

            if ((broadcast.flags & 0x400) != 0) {
                aDrawables[n++] = aFactsDualChannel;
            }

            if ((broadcast.flags & 0x2000) != 0) {
                aDrawables[n++] = aFactsAudioComment;
            }

            int tx = 0;
            int ty = aFactsPadding;

            // Nothing is drawn or saved when no fact bit is set; the first line starts one padding
            // below the top.
            if (n > 0) {
                canvas.save();
                canvas.translate(0, aFactsPadding);
                // Every line uses the first icon's height as its height.
                final int d = aDrawables[0].getIntrinsicHeight();

                // Example with w = 100, icons 30px wide and 4px padding: three icons end at tx =
                // 102, and the fourth wraps to ty = padding + 4 + d if that line still fits in h.
                for (int i = 0; i < n && ty + d < h; ++i) {
                    final Drawable f = aDrawables[i];
                    final int fw = f.getIntrinsicWidth();

                    if (tx + fw > w) {
                        ty += aFactsPadding + d;
                        if (ty + d > h) {
                            break;
                        }

                        tx = 0;
                        // Restore and save reset the horizontal translation, so the new line
                        // starts at the left edge and ty is applied as an absolute offset.
                        canvas.restore();
                        canvas.save();
                        canvas.translate(0, ty);
                    }

                    f.draw(canvas);

                    canvas.translate(aFactsPadding + fw, 0);
                    tx += fw + aFactsPadding;
                }

                canvas.restore();
            }
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // While the view scrolls nothing is scheduled; when it rests, a positive interval from
        // calculateNextRefresh causes a delayed redraw.
        if (!isScrolling()) {
            long refresh = calculateNextRefresh();

            if (refresh > 0) {
                postInvalidateDelayed(refresh);
            }
        }
    }

    /**
     * Returns the time interval when to update canvas elements.
     *
     * @return time interval in ms, or {@code -1} when not required.
     */
    protected long calculateNextRefresh() {
        return -1;
    }

    protected void clearImages() {
    }

    boolean isLoading() {
        return aData != null && aData.isLoading();
    }

    /**
     * Pauses the ad views that left the visible range and resumes those that came back into it.
     */
    protected void updateAds() {
        final int top = getScrollY();
        final int bottom = top + getHeight();
        for (int index = getChildCount() - 1; index >= 0; index--) {
            final View child = getChildAt(index);
            // Compares child edges with the visible band in content coordinates, so a child whose
            // bottom touches the top edge still counts as visible.
            final boolean visible = child.getTop() < bottom && child.getBottom() >= top;
            // Only switches between VISIBLE and INVISIBLE, so a GONE child is never resumed here
            // and each ad is paused or resumed once per change.
            if (child.getVisibility() == View.VISIBLE && !visible) {
                AdsFactory.onPauseAd(child);
                child.setVisibility(View.INVISIBLE);
            } else if (child.getVisibility() == View.INVISIBLE && visible) {
                child.setVisibility(View.VISIBLE);
                AdsFactory.onResumeAd(child);
            }
        }
    }

    /**
     * Destroys every ad child, forgets the requested positions, and scrolls up by the total height
     * of ads that started at or above the scroll position, so the same content stays on screen.
     * Example: scrollY 1000 with two 250px ads above gives 500.
     */
    public void clearAds() {
        final int stop = getChildCount();
        final int top = getScrollY();
        int remove = 0;

        for (int i = 0; i < stop; i++) {
            final View v = getChildAt(i);

            AdsFactory.onDestroyAd(v);

            if (v.getTop() <= top) {
                remove += v.getHeight();
            }
        }

        aAdViews.clear();
        removeAllViewsInLayout();

        if (remove > 0) {
            // scroll up by the height of the removed views above
            buddyScrollTo(0, Math.max(0, top - remove));
        }
    }

    /**
     * Returns ad view by given column position or {@code null} if unavailable or not yet created.
     *
     * @param position requested element
     * @param create {@code true} with create advertising section if not yet rendered, {@code false} otherwise.
     *
     * @return element or {@code null} depending on provided data models.
     */
    protected View getAdView(int position, boolean create) {
        // A position that was requested before is never created again; if its creation returned
        // null, no child has that tag and null is returned.
        if (aAdViews.has(position)) {
            // Find the child by its numeric tag.
            final int stop = getChildCount();

            for (int i = 0; i < stop; ++i) {
                final Object tag = getChildAt(i).getTag();
                if (tag instanceof Number && ((Number) tag).intValue() == position) {
                    return getChildAt(i);
                }
            }

            return null;
        }

        if (create) {
            AdsExtraData.Companion.Settings adSettings = AdHelper.getAdsExtraDataSettings();
            adSettings.setViewType(aAdViewType);
            adSettings.setPosition(position);
            adSettings.setPageIdentifier(getContext().getClass().getSimpleName());

            // The view type passed to the factory has an extra bit set on top of aAdViewType.
            View v = AdsFactory.createView(getContext(), position, aAdViewType | 0x20000, null,
                    new AdsExtraData(adSettings));

            if (v != null) {
                v = adjustAdLayout(v);
                // The Integer tag is the only link between a child and its position, and the
                // lookup above reads it back.
                v.setTag(Integer.valueOf(position));

                addView(v, -1);
                // a frame added during a layout pass is measured and placed by the next one
                if (isInLayout()) post(this::requestLayout);
            }

            // Recorded even when no view was created, so creation is not retried for this
            // position.
            aAdViews.add(position);

            return v;
        }

        return null;
    }

    /**
     * Gives the ad a gray background and returns the same view.
     */
    protected View adjustAdLayout(View ad) {
        final View v = ad;
        AbstractApplication.recordFirebaseException(new IllegalStateException("Try cast from " + v.getClass().getName()));

        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ad_bg_gray));

        return v;
    }

    protected Drawable createDrawableFromBitmap(final Bitmap bitmap) {
        return new BitmapDrawable(getResources(), bitmap);
    }

    protected Drawable aEmptyImage;

    /**
     * Changes only the text colour, leaving size and typeface from the layout's paint.
     */
    static class ColorSpan extends CharacterStyle {
        private int aColor;

        public ColorSpan(int color) {
            aColor = color;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(aColor);
        }
    }

    /**
     * Drawables of loaded images, keyed by image URL and shared by every element that uses the
     * same URL.
     */
    final private LinkedHashMap<String, Drawable> drawableCache = new LinkedHashMap<>();
    /**
     * Pending downloads keyed by broadcast id; the map keeps a strong reference to each target,
     * since Picasso holds targets only weakly.
     */
    final private LongSparseArray<ImageTarget> imageTargetList2 = new LongSparseArray<>();

    /**
     * Picasso callback that fills one element's drawable when its image arrives and removes itself
     * from the pending map when it finishes or fails.
     */
    private class ImageTarget implements Target {
        private final String url;
        private boolean loadingTriggered = false;
        private boolean loadingFailed = false;
        private final BroadcastElement element;

        ImageTarget(String url, BroadcastElement element) {
            this.url = url;
            this.element = element;
        }

        /**
         * Starts the download at most once and only for a URL that is not empty; otherwise the
         * target is marked as done and removed from the pending map.
         */
        void trigger() {
            if (!loadingTriggered && !loadingFailed && !TextUtils.isEmpty(this.url)) {
                Picasso.get().
                    load(url).
                    noFade().
                    into(this);

                loadingTriggered = true;
            } else {
                // Mark as completed.
                loadingFailed = true;
                final int index = imageTargetList2.indexOfValue(this);
                imageTargetList2.removeAt(index);
            }
        }

        /**
         * An overload taking a String rather than an override of Object.equals; it compares the
         * stored URL with the image a broadcast currently wants.
         */
        boolean equals(@Nullable String url) {
            return Objects.equals(this.url, url);
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            // A target that was cancelled or replaced is no longer in the map, so a late bitmap is
            // ignored.
            final int index = imageTargetList2.indexOfValue(this);

            if (index >= 0) {
                imageTargetList2.removeAt(index);
                // Put into cache!
                drawableCache.put(url, element.drawable = createDrawableFromBitmap(bitmap));

                if (element.drawable != null) {
                    setDrawableBounds(element, element.drawable);
                }

                // Invalidation has to happen on the main thread, so other threads post it.
                if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    postInvalidate();
                } else {
                    invalidate();
                }
            }
        }

        @Override
        public void onBitmapFailed(final Exception e, final Drawable errorDrawable) {
            // Marks the target as failed, so a later trigger does not start the load again.
            loadingFailed = true;
            final int index = imageTargetList2.indexOfValue(this);
            if (index >= 0) {
                imageTargetList2.removeAt(index);
            }
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {
            // ignored
        }
    }

    /**
     * Gives the element a drawable from the cache, a genre placeholder or a download, and returns
     * true when a drawable was set now. With in true no download starts; only a temporary
     * placeholder is set. With in false, a missing or temporary drawable leads to a download, and
     * a pending target for a different URL is cancelled first.
     */
    protected boolean updateBroadcastDrawable(BroadcastElement broadcastElement, BroadcastNG broadcastNG, boolean in) {
        if (broadcastElement.drawable == null) {
            final String image = Helper.selectNotNull(new String[] { broadcastNG.imageDetail, broadcastNG.image });

            broadcastElement.drawable = drawableCache.get(image);
            if (broadcastElement.drawable != null) {
                return true;
            } else {
                if (in) {
                    broadcastElement.drawable = GenreImageHelper.getGenericDrawableIfAvailable(broadcastNG, true, true);
                    // Flagged as temporary, so a later call with in false replaces it with the
                    // real image.
                    broadcastElement.flags |= FLAG_TEMPORARY_DRAWABLE;

                    return true;
                } else {
                    ImageTarget target = imageTargetList2.get(broadcastNG.id);

                    if (target != null && !target.equals(image)) {
                        imageTargetList2.remove(broadcastNG.id);
                        Picasso.get().cancelRequest(target);

                        target = null;
                    }

                    if (!TextUtils.isEmpty(image)) {
                        if (target == null) {
                            imageTargetList2.put(broadcastNG.id, target = new ImageTarget(image, broadcastElement));
                            target.trigger();
                        }
                    } else {
                        // Without any image URL the genre drawable is final and not flagged, so it
                        // is not replaced later.
                        broadcastElement.drawable = GenreImageHelper.getGenericDrawableIfAvailable(broadcastNG, true, true);
                        return true;
                    }
                }
            }
        } else {
            if (!in && (broadcastElement.flags & FLAG_TEMPORARY_DRAWABLE) == FLAG_TEMPORARY_DRAWABLE) {
                // The flag is cleared before loading, so the download starts only once; the
                // placeholder stays visible until the bitmap arrives.
                broadcastElement.flags &= ~FLAG_TEMPORARY_DRAWABLE;

                ImageTarget target = imageTargetList2.get(broadcastNG.id);
                final String image = Helper.selectNotNull(new String[] { broadcastNG.imageDetail, broadcastNG.image });

                if (target != null && !target.equals(image)) {
                    imageTargetList2.remove(broadcastNG.id);
                    Picasso.get().cancelRequest(target);

                    target = null;
                }

                if (!TextUtils.isEmpty(image)) {
                    if (target == null) {
                        imageTargetList2.put(broadcastNG.id, target = new ImageTarget(image, broadcastElement));
                        target.trigger();
                    }
                } else if (target == null) {
                    broadcastElement.drawable = GenreImageHelper.getGenericDrawableIfAvailable(broadcastNG, true, true);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first non-null element of the given row, or null when the table is discarded,
     * the row is out of range, or the row holds no elements.
     */
    protected BroadcastElement findFirstElementInBroadcastChannelByRow(int row) {
        if (aBroadcastChannels != null && aBroadcastChannels != EMPTY_CHANNELS && aBroadcastChannels.length > row) {
            BroadcastElement[] broadcastElements = aBroadcastChannels[row];

            if (broadcastElements != null && broadcastElements.length != 0) {
                for (BroadcastElement broadcastElement: broadcastElements) {
                    if (broadcastElement != null) {
                        return broadcastElement;
                    }
                }
            }
        }
        return null;
    }

    @SuppressWarnings("SameParameterValue")
    protected abstract void setDrawableBounds(BroadcastElement element, Drawable drawable);

    /**
     * Hands the row bottom positions to the sibling channel view with id rasterChannelView, so its
     * rows line up with these; nothing happens when that sibling is missing or of another type.
     */
    protected void setRowPositionOnSiblings() {
        View siblingView = ViewUtil.findSiblingViewById(this, R.id.rasterChannelView);

        if (siblingView != null && siblingView instanceof AbstractChannelView) {
            ((AbstractChannelView) siblingView).setBroadcastRowBottomPosition(aBroadcastBottomPos);
        }
    }

    public void setAdViewType(int type) {
        aAdViewType = type;
    }

    public void markKeepState() {
        aKeepState = true;
    }

    /**
     * Copies the whole given paint (typeface, size and colour) into both the measuring and the
     * drawing paint, so the text it covers is measured and drawn exactly like that paint.
     */
    static class TypefaceSpan extends MetricAffectingSpan {
        private TextPaint aTextPaint;

        public TypefaceSpan(TextPaint textPaint) {
            aTextPaint = textPaint;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.set(aTextPaint);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.set(aTextPaint);
        }
    }
}
