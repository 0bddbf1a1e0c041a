/*
 * Draws a compact table of further episode airings (day, month, time, channel, optional episode
 * title) as a custom view. setBroadcast supplies the rows and sizes the shared temporary arrays;
 * calculate fills those arrays and derives column offsets and fade shaders lazily, and onDraw
 * renders them. When collapsed, at most five rows show, and the fifth can carry a right-aligned
 * ellipsis text. Taps are located by the touch-down coordinates stored in onTouchEvent. A tap on
 * the ellipsis goes to the external listener; a tap on a row opens that episode's detail screen.
 */
package de.evlator.tvdirekt.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.SubBroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdirekt.app.AbstractPhoneKlackActivity;
import de.evlator.tvdirekt.app.ProgramDetailActivity;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.engine.util.IntSet;

import java.util.Calendar;

public class DetailMoreEpisodesView extends View implements GlobalTextScaleService.IGlobalTextScaleObserver {

    private static final int MAX_EPISODES_COLLAPSED = 5;
    /**
     * Three-letter month labels indexed directly by Calendar.MONTH (0 to 11).
     */
    private static final String[] MONTHS = { "Jan", "Feb", "M\u00E4r", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez" };
    private static final String[] EMPTY_STRINGS = new String[0];
    private static final float[] EMPTY_FLOATS = new float[0];

    private SubBroadcastNG[] aPinBroadcasts = SubBroadcastNG.EMPTY;
    private TextPaint aTextPaintNormal, aTextPaintTime;
    private float aTextShaderStrength, aLineHeight, aTextPadding, aLineBase;
    private boolean aCollapsed, aCalculated;
    private IntSet aFade = new IntSet(0, 4);
    /**
     * Each entry is built in absolute x coordinates, so it goes stale whenever the view width
     * changes.
     */
    private Shader[] aFadeShader = new Shader[3]; // channel, title, title before ellipsis
    private String aEllipseSequence;
    /**
     * Negative means not measured yet; calculate measures it lazily once a sequence is set.
     */
    private float aTmpEllipseSequenceWidth = -1;
    private float aTmpDayOffset, aTmpTimeOffset, aTmpChannelOffset, aTmpTitleOffset;

    /**
     * Per-row caches filled by calculate. They only ever grow in setBroadcast, so they can be
     * longer than aPinBroadcasts, and every loop bounds itself by aPinBroadcasts.length.
     */
    private String[] aTmpDays = EMPTY_STRINGS, aTmpMonths = EMPTY_STRINGS, aTmpTimes = EMPTY_STRINGS, aTmpChannels = EMPTY_STRINGS, aTmpTitles = EMPTY_STRINGS;
    private float[] aTmpDayWidths = EMPTY_FLOATS;

    public DetailMoreEpisodesView(final Context aContext) {

        this(aContext, null);
    }

    public DetailMoreEpisodesView(final Context aContext, final AttributeSet aAttrs) {

        // Defaults to the platform text view style attribute.
        this(aContext, aAttrs, android.R.attr.textViewStyle);
    }

    public DetailMoreEpisodesView(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {

        super(aContext, aAttrs, aDefStyle);

        initialize(aContext, aAttrs, aDefStyle, 0);
    }

    @TargetApi(21)
    public DetailMoreEpisodesView(final Context aContext, final AttributeSet aAttrs, final int aDefStyleAttr, final int aDefStyleRes) {

        super(aContext, aAttrs, aDefStyleAttr, aDefStyleRes);

        initialize(aContext, aAttrs, aDefStyleAttr, aDefStyleRes);
    }

    /**
     * Touch-down position, recorded in onTouchEvent and read by the internal click handler to work
     * out which row or region was tapped.
     */
    private float aOnClickAtX, aOnClickAtY;
    /**
     * External listener, notified only for taps on the ellipsis region.
     */
    private OnClickListener aOnClickListener;

    private void initialize(final Context aContext, final AttributeSet aAttrs, final int aDefStyleAttr, final int aDefStyleRes) {

        aTextPaintNormal = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
        aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(aContext, "OpenSans-Regular", 0));
        aTextPaintNormal.setColor(0xFF4F4A47);

        aTextPaintTime = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
        aTextPaintTime.setTypeface(TypefaceCache.getAssetTypeface(aContext, "OpenSans-Bold"));
        aTextPaintTime.setColor(0xFFE40011);

        updateSizes(GlobalTextScaleService.getTextScale(aContext));

        aCollapsed = true;
        // Starts collapsed and hidden; setBroadcast makes the view visible once it receives a
        // non-empty episode list.
        setVisibility(View.GONE);

        // Installs the internal handler through super, because the overridden setOnClickListener
        // only stores the external listener.
        super.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View aView) {

                // check if ellipsis was clicked
                if (aPinBroadcasts.length > MAX_EPISODES_COLLAPSED
                    && getHeight() - aLineHeight - aTextPadding <= aOnClickAtY
                    && getWidth() - aTmpEllipseSequenceWidth - getPaddingRight() - aTextPadding <= aOnClickAtX)
                {
                    // The ellipsis region is the bottom line strip at the right edge, one ellipsis
                    // width plus padding wide. It is checked whenever more than five episodes are
                    // pinned, whether or not the view is collapsed.
                    if (aOnClickListener != null) {
                        aOnClickListener.onClick(aView);
                    }
                } else { // show detail view on click

                    // Maps the tap to a row and clamps it to a valid index. Example: paddingTop
                    // 10, line height 40 and tap y 95 give (95-10)/40 = 2.125, so row 2.
                    final int current = Math.max(0, Math.min((int)((aOnClickAtY - getPaddingTop()) / aLineHeight), aPinBroadcasts.length - 1));
                    // The detail screen opens only when episodes exist, the host is an
                    // AbstractPhoneKlackActivity, and that activity accepts the row's time.
                    if (aPinBroadcasts.length > 0 && getContext() instanceof AbstractPhoneKlackActivity && ((AbstractPhoneKlackActivity)getContext()).testTimeRemoteUsable(aPinBroadcasts[current].time)) {
                        ProgramDetailActivity.startActivity(getContext(), aPinBroadcasts[current].id, BroadcastDataNG.obtainDetails(aPinBroadcasts));
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(final MotionEvent aEvent) {

        if (aEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN is recorded, so the click handler sees where the gesture started,
            // not where it ended.
            aOnClickAtX = aEvent.getX();
            aOnClickAtY = aEvent.getY();
        }

        return super.onTouchEvent(aEvent);
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        // Registered only while attached, so the service holds no reference to a detached view.
        GlobalTextScaleService.registerObserver(this);

        // Re-reads the scale because it may have changed while the view was detached and
        // unobserved.
        updateSizes(GlobalTextScaleService.getTextScale(getContext()));
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        GlobalTextScaleService.unregisterObserver(this);
    }

    @Override
    public void onGlobalTextScaleChanged(float aScale) {

        updateSizes(aScale);

        // updateSizes already clears the cache; this call repeats that.
        clearCalculated(false);

        // A new scale changes the line height, and with it the measured height.
        requestLayout();
    }

    private void clearCalculated(final boolean aFullReset) {

        aCalculated = false;

        aTmpEllipseSequenceWidth = -1;
    }

    /**
     * Derives every metric from density times text scale. Example: density 2 and scale 1 give 32px
     * text, a 40px fade length, 24px column padding and a line height of font spacing plus 14px.
     */
    private void updateSizes(final float aScale) {

        final float density = getResources().getDisplayMetrics().density;

        aTextPaintNormal.setTextSize(density * aScale * 16);
        aTextPaintTime.setTextSize(density * aScale * 16);

        aTextShaderStrength = density * aScale * 20;

        aLineHeight = aTextPaintNormal.getFontSpacing() + (density * aScale * 7);
        // Baseline offset inside a line: the line height minus the descent, lifted by a further
        // 3.5 scaled units.
        aLineBase = aLineHeight - aTextPaintNormal.descent() - (density * aScale * 3.5f);

        aTextPadding = (density * aScale * 12);

        clearCalculated(false);
    }

    @Override
    protected void onMeasure(final int aWidthMeasureSpec, final int aHeightMeasureSpec) {

        // Height is one line per visible row plus vertical padding. Example: line height 40 with
        // eight episodes collapsed gives 5 rows, so 200px plus padding.
        int h = (int)(aLineHeight * (aCollapsed ? Math.min(MAX_EPISODES_COLLAPSED, aPinBroadcasts.length) : aPinBroadcasts.length)) + getPaddingTop() + getPaddingBottom();
        switch (MeasureSpec.getMode(aHeightMeasureSpec)) {

            case MeasureSpec.EXACTLY: // normal layout manners can handle this mode
                h = MeasureSpec.getSize(aHeightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST: // expand to requested mode, but respect size if smaller
                // Falls through to default, which keeps the value already clamped here.
                h = Math.min(h, MeasureSpec.getSize(aHeightMeasureSpec));
            default: // just use current size for how it relates to requested bounds
                break;
        }

        // Width takes whatever the parent offers, with the horizontal padding as the minimum.
        setMeasuredDimension(getDefaultSize(getPaddingLeft() + getPaddingRight(), aWidthMeasureSpec), h);
    }

    @Override
    protected void onSizeChanged(final int aW, final int aH, final int aOldW, final int aOldH) {

        super.onSizeChanged(aW, aH, aOldW, aOldH);

        // Column limits and gradient positions depend on the width, so a width change forces both
        // to be recomputed; a height-only change keeps them.
        if (aW != aOldW) {
            aCalculated = false;
            aFadeShader[0] = null;
            aFadeShader[1] = null;
            aFadeShader[2] = null;
        }
    }

    private void calculate() {

        // The ellipsis width is measured before the cache check, so it is refreshed even when the
        // columns are still valid.
        if (aEllipseSequence != null && aTmpEllipseSequenceWidth < 0) {
            aTmpEllipseSequenceWidth = aTextPaintNormal.measureText(aEllipseSequence);
        }

        if (!aCalculated) {

            final SubBroadcastNG[] broadcasts = aPinBroadcasts;
            final TextPaint paint = aTextPaintNormal;
            final String[] dayString = aTmpDays;
            final float[] dayWidth = aTmpDayWidths;
            final String[] monthString = aTmpMonths;
            final String[] timeString = aTmpTimes;
            final String[] channelString = aTmpChannels;
            final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();

            float maxWidthDay = 0, maxWidthMonth = 0, maxWidthTime = 0, maxWidthChannel = 0, maxWidthTitle;
            final float limitChannel;

            boolean hasTitles = false, fadeChannel = false, fadeTitle = false, fadeEllipsis = false;
            aFade.clear();

            for (int i = 0; i < broadcasts.length; ++i) {
                // Broadcast times are in seconds, while Calendar expects milliseconds.
                calendar.setTimeInMillis(broadcasts[i].time * 1000L);

                // Day widths are kept per row because each day number is drawn right-aligned
                // against aTmpDayOffset.
                dayString[i] = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)) + ". ";
                float w = paint.measureText(dayString[i]);
                dayWidth[i] = w;
                if (w > maxWidthDay) {
                    maxWidthDay = w;
                }

                monthString[i] = MONTHS[calendar.get(Calendar.MONTH)];
                w = paint.measureText(monthString[i]);
                if (w > maxWidthMonth) {
                    maxWidthMonth = w;
                }

                timeString[i] = broadcasts[i].getNormalizedTimeString();
                w = paint.measureText(timeString[i]);
                if (w > maxWidthTime) {
                    maxWidthTime = w;
                }

                aTmpTitles[i] = broadcasts[i].episodeTitle;
                if (aTmpTitles[i] != null) {
                    hasTitles = true;
                }
            }

            // we have three main columns: title and channel are stretchable
            if (hasTitles) {
                // With titles, the channel column may use a third of the space left after the
                // fixed columns. Example: width 600, day 40, month 40, time 60 and padding 12 give
                // (600-140-36)/3 = 141.33px.
                limitChannel = (getWidth() - maxWidthDay - maxWidthMonth - maxWidthTime - aTextPadding * 3) / 3;
            } else {
                limitChannel = getWidth() - maxWidthDay - maxWidthMonth - maxWidthTime - aTextPadding * 2;
            }

            // calculate channel widths next
            for (int i = 0; i < broadcasts.length; ++i) {

                // A channel id of -1, an unknown channel or a null name all fall through to the
                // null assignment below, so that row draws no channel.
                if (broadcasts[i].channelId != -1) {
                    final Channel channel = AbstractSession.getChannelById(broadcasts[i].channelId);
                    if (channel != null) {
                        channelString[i] = channel.getNameClean();
                        if (channelString[i] != null) {
                            final float w = paint.measureText(channelString[i]);
                            if (w > limitChannel) {
                                // too wide: limit the column and fade out the name
                                aFade.add(i * 2);
                                maxWidthChannel = limitChannel;
                                fadeChannel = true;
                            } else if (w > maxWidthChannel) {
                                maxWidthChannel = w;
                            }
                            // Skips the null reset below for a usable name.
                            continue;
                        }
                    }
                }

                channelString[i] = null;
            }

            // ready to assign real offsets
            aTmpDayOffset = getPaddingLeft() + maxWidthDay;
            aTmpTimeOffset = aTmpDayOffset + maxWidthMonth + aTextPadding;
            aTmpChannelOffset = aTmpTimeOffset + maxWidthTime + aTextPadding;
            // When no row has a channel, the title column starts right after the time column and
            // adds no extra padding.
            aTmpTitleOffset = aTmpChannelOffset + (maxWidthChannel > 0 ? maxWidthChannel + aTextPadding : 0);

            maxWidthTitle = getWidth() - getPaddingRight() - aTmpTitleOffset;

            if (hasTitles) {
                for (int i = 0; i < broadcasts.length; ++i) {
                    if (aTmpTitles[i] != null) {
                        final float w = paint.measureText(aTmpTitles[i]);
                        // Row index 4 in a collapsed view with more than five episodes shares its
                        // line with the ellipsis, so its title must fit in the space left of the
                        // ellipsis; it uses the separate ellipsis shader.
                        if (i == MAX_EPISODES_COLLAPSED - 1 && aPinBroadcasts.length > MAX_EPISODES_COLLAPSED && aCollapsed && w > maxWidthTitle - aTmpEllipseSequenceWidth) {
                            aFade.add(i * 2 + 1);
                            fadeEllipsis = true;
                        } else if (w > maxWidthTitle) {
                            aFade.add(i * 2 + 1);
                            fadeTitle = true;
                        }
                    }
                }
            }

            // build up shaders
            if (fadeChannel) {
                // Gradient from opaque to transparent over the fade length, ending at the column's
                // right edge. CLAMP keeps text left of it opaque and text past it invisible.
                aFadeShader[0] = new LinearGradient(aTmpChannelOffset + maxWidthChannel - aTextShaderStrength, 0, aTmpChannelOffset + maxWidthChannel, 0, 0xFF132D44, 0x00132D44, Shader.TileMode.CLAMP);
            }

            if (fadeTitle) {
                aFadeShader[1] = new LinearGradient(aTmpTitleOffset + maxWidthTitle - aTextShaderStrength, 0, aTmpTitleOffset + maxWidthTitle, 0, 0xFF132D44, 0x00132D44, Shader.TileMode.CLAMP);
            }

            if (fadeEllipsis) {
                // Same as the title fade, but shifted left by the ellipsis width so the title
                // vanishes before the ellipsis begins.
                aFadeShader[2] = new LinearGradient(aTmpTitleOffset + maxWidthTitle - aTextShaderStrength - aTmpEllipseSequenceWidth, 0, aTmpTitleOffset + maxWidthTitle - aTmpEllipseSequenceWidth, 0, 0xFF132D44, 0x00132D44, Shader.TileMode.CLAMP);
            }

            aCalculated = true;
        }
    }

    @Override
    protected void onDraw(final Canvas aCanvas) {

        super.onDraw(aCanvas);

        calculate();
        // Nothing is drawn until calculate has marked the cache valid.
        if (aCalculated) {

            final TextPaint paint = aTextPaintNormal;
            float y = getPaddingTop();
            final int w = getWidth();
            float baseY = y + aLineBase;

            // Draws the same row count that onMeasure reserved.
            for (int i = 0, max = aCollapsed ? Math.min(MAX_EPISODES_COLLAPSED, aPinBroadcasts.length) : aPinBroadcasts.length; i < max; ++i, y += aLineHeight, baseY += aLineHeight) {

                if (i % 2 == 0) { // highlight by translucent overlay
                    // The clip limits drawColor to this row; save and restore keep the clip from
                    // affecting later rows.
                    aCanvas.save();
                    aCanvas.clipRect(0, y, w, y + aLineHeight);
                    aCanvas.drawColor(0x3F2891D2);
                    aCanvas.restore();
                }

                if (aTmpDays[i] != null) {
                    aCanvas.drawText(aTmpDays[i], aTmpDayOffset - aTmpDayWidths[i], baseY, paint);
                }
                if (aTmpMonths[i] != null) {
                    aCanvas.drawText(aTmpMonths[i], aTmpDayOffset, baseY, paint);
                }
                if (aTmpTimes[i] != null) {
                    aCanvas.drawText(aTmpTimes[i], aTmpTimeOffset, baseY, aTextPaintTime);
                }

                if (aTmpChannels[i] != null) {
                    final boolean fade = aFade.has(i * 2);
                    if (fade) {
                        // While a shader is set, the text takes its colour from the gradient, so
                        // the paint must be reset afterwards because it is shared by all columns.
                        paint.setShader(aFadeShader[0]);
                    }

                    aCanvas.drawText(aTmpChannels[i], aTmpChannelOffset, baseY, paint);

                    if (fade) {
                        paint.setShader(null);
                    }
                }
                if (aTmpTitles[i] != null) {
                    final boolean fade = aFade.has(i * 2 + 1);
                    if (fade) {
                        // Chooses the shader that matches the title's fade case from calculate.
                        paint.setShader(aFadeShader[ aCollapsed && i == MAX_EPISODES_COLLAPSED - 1 && aPinBroadcasts.length > MAX_EPISODES_COLLAPSED ? 2 : 1 ]);
                    }

                    aCanvas.drawText(aTmpTitles[i], aTmpTitleOffset, baseY, paint);

                    if (fade) {
                        paint.setShader(null);
                    }
                }
                // Drawn only after its width has been measured as positive, so a missing sequence
                // is never drawn.
                if (i == MAX_EPISODES_COLLAPSED - 1 && aCollapsed && aTmpEllipseSequenceWidth > 0 && aPinBroadcasts.length > MAX_EPISODES_COLLAPSED) {
                    paint.setColor(0xFF1E7EA5);
                    aCanvas.drawText(aEllipseSequence, getWidth() - getPaddingRight() - aTmpEllipseSequenceWidth, baseY, paint);
                    // Restores the normal text colour, because the same paint draws every later
                    // row.
                    paint.setColor(0xFF4F4A47);
                }
            }
        }
    }

    public void setBroadcast(final BroadcastNG aBroadcast) {

        // A null broadcast or a null episode list both become the shared empty array.
        SubBroadcastNG[] bcs = aBroadcast != null ? aBroadcast.moreEpisodes : null;
        if (bcs == null) {
            bcs = SubBroadcastNG.EMPTY;
        }

        // Compares references, so passing the same array again does nothing even if its contents
        // changed.
        if (aPinBroadcasts != bcs) {
            if (bcs.length == 0) {
                // Visibility changes trigger a relayout on their own; a different row count needs
                // requestLayout; the same count only needs a redraw.
                setVisibility(View.GONE);
            } else if (aPinBroadcasts.length == 0) {
                setVisibility(View.VISIBLE);
            } else if (bcs.length != aPinBroadcasts.length) {
                requestLayout();
            } else {
                invalidate();
            }

            aPinBroadcasts = bcs;

            aCalculated = false;

            // ensure temporary data is aligned to highest count
            if (aTmpDays.length < bcs.length) {

                aTmpDays = new String[bcs.length];
                aTmpDayWidths = new float[bcs.length];
                aTmpMonths = new String[bcs.length];
                aTmpTimes = new String[bcs.length];
                aTmpChannels = new String[bcs.length];
                aTmpTitles = new String[bcs.length];
            }
        }
    }

    public boolean isCollapsed() {

        return aCollapsed;
    }

    public void setCollapsed(final boolean aCollapsed) {

        if (this.aCollapsed != aCollapsed) {
            this.aCollapsed = aCollapsed;

            // Collapsing only changes the row count when more than five episodes exist, so no
            // relayout is requested otherwise.
            if (getVisibility() != GONE && aPinBroadcasts != null && aPinBroadcasts.length > MAX_EPISODES_COLLAPSED) {
                requestLayout();
            }
        }
    }

    public void setEllipseSequence(final String aEllipseSequence) {

        // Compares references; a new string instance with equal text still resets the cached
        // width.
        if (this.aEllipseSequence != aEllipseSequence) {
            this.aEllipseSequence = aEllipseSequence;
            aTmpEllipseSequenceWidth = -1;

            requestLayout();
        }
    }

    /**
     * Does not replace the internal row handler; the listener given here receives only ellipsis
     * taps.
     */
    @Override
    public void setOnClickListener(final OnClickListener aOnClickListener) {

        this.aOnClickListener = aOnClickListener;
    }
}
