/*
 * Shows a popup for one configured layer: onCreate looks the layer up by the intent's id and loads
 * its image through an ImageTarget. Yes tracks "yes", then opens the positive link or stores a
 * subscription hand-off in preferences and refreshes the front activity; no opens the optional
 * negative link. Every exit passes through finish, which tracks "no" unless an answer was already
 * sent, and onPause finishes, so the popup never stays behind other screens. The companion
 * startActivity checks the layer first and avoids stacking popups.
 */
package de.evlator.gong.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.squareup.picasso.Transformation
import de.evlator.gong.base.R
import de.evlator.gong.model.AbstractAppConfig
import de.evlator.gong.model.KlackViewEnum
import de.evlator.gong.model.LayerInfo
import de.evlator.widget.ScaleFitImageView
import de.evlator.ui.util.AbstractImageTarget
import de.evlator.util.Helper

class FullscreenInteractionActivity : AnalyticsActivity() {
    /**
     * Marks that an answer event was tracked, so finish sends its fallback "no" at most once.
     */
    private var aTrackingSend = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

            try {
                // Called by reflection; if the window lacks this method the error is swallowed and
                // the popup shows without that setting.
                javaClass.getMethod("setCloseOnTouchOutside", Boolean::class.java).invoke(this, true)
            } catch (e: Throwable) {
                // method not available on this window, ignore
            }
        }

        setContentView(R.layout.popup_fullscreen_interaction_activity)

        findViewById<View>(R.id.popupdialog_button_yes)?.setOnClickListener { onDoIt() }
        findViewById<View>(R.id.popupdialog_button_no)?.setOnClickListener { onClose() }

        aViewImage = findViewById(R.id.image)

        var lLayerInfo: LayerInfo? = null
        intent?.let {
            // A missing or blank id skips loading and leaves layerInfo null, so tracking later
            // reports "unbekannt".
            it.getStringExtra("extra_layer_id")?.takeUnless { extra -> extra.isBlank() }?.let { id ->
                AbstractAppConfig.getInstance()?.findLayerWithId(id)?.also { layerInfo ->
                    lLayerInfo = layerInfo
                    aViewImage?.also { iv ->
                        val url = layerInfo.imageUrl
                        if (url.isNotBlank()) {
                            // only reload when the target does not already show this url
                            if (aImageTarget?.equals(url, 0) != true) {
                                aImageTarget?.revoke()
                                aImageTarget = null
                                aImageTarget = ImageTarget(this@FullscreenInteractionActivity, iv, url, null).also { target -> target.trigger() }
                            }
                        }
                    }
                }
            }
        }
        layerInfo = lLayerInfo
    }

    override fun onResume() {
        super.onResume()
        // Each time the popup comes to the front it records the current count from
        // getAppStartsInteractions.
        AbstractApplication.setInteractionActivityShownOnAppStart(this, AbstractApplication.getAppStartsInteractions(this))
    }

    override fun onPause() {
        super.onPause()
        // Any pause closes the popup, which through finish also tracks "no" if nothing was
        // clicked.
        finish()
    }

    override fun onStop() {
        // Dropping the target makes any later image callback fail its aImageTarget check, so
        // nothing reaches the view after stop.
        aImageTarget?.revoke()
        aImageTarget = null

        super.onStop()
    }

    override fun finish() {
        // Back, pause and the no button all end here; onDoIt sets the flag first, so "yes" is
        // never followed by "no".
        if (!aTrackingSend) {
            aTrackingSend = true
            trackEvent(TRACKING_CATEGORY, TRACKING_ACTION_CLICK_NO, layerInfo?.id ?: "unbekannt")
        }
        super.finish()
    }

    private fun onDoIt() {
        aTrackingSend = true

        val id = layerInfo?.id ?: "unbekannt"
        trackEvent(TRACKING_CATEGORY, TRACKING_ACTION_CLICK_YES, id)

        (application as? AbstractApplication)?.activity?.also { activity ->
            // the front activity is this popup while it shows: the screen below reads "toOpenView" when it resumes
            if (activity is AbstractActivity || activity === this) {
                // A positive link takes priority: it is opened externally and the preference
                // hand-off below is skipped.
                layerInfo?.also { layerInfo ->
                    if (!layerInfo.customClickActionPositiveLink.isNullOrBlank()) {
                        Helper.openLinkExternal(layerInfo.customClickActionPositiveLink)
                        finish()
                        return
                    }
                }

                getSharedPreferences("extra_preferences", Context.MODE_PRIVATE).edit()
                        .putString("extra_layer_id", id)
                        .putString("extra_layer_data", Uri.Builder().scheme(packageName).authority("werbefrei").appendQueryParameter("extra_layer_id", id).build().toString())
                        .putInt("toOpenView", KlackViewEnum.subscription.ordinal)
                        .commit()

                (activity as? AbstractActivity)?.onRefresh()
            }
        }

        // Reached after the hand-off and also when no front activity qualifies, so a yes click
        // always closes the popup.
        finish()
    }

    private fun onClose() {
        layerInfo?.also { layerInfo ->
            if (!layerInfo.customClickActionNegativeLink.isNullOrBlank()) {
                Helper.openLinkExternal(layerInfo.customClickActionNegativeLink)
            }
        }

        finish()
    }

    private var aViewImage: ScaleFitImageView? = null
    private var aImageTarget: ImageTarget? = null
    private var layerInfo: LayerInfo? = null

    /**
     * Loads one url into aViewImage, and its constructor also points aViewImage at the given view;
     * each callback first checks it is still the current target, so a replaced or revoked load
     * cannot touch the view.
     */
    private inner class ImageTarget(context: Context, iv: ScaleFitImageView, imageUrl: String, transformation: Transformation?) : AbstractImageTarget(context, imageUrl, transformation, 0, 0, null) {
        init {
            aViewImage = iv
        }
        override fun onImageBitmap(bitmap: Bitmap, memory: Boolean) {
            if (aImageTarget != this) {
                return
            }
            aViewImage?.also { iv ->
                // bitmaps must be set on the ui thread
                if (Thread.currentThread() != Looper.getMainLooper().thread) {
                    // Off the main thread the same call is reposted to the view, where the
                    // current-target check runs again before the bitmap is set.
                    iv.post { onImageBitmap(bitmap, memory) }
                    return
                }
                iv.setImageBitmap(bitmap)
            }
        }
        override fun onChannelBitmap(bitmap: Bitmap, memory: Boolean) {
            if (aImageTarget != this) {
                return
            }
        }
        override fun onRevokeBitmap() {
            if (aImageTarget != this) {
                return
            }
            aViewImage?.setImageBitmap(null)
        }
    }

    companion object {
        private const val TAG = "FullInteractionActivity"

        private const val TRACKING_CATEGORY = "ad-layer"
        private const val TRACKING_ACTION_CLICK_NO = "no"
        private const val TRACKING_ACTION_CLICK_YES = "yes"

        @JvmStatic
        fun startActivity(ctx: Context?, layerId: String?): Boolean {
            // Returns false without launching for a null context, a blank id, an unknown layer or
            // a layer with a blank image url.
            return if (layerId.isNullOrBlank() || ctx == null) {
                false
            } else {
                (AbstractAppConfig.getInstance()?.findLayerWithId(layerId))?.let { layerInfo ->
                    if (layerInfo.imageUrl.isBlank()) {
                        false
                    } else {
                        // With the application context the launch is made from the application's
                        // current activity; a missing activity or an application that is not
                        // AbstractApplication gives false.
                        if (ctx === ctx.applicationContext) {
                            if (ctx is AbstractApplication) {
                                (ctx.activity)?.let { activity ->
                                    if (activity is FullscreenInteractionActivity) {
                                        // A popup already in front counts as success, so no second
                                        // one is stacked on it.
                                        true
                                    } else if (activity.isFinishing || activity.isDestroyed) {
                                        false
                                    } else {
                                        if (activity.mainLooper.thread != Thread.currentThread()) {
                                            // Off the main thread the call is reposted with the
                                            // activity as context, taking the branch below; true
                                            // is returned now although the start happens later and
                                            // the reposted result is dropped.
                                            Handler(activity.mainLooper).post { startActivity(activity, layerId) }
                                        } else {
                                            activity.startActivity(Intent(activity, FullscreenInteractionActivity::class.java).apply {
                                                putExtra("extra_layer_id", layerId)
                                            })
                                        }
                                        true
                                    }
                                } ?: false
                            } else {
                                false
                            }
                        } else {
                            if (ctx is FullscreenInteractionActivity) {
                                true
                            } else {
                                if (ctx.mainLooper.thread != Thread.currentThread()) {
                                    Handler(ctx.mainLooper).post { startActivity(ctx, layerId) }
                                } else {
                                    ctx.startActivity(Intent(ctx, FullscreenInteractionActivity::class.java).apply {
                                        putExtra("extra_layer_id", layerId)
                                    })
                                }
                                true
                            }
                        }
                    }
                } ?: false
            }
        }
    }
}
