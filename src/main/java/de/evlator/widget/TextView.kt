/*
 * Gives an AppCompatTextView the fonts per state, the underline and the translatable text of a
 * TextHelper, with the same delegation and callback order as the other widgets. It can also route
 * link taps to an OnURLClickListener. Setting a listener installs the shared URLMovementMethod. On
 * each touch, that object reads the listener from the view, finds the URLSpan under an up event
 * and calls the callback that matches the link's scheme. Anything else goes back to
 * LinkMovementMethod.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import de.evlator.translation.Translatable
import de.evlator.widget.util.updateText

/**
 * A text view with the fonts per state, underline and translatable text of [TextHelper]. With an
 * [OnURLClickListener][Companion.OnURLClickListener] its links go to the listener instead of an app.
 */
open class TextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr), Translatable {

    /**
     * A resolved translation becomes the view's text through updateText, which leaves an equal
     * text untouched.
     */
    private val mHelper: TextHelper = object : TextHelper(this, attrs, defStyleAttr) {
        override fun updateTranslation(translationSequence: CharSequence?, translationString: String?) {
            updateText(this@TextView, translationSequence)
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
        // The finally guarantees onPostMeasure follows every onPreMeasure, even when measuring
        // throws.
        mHelper.onPreMeasure(widthMeasureSpec, heightMeasureSpec)
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } finally {
            mHelper.onPostMeasure()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mHelper.onDraw(canvas)
    }

    /**
     * Read by URLMovementMethod on each touch, so changing it takes effect on the next tap without
     * reinstalling the movement method.
     */
    private var mOnURLClickListener: Companion.OnURLClickListener? = null

    /**
     * Setting a listener installs the shared URLMovementMethod. Passing null keeps the current
     * movement method, and URLMovementMethod then finds no listener and leaves every touch to
     * LinkMovementMethod.
     */
    fun setOnURLClickListener(listener: Companion.OnURLClickListener?) {
        mOnURLClickListener = listener
        if (listener != null) {
            movementMethod = URLMovementMethod
        }
    }

    companion object {
        interface OnURLClickListener {
            fun onURLClick(view: View, url: String)

            fun onTelURLClick(view: View, url: String)

            fun onMailURLClick(view: View, url: String)
        }

        /**
         * Hands a tapped link to the view's listener by its scheme: "tel:", "mailto:" or any other.
         */
        private object URLMovementMethod : LinkMovementMethod() {
            override fun onTouchEvent(widget: android.widget.TextView, buffer: Spannable, event: MotionEvent): Boolean {
                // as? yields null for a platform TextView that is not this class, which then gets
                // only the default link handling.
                val listener = (widget as? TextView)?.mOnURLClickListener
                val layout = widget.layout
                // Only a finger lift on a laid-out view is examined, so down and move events
                // always reach LinkMovementMethod.
                if (listener != null && layout != null && event.action == MotionEvent.ACTION_UP) {
                    // Converts the touch into layout coordinates. A tap at x=50 in a view with
                    // 10px total left padding, scrolled 20px, hits layout x=60.
                    val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
                    val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
                    // The line comes from y first, and then the character offset nearest to x on
                    // that line.
                    val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
                    // getSpans with the same start and end returns the spans covering that point.
                    // When several links overlap, only the first is used.
                    val span = buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
                    if (span != null) {
                        val url = span.url
                        when {
                            // Both scheme checks ignore case, so "TEL:" and "Mailto:" links still
                            // reach their callbacks. The full url, scheme included, is passed on.
                            url.startsWith("tel:", ignoreCase = true) -> listener.onTelURLClick(widget, url)
                            url.startsWith("mailto:", ignoreCase = true) -> listener.onMailURLClick(widget, url)
                            else -> listener.onURLClick(widget, url)
                        }
                        // Returning true consumes the up event, so LinkMovementMethod does not
                        // handle that link itself.
                        return true
                    }
                }
                // Taps off any link, views without a listener or layout, and all other actions
                // fall through to the default handling.
                return super.onTouchEvent(widget, buffer, event)
            }
        }
    }
}
