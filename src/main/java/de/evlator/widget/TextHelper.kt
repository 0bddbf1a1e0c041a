/*
 * Adds state-dependent typefaces, a per-line underline and key- or resource-based translation to
 * the TextView it wraps. The hosting view must forward its callbacks here. The constructor reads
 * styled attributes. drawableStateChanged resolves the typeface and underline values for the
 * current state. onPreMeasure and onPostMeasure temporarily swap the paint typeface around
 * measuring, the attach and detach callbacks forward to the Translation, and onDraw paints
 * underline bars in the text color. Subclasses receive translated text through updateTranslation.
 */
package de.evlator.widget

import android.graphics.Canvas
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import de.evlator.translation.Translation
import de.evlator.widget.util.DimensionUtil
import de.evlator.widget.util.IntStateList
import de.evlator.widget.util.TypefaceUtil
import de.evlator.widgets.R

abstract class TextHelper(mView: TextView, attrs: AttributeSet?, defStyleAttr: Int) {

    /**
     * Cached typeface for mMeasureWithStyle, built on first use in onPreMeasure and cleared on
     * detach so it is resolved again on the next measure.
     */
    private var mTmpMeasureWithTypeface: Typeface? = null
    /**
     * Holds the paint's own typeface between onPreMeasure and onPostMeasure; non-null only while a
     * swap is in effect.
     */
    private var mTmpMeasureWithTypefaceKeep: Typeface? = null

    /**
     * Underline size and margin resolved by the last drawableStateChanged; both start at 0, so no
     * underline is drawn until a state change has run.
     */
    private var mTmpUnderlineSize: Int = 0
    private var mTmpUnderlineMargin: Int = 0

    private var mTranslation: Translation? = null
    private val mView: TextView = mView
    private val mTypefaceName: String?
    private val mTypefaceStateList: IntStateList
    /**
     * -1 means measuring uses the current typeface unchanged; any other value is a typeface state
     * used only while measuring.
     */
    private val mMeasureWithStyle: Int
    private val mUnderlineSize: IntStateList
    private val mUnderlineMargin: IntStateList

    val translationKey: String?
        get() = mTranslation?.translationKey

    val translationRes: Int
        get() = mTranslation?.translationRes ?: 0

    init {

        val context = mView.context

        var typefaceName: String? = null
        var typefaceStateList = TypefaceUtil.loadStateListFromAttributes(
            context, attrs, defStyleAttr
        )
        var typefaceMeasureWithStyle = -1

        var underlineSize: IntStateList? = null
        var underlineMargin: IntStateList? = null

        var translationKey: String? = null
        var translationRes = 0

        val a =
            context.theme.obtainStyledAttributes(attrs, R.styleable.PitTextHelper, defStyleAttr, 0)
        for (i in 0 until a.indexCount) {
            val index = a.getIndex(i)
            if (index == R.styleable.PitTextHelper_pitFont) {
                // An empty font name is stored as null, the same as an absent attribute.
                typefaceName = a.getString(R.styleable.PitTextHelper_pitFont)?.ifEmpty { null }
            } else if (index == R.styleable.PitTextHelper_pitFontMeasureWithStyle) {
                typefaceMeasureWithStyle = a.getInt(index, -1)
            } else if (index == R.styleable.PitTextHelper_pitUnderlineSize) {
                underlineSize = DimensionUtil.loadDimensionPixelSize(context, a, index, 0)
            } else if (index == R.styleable.PitTextHelper_pitUnderlineMargin) {
                underlineMargin = DimensionUtil.loadDimensionPixelOffset(context, a, index, 0)
            } else if (index == R.styleable.PitTextHelper_pitTranslationKey) {
                translationKey = a.getString(index)?.ifEmpty { null }
            } else if (index == R.styleable.PitTextHelper_pitTranslationRes) {
                translationRes = a.getResourceId(index, 0)
            }
        }
        a.recycle()

        // With neither a key nor a resource, no Translation object is created here.
        setTranslation(translationKey, translationRes)

        // without an explicit measure style, measure with the state having the largest style bits,
        // but only if the states actually differ from the default
        if (typefaceMeasureWithStyle == -1) {
            // Picks the value with the largest low ten bits, starting from the default. Example:
            // default 0, values [1, 0]; 1 raises the maximum to 1 and becomes the state, then 0
            // marks a difference, so measuring uses 1. With default 2 and values [2], nothing
            // changes and the result is -1.
            if (typefaceStateList.values.isNotEmpty()) {
                var stateMaxStyle: Int
                var stateDifferentStyle: Boolean

                var state = typefaceStateList.defaultValue
                stateMaxStyle = state and 0x3FF
                stateDifferentStyle = false

                for (state2 in typefaceStateList.values) {
                    val style2 = state2 and 0x3FF

                    if (style2 > stateMaxStyle) {
                        stateMaxStyle = style2
                        state = state2
                    } else if (style2 < stateMaxStyle) {
                        // Only a value lower than the maximum seen so far counts as different; a
                        // lower value met before a higher one does not set this flag.
                        stateDifferentStyle = true
                    }
                }
                // Compares the whole state value, not only the masked bits.
                if (state != typefaceStateList.defaultValue || stateDifferentStyle) {
                    typefaceMeasureWithStyle = state
                } else {
                    typefaceMeasureWithStyle = -1
                }
            } else {
                typefaceMeasureWithStyle = -1
            }
        }

        mTypefaceName = typefaceName
        mTypefaceStateList = typefaceStateList
        mMeasureWithStyle = typefaceMeasureWithStyle

        mUnderlineSize = underlineSize ?: IntStateList.valueOf(0)
        mUnderlineMargin = underlineMargin ?: IntStateList.valueOf(0)
    }

    abstract fun updateTranslation(
        translationSequence: CharSequence?,
        translationString: String?
    )

    fun setTranslationKey(newTranslationKey: String?) {
        setTranslation(newTranslationKey, mTranslation?.translationRes ?: 0)
    }

    fun setTranslationRes(newTranslationRes: Int) {
        setTranslation(mTranslation?.translationKey, newTranslationRes)
    }

    fun setTranslation(newTranslationKey: String?, newTranslationRes: Int) {
        // Clearing both only updates an existing Translation; none is created just to hold empty
        // values.
        if (newTranslationKey.isNullOrEmpty() && newTranslationRes == 0) {
            mTranslation?.setTranslation(newTranslationKey, newTranslationRes)
        } else {
            val old = mTranslation
            if (old != null) {
                old.setTranslation(newTranslationKey, newTranslationRes)
            } else {
                val translation = object : Translation(newTranslationKey, newTranslationRes) {
                    override fun updateTranslation(
                        translationSequence: CharSequence?,
                        translationString: String?
                    ) {
                        this@TextHelper.updateTranslation(translationSequence, translationString)
                    }
                }

                // If the view is already attached, onAttachedToWindow has already run, so the new
                // Translation is attached right away.
                if (mView.isAttachedToWindow) {
                    translation.attach(mView.resources)
                }
                mTranslation = translation
            }
        }
    }

    fun drawableStateChanged() {
        val drawableState = mView.drawableState
        val context = mView.context
        // The typeface is reassigned on every state change, even when the resolved state is
        // unchanged.
        mView.typeface = TypefaceUtil.getTypeface(
            context, mTypefaceName, mTypefaceStateList.getValueForState(drawableState)
        )

        val underlineSize = mUnderlineSize.getValueForState(drawableState)
        val underlineMargin = mUnderlineMargin.getValueForState(drawableState)
        // Only a change of size or margin triggers a redraw; onDraw reads the size from these
        // cached fields.
        if (mTmpUnderlineSize != underlineSize || mTmpUnderlineMargin != underlineMargin) {
            mTmpUnderlineSize = underlineSize
            mTmpUnderlineMargin = underlineMargin
            mView.invalidate()
        }
    }

    fun onAttachedToWindow() {
        mTranslation?.attach(mView.resources)
    }

    fun onDetachedFromWindow() {
        mTranslation?.detach()
        mTmpMeasureWithTypeface = null
    }

    fun onPreMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mMeasureWithStyle != -1) {
            val wmode = View.MeasureSpec.getMode(widthMeasureSpec)
            val hmode = View.MeasureSpec.getMode(heightMeasureSpec)

            // Measuring is skipped only when both dimensions are EXACTLY, since the text's size
            // then cannot affect the result.
            if (wmode != View.MeasureSpec.EXACTLY || hmode != View.MeasureSpec.EXACTLY) {
                // onPostMeasure must follow each such call, or the paint keeps the measuring
                // typeface.
                mTmpMeasureWithTypefaceKeep = mView.paint.typeface

                mView.paint.typeface =
                    mTmpMeasureWithTypeface ?: TypefaceUtil.getTypeface(
                        mView.context, mTypefaceName, mMeasureWithStyle
                    ).also {
                        mTmpMeasureWithTypeface = it
                    }
            }
        }
    }

    fun onPostMeasure() {
        // Restores only when a swap happened, and clears the field so a repeated call does
        // nothing.
        mTmpMeasureWithTypefaceKeep?.let {
            mTmpMeasureWithTypefaceKeep = null
            mView.paint.typeface = it
        }
    }

    fun onDraw(canvas: Canvas) {
        val drawableState = mView.drawableState

        val underlineSize = mTmpUnderlineSize
        // The size comes from the cache, but the margin below is resolved again from the current
        // drawable state.
        if (underlineSize > 0) {
            val l = mView.layout
            if (l != null && l.lineCount != 0) {

                val cd = mView.compoundDrawables
                val underlineMargin = mUnderlineMargin.getValueForState(drawableState).toFloat()

                // Top of the text layout inside the view. Example for centered text: height 100,
                // padding 10 and 10, layout height 40 gives (100 - 20 - 40) / 2 + 10 = 30.
                val textY0: Int = when (mView.gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                    Gravity.TOP -> mView.paddingTop
                    Gravity.BOTTOM -> {
                        mView.height - mView.paddingBottom - l.height
                    }

                    else -> {
                        (mView.height - mView.paddingTop - mView.paddingBottom - l.height) / 2 + mView.paddingTop
                    }
                }
                val jst = Gravity.getAbsoluteGravity(
                    mView.gravity, mView.layoutDirection
                ) and Gravity.HORIZONTAL_GRAVITY_MASK
                // Left and right insets are the padding plus a left (index 0) or right (index 2)
                // compound drawable and its padding, when present.
                val cd0w = mView.paddingLeft + (cd[0]?.let { mView.compoundDrawablePadding + it.intrinsicWidth }
                    ?: 0)
                val cd1w = mView.paddingRight + (cd[2]?.let { mView.compoundDrawablePadding + it.intrinsicWidth }
                    ?: 0)
                val viewWidth = mView.width
                val viewScrollX = mView.scrollX

                for (lineIndex in 0 until l.lineCount) {
                    val textX0: Float
                    val textY1: Float
                    val textX1: Float
                    val textY2: Float
                    val lx = l.getLineBaseline(lineIndex).toFloat()
                    // low is the x of the line start relative to the scroll; widthUsed is the x at
                    // the line's visible end.
                    val low = l.getPrimaryHorizontal(l.getLineStart(lineIndex)) - viewScrollX
                    val widthUsed = l.getSecondaryHorizontal(l.getLineVisibleEnd(lineIndex))

                    when (jst) {
                        Gravity.LEFT -> {
                            // Left gravity places the bar at the left inset plus the line's own
                            // start offset.
                            textX0 = cd0w + low + viewScrollX
                        }

                        Gravity.RIGHT -> {
                            // Right gravity fills the space left between the insets, so the bar
                            // ends at the right inset.
                            textX0 =
                                ((viewWidth - cd0w - cd1w - widthUsed + low) + cd0w) + viewScrollX
                        }

                        else -> {
                            textX0 =
                                ((viewWidth - cd0w - cd1w - widthUsed + low) / 2f + cd0w) + viewScrollX
                        }
                    }
                    // The bar starts underlineMargin below the baseline, spans from the line start
                    // to its visible end and is underlineSize pixels tall.
                    textY1 = lx + textY0 + underlineMargin
                    textX1 = textX0 + widthUsed - (low + viewScrollX)
                    textY2 = textY1 + underlineSize

                    // Clipping to the bar and filling with drawColor paints it in the current text
                    // color; the finally block restores the canvas even if drawing throws.
                    val saveCount = canvas.save()
                    canvas.clipRect(textX0, textY1, textX1, textY2)
                    try {
                        canvas.drawColor(mView.currentTextColor)
                    } finally {
                        canvas.restoreToCount(saveCount)
                    }
                }
            }
        }
    }
}
