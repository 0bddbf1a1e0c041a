/*
 * A ConstraintLayout that shows one native ad entry: it finds its child views once after
 * inflation, and setAdData then pushes the ad's title, body, badge visibility and image URL into
 * them, skipping any view whose cached value already matches. Attaching, the first draw and
 * resumeAd each re-apply the stored data. pauseAd and detaching clear what is shown and cancel
 * Picasso loads, and they reset the flags so that the next attach or draw fills the views again.
 * Image loads are keyed by the URL kept in each ImageView's tag, and checkImageViews decides which
 * of the two image views is visible.
 */
package de.evlator.tvdirekt.ui

import android.content.Context
import android.graphics.Canvas
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewParent
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.picasso.Picasso

import de.gong.base.R
import de.evlator.ads.ITaboolaAdView
import de.evlator.ads.TaboolaAdData
import de.evlator.util.Helper

class TaboolaNativeAdViewListing @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0) : ConstraintLayout(context, attrs, defStyle), ITaboolaAdView {

    /**
     * Set by attach and cleared on detach; onDraw checks it so that a draw without a preceding
     * attach callback still runs attach.
     */
    private var aWindowAttachSeen: Boolean = false
    /**
     * Set by every setAdData call and cleared by pauseAd and detach, so that onDraw refills the
     * views once after either of them.
     */
    private var updateDataSeen: Boolean = false

    private var aViewInfo: TaboolaNativeAdViewListingInfo? = null
    private var aViewImage: ImageView? = null
    private var aViewBody: TextView? = null
    private var aViewTextTop: TextView? = null
    private var aViewBadge: View? = null
    private var aViewForInteraction: View? = null
    private var aViewLabel: View? = null
    private var aViewRecommendationDisclosure: ImageView? = null
    private var aViewContainerImage: ImageView? = null

    /**
     * Last text written to the top and body views, compared before setting so unchanged text is
     * not reassigned; pauseAd resets both.
     */
    private var aPinTextTop: String? = null
    private var aPinBody: String? = null

    /**
     * The current ad, kept across pause and detach so resumeAd, attach and onDraw can re-apply it.
     */
    private var aAdData: TaboolaAdData? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Lookups use optional casts, so a layout without one of these ids leaves that field null
        // and every later use of it is skipped.
        aViewInfo = findViewById<View>(R.id.text) as? TaboolaNativeAdViewListingInfo
        aViewImage = findViewById<View>(R.id.image) as? ImageView
        aViewBody = findViewById<View>(R.id.title) as? TextView
        aViewTextTop = findViewById<View>(dalvodex.tvdirekt.R.id.text_top) as? TextView
        aViewBadge = findViewById(dalvodex.tvdirekt.R.id.native_ad_badge)
        aViewForInteraction = findViewById(dalvodex.tvdirekt.R.id.view_interaction)
        // The URL is read from aAdData at click time, so it follows the latest setAdData; a null
        // or blank URL makes the click do nothing.
        aViewForInteraction?.
            setOnClickListener { _: View ->
                aAdData?.onCLickUrl?.takeUnless { it.isBlank() }?.let {
                    Helper.openLinkExternal(it)
                }
            }
        aViewLabel = findViewById(dalvodex.tvdirekt.R.id.widget_label_helper)
        aViewLabel?.
            setOnClickListener { _: View ->
                aAdData?.onTaboolaClickUrl?.takeUnless { it.isBlank() }?.let {
                    Helper.openLinkExternal(it)
                }
            }
        aViewRecommendationDisclosure = findViewById<ImageView>(dalvodex.tvdirekt.R.id.recommendation_disclosure)
        aViewRecommendationDisclosure?.
            setOnClickListener { _: View ->
                val aData = aAdData
            }
    }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attach()
    }
    override fun onDetachedFromWindow() {
        // Both flags are reset before the images are released, so the next attach or draw rebinds
        // everything from aAdData.
        aWindowAttachSeen = false
        updateDataSeen = false
        val aPicasso = Picasso.get()
        // container
        aViewContainerImage?.also {
            aPicasso.cancelRequest(it)
            it.setImageDrawable(null)
            it.tag = null
            aViewContainerImage = null
        }
        // image
        aViewImage?.also {
            aPicasso.cancelRequest(it)
            it.setImageDrawable(null)
            it.tag = null
        }
        super.onDetachedFromWindow()
    }
    /**
     * Walks up the parent chain to the view whose parent is an AbstractBroadcastView and copies
     * that view's background level onto this view's background. With no such ancestor the loop
     * ends at the root and copies nothing, and without a background of its own nothing runs.
     */
    public override fun computeScroll() {
        super.computeScroll()
        background?.also { aBackground ->
            var aView: ViewParent? = this
            while (aView != null) {
                val aParent = aView.parent
                if (aParent is AbstractBroadcastView<*>) {
                    (aView as? View)?.background?.also { aBackground.level = it.level }
                    break
                }
                else {
                    aView = aParent
                }
            }
        }
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Fallbacks for draws that come without an attach callback or after a pause; since attach
        // calls setAdData, the second check is then already satisfied.
        if (!aWindowAttachSeen) {
            attach()
        }
        if (!updateDataSeen) {
            setAdData(aAdData)
        }
    }

    private fun attach() {
        aWindowAttachSeen = true
        // update
        setAdData(aAdData)
    }

    /**
     * TextUtils.equals treats two nulls as equal, so repeated calls with the same data change
     * nothing; null data clears the texts, hides the badge and empties the images.
     */
    override fun setAdData(data: TaboolaAdData?) {
        updateDataSeen = true
        aAdData = data
        // info
        aViewInfo?.also {
            it.update(data)
        }
        // text
        // body
        aViewTextTop?.also {
            val aNewText = data?.title
            if (!TextUtils.equals(aPinTextTop, aNewText)) {
                aPinTextTop = aNewText
                it.text = aNewText
            }
        }
        aViewBody?.also {
            val aNewBody = data?.body
            if (!TextUtils.equals(aPinBody, aNewBody)) {
                aPinBody = aNewBody
                it.text = aNewBody
            }
        }
        // badge
        aViewBadge?.also {
            it.visibility = if (data != null) View.VISIBLE else View.GONE
        }
        // check
        checkImageViews()
        // image - image
        val aUrl = data?.adImageUrl
        val aPicasso = Picasso.get()
        aViewImage?.also {
            // The tag holds the URL last requested for this view. Example: tag "a" and new URL "b"
            // cancel the request, clear the drawable, set the tag to "b" and load "b", so a slow
            // load of "a" cannot land later; a second call with "b" does nothing. A null or blank
            // URL leaves the view empty.
            val aPinUrl = it.tag as? String
            if (!TextUtils.equals(aPinUrl, aUrl)) {
                aPicasso.cancelRequest(it)
                it.setImageDrawable(null)
                it.tag = aUrl
                aUrl?.takeUnless { it.isBlank() }?.also {
                    aPicasso.load(it).noFade().into(aViewImage)
                }
            }
        }
        // image - container
        aViewContainerImage?.also {
            val aPinUrl = it.tag as? String
            if (!TextUtils.equals(aPinUrl, aUrl)) {
                aPicasso.cancelRequest(it)
                it.setImageDrawable(null)
                it.tag = aUrl
                aUrl?.takeUnless { it.isBlank() }?.also {
                    aPicasso.load(it).noFade().into(aViewContainerImage)
                }
            }
        }
    }
    override fun destroyAd() {
    }
    override fun resumeAd() {
        // After pauseAd has reset the caches and tags, every value differs, so each view is
        // refilled.
        setAdData(aAdData)
    }
    override fun pauseAd() {
        // aAdData is kept, so resumeAd or the next draw can restore what is cleared here; each
        // cache is reset along with its view's text so the two stay in step.
        updateDataSeen = false
        // text
        // body
        aViewTextTop?.also {
            it.text = null
        }
        aPinTextTop = null
        aViewBody?.also {
            it.text = null
        }
        aPinBody = null
        // badge
        aViewBadge?.also {
            it.visibility = View.GONE
        }
        val aPicasso = Picasso.get()
        // image - image
        aViewImage?.also {
            aPicasso.cancelRequest(it)
            it.setImageDrawable(null)
            it.tag = null
        }
        // image - container
        aViewContainerImage?.also {
            aPicasso.cancelRequest(it)
            it.setImageDrawable(null)
            it.tag = null
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Visibility is settled before measuring. An AT_MOST width becomes EXACTLY with the same
        // size, so the layout takes the full width it is offered: AT_MOST 360 px is measured as
        // EXACTLY 360 px.
        checkImageViews()
        val aWidthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        super.onMeasure(if (aWidthMode == View.MeasureSpec.AT_MOST) View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY) else widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * At most one image view shows: the plain image is visible when the container is absent or
     * GONE and hidden otherwise.
     */
    private fun checkImageViews() {
        aViewContainerImage?.also {
            if (it.visibility == View.GONE) {
                aViewImage?.also {
                    it.visibility = View.VISIBLE
                }
            }
            else {
                aViewImage?.also {
                    it.visibility = View.GONE
                }
            }
        } ?: aViewImage?.also {
            it.visibility = View.VISIBLE
        }
    }

}
