/*
 * Tests the tablet settings page for a paying user's own channel groups by driving it the way a
 * finger would, through views and touch events, against the feed that AccountTest serves. Each
 * test reaches the page through myChannels and first answers the preselection question. It then
 * edits through add buttons, drags, long presses or the fill/clear button. After each edit,
 * runForResult takes the progress activity that the edit started. The saved state is checked on
 * the shared AbstractSession, after AccountTest.login fetches the groups again, so the checks see
 * what the server stored. The row, centre, touch and drag helpers turn views into window
 * coordinates and into a down-move-up gesture.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import de.evlator.gong.app.PreselectionProgressActivity;
import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.util.ViewUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.TestServer;

import dalvodex.tvdirekt.R;

import static de.evlator.tvdirekt.app.AccountTest.navigate;
import static de.evlator.tvdirekt.app.AccountTest.runForResult;
import static de.evlator.tvdirekt.app.LauncherStart.follow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tablet's own channel groups ("Meine Sender"), reached from the app's start through the navigation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
public class TabletSettingsTest {

	/**
	 * Runs once for the whole class, so every test shares the feed that AccountTest serves.
	 */
	@BeforeClass
	public static void serveTheFeed() throws IOException {
		AccountTest.serveTheFeed();
	}

	/**
	 * Runs AccountTest's unpaid step on a fresh instance after every test, so each test starts
	 * from the same account state, whatever the one before it bought or saved.
	 */
	@After
	public void unpaid() {
		new AccountTest().unpaid();
	}

	/** The own-channels page of a paying, logged-in user, from the app's start. */
	private static Activity myChannels() throws Exception {
		// System.nanoTime makes the user name differ on every call, so no test finds the groups
		// another test saved.
		final Activity settings = SettingsTest.settingsPage("tablet" + System.nanoTime(), KlackViewEnum.mychannels);
		// The class's sw720dp qualifier must lead to the tablet activity; without this check, a
		// wrong layout would only surface later as missing views.
		assertEquals(SettingsActivityTablet.class, settings.getClass());
		// Runs the work posted to the main looper, so the page's lists and its first dialog exist
		// before the caller looks for them.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/**
	 * Searches by class under the frame's id, because the list itself has no id that the test
	 * uses.
	 */
	private static ExpandableListView own(final Activity pSettings) {
		return ViewUtil.findViewByClass(pSettings.findViewById(R.id.settings_frame_own_channels), ExpandableListView.class);
	}

	private static ListView all(final Activity pSettings) {
		return ViewUtil.findViewByClass(pSettings.findViewById(R.id.settings_frame_all_channels), ListView.class);
	}

	/** The shown row of the list whose tag is the object. */
	private static View row(final ViewGroup pList, final Object pTag) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pList.getChildCount(); i++) {
			if (pTag.equals(pList.getChildAt(i).getTag())) return pList.getChildAt(i);
		}
		throw new AssertionError("no row " + pTag);
	}

	/**
	 * Returns window coordinates of the view's middle. For example, a 50 by 20 view at (100, 40)
	 * gives (125, 50).
	 */
	private static int[] centre(final View pView) {
		final int[] at = new int[2];
		pView.getLocationInWindow(at);
		return new int[] { at[0] + pView.getWidth() / 2, at[1] + pView.getHeight() / 2 };
	}

	/**
	 * Down time and event time are the same instant, with meta state 0. The event goes to the root
	 * view so that any drag handling above the rows sees it, and it is recycled once dispatch
	 * returns.
	 */
	private static void touch(final View pWindow, final int pAction, final int[] pAt) {
		final long now = SystemClock.uptimeMillis();
		final MotionEvent event = MotionEvent.obtain(now, now, pAction, pAt[0], pAt[1], 0);
		pWindow.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger down on the handle that moves onto the target and lifts there, through the window's touch events. */
	private static void drag(final View pHandle, final View pTarget) {
		final View window = pHandle.getRootView();
		final int[] to = centre(pTarget);
		touch(window, MotionEvent.ACTION_DOWN, centre(pHandle));
		touch(window, MotionEvent.ACTION_MOVE, to);
		touch(window, MotionEvent.ACTION_UP, to);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the question that a page without own groups asks: "Vorauswahl laden" (0) or "Nein" (1). */
	private static void answerPreselection(final int pButton) {
		ShadowDialog.getLatestDialog().findViewById(pButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Answering button 1 starts with no preselection, so the first add creates the group that the
	 * drag then fills.
	 */
	@Test
	public void channelsAddedAndDraggedIntoANewGroupAreSavedAndShownByMeineSender() throws Exception {
		final Activity settings = myChannels();
		answerPreselection(R.id.popupdialog_button_1);
		final ExpandableListView own = own(settings);
		final ListView all = all(settings);
		// Pool rows carry their Channel as tag, and the tags are read before any edit changes the
		// rows.
		final Channel first = (Channel) all.getChildAt(0).getTag();
		final Channel third = (Channel) all.getChildAt(2).getTag();

		// the pool's add button puts a channel at the end of the open group, dragging one onto the group's head puts it first
		all.getChildAt(0).findViewById(de.gong.base.R.id.item_add).performClick();
		// Each edit starts a save progress activity, which runForResult takes before the next
		// step.
		runForResult(settings);
		// the pool's rows, of channels in the group or not, show no delete button
		for (int i = 0; i < all.getChildCount(); i++) assertFalse(all.getChildAt(i).findViewById(de.gong.base.R.id.item_delete).isShown());
		drag(all.getChildAt(2).findViewById(de.gong.base.R.id.item_dragsource), own.getChildAt(0));
		runForResult(settings);

		final AbstractSession session = AbstractSession.getInstance();
		// The drag onto the group head put the third channel before the one added first.
		assertArrayEquals(new int[] { third.getId(), first.getId() }, session.getCurrentChannelGroups()[0].getChannels());
		// Logging in again loads the groups from the server, so this and the next asserts prove
		// that the save reached it.
		AccountTest.login(session.getUsername().toString());
		assertEquals("Neue Sendergruppe", session.getUserChannelGroups()[0].getName());
		assertArrayEquals(new int[] { third.getId(), first.getId() }, session.getUserChannelGroups()[0].getChannels());

		// "Meine Sender": the programme shows the own channels
		navigate(settings, KlackViewEnum.program);
		// follow returns the activity that the navigation started.
		final ProgramActivityTablet program = (ProgramActivityTablet) follow(settings);
		LauncherStart.awaitBroadcasts(program);
		// The programme grid's rows follow the own group's order exactly.
		assertArrayEquals(new int[] { third.getId(), first.getId() }, program.aDataCurrentBroadcasts.rowChannelIds);

		// the channel groups' last entry, "Meine Sender", switches back to the main groups, and again to the own
		final ListView groups = ViewUtil.findViewByClass(program.findViewById(R.id.klack_channelgroups), ListView.class);
		assertEquals(ChannelGroup.TOGGLE, groups.getItemAtPosition(groups.getAdapter().getCount() - 1));
		// The null view and id -1 leave only the position to matter for the list's item click.
		groups.performItemClick(null, groups.getAdapter().getCount() - 1, -1);
		assertTrue(session.isCurrentMainChannelGroups());
		groups.performItemClick(null, groups.getAdapter().getCount() - 1, -1);
		assertTrue(session.isCurrentUserChannelGroups());
	}

	@Test
	public void fillLoadsThePreselectionAndClearLeavesOneEmptyGroupEachSaved() throws Exception {
		final Activity settings = myChannels();
		answerPreselection(R.id.popupdialog_button_1);
		final TextView fillClear = settings.findViewById(R.id.settings_button_fill_clear);
		assertEquals("Vorauswahl laden", fillClear.getText().toString());

		fillClear.performClick();
		assertEquals(PreselectionProgressActivity.class, runForResult(settings).getClass());
		assertEquals(SaveSettingsProgressActivity.class, runForResult(settings).getClass());
		final AbstractSession session = AbstractSession.getInstance();
		// Reloading after login makes the equality checks run against what the server stored.
		AccountTest.login(session.getUsername().toString());
		final ChannelGroup[] main = session.getMainChannelGroups();
		// Lengths are compared first so the loop below can index both arrays alike.
		assertEquals(main.length, session.getUserChannelGroups().length);
		for (int i = 0; i < main.length; i++) {
			assertEquals(main[i].getName(), session.getUserChannelGroups()[i].getName());
			assertArrayEquals(main[i].getChannels(), session.getUserChannelGroups()[i].getChannels());
		}
		assertEquals("Einstellungen löschen", fillClear.getText().toString());

		fillClear.performClick();
		// Clearing asks for confirmation, and only the yes button starts the save that
		// runForResult takes.
		ShadowDialog.getLatestDialog().findViewById(de.tabjet.base.R.id.popupdialog_button_yes).performClick();
		runForResult(settings);
		AccountTest.login(session.getUsername().toString());
		assertEquals(1, session.getUserChannelGroups().length);
		assertEquals("Neue Sendergruppe", session.getUserChannelGroups()[0].getName());
		assertEquals(0, session.getUserChannelGroups()[0].getChannels().length);
		assertEquals("Vorauswahl laden", fillClear.getText().toString());
	}

	@Test
	public void draggingAChannelOrALongPressedGroupReordersThemAndSavesTheOrder() throws Exception {
		final Activity settings = myChannels();
		answerPreselection(R.id.popupdialog_button_0);
		runForResult(settings);
		runForResult(settings);
		final ExpandableListView own = own(settings);
		final AbstractSession session = AbstractSession.getInstance();
		// The clone keeps the expected ids fixed even if the session's array is changed in place
		// by the edit.
		final int[] channels = session.getEditUserChannelGroups()[0].getChannels().clone();

		// the third channel's handle dropped on the second channel takes its place
		drag(row(own, AbstractSession.getChannelById(channels[2])).findViewById(de.gong.base.R.id.item_dragsource),
			row(own, AbstractSession.getChannelById(channels[1])));
		runForResult(settings);
		// Only the first three ids are compared. For example, [a, b, c, d] becomes [a, c, b, d].
		assertArrayEquals(new int[] { channels[0], channels[2], channels[1] }, Arrays.copyOf(session.getCurrentChannelGroups()[0].getChannels(), 3));

		// a long press on the second group's head picks it up, dropped on the first group it goes first
		final ChannelGroup first = session.getEditUserChannelGroups()[0];
		final ChannelGroup second = session.getEditUserChannelGroups()[1];
		final View window = own.getRootView();
		// The row is pressed and held for twice the long-press timeout, so the long press surely
		// fires before the finger moves.
		touch(window, MotionEvent.ACTION_DOWN, centre(row(own, second)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		touch(window, MotionEvent.ACTION_MOVE, centre(row(own, first)));
		touch(window, MotionEvent.ACTION_UP, centre(row(own, first)));
		runForResult(settings);
		AccountTest.login(session.getUsername().toString());
		// The reload shows that the swapped group order, not just the channel order, was saved.
		assertEquals(second.getName(), session.getUserChannelGroups()[0].getName());
		assertEquals(first.getName(), session.getUserChannelGroups()[1].getName());
	}

	@Test
	public void aSaveTheServerRefusesIsRolledBackWithItsMessage() throws Exception {
		final Activity settings = myChannels();
		answerPreselection(R.id.popupdialog_button_1);
		// another device of the user changes the password: the server refuses this one's saves
		final String user = AbstractSession.getInstance().getUsername().toString();
		// The request is sent synchronously, so the password has changed on the server before the
		// add below tries to save. Its response is not used.
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.PORT + "/user/profile"))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString("user=" + user + "&password=geheim&newPassword=anders")).build(), HttpResponse.BodyHandlers.ofString());

		all(settings).getChildAt(0).findViewById(de.gong.base.R.id.item_add).performClick();
		// The save activity ends with RESULT_CANCELED when the server refuses.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(runForResult(settings)).getResultCode());

		assertEquals(0, AbstractSession.getInstance().getEditUserChannelGroups().length);
		assertEquals(settings.getString(de.gong.base.R.string.textShortMessageSaveChangesFailed), AccountTest.shortMessage(settings));
	}

	@Test
	public void theMainGroupDropDownNamesThePickedGroupOverItsChannels() throws Exception {
		final Activity settings = myChannels();
		answerPreselection(R.id.popupdialog_button_1);
		final View pool = settings.findViewById(R.id.settings_frame_all_channels);
		final TextView title = pool.findViewById(de.gong.base.R.id.item_title);
		final View dropDown = pool.findViewById(R.id.dropdown);
		assertEquals("Alle Sender", title.getText().toString());

		((View) title.getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, dropDown.getVisibility());
		final AdapterView<?> groups = ViewUtil.findViewByClass(dropDown, AdapterView.class);
		// Read at position 2, the same row that is clicked below, so the expected group and the
		// clicked one match.
		final ChannelGroup picked = (ChannelGroup) groups.getItemAtPosition(2);
		// the list's rows lie in the layout of its scroll view
		((ViewGroup) ((ViewGroup) groups.getChildAt(0)).getChildAt(0)).getChildAt(2).performClick();
		// Idling a simulated second lets work delayed after the click run before the title and
		// visibility are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(picked.getNameClean(), title.getText().toString());
		assertEquals(View.GONE, dropDown.getVisibility());
		// the pool holds the picked group's channels
		final long[] shown = new long[all(settings).getCount()];
		for (int i = 0; i < shown.length; i++) shown[i] = all(settings).getItemIdAtPosition(i);
		assertArrayEquals(Arrays.stream(picked.getChannels()).asLongStream().toArray(), shown);

		// the filter field keeps the channels whose name holds the typed words, in any case
		final Channel channel = (Channel) all(settings).getItemAtPosition(1);
		((TextView) settings.findViewById(R.id.settings_channel_filter)).setText(channel.getNameClean().toUpperCase());
		// Typing the name in upper case checks that the filter ignores case; the typed channel
		// becomes the first row left.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(all(settings).getCount() < shown.length);
		assertEquals(channel, all(settings).getItemAtPosition(0));
	}

	@Test
	public void whileUnpaidTheOwnChannelListsShowThePayHint() throws Exception {
		final Activity screen = LauncherStart.start();

		navigate(screen, KlackViewEnum.mychannels);
		assertEquals("Sie möchten eigene Senderlisten zusammen stellen?", AccountTest.payHint());
		assertNull(shadowOf(screen).peekNextStartedActivity());
	}
}
