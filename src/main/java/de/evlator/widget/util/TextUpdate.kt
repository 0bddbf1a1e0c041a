/*
 * Text and hint setters that first compare with TextUtils.equals, which treats two nulls as equal
 * and compares characters only. A new value with the same characters but different spans is
 * therefore not applied.
 */
package de.evlator.widget.util

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout

/**
 * Sets the text, leaving an equal text alone so that no layout pass follows.
 */
fun updateText(view: TextView, text: CharSequence?) {
    if (!TextUtils.equals(view.text, text)) {
        view.text = text
    }
}

/**
 * Sets the hint of a TextView or a TextInputLayout, leaving an equal hint alone.
 */
fun updateHint(view: View, hint: CharSequence?) {
    // TextInputLayout is tested first because it is not a TextView. Any other kind of view is left
    // untouched.
    if (view is TextInputLayout) {
        if (!TextUtils.equals(view.hint, hint)) {
            view.hint = hint
        }
    } else if (view is TextView) {
        if (!TextUtils.equals(view.hint, hint)) {
            view.hint = hint
        }
    }
}
