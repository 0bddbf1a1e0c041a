/*
 * Picasso target that shows the loaded bitmap, the error drawable or the placeholder in a
 * ScaleFitImageView. Each callback acts only while the view's R.id.pit_image tag still holds this
 * exact target instance.
 */
package de.evlator.widget.util

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import de.evlator.widget.ScaleFitImageView
import de.evlator.widgets.R

private class ScaleFitImageTarget(
    private val mView: ScaleFitImageView,
    val url: String?,
    val fallbackDrawableRes: Int
) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        // Reference identity, not equality: once a newer target replaces the tag, this one's late
        // results no longer touch the view.
        if (mView.getTag(R.id.pit_image) === this) {
            mView.setImageDrawable(BitmapDrawable(mView.resources, bitmap))
        }
    }

    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
        if (mView.getTag(R.id.pit_image) === this) {
            mView.setImageDrawable(errorDrawable)
        }
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        if (mView.getTag(R.id.pit_image) === this) {
            mView.setImageDrawable(placeHolderDrawable)
        }
    }
}
