package de.evlator.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GravityCompat

import de.evlator.widgets.R

/**
 * A lightweight image view which scales its drawable with a [Matrix] and places
 * it within the padded area according to [gravity].
 */
open class ScaleFitImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {
    private var mResId = 0
    private var mDrawable: Drawable? = null
    /**
     * Get the current [Drawable] for this view. Returns null if no
     * Drawable is currently associated.
     * @return The drawable set on the view.
     */
    val drawable: Drawable?
        get() = mDrawable
    /**
     * The [gravity][Gravity] describing how the image is placed within the padded
     * area of this view. Changing it recalculates the bounds of the current drawable.
     */
    var gravity = 0
        set(value) {
            if (field != value) {
                field = value
                if (mDrawable != null) {
                    configureBounds()
                }
            }
        }
    /**
     * Set this to `true` if the image should fit completely into the view
     * keeping its aspect ratio; otherwise the image covers the whole view.
     * Changing it requests a new layout pass.
     */
    var adjustViewBounds: Boolean
        get() = mFlags and FLAG_ADJUST_VIEW_BOUNDS != 0
        set(value) {
            // The test is true exactly when the stored flag differs from the new value, so a
            // repeated assignment does nothing.
            if ((mFlags and FLAG_ADJUST_VIEW_BOUNDS == 0) == value) {
                mFlags = if (value) {
                    mFlags or FLAG_ADJUST_VIEW_BOUNDS
                } else {
                    mFlags and FLAG_ADJUST_VIEW_BOUNDS.inv()
                }
                if (mDrawable != null) {
                    requestLayout()
                }
            }
        }

    /**
     * FLAG_USE_MATRIX is set here and never cleared, so configureBounds and onDraw always take the
     * matrix branch.
     */
    private var mFlags = FLAG_USE_MATRIX
    private var mMatrix: Matrix? = null
    private var mLevel = 0
    private var mRecycleEnabled = false

    /**
     * Holds the drawable's intrinsic size, or -1 when there is no drawable; a negative value means
     * the size is unknown.
     */
    private var mDrawableWidth = 0
    private var mDrawableHeight = 0

    /**
     * Makes a new ImageView instance.
     *
     * @param context  The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     * reference to a style resource that supplies default values for
     * the view. Can be `0` to not look for defaults.
     */
    init {
        // Only attributes present in the XML or style are visited, so defaults stay as
        // initialised: gravity 0 and adjustViewBounds off unless set.
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.ScaleFitImageView, defStyleAttr, 0)
        var src = 0
        for (index in 0 until a.indexCount) {
            val attr = a.getIndex(index)
            if (attr == R.styleable.ScaleFitImageView_android_adjustViewBounds) {
                adjustViewBounds = a.getBoolean(attr, false)
            } else if (attr == R.styleable.ScaleFitImageView_android_src) {
                src = a.getResourceId(attr, 0)
            } else if (attr == R.styleable.ScaleFitImageView_srcCompat) {
                // Both android:src and srcCompat write the same variable; whichever the typed
                // array yields later wins.
                src = a.getResourceId(attr, 0)
            } else if (attr == R.styleable.ScaleFitImageView_android_gravity) {
                gravity = a.getInt(attr, Gravity.CENTER)
            }
        }

        a.recycle()

        // With src still 0 and no drawable yet, setImageResource returns at once because mResId
        // already equals 0.
        setImageResource(src)
    }

    /**
     * Sets a drawable as the content of this ImageView.
     *
     * This does Bitmap reading and decoding on the UI
     * thread, which can cause a latency hiccup.  If that's a concern,
     * consider using [.setImageDrawable] or
     * [.setImageBitmap] and
     * [android.graphics.BitmapFactory] instead.
     *
     * @param resId the resource identifier of the drawable
     */
    fun setImageResource(resId: Int) {
        // The old size is kept so a layout pass is only requested when the intrinsic size changed;
        // otherwise re-placing the drawable is enough.
        if (mResId != resId) {
            val oldWidth = mDrawableWidth
            val oldHeight = mDrawableHeight

            // The old drawable is detached before the resource id changes, so a failed lookup
            // leaves the view empty rather than showing the stale image.
            updateDrawable(null)
            mResId = resId

            if (resId != 0) {
                updateDrawable(ContextCompat.getDrawable(context, resId))
            }

            if (mDrawableWidth != oldWidth || mDrawableHeight != oldHeight) {
                configureBounds()
                requestLayout()
            } else {
                configureBounds()
            }
        }
    }

    /**
     * Sets a drawable as the content of this ImageView.
     *
     * @param drawable the Drawable to set, or `null` to clear the
     * content
     */
    fun setImageDrawable(drawable: Drawable?) {
        if (mDrawable !== drawable) {
            // Clearing the id makes a later setImageResource with the former id load it again
            // instead of being ignored.
            mResId = 0
            val oldWidth = mDrawableWidth
            val oldHeight = mDrawableHeight

            updateDrawable(drawable)

            if (oldWidth != mDrawableWidth || oldHeight != mDrawableHeight) {
                configureBounds()
                requestLayout()
            } else {
                configureBounds()
            }
        }
    }

    /**
     * Sets a Bitmap as the content of this ImageView.
     *
     * @param bm The bitmap to set, or `null` to clear the content
     */
    fun setImageBitmap(bm: Bitmap?) {
        if (bm != null && !bm.isRecycled) {
            // avoid receiving multiple assignments when the image has not updated
            val oldBitmap = (mDrawable as? BitmapDrawable)?.bitmap
            // sameAs compares pixel content, so a new bitmap with identical pixels does not
            // replace the drawable or trigger a layout.
            if (oldBitmap == null || oldBitmap.isRecycled || !oldBitmap.sameAs(bm)) {
                setImageDrawable(BitmapDrawable(resources, bm))
            }
        } else {
            setImageDrawable(null)
        }
    }

    /**
     * With recycling enabled, the bitmap of a replaced BitmapDrawable is recycled, for views that
     * own the bitmaps they are given.
     */
    fun setRecycleEnabled(enabled: Boolean) {
        mRecycleEnabled = enabled
    }

    /**
     * Sets the level of the current drawable.
     *
     * @param level The new level for the image.
     */
    fun setImageLevel(level: Int) {
        if (mLevel != level) {
            mLevel = level
            mDrawable?.apply {
                setLevel(level)

                resizeFromDrawable()
            }
        }
    }

    private fun resizeFromDrawable() {
        mDrawable?.apply {
            // A level change can alter the intrinsic size; a negative intrinsic value keeps the
            // last known size instead.
            val w = if (intrinsicWidth < 0) mDrawableWidth else intrinsicWidth
            val h = if (intrinsicHeight < 0) mDrawableHeight else intrinsicHeight
            if (w != mDrawableWidth || h != mDrawableHeight) {
                mDrawableWidth = w
                mDrawableHeight = h

                configureBounds()
                requestLayout()
            } else {
                configureBounds()
            }
        }
    }

    /**
     * Callback, visibility and scheduled frames of the old drawable are released first so it no
     * longer invalidates this view.
     */
    private fun updateDrawable(drawable: Drawable?) {
        if (mDrawable != null) {
            mDrawable!!.callback = null
            unscheduleDrawable(mDrawable)
            if (isAttachedToWindow) {
                mDrawable!!.setVisible(false, false)
            }
            val oldBitmap = (mDrawable as? BitmapDrawable)?.bitmap
            if (mRecycleEnabled && oldBitmap != null && oldBitmap !== (drawable as? BitmapDrawable)?.bitmap) {
                oldBitmap.recycle()
            }
        }

        mDrawable = drawable

        if (drawable != null) {
            drawable.callback = this
            DrawableCompat.setLayoutDirection(drawable, layoutDirection)
            if (drawable.isStateful) {
                drawable.setState(drawableState)
            }

            if (isAttachedToWindow) {
                // Visibility is only set while attached; before that the drawable is not shown.
                drawable.setVisible(windowVisibility == VISIBLE && isShown, true)
            }
            drawable.setLevel(mLevel)

            mDrawableWidth = drawable.intrinsicWidth
            mDrawableHeight = drawable.intrinsicHeight
        } else {
            // Both sizes become -1, which onMeasure and onDraw treat as having no usable size.
            mDrawableHeight = -1
            mDrawableWidth = mDrawableHeight
        }
    }

    private fun configureBounds() {
        if (mDrawable != null) {
            val intrinsicWidth = mDrawableWidth
            val intrinsicHeight = mDrawableHeight

            // Padded inner size; it is 0 or negative before the first layout, which makes the
            // scale helpers return 0.
            val viewWidth = (width - paddingLeft - paddingRight).toFloat()
            val viewHeight = (height - paddingTop - paddingBottom).toFloat()

            val scale: Float
            if (adjustViewBounds) {
                scale = measureScale(viewWidth, viewHeight, intrinsicWidth.toFloat(), intrinsicHeight.toFloat())
            } else {
                scale = measureOverscale(viewWidth, viewHeight, intrinsicWidth.toFloat(), intrinsicHeight.toFloat())
            }
            // Scaled size rounded to the nearest pixel, e.g. 100 x 50 with scale 1.5 gives 150 x
            // 75.
            val width = (intrinsicWidth * scale + .5f).toInt()
            val height = (intrinsicHeight * scale + .5f).toInt()

            val tmpSrc: Rect
            run {
                // The temporary rects and matrix are per thread and shared by all instances, so
                // they must not be kept beyond this call.
                var rect: Rect? = sTmpRectSrc.get()
                if (rect != null) {
                    tmpSrc = rect
                } else {
                    rect = Rect()
                    tmpSrc = rect
                    sTmpRectSrc.set(rect)
                }
            }
            val tmpDst: Rect
            run {
                var rect: Rect? = sTmpRectDst.get()
                if (rect != null) {
                    tmpDst = rect
                } else {
                    rect = Rect()
                    tmpDst = rect
                    sTmpRectDst.set(rect)
                }
            }

            tmpSrc.set(paddingLeft, paddingTop, this.width - paddingRight, this.height - paddingBottom)
            // Places the scaled size within the padded area; tmpDst receives the resulting
            // position in view coordinates.
            GravityCompat.apply(gravity, width, height, tmpSrc, tmpDst, layoutDirection)

            if (mFlags and FLAG_USE_MATRIX == 0) {
                if (mDrawable!!.bounds != tmpDst) {
                    mDrawable!!.bounds = tmpDst

                    invalidate()
                }
            } else {
                var matrix: Matrix? = sTmpMatrix.get()
                if (matrix != null) {
                    // reuse matrix from previous run
                } else {
                    matrix = Matrix()
                    sTmpMatrix.set(matrix)
                }
                // Do not change the drawable's bounds because that will affect measurements
                matrix.setTranslate(tmpDst.left / scale, tmpDst.top / scale)
                matrix.postScale(scale, scale)

                val changed: Boolean
                // An identity result clears the stored matrix; it only counts as a change when the
                // previous one was not identity.
                if (matrix.isIdentity) {
                    // Ignore drawable matrix if do not change ours
                    changed = mMatrix?.isIdentity?.not() ?: false
                    mMatrix?.reset()
                } else if (matrix != mMatrix) {
                    changed = true
                    // mMatrix is copied rather than aliased, because the shared temporary matrix
                    // is overwritten on the next call.
                    if (mMatrix != null) mMatrix!!.set(matrix) else mMatrix = Matrix(matrix)
                } else {
                    changed = false
                }

                // In matrix mode the drawable keeps bounds at its intrinsic size; all placement
                // and scaling come from the matrix.
                tmpSrc.set(0, 0, intrinsicWidth, intrinsicHeight)
                if (mDrawable!!.bounds != tmpSrc) {
                    mDrawable!!.setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                    mDrawable!!.invalidateSelf()
                } else if (changed) {
                    mDrawable!!.invalidateSelf()
                }
            }
        }
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        return who === mDrawable || super.verifyDrawable(who)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var w: Int
        var h: Int

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val paddingX = paddingLeft + paddingRight
        val paddingY = paddingTop + paddingBottom
        val drawableWidth = mDrawableWidth
        val drawableHeight = mDrawableHeight

        // The minimum is at least the padding, so an empty view still reserves room for it.
        val minimalWidth = paddingX.coerceAtLeast(suggestedMinimumWidth)
        val minimalHeight = paddingY.coerceAtLeast(suggestedMinimumHeight)

        if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            // We are supposed to adopt to the drawable size

            if (drawableWidth > 0 && drawableHeight > 0) {
                // We have a drawable of known size
                w = (drawableWidth + paddingX).coerceAtLeast(minimalWidth)
                h = (drawableHeight + paddingY).coerceAtLeast(minimalHeight)
            } else {
                // No known size, let's adopt to the minimum size
                w = minimalWidth
                h = minimalHeight
            }

            setMeasuredDimension(w, h)
            return
        }

        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            // Both sizes are fixed
            // Nothing to do

            w = widthSize
            h = heightSize
            setMeasuredDimension(w, h)
            return
        }

        // Without a positive intrinsic size no scale can be computed; AT_MOST sizes shrink to the
        // minimum, never grow past the limit.
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            // Drawable has no (useful) size, let's deal with minimum size
            if (widthMode == MeasureSpec.AT_MOST) {
                w = widthSize.coerceAtMost(minimalWidth)
            } else if (widthMode != MeasureSpec.EXACTLY) {
                w = minimalWidth
            } else {
                w = widthSize
            }

            if (heightMode == MeasureSpec.AT_MOST) {
                h = heightSize.coerceAtMost(minimalHeight)
            } else if (heightMode != MeasureSpec.EXACTLY) {
                h = minimalHeight
            } else {
                h = heightSize
            }

            setMeasuredDimension(w, h)
            return
        }

        // We need to find an appropriate scale. We use a few criteria
        // for this

        val specifiedWidth: Float
        val specifiedHeight: Float

        if (widthMode == MeasureSpec.UNSPECIFIED) {
            // No fixed width to work off of - determine scale by height
            specifiedWidth = Float.MAX_VALUE
        } else {
            // widthSize is an upper bound
            // We should never get a negative size for widthSize
            specifiedWidth = (widthSize - paddingX).coerceAtLeast(0).toFloat()
        }

        if (heightMode == MeasureSpec.UNSPECIFIED) {
            // No fixed height - determine scale by width
            specifiedHeight = Float.MAX_VALUE
        } else {
            // heightSize is an upper bound
            // We should never get a negative size for heightSize
            specifiedHeight = (heightSize - paddingY).coerceAtLeast(0).toFloat()
        }

        val scale: Float
        // With one side unspecified the image is always fitted, never overscaled
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED || adjustViewBounds) {
            scale = measureScale(specifiedWidth, specifiedHeight, drawableWidth.toFloat(), drawableHeight.toFloat())
        } else {
            scale = measureOverscale(
                widthSize.toFloat() - paddingX.coerceAtLeast(0), specifiedHeight,
                drawableWidth.toFloat(), drawableHeight.toFloat()
            )
        }

        when (widthMode) {
            MeasureSpec.UNSPECIFIED ->
                w = (drawableWidth * scale + 0.5f).toInt() + paddingX

            MeasureSpec.AT_MOST ->
                w = ((drawableWidth * scale + 0.5f).toInt() + paddingX).coerceAtMost(widthSize)

            else ->
                w = widthSize
        }
        when (heightMode) {
            MeasureSpec.UNSPECIFIED ->
                h = (drawableHeight * scale + 0.5f).toInt() + paddingY

            MeasureSpec.AT_MOST ->
                h = ((drawableHeight * scale + 0.5f).toInt() + paddingY).coerceAtMost(heightSize)

            else ->
                h = heightSize
        }

        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        configureBounds()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The canvas is clipped to the padded area because an overscaled drawable extends beyond
        // it.
        if (mDrawable != null && (mDrawableWidth > 0 && mDrawableHeight > 0)) {
            val paddingLeft = paddingLeft
            val paddingTop = paddingTop
            val paddingRight = width - paddingRight
            val paddingBottom = height - paddingBottom

            val count = canvas.save()
            canvas.clipRect(paddingLeft, paddingTop, paddingRight, paddingBottom)
            try {
                if (mFlags and FLAG_USE_MATRIX != 0) {
                    if (mMatrix != null) {
                        canvas.concat(mMatrix)
                    }
                }
                mDrawable!!.draw(canvas)
            } finally {
                canvas.restoreToCount(count)
            }
        }
    }

    companion object {
        private const val FLAG_ADJUST_VIEW_BOUNDS = 1
        private const val FLAG_USE_MATRIX = 2
        private val sTmpRectSrc = ThreadLocal<Rect>()
        private val sTmpRectDst = ThreadLocal<Rect>()
        private val sTmpMatrix = ThreadLocal<Matrix>()

        /**
         * Returns the scale so the source covers the target completely keeping the aspect ratio.
         *
         * @param targetWidth the target's width
         * @param targetHeight the target's height
         * @param sourceWidth the source's width
         * @param sourceHeight the source's height
         * @return the source scale with its aspect ratio kept, or `0` if the target has no size.
         */
        fun measureOverscale(targetWidth: Float, targetHeight: Float, sourceWidth: Float, sourceHeight: Float): Float {
            // A zero or negative target returns 0, which collapses the drawable to an empty size.
            if (targetWidth <= 0 || targetHeight <= 0) {
                return 0f
            }
            var scale: Float

            // We need to find an appropriate scale. We use a few criteria
            // for this
            scale = targetWidth / sourceWidth
            if (targetHeight / scale > sourceHeight) {
                // Height is weak link, resize by height
                scale = targetHeight / sourceHeight
            }

            return scale
        }

        /**
         * Returns the scale so the source fits in the target keeping the aspect ratio.
         *
         * @param targetWidth the target's width
         * @param targetHeight the target's height
         * @param sourceWidth the source's width
         * @param sourceHeight the source's height
         * @return the source scale with its aspect ratio kept, or `0` if the target has no size.
         */
        fun measureScale(targetWidth: Float, targetHeight: Float, sourceWidth: Float, sourceHeight: Float): Float {
            if (targetWidth <= 0 || targetHeight <= 0) {
                return 0f
            }
            var scale: Float

            // We need to find an appropriate scale. We use a few criteria
            // for this
            scale = targetWidth / sourceWidth
            if (targetHeight / scale < sourceHeight) {
                // Height is weak link, resize by height
                scale = targetHeight / sourceHeight
            }

            return scale
        }
    }
}
