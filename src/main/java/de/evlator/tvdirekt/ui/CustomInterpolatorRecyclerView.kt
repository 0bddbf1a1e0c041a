/*
 * A RecyclerView whose smooth scrolls follow a steep ease-out curve and whose flings start at
 * twice the requested velocity.
 */
package de.evlator.tvdirekt.ui

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs
import kotlin.math.pow

class CustomInterpolatorRecyclerView @JvmOverloads constructor(
        ctx: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0,
) : RecyclerView(ctx, attrs, defStyleAttr) {

    /**
     * Evaluates 1 - |t - 1|^16: 0 at t = 0, 1 at t = 1, and about 0.99998 at t = 0.5, so almost
     * all motion happens early.
     */
    private var interpolator: Interpolator = Interpolator { t ->
        val base = abs(t - 1).toDouble()
        (1 - base.pow(INTERPOLATOR_POWER)).toFloat()
    }

    override fun smoothScrollBy(dx: Int, dy: Int) {
        super.smoothScrollBy(dx, dy, interpolator)
    }

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        return super.fling(velocityX * FLING_POWER, velocityY * FLING_POWER)
    }

    companion object {
        private const val INTERPOLATOR_POWER = 16
        private const val FLING_POWER = 2
    }
}
