/*
 * One activity serves four settings pages, chosen by the "settingsPage" extra, with my channels
 * when the extra is missing or unknown. onCreate picks the page's layout and wires its views.
 * onRefresh redraws and tracks that page, and getCurrentKlackView names it for the navigation.
 * Saves run in progress activities started for a result. onActivityResult commits or rolls back
 * the session's edit copies of the channel groups and the profile, then always passes the call to
 * the superclass. Every change to the channel groups, whether a drop or a new group, ends in
 * onChannelsSubmit, which saves only when the session marks the edits dirty.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.app.CouponProgressActivity;
import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.tvdirekt.model.AppConfig;
import de.evlator.tvdirekt.model.SubscriptionAdapter;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.tvdirekt.model.session.SettingsChannelAdapter;
import de.evlator.tvdirekt.model.session.SettingsEditChannelGroupAdapter;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragData;
import de.evlator.ui.dnd.DragEvent;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.TextWatcherAdapter;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

/**
 * Phone settings, one page per intent: the subscription page, "my channels" (the user's channel
 * groups, and the channels to add to one of them), the profile and the start view. The tablet
 * has one activity per page (SubscriptionActivityTablet, SettingsActivityTablet,
 * ProfileActivityTablet, SettingsOthersActivityTablet); the pages here work the same way.
 */
public class SettingsActivity extends AbstractPhoneKlackActivity implements IChannelSubmitter, SubscriptionAdapter.OnButtonClickListener {

	/**
	 * The page number sent by the create*Intent factories and read back by getPage().
	 */
	private static final String EXTRA_PAGE = "settingsPage";
	private static final int PAGE_SUBSCRIPTION = 1;
	private static final int PAGE_MYCHANNELS = 2;
	private static final int PAGE_PROFILE = 3;
	private static final int PAGE_STARTUP = 4;

	// after the codes of AbstractTVDirektActivity, whose onActivityResult handles 1 to 5
	private static final int REQUEST_CODE_FIRST = 5;
	/**
	 * These come out as 6 to 9, so they never collide with the superclass's codes.
	 */
	private static final int REQUEST_CODE_SAVE_CHANNELS = REQUEST_CODE_FIRST + 1;
	private static final int REQUEST_CODE_SAVE_PROFILE = REQUEST_CODE_FIRST + 2;
	private static final int REQUEST_CODE_COUPON = REQUEST_CODE_FIRST + 3;
	private static final int REQUEST_CODE_SUBSCRIBER_CHECK = REQUEST_CODE_FIRST + 4;

	/** profile fields: the view ids, in the order of PROFILE_FIELDS' setters below */
	private static final int[] PROFILE_FIELDS = {
		R.id.myklackProfileFirstName, R.id.myklackProfileLastName, R.id.myklackProfileAddress, R.id.myklackProfileZip,
		R.id.myklackProfileCity, R.id.myklackProfilePhone, R.id.myklackProfileBirthday
	};

	/** profile shown in the fields; they are filled again only for another object */
	private EditUserProfile aEditUserProfile;

	/**
	 * Each factory differs only in the page number it stores on an intent for this class.
	 */
	static Intent createSubscriptionIntent(final Context pContext) {
		return createPageIntent(pContext, PAGE_SUBSCRIPTION);
	}

	static Intent createMyChannelsIntent(final Context pContext) {
		return createPageIntent(pContext, PAGE_MYCHANNELS);
	}

	static Intent createProfileIntent(final Context pContext) {
		return createPageIntent(pContext, PAGE_PROFILE);
	}

	static Intent createStartupActivityIntent(final Context pContext) {
		return createPageIntent(pContext, PAGE_STARTUP);
	}

	private static Intent createPageIntent(final Context pContext, final int pPage) {
		final Intent intent = createIntent(pContext, SettingsActivity.class, false);
		intent.putExtra(EXTRA_PAGE, pPage);
		return intent;
	}

	private int getPage() {
		// A missing extra means my channels; any unknown number also ends there in
		// getCurrentKlackView and in the layout choice.
		return getIntent().getIntExtra(EXTRA_PAGE, PAGE_MYCHANNELS);
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		switch (getPage()) {
			case PAGE_SUBSCRIPTION:
				return KlackViewEnum.subscription;
			case PAGE_PROFILE:
				return KlackViewEnum.profile;
			case PAGE_STARTUP:
				return KlackViewEnum.startup;
			default:
				return KlackViewEnum.mychannels;
		}
	}

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		final int page = getPage();
		// The subscription page closes when subscription views are turned off, as on the tablet.
		if (page == PAGE_SUBSCRIPTION && !getResources().getBoolean(de.gong.base.R.bool.subscriptionViewsEnabled)) {
			// Returning right after finish() skips layout setup for a page that won't be shown.
			finish();
			return;
		}
		// Any page other than the first three gets the my-channels layout, matching
		// getCurrentKlackView's default.
		final int layout = page == PAGE_SUBSCRIPTION ? R.layout.mainframe_subscribe
			: page == PAGE_PROFILE ? R.layout.mainframe_profile
			: page == PAGE_STARTUP ? R.layout.mainframe_settings_others
			: R.layout.mainframe_settings_mychannels;
		setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_simple, -1, -1, -1, layout);
		setNavigationItemSelected(getCurrentKlackView(), true, true);

		if (page == PAGE_SUBSCRIPTION) {
			final RecyclerView boxes = findViewById(R.id.subscription_boxes_recyclerview);
			boxes.setAdapter(new SubscriptionAdapter((AppConfig) AppConfig.getInstance(), this));
			// the page shows the FAQ itself, undimmed, as DialogFragmentSubscriptionFaq does
			findViewById(R.id.glassPane).setVisibility(View.GONE);
		} else if (page == PAGE_PROFILE) {
			findViewById(R.id.btn_profile_submit).setOnClickListener(this::onProfileSubmit);
		} else if (page == PAGE_STARTUP) {
			// the kiosk is a tablet view; the phone starts with one of the others
			final View kiosk = getMainFrame().findViewWithTag(Application.StartupActivity.KIOSK.name());
			if (kiosk != null) {
				kiosk.setVisibility(View.GONE);
			}
		} else if (page == PAGE_MYCHANNELS) {
			final ExpandableListView listOwn = findViewById(R.id.settings_list_own_channels);
			listOwn.setAdapter(new SettingsEditChannelGroupAdapter(AbstractSession.getInstance()));
			// Returning false lets the list expand or collapse the group as usual after the
			// placeholder check.
			listOwn.setOnGroupClickListener((pParent, pHeader, pGroupPosition, pId) -> {
				// a click on the placeholder makes a new group, then the list opens it
				if (pParent.getExpandableListAdapter().getGroup(pGroupPosition) == EditChannelGroup.PLACEHOLDER) {
					// This marks the edit groups dirty, so the submit right after it saves.
					AbstractSession.getInstance().newEditUserChannelGroup();
					onChannelsSubmit();
				}
				return false;
			});
			final ListView listAdd = findViewById(R.id.settings_list_add_channels);
			listAdd.setAdapter(new SettingsChannelAdapter(Session.getInstance()));
			// the filter field narrows the channels to add as the user types
			((TextView) findViewById(R.id.settings_channel_filter)).addTextChangedListener(new TextWatcherAdapter() {
				@Override
				public void onTextChanged(final CharSequence pText, final int pStart, final int pBefore, final int pCount) {
					onChannelFilterChanged(pText);
				}
			});
			// the rows' drag handles move a channel within its group or a group among the groups; a drop saves
			listOwn.setTag(new DragAdapter(listOwn, getMainFrame()) {
				// Holds the dragged item's id from drag start to drag end; -1 means none.
				private long aMovingId = -1;

				@Override
				public boolean accepts(final DragData pData) {
					// Type 3 data is a group and type 2 data is a channel, as the row check in
					// onDragEvent shows.
					return pData.hasType(2) || pData.hasType(3);
				}

				@Override
				public boolean onDragEvent(final DragEvent pEvent) {
					final SettingsEditChannelGroupAdapter adapter = (SettingsEditChannelGroupAdapter) listOwn.getExpandableListAdapter();
					if (pEvent.action == DragEvent.ACTION_DRAG_STARTED) {
						// The id comes from whichever of the two types the data carries, read as a
						// Number and widened to long.
						aMovingId = ((Number) pEvent.data.getData(pEvent.data.hasType(2) ? 2 : 3)).longValue();
						adapter.setMovingItem(aMovingId);
					} else if (pEvent.action == DragEvent.ACTION_DRAG_LOCATION) {
						final int position = listOwn.pointToPosition(pEvent.x, pEvent.y);
						// The flat list position is turned into a packed group/child position; -1
						// stands for a pointer over no row.
						final long packed = position != android.widget.AdapterView.INVALID_POSITION ? listOwn.getExpandableListPosition(position) : -1;
						// a channel sorts only over a channel row, a group over a group row
						if (packed != -1 && (ExpandableListView.getPackedPositionChild(packed) == -1) == pEvent.data.hasType(3)) {
							adapter.sortItem(aMovingId, packed);
						}
					} else if (pEvent.action == DragEvent.ACTION_DRAG_ENDED || pEvent.action == DragEvent.ACTION_DROP) {
						adapter.setMovingItem(-1);
						if (pEvent.action == DragEvent.ACTION_DROP) {
							onChannelsSubmit();
						}
					}
					// Every event redraws the list, and returning true keeps the drag going to
					// this adapter.
					adapter.notifyDataSetChanged();
					return true;
				}
			});
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		switch (getPage()) {
			case PAGE_SUBSCRIPTION:
				final RecyclerView boxes = findViewById(R.id.subscription_boxes_recyclerview);
				// Guarded because the adapter is set only in onCreate for this page.
				if (boxes != null && boxes.getAdapter() != null) {
					boxes.getAdapter().notifyDataSetChanged();
				}
				trackCurrentPageView("Einstellungen/Kaufen");
				break;
			case PAGE_PROFILE:
				// without a logged-in session there is no profile to edit
				if (!AbstractSession.getInstance().hasSession()) {
					finish();
					return;
				}
				fillProfile();
				trackCurrentPageView("Einstellungen/Profil");
				break;
			case PAGE_STARTUP:
				refreshStartup();
				trackCurrentPageView("Einstellungen/Startansicht");
				break;
			default:
				final ExpandableListView listOwn = findViewById(R.id.settings_list_own_channels);
				((SettingsEditChannelGroupAdapter) listOwn.getExpandableListAdapter()).refreshAdapter();
				trackCurrentPageView("Einstellungen");
				break;
		}
	}

	/** The subscription page's FAQ: below the boxes in portrait, beside them in landscape, as on the tablet. */
	@Override
	protected void rearrange(final Configuration pConfiguration) {
		super.rearrange(pConfiguration);
		final boolean portrait = pConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT;
		moveChildren(portrait ? R.id.subscription_2_land : R.id.subscription_2_port, portrait ? R.id.subscription_2_port : R.id.subscription_2_land);
	}

	/* ---------------- my channels ---------------- */

	@Override
	public void onChannelsSubmit() {
		final AbstractSession session = AbstractSession.getInstance();
		// Nothing happens unless the session reports unsaved group edits.
		if (session.isEditUserChannelGroupsDirty()) {
			if (session.hasSession()) {
				final Intent intent = SaveSettingsProgressActivity.createIntent(this, true, false);
				// A null intent means no save is started and the edits stay dirty.
				if (intent != null) {
					clearShortMessage();
					startActivityForResult(intent, REQUEST_CODE_SAVE_CHANNELS);
				}
			} else {
				// Without a login there is no server save; the success branch runs directly,
				// committing the edits and switching the current group, and then the page
				// refreshes.
				onActivityResult(REQUEST_CODE_SAVE_CHANNELS, Activity.RESULT_OK, null);
				doRefresh();
			}
		}
	}

	/** The hint of an empty group: shows the channels to add to that group. */
	public void onAddChannelsClicked(final View pView) {
		final ExpandableListView listOwn = findViewById(R.id.settings_list_own_channels);
		// The clicked hint view gives its flat position in the list, and from that the group whose
		// id the add list is set to.
		final int position = listOwn.getPositionForView(pView);
		if (position == android.widget.AdapterView.INVALID_POSITION) {
			return;
		}
		final int group = ExpandableListView.getPackedPositionGroup(listOwn.getExpandableListPosition(position));
		final ListView listAdd = findViewById(R.id.settings_list_add_channels);
		((SettingsChannelAdapter) listAdd.getAdapter()).setAdapter((int) listOwn.getExpandableListAdapter().getGroupId(group));
		listOwn.setVisibility(View.GONE);
		findViewById(R.id.listing_channels).setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// This view exists only in the my-channels layout, so on the other pages back works as
		// usual.
		final View listAdd = findViewById(R.id.listing_channels);
		// back from the channels to add goes to the groups again
		if (listAdd != null && listAdd.getVisibility() == View.VISIBLE) {
			listAdd.setVisibility(View.GONE);
			findViewById(R.id.settings_list_own_channels).setVisibility(View.VISIBLE);
			doRefresh();
		} else {
			super.onBackPressed();
		}
	}

	/* ---------------- profile ---------------- */

	private void fillProfile() {
		final EditUserProfile profile = AbstractSession.getInstance().getEditUserProfile();
		// The same object as last time is skipped, so a refresh doesn't overwrite what the user
		// has typed; a null profile leaves the fields as they are.
		if (profile == null || profile == aEditUserProfile) {
			return;
		}
		aEditUserProfile = profile;
		// Same order as PROFILE_FIELDS, so values[i] belongs to PROFILE_FIELDS[i].
		final String[] values = {
			profile.getFirstName(), profile.getLastName(), profile.getAddress(), profile.getZip(),
			profile.getCity(), profile.getPhone(), profile.getBirthday()
		};
		for (int i = 0; i < PROFILE_FIELDS.length; i++) {
			setText(PROFILE_FIELDS[i], values[i]);
		}
		setText(R.id.myklackProfileUsername, profile.getUsername());
		setText(R.id.myklackProfileEmail, profile.getEmail());
		// the password fields are never filled
		setText(R.id.myklackProfilePassword, "");
		setText(R.id.myklackProfilePasswordRepeat, "");
		final CompoundButton gender = findViewById(R.id.myklackProfileGender);
		if (gender != null) {
			// "1" checks the box; any other value, null included, leaves it unchecked.
			gender.setChecked("1".equals(profile.getIsMale()));
		}
	}

	private void setText(final int pId, final String pText) {
		final TextView view = findViewById(pId);
		if (view != null) {
			// Null text shows as empty.
			view.setText(Helper.selectNotNull(pText, ""));
		}
	}

	private String readText(final int pId) {
		final TextView view = findViewById(pId);
		// Null only when the layout has no such field, which onProfileSubmit reads as "keep the
		// profile's value".
		return view != null ? view.getText().toString() : null;
	}

	/** Takes the fields into the edited profile and saves it; a password mismatch is refused with a message. */
	public void onProfileSubmit(final View pView) {
		clearShortMessage();
		final EditUserProfile profile = AbstractSession.getInstance().getEditUserProfile();
		if (profile == null) {
			return;
		}
		// Both password fields go through Helper.selectNotEmpty first. If setPassword returns
		// false, the method stops before any other field is taken into the profile.
		if (!profile.setPassword(Helper.selectNotEmpty(readText(R.id.myklackProfilePassword)), Helper.selectNotEmpty(readText(R.id.myklackProfilePasswordRepeat)))) {
			setShortMessage(de.gong.base.R.string.textShortMessageUserProfilePasswordMismatch);
			return;
		}
		final String[] values = new String[PROFILE_FIELDS.length];
		for (int i = 0; i < PROFILE_FIELDS.length; i++) {
			values[i] = readText(PROFILE_FIELDS[i]);
		}
		// fields missing from the layout keep their value
		if (values[0] != null) profile.setFirstName(values[0]);
		if (values[1] != null) profile.setLastName(values[1]);
		if (values[2] != null) profile.setAddress(values[2]);
		if (values[3] != null) profile.setZip(values[3]);
		if (values[4] != null) profile.setCity(values[4]);
		if (values[5] != null) profile.setPhone(values[5]);
		if (values[6] != null) profile.setBirthday(values[6]);
		final CompoundButton gender = findViewById(R.id.myklackProfileGender);
		if (gender != null) {
			// The checkbox is stored as "1" or "0", the same strings fillProfile reads.
			profile.setIsMale(gender.isChecked() ? "1" : "0");
		}
		final Intent intent = SaveSettingsProgressActivity.createIntent(this, false, true);
		if (intent != null) {
			// A null intent starts no save, and the profile keeps the values already set on it.
			startActivityForResult(intent, REQUEST_CODE_SAVE_PROFILE);
		}
	}

	/* ---------------- start view ---------------- */

	public void onSelectStartupActivity(final View pView) {
		// The clicked row's tag holds a StartupActivity name, the same tags refreshStartup looks
		// up.
		final Application.StartupActivity startup = Application.StartupActivity.valueOf((String) pView.getTag());
		// highlights are saved as start view only where they may be used
		if (startup != Application.StartupActivity.HIGHLIGHTS || testHighlightsUsable()) {
			((Application) getApplication()).setStartupActivity(startup);
			doRefresh();
		}
	}

	public void onToggleHighlightsInProgram(final View pView) {
		final Application application = (Application) getApplication();
		// This flips the stored setting, and the refresh then redraws its marker.
		application.setHighlightsInProgramEnabled(!application.isHighlightsInProgramEnabled());
		doRefresh();
	}

	private void refreshStartup() {
		final Application application = (Application) getApplication();
		final Application.StartupActivity startup = application.getStartupActivity();
		// Only the current start view's marker is visible; the others are INVISIBLE, so they keep
		// their space.
		for (final Application.StartupActivity startupActivity : Application.StartupActivity.values()) {
			final View row = getMainFrame().findViewWithTag(startupActivity.name());
			// child 2 of each row is its selected marker
			if (row != null) {
				((ViewGroup) row).getChildAt(2).setVisibility(startupActivity == startup ? View.VISIBLE : View.INVISIBLE);
			}
		}
		// The highlights row has its own tag and follows the same child-2 marker layout.
		final View highlights = getMainFrame().findViewWithTag("HIGHLIGHTS_VISIBLE");
		if (highlights != null) {
			((ViewGroup) highlights).getChildAt(2).setVisibility(application.isHighlightsInProgramEnabled() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/* ---------------- subscription ---------------- */

	/** A purchase of this page that can't start says why. */
	private final IPurchaseActionListener aPurchaseListener = new IPurchaseActionListener() {
		// Of all the callbacks, only a failed purchase shows anything here.
		@Override public void onPurchaseFailed(final String pErrorMessage) { setShortMessage(pErrorMessage); }
		@Override public void onPurchasesUpdated() { }
		@Override public void onSkuDetailsUpdated() { }
		@Override public void onPurchaseFinished(final String pSku, final String pSubscriber, final String pOrderId, final String pToken, final Object pPurchase) { }
		@Override public void onPurchaseAlreadyOwned() { }
		@Override public void onPurchaseAbort() { }
		@Override public void onCrossDeviceCouponFinished(final CrossDeviceCoupon pCoupon) { }
		@Override public void onCrossDeviceCouponFailed(final String pErrorMessage) { }
		@Override public void onConsumeItemFailed(final String pErrorMessage) { }
		@Override public void onConsumeItemFinished() { }
		@Override public void onTrackPurchaseDone(final String pMessage) { }
		@Override public void onQueryPurchasesDone() { }
	};

	@Override
	public void onPurchaseClicked(final View pView, final String pSku) {
		((Application) getApplication()).startPurchase(this, aPurchaseListener, pSku);
	}

	@Override
	public void onGotoSubscriptionWebsite(final View pView) {
		// The page opens in whichever app handles ACTION_VIEW, and nothing comes back to this
		// activity.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/magazine/subscription.html#SUBSCRTYPETERM_FOR_ME")));
	}

	@Override
	public void onSubscriberSubmit(final CharSequence pSubscriber) {
		// The subscriber check's result arrives in onActivityResult under
		// REQUEST_CODE_SUBSCRIBER_CHECK.
		startActivityForResult(SubscriberProgressActivity.createIntent(this, pSubscriber.toString()), REQUEST_CODE_SUBSCRIBER_CHECK);
	}

	@Override
	public void onCouponSubmit(final CharSequence pCoupon) {
		startActivityForResult(CouponProgressActivity.createIntent(this, pCoupon.toString()), REQUEST_CODE_COUPON);
	}

	/* ---------------- results ---------------- */

	@Override
	protected void onActivityResult(final int pRequestCode, final int pResultCode, final Intent pData) {
		// Codes this page didn't start fall through the switch and go only to the superclass.
		switch (pRequestCode) {
			case REQUEST_CODE_SAVE_CHANNELS: {
				final AbstractSession session = AbstractSession.getInstance();
				if (pResultCode == Activity.RESULT_OK) {
					// the saved groups become the user's; "Meine Sender" shows them
					session.commitEditUserChannelGroups();
					if (session.isUserChannelGroupsEmpty()) {
						// With no user groups left after the commit, the main group becomes the
						// current one.
						session.switchCurrentToMain();
					} else {
						session.switchCurrentToUser();
					}
				} else {
					// A failed or cancelled save throws the edits away, so the list shows the last
					// saved groups again.
					session.rollbackEditUserChannelGroups();
					setShortMessage(de.gong.base.R.string.textShortMessageSaveChangesFailed);
				}
				break;
			}
			case REQUEST_CODE_SAVE_PROFILE: {
				if (pResultCode == Activity.RESULT_OK) {
					AbstractSession.getInstance().commitEditUserProfile();
					// Cleared so that the next fillProfile fills the fields again, even when the
					// session returns the same profile object.
					aEditUserProfile = null;
				} else {
					setShortMessage(de.gong.base.R.string.textShortMessageSaveChangesFailed);
				}
				break;
			}
			case REQUEST_CODE_COUPON:
			case REQUEST_CODE_SUBSCRIBER_CHECK: {
				// The result's message key depends on the request code. An empty or missing
				// message becomes null and shows nothing.
				final String message = pData != null ? Helper.selectNotEmpty(pData.getStringExtra(
					pRequestCode == REQUEST_CODE_COUPON ? CouponProgressActivity.EXTRA_COUPON_MESSAGE : SubscriberProgressActivity.EXTRA_SUBSCRIBER_MESSAGE)) : null;
				if (message != null) {
					// Shown with a duration argument of 5000.
					setShortMessage(message, 5000L);
				}
				// a checked subscriber goes on to the yearly purchase for subscribers
				if (pRequestCode == REQUEST_CODE_SUBSCRIBER_CHECK && pResultCode == Activity.RESULT_OK && pData != null) {
					((Application) getApplication()).startPurchaseYearlySubscriber(this, pData.getStringExtra("subscriber"), aPurchaseListener);
				}
				// Coupon and subscriber results both refresh the page, whatever their outcome.
				doRefresh();
				break;
			}
		}
		// The superclass is called after the switch for every request code.
		super.onActivityResult(pRequestCode, pResultCode, pData);
	}

	@Override
	protected void onPause() {
		// The keyboard is hidden before the pause, while the main frame's views are still in
		// place.
		SoftInputUtil.hideSoftKeyboardRecursive(getMainFrame());
		super.onPause();
	}
}
