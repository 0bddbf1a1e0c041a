/*
 * Shared screen logic for the EPG activities. It fills R.id.mainframe with a screen layout and
 * stores a selected time in the intent as seconds before asking for a refresh. It shows short
 * messages either in a hiding text view or as a toast. Callers can also park a message in the
 * intent, and onRefresh shows it and removes it so it appears once. The channel group and the
 * subscription state come from the session and the application singletons, and both may be absent.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.gong.base.R;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DrawerView;
import de.evlator.tvdirekt.util.CalendarUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.engine.util.Log;

/**
 * Activity base of the EPG screens: the main frame (R.id.mainframe) that screens fill with their
 * layout, the selected time, short messages (shown in R.id.shortmessage, else as a toast; a
 * message put into the intent shows on the next refresh), the current channel group, page
 * tracking and the subscription state, which the application answers.
 */
public abstract class AbstractEPGActivity extends AbstractActivity {

	/** intent extras of a short message that shows on the next refresh */
	private static final String EXTRA_SHORT_MESSAGE = "shortMessage";
	/**
	 * Stored as a long, in ms, next to EXTRA_SHORT_MESSAGE.
	 */
	private static final String EXTRA_SHORT_MESSAGE_DURATION = "shortMessageDuration";
	/**
	 * Holds an int id that getCurrentChannelGroup passes to the session.
	 */
	private static final String EXTRA_CHANNELGROUP = "channelgroup";
	/** how long a short message shows when no duration is given, in ms */
	public static final long SHORT_MESSAGE_DURATION = 3000L;

	/** the selected time in ms; -1 until a time is selected */
	protected long aTimeSelected = -1L;

	/**
	 * A single Runnable instance, so removeCallbacks can cancel an earlier pending hide before a
	 * new message is posted.
	 */
	private final Runnable aHideShortMessage = new Runnable() {
		@Override
		public void run() {
			clearShortMessage();
		}
	};

	@Override
	public void onConfigurationChanged(final Configuration pNewConfig) {
		super.onConfigurationChanged(pNewConfig);
		// Called after super, so subclasses lay out against the new configuration.
		rearrange(pNewConfig);
	}

	/** Lays the screen out for the configuration; the base has nothing to move. */
	protected void rearrange(final Configuration pConfiguration) {
	}

	/** Moves all children of the group with the first id into the group with the second id. */
	protected void moveChildren(final int pFromId, final int pToId) {
		final View from = findViewById(pFromId);
		final View to = findViewById(pToId);
		// Both ids must resolve to distinct groups, otherwise nothing moves; with from == to the
		// loop below would never end.
		if (from instanceof ViewGroup && to instanceof ViewGroup && from != to) {
			final ViewGroup source = (ViewGroup) from;
			// The child is removed from the source before it is added, because a view with a
			// parent cannot be added to another group; index 0 is always taken, so the order is
			// kept.
			while (source.getChildCount() > 0) {
				final View child = source.getChildAt(0);
				source.removeViewAt(0);
				((ViewGroup) to).addView(child);
			}
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		final Intent intent = getIntent();
		// The intent message is cleared before it is shown, so a later refresh does not show it
		// again.
		if (intent != null && intent.hasExtra(EXTRA_SHORT_MESSAGE)) {
			final CharSequence message = intent.getCharSequenceExtra(EXTRA_SHORT_MESSAGE);
			// Without a stored duration, the default of 3000 ms applies.
			final long duration = intent.getLongExtra(EXTRA_SHORT_MESSAGE_DURATION, SHORT_MESSAGE_DURATION);
			clearShortMessage(intent);
			setShortMessage(message, duration);
		}
	}

	/** A screen comes to the front: the ad layer of this app start shows (AbstractAppConfig, once per its rule). */
	@Override
	protected void onResume() {
		super.onResume();
		final AbstractAppConfig config = AbstractAppConfig.getInstance();
		// Both the app start count and the time in epoch seconds go to the config, which decides
		// on and starts the interaction screen.
		final int appStart = AbstractApplication.getAppStartsInteractions(this);
		final int now = (int) (System.currentTimeMillis() / 1000L);
		// Skipped while the activity is finishing, so no interaction screen starts on top of a
		// closing one.
		if (config != null && !isFinishing() && config.shouldShowInteractionActivity(this, appStart, now)) {
			config.startInteractionActivityFor(this, appStart, now);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Every stop also ends the session through the onSessionStop hook.
		onSessionStop();
	}

	/** The screen left the front; the user's session with it pauses. */
	protected void onSessionStop() {
	}

	/* ---------------- main frame ---------------- */

	public ViewGroup getMainFrame() {
		return (ViewGroup) findViewById(R.id.mainframe);
	}

	/** Fills the main frame with the layout; without a main frame the layout becomes the content. */
	protected void setMainFrame(final int pLayoutId) {
		final ViewGroup frame = getMainFrame();
		// Screens without a frame fall back to using the whole layout as content.
		if (frame == null) {
			setContentView(pLayoutId);
			return;
		}
		// The old layout is removed first; inflate with attachToRoot true then adds the new one as
		// the frame's child.
		frame.removeAllViews();
		getLayoutInflater().inflate(pLayoutId, frame, true);
	}

	/** Closes what floats above the screen: open drawers. */
	public void hideFloating() {
		// The decor view is searched so that every DrawerView in the window closes, wherever it
		// sits.
		final View root = getWindow() != null ? getWindow().getDecorView() : null;
		if (root != null) {
			for (final DrawerView drawer : ViewUtil.findViewsByClass(root, DrawerView.class)) {
				drawer.closeDrawer();
			}
		}
	}

	/* ---------------- time selection ---------------- */

	public void onTimeSelected(final long pMillis) {
		onTimeSelected(pMillis, true);
	}

	public void onTimeSelected(final long pMillis, final boolean pUserChosen) {
		onTimeSelected(pMillis, pUserChosen, false);
	}

	/**
	 * A time was chosen (by the user or the screen): it becomes the screen's "time" extra in seconds, a user's choice
	 * with its hint OtherDateTime, and the screen refreshes for it.
	 */
	public void onTimeSelected(final long pMillis, final boolean pUserChosen, final boolean pUserChangedDate) {
		aTimeSelected = pMillis;
		final Intent intent = getIntent();
		// Stored in seconds as an int: 72000000 ms becomes 72000.
		intent.putExtra("time", (int) (pMillis / 1000L));
		// Dropped so the refresh treats the new time as not yet used.
		intent.removeExtra("timeUsed");
		// Only a user's choice sets the hint; a time the screen picks keeps whatever hint the
		// intent already has.
		if (pUserChosen) intent.putExtra("timeHint", Time.OtherDateTime.ordinal());
		doRefresh();
	}

	/** Label of a selected day (epoch seconds) with its time hint, e.g. "Heute 20:15". */
	protected CharSequence formatDateTimeSelection(final int pDay, final Time pTime) {
		return CalendarUtil.formatDayTimeSelection(this, pDay, pTime);
	}

	/* ---------------- channel group ---------------- */

	/** The group of the intent's "channelgroup" extra, else the one saved in the session. */
	public ChannelGroup getCurrentChannelGroup() {
		// Without a session there is no group, and the result is null.
		final AbstractSession session = getSession();
		if (session == null) {
			return null;
		}
		final Intent intent = getIntent();
		if (intent != null && intent.hasExtra(EXTRA_CHANNELGROUP)) {
			// The extra's id, or 0 when its value is missing, is resolved by the session.
			return session.getCurrentChannelGroup(intent.getIntExtra(EXTRA_CHANNELGROUP, 0));
		}
		return session.getSavedChannelGroup();
	}

	protected AbstractSession getSession() {
		return AbstractSession.getInstance();
	}

	/* ---------------- subscription ---------------- */

	public boolean hasSubscription() {
		final AbstractApplication app = AbstractApplication.getInstance();
		// With no application instance the answer is false, as are the next two checks.
		return app != null && app.hasSubscription();
	}

	/** Whether the app sells subscriptions. */
	public boolean hasSubscriptionSupport() {
		final AbstractApplication app = AbstractApplication.getInstance();
		return app != null && app.hasGooglePaymentSupport();
	}

	public boolean isPaywallUsable() {
		final AbstractApplication app = AbstractApplication.getInstance();
		return app != null && app.isPaywallUsable();
	}

	/** Tells the app's web page whether the user has a subscription ("abo" 1 or 0). */
	public Uri.Builder addSubscriptionHint(final Uri.Builder pBuilder) {
		// Gives the builder back so calls can be chained.
		return pBuilder.appendQueryParameter("abo", hasSubscription() ? "1" : "0");
	}

	/* ---------------- short messages ---------------- */

	public void setShortMessage(final CharSequence pMessage) {
		setShortMessage(pMessage, SHORT_MESSAGE_DURATION);
	}

	public void setShortMessage(final int pResId) {
		setShortMessage(getText(pResId));
	}

	/** Shows the message for the duration in ms; Long.MAX_VALUE keeps it until it is cleared. */
	public void setShortMessage(final CharSequence pMessage, final long pDuration) {
		// A null or empty message hides any visible one instead of showing nothing.
		if (pMessage == null || pMessage.length() == 0) {
			clearShortMessage();
			return;
		}
		final View view = findViewById(R.id.shortmessage);
		if (view instanceof TextView) {
			// Cancels the hide of an earlier message, so the new one gets its full duration.
			view.removeCallbacks(aHideShortMessage);
			((TextView) view).setText(pMessage);
			view.setVisibility(View.VISIBLE);
			// With Long.MAX_VALUE no hide is posted.
			if (pDuration != Long.MAX_VALUE) {
				view.postDelayed(aHideShortMessage, pDuration);
			}
		}
		else {
			// Only durations above 3000 ms give a long toast: 5000 ms is long, while 3000 ms is
			// short.
			Toast.makeText(this, pMessage, pDuration > SHORT_MESSAGE_DURATION ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}

	public void clearShortMessage() {
		final View view = findViewById(R.id.shortmessage);
		if (view != null) {
			view.removeCallbacks(aHideShortMessage);
			view.setVisibility(View.GONE);
		}
	}

	/** Puts a message into the intent; it shows on the next refresh of the screen. */
	public static void setShortMessage(final Intent pIntent, final CharSequence pMessage, final long pDuration) {
		// A null message removes any message parked in the intent.
		if (pMessage == null) {
			clearShortMessage(pIntent);
		}
		else {
			pIntent.putExtra(EXTRA_SHORT_MESSAGE, pMessage);
			pIntent.putExtra(EXTRA_SHORT_MESSAGE_DURATION, pDuration);
		}
	}

	public static void setShortMessage(final Intent pIntent, final String pMessage) {
		setShortMessage(pIntent, pMessage, SHORT_MESSAGE_DURATION);
	}

	public void setShortMessage(final Intent pIntent, final long pDuration, final int pResId) {
		setShortMessage(pIntent, getText(pResId), pDuration);
	}

	public void setShortMessage(final Intent pIntent, final int pResId, final Object... pArgs) {
		// Without arguments the styled text of the resource is kept; with arguments getString
		// formats it as a plain string.
		setShortMessage(pIntent, pArgs.length == 0 ? getText(pResId) : getString(pResId, pArgs), SHORT_MESSAGE_DURATION);
	}

	/** Shows the message in the EPG screen of the context, else as a toast. */
	public static void setShortMessage(final Context pContext, final String pMessage) {
		// An EPG screen shows the message in its own view with the default duration.
		if (pContext instanceof AbstractEPGActivity) {
			((AbstractEPGActivity) pContext).setShortMessage(pMessage);
		}
		else if (pContext != null) {
			Toast.makeText(pContext, pMessage, Toast.LENGTH_SHORT).show();
		}
	}

	public static void clearShortMessage(final Intent pIntent) {
		pIntent.removeExtra(EXTRA_SHORT_MESSAGE);
		pIntent.removeExtra(EXTRA_SHORT_MESSAGE_DURATION);
	}

	/* ---------------- tracking (logs only) ---------------- */

	/** Tracks the page with the screen's current hint. */
	public void trackCurrentPageView(final String pPage) {
		trackPageView(pPage, getCurrentTrackHint());
	}

	/** The hint tracked with the screen's pages; none in the base. */
	protected String getCurrentTrackHint() {
		return null;
	}

	public void trackCampaignData(final String pCampaignId, final String pTag) {
		// Campaign data is only logged under the tag "Tracking".
		Log.d("Tracking", "campaign " + pCampaignId + " " + pTag);
	}

	/** Whether the screen is the in-app browser. */
	public boolean isBrowserActivity() {
		return false;
	}
}
