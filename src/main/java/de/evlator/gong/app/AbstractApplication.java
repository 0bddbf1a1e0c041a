/*
 * Application base class that makes itself the process-wide instance, counts app starts in its
 * preferences, has the subclass create the session, and then watches activity lifecycles. The
 * callbacks count started activities to call enablePulse and disablePulse as the app comes to and
 * leaves the front, run lateInitOnFirstActivityStart once, and track the resumed activity. Static
 * helpers read version and device data and the start, popup and rating records. Payment questions
 * go to PaymentVault, and a purchase starts only when isAnyPaymentMethodEnabled holds; tracking
 * methods only write log lines.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import de.gong.base.R;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.util.Helper;
import de.evlator.engine.util.Log;

/**
 * Application base of the EPG apps: runs the onPreCreate hook, counts app starts, creates the
 * session through createSessionImpl and follows the activities (current activity, pulse while any
 * is started, late init on the first start). Payment answers come from PaymentVault: without a
 * billing key no purchase starts, so the paywall stays in force. Tracking only logs.
 */
public abstract class AbstractApplication extends android.app.Application {

	private static final String PREFS = "application";
	private static final String PROP_APP_STARTS = "appStarts";
	private static final String PROP_INTERACTION_APP_START = "interactionShownOnAppStart";
	private static final String PROP_RATING_INFO_SHOWN = "ratingInfoShown";

	/**
	 * Set first thing in onCreate, before any hook or callback can ask for it.
	 */
	private static AbstractApplication sInstance;

	/** the activity in front (resumed last), null when none is */
	protected Activity aActivity;
	/** the analytics tracker; null while no analytics service is set up */
	protected Object aGoogleAnalyticsTrackerNG;

	/**
	 * Started minus stopped activities: 0 to 1 means the app came to the front, 1 to 0 that it
	 * left.
	 */
	private int aStartedActivities;
	/**
	 * Makes the late init run once per process; the lifecycle callbacks arrive on the main thread,
	 * so no lock is used.
	 */
	private boolean aLateInitDone;

	public static AbstractApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		// Assigned before super.onCreate so code run from it or from the hooks below already finds
		// the instance.
		sInstance = this;
		super.onCreate();

		// Order matters: the start is counted before the session exists, and the callbacks are
		// registered last, after the session is created.
		onPreCreate();

		createSessionImpl();

		registerActivityLifecycleCallbacks(new ActivityCallbacks());
	}

	/** First setup step of onCreate, before the session exists: counts this app start. */
	protected void onPreCreate() {
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		// Read, add one, write: the first start stores 1; apply() writes in the background.
		prefs.edit().putInt(PROP_APP_STARTS, prefs.getInt(PROP_APP_STARTS, 0) + 1).apply();
	}

	/** Creates the app's session; its constructor makes it the session instance. */
	protected abstract AbstractSession createSessionImpl();

	/** Runs once, when the first activity of the process starts. */
	protected void lateInitOnFirstActivityStart() {
		Log.d(this, "first activity started: " + getAppNameAndVersion());
	}

	/** An activity started while none was: the app comes to the front. */
	protected void enablePulse(final Activity pActivity) {
		Log.d(this, "pulse on: " + pActivity.getClass().getSimpleName());
	}

	/** The last started activity stopped: the app went to the back. */
	protected void disablePulse() {
		Log.d(this, "pulse off");
	}

	/** The billing key (DER); Helper.EMPTY_BYTE_ARRAY when the app has none. */
	protected byte[] getPaymentData() {
		return Helper.EMPTY_BYTE_ARRAY;
	}

	/** The activity a reminder notification opens. */
	public abstract Class<? extends Activity> getRememberPushActivity();

	/** The intent of the first screen. */
	protected Intent getStartupIntent() {
		final Intent intent = new Intent(getMainAction());
		// Limiting the intent to this package keeps another app with the same action from
		// answering it.
		intent.setPackage(getPackageName());
		return intent;
	}

	/** The action of the main screen. */
	protected abstract String getMainAction();

	public Activity getActivity() {
		return aActivity;
	}

	/* ---------------- device and version ---------------- */

	/** A tablet has a smallest screen width of 600dp or more. */
	public static boolean isTabletApp(final Context pContext) {
		return pContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public boolean isTabletApp() {
		return isTabletApp(this);
	}

	/** versionName of the package, "" when it can't be read. */
	public static String getAppVersion(final Context pContext) {
		try {
			final PackageInfo info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
			// A null versionName is reported as "" like a missing package.
			return info.versionName != null ? info.versionName : "";
		}
		catch (final PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public String getAppVersion() {
		return getAppVersion(this);
	}

	public static String getAppNameAndVersion(final Context pContext) {
		final Context app = pContext.getApplicationContext();
		// Goes through the application so a subclass override applies; other contexts get the base
		// form "app_name (version)".
		if (app instanceof AbstractApplication) {
			return ((AbstractApplication) app).getAppNameAndVersion();
		}
		return pContext.getString(dalvodex.tvdirekt.R.string.app_name) + " (" + getAppVersion(pContext) + ")";
	}

	public String getAppNameAndVersion() {
		return getString(dalvodex.tvdirekt.R.string.app_name) + " (" + getAppVersion() + ")";
	}

	/** App and device lines for support mails. */
	public String getAppInfo() {
		// Starts with two blank lines so it can be appended below the text of a mail.
		return "\n\n" + getAppNameAndVersion()
			+ "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
			+ "\n" + Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** Opens a URL in the app's own browser; the base opens it with the system. */
	public void startInAppBrowser(final String pUrl) {
		Helper.openLinkExternal(pUrl);
	}

	/* ---------------- payment ---------------- */

	/** Whether the app sells its subscriptions through Google Play. */
	public boolean hasGooglePaymentSupport() {
		return getResources().getBoolean(R.bool.hasGooglePlayPayment);
	}

	/** A payment method can be used: Google Play payment with the app's billing key. */
	public boolean isAnyPaymentMethodEnabled() {
		final byte[] data = getPaymentData();
		// Needs the resource flag and a non-empty key; a null from an override counts as no key.
		return hasGooglePaymentSupport() && data != null && data.length > 0;
	}

	/** Whether the product was bought. */
	public boolean isPurchased(final String pSku) {
		return PaymentVault.INSTANCE.isPurchased(pSku);
	}

	/** Whether a bought subscription is running; the app may name its products. */
	public boolean hasPaymentSubscription() {
		return PaymentVault.INSTANCE.hasSubscription();
	}

	public boolean hasSubscription() {
		return hasPaymentSubscription();
	}

	public static boolean hasSubscription(final Context pContext) {
		final Context app = pContext.getApplicationContext();
		// False when the context's application isn't an AbstractApplication.
		return (app instanceof AbstractApplication) && ((AbstractApplication) app).hasSubscription();
	}

	/** The paywall applies: the app sells subscriptions and none is running. */
	public boolean isPaywallUsable() {
		// Without Google Play payment the paywall never applies, whatever the subscription state.
		return hasGooglePaymentSupport() && !hasSubscription();
	}

	/**
	 * Starts buying a subscription; false when no purchase could start, which is always so
	 * without a payment method (the listener hears it as PaymentVault's purchase failure).
	 */
	public boolean startPurchaseSubscription(final Activity pActivity, final String pSku, final String pUrl, final IPurchaseActionListener pListener) {
		if (!isAnyPaymentMethodEnabled()) {
			Log.w(this, "purchase of " + pSku + " not started: no payment method");
			// The listener hears the failure directly and on the calling thread; PaymentVault
			// isn't asked at all.
			if (pListener != null) pListener.onPurchaseFailed("Der Kauf ist zurzeit nicht möglich.");
			return false;
		}
		return PaymentVault.INSTANCE.startPurchase(pActivity, pSku, pUrl, pListener);
	}

	/** A purchase finished; the app may track it. */
	protected void onTrackPurchaseFinished(final String pSku) {
	}

	/* ---------------- consent tool buttons ---------------- */

	public void onCmpShowSubscriptionFaqClicked() {
	}

	public void onCmpShowSubscriptionClicked() {
	}

	public void onCmpShowPrivacyClicked() {
	}

	/* ---------------- app starts and popups ---------------- */

	/** How often the app has started. */
	public static int getAppStartsInteractions(final Context pContext) {
		// The count onPreCreate raises; 0 before any start was recorded.
		return pContext.getSharedPreferences(PREFS, MODE_PRIVATE).getInt(PROP_APP_STARTS, 0);
	}

	/** Records the app start on which an interaction popup was shown, also in the app config's history of shown layers. */
	public static void setInteractionActivityShownOnAppStart(final Context pContext, final int pAppStart) {
		pContext.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(PROP_INTERACTION_APP_START, pAppStart).apply();
		final AbstractAppConfig config = AbstractAppConfig.getInstance();
		if (config != null) {
			// Skipped while no app config instance exists; the time passed is whole seconds since
			// the epoch, cast to int.
			config.setInteractionActivityShownOnAppStart(pContext, pAppStart, (int) (System.currentTimeMillis() / 1000L));
		}
	}

	/** Whether the rating invitation was shown. */
	public static boolean isRatingInfoShown(final Context pContext) {
		return pContext.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PROP_RATING_INFO_SHOWN, false);
	}

	/** Records that the rating invitation was shown. */
	public static void setRatingInfoShown(final Context pContext) {
		pContext.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(PROP_RATING_INFO_SHOWN, true).apply();
	}

	/* ---------------- tracking (logs only) ---------------- */

	public boolean isTrackingEnabled() {
		// Nothing in this class assigns the tracker, so this stays false unless a subclass sets
		// it.
		return aGoogleAnalyticsTrackerNG != null;
	}

	public static void trackPageView(final Context pContext, final String pPage, final String pHint, final int pValue) {
		// Hint and value are left out of the line when null or 0.
		Log.d("Tracking", "page " + pPage + (pHint != null ? " (" + pHint + ")" : "") + (pValue != 0 ? " " + pValue : ""));
	}

	public void trackEvent(final String pCategory, final String pAction, final String pLabel, final float pValue) {
		// Negative values are left out of the log line.
		Log.d("Tracking", "event " + pCategory + "/" + pAction + "/" + pLabel + (pValue >= 0 ? " " + pValue : ""));
	}

	public static void recordFirebaseException(final Throwable pThrowable) {
		Log.e("AbstractApplication", pThrowable);
	}

	/** Follows the activities: front activity, pulse, late init. */
	private class ActivityCallbacks implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(final Activity pActivity, final Bundle pState) {
		}

		@Override
		public void onActivityStarted(final Activity pActivity) {
			// Checked before counting, so the late init runs ahead of the first enablePulse.
			if (!aLateInitDone) {
				aLateInitDone = true;
				lateInitOnFirstActivityStart();
			}
			// The post-increment compares the old count, so only the start that lifts it from 0
			// turns the pulse on.
			if (aStartedActivities++ == 0) {
				enablePulse(pActivity);
			}
		}

		@Override
		public void onActivityResumed(final Activity pActivity) {
			aActivity = pActivity;
			// Each resume calls both session hooks, the subscription one first.
			AbstractSession.onSubscriptionChecked();
			AbstractSession.onScreenResumed();
		}

		@Override
		public void onActivityPaused(final Activity pActivity) {
		}

		@Override
		public void onActivityStopped(final Activity pActivity) {
			// The check keeps the count from going below 0, so an unmatched stop can't call
			// disablePulse again.
			if (aStartedActivities > 0 && --aStartedActivities == 0) {
				disablePulse();
			}
		}

		@Override
		public void onActivitySaveInstanceState(final Activity pActivity, final Bundle pState) {
		}

		@Override
		public void onActivityDestroyed(final Activity pActivity) {
			// Only the tracked activity clears the field, so destroying a background activity
			// leaves the front one in place.
			if (aActivity == pActivity) {
				aActivity = null;
			}
		}
	}
}
