/*
 * Draws a solid footer background with a raised tab at its top-right corner over a blurred shadow.
 * onSizeChanged rebuilds one path from dimension resources, and onDraw fills it twice, shadow
 * first.
 */
package de.evlator.tvdirekt.ui

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View

import androidx.core.content.res.ResourcesCompat

import dalvodex.tvdirekt.R

class StickyBackground @JvmOverloads constructor(
        context: Context,
        attr: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attr, defStyleAttr) {

    init {
        // Before API 28 hardware-accelerated drawing does not support BlurMaskFilter, so older
        // versions draw this view in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }
    }

    private val colorBackground = ResourcesCompat.getColor(resources, R.color.ad_container_background_color, null)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = colorBackground
    }

    /**
     * Copies the fill paint's settings, then sets its own color and an outer blur, so only the
     * halo outside the path is painted.
     */
    private val paintShadow: Paint = Paint(paint).apply {
        color = -0xcccccd
        maskFilter = BlurMaskFilter(resources.getDimensionPixelOffset(R.dimen.sticky_footer_shadow_radius).toFloat(), BlurMaskFilter.Blur.OUTER)
    }

    private val path = Path()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val top = resources.getDimensionPixelOffset(R.dimen.sticky_footer_bg_picker_top_padding).toFloat()
        val height = resources.getDimensionPixelOffset(R.dimen.sticky_footer_bg_picker_height).toFloat()
        val width = resources.getDimensionPixelOffset(R.dimen.sticky_footer_bg_picker_width).toFloat()
        val radius = resources.getDimensionPixelOffset(R.dimen.sticky_footer_bg_picker_corner_radius).toFloat()

        // Bounds of the tab's rounded top-left corner: a 2*radius square at the tab's left edge.
        val rect = RectF().apply {
            set(w - width, top, w - width + radius * 2, top + radius * 2)
        }

        path.apply {
            reset()

            // The body spans the full width from top + height down to h, and the tab rises to top
            // along the right edge. E.g. w 1080, width 200, top 10 and height 40 put the tab at x
            // 880 to 1080, y 10 to 50.
            moveTo(0f, height + top)
            lineTo(0f, h.toFloat())
            lineTo(w.toFloat(), h.toFloat())
            lineTo(w.toFloat(), top)
            lineTo(w.toFloat() - width + radius, top)
            arcTo(rect, -90f, -90f)
            lineTo(w.toFloat() - width, top + radius)
            lineTo(w.toFloat() - width, top + height)
            lineTo(0f, top + height)

            close()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawPath(path, paintShadow)
        canvas.drawPath(path, paint)
    }

    companion object {
        private const val TAG = "StickyBackground"
    }
}
