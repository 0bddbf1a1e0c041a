package de.evlator.widget

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.R

import de.evlator.translation.Translatable
import de.evlator.translation.Translation
import de.evlator.widget.util.updateHint

/**
 * This material widget layout holds a text input field and also supports translatable labels.
 *
 * @see .setTranslation
 */
open class TextInputLayout @JvmOverloads constructor(
    ignoreContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.textInputStyle
) : com.google.android.material.textfield.TextInputLayout(ignoreContext, attrs, defStyleAttr), Translatable {
    private var mTranslation: Translation? = null

    /**
     * Constructs a new widget layout.
     *
     * @param ignoreContext An Android context, to access global services.
     * @param attrs The attributes of the XML tag that is declaring the widget
     * layout (i.e. that brought it into being).
     * @param defStyleAttr An attribute within the theme's style that contains a
     * reference to a style resource that supplies defaults values for
     * the layout. Can be 0 to not look for defaults.
     */
    init {
        var translationKey: String? = null
        var translationRes = 0

        val a = context.theme.obtainStyledAttributes(
            attrs, de.evlator.widgets.R.styleable.TextInputLayout, defStyleAttr, 0
        )
        for (index in 0 until a.indexCount) {
            val attr = a.getIndex(index)
            if (attr == de.evlator.widgets.R.styleable.TextInputLayout_pitTranslationKey) {
                // An empty key is stored as null so it counts as no key in setTranslation.
                translationKey = a.getString(attr)?.takeIf { it.isNotEmpty() }
            } else if (attr == de.evlator.widgets.R.styleable.TextInputLayout_pitTranslationRes) {
                translationRes = a.getResourceId(attr, 0)
            }
        }
        a.recycle()

        setTranslation(translationKey, translationRes)
    }

    override var translationKey: String?
        get() = mTranslation?.translationKey
        set(newTranslationKey) {
        // Keeps the current resource id while replacing only the key; without a translation yet
        // the id is 0.
        mTranslation?.translationRes.also { translationRes ->
            setTranslation(newTranslationKey, translationRes ?: 0)
        }
    }

    override var translationRes: Int
        get() = mTranslation?.translationRes ?: 0
        set(newTranslationRes) {
        mTranslation?.translationKey.also { translationKey ->
            setTranslation(translationKey, newTranslationRes)
        }
    }

    final override fun setTranslation(translationKey: String?, translationRes: Int) {
        // An existing Translation is updated in place; a new one is only created when a key or
        // resource is given.
        if (!translationKey.isNullOrEmpty() || translationRes != 0) {
            mTranslation?.setTranslation(translationKey, translationRes) ?: object :
                Translation(translationKey, translationRes) {
                override fun updateTranslation(translationText: CharSequence?, translationString: String?) {
                    // Label text is passed on as the hint whenever the translation resolves.
                    updateHint(this@TextInputLayout, translationText)
                }
            }.also { translation ->
                if (isAttachedToWindow) {
                    translation.attach(resources)
                }
                mTranslation = translation
            }
        } else {
            // With neither key nor resource the existing translation is still updated with the
            // empty values instead of being dropped.
            mTranslation?.setTranslation(translationKey, translationRes)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        mTranslation?.attach(resources)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Detaching stops updates while the layout is off screen; onAttachedToWindow attaches it
        // again.
        mTranslation?.detach()
    }
}
