/*
 * Drives the app from its launcher as a user would, with Robolectric shadows standing in for the
 * activity stack, dialogs, alarms and notifications: registering and logging in, logging out,
 * remembering a broadcast with a reminder, listing it in the TV planner, firing its alarm and
 * opening its notification, and the pay hints shown while unpaid. The session singleton, the
 * billing purchases and the planner's static items are shared by all tests, so @After puts
 * purchases and planner back to empty, and paid tests call buySubscription before
 * LauncherStart.start. The static helpers runForResult, navigate, register, registerAndLogin,
 * loggedIn and login are also used by other test classes. Dialogs that run as activities started
 * for a result are driven through runForResult, which pauses the screen below, waits for the
 * dialog to finish and feeds its result back.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.tvdirekt.ui_tablet.AbstractBroadcastView;
import de.evlator.ui.util.ViewUtil;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONArray;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import standin.TestServer;

import dalvodex.tvdirekt.R;

import static de.evlator.tvdirekt.app.LauncherStart.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account, remember, TV planner and reminders, reached from the app's start as a user goes. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The feed server starts once for the whole class, before any test, and is shared by all of
	 * them.
	 */
	@BeforeClass
	public static void serveTheFeed() throws IOException {
		LauncherStart.startServer();
	}

	/** Unpaid again, and the planner empty, as in a new process (the planner's items are kept statically). */
	@After
	public void unpaid() {
		// With no purchases the next test starts unpaid, and the pay-hint test depends on that.
		BillingClient.setPurchasesForTest(Collections.<Purchase>emptyList());
		// Emptying the stored items also clears the planner's static list, which would otherwise
		// carry one test's remembered broadcast into the next.
		WatchItemManager.setItems(RuntimeEnvironment.getApplication(), new JSONArray());
	}

	static void buySubscription() {
		// A single purchase is enough for the paid gates to open, as long as this runs before the
		// screen under test starts.
		BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("premium_yearly", "order-1", "token-1")));
	}

	/**
	 * Follows a dialog activity started for a result, runs it to its end and hands its result back; the screen below
	 * pauses meanwhile and resumes after.
	 */
	static Activity runForResult(final Activity pFrom) throws ClassNotFoundException {
		// This only peeks at the request, so the queued start is still there for follow, while the
		// request's intent is kept for returning the result.
		final ShadowActivity.IntentForResult started = shadowOf(pFrom).peekNextStartedActivityForResult();
		// The screen is paused by hand, as the platform pauses it while the dialog covers it.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(pFrom);
		final Activity dialog = follow(pFrom);
		// The dialog finishes only after its work is done and its result code is set, so reading
		// the result code earlier could give the default.
		TestServer.await(dialog::isFinishing);
		// The original request's intent goes back with the result, so the screen's
		// onActivityResult sees the request it made.
		shadowOf(pFrom).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(pFrom);
		return dialog;
	}

	/** The navigation drawer's entry for the view, as the user taps it. */
	static void navigate(final Activity pScreen, final KlackViewEnum pView) {
		// Drawer entries are found by the view they are tagged with, not by id, so any entry can
		// be reached from its KlackViewEnum.
		ViewUtil.findViewByTag(pScreen.findViewById(R.id.navigation), de.gong.base.R.id.klackViewTag, pView).performClick();
	}

	static String shortMessage(final Activity pScreen) {
		return ((TextView) pScreen.findViewById(R.id.shortmessage)).getText().toString();
	}

	static String payHint() {
		// The latest dialog may be one already dismissed, so only a dialog still showing counts,
		// and otherwise the result is null.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing()
			? ((TextView) dialog.findViewById(de.tabjet.base.R.id.popupdialog_message)).getText().toString() : null;
	}

	private static void type(final View pRoot, final int pId, final String pText) {
		((TextView) pRoot.findViewById(pId)).setText(pText);
	}

	/** Registers the user on the login screen's form (password "geheim"); returns the form, the user's name in its login field. */
	static View register(final Activity pLogin, final String pUser) throws Exception {
		final View form = pLogin.findViewById(R.id.subframe_login);
		type(form, R.id.myklackRegisterUsername, pUser);
		type(form, R.id.myklackRegisterEmail, pUser + "@example.org");
		type(form, R.id.myklackRegisterPassword, "geheim");
		type(form, R.id.myklackRegisterPasswordRepeat, "geheim");
		((CompoundButton) form.findViewById(R.id.myklackRegisterAgb)).setChecked(true);
		form.findViewById(R.id.myklackRegisterSubmit).performClick();
		// Submitting starts a dialog activity for the server call, which runForResult runs to its
		// end.
		final Activity registered = runForResult(pLogin);
		// The screen's short message is the assertion's message, so a failed registration shows
		// the server's reason.
		assertEquals(shortMessage(pLogin), Activity.RESULT_OK, shadowOf(registered).getResultCode());
		// A successful registration copies the new name into the login field, which
		// registerAndLogin relies on.
		assertEquals(pUser, ((TextView) form.findViewById(R.id.myklackLoginUsername)).getText().toString());
		return form;
	}

	/** From the drawer's login button: registers the user, then logs in; returns the screen again. */
	static void registerAndLogin(final Activity pScreen, final String pUser) throws Exception {
		pScreen.findViewById(R.id.navigation_button_login).performClick();
		// follow gives the activity the drawer button started, which must be the login screen.
		final Activity login = follow(pScreen);
		assertEquals(LoginActivity.class, login.getClass());
		final View form = register(login, pUser);

		// Only the password needs typing, because register has already filled in the user name.
		type(form, R.id.myklackLoginPassword, "geheim");
		form.findViewById(R.id.myklackLoginSubmit).performClick();
		runForResult(login);
		// A successful login closes the login screen.
		assertTrue(login.isFinishing());
		// Unlike runForResult's peek, this takes the screen's queued request, so the login result
		// is delivered once to the screen that asked for it.
		shadowOf(pScreen).receiveResult(shadowOf(pScreen).getNextStartedActivityForResult().intent,
			shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue(AbstractSession.getInstance().hasSession());
	}

	@Test
	public void registerLoginRememberPlannerAlarmAndItsNotificationOpenThePlanner() throws Exception {
		buySubscription();
		final Activity screen = LauncherStart.start();
		// The nanoTime suffix gives a new user name on each run, so registration never meets a
		// name it already has.
		registerAndLogin(screen, "phone" + System.nanoTime());

		// a coming broadcast of the programme's first channel (tomorrow's last: later than any reminder lead at any hour)
		// → details → "Merken" → remember with a reminder at the start
		final BroadcastNG broadcast = TestServer.tomorrowsBroadcast(LauncherStart.awaitBroadcasts(screen)[0].rows[0].broadcasts[0].channelId);
		((AbstractBroadcastActivity) screen).onBroadcastClicked(broadcast, null);
		// follow yields the detail screen that onBroadcastClicked started.
		final Activity detail = follow(screen);
		// "Merken" acts on the broadcast of the shown page, once its details have arrived
		final AbstractDetailNGActivity details = (AbstractDetailNGActivity) detail;
		// The wait holds until the detail pager has a selected page whose holder carries the
		// broadcast, and the remember button exists. Clicking earlier would act with no broadcast.
		TestServer.await(() -> {
			final android.widget.AdapterView<?> pages = ViewUtil.findViewByClass(detail.findViewById(de.gong.base.R.id.mainframe), android.widget.AdapterView.class);
			return pages != null && details.aAdapter != null && details.aAdapter.getDetailHolder(pages.getSelectedView()) != null
				&& details.aAdapter.getDetailHolder(pages.getSelectedView()).getBroadcast() != null
				&& detail.findViewById(R.id.navigation_button_tvplaner) != null;
		});
		detail.findViewById(R.id.navigation_button_tvplaner).performClick();
		final Activity selection = follow(detail);
		// This takes the detail's request for the selection screen, so its result can be handed
		// back after the selection's own dialog has run.
		final ShadowActivity.IntentForResult selectionStarted = shadowOf(detail).getNextStartedActivityForResult();
		final ListView choices = (ListView) selection.findViewById(R.id.remember_selection_list);
		// The second choice, at position 1, is the one that remembers the broadcast and sets a
		// reminder at its start.
		assertEquals("Merken und zum Beginn erinnern", choices.getItemAtPosition(1));
		choices.performItemClick(null, 1, 1);
		// The choice starts a dialog activity for the server call, and the selection closes only
		// after it returns.
		runForResult(selection);
		assertTrue(selection.isFinishing());
		// The selection's result must reach the detail screen before the reminder is stored and
		// notifications are switched on.
		shadowOf(detail).receiveResult(selectionStarted.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
		assertTrue(WatchItemManager.hasItemAlert(broadcast.id));
		assertTrue(WatchItemManager.isNotificationEnabled(detail));

		// the drawer's TV planner lists it
		navigate(detail, KlackViewEnum.tvplaner);
		final Activity planner = follow(detail);
		// The planner class depends on the device, so it is compared with what ActivityDistributor
		// picks for the planner view on this screen.
		assertEquals(ActivityDistributor.getDACByView(planner, KlackViewEnum.tvplaner), planner.getClass());
		final ListView list = (ListView) planner.findViewById(R.id.tvplaner_list);
		// Exactly one item is listed: the planner was emptied after the last test, and this test
		// remembered one broadcast.
		assertEquals(1, list.getCount());
		assertEquals(broadcast.title, list.getAdapter().getView(0, null, list).<TextView>findViewById(android.R.id.text1).getText().toString());

		// the alarm fires at the start; its notification opens the planner
		final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(planner.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// broadcast.time is in seconds and the alarm in milliseconds. A reminder at the start has
		// no lead, so a start of 1,000,000 s gives 1,000,000,000 ms.
		assertEquals(broadcast.time * 1000L, alarm.triggerAtTime);
		// The receiver is called directly with the intent the alarm's PendingIntent carries, which
		// is what the alarm firing delivers.
		new WatchItemManager.AlarmReceiver().onReceive(planner, shadowOf(alarm.operation).getSavedIntent());
		final Notification notification = shadowOf(planner.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals(broadcast.title, shadowOf(notification).getContentTitle().toString());
		final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification's intent must resolve to the activity the application names for
		// remember pushes.
		assertEquals(((Application) planner.getApplication()).getRememberPushActivity().getName(),
			planner.getPackageManager().resolveActivity(open, 0).activityInfo.name);
	}

	/** Registers and logs in through the session, as a former start did. */
	static void loggedIn(final String pUser) throws IOException {
		// A session is started first, so register and login have a server to talk to without any
		// screen.
		TestServer.startWithSession();
		// A one-element array lets the anonymous listener set a flag that the lambda given to
		// await can read.
		final boolean[] done = new boolean[1];
		SessionHandler.getInstance().register(pUser, "geheim", pUser + "@example.org", new SessionHandler.RegisterListener() {
			public void onRegisterSuccess(String message) { done[0] = true; }
			// A failed registration becomes an AssertionError rather than a silent wait that runs
			// until await gives up.
			public void onRegisterFailure(String message) { throw new AssertionError(message); }
		});
		TestServer.await(() -> done[0]);
		login(pUser);
	}

	static void login(final String pUser) {
		final boolean[] done = new boolean[1];
		SessionHandler.getInstance().login(pUser, "geheim", new SessionHandler.LoginListener() {
			public void onLoginSuccess(String message) { done[0] = true; }
			public void onLoginFailure(String message) { throw new AssertionError(message); }
		});
		TestServer.await(() -> done[0]);
	}

	@Test
	public void logoutFromTheDrawerEndsTheSession() throws Exception {
		buySubscription();
		loggedIn("out" + System.nanoTime());
		final Activity screen = LauncherStart.start();
		// The logout entry is visible only because loggedIn created a session before the screen
		// started.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.navigation_button_logout).getVisibility());

		screen.findViewById(R.id.navigation_button_logout).performClick();
		// Logout runs through a dialog activity started for a result, and the session ends only
		// once that result comes back.
		runForResult(screen);

		assertFalse(AbstractSession.getInstance().hasSession());
		assertEquals("Sie sind abgemeldet.", shortMessage(screen));
	}

	@Test
	public void wrongPasswordAndEmptyFieldsGiveTheCodesMessages() throws Exception {
		buySubscription();
		final Activity screen = LauncherStart.start();
		screen.findViewById(R.id.navigation_button_login).performClick();
		final Activity login = follow(screen);
		final View form = login.findViewById(R.id.subframe_login);

		// With both fields empty, the check is made on the screen itself and only a message is
		// shown.
		form.findViewById(R.id.myklackLoginSubmit).performClick();
		assertEquals("Benutzername und Passwort müssen angegeben werden.", shortMessage(login));
		form.findViewById(R.id.myklackRegisterSubmit).performClick();
		assertEquals("Füllen Sie bitte alle Felder aus", shortMessage(login));
		// Neither empty submission started an activity, so no server call was made.
		assertNull(shadowOf(login).peekNextStartedActivity());

		type(form, R.id.myklackLoginUsername, "niemand" + System.nanoTime());
		type(form, R.id.myklackLoginPassword, "falsch");
		form.findViewById(R.id.myklackLoginSubmit).performClick();
		// runForResult returns the finished dialog, and a wrong password leaves it cancelled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(runForResult(login)).getResultCode());
		assertEquals("Benutzername oder Passwort falsch.", shortMessage(login));
		// After a failed login the login screen stays open for another try.
		assertFalse(login.isFinishing());
		assertFalse(AbstractSession.getInstance().hasSession());
	}

	@Test
	public void whileUnpaidTheGatesShowThePayHintWhoseYesOpensTheSubscriptionPage() throws Exception {
		final Activity screen = LauncherStart.start();

		// While unpaid, each gated entry shows its own pay hint in place of opening its screen, so
		// this test calls no buySubscription.
		screen.findViewById(R.id.navigation_button_login).performClick();
		assertEquals("Sie möchten Ihren TVdirekt Account nutzen?", payHint());
		navigate(screen, KlackViewEnum.tvplaner);
		assertEquals("Sie möchten Ihren persönlichen TV-Planer nutzen?", payHint());
		navigate(screen, KlackViewEnum.alarm);
		assertEquals("Sie möchten die Erinnerungsfunktion nutzen?", payHint());
		navigate(screen, KlackViewEnum.mychannels);
		assertEquals("Sie möchten eigene Senderlisten zusammen stellen?", payHint());
		navigate(screen, KlackViewEnum.highlights);
		assertEquals("Sie möchten die Tagestipps nutzen?", payHint());
		// After five gated taps nothing has been started, since every tap only showed a dialog.
		assertNull(shadowOf(screen).peekNextStartedActivity());
		// Unpaid, the reminder gate never turned notifications on.
		assertFalse(WatchItemManager.isNotificationEnabled(screen));

		// The yes button of the last hint, the one for the highlights, leads to the settings
		// screen with the subscription.
		ShadowDialog.getLatestDialog().findViewById(de.tabjet.base.R.id.popupdialog_button_yes).performClick();
		final Activity subscription = follow(screen);
		assertEquals(SettingsActivity.class, subscription.getClass());
	}

	@Test
	public void alarmToggleSwitchesRemindersAndAsksForExactAlarmsAtMostThreeTimes() throws Exception {
		buySubscription();
		// The notification permission is granted, so the only prompt left to count is the one for
		// exact alarms.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
		// Exact alarms are reported as not allowed, so switching reminders on has reason to ask
		// for them.
		ShadowAlarmManager.setCanScheduleExactAlarms(false);
		final Activity screen = LauncherStart.start();
		final View toggle = ViewUtil.findViewByTag(screen.findViewById(R.id.navigation), de.gong.base.R.id.klackViewTag, KlackViewEnum.alarm)
			.findViewById(de.gong.base.R.id.item_toggle);

		int prompts = 0;
		// Eight taps switch the reminders more often than the three prompts the test allows, so
		// the limit is reached.
		for (int i = 0; i < 8; i++) {
			final boolean before = WatchItemManager.isNotificationEnabled(screen);
			navigate(screen, KlackViewEnum.alarm);
			// Idling the main looper lets the toggle's posted update reach its label before it is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(!before, WatchItemManager.isNotificationEnabled(screen));
			// The label follows the new state: turned off it reads "aus", turned on it reads "an"
			// with a no-break space in front.
			assertEquals(before ? "aus" : "\u00a0an", ((TextView) toggle).getText().toString());
			final Dialog prompt = ShadowDialog.getLatestDialog();
			if (prompt != null && prompt.isShowing()) {
				prompts++;
				// A dismissed dialog is still returned by getLatestDialog but no longer showing,
				// so each prompt is counted only once.
				prompt.dismiss();
			}
		}
		assertEquals(3, prompts);
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
	public void tabletPlannerListsTheRememberedBroadcastAndTheReminderOpensIt() throws Exception {
		buySubscription();
		final Activity screen = LauncherStart.start();
		final BroadcastNG broadcast = TestServer.tomorrowsBroadcast(2);
		final boolean[] done = new boolean[1];
		// The broadcast is remembered through the session directly, with a 15 minute alert and no
		// detail screen.
		SessionHandler.getInstance().watchItem(broadcast.id, broadcast.channelId, RememberType.Alert15, new SessionHandler.WatchItemListener() {
			public void onWatchItemSuccess(String message, ModificationResult result) { done[0] = true; }
			public void onWatchItemFailure(String message, ModificationResult result) { throw new AssertionError(message); }
		});
		TestServer.await(() -> done[0]);

		navigate(screen, KlackViewEnum.tvplaner);
		final Activity planner = follow(screen);
		assertEquals(TVPlanerActivityTablet.class, planner.getClass());
		final AbstractBroadcastView shown = (AbstractBroadcastView) planner.findViewById(R.id.rasterBroadcastView);
		// The planner's rows are read only after loading ends, or the list could still be empty.
		TestServer.await(() -> !shown.getData().isLoading());
		boolean listed = false;
		// Each row's first broadcast is checked, and any one matching the remembered id is enough.
		for (BroadcastChannelNG row : shown.getData().rows) listed |= row.broadcasts[0].id == broadcast.id;
		assertTrue(listed);

		final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(planner.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The alarm comes 15 × 60 = 900 s before the start, so a start of 1,000,000 s gives
		// 999,100,000 ms.
		assertEquals((broadcast.time - 15 * 60) * 1000L, alarm.triggerAtTime);
		new WatchItemManager.AlarmReceiver().onReceive(planner, shadowOf(alarm.operation).getSavedIntent());
		final Notification notification = shadowOf(planner.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		// On a tablet the reminder's notification opens the tablet planner itself.
		assertEquals(TVPlanerActivityTablet.class.getName(),
			planner.getPackageManager().resolveActivity(shadowOf(notification.contentIntent).getSavedIntent(), 0).activityInfo.name);
	}
}
