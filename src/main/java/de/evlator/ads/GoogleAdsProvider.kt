/*
 * Connects the app's ad layer to Google Ad Manager as a single provider registered with
 * AdsFactory, with optional Amazon APS, Prebid header bidding and Agma tracking. parseGeneralData
 * stores the SDK keys, initialize starts the SDKs once, and the parse methods turn inherited JSON
 * settings into GamAdSettings. Views and interstitial loads requested before MobileAds reports
 * completion wait on a HandlerCallback and are all released when it does. Interstitials run
 * through GamInterstitialContext, which tries APS, then Prebid, then a plain Ad Manager request,
 * and hands a failed load to fallbackInterstitial. Tracking calls reach AdsFactory only while
 * tracking is enabled.
 */
package de.evlator.ads

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.amazon.device.ads.MRAIDPolicy
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.JvmStatic
import org.json.JSONObject
import org.prebid.mobile.InterstitialAdUnit
import org.prebid.mobile.PrebidEventDelegate
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.api.data.InitializationStatus as PrebidInitializationStatus

/**
 * The constructor is private, so instances come only from registerProvider in the companion, which
 * also stores the one it returns in instance.
 */
class GoogleAdsProvider private constructor() : AdsProvider() {

    /**
     * Created once in initialize. It holds the views and interstitial contexts that are waiting
     * for MobileAds initialization.
     */
    private var handlerCallback: HandlerCallback? = null
    /**
     * Handler on the main looper built around handlerCallback. Its messages and callbacks are
     * removed once initialization completes.
     */
    private var handler: Handler? = null

    /**
     * Holds FLAG_INITIALIZE_TRIGGERED and FLAG_INITIALIZED. From zero it moves to triggered, then
     * to initialized with the triggered bit cleared.
     */
    private var flags: Int = 0
    /**
     * The elapsedRealtime in milliseconds when a non-empty consent string was last recorded. A
     * value of 0 means none yet, which turns off the five-minute throttle in both setPrivacyData
     * methods.
     */
    private var lastPrivacyDataSet: Long = 0
    /**
     * Built once and passed to MobileAds.initialize.
     */
    private var initializationListener: OnInitializationCompleteListener? = null
    /**
     * Filled by parseGeneralData, like the two keys below. When a key is null, initialize skips
     * the setup of the matching SDK.
     */
    private var agmaAppKey: String? = null
    private var amazonAppKey: String? = null
    private var biddingAccountId: String? = null
    /**
     * Forwards every Prebid bid request and response pair to AgmaHelper with the application
     * context. Prebid receives it in initialize, and only when a bidding account id is set.
     */
    private val prebidEventDelegate = object : PrebidEventDelegate {

        override fun onBidResponse(request: JSONObject?, response: JSONObject?) {
            AgmaHelper.onBidResponse(application?.applicationContext, request, response)
        }

    }

    companion object {
        @JvmStatic
        fun registerProvider() {
            // Reuses a stored instance when there is one. Only the construction sits inside the
            // lock; the null check runs outside it.
            @Suppress("NAME_SHADOWING") var instance = instance
            if (null == instance) {
                instance = synchronized(GoogleAdsProvider::class.java) {
                    GoogleAdsProvider()
                }
            }
            GoogleAdsProvider.instance = instance
            // Runs on every call, so a second call registers the same instance with AdsFactory
            // again.
            AdsFactory.registerProvider(instance)
        }

        /**
         * Set by registerProvider. While it is null, the trackMy* helpers do nothing.
         */
        var instance: GoogleAdsProvider? = null

        var logTag: String = "PIT_ADS.Google"

        /**
         * Lowest priority that log writes without asking Log.isLoggable. At the default WARN
         * level, logD and logV output appears only when the tag is enabled for that level.
         */
        var logLevel: Int = Log.WARN

        @JvmStatic
        fun setTrackingEnabled(value: Boolean) {
            trackingEnabled = value
        }
        /**
         * Off by default. While it is false, the four track* overrides drop every event.
         */
        private var trackingEnabled: Boolean = false

        @JvmStatic
        public fun buildKeywordMap(id: String, lokTitle: String?): Map<String, String>? {
            try {
                val array = id.split(Regex("/")).toTypedArray()
                if (4 > array.size) {
                    return null
                }
                val map = HashMap<String, String>()
                map["environment"] = "app"
                map["lokverz"] = array[2]
                map["pos"] = array[3]
                if (lokTitle?.isNotEmpty() == true) {
                    map["loktitel"] = lokTitle
                }
                return map
            } catch (t: Throwable) {
                t.printStackTrace()
                return null
            }
        }

        /**
         * Bits for the flags parameter of chooseLoader, marking loaders that already failed for
         * one interstitial. They are kept apart from the two private initialization bits below,
         * which live in the provider's flags field.
         */
        const val FLAG_APS_FAILED = 0x00000001
        const val FLAG_HEADER_BIDDING_FAILED = 0x00000002
        private const val FLAG_INITIALIZE_TRIGGERED = 0x00000001
        private const val FLAG_INITIALIZED = 0x00000002

        private const val IAB_CONSENT_STRING = "IABTCF_TCString"
        /**
         * Five minutes in milliseconds, 300000. Consent reads closer together than this are
         * skipped unless forced.
         */
        private const val PRIVACY_SET_DATA_DELAY = 5 * 60 * 1000

        /**
         * JSON property names read by parseGeneralData, parseInterstitialData and parseViewData.
         */
        private const val PROP_ADS_APS_APP_KEY = "aps_app_key"
        private const val PROP_ADS_APS_SLOT_UUID = "aps_slot_uuid"
        private const val PROP_ADS_GAM_AD_NATIVE = "gam_native"
        private const val PROP_ADS_GAM_AD_SIZE = "gam_size"
        private const val PROP_ADS_GAM_AD_SIZE_CUSTOM_HEIGHT = "gam_size_custom_height"
        private const val PROP_ADS_GAM_AD_SIZE_CUSTOM_WIDTH = "gam_size_custom_width"
        private const val PROP_ADS_GAM_AD_UNIT_ID = "gam_id"
        private const val PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_AD_SIZE = "gam_interstitial_ad_size"
        private const val PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_AUTO_CLOSE = "gam_interstitial_auto_close"
        private const val PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_HEIGHT = "gam_interstitial_height"
        private const val PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_INTERVAL = "gam_interstitial_interval"
        private const val PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_WIDTH = "gam_interstitial_width"
        private const val PROP_ADS_GAM_LOK_TITLE = "gam_lokTitle"
        private const val PROP_AGMA_TRACKING_APP_KEY = "agma_tracking_app_key"
        private const val PROP_BIDDING_ACCOUNT_ID = "bidding_account_id"
        private const val PROP_BIDDING_PLACEMENT_ID = "bidding_placement_id"

        private const val PREBID_SERVER_URL = "https://prebid-server.rubiconproject.com/openrtb2/auction"
        private const val TAG = "GoogleAdsProvider"
        private const val USE_TEST_DEVICE = false
        private const val DEBUG = false

        /**
         * Queue of listeners waiting for MobileAds initialization. handleMessage returns false, so
         * the handler processes no messages itself. The copy-on-write list allows listeners to be
         * added while fireDone iterates.
         */
        internal class HandlerCallback : Handler.Callback {
            private val callbacks = CopyOnWriteArrayList<OnInitializationCompleteListener>()

            /**
             * Calls the listeners from the last added to the first, each with an empty adapter
             * status map. It then empties the queue, so no listener is called twice.
             */
            fun fireDone() {
                for (i in callbacks.size - 1 downTo 0) {
                    callbacks[i].onInitializationComplete(
                        InitializationStatus { mapOf() }
                    )
                }
                callbacks.clear()
            }

            fun addCallback(callback: OnInitializationCompleteListener) {
                callbacks.add(callback)
            }

            override fun handleMessage(msg: Message): Boolean {
                return false
            }
        }

        /**
         * Static entry points that route through instance, so the trackingEnabled check in the
         * overrides still applies.
         */
        @JvmStatic
        fun trackMyAdLoad(adType: Int, label: String, value: Long?) {
            instance?.trackAdLoad(adType, label, value)
        }

        @JvmStatic
        fun trackMyAdFailed(adType: Int, label: String, value: Long?) {
            instance?.trackAdFailed(adType, label, value)
        }

        @JvmStatic
        fun trackMyAdLoaded(adType: Int, label: String, value: Long?) {
            instance?.trackAdLoaded(adType, label, value)
        }

        @JvmStatic
        fun trackMyAdCustom(adType: Int, action: String, label: String, value: Long?) {
            instance?.trackAdCustom(adType, action, label, value)
        }

        /**
         * Inline, so the message lambda is evaluated only when the priority passes. Each level
         * helper below calls this with its own priority.
         */
        internal inline fun log(priority: Int, msg: () -> String) {
            if (priority >= logLevel || Log.isLoggable(logTag, priority)) {
                Log.println(priority, logTag, msg())
            }
        }

        internal inline fun logV(msg: () -> String) {
            log(Log.VERBOSE, msg)
        }

        internal inline fun logD(msg: () -> String) {
            log(Log.DEBUG, msg)
        }

        internal inline fun logI(msg: () -> String) {
            log(Log.INFO, msg)
        }

        internal inline fun logW(msg: () -> String) {
            log(Log.WARN, msg)
        }

        internal inline fun logE(msg: () -> String) {
            log(Log.ERROR, msg)
        }

    }//companion

    override fun initialize(context: Context) {
        logD { "[$TAG] Call for initialize" }
        // The triggered bit is set before anything else runs, so a second call returns here at
        // once and MobileAds, Prebid, APS and Agma are set up at most once per process.
        if (0 == (flags and (FLAG_INITIALIZE_TRIGGERED or FLAG_INITIALIZED))) {
            logD { "[$TAG] Trigger initialization" }
            // Only the triggered bit is set here; until MobileAds reports back, createView and
            // triggerInterstitial queue on handlerCallback.
            flags = flags or FLAG_INITIALIZE_TRIGGERED
            if (null == initializationListener) {
                // The listener logs every adapter's description and latency before it checks the
                // initialized bit.
                initializationListener = OnInitializationCompleteListener { initializationStatus ->
                    logD { "[$TAG] Initialization finished" }
                    val statusMap = initializationStatus.adapterStatusMap
                    for (adapterClass in statusMap.keys) {
                        val status = statusMap[adapterClass]
                        logD {
                            "[$TAG] " + String.format(
                                "Adapter name: %s, Description: %s, Latency: %d",
                                adapterClass, status?.description ?: "NO STATUS FOR DESCRIPTION",
                                status?.latency ?: -1
                            )
                        }
                    }
                    // If FLAG_INITIALIZED is already set, setPrivacyData, fireDone and the handler
                    // cleanup below have run once and are skipped.
                    if ((flags and FLAG_INITIALIZED) != 0) {
                        logD { "[$TAG] Already initialized" }
                        return@OnInitializationCompleteListener
                    }
                    // Reads consent before the initialized bit is set. It is subject to the same
                    // five-minute throttle as the call made during initialize.
                    setPrivacyData(context)
                    // Clears the triggered bit and sets the initialized bit in one assignment.
                    // From here on, createView and triggerInterstitial start their work at once
                    // instead of queuing.
                    flags = (flags and (FLAG_INITIALIZE_TRIGGERED.inv())) or FLAG_INITIALIZED
                    // Releases every queued view and interstitial context, then drops any handler
                    // messages and callbacks still pending.
                    handlerCallback?.fireDone()
                    handler?.removeCallbacksAndMessages(null)
                }
            }
            if (null == handlerCallback) {
                handlerCallback = HandlerCallback()
            }
            if (null == handler) {
                // Bound to the main looper, so the handler belongs to the UI thread whatever
                // thread initialize runs on.
                handler = Handler(Looper.getMainLooper(), handlerCallback!!)
            }
            // set the usal stuff to initialize ads
            MobileAds.initialize(context.applicationContext, initializationListener!!)
            MobileAds.setAppMuted(true)

            // A change of the consent key calls setPrivacyData with ignoreTime set. A new consent
            // string is then recorded even within five minutes of the last one.
            PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener { sharedPreferences, key ->
                    if (IAB_CONSENT_STRING.equals(key, ignoreCase = true)) {
                        setPrivacyData(sharedPreferences.getString(IAB_CONSENT_STRING, null), true)
                    }
                }
            setPrivacyData(context)

            // Prebid, APS and Agma are set up only when parseGeneralData has filled their keys
            // beforehand, so it must run before initialize.
            if (null != biddingAccountId) {
                logD { "[$TAG] try initialize header bidding with accountId = $biddingAccountId" }
                PrebidMobile.setPrebidServerAccountId(biddingAccountId)
                PrebidMobile.setPbsDebug(DEBUG)

                PrebidMobile.setEventDelegate(prebidEventDelegate)

                // The status is only logged. A failed Prebid start is caught later in chooseLoader
                // through isSdkInitialized.
                PrebidMobile.initializeSdk(context, PREBID_SERVER_URL) { status ->
                    when (status) {
                        PrebidInitializationStatus.SUCCEEDED -> logD { "[$TAG] header bidding successful initialized" }
                        PrebidInitializationStatus.SERVER_STATUS_WARNING -> logD { "[$TAG] header bidding initialize SERVER_STATUS_WARNING" }
                        PrebidInitializationStatus.FAILED -> logD { "[$TAG] header bidding initialize failed" }
                    }
                }
                // Creative factory timeouts in milliseconds: 5 seconds normally, and 25 seconds
                // for pre-rendered content.
                PrebidMobile.setCreativeFactoryTimeout(5000)
                PrebidMobile.setCreativeFactoryTimeoutPreRenderContent(25000)

                PrebidMobile.checkGoogleMobileAdsCompatibility(MobileAds.getVersion().toString())
            } else {
                logD { "[$TAG] No accountId to initialize header bidding" }
            }
            if (null != amazonAppKey) {
                logD { "[$TAG] initialize amazon aps with appKey = $amazonAppKey" }

                // Registers the APS key and enables MRAID versions 1.0 to 3.0 with a custom
                // policy. Geolocation is off, and logging and testing follow the DEBUG and
                // USE_TEST_DEVICE constants.
                AdRegistration.getInstance(amazonAppKey, context)
                AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
                AdRegistration.useGeoLocation(false)
                AdRegistration.enableLogging(DEBUG)
                AdRegistration.enableTesting(USE_TEST_DEVICE)
            } else {
                logD { "[$TAG] No amazonAppKey to initialize amazon aps" }
            }
            if (null != agmaAppKey) {
                logD { "[$TAG] initialize agmaTracking with appKey = $agmaAppKey" }
                AgmaHelper.initAgmaSdk(context, agmaAppKey!!)
            } else {
                logD { "[$TAG] No agmaTracking appKey" }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Hands the pause to the base provider first, then to AgmaHelper.
        super.onActivityPaused(activity)
        AgmaHelper.onPause(activity)
    }

    // remembers when consent data was last seen; throttled unless ignoreTime is set
    private fun setPrivacyData(iapConsentString: String?, ignoreTime: Boolean) {
        // Example: last set at 1000000 ms and now 1200000 ms. 1200000 minus 300000 is 900000,
        // which is below 1000000, so the call returns unless ignoreTime is set. An empty or null
        // string never updates the timestamp.
        val currentRealTime = SystemClock.elapsedRealtime()
        if (0L != lastPrivacyDataSet && (currentRealTime - PRIVACY_SET_DATA_DELAY < lastPrivacyDataSet) && !ignoreTime) {
            return
        }
        if (!TextUtils.isEmpty(iapConsentString)) {
            lastPrivacyDataSet = currentRealTime
        }
    }

    private fun setPrivacyData(context: Context) {
        val currentRealTime = SystemClock.elapsedRealtime()
        // Runs the same throttle check before touching preferences, so the consent string is not
        // even read within five minutes of the last recorded one. It then delegates with
        // ignoreTime false.
        if (0L != lastPrivacyDataSet && (currentRealTime - PRIVACY_SET_DATA_DELAY < lastPrivacyDataSet)) {
            return
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        setPrivacyData(prefs.getString(IAB_CONSENT_STRING, null), false)
    }

    override fun parseGeneralData(obj: JSONObject) {
        biddingAccountId = Utils.optString(obj, PROP_BIDDING_ACCOUNT_ID)
        amazonAppKey = Utils.optString(obj, PROP_ADS_APS_APP_KEY)
        agmaAppKey = Utils.optString(obj, PROP_AGMA_TRACKING_APP_KEY)
    }

    override fun parseInterstitialData(vararg data: JSONObject): Any? {
        // The Ad Manager unit id is required; without it no settings are built. Interstitial
        // settings always carry adType 3 and AdSize.INVALID.
        val gamAdUnitId = Utils.getInheritString(PROP_ADS_GAM_AD_UNIT_ID, *data) ?: return null
        val biddingPlacementId = Utils.getInheritString(PROP_BIDDING_PLACEMENT_ID, *data)
        val amazonUuid = Utils.getInheritString(PROP_ADS_APS_SLOT_UUID, *data)
        val settingsBuilder = GamAdSettings.Companion.Builder()
            .setAdSize(AdSize.INVALID)
            .setAdType(3)
            .setAdUnitId(Objects.requireNonNull(gamAdUnitId))
            .setHeaderBiddingUnitId(biddingPlacementId)
            .setAmazonSlotUUID(amazonUuid)
        return settingsBuilder.build()
    }

    /**
     * Returns null in four cases: gam_size is missing or empty; a custom size has a negative width
     * or height; gam_id is missing or empty; or the size maps to AdSize.INVALID. Integer
     * properties default to -1 when absent.
     */
    override fun parseViewData(vararg data: JSONObject): Any? {
        val gamSize = Utils.getInheritString(PROP_ADS_GAM_AD_SIZE, *data)
        val gamAdUnitId = Utils.getInheritString(PROP_ADS_GAM_AD_UNIT_ID, *data)
        val gamLokTitle = Utils.getInheritString(PROP_ADS_GAM_LOK_TITLE, *data)
        val biddingPlacementId = Utils.getInheritString(PROP_BIDDING_PLACEMENT_ID, *data)
        val amazonUuid = Utils.getInheritString(PROP_ADS_APS_SLOT_UUID, *data)
        val gamIntervalInSec = Utils.getInheritInt(PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_INTERVAL, -1, *data)
        val gamAutoCloseInSec = Utils.getInheritInt(PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_AUTO_CLOSE, -1, *data)
        val gamEmbeddedInterstitialWidth = Utils.getInheritInt(PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_WIDTH, -1, *data)
        val gamEmbeddedInterstitialHeight = Utils.getInheritInt(PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_HEIGHT, -1, *data)
        val gamEmbeddedAdSize = Utils.getInheritString(PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_AD_SIZE, *data)
        val gamCustomAdWidth = Utils.getInheritInt(PROP_ADS_GAM_AD_SIZE_CUSTOM_WIDTH, -1, *data)
        val gamCustomAdHeight = Utils.getInheritInt(PROP_ADS_GAM_AD_SIZE_CUSTOM_HEIGHT, -1, *data)
        if (null == gamSize || gamSize.isEmpty()) {
            return null
        }
        if ("custom".equals(gamSize, true) && (0 > gamCustomAdHeight || 0 > gamCustomAdWidth)) {
            return null
        }
        val gamAdUnitIdLog = gamAdUnitId
        if (null == gamAdUnitIdLog || gamAdUnitIdLog.isEmpty()) {
            return null
        }
        // Size names are matched ignoring case. Any name other than custom, banner,
        // medium_rectangle or interstitial maps to INVALID.
        val adSize = when {
            "custom".equals(gamSize, true) -> AdSize(gamCustomAdWidth, gamCustomAdHeight)
            "banner".equals(gamSize, true) -> AdSize.BANNER
            "medium_rectangle".equals(gamSize, true) -> AdSize.MEDIUM_RECTANGLE
            "interstitial".equals(gamSize, true) -> {
                // Example: with no embedded size, no height set and a screen 800 dp high, the
                // height becomes 640 dp. A configured positive height or width is used as is.
                if (null == gamEmbeddedAdSize || gamEmbeddedAdSize.isBlank()) {
                    // 80 % of the screen size unless given
                    val height =
                        if (0 >= gamEmbeddedInterstitialHeight) (Resources.getSystem().configuration.screenHeightDp * 0.8).toInt() else gamEmbeddedInterstitialHeight
                    val width =
                        if (0 >= gamEmbeddedInterstitialWidth) (Resources.getSystem().configuration.screenWidthDp * 0.8).toInt() else gamEmbeddedInterstitialWidth
                    AdSize(width, height)
                } else {
                    // With an embedded size name, a positive width and height still take
                    // precedence over the name. An unknown name maps to INVALID, and the view is
                    // rejected below.
                    when {
                        0 < gamEmbeddedInterstitialHeight && 0 < gamEmbeddedInterstitialWidth -> AdSize(
                            gamEmbeddedInterstitialWidth,
                            gamEmbeddedInterstitialHeight
                        )
                        "banner".equals(gamEmbeddedAdSize, true) -> AdSize.BANNER
                        "medium_rectangle".equals(
                            gamEmbeddedAdSize,
                            true
                        ) -> AdSize.MEDIUM_RECTANGLE
                        else -> AdSize.INVALID
                    }

                }
            }
            else -> AdSize.INVALID
        }
        // Logged at debug level, so at the default WARN level the rejection leaves no log output.
        if (AdSize.INVALID == adSize) {
            logD { "[$TAG] Missing size impl. - $gamSize" }
            return null
        }
        val gamAdNative = Utils.getInheritBoolean(PROP_ADS_GAM_AD_NATIVE, false, *data)
        // adType values: native takes 2, banner and medium_rectangle give 1, custom gives 5, and
        // interstitial gives 3. createView uses type 3 for its interval check.
        val settingsBuilder = GamAdSettings.Companion.Builder()
            .setAdSize(adSize)
            .setAdType(
                when {
                    gamAdNative -> 2
                    "banner".equals(gamSize, true)
                            || "medium_rectangle".equals(gamSize, true) -> 1
                    "custom".equals(gamSize, true) -> 5
                    else -> 3
                }
            )
            .setAdUnitId(Objects.requireNonNull<String>(gamAdUnitId))
            .setKeywords(buildKeywordMap(gamAdUnitIdLog, gamLokTitle))
            .setIsNativeAd(gamAdNative)
            .setHeaderBiddingUnitId(biddingPlacementId)
            .setAmazonSlotUUID(amazonUuid)
            .setIntervalInSec(gamIntervalInSec)
            .setAutoCloseInSec(gamAutoCloseInSec)
            .setAdSizeType(gamEmbeddedAdSize)
        return settingsBuilder.build()
    }

    override fun createView(
        context: Context,
        position: Int,
        data: Any,
        extraData: AdsExtraData?,
        noFallbackAvailable: Boolean
    ): View? {
        logD { "[$TAG] createView(...), pos = $position data = ${data as GamAdSettings}" }
        // Throttled, so consent is read at most once per five minutes across all views.
        setPrivacyData(context)

        // Works on a copy, so the size override below leaves the parsed settings unchanged for
        // later views.
        val settings = (data as GamAdSettings).cloneMe()
        if (3 == settings.adType) {
            val preferences = context.getSharedPreferences("ads", Context.MODE_PRIVATE)
            val lastIW = preferences.getLong("lastInterstitial", 0)
            // Example: intervalInSec is 60 and the last interstitial was 30 seconds ago. Now minus
            // 60000 falls before lastIW, so no view is made. A stored time of 0, or an interval of
            // 0 or less, skips the check.
            if (lastIW > 0 && settings.intervalInSec > 0 && System.currentTimeMillis() - (settings.intervalInSec * 1000L) < lastIW) {
                return null
            }
        }

        if (null != extraData) {
            val overWriteSettings = extraData.settings
            if (null != overWriteSettings) {
                val width = overWriteSettings.gamAdSizeOverrideWidth
                val height = overWriteSettings.gamAdSizeOverrideHeight
                // The override applies only when both dimensions are positive; otherwise the
                // parsed size stays.
                if (0 < height && 0 < width) {
                    settings.adSize = AdSize(width, height)
                }
            }
        }

        // The native flag selects GamNativeAdContainer, otherwise GamBannerContainer. Either one
        // gets the extra data before it is started.
        val view = if (settings.isNative) {
            GamNativeAdContainer(context, settings)
        } else {
            GamBannerContainer(context, settings)
        }
        view.setExtraData(extraData)
        // Before initialization the container waits in the queue and is started by fireDone. After
        // it, the container is started at once with an empty status map.
        if (0 == (FLAG_INITIALIZED and flags)) {
            handlerCallback?.addCallback(view)
        } else {
            view.onInitializationComplete(
                InitializationStatus { mapOf() }
            )
        }
        return view
    }

    override fun onResumeAd(view: View?) {
        // Forwards the call to every GamAdContainer found under the view. A view without
        // containers is left alone, and the same holds for pause and destroy below.
        for (container in Utils.findViewsByClass(view, GamAdContainer::class.java)) {
            container.onResume()
        }
    }

    override fun onPauseAd(view: View?) {
        for (container in Utils.findViewsByClass(view, GamAdContainer::class.java)) {
            container.onPause()
        }
    }

    override fun onDestroyAd(view: View?) {
        for (container in Utils.findViewsByClass(view, GamAdContainer::class.java)) {
            container.onDestroy()
        }
    }

    override fun onRefreshAd(view: View?): Boolean {
        var wasRefresh = false
        // The result is true only if at least one container was found and refreshed.
        for (container in Utils.findViewsByClass(view, GamAdContainer::class.java)) {
            container.onRefresh(container.context)
            wasRefresh = true
        }
        return wasRefresh
    }

    /*
     * INTERSTITIAL
     */
    override fun triggerInterstitial(
        context: Context,
        data: Any,
        extraData: AdsExtraData?
    ): Any? {
        logD { "[$TAG] triggerInterstitial(...), data = $data" }
        // Throws IllegalArgumentException for a non-Activity context, because showInterstitial
        // later casts the context to Activity.
        require(context is Activity) {
            "The Context for using an interstitial must be an instance of Activity"
        }
        val ic = GamInterstitialContext(context, data as GamAdSettings, extraData)
        ic.triggerInterstitial()
        // The returned context is the handle that callers pass back as data to showInterstitial.
        return ic
    }

    /**
     * Expects the object returned by triggerInterstitial. Nothing is shown until that object has
     * loaded.
     */
    override fun showInterstitial(context: Context, data: Any) {
        logD { "[$TAG] showInterstitial(...)" }
        (data as GamInterstitialContext).showInterstitial()
    }

    /**
     * All four track overrides report under the label "GoogleAdManager", and only while
     * trackingEnabled is true.
     */
    override fun trackAdLoad(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdLoad("GoogleAdManager", adType, label, value)
        }
    }

    override fun trackAdFailed(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdFailed("GoogleAdManager", adType, label, value)
        }
    }

    override fun trackAdLoaded(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdLoaded("GoogleAdManager", adType, label, value)
        }
    }

    override fun trackAdCustom(adType: Int, action: String, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdCustom("GoogleAdManager", adType, action, label, value)
        }
    }

    /**
     * Handles one interstitial request. It waits for initialization if needed, picks a loader,
     * receives the load result as the Ad Manager callback and holds the loaded ad until
     * showInterstitial.
     */
    private inner class GamInterstitialContext(
        val context: Context,
        val settings: GamAdSettings,
        val extraData: AdsExtraData?
    ) :
        AdManagerInterstitialAdLoadCallback(), OnInitializationCompleteListener {
        val TAG = "GamInterstitialContext"
        var interstitial: InterstitialAd? = null
        private var didLoad = false
        private val fullScreenContentCallback = GamFullScreenContentCallback(this)

        fun showInterstitial() {
            logD { "[$TAG] showInterstitial(...)" }
            // Shows only after onAdLoaded has set didLoad. A failed load clears interstitial, so
            // show is then skipped.
            if (null != interstitial && didLoad) {
                interstitial?.show(context as Activity)
            }
        }

        fun triggerInterstitial() {
            logD { "[$TAG] triggerInterstitial(...)" }
            // maybe we need to wait for initialization
            if (0 == (flags and FLAG_INITIALIZED)) {
                // A queued context starts later through onInitializationComplete, when fireDone
                // runs.
                handlerCallback?.addCallback(this)
                return
            }

            onInitializationComplete(InitializationStatus { mapOf() })
        }

        override fun onInitializationComplete(status: InitializationStatus) {
            logD { "[$TAG] onInitializeComplete(...)" }
            // Counts the load attempt with adType 3 before a loader is chosen.
            trackMyAdLoad(
                3,
                settings.adUnitId,
                null
            )
            chooseLoader()
        }

        /**
         * The flags parameter shadows the provider's field and holds only FLAG_APS_FAILED and
         * FLAG_HEADER_BIDDING_FAILED. The order is APS when a slot uuid is set, then Prebid when a
         * header bidding unit is set, then a plain request. Example: both are set and APS fails.
         * The call repeats with 1, skips APS and tries Prebid. If Prebid is not initialized, it
         * repeats with 3 and loads a plain request.
         */
        fun chooseLoader(flags: Int = 0) {
            if (!settings.amazonSlotUUID.isNullOrEmpty() && 0 == (flags and FLAG_APS_FAILED)) {
                logD { "[$TAG] createInterstitial(...), trigger aps request for adUnit = ${settings.adUnitId} and uuid = ${settings.amazonSlotUUID}" }
                val loader: DTBAdRequest = DTBAdRequest(
                    context,
                    DTBAdNetworkInfo(DTBAdNetwork.GOOGLE_AD_MANAGER)
                )
                loader.setSizes(DTBAdSize.DTBInterstitialAdSize(settings.amazonSlotUUID))
                loader.loadAd(object : DTBAdCallback {
                    override fun onFailure(error: AdError) {
                        logD { "[$TAG] createInterstitial(...), aps request failed with error = ${error.message}, trigger next loader for adUnit = ${settings.adUnitId} and uuid = ${settings.amazonSlotUUID}" }
                        // lets change to next loader
                        chooseLoader(flags or FLAG_APS_FAILED)
                    }

                    override fun onSuccess(adResponse: DTBAdResponse) {
                        logD { "[$TAG] createInterstitial(...), aps request succeed, trigger load ad with aps response for adUnit = ${settings.adUnitId} and uuid = ${settings.amazonSlotUUID}" }
                        // Builds the Ad Manager request from the APS response and its parameters,
                        // then loads it with this context as the callback.
                        val adBuilder = DTBAdUtil.createAdManagerAdRequestBuilder(adResponse)
                        DTBAdUtil.loadDTBParams(adBuilder, adResponse)
                        val gamRequest = adBuilder.build()
                        addI2wTrafficLabels(extraData, gamRequest)
                        AdManagerInterstitialAd.load(
                            context, settings.adUnitId, gamRequest, this@GamInterstitialContext
                        )
                    }
                })
                return
            } else if (null != settings.headerBiddingUnitId && settings.headerBiddingUnitId!!.isNotBlank() && 0 == (flags and FLAG_HEADER_BIDDING_FAILED)) {
                logD { "[$TAG] createInterstitial(...), trigger header bidding request for adUnit = ${settings.adUnitId}" }
                (settings.headerBiddingUnitId?.let { InterstitialAdUnit(it) })?.also { adUnit ->
                    logD { "[$TAG] createInterstitial(...), trigger fetchDemand for interstitial" }
                    // If Prebid never finished initializing, header bidding is marked as failed
                    // and the next call falls through to the plain request.
                    if (!PrebidMobile.isSdkInitialized()) { // check if initialized
                        logD {
                            "[$TAG] createAd(...), PrebidMobileSdk not initialized, trigger next loader for adUnit = ${settings.adUnitId}"
                        }
                        chooseLoader(flags or FLAG_HEADER_BIDDING_FAILED)
                        return
                    }
                    val adRequest = AdManagerAdRequest.Builder().build()
                    // The load runs for every result code and uses the same request object that
                    // was passed to fetchDemand.
                    adUnit.fetchDemand(
                        adRequest
                    ) { resultCode ->
                        logD { "[$TAG] fetchDemand(...), resultCode = $resultCode for interstitial" }
                        addI2wTrafficLabels(extraData, adRequest)
                        AdManagerInterstitialAd.load(
                            context, settings.adUnitId, adRequest, this@GamInterstitialContext
                        )
                    }
                }
                return
            }

            // default fallback
            logD { "[$TAG] createInterstitial(...), trigger default gam request" }
            // Reached when neither APS nor header bidding applies, or when each one that applied
            // has failed.
            val gamRequest = AdManagerAdRequest.Builder().build()
            addI2wTrafficLabels(extraData, gamRequest)
            AdManagerInterstitialAd.load(
                context, settings.adUnitId, gamRequest, this@GamInterstitialContext
            )
        }

        /**
         * Does nothing without extraData settings. nextDouble draws from 0 up to but not including
         * 1. A ratio of 0.25 therefore marks about a quarter of requests as optimized, 0 marks
         * none, and 1 or more marks all. I2wUtils_v2.insertTrafficLabels is then called with the
         * same request and this unit id.
         */
        fun addI2wTrafficLabels(extraData: AdsExtraData? = null, req: AdManagerAdRequest) {
            extraData?.settings?.let {
                val i2wRatio = it.intowowOptimizationRatio
                val i2wOpt = kotlin.random.Random.nextDouble() < i2wRatio
                req.customTargeting.putString("intowow_optimized", if(i2wOpt) "true" else "false")
                I2wUtils_v2.insertTrafficLabels(
                    context,
                    req,
                    I2wUtils_v2.AdFormat.Interstitial,
                    settings.adUnitId
                )
            }
        }

        /**
         * Keeps the ad, attaches the full-screen callback and marks it as loaded before telling
         * AdsFactory. From this point on, showInterstitial can show it.
         */
        override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
            logD { "[$TAG] onAdLoaded(...)" }
            trackMyAdLoaded(
                3,
                settings.adUnitId,
                null
            )
            interstitial = interstitialAd
            interstitialAd.fullScreenContentCallback = fullScreenContentCallback
            didLoad = true
            AdsFactory.interstitialLoaded(context)
        }

        /**
         * Records the failure with the value -1, drops any held ad and passes this context to
         * fallbackInterstitial.
         */
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            logD { "[$TAG] onAdFailedToLoad(...) for interstitial, error = ${loadAdError.message}" }
            trackMyAdFailed(
                3,
                settings.adUnitId,
                -1
            )
            interstitial = null
            fallbackInterstitial(context, this)
        }
    }

}
