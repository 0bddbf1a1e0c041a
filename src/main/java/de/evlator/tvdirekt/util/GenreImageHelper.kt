package de.evlator.tvdirekt.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.SparseArray

import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import de.gong.base.R
import de.evlator.app.ContextProvider
import de.evlator.gong.model.Genre
import de.evlator.gong.model.broadcast.BroadcastNG
import de.evlator.gong.model.session.AbstractSession
import de.evlator.graphics.ScaleFitDrawable
import de.evlator.tvdirekt.ui_tablet.TextualInsetDrawable
import de.evlator.base.ui.util.MetricUtil

import java.util.ArrayList

import kotlin.jvm.JvmStatic

object GenreImageHelper {
    private val TAG = GenreImageHelper::class.java.simpleName

    /**
     * Drawables keyed by genre id; filled only by finished loads, so a lookup before a load
     * completes finds nothing.
     */
    private val genreDrawables = SparseArray<Drawable>()
    /**
     * Holds pending targets so they stay referenced while loading; an entry leaves the list only
     * when its bitmap arrives.
     */
    private val imageTargetCache: MutableList<ImageTarget> = ArrayList()

    var aEmptyImage: Drawable? = null
    var aNoGenreImage: Drawable? = null
    var aNoGenreImageBig: Drawable? = null

    private var aWhiteColorFilter: ColorFilter? = null

    /**
     * Placeholders and the white tint are built once, when the object is first used, so every
     * later placeholder starts from these resources.
     */
    init {
        val context: Context = ContextProvider.getAnyContext()

        if (aEmptyImage == null) {
            aEmptyImage = ContextCompat.getDrawable(context, R.drawable.broadcast_details_empty_cover)

        }

        if (aNoGenreImage == null) {
            aNoGenreImage = ContextCompat.getDrawable(context, dalvodex.tvdirekt.R.drawable.ic_no_genre)
            aNoGenreImageBig = ContextCompat.getDrawable(context, dalvodex.tvdirekt.R.drawable.ic_no_genre_big)
        }

        if (aWhiteColorFilter == null) {
            // -0x1 is 0xFFFFFFFF, opaque white; SRC_IN keeps the image's alpha and replaces its
            // colour, so the shape is drawn solid white.
            aWhiteColorFilter = PorterDuffColorFilter(-0x1, PorterDuff.Mode.SRC_IN)
        }
    }

    // starts loading the image of every given genre that has one; loaded images are cached by genre id
    @JvmStatic
    fun preLoadGenre(list: Array<Genre>) {
        for (genre in list) {
            val imageName = genre.getImageFileName(0)

            // Genres without an image file name get no target and are later served the
            // placeholder.
            if (imageName != null) {
                val cache = ImageTarget(genre.id, imageName)

                imageTargetCache.add(cache)

                cache.trigger()
            }
        }
    }

    /**
     * returns the standard "no genre"-placeholder layered over the empty cover
     * @param detail selects the big placeholder icon
     */
    @JvmStatic
    fun getGenrePlaceholder(detail: Boolean): Drawable {
        val context: Context = ContextProvider.getAnyContext()
        val resources = context.resources

        val image = if (detail) {
            // A new drawable from the constant state gives each caller its own instance, so bounds
            // set by one layer do not move another.
            val noGenreImage = aNoGenreImageBig!!.constantState!!.newDrawable(resources)
            val scaleXY = MetricUtil.dpToPx(60, context)

            ScaleFitDrawable(noGenreImage, false, scaleXY)
        } else {
            val noGenreImage = aNoGenreImage!!.constantState!!.newDrawable(resources)
            val scaleXY = MetricUtil.dpToPx(20, context)

            ScaleFitDrawable(noGenreImage, false, scaleXY)
        }

        val overlay = arrayOfNulls<Drawable>(2)
        overlay[0] = aEmptyImage!!.constantState!!.newDrawable(resources)
        overlay[1] = image

        return LayerDrawable(overlay)
    }

    /**
     * get the genre image of a broadcast
     * only the first genre bit with a known genre is considered, and its image must already be cached.
     * not every genre has its own image. in case of miss, null will be returned
     * (unless placeHolderFallback is true. then, standard-placeholder will be returned instead of null)
     * does NOT wait for async. image preloading via Picasso, if not found (still being loaded), it counts as a miss
     *
     * @param broadcast which genre?
     * @param placeHolderFallback should a placeholder be returned instead of null when no image is found?
     * @return genre-related image, placeholder or null
     * @param typeAlt should the image be tinted white?
     */
    @JvmStatic
    fun getGenericDrawableIfAvailable(broadcast: BroadcastNG, placeHolderFallback: Boolean = true, typeAlt: Boolean = false): Drawable? {
        var genre: Genre? = null
        var image: Drawable? = null

        // Bit i-1 of the genres mask stands for genre id i, so ids run 1 to 32; for example, mask
        // 0b100 selects genre 3.
        for (i in 1..32) {
            if ((broadcast.genres and (1 shl (i - 1))) == 0) {
                continue
            }

            genre = AbstractSession.getGenreById(i)

            if (genre == null) {
                continue
            }

            // The loop stops at the first known genre even when it has no cached image; a later
            // genre bit is never tried as a fallback.
            if (genreDrawables.indexOfKey(i) >= 0) {
                image = genreDrawables.get(i)
            }

            break
        }

        if (genre != null && image != null) {
            return if (typeAlt) {
                // a mutated copy keeps the white filter from tinting the shared cached drawable that
                // other callers still draw untinted.
                val mutable = (image.constantState?.newDrawable(ContextProvider.getAnyContext().resources) ?: image).mutate()
                mutable.colorFilter = aWhiteColorFilter

                buildGenericDrawable(genre, mutable)
            } else {
                buildGenericDrawable(genre, image)
            }
        } else if (placeHolderFallback) {
            return getGenrePlaceholder(false)
        } else {
            return null
        }
    }


    // layers the scaled genre image with the genre name over the empty cover
    @JvmStatic
    fun buildGenericDrawable(genre: Genre, genreDrawable: Drawable): Drawable {
        val context: Context = ContextProvider.getAnyContext()
        val resources = context.resources

        val padding = MetricUtil.dpToPx(20, context)
        val textSize = MetricUtil.dpToPx(10, context)

        // The genre image is fitted to the same 10dp size used for the label text.
        val scaled: Drawable = ScaleFitDrawable(genreDrawable, false, textSize)
        val genreText: String = genre.singularNameClean

        val genreTextualDrawable: Drawable = TextualInsetDrawable(context, scaled, padding, false, genreText)

        val overlay = arrayOf(
                aEmptyImage!!.constantState!!.newDrawable(resources),
                genreTextualDrawable
        )

        return LayerDrawable(overlay)
    }

    private class ImageTarget(val genreId: Int, val url: String) : Target {
        fun trigger() {
            if (url.isNotEmpty())
                Picasso.get().load(url).into(this)
        }

        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            // The contains check makes a second delivery to the same target a no-op, so the cache
            // entry is written only once.
            if (imageTargetCache.contains(this)) {
                imageTargetCache.remove(this)

                val drawable: Drawable = BitmapDrawable(ContextProvider.getAnyContext().resources, bitmap)

                genreDrawables.put(genreId, drawable)
            }
        }

        /**
         * A failed load leaves the target in the pending list and caches nothing, so that genre
         * keeps falling back to the placeholder.
         */
        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }
}
