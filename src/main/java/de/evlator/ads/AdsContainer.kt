/*
 * Wrapper view that records which provider made an ad view and the slot key under which it may be
 * stashed, and shows that ad view as its only child.
 */
package de.evlator.ads

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Holds the ad view a provider made for a slot, so that [AdsFactory] finds the provider again for
 * resume, pause, refresh and destroy. [sharedKey] is set when the ad may go to the shared context.
 */
@SuppressLint("ViewConstructor")
class AdsContainer internal constructor(context: Context, val provider: AdsProvider, val adView: View, internal val sharedKey: Long?) : FrameLayout(context) {
    init {
        // The ad fills the width and takes the height it asks for; the ad view must not already
        // have a parent, or addView throws.
        addView(adView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
