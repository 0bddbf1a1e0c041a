/*
 * Drives the settings pages the way a user reaches them: the app is started through
 * `LauncherStart`, the view is opened through the navigation, and the activity that was started is
 * followed. Saves go through progress activities, which `runForResult` runs before their result is
 * delivered, and the test server then confirms them by a fresh login. State is shared across tests
 * through the `AbstractSession` singleton and the paid status, which `unpaid` resets after each
 * test. Each test that saves to the server uses a new user name with a `System.nanoTime()` suffix,
 * so earlier runs leave nothing behind for it. The tablet qualifier (smallest width 720dp,
 * landscape) makes the app open its tablet activity classes.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import de.evlator.gong.app.CouponProgressActivity;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;

import java.io.IOException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.TestServer;

import dalvodex.tvdirekt.R;

import static de.evlator.tvdirekt.app.AccountTest.buySubscription;
import static de.evlator.tvdirekt.app.LauncherStart.follow;
import static de.evlator.tvdirekt.app.AccountTest.navigate;
import static de.evlator.tvdirekt.app.AccountTest.runForResult;
import static de.evlator.tvdirekt.app.AccountTest.shortMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings pages on phone and tablet, reached from the app's start through the navigation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@BeforeClass
	public static void serveTheFeed() throws IOException {
		// Sets up the same served feed that `AccountTest` uses, once for the whole class.
		AccountTest.serveTheFeed();
	}

	@After
	public void unpaid() {
		// Without this reset, a subscription bought in `settingsPage` would make later tests see a
		// paying user and skip the pay hints.
		new AccountTest().unpaid();
	}

	@Test
	public void theStartViewChosenInTheSettingsIsWhatTheNextStartOpens() throws Exception {
		// On the phone, the start-view page hides the kiosk choice.
		final Activity settings = page(KlackViewEnum.startup);
		assertEquals(View.GONE, settings.findViewById(R.id.mainframe).findViewWithTag("KIOSK").getVisibility());

		settings.findViewById(R.id.mainframe).findViewWithTag("OVERVIEW").performClick();
		// The click's view updates are posted to the main looper, so they only show after it
		// idles.
		shadowOf(Looper.getMainLooper()).idle();
		final ViewGroup overview = settings.findViewById(R.id.mainframe).findViewWithTag("OVERVIEW");
		// The row's child at index 2 becomes visible once the row is the chosen start view.
		assertEquals(View.VISIBLE, overview.getChildAt(2).getVisibility());

		// The next start opens the activity that `ActivityDistributor` maps to the overview, which
		// shows that the choice was saved.
		assertEquals(ActivityDistributor.getDACByView(settings, KlackViewEnum.overview), LauncherStart.start().getClass());
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
	public void theTabletsStartViewPageSavesTheKioskAndGatesTheHighlightsWhileUnpaid() throws Exception {
		final Activity settings = page(KlackViewEnum.startup);
		assertEquals(SettingsOthersActivityTablet.class, settings.getClass());

		settings.findViewById(R.id.mainframe).findViewWithTag("HIGHLIGHTS").performClick();
		// While the user is unpaid, choosing the highlights shows the pay hint instead.
		assertEquals("Sie möchten die Tagestipps nutzen?", AccountTest.payHint());
		settings.findViewById(R.id.mainframe).findViewWithTag("KIOSK").performClick();

		// The kiosk choice, which the phone hides, is saved on the tablet and opens on the next
		// start.
		assertEquals(ActivityDistributor.getDACByView(settings, KlackViewEnum.kiosk), LauncherStart.start().getClass());
	}

	@Test
	public void profileSaveWithAPasswordMismatchIsRefused() throws Exception {
		// The unique name gives the test a fresh account on the test server.
		final Activity profile = settingsPage("profil" + System.nanoTime(), KlackViewEnum.profile);
		assertEquals(SettingsActivity.class, profile.getClass());
		assertAPasswordMismatchIsRefused(profile);
	}

	/** The settings page of the view from the navigation, for a paying user logged in under the name. */
	static Activity settingsPage(final String pUser, final KlackViewEnum pView) throws Exception {
		// The subscription is bought and the user logged in before the app starts, so the page
		// opens for a paying user.
		buySubscription();
		AccountTest.loggedIn(pUser);
		return page(pView);
	}

	/** The page of the view, from the app's start through the navigation. */
	private static Activity page(final KlackViewEnum pView) throws Exception {
		final Activity screen = LauncherStart.start();
		// `navigate` makes the screen start the chosen view's activity, and `follow` returns that
		// started activity.
		navigate(screen, pView);
		return follow(screen);
	}

	/**
	 * My channels: the placeholder makes a new group, which is saved at once; its hint opens the channels to add; two
	 * are added, each saved; back to the groups. Returns the added channels.
	 */
	private static int[] newGroupOfTwoChannels(final Activity pSettings, final ExpandableListView pOwn) throws Exception {
		// Lets the list lay out its rows, so that child 0 is the placeholder before it is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		pOwn.performItemClick(pOwn.getChildAt(0), 0, pOwn.getItemIdAtPosition(0));
		// Runs the save that the new group started and delivers its result, before the group's
		// rows are used.
		runForResult(pSettings);
		row(pOwn, R.id.settings_editchannel_empty).performClick();
		final ListView add = pSettings.findViewById(R.id.settings_list_add_channels);
		assertTrue(add.isShown());
		// the filter field keeps the channels whose name holds the typed words, in any case
		shadowOf(Looper.getMainLooper()).idle();
		final int count = add.getCount();
		// Position 2 is taken so that the filter must actually move the wanted channel up to
		// position 0.
		final Channel wanted = (Channel) add.getItemAtPosition(2);
		final TextView filter = pSettings.findViewById(R.id.settings_channel_filter);
		// Typing the name in upper case shows that the filter ignores case.
		filter.setText(wanted.getNameClean().toUpperCase());
		assertTrue(add.getCount() < count);
		assertEquals(wanted, add.getItemAtPosition(0));
		// Clearing the filter brings the full list back, so the loop adds from the top rows.
		filter.setText("");
		final int[] added = new int[2];
		for (int i = 0; i < 2; i++) {
			// Each add changes the list, so its rows are laid out again before the next child is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			// Each row keeps its `Channel` as its tag. The ids are recorded in the order added,
			// and the caller compares against that order.
			added[i] = ((Channel) add.getChildAt(i).getTag()).getId();
			add.getChildAt(i).findViewById(de.gong.base.R.id.item_add).performClick();
			runForResult(pSettings);
		}
		// a channel in the group shows its delete button
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(add.getChildAt(0).findViewById(de.gong.base.R.id.item_delete).isShown());
		// Goes back from the channel list to the group list, where the callers continue.
		pSettings.onBackPressed();
		return added;
	}

	private static void assertAPasswordMismatchIsRefused(final Activity pProfile) {
		((TextView) pProfile.findViewById(R.id.myklackProfilePassword)).setText("neu1");
		((TextView) pProfile.findViewById(R.id.myklackProfilePasswordRepeat)).setText("neu2");
		// Mismatched passwords are refused on the device, before any save starts.
		pProfile.findViewById(R.id.btn_profile_submit).performClick();
		assertEquals(pProfile.getString(de.gong.base.R.string.textShortMessageUserProfilePasswordMismatch), shortMessage(pProfile));
		// No activity was started, so no progress activity and no request to the server happened.
		assertNull(shadowOf(pProfile).peekNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
	public void tabletCouponSubmitWithAnEmptyFieldIsRefused() throws Exception {
		final Activity subscription = page(KlackViewEnum.subscription);
		assertEquals(SubscriptionActivityTablet.class, subscription.getClass());

		final View coupon = boxHeadlined(subscription, "Gutschein");
		// The submit is made with the coupon field left empty.
		coupon.findViewById(R.id.subscribe_btn).performClick();
		final Activity progress = runForResult(subscription);
		assertEquals(CouponProgressActivity.class, progress.getClass());
		// Even with an empty field, the progress activity is started; it ends cancelled and leaves
		// the message on the page.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(progress).getResultCode());
		assertEquals("Bitte geben Sie einen Gutscheincode ein.", shortMessage(subscription));
	}

	@Test
	public void aSubscriberNumberIsCheckedByTheServerAnUnknownOneRefusedAndWithoutNetworkTheNetworkDownScreenShows() throws Exception {
		final Activity subscription = page(KlackViewEnum.subscription);
		assertEquals(SettingsActivity.class, subscription.getClass());

		final View subscriber = boxHeadlined(subscription, "Abonnent der Zeitschrift?");
		((TextView) subscriber.findViewById(R.id.subscribe_input)).setText("4711");
		subscriber.findViewById(R.id.subscribe_btn).performClick();
		final Activity progress = runForResult(subscription);
		assertEquals(SubscriberProgressActivity.class, progress.getClass());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(progress).getResultCode());
		assertEquals("Die Abonnentennummer ist nicht bekannt.", shortMessage(subscription));

		// without network a failed check brings the network-down screen instead, which goes once the network is back
		final ConnectivityManager connectivity = subscription.getSystemService(ConnectivityManager.class);
		// The current network is kept, so it can be restored below.
		final NetworkInfo up = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		boxHeadlined(subscription, "Abonnent der Zeitschrift?").findViewById(R.id.subscribe_btn).performClick();
		// The progress activity that the second click started, followed so that its own next start
		// can be watched.
		final Activity checking = follow(subscription);
		// The check runs in the background, so the test waits until the progress activity has
		// started its next activity.
		TestServer.await(() -> shadowOf(checking).peekNextStartedActivity() != null);
		final Activity down = follow(checking);
		assertEquals(NetworkDownActivity.class, down.getClass());
		shadowOf(connectivity).setActiveNetworkInfo(up);
		// A pause and resume cycle makes the network-down screen check the network again. With the
		// network back, it finishes.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(down);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(down);
		assertTrue(down.isFinishing());
	}

	@Test
	public void thePhonesMonthBoxShowsItsButtonAndAFailedPurchaseSaysSo() throws Exception {
		final Activity subscription = page(KlackViewEnum.subscription);
		final TextView month = boxHeadlined(subscription, "1 Monat").findViewById(R.id.subscribe_btn);
		// On the phone, the month box's button reads "Monatsabo".
		assertEquals("Monatsabo", month.getText().toString());
		// Buying is not possible in the test environment, so the click must end in the failure
		// message.
		month.performClick();
		assertEquals("Der Kauf ist zurzeit nicht möglich.", shortMessage(subscription));
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
	public void theTabletsSpecialBoxShowsItsButtonWithAWord() throws Exception {
		final TextView special = boxHeadlined(page(KlackViewEnum.subscription), "Premium").findViewById(R.id.subscribe_btn);
		assertFalse(special.getText().toString().isEmpty());
	}

	/** The premium page's box with the headline, scrolled into view; the page shows it and its button. */
	private static View boxHeadlined(final Activity pPage, final String pHeadline) {
		final RecyclerView boxes = pPage.findViewById(R.id.subscription_boxes_recyclerview);
		// Only laid-out rows have a view holder, so each position is scrolled to and the looper
		// idled before the holder is read.
		for (int position = 0; position < boxes.getAdapter().getItemCount(); position++) {
			boxes.scrollToPosition(position);
			shadowOf(Looper.getMainLooper()).idle();
			final RecyclerView.ViewHolder holder = boxes.findViewHolderForAdapterPosition(position);
			// A holder is null when its position was not laid out; such positions are skipped.
			final TextView headline = holder == null ? null : holder.itemView.findViewById(R.id.subscribe_headline);
			if (headline != null && pHeadline.equals(headline.getText().toString())) {
				final View button = holder.itemView.findViewById(R.id.subscribe_btn);
				// The box counts as shown only if it and its button have a width and the button is
				// shown.
				assertTrue(holder.itemView.getWidth() > 0 && button.getWidth() > 0 && button.isShown());
				return holder.itemView;
			}
		}
		// No box had this headline, so the test fails and the error names the headline.
		throw new AssertionError("no box " + pHeadline);
	}

	/** The first shown row of the list with the id (after a layout pass). */
	private static View row(final ViewGroup pList, final int pId) {
		// Idles first, so rows from the last click are laid out before they are searched.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pList.getChildCount(); i++) {
			final View found = pList.getChildAt(i).findViewById(pId);
			if (found != null) return found;
		}
		// The error names the id's resource entry, not its number.
		throw new AssertionError("no row with " + pList.getResources().getResourceEntryName(pId));
	}

	@Test
	public void anOwnGroupMadeAddedToRenamedAndThinnedIsSavedAndShownByMeineSender() throws Exception {
		final Activity settings = settingsPage("sender" + System.nanoTime(), KlackViewEnum.mychannels);
		final ExpandableListView own = settings.findViewById(R.id.settings_list_own_channels);
		// After this call the group list is shown again, with the new group at position 0.
		final int[] added = newGroupOfTwoChannels(settings, own);
		assertEquals(View.VISIBLE, own.getVisibility());

		// rename
		own.expandGroup(0);
		// Button 2 puts the group into rename mode, and button 3 saves the name typed into the
		// title field.
		row(own, R.id.item_button_2).performClick();
		((TextView) row(own, R.id.item_title_edit)).setText("Abends");
		row(own, R.id.item_button_3).performClick();
		runForResult(settings);
		// remove the first channel
		row(own, R.id.item_delete).performClick();
		runForResult(settings);

		final AbstractSession session = AbstractSession.getInstance();
		assertTrue(session.isCurrentUserChannelGroups());
		assertEquals("Abends", session.getCurrentChannelGroups()[0].getName());
		// After the delete, the group holds only the second channel added.
		assertArrayEquals(new int[] { added[1] }, session.getCurrentChannelGroups()[0].getChannels());

		// the next login gets the group back from the server, and "Meine Sender" shows it
		AccountTest.login(session.getUsername().toString());
		// The group is read back from the server after a fresh login, not from the local edit.
		assertEquals("Abends", session.getUserChannelGroups()[0].getName());
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
	public void theTabletsProfileRefusesAPasswordMismatchAndSavesToTheServer() throws Exception {
		final String user = "tprofil" + System.nanoTime();
		final Activity profile = settingsPage(user, KlackViewEnum.profile);
		assertEquals(ProfileActivityTablet.class, profile.getClass());
		assertAPasswordMismatchIsRefused(profile);

		((TextView) profile.findViewById(R.id.myklackProfilePassword)).setText("");
		((TextView) profile.findViewById(R.id.myklackProfilePasswordRepeat)).setText("");
		((TextView) profile.findViewById(R.id.myklackProfileCity)).setText("Hamburg");
		profile.findViewById(R.id.btn_profile_submit).performClick();
		// The save's progress activity ends with `RESULT_OK`.
		assertEquals(Activity.RESULT_OK, shadowOf(runForResult(profile)).getResultCode());

		// the next login gets the profile back from the server
		AccountTest.login(user);
		assertEquals("Hamburg", AbstractSession.getInstance().getEditUserProfile().getCity());
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
	public void highlightsInTheProgrammeSwitchedOffOnTheTabletHideTheProgrammesRail() throws Exception {
		final Activity screen = LauncherStart.start();
		// The programme's highlights rail is shown before the toggle is switched.
		assertTrue(screen.findViewById(R.id.rasterHighlightView).isShown());
		navigate(screen, KlackViewEnum.startup);
		final Activity settings = follow(screen);

		final ViewGroup toggle = settings.findViewById(R.id.mainframe).findViewWithTag("HIGHLIGHTS_VISIBLE");
		toggle.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row's child at index 2 is hidden once the toggle is off.
		assertEquals(View.INVISIBLE, toggle.getChildAt(2).getVisibility());

		navigate(settings, KlackViewEnum.program);
		final Activity programme = follow(settings);
		assertEquals(ProgramActivityTablet.class, programme.getClass());
		// The tablet programme hides the rail's parent, not the rail itself.
		assertEquals(View.GONE, ((View) programme.findViewById(R.id.rasterHighlightView).getParent()).getVisibility());
	}

	@Test
	public void thePhonesStartPageTogglesHighlightsInTheProgrammeAndGatesTheHighlightsStartWhileUnpaid() throws Exception {
		final Activity settings = page(KlackViewEnum.startup);
		final View page = settings.findViewById(R.id.mainframe);

		page.findViewWithTag("HIGHLIGHTS_VISIBLE").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, ((ViewGroup) page.findViewWithTag("HIGHLIGHTS_VISIBLE")).getChildAt(2).getVisibility());
		// The switch is stored in the application, which the programme reads when it opens.
		assertFalse(((Application) settings.getApplication()).isHighlightsInProgramEnabled());

		page.findViewWithTag("HIGHLIGHTS").performClick();
		assertEquals("Sie möchten die Tagestipps nutzen?", AccountTest.payHint());
		// A refused highlights choice leaves the row unmarked.
		assertEquals(View.INVISIBLE, ((ViewGroup) page.findViewWithTag("HIGHLIGHTS")).getChildAt(2).getVisibility());
	}

	/** Drags the handle onto the row, as a finger does: down on the handle, then moves and lets go in the window. */
	private static void drag(final Activity pScreen, final View pHandle, final View pOnto) {
		// The down event goes to the handle at its own coordinates (1, 1), so the drag starts from
		// it.
		pHandle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		final int[] at = new int[2];
		pOnto.getLocationInWindow(at);
		// Move and up are sent to the decor view, because a drag that has started follows the
		// finger across the whole window.
		final View window = pScreen.getWindow().getDecorView();
		// The finger ends one pixel in from the row's left edge and halfway down it, in window
		// coordinates. Event times of 0, 10 and 20 keep the order of down, move and up.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + 1, at[1] + pOnto.getHeight() / 2, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, at[0] + 1, at[1] + pOnto.getHeight() / 2, 0));
	}

	@Test
	public void channelsAndGroupsReorderedByDragAndAGroupDeletedOnConfirmationAreSaved() throws Exception {
		final String user = "ziehen" + System.nanoTime();
		final Activity settings = settingsPage(user, KlackViewEnum.mychannels);
		final ExpandableListView own = settings.findViewById(R.id.settings_list_own_channels);
		final int[] added = newGroupOfTwoChannels(settings, own);

		// the second channel's handle dragged onto the first: the drop saves the new order
		shadowOf(Looper.getMainLooper()).idle();
		// With group 0 expanded, child 0 is the group and children 1 and 2 are its two channels.
		drag(settings, own.getChildAt(2).findViewById(R.id.item_dragsource), own.getChildAt(1));
		assertEquals(Activity.RESULT_OK, shadowOf(runForResult(settings)).getResultCode());
		// a second group; the first group's handle dragged onto it
		own.collapseGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		// With the first group collapsed, child 1 is the placeholder, and clicking it saves a
		// second group.
		own.performItemClick(own.getChildAt(1), 1, own.getItemIdAtPosition(1));
		runForResult(settings);
		own.collapseGroup(1);
		shadowOf(Looper.getMainLooper()).idle();
		// With both groups collapsed, dragging group 0 onto child 1 swaps them, so the new, empty
		// group comes first.
		drag(settings, own.getChildAt(0).findViewById(R.id.item_dragsource), own.getChildAt(1));
		assertEquals(Activity.RESULT_OK, shadowOf(runForResult(settings)).getResultCode());

		// the now first, new group: rename mode, delete, yes
		own.expandGroup(0);
		// Button 2 enters rename mode, where button 1 deletes the group after the dialog's yes.
		row(own, R.id.item_button_2).performClick();
		row(own, R.id.item_button_1).performClick();
		ShadowDialog.getLatestDialog().findViewById(de.tabjet.base.R.id.popupdialog_button_yes).performClick();
		runForResult(settings);

		// the next login gets from the server the one group left, its channels in the dragged order
		final AbstractSession session = AbstractSession.getInstance();
		AccountTest.login(user);
		assertEquals(1, session.getUserChannelGroups().length);
		// The remaining group keeps the dragged order: the second channel added, then the first.
		assertArrayEquals(new int[] { added[1], added[0] }, session.getUserChannelGroups()[0].getChannels());
	}
}
