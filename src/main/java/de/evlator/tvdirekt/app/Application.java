/*
 * The application object wires up the app's shared services and answers app-wide hooks from the
 * base application classes. In onPreCreate it sets the log level, creates the config helpers and
 * registers Google Play subscriptions before the base class continues; onCreate then registers for
 * session sub-process events, creates a temp directory and resets a few stored preferences. Later
 * hooks run on the first activity start, on pulse enable/disable and after a purchase. Several
 * settings live in the "activity" preferences file and are read and written here: the startup
 * screen, the highlights-in-program flag and a flag that is dropped if it has the wrong type. The
 * startup screen is turned into a launch intent, and links from consent dialogs and mailto links
 * are routed to the right screen for the phone or tablet layout.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;

import de.gong.base.R;
import de.evlator.app.ContextProvider;
import de.evlator.base.kiosk.IMagazineSyncListener;
import de.evlator.gong.app.AbstractActivity;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.ISubProcessListener;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.base.util.FileManager;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;
import de.evlator.tvdirekt.model.AppConfig;
import de.evlator.tvdirekt.model.CmpHelper;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.tvdirekt.util.GenreImageHelper;
import de.evlator.util.Helper;
import de.evlator.engine.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Application extends AbstractTVDirektApplication implements ISubProcessListener {

	/**
	 * Event category used by onTrackPurchaseFinished for every purchase event it sends.
	 */
	private static final String CATEGORY_PURCHASE = "purchase";
	public static final String LAST_STORE_DEL_DATE = "last_store-del_date";
	public static final String PROP_DEL_DATE = "delDate";
	/**
	 * Temp directory created in onCreate; null until then, and also null whenever FileManager
	 * returns null.
	 */
	private File mTmp;

	/**
	 * Called by SessionHandler for each finished sub-process; only the genre download triggers
	 * work here, the other codes and the URL are ignored.
	 */
	@Override
	public void onSubProcessUpdate(final int pWhat, final String pUrl) {
		// genre download finished
		if (AbstractSession.SUB_PROCESS_GENRES == pWhat) {
			// A finished genre download, so genre images are preloaded only once genre data
			// exists.
			GenreImageHelper.preLoadGenre(AbstractSession.getGenres());
		}
	}

	/***********
	 * hook methods
	 ***********/

	@Override
	protected final AbstractSession createSessionImpl() {
		// Session is the app's concrete session type, built with this application as its context.
		return new Session(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Registered before any other setup so that genre downloads finishing early still reach
		// onSubProcessUpdate.
		SessionHandler.addSubProcessListener(this);

		// Activity Handler initialisieren
		ActivityDistributor.initialize(this);

		// PIT Stats Callback setzen
		GenericWebViewClient.getInstance().setPITCallback(PhonePITCallback.getInstance());

		// eine temp directory anlegen
		mTmp = FileManager.getInstance().createTempDirectory();

		// Any failure from the analytics SDK, even an Error, is swallowed so it cannot stop
		// application start-up.
		try {
			AppEventsLogger.activateApp(this);
		} catch (Throwable e) {
			/* ignore any issues here */
		}

		{
			// remove any extra layer id on application create
			final SharedPreferences preferences = getSharedPreferences("extra_preferences",
			                                                           Context.MODE_PRIVATE);
			// Cleared on every process start, so the layer label that onTrackPurchaseFinished
			// reads can only come from a layer stored during the current process.
			preferences.edit().remove("extra_layer_id").apply();
		}

		// getInt throws (for example a ClassCastException) when the key holds a non-int value;
		// removing the key lets later reads fall back to their default.
		try {
			// drop the stored value if it has an unexpected type
			getSharedPreferences("activity", Context.MODE_PRIVATE)
					.getInt("prop_schedule_exact_alarm_requested", 0);
		} catch (Exception e) {
			getSharedPreferences("activity", Context.MODE_PRIVATE)
					.edit()
					.remove("prop_schedule_exact_alarm_requested")
					.apply();
		}
	}

	@Override
	protected void lateInitOnFirstActivityStart() {
		// Runs once, when the first activity starts, so the analytics tracker from the base class
		// may now exist.
		super.lateInitOnFirstActivityStart();

		// The tracker's app id becomes the package name plus ".tablet" or ".phone", so phone and
		// tablet traffic can be told apart.
		if (null != aGoogleAnalyticsTrackerNG) {
			// set the app id from the package name
			((Tracker) aGoogleAnalyticsTrackerNG).setAppId(getPackageName() + (isTabletApp() ?  ".tablet" : ".phone"));
		}
		// Tablet builds only: the magazine sync is started with no listeners, and the current time
		// is stored as the delete date in its own preferences file.
		if (isTabletApp()) {
			// kiosk magazines configurieren
			Session.getInstance().getMagazineAdapter().triggerSync(true, new IMagazineSyncListener[0]);

			// del date auf jetzt setzen
			final SharedPreferences store_prefs = getSharedPreferences(LAST_STORE_DEL_DATE, Context.MODE_PRIVATE);
			store_prefs.edit()
					.putLong(PROP_DEL_DATE, System.currentTimeMillis())
					.apply();
		}
	}

	/**
	 * The order matters: billing is set up before super.onPreCreate, so the payment settings are
	 * in place before the base class goes on with its start-up.
	 */
	@Override
	protected void onPreCreate() {
		Log.LOGLEVEL_MINIMUM = 5;
		new AppConfig();
		new CmpHelper();

		initGoogleBilling();

		super.onPreCreate();
	}

	/**
	 * Returns the directory made in onCreate, or null before onCreate or if it could not be
	 * created.
	 */
	public File getTmpDir() {
		return mTmp;
	}

	/**
	 * Returns null when the given context's application is not this class.
	 */
	public static File getTmpDir(final Context pContext) {
		final Context ac = pContext.getApplicationContext();
		if (ac instanceof Application) {
			return ((Application) ac).getTmpDir();
		}
		return null;
	}

	/**
	 * WebView timers are shared by every WebView in the process, so a throwaway WebView is enough
	 * to resume them all.
	 */
	@Override
	protected void enablePulse(final Activity pTracker) {
		super.enablePulse(pTracker);

		try {
			new WebView(this).resumeTimers();
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pauses the process-wide WebView timers through a throwaway WebView; failures are only
	 * printed, so the base class's disablePulse has already run.
	 */
	@Override
	protected void disablePulse() {
		super.disablePulse();

		try {
			new WebView(this).pauseTimers();
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	/*************
	 * payment relevant things
	 *************/

	@Override
	protected byte[] getPaymentData() {
		// The shared empty constant is returned here on purpose: initGoogleBilling compares
		// against that exact instance to decide whether billing is set up.
		if (!hasGooglePaymentSupport()) {
			return Helper.EMPTY_BYTE_ARRAY;
		}

		// Google Play public key (DER encoded)
		return new byte[] {
			/* PAYMENT_PUBLIC_KEY_PLACEHOLDER */
		};
	}

	/**
	 * True if any product id from the three subscription families is purchased; the .002 and .003
	 * suffixes are treated as the same tier.
	 */
	@Override
	public boolean hasPaymentSubscription() {
		return hasSubscriberSubscription() || hasMonthlySubscription() || hasYearlySubscription();
	}

	/**
	 * Always buys the ".003" yearly-subscriber product and passes the given URL through;
	 * startPurchase passes a null URL and takes the product id from the caller.
	 */
	boolean startPurchaseYearlySubscriber(final Activity pActivity, final String pUrl, final IPurchaseActionListener pPurchaseActionListener) {
		return startPurchaseSubscription(pActivity, "premium_yearly_subscriber.003", pUrl, pPurchaseActionListener);
	}

	boolean startPurchase(final Activity pActivity, final IPurchaseActionListener pPurchaseActionListener, final String pProductId) {
		return startPurchaseSubscription(pActivity, pProductId, null, pPurchaseActionListener);
	}

	boolean hasSubscriberSubscription() {
		// tvdirekt
		return isPurchased("premium_yearly_subscriber.002") || isPurchased("premium_yearly_subscriber") || isPurchased("premium_yearly_subscriber.003");
	}

	boolean hasMonthlySubscription() {
		// tvdirekt
		return isPurchased("premium_monthly.002") || isPurchased("premium_monthly");
	}

	boolean hasYearlySubscription() {
		// tvdirekt
		return isPurchased("premium_yearly.002") || isPurchased("premium_yearly") || isPurchased("premium_yearly.003");
	}

	/**
	 * static definition of activities that are opened up, when user clicks the
	 * remember sign on notifications
	 *
	 * @return remember sign activity class
	 */
	@Override
	public Class<? extends Activity> getRememberPushActivity() {
		return ActivityDistributor.getDACByView(this, KlackViewEnum.tvplaner);
	}

	/**
	 * Reads the stored startup screen name, defaulting to PROGRAM. For example, "overview" is
	 * upper-cased to "OVERVIEW" and becomes OVERVIEW. An unknown name makes valueOf throw, the bad
	 * value is deleted and PROGRAM is returned. HIGHLIGHTS is replaced by PROGRAM whenever
	 * isPaywallUsable() is true.
	 */
	StartupActivity getStartupActivity() {
		final String settingsStartup = Helper.selectNotEmpty(
			getSharedPreferences("activity", Context.MODE_PRIVATE).getString("startupActivity", StartupActivity.PROGRAM.name())
		);
		final StartupActivity result;
		if (settingsStartup != null) {
			try {
				result = StartupActivity.valueOf(settingsStartup.toUpperCase(Locale.ENGLISH));
				if (result == StartupActivity.HIGHLIGHTS && isPaywallUsable()) {
					Log.d(this, "StartUp was highlights but we have no subscriptions, change back to program");
					return StartupActivity.PROGRAM;
				}
				return result;
			} catch (Throwable ignore) {
				getSharedPreferences("activity", Context.MODE_PRIVATE).edit().remove("startupActivity").apply();
				return StartupActivity.PROGRAM;
			}
		}
		return StartupActivity.PROGRAM;
	}

	/**
	 * Stores name() rather than toString(), because getStartupActivity parses the value with
	 * valueOf.
	 */
	void setStartupActivity(final StartupActivity startupActivity) {
		final SharedPreferences activitySettings = getSharedPreferences("activity", Context.MODE_PRIVATE);
		activitySettings.edit().putString("startupActivity", startupActivity.name()).apply();
	}

	/**
	 * Maps the stored startup screen to a view, then asks ActivityDistributor for its activity
	 * class. When no class is found, it falls back to an intent for this build's main action.
	 * setPackage keeps the intent inside this app either way.
	 */
	@Override
	protected Intent getStartupIntent() {
		KlackViewEnum startupKlackView = null;

		switch (getStartupActivity()) {
			case PROGRAM:
				startupKlackView = KlackViewEnum.program;
				break;
			case OVERVIEW:
				startupKlackView = KlackViewEnum.overview;
				break;
			case HIGHLIGHTS:
				startupKlackView = KlackViewEnum.highlights;
				break;
			case KIOSK:
				startupKlackView = KlackViewEnum.kiosk;
				break;
		}

		Intent intent = null;
		if (startupKlackView != null) {
			Class<?> dac = ActivityDistributor.getDACByViewOrdinal(this, startupKlackView.ordinal());
			if (dac != null) {
				intent = new Intent(this, dac);
			}
		}

		if (intent == null) {
			intent = new Intent(getMainAction());
		}

		intent.setPackage(getPackageName());

		return intent;
	}

	/**
	 * The action string depends on the build type; for example, a phone build gives
	 * "<package>.phone.action.Main".
	 */
	@Override
	protected String getMainAction() {
		if (isTabletApp()) {
			return getPackageName() + ".tablet.action.Main";
		} else {
			return getPackageName() + ".phone.action.Main";
		}
	}

	/**
	 * @return name and version of app
	 */
	@Override
	public String getAppNameAndVersion() {
		StringBuilder appNameVersion = new StringBuilder();
		if (isTabletApp()) {
			appNameVersion.append("TVdirekt Android Tablet App (");
		} else {
			appNameVersion.append("TVdirekt Android Phone App (");
		}
		appNameVersion.append(getAppVersion()).append(')');

		return appNameVersion.toString();

	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because this starts an activity from the application
	 * context rather than from an activity; failures are only printed.
	 */
	@Override
	public void startInAppBrowser(final String aURL) {
		try {
			final Intent intent = new Intent(this, InAppBrowserActivity.class);
			intent.putExtra("url", aURL);
			intent.putExtra("controls", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception pE) {
			pE.printStackTrace();
		}
	}

	/**
	 * Defaults to true, so the key is only stored while the feature is off.
	 */
	boolean isHighlightsInProgramEnabled() {
		return getSharedPreferences("activity", Context.MODE_PRIVATE)
				.getBoolean("highlightsInProgram", true);
	}

	/**
	 * Turning the feature on removes the key rather than storing true, which leaves only the
	 * default in place.
	 */
	void setHighlightsInProgramEnabled(final boolean enabled) {
		if (enabled) {
			getSharedPreferences("activity", Context.MODE_PRIVATE)
					.edit()
					.remove("highlightsInProgram")
					.apply();
		} else {
			getSharedPreferences("activity", Context.MODE_PRIVATE)
					.edit()
					.putBoolean("highlightsInProgram", false)
					.apply();
		}
	}

	/**
	 * opportunity to track the event -- just track "purchase" event with the selected layer
	 *
	 * @param pSku purchased product id
	 */
	@Override
	protected void onTrackPurchaseFinished(final String pSku) {
		// Maps the SKU, ignoring case, to one of three actions; an SKU outside these lists leaves
		// action null, so no event is sent. The label is the layer id stored in extra_preferences,
		// with null or empty becoming "". For example, "PREMIUM_MONTHLY.002" gives the event
		// ("purchase", "month", layer or "", -1).
		String action = null;
		String layerNames = "";
		try {
			if (isTrackingEnabled()) {
				// we need to track
				if ("premium_yearly_subscriber".equalsIgnoreCase(pSku) ||
					"premium_yearly_subscriber.002".equalsIgnoreCase(pSku) ||
					"premium_yearly_subscriber.003".equalsIgnoreCase(pSku)) {
					// yearly with discount
					action = "yearDiscount";

				} else if ("premium_monthly".equalsIgnoreCase(pSku) ||
						   "premium_monthly.002".equalsIgnoreCase(pSku)) {
					// monthly
					action = "month";

				} else if ("premium_yearly".equalsIgnoreCase(pSku) ||
						   "premium_yearly.002".equalsIgnoreCase(pSku) ||
						   "premium_yearly.003".equalsIgnoreCase(pSku)) {
					// yearly
					action = "year";
				}

				// find if we have a popup and from which layer,
				// that would be the label of the purchase event
				final SharedPreferences sp = getSharedPreferences("extra_preferences", MODE_PRIVATE);
				layerNames = sp.getString("extra_layer_id", null);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// When tracking is off or lookup failed, layerNames may be null here, so it is normalised
		// to "" before use.
		if (TextUtils.isEmpty(layerNames)) {
			layerNames = "";
		}

		if (!TextUtils.isEmpty(action)) {
			trackEvent(CATEGORY_PURCHASE, action, layerNames, -1f);
		}
	}

	/**
	 * On phone activities the FAQ is replaced by the subscription screen. On tablet activities it
	 * is shown as a dialog, but only if the fragment manager has not saved its state, since show()
	 * would throw after that. Any other activity type ignores the click.
	 */
	@Override
	public void onCmpShowSubscriptionFaqClicked() {
		if (aActivity instanceof AbstractPhoneKlackActivity) {
			onCmpShowSubscriptionClicked();
		} else if (aActivity instanceof AbstractTabletKlackActivity) {
			final FragmentManager fm = ((FragmentActivity) aActivity).getSupportFragmentManager();
			if (!fm.isStateSaved()) {
				DialogFragmentSubscriptionFaq.newInstance().show(fm, DialogFragmentSubscriptionFaq.TAG);
			}
		}
	}

	/**
	 * Phone builds open the subscription settings as a new activity, while tablets switch their
	 * current activity to the subscription view.
	 */
	@Override
	public void onCmpShowSubscriptionClicked() {
		if (aActivity instanceof AbstractPhoneKlackActivity) {
			aActivity.startActivity(SettingsActivity.createSubscriptionIntent(this));
		} else if (aActivity instanceof AbstractTabletKlackActivity) {
			((AbstractTabletKlackActivity) aActivity).onShowKlackView(KlackViewEnum.subscription);
		}
	}

	@Override
	public void onCmpShowPrivacyClicked() {
		if (aActivity instanceof AbstractPhoneKlackActivity) {
			aActivity.startActivity(InfoActivity.createDisclaimerOnlyIntent(this));
		} else if (aActivity instanceof AbstractTabletKlackActivity) {
			aActivity.startActivity(new Intent(this, PrivacyActivityTablet.class));
		}
	}

	/**
	 * Billing is set up only when three checks all pass: the build resource enables it, the
	 * billing permission is granted, and getPaymentData did not return the shared empty constant
	 * (this is an identity check). Each product id is registered with its period, 30 days for
	 * monthly and 365 for yearly.
	 */
	private void initGoogleBilling() {
		if (getResources().getBoolean(R.bool.hasGooglePlayPayment) &&
			(PackageManager.PERMISSION_GRANTED == checkCallingOrSelfPermission("com.android.vending.BILLING")) &&
			(getPaymentData() != Helper.EMPTY_BYTE_ARRAY)) {
			final List<PaymentSettings.Subscription> subscriptions = new ArrayList<PaymentSettings.Subscription>();
			subscriptions.add(new PaymentSettings.Subscription("premium_monthly", 30));
			subscriptions.add(new PaymentSettings.Subscription("premium_yearly_subscriber", 365));
			subscriptions.add(new PaymentSettings.Subscription("premium_yearly", 365));

			subscriptions.add(new PaymentSettings.Subscription("premium_monthly.002", 30));
			subscriptions.add(new PaymentSettings.Subscription("premium_yearly_subscriber.002", 365));
			subscriptions.add(new PaymentSettings.Subscription("premium_yearly.002", 365));

			subscriptions.add(new PaymentSettings.Subscription("premium_yearly_subscriber.003", 365));
			subscriptions.add(new PaymentSettings.Subscription("premium_yearly.003", 365));

			final PaymentSettings settings = new PaymentSettings.Builder()
				.setDebugMode(false)
				.setFeatureSubscriptionEnabled(true)
				.setSubscriptionsInformation(subscriptions)
				.setPaymentData(getPaymentData())
				.build();
			PaymentVault.INSTANCE.onAppInit(this, settings);
		}
	}

	/**
	 * Does nothing unless the current context is an AbstractActivity and the application context
	 * is an AbstractApplication. A mailto URI that already has a subject is opened unchanged.
	 * Otherwise the URI is rebuilt with the original recipient, a subject holding the app name and
	 * version, and a body holding the extra info text followed by the app info.
	 */
	public static void onMailToClicked(final String mailToUri) {
		if (TextUtils.isEmpty(mailToUri)) {
			return;
		}

		final Context activity = ContextProvider.getContext();
		final Context appContext = ContextProvider.getApplicationContext();
		if (!(activity instanceof AbstractActivity) || !(appContext instanceof AbstractApplication)) {
			// safety check
			return;
		}
		final AbstractApplication app = (AbstractApplication) appContext;

		String targetUri = mailToUri;
		final MailTo mailTo = MailTo.parse(targetUri);
		if (mailTo.getSubject() == null) {
			// pre process the uri, to add subject and body
			final Map<String, String> headers = mailTo.getHeaders();
			final StringBuilder tmp = new StringBuilder();

			tmp.append("mailto:").append(mailTo.getTo()).append('?');
			// "to" is removed because the recipient is already in the path; leaving it would put
			// it in the query as well.
			headers.remove("to");

			// use the version from the activity's package info
			if (app.isTabletApp()) {
				headers.put("subject", "TVdirekt Android Tablet App (" + AbstractApplication.getAppVersion(activity) + ")");
			} else {
				headers.put("subject", getAppNameAndVersion(activity));
			}

			final String emailAppInfo = app.getAppInfo();
			final String additionalInfo = activity.getString(R.string.text_additional_info_on_mail);
			if (emailAppInfo != null && additionalInfo != null) {
				headers.put("body", additionalInfo + emailAppInfo);
			}

			// The subject is always put into the map, so at least one '&' is appended and the
			// deleteCharAt below always removes a trailing '&'.
			for (final Map.Entry<String, String> entry : headers.entrySet()) {
				tmp.append(Uri.encode(entry.getKey()));
				tmp.append('=');
				tmp.append(Uri.encode(entry.getValue()));
				tmp.append('&');
			}
			// remove the last char
			tmp.deleteCharAt(tmp.length() - 1);

			targetUri = tmp.toString();
		}

		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUri));
			// Sets the browser app id extra to this app's package, so a browser handling the link
			// can reuse its window for this app.
			intent.putExtra("com.android.browser.application_id", activity.getPackageName());
			activity.startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			Log.e(activity, e);
			// The toast text tells the user, in German, that no app for sending email was found.
			Toast.makeText(activity, "Es konnte keine passende App f\u00fcr den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each constant holds its view; toString returns the view's name, while name() stays the value
	 * stored in preferences.
	 */
	enum StartupActivity {
		PROGRAM(KlackViewEnum.program),
		OVERVIEW(KlackViewEnum.overview),
		HIGHLIGHTS(KlackViewEnum.highlights),
		KIOSK(KlackViewEnum.kiosk);

		public final KlackViewEnum klackView;

		StartupActivity(final KlackViewEnum klackView) {
			this.klackView = klackView;
		}

		@Override
		public String toString() {
			return klackView.toString();
		}
	}

}
