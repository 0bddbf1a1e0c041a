/*
 * Draws a native ad's body text near the top edge and its title anchored to the bottom edge, each
 * as at most two lines passed to a TextStruct with a fade strength. The constructor picks text
 * sizes and color for phone or tablet, builds one paint for the body and one for the title, and
 * turns the fixed spacings into pixels with the display density. update() stores changed title and
 * body strings, clears the matching cached TextStruct and invalidates once. onDraw rebuilds a
 * struct only when it is missing or reports a negative line count, then draws it. Width changes
 * and detaching clear both structs.
 */
package de.evlator.tvdirekt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import de.evlator.ads.INativeAdData;
import de.evlator.tvdirekt.app.Application;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.ui.util.TextStruct;
import de.evlator.ui.util.TypefaceCache;

import dalvodex.tvdirekt.R;

public class NativeAdViewListingInfo extends View {

    private final Typeface aTypefaceNormal;
    private final Typeface aTypefaceBold;

    private final TextPaint aPaintTitle;
    /**
     * Body paint; onDraw sets its typeface again on every draw.
     */
    private final TextPaint aPaintGeneral;

    /**
     * Left inset of both texts: 7.66 density-scaled units rounded, plus the padding known at
     * construction, so later setPadding calls do not move the text.
     */
    private final int aPadLeft;
    private final int aPadRight;
    /**
     * Room kept free on the right of the body text: 55 times density, truncated; at density 3 this
     * is 165 px.
     */
    private final int aPadRightBadge;

    /**
     * Baseline of the first body line: 5.666 density-scaled units below the top plus the ascent's
     * size, as ascent() is negative.
     */
    private final float aBaselineBody;
    /**
     * Distance from the bottom edge up to the title's first baseline: 9.33 density-scaled units
     * plus one title line. At density 2 with a 20 px title line this is 38.66, so on a 100 px tall
     * view the baseline lies at 61.34.
     */
    private final float aBaselineTitleNegative;

    /**
     * Natural title line height, descent minus the negative ascent.
     */
    private final float aLineHeightTitle;
    private final float aLineHeightBody;

    /**
     * Fade strength passed to both TextStructs, 20 times density.
     */
    private final float aFadeStrength;

    private String aPinTitle;
    private String aPinBody;

    private TextStruct aTmpTitleStruct;
    private TextStruct aTmpBodyStruct;

    public NativeAdViewListingInfo(@NonNull final Context pContext)
    {
        this(pContext, null);
    }

    public NativeAdViewListingInfo(@NonNull final Context pContext, AttributeSet pAttributeSet)
    {
        this(pContext, pAttributeSet, 0);
    }

    public NativeAdViewListingInfo(@NonNull final Context pContext, AttributeSet pAttributeSet, int pDefStyleAttr)
    {
        this(pContext, pAttributeSet, pDefStyleAttr, 0);
    }

    public NativeAdViewListingInfo(@NonNull final Context pContext, AttributeSet pAttributeSet, int pDefaultStyleAttr, int pDefaultStyleRes)
    {
        super(pContext, pAttributeSet, pDefaultStyleAttr);

        final float lDm = pContext.getResources().getDisplayMetrics().density;

        aTypefaceNormal = TypefaceCache.getAssetTypeface(pContext, "OpenSans-SemiBold");
        aTypefaceBold = TypefaceCache.getAssetTypeface(pContext, "OpenSans-ExtraBold");

        final float lTextBodyPt;
        final float lTextTitlePt;
        final int lTextColor;

        // Phones get smaller point sizes and opaque black text; tablets get larger sizes and a
        // color resource.
        if (!Application.isTabletApp(pContext)) {
            lTextBodyPt = 6f;
            lTextTitlePt = 7.5f;
            lTextColor = 0xFF000000;
        } else {
            lTextBodyPt = 7.25f;
            lTextTitlePt = 8.333f;
            lTextColor = ContextCompat.getColor(pContext, R.color.black_85_percent);
        }

        aPaintGeneral = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG);
        aPaintGeneral.setTextSize(MetricUtil.ptToPx(lTextBodyPt, pContext));
        aPaintGeneral.setTypeface(aTypefaceNormal);
        aPaintGeneral.setColor(lTextColor);


        aPaintTitle = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG);
        aPaintTitle.setTextSize(MetricUtil.ptToPx(lTextTitlePt, pContext));
        aPaintTitle.setTypeface(aTypefaceBold);
        aPaintTitle.setColor(lTextColor);

        // Adding 0.5 before the int cast rounds: at density 3, 7.66 × 3 = 22.98 becomes 23 px.
        aPadLeft = 0 + (int)(7.66f * lDm + 0.5f) + getPaddingLeft();
        aPadRight = 0 + (int)(7f * lDm + 0.5f) + getPaddingRight();

        aPadRightBadge = (int)(lDm * 55f);

        aBaselineBody = (lDm * 5.666f - aPaintGeneral.ascent());

        aLineHeightTitle = (-aPaintTitle.ascent() + aPaintTitle.descent());
        aBaselineTitleNegative = (lDm * 9.33f) + aLineHeightTitle; // 9.33

        // etwas reinziehen
        aLineHeightBody = (-aPaintGeneral.ascent() + aPaintGeneral.descent()) * 0.9f;

        aFadeStrength = lDm * 20f; // 20f

    }

    /**
     * A null ad clears both strings; otherwise its title and body go to the string overload.
     */
    void update(@Nullable final INativeAdData pPin)
    {
        final String lPinTitle;
        final String lPinBody;

        lPinTitle = pPin == null ? null: pPin.getAdTitle();
        lPinBody = pPin == null ? null : pPin.getAdBody();
        update(lPinTitle, lPinBody);
    }

    /**
     * TextUtils.equals treats two nulls as equal, so unchanged input does nothing; each changed
     * field clears only its own struct, and any change invalidates just once.
     */
    void update(@Nullable final String pPinTitle, @Nullable final String pPinBody)
    {
        boolean lNewData = false;
        if (!TextUtils.equals(aPinTitle, pPinTitle)) {
            aPinTitle = pPinTitle;
            if (aTmpTitleStruct != null) {
                aTmpTitleStruct.clear();
            }
            lNewData = true;
        }

        if (!TextUtils.equals(aPinBody, pPinBody)) {
            aPinBody = pPinBody;
            if (aTmpBodyStruct != null) {
                aTmpBodyStruct.clear();
            }
            lNewData = true;
        }

        if (lNewData) {
            invalidate();
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Line breaking depends on width only; a height change keeps the layouts, because the
        // title position is read from getHeight on every draw.
        if (w != oldw) {
            clearImmediate();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        clearImmediate();
    }

    /**
     * Clears without invalidating; the structs are rebuilt on the next draw.
     */
    private void clearImmediate()
    {
        if (aTmpTitleStruct != null) {
            aTmpTitleStruct.clear();
        }
        if (aTmpBodyStruct != null) {
            aTmpBodyStruct.clear();
        }
    }

    @Override
    protected void onDraw(Canvas pCanvas)
    {
        int lPadX;
        final int lWidth = getWidth();
        final int lHeight = getHeight();

        TextPaint lPaint;
        TextStruct lTmpStruct;
        String lText;
        int lCutOff;
        int lPadRightTitleFactor = 1;

        // wir lassen schön Platz für BADGE
        lCutOff = lWidth - aPadLeft - aPadRightBadge;
        // Ausgabe Body
        if (aPinBody != null) {
            // The body breaks against width minus left inset minus the badge room; at 300 px width
            // and density 3 this is 300 − 23 − 165 = 112 px.
            lPadX = aPadLeft;

            lPaint = aPaintGeneral;
            lPaint.setTypeface(aTypefaceNormal);

            lTmpStruct = aTmpBodyStruct;

            // A cached struct with a non-negative line count is reused as is; otherwise it is
            // built with a limit of two lines and the fade strength.
            if (lTmpStruct == null || lTmpStruct.getLineCount() < 0) {
                if (lTmpStruct == null) {
                    lTmpStruct = aTmpBodyStruct = new TextStruct();
                }
                lTmpStruct.update(aPinBody, lCutOff, 2, true, aFadeStrength, lPaint);
            }
            // lTmpStruct muss jetzt updated sein

            pCanvas.save();
            // Body lines are spaced at aLineHeightBody, which is 90 percent of the paint's natural
            // line height.
            pCanvas.translate(lPadX, aBaselineBody);
            lTmpStruct.drawText(pCanvas, 0, 0, aLineHeightBody, lPaint);
            pCanvas.restore();
        }
        // Ausgabe Title
        if (aPinTitle != null) {
            lText = aPinTitle;
            lPadX = aPadLeft;
            // The title gives up only the normal right inset, not the badge room; with a factor of
            // 1 and density 3 on 300 px this is 300 − 23 − 21 = 256 px.
            lCutOff = lWidth - aPadLeft - aPadRight * lPadRightTitleFactor;

            lPaint = aPaintTitle;

            lTmpStruct = aTmpTitleStruct;

            if (lTmpStruct == null || lTmpStruct.getLineCount() < 0) {
                if (lTmpStruct == null) {
                    lTmpStruct = aTmpTitleStruct = new TextStruct();
                }
                lTmpStruct.update(lText, lCutOff, 2, true, aFadeStrength, lPaint);
            }
            // lTmpStruct muss jetzt updated sein

            pCanvas.save();
            // The title origin is measured up from the bottom edge, so it stays anchored when the
            // view's height changes.
            pCanvas.translate(lPadX, lHeight - aBaselineTitleNegative);
            lTmpStruct.drawText(pCanvas, 0, 0, aLineHeightTitle, lPaint);
            pCanvas.restore();
        }
    }
}
