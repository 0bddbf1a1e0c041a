/*
 * Gives an AppCompatButton the fonts per state, the underline and the translatable text of a
 * TextHelper, which is built from the same attributes and default style. The Translatable members
 * read and write through the helper. When the helper resolves a translation, it calls
 * updateTranslation, which puts the result into the button's text. The state, attach, detach and
 * draw callbacks run the superclass first and then the helper, while the helper's calls surround
 * measuring on both sides.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import de.evlator.translation.Translatable
import de.evlator.widget.util.updateText

/**
 * A button with the fonts per state, underline and translatable text of [TextHelper].
 */
open class Button @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr), Translatable {

    /**
     * The anonymous subclass is the helper's only way back to this view. Only the CharSequence
     * form of the translation is used, and updateText skips it when it equals the current text.
     */
    private val mHelper: TextHelper = object : TextHelper(this, attrs, defStyleAttr) {
        override fun updateTranslation(translationSequence: CharSequence?, translationString: String?) {
            updateText(this@Button, translationSequence)
        }
    }

    override var translationKey: String?
        get() = mHelper.translationKey
        set(value) = mHelper.setTranslationKey(value)

    override var translationRes: Int
        get() = mHelper.translationRes
        set(value) = mHelper.setTranslationRes(value)

    override fun setTranslation(translationKey: String?, translationRes: Int) = mHelper.setTranslation(translationKey, translationRes)

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // called by the super constructor, before the helper exists
        @Suppress("SENSELESS_COMPARISON")
        if (mHelper != null) mHelper.drawableStateChanged()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mHelper.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mHelper.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Because onPostMeasure sits in finally, every onPreMeasure is paired with it, even when
        // super.onMeasure throws.
        mHelper.onPreMeasure(widthMeasureSpec, heightMeasureSpec)
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } finally {
            mHelper.onPostMeasure()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Drawing after super puts whatever the helper paints on top of the button's own text and
        // background.
        super.onDraw(canvas)
        mHelper.onDraw(canvas)
    }
}
