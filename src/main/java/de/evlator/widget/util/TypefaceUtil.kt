/*
 * Turns font attributes and font names into Typefaces. loadStateListFromAttributes builds an
 * IntStateList of style values that a text helper can query per drawable state. getTypeface
 * combines a cached TypefaceEntry for a name, read from the assets, with one of those styles.
 */
package de.evlator.widget.util

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import de.evlator.widgets.R

/**
 * Fonts by name, loaded from the assets ("fonts/<name>") through [TypefaceEntry], in a style of
 * [Typeface] (NORMAL, BOLD, ITALIC, BOLD_ITALIC).
 */
object TypefaceUtil {
    /**
     * Shared by all callers and threads. Each access locks the map, so each name gets a single
     * TypefaceEntry that is reused afterwards.
     */
    private val mEntries = HashMap<String, TypefaceEntry>()

    /**
     * The font style per state from pitFontStyle, pitFontStylePressed and pitFontStyleSelected;
     * without pitFontStyle the default is android:textStyle.
     */
    @JvmStatic
    fun loadStateListFromAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int): IntStateList {
        val specs = ArrayList<IntArray>(2)
        val values = ArrayList<Int>(2)
        var defaultValue: Int

        // android:textStyle is read first so that it serves as the default for the per-state
        // attributes and for pitFontStyle.
        val t = context.theme.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.textStyle), defStyleAttr, 0)
        defaultValue = t.getInt(0, Typeface.NORMAL)
        t.recycle()

        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.PitFontStyleStateList, defStyleAttr, 0)
        // Pressed is added before selected, and IntStateList returns the first match, so a view
        // that is both pressed and selected takes the pressed style.
        if (a.hasValue(R.styleable.PitFontStyleStateList_pitFontStylePressed)) {
            specs += intArrayOf(android.R.attr.state_pressed)
            values += a.getInt(R.styleable.PitFontStyleStateList_pitFontStylePressed, defaultValue)
        }
        if (a.hasValue(R.styleable.PitFontStyleStateList_pitFontStyleSelected)) {
            specs += intArrayOf(android.R.attr.state_selected)
            values += a.getInt(R.styleable.PitFontStyleStateList_pitFontStyleSelected, defaultValue)
        }
        // pitFontStyle is read last and replaces only the fallback. With textStyle bold and
        // pitFontStyle italic, states that match no spec get italic.
        defaultValue = a.getInt(R.styleable.PitFontStyleStateList_pitFontStyle, defaultValue)
        a.recycle()

        return IntStateList(specs.toTypedArray(), values.toIntArray(), defaultValue)
    }

    /**
     * The named font in the style; the default font in it when no name is given or the font
     * can't be loaded.
     */
    @JvmStatic
    fun getTypeface(context: Context, name: String?, style: Int): Typeface? {
        val base = if (name == null) {
            null
        } else {
            // Only the map lookup holds the lock; loading the font through getTypeface runs
            // outside it.
            synchronized(mEntries) {
                mEntries.getOrPut(name) { TypefaceEntry(name, 0, 0) }
            }.getTypeface(context.assets)
        }
        // The mask keeps the two style bits, so a style of 5 becomes 1 (BOLD). A null base, from a
        // null name or an entry that returns null, uses Typeface.DEFAULT.
        return Typeface.create(base ?: Typeface.DEFAULT, style and Typeface.BOLD_ITALIC)
    }
}
