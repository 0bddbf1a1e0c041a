/*
 * Connects the shared tablet window to the session and to the intent extras. onCreate binds the
 * drawer lists to session adapters and makes the selection labels toggle the drawers. Taps and
 * navigation rewrite the intent's channel group, time, hint and genre extras and call doRefresh;
 * onRefresh then writes the labels back from those extras. The more frame holds lazily inflated
 * children shown one at a time, and aMoreFrameContent tracks the one shown. The extras are saved
 * and restored with the instance state, so a recreated screen keeps its selection.
 */
package de.evlator.tvdirekt.app;

import android.content.Context;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.ui.DrawerView;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.tvdirekt.model.AbstractDetailsNGAdapter;
import de.evlator.tvdirekt.model.ProgramDetailsNGNewAdapter;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.tvdirekt.ui_tablet.AbstractBroadcastView;
import de.evlator.ui.DateTimePicker;
import de.evlator.ui.util.ViewUtil;

import dalvodex.tvdirekt.R;

import java.util.Calendar;

/**
 * Base of the tablet screens: one window (main_tablet) with the navigation bar, the channel group,
 * time and genre lists, the main frame the screen fills and the "more" frame that floats beside it
 * (the search form, the details of a broadcast). Navigation goes through ActivityDistributor's
 * tablet column.
 */
public abstract class AbstractTabletKlackActivity extends AbstractTVDirektActivity {

	/** An intent for a screen of this app, as the tablet screens build theirs. */
	static Intent createIntent(final Context pContext, final Class<? extends Activity> pClass) {
		final Intent vIntent = new Intent(pContext, pClass);
		// Setting the package as well as the class keeps resolution inside this app.
		vIntent.setPackage(pContext.getPackageName());
		return vIntent;
	}

	/** The channel filter field changed; the screens with a filtered channel list take it. */
	public void onChannelFilterChanged(final CharSequence pText) {
	}


	/** the ad view type of the details list in the more frame, as in the phone's details */
	private static final int DETAILS_AD_VIEW_TYPE = 8;

	protected Uri aGoogleApiAppUrl;

	protected String aGoogleApiTitle;

	/**
	 * The content last passed to showMoreFrameContent. Hiding does not clear it, so hideMoreFrame
	 * can hide it and getMoreFrameContent still returns it.
	 */
	private View aMoreFrameContent;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		// Web pages of the app call back into the open screen (details, search).
		GenericWebViewClient.getInstance().setPITCallback(PhonePITCallback.getInstance());

		setContentView(R.layout.main_tablet);
		// Runs after the content view is set and before the drawer lists are bound.
		setupLayout();

		final Session session = Session.getInstance();
		// the groups and, last, the "Meine Sender" entry (ChannelGroup.TOGGLE) that switches to the user's groups
		bindList(R.id.klack_channelgroups, session.getToggleCurrentAllChannelGroupAdapter());
		bindList(R.id.klack_time, session.getTimeAdapter());
		bindList(R.id.menu_genres, session.getGenreAdapter());

		// Both the landscape and the portrait label open the same drawer. A label missing from the
		// current layout is skipped.
		for (final int id : new int[] { R.id.textChannelGroupSelected, R.id.textChannelGroupSelectedPort }) {
			final View view = findViewById(id);
			if (view != null) view.setOnClickListener(v -> toggleDrawer(R.id.klack_channelgroups));
		}
		for (final int id : new int[] { R.id.textDateTimeSelected, R.id.textDateTimeSelectedPort }) {
			final View view = findViewById(id);
			if (view != null) view.setOnClickListener(v -> toggleDrawer(R.id.klack_time));
		}

		// Shows the selection bar for the starting orientation.
		rearrange(getResources().getConfiguration());
	}

	/**
	 * Gives the list inside the drawer of the id its session adapter; a tap hands the item to
	 * onChannelGroupSelected, onTimeSelected or onGenreSelected.
	 */
	private void bindList(final int pDrawerId, final android.widget.ListAdapter pAdapter) {
		// Takes the AdapterView that ViewUtil finds in the drawer. Only a ListView gets the
		// adapter; otherwise the drawer stays unbound.
		final AdapterView<?> list = ViewUtil.findViewByClass(findViewById(pDrawerId), AdapterView.class);
		if (list instanceof ListView) {
			((ListView) list).setAdapter(pAdapter);
			list.setOnItemClickListener((parent, view, position, id) -> {
				final Object item = parent.getItemAtPosition(position);
				// Dispatches on the item's type, so one listener serves all three drawers. Items
				// of other types are ignored.
				if (item instanceof ChannelGroup) onChannelGroupSelected((ChannelGroup) item);
				else if (item instanceof Time) onTimeSelected((Time) item);
				else if (item instanceof Genre) onGenreSelected((Genre) item);
			});
		}
	}

	private void toggleDrawer(final int pDrawerId) {
		final View view = findViewById(pDrawerId);
		if (view instanceof DrawerView) {
			// The open state is read before hideFloating runs. Only a drawer that was closed is
			// opened afterwards, so tapping the label of an open drawer never reopens it.
			final boolean open = ((DrawerView) view).isDrawerOpen();
			hideFloating();
			if (!open) ((DrawerView) view).openDrawer();
		}
	}

	/** Subclasses fill the main frame here; the base has nothing to add. */
	protected void setupLayout() {
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return null;
	}

	/* ---------------- layout ---------------- */

	/** The 7" tablets (screen size large, not xlarge): the more frame covers the main frame. */
	protected boolean isLargeOnly() {
		// Only the exact LARGE size class gives true; xlarge, normal and small give false.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Shows the selections of the landscape bar or of the portrait bar. */
	@Override
	protected void rearrange(final Configuration pConfiguration) {
		super.rearrange(pConfiguration);
		final boolean portrait = pConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT;
		final View land = findViewById(R.id.selection_bar_land);
		final View port = findViewById(R.id.selection_bar_port);
		// Exactly one bar ends up visible. The null checks let a layout that has only one of the
		// bars work.
		if (land != null) land.setVisibility(portrait ? View.GONE : View.VISIBLE);
		if (port != null) port.setVisibility(portrait ? View.VISIBLE : View.GONE);
	}

	/** Takes the focus from the input fields, so no keyboard opens by itself. */
	protected void parkFocus() {
		final View root = findViewById(R.id.root);
		if (root != null) {
			// The root must be focusable in touch mode, otherwise requestFocus fails in touch mode
			// and the focus stays in a field.
			root.setFocusableInTouchMode(true);
			root.requestFocus();
		}
	}

	/* ---------------- more frame ---------------- */

	public View getMoreFrame() {
		return findViewById(R.id.moreframe);
	}

	/** The content the more frame shows or showed last; null before any. */
	public View getMoreFrameContent() {
		return aMoreFrameContent;
	}

	/** The more frame's child with the id, inflated from the layout (hidden) when it has none yet. */
	protected View inflateMoreFrameContent(final int pId, final int pLayoutId) {
		final ViewGroup frame = (ViewGroup) getMoreFrame();
		if (frame == null) {
			return null;
		}
		// The lookup is by id within the frame, so each id is inflated once and later calls get
		// the same view with its state.
		View content = frame.findViewById(pId);
		if (content == null) {
			// The frame is passed as parent for the layout params but not attached, so the id and
			// hidden state are set before addView.
			content = getLayoutInflater().inflate(pLayoutId, frame, false);
			content.setId(pId);
			// Stays hidden until showMoreFrameContent picks it, so adding it does not reveal it
			// beside the current content.
			content.setVisibility(View.GONE);
			frame.addView(content);
		}
		return content;
	}

	/** Shows the content alone in the more frame; false without a content or more frame. */
	boolean showMoreFrameContent(final View pContent) {
		final ViewGroup frame = (ViewGroup) getMoreFrame();
		if (pContent == null || frame == null) {
			return false;
		}
		// Hides every other visible child and reports each one through onMoreFrameContentHidden.
		// The chosen content is not reported, even if it was already visible.
		for (int i = 0; i < frame.getChildCount(); i++) {
			final View child = frame.getChildAt(i);
			if (child != pContent && child.getVisibility() == View.VISIBLE) {
				child.setVisibility(View.GONE);
				onMoreFrameContentHidden(child);
			}
		}
		aMoreFrameContent = pContent;
		pContent.setVisibility(View.VISIBLE);
		frame.setVisibility(View.VISIBLE);
		// Raises the frame above its siblings so it floats over the main frame.
		frame.bringToFront();
		return true;
	}

	/** Closes the more frame (also the click handler of its close buttons). */
	public void hideMoreFrame(final View pView) {
		final View frame = getMoreFrame();
		// Acts only while the frame is visible, so a repeated close or back press reports the
		// content hidden only once.
		if (frame != null && frame.getVisibility() == View.VISIBLE) {
			frame.setVisibility(View.GONE);
			if (aMoreFrameContent != null) {
				aMoreFrameContent.setVisibility(View.GONE);
				onMoreFrameContentHidden(aMoreFrameContent);
			}
		}
	}

	/** The content left the more frame. */
	protected void onMoreFrameContentHidden(final View pContentView) {
	}

	/* ---------------- details ---------------- */

	/** Details of a tapped broadcast; tapping the shown one again closes them. */
	public boolean onShowDetails(final BroadcastNG pBroadcast, final AbstractBroadcastView.BroadcastMarker pMarker) {
		// Taps always toggle, and the day check uses the broadcast's own start time.
		return pBroadcast != null && onShowDetails(pBroadcast.id, pBroadcast.time, null, true);
	}

	public boolean onShowDetails(final long pBroadcastId, final int pStartTime) {
		return onShowDetails(pBroadcastId, pStartTime, null, false);
	}

	/**
	 * Shows the details of the broadcast in the more frame (R.id.broadcast_details). A start time of
	 * 0 or less skips the day check. With pToggle, asking for the broadcast already shown closes the
	 * details and returns false. The details URL of the phone is not used on the tablet.
	 */
	public boolean onShowDetails(final long pBroadcastId, final int pStartTime, final String pDetailsUrl, final boolean pToggle) {
		// A failed day check shows nothing and returns false.
		if (pStartTime > 0 && !testTimeRemoteUsable(pStartTime)) {
			return false;
		}
		final View details = inflateMoreFrameContent(R.id.broadcast_details, R.layout.subframe_broadcast_details);
		if (details == null) {
			return false;
		}
		final ListView list = ViewUtil.findViewByClass(details, ListView.class);
		// Counts as shown only when both the details and the frame are visible.
		final boolean shown = details.getVisibility() == View.VISIBLE && getMoreFrame().getVisibility() == View.VISIBLE;
		// The adapter's first item id is taken as the shown broadcast. Tapping broadcast 42 once
		// shows it; a second tap finds id 42 and closes the frame. The adapter null check covers a
		// list that has none yet.
		if (pToggle && shown && list.getAdapter() != null && list.getAdapter().getItemId(0) == pBroadcastId) {
			hideMoreFrame(null);
			return false;
		}
		// A new adapter is created even when the same broadcast is shown again without toggle.
		list.setAdapter(new ProgramDetailsNGNewAdapter(DETAILS_AD_VIEW_TYPE, pBroadcastId));
		// The remember state is set before the frame shows, so the button never appears with an
		// outdated label.
		bindRemember(details);
		return showMoreFrameContent(details);
	}

	/** The remember button of the details, as the phone detail's: "Gemerkt" and selected while the broadcast is remembered. */
	private static void bindRemember(final View pDetails) {
		final TextView remember = pDetails.findViewById(R.id.navigation_button_tvplaner);
		// Details exist only through onShowDetails, which sets the adapter right after inflating.
		// So onRefresh also finds an adapter here, and its item id 0 is the broadcast id.
		remember.setSelected(WatchItemManager.hasItem(ViewUtil.findViewByClass(pDetails, ListView.class).getAdapter().getItemId(0)));
		remember.setText(remember.isSelected() ? "Gemerkt" : "Merken");
	}

	/** The details' remember button: RememberSelectionActivity for the shown broadcast, once its details have arrived. */
	public void onTVPlanerClicked(final View pView) {
		if (!testRememberUsable()) return;
		final ListView list = ViewUtil.findViewByClass(findViewById(R.id.broadcast_details), ListView.class);
		// The holder comes from the first visible row. Until the details arrive, the holder or its
		// broadcast is null and the tap does nothing.
		final AbstractDetailsNGAdapter.AbstractDetailHolder holder = ((AbstractDetailsNGAdapter) list.getAdapter()).getDetailHolder(list.getChildAt(0));
		if (holder != null && holder.getBroadcast() != null) startActivity(RememberSelectionActivity.createIntent(this, holder.getBroadcast()));
	}

	/* ---------------- navigation ---------------- */

	@Override
	public void onShowKlackView(final KlackViewEnum pKlackView) {
		if (pKlackView == null) {
			return;
		}
		// Drawers, the alarm toggle and mail are handled in place and return. The other views must
		// pass their usability test before their screen opens.
		switch (pKlackView) {
			case genres:
				toggleDrawer(R.id.menu_genres);
				return;
			case alarm:
				if (testRememberUsable()) {
					// Flips the notification setting. The exact-alarm permission is checked only
					// when the setting ends up on, and the refresh then shows the new state.
					WatchItemManager.setNotificationEnabled(this, !WatchItemManager.isNotificationEnabled(this));
					if (WatchItemManager.isNotificationEnabled(this)) checkScheduleExactAlarmPermission();
					doRefresh();
				}
				return;
			case contact:
				hideFloating();
				Application.onMailToClicked(getString(R.string.url_mailto));
				return;
			case highlights:
				if (!testHighlightsUsable()) return;
				break;
			case tvplaner:
				if (!testTVPlanerUsable()) return;
				break;
			case mychannels:
			// mychannels and settings share one test.
			case settings:
				if (!testSettingsUsable()) return;
				break;
			case profile:
				if (!testLoginUsable()) return;
				break;
			default:
				break;
		}
		// The target comes from the tablet column of ActivityDistributor, looked up by the view's
		// ordinal.
		final Class<? extends Activity> next = ActivityDistributor.getDACByViewOrdinal(pKlackView.ordinal(), ActivityDistributor.DeviceType.TYPE_TABLET);
		if (next == null || next == getClass()) {
			// already showing this view (the screen resets itself in its override)
			return;
		}
		hideFloating();
		final Intent intent = new Intent(this, next);
		final ChannelGroup group = getCurrentChannelGroup();
		// Passes the current channel group on, so the new screen opens with the same group.
		if (group != null) {
			intent.putExtra(EXTRA_CHANNELGROUP, group.getId());
		}
		// The profile intent is wrapped by LoginActivity.createIntent instead of being started
		// directly.
		startActivity(pKlackView == KlackViewEnum.profile ? LoginActivity.createIntent(this, intent) : intent);
	}

	/** The back button of the kiosk: to the program. */
	public void onKioskBack(final View pView) {
		onShowKlackView(KlackViewEnum.program);
	}

	@Override
	public void hideFloating() {
		super.hideFloating();
		setNavigationItemSelected(KlackViewEnum.genres, false, false);
	}

	/* ---------------- selections ---------------- */

	/** Switches between the main groups and the user's own groups ("Meine Sender"). */
	public void onChannelGroupModeChanged(final View pView) {
		// Without settings access, nothing changes.
		if (!testSettingsUsable()) {
			return;
		}
		final Session session = Session.getInstance();
		if (session.isCurrentMainChannelGroups()) {
			if (session.isUserChannelGroupsEmpty()) {
				// nothing to switch to: the user's groups are made first
				onShowKlackView(KlackViewEnum.mychannels);
				return;
			}
			session.switchCurrentToUser();
		}
		else {
			session.switchCurrentToMain(true);
		}
		// Drops the group id of the old mode from the intent before refreshing.
		getIntent().removeExtra(EXTRA_CHANNELGROUP);
		doRefresh();
	}

	public void onChannelGroupSelected(final ChannelGroup pChannelGroup) {
		// TOGGLE is not a real group: it switches the mode and is never saved.
		if (pChannelGroup == ChannelGroup.TOGGLE) {
			onChannelGroupModeChanged(null);
			return;
		}
		Session.getInstance().saveChannelGroup(pChannelGroup);
		final Intent intent = getIntent();
		// Clears any single chosen channel along with setting the new group id.
		intent.removeExtra(EXTRA_CHANNEL);
		intent.putExtra(EXTRA_CHANNELGROUP, pChannelGroup.getId());
		hideFloating();
		doRefresh();
	}

	/** Choosing the active genre again removes the filter; the program shows it in its corner. */
	public void onGenreSelected(final Genre pGenre) {
		// On the program screen, its own intent is edited and refreshed. From any other screen, a
		// new program intent carrying only the genre is started.
		final Intent intent = this instanceof ProgramActivityTablet ? getIntent() : new Intent(this, ProgramActivityTablet.class);
		// Genre.ALL, or the genre already active, clears the filter. With genre 5 active, choosing
		// 5 again removes EXTRA_GENRE.
		if (pGenre == Genre.ALL || intent.getIntExtra(EXTRA_GENRE, -1) == pGenre.getId()) {
			intent.removeExtra(EXTRA_GENRE);
		}
		else {
			intent.putExtra(EXTRA_GENRE, pGenre.getId());
			intent.removeExtra(EXTRA_CHANNEL);
		}
		intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
		hideFloating();
		if (intent == getIntent()) doRefresh();
		else startActivity(intent);
	}

	/** A time of the time list: now and today drop the chosen time, the others set it (seconds). */
	public void onTimeSelected(final Time pTime) {
		final Intent intent = getIntent();
		final Calendar calendar = Calendar.getInstance();
		// Zeroes the seconds so computed times fall on a full minute. The milliseconds drop out in
		// the division by 1000.
		calendar.set(Calendar.SECOND, 0);
		switch (pTime) {
			case Now:
			case Today:
				intent.removeExtra(EXTRA_TIME_IN_SECONDS);
				break;
			case Soon:
				// Soon is one hour from now: 14:37 gives 15:37.
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				intent.putExtra(EXTRA_TIME_IN_SECONDS, (int) (calendar.getTimeInMillis() / 1000L));
				break;
			case PrimeTime:
			case NightTime:
				// PrimeTime is today at 20:15 and NightTime today at 22:00, even when that time
				// has already passed.
				calendar.set(Calendar.HOUR_OF_DAY, pTime == Time.PrimeTime ? 20 : 22);
				calendar.set(Calendar.MINUTE, pTime == Time.PrimeTime ? 15 : 0);
				intent.putExtra(EXTRA_TIME_IN_SECONDS, (int) (calendar.getTimeInMillis() / 1000L));
				break;
			case Tomorrow:
			case DayAfterTomorrow:
			case Yesterday:
				// Yesterday is -1, Tomorrow +1 and DayAfterTomorrow +2 days at the current time of
				// day. A day the local check rejects leaves the selection unchanged.
				calendar.add(Calendar.DAY_OF_YEAR, pTime == Time.Yesterday ? -1 : pTime == Time.Tomorrow ? 1 : 2);
				if (!testTimeLocalUsable((int) (calendar.getTimeInMillis() / 1000L))) return;
				intent.putExtra(EXTRA_TIME_IN_SECONDS, (int) (calendar.getTimeInMillis() / 1000L));
				break;
			case OtherDate:
			case OtherDateTime:
				// as the phone's dialog: a dismiss without a cancel is a picked time
				final DateTimePicker picker = new DateTimePicker(this);
				final boolean[] cancelled = new boolean[1];
				// The picker opens at the chosen time, or at now when none is set.
				picker.setSelectedTimeInMillis(1000L * intent.getIntExtra(EXTRA_TIME_IN_SECONDS, (int) (System.currentTimeMillis() / 1000L)));
				// Dialog.cancel sends the cancel before the dismiss, so the flag is already set
				// when the dismiss listener runs.
				picker.setOnCancelListener(dialog -> cancelled[0] = true);
				picker.setOnDismissListener(dialog -> {
					// The picked time must pass the remote check, then goes to the onTimeSelected
					// that takes milliseconds.
					if (!cancelled[0] && testTimeRemoteUsable((int) (picker.getSelectedTimeInMillis() / 1000L))) onTimeSelected(picker.getSelectedTimeInMillis());
				});
				hideFloating();
				picker.show();
				// Returns without a refresh; the time is applied later by the dismiss listener.
				return;
			default:
				// Any other Time value changes nothing.
				return;
		}
		intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
		// onRefresh passes this hint to formatDateTimeSelection together with the time.
		intent.putExtra(EXTRA_TIME_HINT, pTime.ordinal());
		hideFloating();
		doRefresh();
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		final ChannelGroup group = getCurrentChannelGroup();
		final Intent intent = getIntent();
		final int hint = intent.getIntExtra(EXTRA_TIME_HINT, Time.Now.ordinal());
		int time = intent.getIntExtra(EXTRA_TIME_IN_SECONDS, -1);
		// With no stored time, the label uses the current time; with no hint, it uses Time.Now.
		if (time == -1) time = (int) (System.currentTimeMillis() / 1000L);
		// The hint is an ordinal stored by onTimeSelected, and the saved extras keep it across
		// recreation.
		final CharSequence timeLabel = formatDateTimeSelection(time, Time.values()[hint]);
		for (final int id : new int[] { R.id.textChannelGroupSelected, R.id.textChannelGroupSelectedPort }) {
			final TextView view = (TextView) findViewById(id);
			// The label is empty when there is no group or its clean name is null.
			if (view != null) view.setText(group != null && group.getNameClean() != null ? group.getNameClean() : "");
		}
		for (final int id : new int[] { R.id.textDateTimeSelected, R.id.textDateTimeSelectedPort }) {
			final TextView view = (TextView) findViewById(id);
			if (view != null) view.setText(timeLabel);
		}
		final View details = findViewById(R.id.broadcast_details);
		// Refreshes the remember button of details that are already inflated, so a change made
		// elsewhere shows up.
		if (details != null) bindRemember(details);
	}

	@Override
	public void onBackPressed() {
		final View frame = getMoreFrame();
		// Back first closes a visible more frame; only the next back press reaches the default
		// behaviour.
		if (frame != null && frame.getVisibility() == View.VISIBLE) {
			hideMoreFrame(null);
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(final Bundle pOutState) {
		// The intent extras hold the screen's state (group, time, genre, search).
		pOutState.putParcelable("_intent_extras", getIntent().getExtras());
		super.onSaveInstanceState(pOutState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle pSavedInstanceState) {
		final Bundle extras = pSavedInstanceState.getParcelable("_intent_extras");
		if (extras != null) {
			// Replaces the extras rather than merging them, before the super restore, so the saved
			// selection wins over the relaunch intent's extras.
			getIntent().replaceExtras(extras);
		}
		super.onRestoreInstanceState(pSavedInstanceState);
	}
}
