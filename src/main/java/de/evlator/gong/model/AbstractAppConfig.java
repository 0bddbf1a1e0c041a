package de.evlator.gong.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.FullscreenInteractionActivity;
import de.evlator.gong.base.R;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.jsonx.JsonReader;
import de.evlator.model.EatClubRecipeExternalData;
import de.evlator.engine.util.Log;

import java.util.TimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractAppConfig {
    private static final String TAG = "AbstractAppConfig";

    private static final long FETCH_TIME_DELAY_SEC = (60L * 60L * 6L);
    private static final long CACHE_INVALID_TIME_SEC = 60L;

    // the instance
    private static AbstractAppConfig sInstance;

    // the lock
    private static final ReentrantLock sLock = new ReentrantLock();

    // the flag, if fetch already running
    private static boolean sFetchRunning = false;

    // the registered config callbacks
    private final static CopyOnWriteArrayList<IRemoteConfigCallback> sAppConfigCallbacks
            = new CopyOnWriteArrayList<IRemoteConfigCallback>();

    // our preference keys
    protected static final String PREF_APP_CONFIG = "preference_app_config";
    protected static final String PROP_SHOWN_INTERACTION_ACTIVITIES = "property_shown_interaction_activities";

    // debug log
    protected boolean SHOW_DEBUG = false;

    // firebase remote config handle
    protected FirebaseRemoteConfig aFirebaseRemoteConfig;

    // the ad config
    protected final ArrayList<LayerInfo> aLayerInfos = new ArrayList<LayerInfo>();

    // the ad config
    private String aAppConfigPhone, aAppConfigTablet;

    // the coupon / rating values
    private boolean aCouponSupportEnabled, aRatingPopupEnabled;

    // the cmp gdpr values
    private boolean aCmpGDPRShowCloseButton;
    private long aCmpGDPRInterval;

    // load state
    private boolean onlineConfigLoaded = false, defaultConfigLoaded = false;

    // imprint
    private String imprintUrl;

    // gallery ad restriction size
    private long minGallerySizeToShowAd = -1;

    // custom recipe ad configuration
    private final HashMap<String, List<EatClubRecipeExternalData>> customAdOverrides = new HashMap<String, List<EatClubRecipeExternalData>>();

    // intowow optimization ratio
    private double intowowOptimizationRatio = 0;

    // the URL for the Privacy Page
    private String urlPrivacy = null;

    // check if the App is in the review mode
    private boolean isInReview = false;

    // our default constructor
    protected AbstractAppConfig() {
        // check if instance is unset
        if (sInstance == null) {
            // we have the lock
            synchronized (AbstractAppConfig.class) {
                // check again
                if (sInstance == null) {
                    // store instance
                    sInstance = this;
                }
            }
        }

        // init us
        initConfig();
    }

    /**
     * get the static AbstractAppConfig instance, may be null if not created yet!!!!
     *
     * @return the instance, may be null ...
     */
    public static AbstractAppConfig getInstance() {
        return sInstance;
    }

    /**
     * add the given listener for app config callbacks
     *
     * @param pListener the listener to add
     */
    public static void addAppConfigListener(final IRemoteConfigCallback pListener) {
        // check have and not already added
        if ((pListener != null) && !sAppConfigCallbacks.contains(pListener)) {
            // add to the list
            sAppConfigCallbacks.add(pListener);
        }
    }

    /**
     * remove the given listener for app config callbacks
     *
     * @param pListener the listener to remove
     */
    public static void removeAppConfigListener(final IRemoteConfigCallback pListener) {
        // check have
        if (pListener != null) {
            // remove from the list
            sAppConfigCallbacks.remove(pListener);
        }
    }

    /**
     * hasically check if something loaded already
     *
     * @return the loaded flag
     */
    public static boolean isDefaultConfigLoaded() {
        return ((sInstance != null) && sInstance.defaultConfigLoaded);
    }

    /**
     * hasically check if something loaded already
     *
     * @return the loaded flag
     */
    public static boolean isOnlineConfigLoaded() {
        return ((sInstance != null) && sInstance.onlineConfigLoaded);
    }

    /**
     * static method to try to trigger the fetching of new app config settings
     */
    public static void fetchConfigIfAvailable() {
        // forward
        if (sInstance != null) {
            // call now
            sInstance.fetchConfig();
        }
    }

    /**
     * instance method to do the work for fetching
     */
    private void fetchConfig() {
        // check flag
        if (SHOW_DEBUG) {
            Log.e(TAG, "fetchConfig() called");
        }

        // make sure locked
        sLock.lock();

        try {
            // check for ads enabled
            if (aFirebaseRemoteConfig == null) {
                // check flag
                if (SHOW_DEBUG) {
                    Log.e(TAG, "fetchConfig() missing FirebaseRemoteConfig, skip");
                }

                // end
                return;
            }

            // check for being currently in fetch
            if (sFetchRunning) {
                // check flag
                if (SHOW_DEBUG) {
                    Log.e(TAG, "fetchConfig() already running, skip");
                }

                // end
                return;
            }

            // init the running flag
            sFetchRunning = true;

            // fetch with async
            aFirebaseRemoteConfig.fetch(FETCH_TIME_DELAY_SEC).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void pVoid) {
                    // reset run flag
                    sFetchRunning = false;

                    // check flag
                    if (SHOW_DEBUG) {
                        Log.e(TAG, "Fetching remote config success");
                    }

                    // now we assume we successfully read the data and can activate it
                    aFirebaseRemoteConfig.activate().addOnSuccessListener(new OnSuccessListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            // check flag
                            if (SHOW_DEBUG) {
                                Log.e(TAG, "Activate remote config success");
                            }

                            // read our data
                            readConfig();

                            // tell success
                            onlineConfigLoaded = true;
                            triggerConfigLoadSuccess(true);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // check flag
                            if (SHOW_DEBUG) {
                                Log.e(TAG, "Activate remote config failed");
                            }

                            // tell failed
                            triggerConfigLoadFailed(true);
                        }
                    }).addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            // check flag
                            if (SHOW_DEBUG) {
                                Log.e(TAG, "Activate remote config canceled");
                            }

                            // tell failed
                            triggerConfigLoadFailed(true);
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // trace exception
                    e.printStackTrace();

                    // reset run flag
                    sFetchRunning = false;

                    // check flag
                    if (SHOW_DEBUG) {
                        Log.e(TAG, "Fetching remote config failed");
                    }
                }
            }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    // reset run flag
                    sFetchRunning = false;

                    // check flag
                    if (SHOW_DEBUG) {
                        Log.e(TAG, "Fetching remote config canceled");
                    }
                }
            });
        } finally {
            // release again
            sLock.unlock();
        }
    }

    /**
     * instance method to start the init of app config
     * has to be called by our constructor only to init everytime we have a "new" instance
     */
    private void initConfig() {
        // check flag
        if (SHOW_DEBUG) {
            Log.e(TAG, "initConfig() called");
        }

        // make sure locked
        sLock.lock();

        try {
            // check have handle
            if (aFirebaseRemoteConfig != null) {
                // check flag
                if (SHOW_DEBUG) {
                    Log.e(TAG, "initConfig() missing FirebaseRemoteConfig");
                }

                // end
                return;
            }

            // get current singleton instance and default config handling
            aFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings aSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(FETCH_TIME_DELAY_SEC).build();

            // apply all settings and check success
            aFirebaseRemoteConfig.setConfigSettingsAsync(aSettings).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void pVoid) {
                    // check flag
                    if (SHOW_DEBUG) {
                        Log.e(TAG, "SetConfigSettings @ remote config success");
                    }

                    // now add all default config data and check success
                    aFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void pAnswer) {
                            // check flag
                            if (SHOW_DEBUG) {
                                Log.e(TAG, "SetDefaults @ remote config success");
                            }

                            // now read our config data which would be default
                            readConfig();

                            // defaults set now we can already tell we are ready to go, all other just overload
                            defaultConfigLoaded = true;
                            // Listeners get success twice on a good start, first with false for
                            // the defaults and then with true for the online values.
                            triggerConfigLoadSuccess(false);

                            // now fetch and activate the online values
                            aFirebaseRemoteConfig.fetchAndActivate().addOnSuccessListener(new OnSuccessListener<Boolean>() {
                                @Override
                                public void onSuccess(Boolean pFetchedConfig) {
                                    // check flag
                                    if (SHOW_DEBUG) {
                                        Log.e(TAG, "Fetch & Activate remote config success");
                                    }

                                    // read our internal data
                                    readConfig();

                                    // tell success
                                    onlineConfigLoaded = true;
                                    triggerConfigLoadSuccess(true);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // check flag
                                    if (SHOW_DEBUG) {
                                        Log.e(TAG, "Fetch & Activate remote config failed with " + e.getMessage());
                                    }

                                    // tell it failed
                                    triggerConfigLoadFailed(true);
                                }
                            }).addOnCanceledListener(new OnCanceledListener() {
                                @Override
                                public void onCanceled() {
                                    // check flag
                                    if (SHOW_DEBUG) {
                                        Log.e(TAG, "Fetch & Activate remote config canceled");
                                    }

                                    // tell it failed
                                    triggerConfigLoadFailed(true);
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // check flag
                            if (SHOW_DEBUG) {
                                Log.e(TAG, "SetDefaults @ remote config failed");
                            }

                            // defaults failed to set, nothing to do
                            triggerConfigLoadFailed(false);
                        }
                    }).addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            // check flag
                            if (SHOW_DEBUG) {
                                Log.e(TAG, "SetDefaults @ remote config canceled");
                            }

                            // defaults failed to set, nothing to do
                            triggerConfigLoadFailed(false);
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // check flag
                    if (SHOW_DEBUG) {
                        Log.e(TAG, "SetConfigSettings @ remote config failed");
                    }
                }
            }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    // check flag
                    if (SHOW_DEBUG) {
                        Log.e(TAG, "SetConfigSettings @ remote config canceled");
                    }
                }
            });
        } finally {
            // release again
            sLock.unlock();
        }
    }

    /**
     * read the complete config at once
     */
    protected void readConfig() {
        // check for ads enabled
        if (aFirebaseRemoteConfig == null) {
            return;
        }

        // now read all our ad data
        readAdConfig();

        // also read the custom overrides
        readCustomAdOverrides();

        // check shall read coupon support
        if (AbstractApplication.getInstance().getResources().getBoolean(R.bool.useRemoteConfigSettingCoupon)) {
            // read it
            aCouponSupportEnabled = aFirebaseRemoteConfig.getBoolean("show_coupon");

            // set to session
            AbstractSession.getInstance().setCouponSupportEnabled(aCouponSupportEnabled);
        }

        // check shall read rating popup enabled
        if (AbstractApplication.getInstance().getResources().getBoolean(R.bool.useRemoteConfigSettingRatingPopup)) {
            // read it
            aRatingPopupEnabled = aFirebaseRemoteConfig.getBoolean("show_rating_popup");

            // set to session
            AbstractSession.getInstance().setRatingPopupEnabled(aRatingPopupEnabled);
        }

        // read cmp gdpr close button
        aCmpGDPRShowCloseButton = aFirebaseRemoteConfig.getBoolean("PIT_show_consent_tool_close_button");

        // read cmp gdpr interval
        aCmpGDPRInterval = aFirebaseRemoteConfig.getLong("PIT_display_consent_tool_interval");

        // our minimum gallery items for ads
        minGallerySizeToShowAd = aFirebaseRemoteConfig.getLong("pit_gallery_min_items_for_ads");

        // the imprint url to load
        try {
            // The imprint value is a JSON object holding a url field; if parsing fails, the url
            // read earlier is kept.
            imprintUrl = new JSONObject(aFirebaseRemoteConfig.getString("imprint_url")).getString("url");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // read our intowow optimization ratio
        intowowOptimizationRatio = aFirebaseRemoteConfig.getDouble("i2w_optimization_ratio");

        // Privacy URL读取
        urlPrivacy = aFirebaseRemoteConfig.getString("PIT_privacy_policy_url");

        // Revierw Status
        isInReview = aFirebaseRemoteConfig.getBoolean("reviewMode");
    }

    /**
     * tell all listeners about loading the given data was successful
     *
     * @param pOnlineValues the flag if the wereof online values
     */
    private void triggerConfigLoadSuccess(final boolean pOnlineValues) {
        // check if we are in a main thread (which we normally expect)
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // recall in new handler on main looper thread
            new Handler(Looper.getMainLooper()).post(() -> triggerConfigLoadSuccess(pOnlineValues));

            // end here, will be called again in next call
            return;
        }

        // iterate over all listeners reversed
        for (int iIndex = sAppConfigCallbacks.size() - 1; iIndex >= 0; --iIndex) {
            // tell this config callback
            sAppConfigCallbacks.get(iIndex).onConfigLoadSuccess(pOnlineValues);
        }
    }

    /**
     * tell all listeners about loading the given data was un-successful
     *
     * @param pOnlineValues the flag if the wereof online values
     */
    private void triggerConfigLoadFailed(final boolean pOnlineValues) {
        // check if we are in a main thread (which we normally expect)
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // recall in new handler on main looper thread
            new Handler(Looper.getMainLooper()).post(() -> triggerConfigLoadFailed(pOnlineValues));

            // end here, will be called again in next call
            return;
        }

        // iterate over all listeners reversed
        for (int iIndex = sAppConfigCallbacks.size() - 1; iIndex >= 0; --iIndex) {
            // tell this config callback
            sAppConfigCallbacks.get(iIndex).onConfigLoadFailed(pOnlineValues);
        }
    }

    /**
     * check if we'd show an interaction activity with the given params
     * has to be called just before first starting it
     *
     * @param pContext  the context to resolve the data from
     * @param pAppStart the app start index
     * @param pTime     the time (unix time) stamp in seconds
     * @return true if shall show an interaction activity, false for anything else
     */
    public boolean shouldShowInteractionActivity(final Context pContext, final int pAppStart, final int pTime) {
        // Both this check and the start method compute the layer from the same saved history, so
        // calling this first gives the same answer unless the history changes in between.
        return pContext.getResources().getBoolean(R.bool.interactionDialogsEnabled) && (getLayerInfoToShow(pContext, pAppStart, pTime) != null);
    }

    /**
     * clear the saved properties for our layers
     *
     * @param pContext the context to resolve the data from
     */
    public void clearAppStartInteractions(final Context pContext) {
        // get the pref
        final SharedPreferences iPrefs = pContext.getSharedPreferences(AbstractAppConfig.PREF_APP_CONFIG, Context.MODE_PRIVATE);

        // check if we have pref
        if (iPrefs != null) {
            // just remove property
            iPrefs.edit().remove(PROP_SHOWN_INTERACTION_ACTIVITIES).apply();
        }
    }

    /**
     * tell that app start interaction is shown with the given params
     *
     * @param pContext  the context to resolve the data from
     * @param pAppStart the app start index
     * @param pTime     the time (unix time) stamp in seconds, -1 if not interested in
     */
    public void setInteractionActivityShownOnAppStart(final Context pContext, final int pAppStart, final int pTime) {
        // check if interaction activities enabled
        if (!pContext.getResources().getBoolean(R.bool.interactionDialogsEnabled)) {
            return;
        }

        // save layer info
        saveLayerInfoToPrefs(pContext, pAppStart, pTime);
    }

    /**
     * try to start the interaction activity at the given app start and time, make sure to call shouldShow before!!!
     * will just do nothing if there is no interaction possible at this point in time
     *
     * @param pContext  the context to resolve the data from
     * @param pAppStart the app start index
     * @param pTime     the time (unix time) stamp in seconds
     */
    public void startInteractionActivityFor(final Context pContext, final int pAppStart, final int pTime) {
        // check if interaction activities enabled
        if (!pContext.getResources().getBoolean(R.bool.interactionDialogsEnabled)) {
            return;
        }

        // try to find to show layer into
        LayerInfo iFound = getLayerInfoToShow(pContext, pAppStart, pTime);

        // check if found
        if (iFound != null) {
            // start the activity with that layer
            FullscreenInteractionActivity.startActivity(pContext, iFound.id);
        }
    }

    /**
     * read the given json string and fill the ad config
     *
     * @param pValue the string
     */
    protected void readAdLayerConfig(final String pValue) {
        // clear old data and create buffer tokens
        aLayerInfos.clear();

        // check have something to parse
        if (!TextUtils.isEmpty(pValue)) {
            try {
                // parse as json
                final org.json.JSONObject iData = new org.json.JSONObject(pValue);
                final JSONArray iLayerInfos = iData.getJSONArray("adLayerInfo");

                // iterate over all entries
                for (int iIndex = 0; iIndex < iLayerInfos.length(); ++iIndex) {
                    // process this entry
                    readAdLayerEntry(iLayerInfos.getJSONObject(iIndex));
                }
            } catch (final Throwable ex) {
                // trace
                ex.printStackTrace();
            }
        }
    }

    /**
     * read a single ad info entry from the given json obj
     *
     * @param pData the string
     */
    private void readAdLayerEntry(final JSONObject pData) {
        // check have data
        if (pData == null) {
            return;
        }

        // try to read everything we have
        try {
            // read our basic data
            final String iId = pData.getString("id");
            final String iImageUrl = pData.getString("imgUrl");

            // check imgurl
            if (TextUtils.isEmpty(iImageUrl)) {
                // trace
                Log.e(TAG, "Error, no image url read");

                // end
                return;
            }

            // read dynamic app start values
            final int iAtAppStart = pData.optInt("showOnLaunch", -1);
            final int iRepeatEvery = pData.optInt("repeatShowOnLaunchAfter", -1);
            // A repeat count of -2 means the key is missing; -1 is kept as its own value because
            // the check below accepts it next to any positive count.
            final int iRepeatCount = pData.optInt("repeatShowOnLaunchCount", -2);

            // read dynamic time values
            final int iAtTimeBetweenStart;
            final int iAtTimeBetweenEnd;
            Object iValue;

            // start
            iValue = pData.opt("showOnceBetweenStart");
            // The start may come as a formatted time string or as a plain integer in seconds; any
            // other type counts as unset (-1).
            if (iValue instanceof String) {
                iAtTimeBetweenStart = TimeUtil.convertTimeFormatStringToTimeStamp((String) iValue);
            } else if (iValue instanceof Integer) {
                iAtTimeBetweenStart = (int) iValue;
            } else {
                iAtTimeBetweenStart = -1;
            }

            // end
            iValue = pData.opt("showOnceBetweenEnd");
            if (iValue instanceof String) {
                iAtTimeBetweenEnd = TimeUtil.convertTimeFormatStringToTimeStamp((String) iValue);
            } else if (iValue instanceof Integer) {
                iAtTimeBetweenEnd = (int) iValue;
            } else {
                iAtTimeBetweenEnd = -1;
            }

            // check our values
            if ((iAtAppStart == -1) && ((iAtTimeBetweenStart == -1) || (iAtTimeBetweenEnd == -1))) {
                // trace
                Log.e(TAG, "Error, invalid ad layer data read");

                // end
                return;
            }

            // read custom yes no links
            final String iCustomClickLinkYes = pData.optString("customPositiveClickLink");
            final String iCustomClickLinkNo = pData.optString("customNegativeClickLink");

            // read custom show check and types
            boolean iCustomShowCheckValue = pData.optBoolean("customShowCheckValue", false);
            final String iCustomShowCheckType = pData.optString("customShowCheckType");

            // reset check value if check type is unset
            if (TextUtils.isEmpty(iCustomShowCheckType)) {
                iCustomShowCheckValue = false;
            }

            // create layer info
            final LayerInfo iInfo = new LayerInfo(iId, iImageUrl);

            // store values
            if (iAtAppStart >= 0) {
                // store it
                iInfo.showAtAppStart = iAtAppStart;

                // check repeat values
                if ((iRepeatEvery > 0) && ((iRepeatCount > 0) || (iRepeatCount == -1))) {
                    // store it
                    iInfo.repeatAfter = iRepeatEvery;
                    iInfo.repeatCount = iRepeatCount;
                }
            }
            // Window bounds of zero or less are ignored, so a window only applies when both ends
            // are positive, and both are aligned to the Berlin day start.
            if ((iAtTimeBetweenStart > 0) && (iAtTimeBetweenEnd > 0)) {
                // align and store it
                iInfo.showBetweenStart = alignDateToDayStart(iAtTimeBetweenStart);
                iInfo.showBetweenEnd = alignDateToDayStart(iAtTimeBetweenEnd);
            }

            // store custom click actions
            iInfo.customClickActionPositiveLink = iCustomClickLinkYes;
            iInfo.customClickActionNegativeLink = iCustomClickLinkNo;

            // store custom show check
            iInfo.customShowCheckType = iCustomShowCheckType;
            iInfo.customShowCheckValue = iCustomShowCheckValue;

            // store it
            aLayerInfos.add(iInfo);
        } catch (final Throwable ex) {
            // trace
            ex.printStackTrace();
        }
    }

    /**
     * try to find the layer info to show for the given params
     *
     * @param pContext  the context to resolve the params from
     * @param pAppStart the app start index
     * @param pTime     the time (unix time) stamp in seconds
     * @return a found layer info, may be null if not found
     */
    protected LayerInfo getLayerInfoToShow(final Context pContext, final int pAppStart, final int pTime) {
        // align time
        final int iTime = alignDateToDayStart(pTime);

        // now check for the given params what to check
        final SharedPreferences iPrefs = pContext.getSharedPreferences(AbstractAppConfig.PREF_APP_CONFIG, Context.MODE_PRIVATE);

        // create buffers for cached info
        final ArrayList<CacheInfo> iCached = new ArrayList<CacheInfo>();

        // check for shown already now
        try {
            // try to get known json entry array
            final JSONArray iJsonArray = new JSONArray(iPrefs.getString(PROP_SHOWN_INTERACTION_ACTIVITIES, "[]"));

            // check we have an array
            if (iJsonArray.length() > 0) {
                // iterate over all reversed, stop if one was already shown at the given app start
                for (int iIndex = iJsonArray.length() - 1; iIndex >= 0; --iIndex) {
                    // check if valid or not
                    try {
                        // try to unparse
                        final CacheInfo iInfo = CacheInfo.fromJson(iJsonArray.getJSONObject(iIndex));

                        // check have
                        if (iInfo != null) {
                            // check if the found cached interaction is the first one on the start index
                            if (iInfo.appStart == pAppStart) {
                                // already a dialog shown at this start index
                                return null;
                            }
                        }

                        // store in buffer
                        iCached.add(iInfo);
                    } catch (final Throwable ex) {
                        // trace for now
                        ex.printStackTrace();
                    }
                }
            }
        } catch (final Throwable ex) {
            // trace
            ex.printStackTrace();
        }

        // check for next one to show on the given app start
        final LayerInfo iFirstOnAppStart = findFirstLayerWithShowOnAppStart(pAppStart);

        // if found, use that one
        if (iFirstOnAppStart != null) {
            return iFirstOnAppStart;
        }

        // try to find one to be shown on the given day
        final ArrayList<LayerInfo> iLayersOnDay = findLayersWithShownAtTime(iTime);

        // check have any
        if (!iLayersOnDay.isEmpty()) {
            // check all what we have cached already, and only use for first
            for (final LayerInfo iInfo : iLayersOnDay) {
                // check if cached of not
                boolean iCacachedAlready = false;
                for (final CacheInfo iUnknown : iCached) {
                    // check time
                    if (iUnknown.time < 0) {
                        continue;
                    }

                    // check this one
                    if (TextUtils.equals(iUnknown.id, iInfo.id)) {
                        // set flag and check stop
                        iCacachedAlready = true;

                        // end
                        break;
                    }
                }

                // check if not cached
                if (!iCacachedAlready) {
                    // return it
                    return iInfo;
                }
            }
        }

        // nothing found
        return null;
    }

    /**
     * try to find the layer info for the given ad id
     *
     * @param pId the ad id
     * @return a found layer info, may be null if not found
     */
    public LayerInfo findLayerWithId(final String pId) {
        // check input
        if (!TextUtils.isEmpty(pId)) {
            // iterate over all and return if id matches
            for (final LayerInfo iInfo : aLayerInfos) {
                // check id
                if (TextUtils.equals(pId, iInfo.id)) {
                    return iInfo;
                }
            }
        }

        // nothing found
        return null;
    }

    /**
     * try to find the layer infos for the given params
     *
     * @param pTime the time (unix time) stamp in seconds
     * @return the found layer info buffer, never null but may be empty
     */
    private ArrayList<LayerInfo> findLayersWithShownAtTime(final int pTime) {
        // align time
        final int iTime = alignDateToDayStart(pTime);

        // create result buffer
        final ArrayList<LayerInfo> iFoundInfos = new ArrayList<LayerInfo>();

        // collect all having matching data
        for (final LayerInfo iInfo : aLayerInfos) {
            // check if shows on time and store if so
            if (iInfo.shouldShownOnTime(iTime) && shouldShowAdLayerByCustomCheck(iInfo)) {
                iFoundInfos.add(iInfo);
            }
        }

        // return buffer
        return iFoundInfos;
    }

    /**
     * check if the given layer should be shown specifically (but without time or app start restriction)
     *
     * @param pInfo the layer info
     * @return true if should show, false for anything else
     */
    protected boolean shouldShowAdLayerByCustomCheck(final LayerInfo pInfo) {
        // by default every layer passes, subclasses may restrict
        return true;
    }

    /**
     * check if a layer info with the given params exists or no
     *
     * @param pTime the time (unix time) stamp in seconds
     * @return true for having a layer, false for anything else
     */
    private boolean hasLayerWithShownAtTime(final int pTime) {
        // align time
        final int iTime = alignDateToDayStart(pTime);

        // iterate over all to find one having matching data
        for (final LayerInfo iInfo : aLayerInfos) {
            // check if shows on time
            if (iInfo.shouldShownOnTime(iTime)) {
                return true;
            }
        }

        // nothing found
        return false;
    }

    /**
     * check if a layer info with the given params exists or no
     *
     * @param pAppLaunch the app start index
     * @return true for having a layer, false for anything else
     */
    private boolean hasLayerWithShowOnAppStart(final int pAppLaunch) {
        // iterate over all and check if at app start is matching
        for (final LayerInfo iInfo : aLayerInfos) {
            // check showonappstart
            if (iInfo.shouldShowOnAppStart(pAppLaunch)) {
                return true;
            }
        }

        // nothing found
        return false;
    }

    /**
     * try to find the layer info for the given params
     *
     * @param pAppLaunch the app start index
     * @return a found layer info, may be null if not found
     */
    private LayerInfo findFirstLayerWithShowOnAppStart(final int pAppLaunch) {
        // iterate over all and return if at app start is matching
        for (final LayerInfo iInfo : aLayerInfos) {
            // check showonappstart, and shouldShowAdLayerByCustomCheck
            if (iInfo.shouldShowOnAppStart(pAppLaunch) && shouldShowAdLayerByCustomCheck(iInfo)) {
                return iInfo;
            }
        }

        // nothing found
        return null;
    }

    /**
     * align the data to day start
     *
     * @param pDate the date to align in unix timestamp
     * @return the aligned unix timestamp in seconds
     */
    private int alignDateToDayStart(final int pDate) {
        // create cal and align
        final Calendar iCal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"), Locale.ENGLISH);
        // Seconds are widened to long before the multiply, so a timestamp near the int limit does
        // not overflow when turned into millis.
        iCal.setTimeInMillis(pDate * 1000L);
        iCal.set(Calendar.MILLISECOND, 0);
        iCal.set(Calendar.SECOND, 0);
        iCal.set(Calendar.MINUTE, 0);
        // The day start is taken in the Europe/Berlin zone whatever the device zone is, so two
        // times on the same Berlin calendar day always align to the same value.
        iCal.set(Calendar.HOUR_OF_DAY, 0);

        // return millis from that as seconds
        return (int) (iCal.getTimeInMillis() / 1000L);
    }

    /**
     * save layer info to prefs to be restored later
     *
     * @param pContext  the context to resolve the data from
     * @param pAppStart the app start index
     * @param pTime     the time (unix time) stamp in seconds
     */
    private void saveLayerInfoToPrefs(final Context pContext, final int pAppStart, final int pTime) {
        // default found to null
        CacheInfo iInfo = null;

        // get layerinfo at that position to check show reason
        final LayerInfo iLayerInfo = getLayerInfoToShow(pContext, pAppStart, pTime);
        // This aligns the same way as the lookup does, so the stored time matches the value the
        // next lookup compares against.
        final int iTime = alignDateToDayStart(pTime);

        // check if found
        if (iLayerInfo != null) {
            // check if showatappstart only
            if (iLayerInfo.shouldShowOnAppStart(pAppStart)) {
                // create info for this
                iInfo = new CacheInfo();
                iInfo.id = iLayerInfo.id;
                iInfo.appStart = pAppStart;
                // A time of -1 marks an app start record; the day lookup skips entries with a
                // negative time, so these records never block a day-based layer.
                iInfo.time = -1;
            } else if (iLayerInfo.shouldShownOnTime(iTime)) {
                // create info for this
                iInfo = new CacheInfo();
                iInfo.id = iLayerInfo.id;
                iInfo.appStart = pAppStart;
                // The aligned day start is stored, so the day lookup matches this entry by id only
                // and does not need the exact moment.
                iInfo.time = iTime;
            } else {
                // trace
                Log.e(TAG, "Invalid layerInfo params to save to prefs");
            }
        } else {
            // trace
            Log.e(TAG, "Error, no layerInfo found to save to prefs");
        }

        // check we have something to save
        if (iInfo != null) {
            // now check for the given params what to check
            final SharedPreferences iPrefs = pContext.getSharedPreferences(AbstractAppConfig.PREF_APP_CONFIG, Context.MODE_PRIVATE);

            // check if we have pref
            if (iPrefs != null) {
                // the json object and current array, try to restore the current saved values
                JSONArray iJsonArray;

                // try to get known json entry array
                try {
                    // try to get known json entry array
                    iJsonArray = new JSONArray(iPrefs.getString(PROP_SHOWN_INTERACTION_ACTIVITIES, "[]"));
                } catch (final Throwable ex) {
                    // trace for now
                    ex.printStackTrace();

                    // creat empty array
                    iJsonArray = new JSONArray();
                }

                // add our current state to the json as well
                try {
                    // append to json
                    iJsonArray.put(iInfo.toJson());

                    // save it
                    iPrefs.edit().putString(PROP_SHOWN_INTERACTION_ACTIVITIES, iJsonArray.toString()).apply();
                } catch (final Throwable ex) {
                    // trace for now
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * read the complete ad data at once
     */
    protected void readAdConfig() {
        // check for ads enabled
        if (aFirebaseRemoteConfig == null) {
            return;
        }

        // check shall read ad config
        if (AbstractApplication.getInstance().getResources().getBoolean(R.bool.useRemoteConfigSettingAds)) {
            // do read it
            aAppConfigPhone = aFirebaseRemoteConfig.getString("android_ads_phone");
            aAppConfigTablet = aFirebaseRemoteConfig.getString("android_ads_tablet");

            // check flag
            if (SHOW_DEBUG) {
                Log.e(TAG, "readAppConfig(), phone: " + aAppConfigPhone);
                Log.e(TAG, "readAppConfig(), tablet: " + aAppConfigTablet);
            }

            // check which one to try to parse (default is phone)
            if (!AbstractApplication.getInstance().isTabletApp()) {
                // create empty json obj
                JSONObject iData = null;

                // check data
                if (!TextUtils.isEmpty(aAppConfigPhone)) {
                    // try to parse
                    try {
                        // create json
                        iData = new JSONObject(aAppConfigPhone);
                    } catch (final Throwable ex) {
                        // trace
                        ex.printStackTrace();
                    }
                }

                // check flag
                if (SHOW_DEBUG) {
                    Log.e(TAG, "readAppConfig(), set phone ad config");
                }

                // store in session
                AbstractSession.setAppDataAdConfig(iData);
            } else {
                // create empty json obj
                JSONObject iData = null;

                // check data
                if (!TextUtils.isEmpty(aAppConfigTablet)) {
                    // try to parse
                    try {
                        // create json
                        iData = new JSONObject(aAppConfigTablet);
                    } catch (final Throwable ex) {
                        // trace
                        ex.printStackTrace();
                    }
                }

                // check flag
                if (SHOW_DEBUG) {
                    Log.e(TAG, "readAppConfig(), set tablet ad config");
                }

                // store in session
                AbstractSession.setAppDataAdConfig(iData);
            }
        }
    }

    /**
     * reads the custom overrides from remote config
     */
    protected void readCustomAdOverrides() {
        // clear current overrides
        customAdOverrides.clear();

        // check if read is enabled
        if ((aFirebaseRemoteConfig == null) || !AbstractApplication.getInstance().getResources().getBoolean(R.bool.useRemoteConfigSettingAds)) {
            return;
        }

        // get remote config data
        String iValue = aFirebaseRemoteConfig.getString("custom_ad_override");

        // check flag
        if (SHOW_DEBUG) {
            Log.e(TAG, "readCustomOverrides(): " + iValue);
        }

        // check data
        if (!TextUtils.isEmpty(iValue)) {
            // try to parse
            try {
                // create reader and parse
                final JsonReader iReader = new JsonReader(iValue);
                // The parsed map is merged with putAll into the map cleared above, so no override
                // from an earlier read remains.
                customAdOverrides.putAll(EatClubRecipeExternalData.overridesFromReader(iReader));
            } catch (final Throwable ex) {
                // trace
                ex.printStackTrace();
            }
        }

        // check flag
        if (SHOW_DEBUG) {
            Log.e(TAG, "readCustomOverrides(), done");
        }
    }

    /**
     * try to resolve for cmp gdpr close button flag
     *
     * @return true for show close button, false for anything else
     */
    public static boolean showCmpGdprToolCloseButton() {
        return ((sInstance != null) && sInstance.aCmpGDPRShowCloseButton);
    }

    /**
     * try to resolve for cmp gdpr interval
     *
     * @return the interval
     */
    public static long getCmpGdprToolShowInterval() {
        // With no instance this returns 0 and the gallery minimum returns -1, so callers get a
        // fixed fallback before any config is read.
        return ((sInstance != null) ? sInstance.aCmpGDPRInterval : 0);
    }

    /**
     * get the imprint url from remote config
     *
     * @return the imprint url, may be null
     */
    public static String getImprintUrl() {
        return ((sInstance != null) ? sInstance.imprintUrl : null);
    }

    /**
     * 获取隐私页面URL
     *
     * @return 隐私页面URL
     */
    public static String getPrivacyUrl() {
        return ((sInstance != null) ? sInstance.urlPrivacy : null);
    }

    /**
     * get custom overrides for ad by id
     *
     * @param pId the custom ad id
     * @return the overrides from remote config, may be null if nothing found!!
     */
    public static List<EatClubRecipeExternalData> getOverridesForCustomAdById(final String pId) {
        // return stored value if instance is available
        return (sInstance != null) ? sInstance.customAdOverrides.get(pId) : null;
    }

    /**
     * get minimum gallery items size to show ad
     *
     * @return min size of gallery to show ad
     */
    public static long getMinGallerySizeToShowAd() {
        return ((sInstance != null) ? sInstance.minGallerySizeToShowAd : -1);
    }

    /**
     * get our intowow optimization ratio
     *
     * @return the ratio, 0 if no instance
     */
    public static double getIntowowOptimizationRatio() {
        return (sInstance != null) ? sInstance.intowowOptimizationRatio : 0;
    }

    /**
     * 获取当前应用是否在评测中
     *
     * @return 当前应用是否在评测中
     */
    public static boolean isInReview() {
        return sInstance != null && sInstance.isInReview;
    }
}
