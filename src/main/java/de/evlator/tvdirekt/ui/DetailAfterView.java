/*
 * Shows a compact card for the broadcast that follows a given one: a picture or channel logo on
 * the left, then a headline with channel name, separator square and time, a title of up to two
 * lines, and a genre, country and year line with a rating icon. setBroadcast pins the raw values
 * and starts fetching details and images. calculate() turns the pinned values into cached strings,
 * layouts and bounds that onDraw paints. Detail results come back through the broadcast-data
 * listener, and Picasso targets feed in bitmaps. Both flow back into the same pinning path. Detail
 * listening and image loading run only while the view is attached to a window.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.text.style.HorizontalFadeOutSpan;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.engine.graphics.GraphicUtils;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TypefaceCache;

import java.util.Calendar;
import java.util.Locale;

/**
 * shows the broadcast following the given one
 */
public class DetailAfterView extends View implements IBroadcastDataNGListener, GlobalTextScaleService.IGlobalTextScaleObserver {

    /**
     * our image
     */
    private Drawable aDrawableImage;
    /**
     * Channel logo. setChannelDrawable and setImageDrawable keep at most one of this and
     * aDrawableImage non-null. Empty bounds mark that calculate() still has to size it.
     */
    private Drawable aDrawableChannel;
    /**
     * Level-list style icon whose level is set to the 0..7 rating before each draw.
     */
    private Drawable aDrawableRating;
    /**
     * our paint/text colors
     */
    private TextPaint aTextPaintNormal, aTextPaintBold, aTextPaintTime;
    /**
     * the overall size
     */
    private int aViewWidth, aViewHeight;
    /**
     * weights and sizes
     */
    private int aImageWidth;
    /**
     * Side length in pixels of the blue square drawn between channel name and time.
     */
    private int aSeparatorSize;
    /**
     * Gap on each side of the separator square.
     */
    private int aSeparatorPadding;
    /**
     * Left edge of all text, just right of the image column: aImageWidth plus one padding.
     */
    private float aTextLeft;
    private float aTextTop;
    /**
     * Gap between the end of the genre/country/year text and the rating icon.
     */
    private float aTextPadExtraRating;
    /**
     * Width available for text: view width minus image column minus one padding. Set only in
     * onSizeChanged, so it stays 0 until the first layout.
     */
    private int aTextLongWidth;
    private float aTextPadSize;
    /**
     * Length in pixels of the horizontal fade used to cut off text that does not fit.
     */
    private float aTextShaderStrength;
    /**
     * Height of the grey bottom border, never below one pixel.
     */
    private int aBorderHeight;
    /**
     * the broadcast we represent
     */
    private long aBroadcastId;
    /**
     * current details (if received)
     */
    private BroadcastDataNG aData;
    /**
     * temporary broadcast persisted
     */
    private BroadcastNG aBroadcast;
    /**
     * current image targets
     */
    private ImageTarget imageImageTarget, channelImageTarget;
    /**
     * true if attached to window hierarchy
     */
    private boolean aWindowAttached;
    /**
     * proposed values
     */
    private int aPinTime, aPinTimeEnd, aPinChannelId, aPinRating;
    /**
     * Channel name as last resolved from the session; null when the channel id is unknown.
     */
    private String aPinTitle, aPinChannel, aPinImage, aPinGenre, aPinCountry, aPinYear;
    /**
     * anticipated drawing values
     */
    private String aDrawHeadLine;
    /**
     * Number of leading headline characters that belong to the channel name. 0 means the headline
     * holds only the time.
     */
    private int aDrawHeadLineBold;
    /**
     * Gradient from opaque text colour to a zero-alpha one, applied to the channel name when it is
     * cut off. Null when the name fits.
     */
    private LinearGradient aDrawHeadLineBoldShader;
    /**
     * Offset of the separator from aTextLeft. NaN means the headline is the channel name alone and
     * no separator or time is drawn.
     */
    private float aDrawHeadLineNormalX;
    private String aDrawTitle;
    /**
     * Time part of the headline, "HH:mm" or "HH:mm-HH:mm".
     */
    private String aDrawTime;
    /**
     * Genre, country and year text after shortening. It is null when nothing fits or there is
     * none.
     */
    private String aDrawExtra;
    /**
     * X offset of the rating icon from aTextLeft. NaN together with a null aDrawExtra means the
     * extra line must be recalculated.
     */
    private float aDrawExtraRatingX;
    /**
     * Title layout, cut to at most two lines; rebuilt whenever aDrawTitle is cleared.
     */
    private DynamicLayout aLayoutTitle;

    public DetailAfterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailAfterView(Context context) {
        this(context, null);
    }

    public DetailAfterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every constructor ends in initialize, so paints, sizes and the initial GONE state are always
     * set up.
     */
    public DetailAfterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Builds the three paints (bold channel/headline, extra-bold title, semibold blue time) and
     * loads the rating drawable before the first size pass. updateSizes needs the paints to exist.
     * The view starts GONE and becomes visible only when setBroadcast has something to show.
     */
    private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        aTextPaintNormal = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(context, "OpenSans-Bold", 0));
        aTextPaintNormal.setColor(0xff4f4a47);
        aTextPaintTime = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        aTextPaintTime.setTypeface(TypefaceCache.getAssetTypeface(context, "OpenSans-SemiBold", 0));
        aTextPaintTime.setColor(0xff1e7ea5);
        aTextPaintBold = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        aTextPaintBold.setTypeface(TypefaceCache.getAssetTypeface(context, "OpenSans-ExtraBold"));
        aTextPaintBold.setColor(0xff4f4a47);
        aDrawableRating = context.getResources().getDrawable(dalvodex.tvdirekt.R.drawable.ic_broadcast_detail_rating);

        updateSizes(GlobalTextScaleService.getTextScale(context));

        // start visibility as 'GONE'
        setVisibility(GONE);
    }

    /**
     * Text sizes and the view height depend on the global scale. Sizes are recomputed, cached
     * drawing values are dropped, and a new layout pass is requested so the new height takes
     * effect.
     */
    @Override
    public void onGlobalTextScaleChanged(float scale) {
        this.updateSizes(scale);
        this.clearCalculated(false);
        this.requestLayout();
    }

    /**
     * Entry point for callers: shows the broadcast that follows the given one, identified by its
     * afterId. If the current details object already holds that following broadcast, its full data
     * is used right away. Otherwise only the id, start time, channel and title known from the
     * given broadcast are pinned, with no end time, and the details arrive later through
     * onBroadcastDataUpdate.
     */
    public void setBroadcast(BroadcastNG broadcast) {
        // if no entry is passed (no broadcast or no after event id) -> just clean up
        if (broadcast == null || broadcast.afterId == Long.MIN_VALUE) {
            setBroadcast(0L, 0, 0, -1, null, null, null, null, 0, null);
            return;
        }

        // if broadcast details are already present initiate with those values instead
        if (aData != null && aData.broadcastId == broadcast.afterId && aData.broadcast != null) {
            setBroadcast(aData.broadcastId, aData.broadcast.time, aData.broadcast.timeEnd, aData.broadcast.channelId, aData.broadcast.getCleanTitle(),
                    aData.broadcast.genre, aData.broadcast.country, aData.broadcast.year,
                    aData.broadcast.flags & 7, aData.broadcast.image);
            return;
        }

        // otherwise pass on basic values
        setBroadcast(broadcast.afterId, broadcast.afterTime, 0, broadcast.channelId, broadcast.getCleanAfterTitle(),
                null, null, null, 0, null);
    }

    /**
     * Central pinning step shared by the public setter and the detail callbacks. Only a change of
     * id swaps the details object and registers or unregisters it, and only while attached. Each
     * group of values that changed clears its cached drawing values and marks an update. Equal
     * values leave caches untouched, so repeated callbacks with the same data cause no redraw.
     */
    private void setBroadcast(long broadcastId, int time, int timeEnd, int channelId, String title, String genre, String country, String year, int rating, String image) {
        // if changing broadcast then detach details receiver, too
        if (broadcastId != aBroadcastId) {
            if (aData != null) {
                if (aWindowAttached) {
                    aData.removeListener(this);
                    BroadcastFactoryNG.remove(aData);
                }
                aData = null;
            }
            // Id 0 means "nothing to show": all other values are forced to empty defaults. The
            // visibility step below then hides the view.
            if ((aBroadcastId = broadcastId) == 0) {
                time = channelId = -1;
                title = genre = country = year = image = null;
                rating = 0;
            } else {
                // A new details object is created for the new id. It is queued for loading only
                // when attached; otherwise onAttachedToWindow does that later.
                aData = BroadcastDataNG.obtainDetails(broadcastId, 0, time, false);
                if (aWindowAttached) {
                    aData.addListener(this);
                    BroadcastFactoryNG.enqueue(aData);
                }
            }
        }

        // compare values and take over ones changed
        boolean update = false;
        if (aPinTime != time || aPinTimeEnd != timeEnd) {
            aDrawHeadLine = null;
            aPinTime = time;
            aPinTimeEnd = timeEnd;
            update = true;
        }
        // Strings here are compared with != (by reference). Any different String instance counts
        // as a change and rebuilds the cached text.
        if (aPinTitle != title) {
            aDrawTitle = null;
            aPinTitle = title;
            update = true;
        }
        // Rating, genre, country and year share one cache, the extra line plus the rating
        // position. A change to any of them resets it all.
        if (aPinRating != rating || (aPinGenre != genre || aPinCountry != country || aPinYear != year)) {
            aDrawExtra = null;
            aDrawExtraRatingX = Float.NaN;
            aPinRating = rating;
            aPinGenre = genre;
            aPinCountry = country;
            aPinYear = year;
            update = true;
        }
        // A new image URL cancels any pending load for the old one and drops the shown bitmap.
        // attachDrawables below then creates a target for the new URL.
        if (!TextUtils.equals(aPinImage, image)) {
            aPinImage = image;
            if (imageImageTarget != null) {
                Picasso.get().cancelRequest(imageImageTarget);
                imageImageTarget = null;
            }
            setImageDrawable(null);
            update = true;
        }
        // The same for the channel logo when the channel id changes.
        if (aPinChannelId != channelId) {
            aPinChannelId = channelId;
            if (channelImageTarget != null) {
                Picasso.get().cancelRequest(channelImageTarget);
                channelImageTarget = null;
            }
            setChannelDrawable(null);
            update = true;
        }
        // The channel name is looked up on every call, even for an unchanged id. This lets a name
        // that was not yet known in the session appear later. It only resets the headline cache
        // and does not mark an update by itself.
        final Channel channel = AbstractSession.getChannelById(channelId);
        if (channel == null && aPinChannel != null || channel != null && !TextUtils.equals(channel.getNameClean(), aPinChannel)) {
            aDrawHeadLine = null;
            aPinChannel = (channel == null ? null : channel.getNameClean());
        }

        // update target if found
        attachDrawables();

        // issue update
        if (update) {
            // The view is shown only for a real broadcast with a start time or a title. If it is
            // already visible, a redraw is enough. Switching to VISIBLE triggers layout and
            // drawing by itself.
            if (aBroadcastId != 0 && (aPinTime != 0 || title != null)) {
                if (getVisibility() == View.VISIBLE) invalidate();
                else setVisibility(View.VISIBLE);
            } else {
                if (getVisibility() == View.VISIBLE) setVisibility(View.GONE);
            }
        }
    }

    /**
     * helper method to clear out values based on drawn strings length.
     * will be repeated after other size change to adapt to the new one
     */
    private void clearCalculated(boolean size) {
        // Everything cleared here depends on text size or view width. calculate() rebuilds each
        // item lazily on the next draw. Empty drawable bounds make it re-fit both pictures.
        aDrawHeadLine = null;
        aDrawTime = null;
        aDrawHeadLineBoldShader = null;
        if (aDrawableChannel != null) aDrawableChannel.getBounds().setEmpty();
        if (aDrawableImage != null) aDrawableImage.getBounds().setEmpty();
        aDrawTitle = null;
        aDrawExtra = null;
        aDrawExtraRatingX = Float.NaN;
        aLayoutTitle = null;
    }

    @Override
    protected void onSizeChanged(int widthCurrent, int heightCurrent, int widthOld, int heightOld) {
        super.onSizeChanged(widthCurrent, heightCurrent, widthOld, heightOld);

        // aViewHeight is not taken from here; it comes from updateSizes.
        aViewWidth = widthCurrent;
        // Example: width 1080, image 240 and padding 16 give 824 pixels for text.
        aTextLongWidth = (int) (widthCurrent - aImageWidth - aTextPadSize);

        // clear out calculated after we knew our size
        clearCalculated(false);
    }

    /**
     * Derives all pixel metrics from display density and the text scale. Example with density 2
     * and scale 1.2: height 240, image width 240, padding 19.2. The image width uses min(scale,
     * 1), so it never grows beyond 120dp even with larger text.
     */
    private void updateSizes(float scale) {
        final float factor = getResources().getDisplayMetrics().density;

        final Context context = getContext();
        aTextPaintNormal.setTextSize(MetricUtil.ptToPx(6.5f, context) * scale);
        aTextPaintBold.setTextSize(MetricUtil.ptToPx(7.5f, context) * scale);
        aTextPaintTime.setTextSize(MetricUtil.ptToPx(6.0f, context) * scale);

        // view metrics
        aViewHeight = (int) (factor * 100 * scale);
        aImageWidth = (int) (factor * 120 * Math.min(scale, 1.0f));
        aTextPadSize = factor * 8 * scale;
        aTextShaderStrength = factor * 20 * scale;
        // Separator size and gaps scale with density only, not with the text scale.
        aSeparatorSize = (int) (factor * 6);
        aSeparatorPadding = (int) (factor * 5);
        aTextLeft = aImageWidth + aTextPadSize;
        // Text top is pulled up by 2.5dp so the first line sits closer to the top edge than the
        // padding alone would place it.
        aTextTop = aTextPadSize - factor * 2.5f * scale;
        aTextPadExtraRating = factor * 3.0f * scale;
        aBorderHeight = (int) Math.max(1, 0.75f * factor);

        // clear out calculated to force recalculation with new textSize
        clearCalculated(false);
    }

    /**
     * Lazily rebuilds each cached drawing value whose marker was cleared: the headline when
     * aDrawHeadLine is null, the title when aDrawTitle is null, and the extra line when aDrawExtra
     * is null and aDrawExtraRatingX is NaN. It also sizes pictures with empty bounds. Called at
     * the start of every onDraw, so it must stay cheap when nothing is cleared.
     */
    private void calculate() {
        // create augmented title+time if needed
        if ((aPinTime != 0 || aPinTimeEnd != 0 || aPinChannel != null) && aDrawHeadLine == null) {
            // The headline is built as channel name directly followed by the time, e.g.
            // "ARD20:15-21:00". aDrawHeadLineBold later splits it into the name and time parts.
            final StringBuilder result = new StringBuilder();
            if (aPinChannel != null) result.append(aPinChannel);
            if (aPinTime != 0) {
                final Calendar c = Calendar.getInstance(BroadcastFactoryNG.getRemoteTimeZone());
                // Times are seconds since the epoch. The long multiplication avoids int overflow:
                // 1,700,000,000 * 1000 does not fit in an int.
                c.setTimeInMillis(aPinTime * 1000L);
                result.append(String.format(Locale.GERMAN, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
                // add time end if it is not before the start
                if (aPinTimeEnd >= aPinTime) {
                    result.append('-');
                    c.setTimeInMillis(aPinTimeEnd * 1000L);
                    result.append(String.format(Locale.GERMAN, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
                }
                // aDrawTime keeps only the part after the channel name.
                aDrawTime = (aPinChannel != null ? result.substring(aPinChannel.length(), result.length()).toString() : result.toString()).intern();
            }

            // special treatment of channel to fade out last chars of name if they do not fit
            if (aPinChannel != null) {
                if (result.length() > aPinChannel.length()) {
                    // Space the separator and time need: time width plus two gaps plus the square.
                    // The channel name may use only what remains of aTextLongWidth.
                    final float widthSep = aTextPaintNormal.measureText(result, aPinChannel.length(), result.length()) + aSeparatorPadding * 2 + aSeparatorSize;
                    int count = aTextPaintNormal.breakText(result, 0, aPinChannel.length(), true, aTextLongWidth - widthSep, null);
                    // Three outcomes for the channel name. It fits completely; it fits with at
                    // least two characters and is faded; or at most one character fits and the
                    // name is dropped so only the time remains.
                    if (count != aPinChannel.length()) {
                        if (count > 1) {
                            // fade out the channel name right before separator and time
                            aDrawHeadLine = result.toString().intern();
                            // In the faded case the time is pushed to the right edge of the text
                            // area, minus a further 10 pixels. The separator position is derived
                            // backwards from that edge.
                            aDrawHeadLineNormalX = aTextLongWidth - aTextPaintNormal.measureText(aDrawHeadLine, aPinChannel.length(), aDrawHeadLine.length()) - aSeparatorPadding * 2 - aSeparatorSize - 10.0f;
                            // The fade ends exactly where the separator begins, so the cut-off
                            // name runs out into transparency there.
                            aDrawHeadLineBoldShader = new LinearGradient(aTextLeft + aDrawHeadLineNormalX - aTextShaderStrength, 0.0f, aTextLeft + aDrawHeadLineNormalX, 0.0f, 0xff4f4a47, 0x4f4a47, Shader.TileMode.CLAMP);
                            aDrawHeadLineBold = aPinChannel.length();
                        } else {
                            // remove channel, keep only the time
                            aDrawHeadLineBold = 0;
                            aDrawHeadLineNormalX = 0.0f;
                            aDrawHeadLineBoldShader = null;
                            aDrawHeadLine = result.delete(0, aPinChannel.length()).toString().intern();
                        }
                    } else {
                        // Whole name fits: the separator follows directly after the measured name
                        // width.
                        aDrawHeadLineBold = count;
                        aDrawHeadLine = result.toString().intern();
                        aDrawHeadLineNormalX = aTextPaintNormal.measureText(aDrawHeadLine, 0, count);
                        aDrawHeadLineBoldShader = null;
                    }
                } else {
                    // No time, only a channel name. NaN suppresses separator and time in onDraw,
                    // and a fade at the right text edge is added when the name is too long.
                    aDrawHeadLineBold = (aDrawHeadLine = aPinChannel).length();
                    aDrawHeadLineNormalX = Float.NaN;
                    if (aTextPaintNormal.breakText(aPinChannel, true, aTextLongWidth, null) != aPinChannel.length()) {
                        aDrawHeadLineBoldShader = new LinearGradient(aViewWidth - aTextPadSize - aTextShaderStrength, 0.0f, aViewWidth - aTextPadSize, 0.0f, 0xff4f4a47, 0x4f4a47, Shader.TileMode.CLAMP);
                    } else {
                        aDrawHeadLineBoldShader = null;
                    }
                }
            } else {
                // No channel name: the headline is just the time, and the separator is drawn at
                // the start of the text area.
                aDrawHeadLineBold = 0;
                aDrawHeadLineNormalX = 0.0f;
                aDrawHeadLineBoldShader = null;
                aDrawHeadLine = result.toString().intern();
            }
        }

        // prepare title (if not exist)
        if (aPinTitle != null && aDrawTitle == null) {
            aDrawTitle = aPinTitle;
            try {
                final SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(aDrawTitle);
                // A first layout at full width measures how many lines the title needs.
                // TextLayoutHelper reflows and strips it before the line count is checked.
                aLayoutTitle = new DynamicLayout(sb, aTextPaintBold, aTextLongWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                aLayoutTitle = TextLayoutHelper.strip(TextLayoutHelper.reflow(aLayoutTitle, 0, 1, aTextPaintBold, true));
                if (aLayoutTitle.getLineCount() > 2) {
                    // shorten to two lines and fade out the end
                    while (aLayoutTitle.getLineCount() > 2) {
                        sb.delete(sb.length() - 1, sb.length());
                    }
                    while (Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                        sb.delete(sb.length() - 1, sb.length());
                    }
                    // The fade covers the last aTextShaderStrength pixels before the last
                    // character, or the whole line when it is shorter. It spans from the start of
                    // the last line to the end.
                    final float scaled = aLayoutTitle.getPrimaryHorizontal(sb.length() - 1);
                    sb.setSpan(new HorizontalFadeOutSpan(aTextPaintBold.getColor(), Math.min(scaled, aTextShaderStrength), scaled - Math.min(scaled, aTextShaderStrength)), aLayoutTitle.getLineStart(aLayoutTitle.getLineCount() - 1), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                // The final layout uses a line spacing multiplier of 0.8 so the two title lines
                // sit tighter than the measuring layout.
                aLayoutTitle = new DynamicLayout(sb, aTextPaintBold, aTextLongWidth, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.0f, false);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        // prepare genre/country/year (if not exist)
        if ((aPinGenre != null || aPinCountry != null || aPinYear != null || aPinRating > 0) && aDrawExtra == null && Float.isNaN(aDrawExtraRatingX)) {
            // With rating only and no text, the icon goes at the start of the line.
            if (aPinGenre == null && aPinCountry == null && aPinYear == null) {
                aDrawExtraRatingX = 0.0f;
            } else {
                StringBuilder sb = new StringBuilder();
                if (aPinGenre != null) sb.append(aPinGenre);
                // Joined as "Genre, Country Year", e.g. "Drama, USA 1999". Separators are added
                // only between parts that exist.
                if (aPinCountry != null || aPinYear != null) {
                    if (aPinGenre != null) sb.append(", ");
                    if (aPinCountry != null) sb.append(aPinCountry);
                    if (aPinYear != null) {
                        if (aPinCountry != null) sb.append(' ');
                        sb.append(aPinYear);
                    }
                }
                // do all fit?
                int count = aTextPaintNormal.breakText(sb, 0, sb.length(), true, aTextLongWidth, null);
                if (count != sb.length()) {
                    // must shorten
                    if (count > 0) {
                        // Parts are dropped from the end: first the year with its separator, then
                        // the country with its ", ". If the genre alone still does not fit, the
                        // line is dropped. Example: "Drama, USA 1999" (15 chars) with 9 fitting
                        // becomes "Drama, USA" (10), then "Drama" (5), which is kept.
                        if (aPinYear != null && sb.length() > count) sb.delete(sb.length() - aPinYear.length() - (aPinCountry == null ? (aPinGenre != null ? 2 : 0) : 1), sb.length());
                        if (aPinCountry != null && sb.length() > count) sb.delete(sb.length() - aPinCountry.length() - (aPinGenre != null ? 2 : 0), sb.length());
                        if (aPinGenre != null && sb.length() > count) sb = null;
                    } else {
                        sb = null;
                    }
                }
                if (sb != null) {
                    // The rating icon is placed after the text plus a small gap.
                    aDrawExtraRatingX = aTextPaintNormal.measureText(aDrawExtra = sb.toString().intern()) + aTextPadExtraRating;
                } else {
                    aDrawExtraRatingX = 0.0f;
                }
            }
        }

        // prepare drawable
        if (aDrawableChannel != null && aDrawableChannel.getBounds().isEmpty()) {
            aDrawableChannel.setCallback(null);
            final int widthIntrinsic = aDrawableChannel.getIntrinsicWidth(), heightIntrinsic = aDrawableChannel.getIntrinsicHeight();
            final float scale = GraphicUtils.measureScale(aImageWidth, aViewHeight - 2, widthIntrinsic, heightIntrinsic);
            final int width = Math.max(aImageWidth, Math.round(widthIntrinsic * scale));
            final int height = Math.max(aViewHeight, Math.round(heightIntrinsic * scale));
            final int left = (aImageWidth - width) / 2;
            final int top = (aViewHeight - height) / 2;
            aDrawableChannel.setBounds(left, top, left + width, top + height);
            aDrawableChannel.setCallback(this);
        }
        if (aDrawableImage != null && aDrawableImage.getBounds().isEmpty()) {
            aDrawableImage.setCallback(null);
            final int widthIntrinsic = aDrawableImage.getIntrinsicWidth(), heightIntrinsic = aDrawableImage.getIntrinsicHeight();
            // The content image uses the overscan variant of the scale measurement; the channel
            // logo uses the plain one.
            final float scale = GraphicUtils.measureScaleOverscan(aImageWidth, aViewHeight - 2, widthIntrinsic, heightIntrinsic);
            final int width = Math.max(aImageWidth, Math.round(widthIntrinsic * scale));
            final int height = Math.max(aViewHeight, Math.round(heightIntrinsic * scale));
            final int left = (aImageWidth - width) / 2;
            final int top = (aViewHeight - height) / 2;
            aDrawableImage.setBounds(left, top, left + width, top + height);
            aDrawableImage.setCallback(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // prepare all drawings
        calculate();

        // Layout values are copied to locals once per frame; all text below is placed relative to
        // them.
        final float textCursorLeft = aTextLeft;
        final float textCursorTop = aTextTop;

        // draw image/channel
        canvas.save();
        // The image column is clipped and filled with the accent blue. A logo or image smaller
        // than the column is drawn over that background.
        canvas.clipRect(0, 0, aImageWidth, aViewHeight);
        canvas.drawColor(0xff1e7ea5);
        if (aDrawableChannel != null) aDrawableChannel.draw(canvas);
        if (aDrawableImage != null) aDrawableImage.draw(canvas);
        canvas.restore();

        // draw headline
        if (aDrawHeadLine != null) {
            // draw bold part with added fade-out shader
            if (aDrawHeadLineBold > 0) {
                if (aDrawHeadLineBoldShader != null) {
                    aTextPaintNormal.setShader(aDrawHeadLineBoldShader);
                    if (!Float.isNaN(aDrawHeadLineNormalX)) {
                        // Text is drawn from its top, so ascent (negative) is subtracted to get
                        // the baseline.
                        canvas.drawText(aDrawHeadLine, 0, aDrawHeadLineBold, textCursorLeft, textCursorTop - aTextPaintNormal.ascent(), aTextPaintNormal);
                        aTextPaintNormal.setShader(null);
                    } else {
                        aTextPaintNormal.setShader(null);
                    }
                } else {
                    canvas.drawText(aDrawHeadLine, 0, aDrawHeadLineBold, textCursorLeft, textCursorTop - aTextPaintNormal.ascent(), aTextPaintNormal);
                }
            }

            // draw separator and time
            if (!Float.isNaN(aDrawHeadLineNormalX)) {
                // The separator square is vertically centered within one line of headline text,
                // and the time follows after a second gap.
                float cursorX = textCursorLeft + aDrawHeadLineNormalX + aSeparatorPadding;
                final float spacing = aTextPaintNormal.getFontSpacing();
                final float cursorY = textCursorTop + (spacing - aSeparatorSize) / 2.0f;

                canvas.save();
                canvas.clipRect(cursorX, cursorY, cursorX + aSeparatorSize, cursorY + aSeparatorSize);
                canvas.drawColor(0xff1e7ea5);
                canvas.restore();

                cursorX = cursorX + (aSeparatorSize + aSeparatorPadding);
                canvas.drawText(aDrawTime, cursorX, textCursorTop - aTextPaintTime.ascent(), aTextPaintTime);
            }
        }

        // draw title
        if (aDrawTitle != null && aLayoutTitle != null) {
            canvas.save();
            // The title starts just under the headline, at 0.98 of a line height.
            canvas.translate(textCursorLeft, textCursorTop + aTextPaintNormal.getFontSpacing() * 0.98f);
            if (aLayoutTitle != null) aLayoutTitle.draw(canvas);
            canvas.restore();
        }

        // draw genre/country/year and the rating behind them
        if (aDrawExtra != null || aPinRating > 0) {
            // The extra line's baseline lies two headline line-heights down plus the title height.
            // So a one-line title moves it up.
            float cursorY = (textCursorTop) + aTextPaintNormal.getFontSpacing() * 0.98f * 2.0f;
            if (aLayoutTitle != null) cursorY += aLayoutTitle.getHeight();
            if (aDrawExtra != null) {
                // The time paint is reused for the extra line. Its colour is switched to grey and
                // then restored to blue for the next headline.
                aTextPaintTime.setColor(0xff4f4a47);
                canvas.drawText(aDrawExtra, textCursorLeft, cursorY, aTextPaintTime);
                aTextPaintTime.setColor(0xff1e7ea5);
            }
            // The rating stands on the line's baseline, at the position calculate() measured.
            if (aPinRating > 0 && !Float.isNaN(aDrawExtraRatingX)) {
                final int left = Math.round(textCursorLeft + aDrawExtraRatingX);
                // The drawable level selects the icon for the 1..7 rating.
                aDrawableRating.setLevel(aPinRating);
                aDrawableRating.setBounds(left, Math.round(cursorY) - aDrawableRating.getIntrinsicHeight(), left + aDrawableRating.getIntrinsicWidth(), Math.round(cursorY));
                aDrawableRating.draw(canvas);
            }
        }

        // draw bottom border
        canvas.save();
        // The border is painted over the last rows of the view, using the real view size.
        canvas.clipRect(0, getHeight() - aBorderHeight, getWidth(), getHeight());
        canvas.drawColor(0xffbababa);
        canvas.restore();
    }

    /**
     * On attach, the view listens for scale changes and re-applies the current scale, which may
     * have changed while detached. It then resumes detail loading and image loading that were
     * paused or never started.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        aWindowAttached = true;
        GlobalTextScaleService.registerObserver(this);
        updateSizes(GlobalTextScaleService.getTextScale(getContext()));

        if (aData != null) {
            aData.addListener(this);
            BroadcastFactoryNG.enqueue(aData);
        }

        attachDrawables();
    }

    /**
     * Mirrors onAttachedToWindow. Listeners and queued detail requests are removed, and bitmaps
     * and Picasso requests are dropped, so a detached view keeps no pending work. aData itself is
     * kept so a later attach can restart it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        aWindowAttached = false;
        GlobalTextScaleService.unregisterObserver(this);
        if (aData != null) {
            aData.removeListener(this);
            BroadcastFactoryNG.remove(aData);
        }

        // detach image drawable
        detachDrawables();
    }

    /**
     * Lets the two picture drawables invalidate this view through their callback, for example when
     * a new bitmap is set.
     */
    @Override
    protected boolean verifyDrawable(Drawable dr) {
        return dr != null && (aDrawableImage == dr || aDrawableChannel == dr || super.verifyDrawable(dr));
    }

    /**
     * Setting a non-null image clears the channel logo, and vice versa in setChannelDrawable. At
     * most one picture is therefore shown. The mutual calls end because the other setter is always
     * called with null.
     */
    private void setImageDrawable(Drawable dr) {
        if (aDrawableImage != dr) {
            if (aDrawableImage != null) aDrawableImage.setCallback(null);
            aDrawableImage = dr;
            if (aDrawableImage != null) {
                // Empty bounds mark the new drawable for sizing in the next calculate().
                aDrawableImage.getBounds().setEmpty();
                aDrawableImage.setCallback(this);
                setChannelDrawable(null);
            }
            invalidate();
        }
    }

    private void setChannelDrawable(Drawable dr) {
        if (aDrawableChannel != dr) {
            if (aDrawableChannel != null) aDrawableChannel.setCallback(null);
            aDrawableChannel = dr;
            if (aDrawableChannel != null) {
                aDrawableChannel.getBounds().setEmpty();
                aDrawableChannel.setCallback(this);
                setImageDrawable(null);
            }
            invalidate();
        }
    }

    @Override
    public void onBroadcastDataStart(BroadcastDataNG broadcastData) {
        // NO-OP
    }

    /**
     * Only the current details object counts, and only once its broadcast has loaded. Callbacks
     * for an object replaced by a newer setBroadcast are ignored. The id is unchanged, so only the
     * changed value groups are refreshed.
     */
    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG broadcastData) {
        if (aData == broadcastData && aData.broadcast != null) {
            aBroadcast = aData.broadcast;
            setBroadcast(aData.broadcastId, aData.broadcast.time, aData.broadcast.timeEnd, aData.broadcast.channelId, aData.broadcast.getCleanTitle(),
                    aData.broadcast.genre, aData.broadcast.country, aData.broadcast.year,
                    aData.broadcast.flags & 7, aData.broadcast.image);
        }
    }

    /**
     * Failure and completion both re-read whatever broadcast data is present.
     */
    @Override
    public void onBroadcastDataFailed(BroadcastDataNG broadcastData, String message, int errorCode) {
        onBroadcastDataUpdate(broadcastData);
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG broadcastData) {
        onBroadcastDataUpdate(broadcastData);
    }

    /**
     * One Picasso target per picture. A channelId of 0 marks a content-image target; any other
     * value marks a channel-logo target. The fields keep the instances alive, which matters
     * because Picasso holds targets only weakly. loadingFailed stops attachDrawables from retrying
     * a target that already failed.
     */
    private class ImageTarget implements Target {
        private final int channelId;
        private final String url;
        boolean loadingFailed = false;

        ImageTarget(String url, int channelId) {
            this.channelId = channelId;
            this.url = url;
        }

        boolean equals(String url, int channelId) {
            return TextUtils.equals(this.url, url) && this.channelId == channelId;
        }

        /**
         * A logo target takes its icon from aPinChannelId rather than from its own channelId. A
         * missing URL or icon leaves the target idle without a callback.
         */
        void trigger() {
            if (!TextUtils.isEmpty(url)) {
                Picasso.get().load(url).noFade().into(this);
            } else if (channelId != 0) {
                final Channel channel = AbstractSession.getChannelById(aPinChannelId);
                final String icon = (channel != null ? channel.getImageFileName(1) : null);
                if (!TextUtils.isEmpty(icon)) {
                    Picasso.get().load(icon).noFade().into(this);
                }
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The target kind decides which slot receives the bitmap. A logo replaces any image,
            // and the reverse.
            if (channelId != 0) {
                setChannelDrawable(new BitmapDrawable(getResources(), bitmap));
            } else {
                setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            }
        }

        @Override
        public void onBitmapFailed(Exception exc, Drawable errorDrawable) {
            loadingFailed = true;
            if (channelId != 0) {
                setChannelDrawable(null);
            } else {
                // A failed content image falls back to loading the channel logo, if a logo target
                // exists.
                setImageDrawable(null);
                // fall back to the channel logo
                if (channelImageTarget != null) channelImageTarget.trigger();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // NO-OP
        }
    }

    /**
     * Makes the two targets match the pinned image URL and channel id. A target whose key differs
     * is cancelled and replaced, and an unchanged one is reused. Only one load is started: the
     * image if it has a target that has not failed, otherwise the channel logo.
     */
    private void attachDrawables() {
        final Picasso picasso = Picasso.get();

        // prepare image (happens first to allow for preference over channel)
        if (!TextUtils.isEmpty(aPinImage)) {
            if (imageImageTarget != null) {
                if (!imageImageTarget.equals(aPinImage, 0)) {
                    picasso.cancelRequest(imageImageTarget);
                    imageImageTarget = null;
                    setImageDrawable(null);
                }
            }
            if (imageImageTarget == null) {
                imageImageTarget = new ImageTarget(aPinImage, 0);
            }
        } else {
            if (imageImageTarget != null) {
                picasso.cancelRequest(imageImageTarget);
                imageImageTarget = null;
                setImageDrawable(null);
            }
        }

        // prepare channel
        if (aPinChannelId != 0) {
            if (channelImageTarget != null) {
                // Logo targets are created with a null URL, so the lookup key is the channel id
                // alone.
                if (!channelImageTarget.equals(null, aPinChannelId)) {
                    picasso.cancelRequest(channelImageTarget);
                    channelImageTarget = null;
                    setChannelDrawable(null);
                }
            }
            if (channelImageTarget == null) {
                channelImageTarget = new ImageTarget(null, aPinChannelId);
            }
        } else {
            // Channel id 0 means no channel: any logo target and bitmap are removed.
            if (channelImageTarget != null) picasso.cancelRequest(channelImageTarget);
            channelImageTarget = null;
            setChannelDrawable(null);
        }

        // trigger loading (if target exists and not already failed)
        if (imageImageTarget != null && !imageImageTarget.loadingFailed) {
            imageImageTarget.trigger();
        } else if (channelImageTarget != null && !channelImageTarget.loadingFailed) {
            channelImageTarget.trigger();
        }
    }

    /**
     * Clears both pictures before cancelling. A bitmap that still arrives for a cancelled target
     * is not shown afterwards, because the targets are no longer referenced.
     */
    private void detachDrawables() {
        setImageDrawable(null);
        setChannelDrawable(null);
        if (imageImageTarget != null) {
            Picasso.get().cancelRequest(imageImageTarget);
            imageImageTarget = null;
        }
        if (channelImageTarget != null) {
            Picasso.get().cancelRequest(channelImageTarget);
            channelImageTarget = null;
        }
    }

}
