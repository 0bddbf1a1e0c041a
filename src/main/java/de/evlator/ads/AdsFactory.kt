/*
 * Process-wide ad registry. setConfig turns the JSON configuration into per-slot lists of provider
 * entries and a list of interstitials, and createView and the activity lifecycle callbacks then
 * use them. For a slot, createView tries the providers in registration order and wraps the first
 * view it gets in an AdsContainer; later resume, pause, refresh and destroy calls reach the same
 * provider through that container. With the shared context, dropped containers are stashed per
 * slot key and handed to the next request for that slot. setTrackingService must run first,
 * because it counts app starts and registers the lifecycle callbacks that trigger interstitials.
 */
package de.evlator.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Places the ads of the registered [AdsProvider]s as the ad configuration says:
 *
 * ```
 * { <general data of the providers, defaults of all entries>,
 *   "interstitial_interval": <s between two interstitials>,
 *   "views": [ { "type": <view type>, <defaults of the type>,
 *                "positions": [ { "position": <n>, <settings of the slot> }, .. ] }, .. ],
 *   "interstitials": [ { "type": <1 at app start, 2 at a change of screen>, <settings> }, .. ] }
 * ```
 *
 * A view type is the low ten bits of the type the views ask for; 0x20000 there lets a view take a
 * stashed ad of the shared context. Ads show from the [setMinimumAppStarts]th start of the app on,
 * interstitials of the [setEnabledInterstitialTypes] from the [setMinimumInterstitialAppStarts]th.
 */
object AdsFactory {
    /**
     * Preferences file that holds the app start count and the time in ms of the last shown
     * interstitial.
     */
    private const val PREFS = "ads"
    private const val PREF_APP_STARTS = "appStarts"
    private const val PREF_LAST_INTERSTITIAL = "lastInterstitial"
    /**
     * This bit lies outside the low ten bits, so it never changes the slot key.
     */
    private const val FLAG_SHARED = 0x20000
    private const val INTERSTITIAL_APP_START = 1
    private const val INTERSTITIAL_SCREEN_CHANGE = 2

    /**
     * A provider together with the object its parse method returned for one config entry.
     */
    private class Entry(val provider: AdsProvider, val data: Any)

    /**
     * type holds bit 1, bit 2 or both; entries are tried in provider registration order.
     */
    private class Interstitial(val type: Int, val entries: List<Entry>)

    private val mProviders = CopyOnWriteArrayList<AdsProvider>()
    private val mListeners = CopyOnWriteArrayList<IAdsFactorySettingChangedListener>()
    /**
     * setConfig replaces this map as a whole and never changes it in place; it is keyed by key().
     */
    private var mViews = HashMap<Long, List<Entry>>()
    private var mInterstitials: List<Interstitial> = emptyList()
    private var mInterstitialInterval = 0L
    private var mConfig: JSONObject? = null
    /**
     * Stashed containers, one per slot key, guarded by the map's own lock.
     */
    private val mShared = HashMap<Long, AdsContainer>()

    private var mApplication: Application? = null
    private var mTrackingService: IAdsTrackingService? = null
    private var mUseSharedContext = true
    private var mAppStarts = 0
    private var mMinimumAppStarts = 0
    private var mMinimumInterstitialAppStarts = 0
    private var mEnabledInterstitialTypes = 0
    private var mResumedActivity: Activity? = null
    /**
     * Counts resumes of an activity other than the last one; the first such resume makes the
     * app-start interstitial.
     */
    private var mResumedActivities = 0
    /**
     * False between a pause and the next resume of that activity; interstitialLoaded shows an ad
     * only while it is true.
     */
    private var mResumedActivityInFront = false
    /**
     * The entry whose provider is loading, with the handle the provider returned; while this is
     * set, no other interstitial is triggered.
     */
    private var mPendingInterstitial: Pair<Entry, Any>? = null

    /**
     * The type bits go in the high 32 bits and the position in the low 32. Example: type 0x20005
     * with position 3 gives 5 shl 32 or 3 = 21474836483. Position -1 fills the low 32 bits without
     * touching the type part.
     */
    private fun key(type: Int, position: Int) = ((type and 1023).toLong() shl 32) or (position.toLong() and 0xffffffffL)

    /**
     * The application hands itself in at its start: this counts the start, and it gets the ad
     * events when it is an [IAdsTrackingService].
     */
    @JvmStatic
    fun setTrackingService(context: Context) {
        val application = context.applicationContext as Application
        // The passed context wins if it implements the interface; otherwise the application is
        // tried, and if neither does, tracking is cleared.
        mTrackingService = context as? IAdsTrackingService ?: application as? IAdsTrackingService
        // one application per process: a new one is a new start
        if (mApplication !== application) {
            // The callbacks move to the new application, so events are not counted twice.
            mApplication?.unregisterActivityLifecycleCallbacks(LifecycleCallbacks)
            mApplication = application
            val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Example: a stored 4 gives mAppStarts 5, which apply writes back asynchronously.
            mAppStarts = prefs.getInt(PREF_APP_STARTS, 0) + 1
            prefs.edit().putInt(PREF_APP_STARTS, mAppStarts).apply()
            application.registerActivityLifecycleCallbacks(LifecycleCallbacks)
            // Providers registered before this call get the application here; later ones get it in
            // registerProvider.
            mProviders.forEach { it.application = application }
        }
    }

    @JvmStatic
    fun setUseAdsSharedContext(use: Boolean) {
        mUseSharedContext = use
    }

    @JvmStatic
    fun setMinimumAppStarts(starts: Int) {
        mMinimumAppStarts = starts
    }

    @JvmStatic
    fun setMinimumInterstitialAppStarts(starts: Int) {
        mMinimumInterstitialAppStarts = starts
    }

    /** The interstitial types (bits: 1 at app start, 2 at a change of screen) that may show. */
    @JvmStatic
    fun setEnabledInterstitialTypes(types: Int) {
        mEnabledInterstitialTypes = types
    }

    @JvmStatic
    fun registerProvider(provider: AdsProvider) {
        // A second registration of the same provider is ignored.
        if (mProviders.addIfAbsent(provider)) {
            provider.application = mApplication
        }
    }

    /**
     * Sets the ad configuration (null: no ads), initializes the providers and tells the listeners.
     */
    @JvmStatic
    fun setConfig(context: Context, config: JSONObject?) {
        // The new structures are built apart from the current ones and assigned together below.
        val views = HashMap<Long, List<Entry>>()
        val interstitials = ArrayList<Interstitial>()
        if (config != null) {
            // Every provider gets the general data before any entry is parsed.
            mProviders.forEach { it.parseGeneralData(config) }
            config.optJSONArray("views").forEachObject { typeData ->
                val type = typeData.optInt("type")
                // Each provider gets the slot, its type object and the root config; the providers
                // that return non-null form the slot's fallback list.
                typeData.optJSONArray("positions").forEachObject { positionData ->
                    val entries = mProviders.mapNotNull { provider ->
                        provider.parseViewData(positionData, typeData, config)?.let { Entry(provider, it) }
                    }
                    // A slot that no provider serves is left out, so hasAdViewAtPosition and
                    // createView treat it as empty; a repeated position within the same type
                    // replaces the earlier one.
                    if (entries.isNotEmpty()) {
                        views[key(type, positionData.optInt("position"))] = entries
                    }
                }
            }
            config.optJSONArray("interstitials").forEachObject { data ->
                val entries = mProviders.mapNotNull { provider ->
                    provider.parseInterstitialData(data, config)?.let { Entry(provider, it) }
                }
                if (entries.isNotEmpty()) {
                    // Interstitials stay in config order; triggerInterstitial uses the first one
                    // whose type shares a bit with the event.
                    interstitials += Interstitial(data.optInt("type"), entries)
                }
            }
            // A missing key gives 0, which means no gap between interstitials; with a null config
            // the old value stays.
            mInterstitialInterval = config.optLong("interstitial_interval", 0)
        }
        // Read before the swap, so a change of isEnabled can be reported to the listeners.
        val wasEnabled = isEnabled()
        synchronized(this) {
            mConfig = config
            mViews = views
            mInterstitials = interstitials
        }
        // Stashed ads belong to the old configuration and are destroyed.
        clearSharedContext(context, -1)
        // Providers are initialized for every new config, but not while ads are off.
        if (isEnabled()) {
            mProviders.forEach { it.initialize(context) }
        }
        mListeners.forEach { it.onAdConfigChanged() }
        // Sent only when the new config or the start-count limit switches ads on or off.
        if (wasEnabled != isEnabled()) {
            mListeners.forEach { it.onEnabledChanged() }
        }
    }

    /**
     * Null arrays and elements that are not objects are skipped.
     */
    private inline fun JSONArray?.forEachObject(action: (JSONObject) -> Unit) {
        if (this != null) {
            for (i in 0 until length()) {
                optJSONObject(i)?.let(action)
            }
        }
    }

    /** Whether ads show: there is a configuration and the app was started often enough. */
    @JvmStatic
    fun isEnabled(): Boolean = mConfig != null && mAppStarts >= mMinimumAppStarts

    /**
     * True only when ads are enabled and setConfig kept at least one provider for the slot; the
     * 0x20000 flag and any other high bits of the type are ignored.
     */
    @JvmStatic
    fun hasAdViewAtPosition(position: Int, type: Int): Boolean = isEnabled() && mViews.containsKey(key(type, position))

    /**
     * The ad of a slot in an [AdsContainer], or null when the slot has none. [data] is given to
     * the providers instead of the configured one when it is not null.
     */
    @JvmStatic
    fun createView(context: Context, position: Int, type: Int, data: Any?, extraData: AdsExtraData?): View? {
        if (!isEnabled()) {
            return null
        }
        val key = key(type, position)
        // A stashed container for the same slot is taken out and returned as is, without asking
        // the providers again.
        if (mUseSharedContext && (type and FLAG_SHARED) != 0) {
            synchronized(mShared) { mShared.remove(key) }?.let { return it }
        }
        // An unconfigured slot gets no ad.
        val entries = mViews[key] ?: return null
        for ((index, entry) in entries.withIndex()) {
            // Data from the caller replaces the configured data for every provider, and the last
            // provider learns that no fallback follows it. Example: with two entries, the first
            // gets false and the second gets true.
            val view = entry.provider.createView(context, position, data ?: entry.data, extraData, index == entries.size - 1)
            if (view != null) {
                // The slot key is stored only for requests that carry the shared flag, so only
                // those containers can be stashed later.
                return AdsContainer(context, entry.provider, view, if ((type and FLAG_SHARED) != 0) key else null)
            }
        }
        return null
    }

    @JvmStatic
    fun onResumeAd(view: View?) {
        containers(view).forEach { it.provider.onResumeAd(it.adView) }
    }

    @JvmStatic
    fun onPauseAd(view: View?) {
        containers(view).forEach { it.provider.onPauseAd(it.adView) }
    }

    @JvmStatic
    fun onDestroyAd(view: View?) {
        containers(view).forEach { it.provider.onDestroyAd(it.adView) }
    }

    @JvmStatic
    fun onRefreshAd(view: View?): Boolean {
        var refreshed = false
        // The provider call comes first, so the or never skips it; every container is refreshed,
        // and the result is true if any of them reported a refresh.
        containers(view).forEach { refreshed = it.provider.onRefreshAd(it.adView) or refreshed }
        return refreshed
    }

    private fun containers(view: View?) = Utils.findViewsByClass(view, AdsContainer::class.java)

    /**
     * A view drops its ad: with the shared context an ad that may be shared is kept for the next
     * view of its slot, else it is destroyed.
     */
    @JvmStatic
    fun onStashSharedAd(view: View?) {
        for (container in containers(view)) {
            val key = container.sharedKey
            // Shared containers are detached first, because a view that still has a parent can't
            // be added to the next host; a container already stashed under the same key is
            // destroyed.
            if (mUseSharedContext && key != null) {
                (container.parent as? ViewGroup)?.removeView(container)
                synchronized(mShared) { mShared.put(key, container) }?.let { onDestroyAd(it) }
            } else {
                // Without the shared context, or without a key, the ad ends here.
                onDestroyAd(container)
            }
        }
    }

    /** Destroys the stashed ads of a view type, of all with -1. */
    @JvmStatic
    fun clearSharedContext(@Suppress("UNUSED_PARAMETER") context: Context, type: Int) {
        val dropped = synchronized(mShared) {
            // The type part of each key is compared with the low ten bits of the given type; -1
            // matches every key.
            val keys = mShared.keys.filter { type == -1 || (it shr 32).toInt() == (type and 1023) }
            keys.mapNotNull { mShared.remove(it) }
        }
        // The ads are destroyed outside the lock, so provider code never runs while the lock is
        // held.
        dropped.forEach { onDestroyAd(it) }
    }

    @JvmStatic
    fun refreshSharedContext(@Suppress("UNUSED_PARAMETER") activity: Activity) {
        // A snapshot is refreshed, so changes to the stash during the refresh have no effect on
        // it.
        synchronized(mShared) { mShared.values.toList() }.forEach { onRefreshAd(it) }
    }

    /** New data comes: the stashed ads are not to be used for it. */
    @JvmStatic
    fun regenerate() {
        // Does nothing before setTrackingService has run.
        mApplication?.let { clearSharedContext(it, -1) }
    }

    @JvmStatic
    fun addSettingChangedListener(listener: IAdsFactorySettingChangedListener) {
        mListeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeSettingChangedListener(listener: IAdsFactorySettingChangedListener) {
        mListeners.remove(listener)
    }

    /*
     * INTERSTITIAL
     */

    private fun triggerInterstitial(activity: Activity, type: Int) {
        // Nothing happens when ads are off, there have been too few starts, the event type is not
        // enabled, or a load is already pending.
        if (!isEnabled() || mAppStarts < mMinimumInterstitialAppStarts || (mEnabledInterstitialTypes and type) == 0 || mPendingInterstitial != null) {
            return
        }
        val last = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(PREF_LAST_INTERSTITIAL, 0)
        // Example: with an interval of 300 s and the last ad shown 100 s ago, now - 300000 < last,
        // so nothing shows. A stored time of 0, meaning none was ever shown, always passes.
        if (last > 0 && System.currentTimeMillis() - mInterstitialInterval * 1000 < last) {
            return
        }
        // With no matching interstitial, nothing happens.
        val interstitial = mInterstitials.firstOrNull { (it.type and type) != 0 } ?: return
        triggerEntry(activity, interstitial.entries, 0)
    }

    private fun triggerEntry(context: Context, entries: List<Entry>, index: Int) {
        // The first provider that returns a handle becomes pending and reports back through
        // interstitialLoaded or fallbackInterstitial.
        for (i in index until entries.size) {
            val entry = entries[i]
            val handle = entry.provider.triggerInterstitial(context, entry.data, null)
            if (handle != null) {
                mPendingInterstitial = entry to handle
                return
            }
        }
        // Every remaining provider declined, so no interstitial shows this time.
        mPendingInterstitial = null
    }

    /** The pending interstitial is loaded: it shows while its activity is in front. */
    @JvmStatic
    fun interstitialLoaded(context: Context) {
        val pending = mPendingInterstitial ?: return
        // Pending is cleared before the check, so a load that finishes while its activity is away
        // is dropped, and the next trigger can start.
        mPendingInterstitial = null
        if (context === mResumedActivity && mResumedActivityInFront) {
            // The time is stored only when an ad is actually shown, and it starts the interval
            // gap.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(PREF_LAST_INTERSTITIAL, System.currentTimeMillis()).apply()
            pending.first.provider.showInterstitial(context, pending.second)
        }
    }

    internal fun fallbackInterstitial(provider: AdsProvider, context: Context, data: Any) {
        val pending = mPendingInterstitial ?: return
        // A late failure report for an entry that is no longer pending is ignored.
        if (pending.first.provider !== provider || pending.second !== data) {
            return
        }
        val entries = mInterstitials.firstOrNull { interstitial -> interstitial.entries.contains(pending.first) }?.entries ?: return
        // Example: with entries A, B, C and a failure from A, triggerEntry starts at index 1 and
        // asks B, then C.
        triggerEntry(context, entries, entries.indexOf(pending.first) + 1)
    }

    private object LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            // A repeated resume of the same activity, such as returning from the background, does
            // not trigger an interstitial.
            val changed = mResumedActivity !== activity
            mResumedActivity = activity
            mResumedActivityInFront = true
            if (changed) {
                // Example: the first new activity makes mResumedActivities 1, which is the app
                // start; every later change of activity counts as a screen change.
                triggerInterstitial(activity, if (++mResumedActivities == 1) INTERSTITIAL_APP_START else INTERSTITIAL_SCREEN_CHANGE)
            }
        }

        override fun onActivityPaused(activity: Activity) {
            if (mResumedActivity === activity) {
                mResumedActivityInFront = false
            }
            // Providers hear about every activity's pause, not only the pause of the activity in
            // front.
            mProviders.forEach { it.onActivityPaused(activity) }
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (mResumedActivity === activity) {
                // After this, the next resume counts as a change, even when it comes from a new
                // instance of the same activity class.
                mResumedActivity = null
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /*
     * TRACKING
     */

    @JvmStatic
    fun trackAdLoad(provider: String, adType: Int, label: String, value: Long?) {
        mTrackingService?.trackAdEvent(provider, adType, "load", label, value)
    }

    @JvmStatic
    fun trackAdFailed(provider: String, adType: Int, label: String, value: Long?) {
        mTrackingService?.trackAdEvent(provider, adType, "failed", label, value)
    }

    @JvmStatic
    fun trackAdLoaded(provider: String, adType: Int, label: String, value: Long?) {
        mTrackingService?.trackAdEvent(provider, adType, "loaded", label, value)
    }

    @JvmStatic
    fun trackAdCustom(provider: String, adType: Int, action: String, label: String, value: Long?) {
        mTrackingService?.trackAdEvent(provider, adType, action, label, value)
    }
}
