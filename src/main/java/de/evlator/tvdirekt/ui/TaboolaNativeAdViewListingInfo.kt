/*
 * A custom View that draws two text blocks straight onto its canvas: a single top line taken from
 * the ad body and a title of up to two lines taken from the ad title. Text sizes, colour and
 * offsets are fixed once in init from the display density and whether the app runs as a tablet.
 * update stores the new strings and clears the matching TextStruct cache, and onDraw lays out any
 * cleared or missing cache for the current width before drawing it. A width change or a detach
 * also clears both caches.
 */
package de.evlator.tvdirekt.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import de.evlator.ads.TaboolaAdData
import de.evlator.gong.app.AbstractApplication
import de.evlator.base.ui.util.MetricUtil
import de.evlator.ui.util.TextStruct
import de.evlator.ui.util.TypefaceCache

import dalvodex.tvdirekt.R

class TaboolaNativeAdViewListingInfo @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0) : View(context, attrs, defStyle) {

    private val aTypefaceNormal: Typeface
    private val aTypefaceBold: Typeface

    private val aPaintGeneral: TextPaint
    private val aPaintTitle: TextPaint

    private val aPadLeft: Int
    private val aPadRight: Int
    private val aPadRightBadge: Int
    private val aBaselineTop: Float
    private val aBaselineTitle: Float
    private val aLineHeightTitle: Float
    private val aLineHeightTop: Float
    private val aFadeStrength: Float

    /**
     * Last strings passed to update; a null string skips its block in onDraw.
     */
    private var aPinTitle: String? = null
    private var aPinTop: String? = null
    /**
     * Created on first draw and laid out again whenever lineCount is negative; update, a width
     * change and detach clear them.
     */
    private var aTmpTitleStruct: TextStruct? = null
    private var aTmpTopStruct: TextStruct? = null

    init {
        val aResources = context.resources
        val aDisplayMetrics = aResources.displayMetrics
        val density = aDisplayMetrics.density
        // typefaces
        aTypefaceNormal = TypefaceCache.getAssetTypeface(context, "OpenSans-Bold")
        aTypefaceBold = TypefaceCache.getAssetTypeface(context, "OpenSans-ExtraBold")
        // sizes
        val aIsTablet = AbstractApplication.isTabletApp(context)
        val aPtSizeText: Float
        val aPtSizeTitle: Float
        val aColor: Int
        // Tablets use larger point sizes and a colour resource, and phones use plain black;
        // MetricUtil.ptToPx converts the sizes to pixels.
        if (aIsTablet) {
            aPtSizeText = 7.25f
            aPtSizeTitle = 8.333f
            aColor = ContextCompat.getColor(context, R.color.black_85_percent)
        }
        else {
            aPtSizeText = 6.5f
            aPtSizeTitle = 7.5f
            aColor = Color.BLACK
        }
        // paints
        // general
        aPaintGeneral = TextPaint(TextPaint.ANTI_ALIAS_FLAG or TextPaint.DITHER_FLAG)
        aPaintGeneral.textSize = MetricUtil.ptToPx(aPtSizeText, context)
        aPaintGeneral.typeface = aTypefaceNormal
        aPaintGeneral.color = aColor
        // title
        aPaintTitle = TextPaint(TextPaint.ANTI_ALIAS_FLAG or TextPaint.DITHER_FLAG)
        aPaintTitle.textSize = MetricUtil.ptToPx(aPtSizeTitle, context)
        aPaintTitle.typeface = aTypefaceBold
        aPaintTitle.color = aColor
        // metrics
        aPadLeft = (density * 7.66f + 0.5f).toInt() + paddingLeft
        aPadRight = (density * 7.0f + 0.5f).toInt() + paddingRight
        // Used in place of aPadRight for the top line, so it reserves a wider strip on the right;
        // with no rounding term, density 2.625 gives 144.375, which becomes 144.
        aPadRightBadge = (density * 55.0f).toInt()
        // ascent() is negative, so subtracting it places the baseline one ascent below a 3.666 dp
        // top offset, which keeps the glyph tops at that offset.
        aBaselineTop = density * 3.666f - aPaintGeneral.ascent()
        aBaselineTitle = density * 38.66657f
        aLineHeightTitle = density * 16.571428f
        // The top line advances by 90 percent of the font's ascent-to-descent span.
        aLineHeightTop = (-aPaintGeneral.ascent() + aPaintGeneral.descent()) * 0.9f
        aFadeStrength = density * 20f
    }

    fun update(data: TaboolaAdData?) {
        // Only a changed string clears its cache and requests a redraw; identical data causes no
        // work.
        var aDoInvalidate: Boolean = false
        // title
        val aNewTitle = data?.title
        if (!TextUtils.equals(aPinTitle, aNewTitle)) {
            aPinTitle = aNewTitle
            aTmpTitleStruct?.clear()
            aDoInvalidate = true
        }
        // top
        val aNewTop = data?.body
        if (!TextUtils.equals(aPinTop, aNewTop)) {
            aPinTop = aNewTop
            aTmpTopStruct?.clear()
            aDoInvalidate = true
        }
        if (aDoInvalidate) {
            invalidate()
        }
    }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only the width affects wrapping, so height-only changes keep the cached layouts.
        if (w != oldw) {
            clearImmediate()
        }
    }
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearImmediate()
    }
    private fun clearImmediate() {
        aTmpTitleStruct?.clear()
        aTmpTopStruct?.clear()
    }

    override fun onDraw(canvas: Canvas) {
        // Example at density 3 with no padding and a width of 1080: aPadLeft is 23, so the top
        // line wraps in 1080 - 23 - 165 = 892 px and the title in 1080 - 23 - 21 = 1036 px. Each
        // block is drawn at 0,0 after translating the canvas to its left pad and baseline.
        val aWidth = width
        // top
        aPinTop?.also {
            if (aTmpTopStruct?.lineCount ?: -1 < 0) {
                if (aTmpTopStruct == null) {
                    aTmpTopStruct = TextStruct()
                }
                aTmpTopStruct?.update(it, aWidth - aPadLeft - aPadRightBadge, 1, true, aFadeStrength, aPaintGeneral)
            }
            canvas.save()
            canvas.translate(aPadLeft.toFloat(), aBaselineTop)
            aTmpTopStruct?.drawText(canvas, 0f, 0f, aLineHeightTop, aPaintGeneral)
            canvas.restore()
        }
        // title
        aPinTitle?.also {
            if (aTmpTitleStruct?.lineCount ?: -1 < 0) {
                if (aTmpTitleStruct == null) {
                    aTmpTitleStruct = TextStruct()
                }
                aTmpTitleStruct?.update(it, aWidth - aPadLeft - aPadRight, 2, true, aFadeStrength, aPaintTitle)
            }
            canvas.save()
            canvas.translate(aPadLeft.toFloat(), aBaselineTitle)
            aTmpTitleStruct?.drawText(canvas, 0f, 0f, aLineHeightTitle, aPaintTitle)
            canvas.restore()
        }
    }

}
