/*
 * Describes one font file and loads its Typeface lazily. The Typeface is held through a
 * SoftReference so the garbage collector may reclaim it, after which the next load call creates it
 * again. Bit 0x1000 of flags selects the system font directory over the assets' fonts folder. A
 * failed load sets flags to -1.
 */
package de.evlator.widget.util

import android.content.res.AssetManager
import android.graphics.Typeface
import java.lang.ref.Reference
import java.lang.ref.SoftReference

class TypefaceEntry(private val filename: String, family: Int, flags: Int) {

    private var ref: Reference<Typeface>? = null

    var flags: Int = flags

    val family: Int = family

    /**
     * Returns the cached typeface if it is still alive. Otherwise it loads a new one, which is
     * null when an asset font is requested with a null AssetManager; that case leaves flags
     * unchanged.
     */
    fun getTypeface(assetManager: AssetManager?): Typeface? {
        ref?.let { reference ->
            reference.get()?.let { typeface ->
                return typeface
            }
            // The referent was collected, so the empty reference is dropped before reloading.
            ref = null
        }

        // flag 0x1000 marks a font from the system font directory instead of the assets
        if ((flags and 0x1000) == 0) {
            if (assetManager != null) {
                Typeface.createFromAsset(assetManager, "fonts/$filename")?.let { typeface ->
                    ref = SoftReference(typeface)
                    return typeface
                } ?: run {
                    flags = -1
                }
            }
        } else if ((flags and 0x1000) == 0x1000) {
            Typeface.createFromFile("/system/fonts/$filename")?.let { typeface ->
                ref = SoftReference(typeface)
                return typeface
            } ?: run {
                flags = -1
            }
        }

        return null
    }

    /**
     * Returns only the cached typeface and never loads one. It is null before the first successful
     * load and after the garbage collector clears the reference.
     */
    fun getTypeface(): Typeface? {
        ref?.let { reference ->
            reference.get()?.let { typeface ->
                return typeface
            }
            ref = null
        }

        return null
    }
}
