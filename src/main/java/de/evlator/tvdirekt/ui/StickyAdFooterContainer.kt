/*
 * Hosts a bottom sheet with a banner ad and an expand button, and keeps registered views clear of
 * it by giving them bottom padding or margin equal to the sheet's visible height. The
 * BottomSheetBehavior exists only while attached; its callback records the state to restore and
 * starts or stops the periodic ad refresh. That callback, like layout, size and visibility
 * changes, ends in commitHeight. enableLayout and disableLayout show or hide the sheet, and
 * loadOrRefreshAd creates the ad once and refreshes it afterwards.
 */
package de.evlator.tvdirekt.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_DRAGGING
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_SETTLING

import de.evlator.ads.AdsContainer
import de.evlator.ads.AdsExtraData
import de.evlator.ads.AdsFactory
import de.evlator.util.AdHelper

import dalvodex.tvdirekt.R

import java.lang.ref.WeakReference

import kotlin.math.max

class StickyAdFooterContainer @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    private var sheetBehavior: BottomSheetBehavior<*>? = null
    private var adView: AdsContainer? = null
    private var containerAd: ViewGroup? = null
    private var btnExpand: ImageView? = null

    private var refreshAdAllowed: Boolean = false

    private val behaviorCallback = SheetCallback(this)
    /**
     * Weak references, so this footer does not keep registered views alive; cleared entries are
     * pruned whenever the list is walked.
     */
    private val heightDelegateTargets = mutableListOf<WeakReference<View>>()

    /**
     * Sheet height computed in onSlide and used by commitHeight for dragging and half-expanded
     * states; -1 until the first slide, which commitHeight clamps to 0.
     */
    private var currentHeight: Int = -1
    private var offset: Int = -1
    /**
     * State restored by enableLayout and onAttachedToWindow; only collapsed or expanded is ever
     * stored here.
     */
    private var desiredState: Int = BottomSheetBehavior.STATE_EXPANDED

    /**
     * 1 when enabled and 0 when disabled; on attach it decides whether the sheet starts in
     * desiredState or hidden.
     */
    private var visibilityState = 0

    private var offsetOffset = 0

    /**
     * Negative input becomes 0, and nothing is recomputed until the next commitHeight; e.g. a
     * sheet height of 250 with offset 50 gives delegates 200.
     */
    fun setOffset(offset: Int) {
        offsetOffset = max(0, offset)
    }

    fun enableLayout() {
        logMe("Enable layout")
        visibilityState = 1
        sheetBehavior?.apply {
            // A settling sheet is not switched directly: the request is retried after 100 ms, and
            // a pending disable is cancelled so the later call wins. The return leaves
            // enableLayout without calling commitHeight.
            if (STATE_SETTLING == this.state) {
                removeCallbacks(disableRunnable)
                postDelayed(enableRunnable, 100)
                return
            } else {
                this.state = desiredState
            }
        }
        commitHeight()
    }

    fun disableLayout() {
        logMe("disable layout")
        visibilityState = 0
        sheetBehavior?.apply {
            if (STATE_SETTLING == this.state) {
                removeCallbacks(enableRunnable)
                postDelayed(disableRunnable, 100)
                return
            } else {
                this.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }
        commitHeight()
    }

    /**
     * Calls refreshAd every REFRESH_DELAY (15 s) by reposting itself; the chain ends only when
     * removeCallbacks cancels it, and refreshAd decides whether to act.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshAd()
            postDelayed(this, REFRESH_DELAY)
        }
    }

    fun addDelegateView(view: View?) {
        if (view != null) {
            // Walks backwards so removeAt does not shift entries not yet visited; a view already
            // registered is not added twice, but the height is still recommitted.
            for (i in heightDelegateTargets.indices.reversed()) {
                val weakRef = heightDelegateTargets[i].get()

                if (weakRef == null) {
                    heightDelegateTargets.removeAt(i)
                }
                if (view == weakRef) {
                    commitHeight()
                    return
                }
            }
            heightDelegateTargets.add(WeakReference(view))
            commitHeight()
        }
    }

    /**
     * Removes every entry for the view plus any cleared ones; the padding or margin already set on
     * the view stays as it is.
     */
    fun removeDelegateView(view: View?) {
        if (view != null) {
            for (i in heightDelegateTargets.indices.reversed()) {
                val weakRef = heightDelegateTargets[i].get()

                if (weakRef == null || view == weakRef) {
                    heightDelegateTargets.removeAt(i)
                }
            }
        }
    }

    fun setDelegateView(view: View?) {
        setDelegateViews(view?.let { arrayListOf(it) })
    }

    /**
     * Replaces all delegates; null or empty input only clears the list and leaves the old views
     * untouched.
     */
    fun setDelegateViews(views: List<View>?) {
        heightDelegateTargets.clear()
        views?.forEach {
            heightDelegateTargets.add(WeakReference(it))
        }
        if (heightDelegateTargets.size > 0) {
            commitHeight()
        }
    }

    override fun onFinishInflate() {
        logMe("onFinishInflate")
        super.onFinishInflate()
        btnExpand = (findViewById<View>(R.id.sticky_ad_footer_btn_expand) as? ImageView).apply {
            this?.setOnClickListener { toggleContainerVisibility() }
        }
        containerAd =
            findViewById<View>(R.id.sticky_ad_footer_container) as? ViewGroup
        // Starts from the state last recorded by any instance, because cachedState lives in the
        // companion object.
        desiredState = cachedState
    }

    override fun onAttachedToWindow() {
        logMe("attachToWindow")
        super.onAttachedToWindow()
        // Requires a child with id sticky_ad_footer_root whose layout params carry a
        // BottomSheetBehavior; the initial state depends on whether enableLayout or disableLayout
        // ran last.
        sheetBehavior = BottomSheetBehavior.from(findViewById<View>(R.id.sticky_ad_footer_root)!!).apply {
            addBottomSheetCallback(behaviorCallback)
            if (1 == visibilityState) {
                this.state = desiredState
            } else {
                this.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }

        commitHeight()
    }

    override fun onDetachedFromWindow() {
        logMe("detachFromWindow")
        commitHeight()
        sheetBehavior?.removeBottomSheetCallback(behaviorCallback)
        sheetBehavior = null
        super.onDetachedFromWindow()
    }

    private class SheetCallback(private val holder: StickyAdFooterContainer) :
        BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            var stateName: String
            // Only collapsed and expanded are remembered, both for this footer and for footers
            // inflated later.
            if (STATE_COLLAPSED == newState || STATE_EXPANDED == newState) {
                cachedState = newState
                holder.desiredState = newState
            }
            when (newState) {
                STATE_DRAGGING -> {
                    stateName = "STATE_DRAGGING"
                }
                STATE_EXPANDED -> {
                    holder.btnExpand?.setImageResource(R.drawable.ic_expand_down)
                    holder.removeCallbacks(holder.refreshRunnable)
                    // Expanding restarts the refresh chain, so the first refresh comes a full 15 s
                    // after the sheet opens.
                    holder.postDelayed(holder.refreshRunnable, REFRESH_DELAY)

                    stateName = "STATE_EXPANDED"
                }
                STATE_COLLAPSED -> {
                    holder.btnExpand?.setImageResource(R.drawable.ic_expand_up)
                    holder.removeCallbacks(holder.refreshRunnable)

                    stateName = "STATE_COLLAPSED"
                }
                STATE_HIDDEN -> {
                    holder.removeCallbacks(holder.refreshRunnable)

                    stateName = "STATE_HIDDEN"
                }
                STATE_SETTLING -> {
                    stateName = "STATE_SETTLING"
                }
                BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                    stateName = "STATE_HALF_EXPANDED"
                }
                else -> {
                    stateName = "Unknown"
                }
            }

            holder.logMe(stateName)
            holder.commitHeight()
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            val height = bottomSheet.height
            val a = holder.sheetBehavior?.peekHeight ?: 0

            holder.logMe("slideOffset = $slideOffset, height = $height, a = $a")

            // slideOffset scales the range between peekHeight and full height; e.g. height 300,
            // peekHeight 100 and slideOffset 0.5 give offset 100 and currentHeight 200.
            holder.offset = (slideOffset * (height - a)).toInt()
            holder.currentHeight = holder.offset + a

            holder.commitHeight()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        commitHeight()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        logMe("onSizeChanged to $h from $oldh")
        commitHeight()
    }

    /**
     * Records expanded and marks the layout enabled, but moves the sheet only if it is neither
     * hidden nor already expanded; a hidden sheet waits for enableLayout or the next attach.
     */
    fun forceFull() {
        logMe("forceFull")
        desiredState = BottomSheetBehavior.STATE_EXPANDED
        visibilityState = 1
        sheetBehavior?.apply {
            if (STATE_HIDDEN != this.state && STATE_EXPANDED != this.state) {
                this.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    fun triggerUpdate() {
        commitHeight()
    }

    private fun commitHeight() {
        // Does nothing while detached or without delegates, so callers may invoke it at any time.
        if (this.isAttachedToWindow && heightDelegateTargets.isNotEmpty()) {
            // Expanded uses this view's height, collapsed and settling use peekHeight, and hidden,
            // gone or no behavior give 0. Dragging and half-expanded use currentHeight from
            // onSlide.
            val height = when {
                this.visibility == View.GONE -> 0
                sheetBehavior == null -> 0
                else -> sheetBehavior?.let {
                    when (it.state) {
                        STATE_SETTLING -> it.peekHeight
                        STATE_EXPANDED -> this.height
                        STATE_COLLAPSED -> it.peekHeight
                        STATE_HIDDEN -> 0
                        else -> currentHeight
                    }
                } ?: 0
            }

            // The ad container shows only when more than the peek strip is visible; without a
            // behavior the comparison is against Int.MAX_VALUE, so it stays invisible.
            if (height > (sheetBehavior?.peekHeight ?: Int.MAX_VALUE)) {
                containerAd?.visibility = VISIBLE
            } else {
                containerAd?.visibility = INVISIBLE
            }

            logMe("set paddingBottom = ${max(0, height - offsetOffset)} on ${heightDelegateTargets.size} targets")
            for (i in heightDelegateTargets.indices.reversed()) {
                val view = heightDelegateTargets[i].get() ?: run {
                    heightDelegateTargets.removeAt(i)
                    continue
                }
                // Applied in a posted runnable with the height captured now, so the change lands
                // on a later turn of the main looper. Broadcast views get a bottom margin, all
                // others bottom padding.
                view.post {
                    when (view) {
                        is AbstractBroadcastView<*> -> {
                            view.layoutParams = (view.layoutParams as? MarginLayoutParams)?.apply {
                                bottomMargin = max(0, height - offsetOffset)
                            }
                        }
                        else -> {
                            view.setPadding(view.paddingLeft,
                                view.paddingTop,
                                view.paddingRight,
                                max(0, height - offsetOffset))
                        }
                    }
                }
            }
        }
    }

    private fun toggleContainerVisibility() {
        sheetBehavior?.apply {
            if (this.state != STATE_EXPANDED) {
                this.state = STATE_EXPANDED
            } else {
                this.state = STATE_COLLAPSED
            }
        }
    }

    /**
     * Returns true whenever no ad existed on entry, even if the container is missing or creation
     * failed, so loadOrRefreshAd skips refreshing and the next call tries loading again. It
     * returns false only when an ad already exists.
     */
    private fun loadAd(): Boolean {
        if (adView == null) {
            containerAd?.let {
                val extraData =
                    AdHelper.getAdsExtraDataSettings().apply { setViewType(128) }
                logMe("try load ad")
                adView =
                    AdsFactory.createView(context,
                        0,
                        131200,
                        null,
                        AdsExtraData(extraData))
                        ?.let { view ->
                            (view as? AdsContainer)?.let { container ->
                                logMe("ad container get")
                                it.addView(container)
                                removeCallbacks(refreshRunnable)
                                postDelayed(refreshRunnable, REFRESH_DELAY)
                                commitHeight()
                                container
                            }
                        }
                if (adView == null) {
                    logMe("no ad container get")
                }
            }
            return true
        }
        return false
    }

    private fun refreshAd() {
        val state = sheetBehavior?.state
        // Refreshes only when allowed and the sheet is neither hidden nor collapsed; with no
        // behavior the state is null, which passes this check.
        if (!(STATE_HIDDEN == state || STATE_COLLAPSED == state) && refreshAdAllowed) {
            adView?.let { AdsFactory.onRefreshAd(it) }
        }
    }

    fun loadOrRefreshAd() {
        if (!loadAd()) {
            refreshAd()
        }
    }

    /**
     * Leaves the ad in its container and in adView, so a later loadOrRefreshAd refreshes the same
     * view instead of creating a new one.
     */
    fun destroyAd() {
        adView?.let { AdsFactory.onDestroyAd(it) }
    }

    private val enableRunnable = Runnable { enableLayout() }

    private val disableRunnable = Runnable { disableLayout() }

    fun setRefreshAllowed(refreshAllowed: Boolean) {
        this.refreshAdAllowed = refreshAllowed
    }

    private fun logMe(message: String) {
    }

    companion object {
        private const val DEBUG = false

        private const val TAG = "StickyAdFooterContainer"
        private const val REFRESH_DELAY = 15000L

        private var cachedState: Int = STATE_EXPANDED
    }
}
