/*
 * Ties a Translation to a view's window attachment. It registers itself as an attach listener on
 * construction and attaches right away if the view is already attached. It then attaches and
 * detaches as the view does, and routes each translated text to the text or the hint. recycle()
 * must be called before dropping it, or the listener stays registered on the view.
 */
package de.evlator.widget.util

import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import de.evlator.translation.Translation

internal class TranslationObject(
    private val mView: View,
    translationKey: String?,
    translationRes: Int,
    private val mHint: Boolean
) : Translation(translationKey, translationRes),
    View.OnAttachStateChangeListener {

    init {
        mView.addOnAttachStateChangeListener(this)
        if (mView.isAttachedToWindow) {
            attach(mView.resources)
        }
    }

    override fun onViewAttachedToWindow(view: View) {
        attach(mView.resources)
    }

    override fun onViewDetachedFromWindow(view: View) {
        detach()
    }

    override fun updateTranslation(translationText: CharSequence?, translationString: String?) {
        val mView = mView
        // TextInputLayout is not a TextView, so it is checked separately and always receives the
        // hint, whatever mHint says.
        if (mView is TextView) {
            if (mHint) {
                updateHint(mView, translationText)
            } else {
                updateText(mView, translationText)
            }
        } else if (mView is TextInputLayout) {
            updateHint(mView, translationText)
        }
    }

    fun recycle() {
        mView.removeOnAttachStateChangeListener(this)
        // detach only runs when attached, matching the attach done in init or
        // onViewAttachedToWindow.
        if (mView.isAttachedToWindow) {
            detach()
        }
    }
}
