/*
 * Extension functions that bind a translation key, a string resource or both to a view's text or
 * hint. Translatable views take the values directly, but for hints only if they are EditText.
 * TextView and TextInputLayout get a TranslationObject stored in a view tag, with separate tags
 * for text and hint. The object is created on the first non-empty key or non-zero resource and
 * updated on later calls. It is removed and recycled once neither is left. Any other view throws
 * IllegalArgumentException.
 */
package de.evlator.widget.util

import android.view.View
import android.widget.TextView
import androidx.annotation.AnyRes
import androidx.annotation.StringRes
import com.google.android.material.textfield.TextInputLayout
import de.evlator.translation.Translatable
import de.evlator.widget.EditText
import de.evlator.widgets.R

fun View.updateTranslation(translationKey: String?) {
    updateTranslation(translationKey, false)
}

fun View.updateTranslation(@StringRes translationRes: Int) {
    updateTranslation(translationRes, false)
}

fun View.updateTranslation(translationKey: String?, translationRes: Int) {
    updateTranslation(translationKey, translationRes, false)
}

fun View.updateHintTranslation(translationKey: String?) {
    updateTranslation(translationKey, true)
}

fun View.updateHintTranslation(@StringRes translationRes: Int) {
    updateTranslation(translationRes, true)
}

fun View.updateHintTranslation(translationKey: String?, translationRes: Int) {
    updateTranslation(translationKey, translationRes, true)
}

fun View.updateTranslation(translationKey: String?, hint: Boolean) {
    // A Translatable that is not an EditText falls through to the tag-based path for hints.
    if (this is Translatable && (!hint || this is EditText)) {
        this.translationKey = translationKey
    } else if (this is TextView || this is TextInputLayout) {
        val obj = getTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation) as? TranslationObject
        // A null or empty key counts as clearing it.
        if (translationKey?.isNotEmpty() == true) {
            if (obj != null) {
                obj.translationKey = translationKey
            } else {
                setTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation,
                    TranslationObject(this, translationKey, 0, hint))
            }
        } else if (obj != null && obj.translationRes == 0) {
            setTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation, null)
            obj.recycle()
        } else if (obj != null) {
            obj.translationKey = null
        }
    } else {
        throw IllegalArgumentException("view is no instance of Translatable, TextView or TextInputLayout")
    }
}

fun View.updateTranslation(@AnyRes translationRes: Int, hint: Boolean) {
    if (this is Translatable && (!hint || this is EditText)) {
        this.translationRes = translationRes
    } else if (this is TextView || this is TextInputLayout) {
        val obj = getTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation) as? TranslationObject
        if (translationRes == 0) {
            if (obj != null) {
                // Clearing the resource keeps the object, without the resource, while a non-empty
                // key still drives it.
                if (obj.translationKey?.isNotEmpty() != true) {
                    setTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation, null)
                    obj.recycle()
                } else {
                    obj.translationRes = 0
                }
            }
        } else if (obj != null) {
            obj.translationRes = translationRes
        } else {
            setTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation,
                TranslationObject(this, null, translationRes, hint))
        }
    } else {
        throw IllegalArgumentException("view is no instance of Translatable, TextView or TextInputLayout")
    }
}

/**
 * Sets key and resource together. The object survives if either one is non-empty, and otherwise it
 * is removed and recycled.
 */
fun View.updateTranslation(translationKey: String?, @AnyRes translationRes: Int, hint: Boolean) {
    if (this is Translatable && (!hint || this is EditText)) {
        setTranslation(translationKey, translationRes)
    } else if (this is TextView || this is TextInputLayout) {
        val obj = getTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation) as? TranslationObject
        if (translationKey?.isNotEmpty() == true || translationRes != 0) {
            if (obj != null) {
                obj.setTranslation(translationKey, translationRes)
            } else {
                setTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation,
                    TranslationObject(this, translationKey, translationRes, hint))
            }
        } else {
            if (obj != null) {
                setTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation, null)
                obj.recycle()
            }
        }
    } else {
        throw IllegalArgumentException("view is no instance of Translatable, TextView or TextInputLayout")
    }
}
