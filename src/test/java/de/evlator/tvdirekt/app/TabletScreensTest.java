/*
 * Drives the tablet screens in Robolectric at a landscape 1280x720 configuration, checking what
 * each screen loads, shows and draws. Nearly every test starts from program(), which launches the
 * app and waits until the programme grid and its highlight rail have loaded. open() then moves to
 * another screen by clicking its navigation item, and awaitLoaded() blocks until that screen's
 * data is complete. Tests that read drawing (drawn, ink) run under native graphics, so text
 * positions and pixels are real. The data comes from the TestServer feed started once for the
 * class.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.app.RememberProgressActivity;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DrawerView;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.ui.DateTimePickerView;
import de.evlator.ui.util.ViewUtil;

import dalvodex.tvdirekt.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tablet screens, each reached from the app's start through the top navigation, on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
public class TabletScreensTest {

	/**
	 * Starts the feed server once for the whole class; every test reads its broadcasts from it.
	 */
	@BeforeClass
	public static void serveTheFeed() throws IOException {
		LauncherStart.startServer();
	}

	/**
	 * Runs AccountTest's unpaid step after every test, so the paid tests' purchases are not meant
	 * to carry into the pay-hint tests that follow.
	 */
	@After
	public void unpaid() {
		new AccountTest().unpaid();
	}

	/** The tablet programme, as the app starts, with its data loaded. */
	private static ProgramActivityTablet program() throws Exception {
		// LauncherStart.start() returns the first screen, which this configuration expects to be
		// the tablet programme; a different screen fails here with a ClassCastException.
		final ProgramActivityTablet screen = (ProgramActivityTablet) LauncherStart.start();
		LauncherStart.awaitBroadcasts(screen);
		awaitLoaded(screen);
		return screen;
	}

	/** Taps the navigation item of the view and builds the screen it starts (null when none starts). */
	private static Activity open(final Activity pFrom, final KlackViewEnum pView) throws Exception {
		// The navigation holds one view per KlackViewEnum, found by its klackViewTag, so the click
		// acts as the user's tap on that item.
		ViewUtil.findViewByTag(pFrom.findViewById(R.id.navigation), R.id.klackViewTag, pView).performClick();
		// Only peeks, so the intent stays queued for LauncherStart.follow. A null result means the
		// click started no screen, as when the unpaid highlights item opens the pay hint dialog
		// instead.
		return shadowOf(pFrom).peekNextStartedActivity() == null ? null : LauncherStart.follow(pFrom);
	}

	private static boolean loaded(final BroadcastDataNG pData) {
		// Loaded means the data object exists, is no longer loading and has finished every row:
		// done equals rowCount, so 5 of 7 rows is still loading.
		return pData != null && !pData.isLoading() && pData.done == pData.rowCount;
	}

	private static void awaitLoaded(final AbstractBroadcastActivityTablet pScreen) {
		// Idling the main looper first runs work the previous click posted, such as a new load,
		// before the wait starts checking.
		shadowOf(Looper.getMainLooper()).idle();
		// The highlights are only awaited on screens that have a rail; where aRasterHighlightView
		// is null, the broadcast grid alone decides.
		TestServer.await(() -> loaded(pScreen.aDataCurrentBroadcasts) && (pScreen.aRasterHighlightView == null || loaded(pScreen.aDataCurrentHighlights)));
	}

	/** A finger's tap at the point of the view. */
	private static void tap(final View pView, final float pX, final float pY) {
		// Both events share the down time and the up comes 50 ms later at the same point, so the
		// view sees a short tap rather than a drag or long press. The coordinates are in the
		// view's own pixels.
		final long now = SystemClock.uptimeMillis();
		pView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pX, pY, 0));
		pView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pX, pY, 0));
	}

	/** The broadcast the details in the more frame show, or null when they are hidden. */
	private static Long shownDetails(final AbstractTabletKlackActivity pScreen) {
		final View details = pScreen.findViewById(R.id.broadcast_details);
		if (details == null || !details.isShown()) return null;
		// The details list's first item id is taken as the broadcast's id, which the tests compare
		// with BroadcastNG.id.
		return ViewUtil.findViewByClass(details, ListView.class).getAdapter().getItemId(0);
	}

	private static BroadcastNG[] broadcasts(final BroadcastDataNG pData) {
		// Flattens all rows in row order, so search hits and filter results can be checked one by
		// one whatever channel they are in.
		return Arrays.stream(pData.rows).flatMap(row -> Arrays.stream(row.broadcasts)).toArray(BroadcastNG[]::new);
	}

	@Test
	public void programmeShowsNowAndNextOfTheGroupAndTheRailDrawsTheDaysHighlights() throws Exception {
		final ProgramActivityTablet screen = program();

		final BroadcastDataNG grid = screen.aDataCurrentBroadcasts;
		// The grid has one row per channel of the current group, in the group's order.
		assertTrue(Arrays.equals(screen.getCurrentChannelGroup().getChannels(), grid.rowChannelIds));
		// Seconds since the epoch, the unit BroadcastDataNG.obtainHighlights takes.
		final int now = (int) (System.currentTimeMillis() / 1000L);
		// Each row holds at most the running and the next broadcast; when both are present the
		// first ends exactly where the second begins.
		for (BroadcastChannelNG row : grid.rows) {
			assertTrue(row.broadcasts.length <= 2);
			if (row.broadcasts.length > 1) assertEquals(row.broadcasts[0].timeEnd, row.broadcasts[1].time);
		}
		final BroadcastNG[] highlights = screen.aDataCurrentHighlights.rows[0].broadcasts;
		assertTrue(highlights.length > 1);

		// the rail's first tile is drawn where a tap finds it
		tap(screen.aRasterHighlightView, 20, 20);
		assertEquals(Long.valueOf(highlights[0].id), shownDetails(screen));

		// the running broadcasts' progress is redrawn once per pixel of its bar: seconds apart, not every few milliseconds
		final Method refresh = de.evlator.tvdirekt.ui_tablet.AbstractBroadcastView.class.getDeclaredMethod("calculateNextRefresh");
		refresh.setAccessible(true);
		assertTrue((long) refresh.invoke(screen.aRasterBroadcastView) >= 1000L);

		// the rail's spinner shows while its highlights load
		final Field highlightsLoading = AbstractBroadcastActivityTablet.class.getDeclaredField("aDataHighlightsListener");
		highlightsLoading.setAccessible(true);
		// A fresh highlights data object for now; it is only handed to the callbacks and never
		// loaded here.
		final BroadcastDataNG loading = BroadcastDataNG.obtainHighlights(now);
		((IBroadcastDataNGListener) highlightsLoading.get(screen)).onBroadcastDataStart(loading);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rasterHighlightViewProgress).getVisibility());
		((IBroadcastDataNGListener) highlightsLoading.get(screen)).onBroadcastDataDone(loading);
		assertEquals(View.GONE, screen.findViewById(R.id.rasterHighlightViewProgress).getVisibility());
	}

	@Test
	public void tappingABroadcastShowsItsDetailsAndTappingItAgainClosesThem() throws Exception {
		final ProgramActivityTablet screen = program();
		final View grid = screen.aRasterBroadcastView;
		final BroadcastNG first = screen.aDataCurrentBroadcasts.rows[0].broadcasts[0];

		// At y 20 the tap hits the first row, and x 200 is taken to lie inside its first tile; a
		// second tap on the same tile must close the details again.
		tap(grid, 200, 20);
		assertEquals(Long.valueOf(first.id), shownDetails(screen));
		tap(grid, 200, 20);
		assertNull(shownDetails(screen));
	}

	@Test
	public void aGenreFiltersTheProgrammeAndTheCornerDropsTheFilter() throws Exception {
		final ProgramActivityTablet screen = program();
		// Opens the genre menu on the same screen; unlike open(), no new activity is expected.
		ViewUtil.findViewByTag(screen.findViewById(R.id.navigation), R.id.klackViewTag, KlackViewEnum.genres).performClick();
		final ListView genres = ViewUtil.findViewByClass(screen.findViewById(R.id.menu_genres), ListView.class);
		// Walks past items that are not Genre objects until the genre with id 2. If the list has
		// none, getItemAtPosition eventually fails and ends the test.
		int position = 0;
		while (!(genres.getItemAtPosition(position) instanceof Genre) || ((Genre) genres.getItemAtPosition(position)).getId() != 2) position++;
		// performItemClick with a null view takes the same path as a tap on that row, ending in a
		// reload that awaitLoaded waits for.
		genres.performItemClick(null, position, genres.getItemIdAtPosition(position));
		awaitLoaded(screen);

		final BroadcastNG[] series = broadcasts(screen.aDataCurrentBroadcasts);
		assertTrue(series.length > 0);
		// Every remaining broadcast must have the bit of value 2 set in its genres mask; the title
		// is the failure message.
		for (BroadcastNG broadcast : series) assertEquals(broadcast.title, 1 << 1, broadcast.genres & (1 << 1));
		assertTrue(screen.findViewById(R.id.klack_corner_layout).isShown());
		assertEquals("Auswahl: Serien", ((TextView) screen.findViewById(R.id.klack_corner_text)).getText().toString());

		// Clicking the corner removes the filter; the corner then hides, and the grid again has
		// one row per channel of the group.
		screen.findViewById(R.id.on_corner_click_view).performClick();
		awaitLoaded(screen);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.klack_corner_layout).getVisibility());
		assertEquals(screen.getCurrentChannelGroup().getChannels().length, screen.aDataCurrentBroadcasts.rows.length);
	}

	@Test
	public void theDetailsLinkOfAnAlarmOpensTheProgrammeWithTheBroadcastsDetails() throws Exception {
		final long id = program().aDataCurrentBroadcasts.rows[0].broadcasts[0].id;

		// The link carries the broadcast id in its path. LinkCatcherActivity only forwards, so the
		// intent it starts is built into the programme by hand.
		final Activity link = Robolectric.buildActivity(LinkCatcherActivity.class,
			new Intent(Intent.ACTION_VIEW, Uri.parse("dalvodex.tvdirekt://details/" + id))).setup().get();
		final Intent forward = shadowOf(link).getNextStartedActivity();
		final ProgramActivityTablet screen = Robolectric.buildActivity(ProgramActivityTablet.class, forward).setup().get();
		// The details arrive after the screen is built, so the test waits for them before
		// comparing the id.
		TestServer.await(() -> shownDetails(screen) != null);
		assertEquals(Long.valueOf(id), shownDetails(screen));
	}

	@Test
	public void overviewShowsTheGroupsDayPerChannelBesideTheHighlights() throws Exception {
		// Casting the result both opens the overview and checks that the navigation started that
		// screen.
		final OverviewActivityTablet screen = (OverviewActivityTablet) open(program(), KlackViewEnum.overview);
		awaitLoaded(screen);

		final BroadcastDataNG day = screen.aDataCurrentBroadcasts;
		assertTrue(Arrays.equals(screen.getCurrentChannelGroup().getChannels(), day.rowChannelIds));
		for (BroadcastChannelNG row : day.rows) {
			// Unlike the programme's now and next, the overview holds the day, so each row has
			// more than two broadcasts, and all of them belong to the row's channel.
			assertTrue(row.broadcasts.length > 2);
			for (BroadcastNG broadcast : row.broadcasts) assertEquals(row.channelId, broadcast.channelId);
		}
		assertTrue(screen.aDataCurrentHighlights.rows[0].broadcasts.length > 1);
	}

	@Test
	public void magazineShowsAColumnPerChannelOfTheChosenGroup() throws Exception {
		final ProgramActivityTablet start = program();
		final ChannelGroup[] groups = Session.getInstance().getMainChannelGroups();
		final ChannelGroup group = groups[groups.length - 1];
		// Selecting the last main group on the start screen before navigating checks that the
		// magazine carries the chosen group over.
		start.onChannelGroupSelected(group);

		final MagazineActivityTablet screen = (MagazineActivityTablet) open(start, KlackViewEnum.magazine);
		awaitLoaded(screen);
		assertEquals(R.layout.mainframe_magazine, screen.getMainFrameLayoutId());
		assertTrue(Arrays.equals(group.getChannels(), screen.aDataCurrentBroadcasts.rowChannelIds));
		// More broadcasts than channels means at least one channel's column holds more than one
		// broadcast.
		assertTrue(broadcasts(screen.aDataCurrentBroadcasts).length > group.getChannels().length);
	}

	@Test
	public void highlightsShowThePayHintWhileUnpaid() throws Exception {
		// Unpaid, the highlights item starts no screen, so open() returns null and the pay hint
		// dialog is shown instead.
		assertNull(open(program(), KlackViewEnum.highlights));
		final Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		assertNotNull(hint.findViewById(de.tabjet.base.R.id.popupdialog_button_yes));
	}

	@Test
	public void highlightsShowTheDaysHighlightsToASubscriber() throws Exception {
		// Handing the billing client a purchase before the click makes the highlights open as for
		// a subscriber.
		BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("premium_yearly", "order-1", "token-1")));
		final HighlightsActivityTablet screen = (HighlightsActivityTablet) open(program(), KlackViewEnum.highlights);
		awaitLoaded(screen);
		final BroadcastNG[] highlights = screen.aDataCurrentBroadcasts.rows[0].broadcasts;
		assertTrue(highlights.length > 1);
		tap(screen.aRasterBroadcastView, 20, 20);
		assertEquals(Long.valueOf(highlights[0].id), shownDetails(screen));
	}

	@Test
	public void profileWithoutASessionLogsInFirstAndThenShowsTheUsersProfile() throws Exception {
		AccountTest.buySubscription();
		// Without a session the profile item leads to the login screen first.
		final Activity login = open(program(), KlackViewEnum.profile);
		assertEquals(LoginActivity.class, login.getClass());
		// nanoTime makes the user name new on every run, so registering never collides with an
		// existing account.
		final String user = "tlogin" + System.nanoTime();
		final View form = AccountTest.register(login, user);

		((TextView) form.findViewById(R.id.myklackLoginPassword)).setText("falsch");
		// A wrong password keeps the login screen and shows the error; only the second submit with
		// the right password moves on.
		form.findViewById(R.id.myklackLoginSubmit).performClick();
		AccountTest.runForResult(login);
		assertEquals("Benutzername oder Passwort falsch.", AccountTest.shortMessage(login));
		((TextView) form.findViewById(R.id.myklackLoginPassword)).setText("geheim");
		form.findViewById(R.id.myklackLoginSubmit).performClick();
		AccountTest.runForResult(login);
		// After a successful login the login screen starts the profile, which shows the e-mail
		// formed from the user name.
		final Activity profile = LauncherStart.follow(login);
		assertEquals(ProfileActivityTablet.class, profile.getClass());
		assertEquals(user + "@example.org", ((TextView) profile.findViewById(R.id.myklackProfileEmail)).getText().toString());
	}

	/** Taps the shown details' remember button once they have arrived, picks the choice and comes back; the button's text then. */
	private static String remember(final Activity pScreen, final int pChoice) throws Exception {
		final TextView button = pScreen.findViewById(R.id.navigation_button_tvplaner);
		// The details load asynchronously and the button starts nothing until they have arrived,
		// so the wait keeps clicking until a started screen is queued.
		TestServer.await(() -> button.performClick() && shadowOf(pScreen).peekNextStartedActivity() != null);
		// Pausing the screen, as leaving it would, lets the later resume refresh the button from
		// the stored state.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(pScreen);
		// The remember selection screen; the choice index depends on its list, 1 and 0 in the
		// tests below.
		final Activity selection = LauncherStart.follow(pScreen);
		((ListView) selection.findViewById(R.id.remember_selection_list)).performItemClick(null, pChoice, pChoice);
		assertEquals(RememberProgressActivity.class, AccountTest.runForResult(selection).getClass());
		// Resuming makes the screen read the remembered state again, so the returned text shows
		// the outcome of the choice.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(pScreen);
		return button.getText().toString();
	}

	@Test
	public void theDetailsRememberAComingBroadcastForThePlannerWhoseDetailsForgetIt() throws Exception {
		AccountTest.buySubscription();
		final ProgramActivityTablet screen = program();
		// tomorrow's last broadcast of the first channel: later than any reminder lead at any hour
		final BroadcastNG next = TestServer.tomorrowsBroadcast(screen.aDataCurrentBroadcasts.rows[0].broadcasts[0].channelId);
		// Shows that broadcast's details directly, without tapping the grid; the null second
		// argument is accepted here.
		screen.onBroadcastClicked(next, null);
		assertEquals("Merken", ((TextView) screen.findViewById(R.id.navigation_button_tvplaner)).getText().toString());
		// "Merken und zum Beginn erinnern"
		assertEquals("Gemerkt", remember(screen, 1));
		// BroadcastNG.time is in seconds and the alarm in milliseconds: a start at 1,700,000,000 s
		// must trigger at 1,700,000,000,000 ms.
		assertEquals(next.time * 1000L, shadowOf(screen.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);

		// The planner lists remembered broadcasts, so the only one remembered here stands first in
		// its first row.
		final TVPlanerActivityTablet planner = (TVPlanerActivityTablet) open(screen, KlackViewEnum.tvplaner);
		awaitLoaded(planner);
		assertEquals(next.id, planner.aDataCurrentBroadcasts.rows[0].broadcasts[0].id);
		// Tapping the planner's first tile shows its details, whose button then forgets it.
		tap(planner.aRasterBroadcastView, 20, 20);
		// "Nicht mehr merken"
		assertEquals("Merken", remember(planner, 0));
		assertFalse(WatchItemManager.hasItem(next.id));
	}

	/** "Andere Zeit" of the time list: the picker's day from today at 18:30, confirmed. */
	private static int pickOtherTime(final AbstractTabletKlackActivity pScreen, final int pDays) {
		// Opens the time drawer through the shown date and time.
		pScreen.findViewById(R.id.textDateTimeSelected).performClick();
		final ListView times = ViewUtil.findViewByClass(pScreen.findViewById(R.id.klack_time), ListView.class);
		// Scans the time list until the OtherDateTime entry; a list without it ends in an index
		// error.
		int position = 0;
		while (times.getItemAtPosition(position) != Time.OtherDateTime) position++;
		times.performItemClick(null, position, position);
		assertFalse(((DrawerView) pScreen.findViewById(R.id.klack_time)).isDrawerOpen());
		// Choosing another time closes the drawer and shows a dialog holding the date and time
		// picker.
		final DateTimePickerView picker = ViewUtil.findViewByClass(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DateTimePickerView.class);
		// Today plus pDays at 18:30; seconds and milliseconds stay those of the current moment.
		final Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, pDays);
		day.set(Calendar.HOUR_OF_DAY, 18);
		day.set(Calendar.MINUTE, 30);
		// Per the method's comment, the second child of the picker's last child is the confirming
		// button.
		picker.setSelectedTimeInMillis(day.getTimeInMillis());
		((ViewGroup) picker.getChildAt(picker.getChildCount() - 1)).getChildAt(1).performClick();
		// Runs the reload the confirmation posted, so callers can wait on it.
		shadowOf(Looper.getMainLooper()).idle();
		// Returned in seconds, the unit of BroadcastNG.time, for comparison with the loaded day.
		return (int) (day.getTimeInMillis() / 1000L);
	}

	@Test
	public void anotherTimeThreeDaysAheadShowsThePayHintUnpaidAndThatDaysProgrammePaid() throws Exception {
		final ProgramActivityTablet screen = program();
		final BroadcastDataNG today = screen.aDataCurrentBroadcasts;
		// Three days ahead is refused to an unpaid user: the pay hint appears and the grid keeps
		// the very same data object it had for today.
		pickOtherTime(screen, 3);
		assertEquals("Sie m\u00f6chten wissen, was an diesem Tag im TV l\u00e4uft?", AccountTest.payHint());
		awaitLoaded(screen);
		assertTrue(today == screen.aDataCurrentBroadcasts);
		ShadowDialog.getLatestDialog().dismiss();

		AccountTest.buySubscription();
		// Paid, the same choice loads that day: every row's first broadcast falls on the local day
		// aligned from the picked time.
		final int time = pickOtherTime(screen, 3);
		awaitLoaded(screen);
		for (BroadcastChannelNG row : screen.aDataCurrentBroadcasts.rows) {
			assertEquals(BroadcastFactoryNG.alignLocalDay(time), BroadcastFactoryNG.getLocalDay(row.broadcasts[0].time));
		}
	}

	/** Fills the search form and submits it; returns the loaded hits. */
	private static BroadcastNG[] search(final SearchActivityTablet pScreen, final String pTitle, final String pDescription, final String pActor) {
		((TextView) pScreen.findViewById(R.id.searchTitle)).setText(pTitle);
		((TextView) pScreen.findViewById(R.id.searchDescription)).setText(pDescription);
		((TextView) pScreen.findViewById(R.id.searchActor)).setText(pActor);
		// Submitting replaces the screen's data, which awaitLoaded waits for before the hits are
		// read.
		pScreen.findViewById(R.id.searchSubmit).performClick();
		awaitLoaded(pScreen);
		return broadcasts(pScreen.aDataCurrentBroadcasts);
	}

	@Test
	public void searchFindsATitleAndReportsNoneForAMissingOne() throws Exception {
		final SearchActivityTablet screen = (SearchActivityTablet) open(program(), KlackViewEnum.search);

		final BroadcastNG[] hits = search(screen, "Kommissar", "", "");
		assertTrue(hits.length > 0);
		for (BroadcastNG hit : hits) assertEquals("Der Kommissar", hit.title);
		// The grid shows exactly the screen's search result, the same object rather than a copy.
		assertTrue(screen.aRasterBroadcastView.getData() == screen.aDataCurrentBroadcasts);

		// A title nothing matches returns no hits and shows the no-results message instead of a
		// grid.
		assertEquals(0, search(screen, "Gibtesnicht", "", "").length);
		final View message = screen.findViewById(R.id.subframe_search_message);
		assertTrue(message.isShown());
		assertEquals("Es wurden keine Suchergebnisse gefunden.", ViewUtil.findViewByClass(message, TextView.class).getText().toString());
	}

	@Test
	public void searchByDescriptionOrActorInAChannelGroupAndResetEmptiesTheForm() throws Exception {
		final SearchActivityTablet screen = (SearchActivityTablet) open(program(), KlackViewEnum.search);

		for (BroadcastNG hit : search(screen, "", "Tiefsee", "")) assertEquals("Wunder der Tiefsee", hit.title);
		final AdapterView<?> groups = screen.findViewById(R.id.searchChhannelGroup);
		// Selects the channel group with id 2 in the group spinner; the hits must then all lie on
		// its channels.
		int position = 0;
		while (!(groups.getItemAtPosition(position) instanceof ChannelGroup) || ((ChannelGroup) groups.getItemAtPosition(position)).getId() != 2) position++;
		groups.setSelection(position);
		final int[] privateChannels = ((ChannelGroup) groups.getItemAtPosition(position)).getChannels();
		final BroadcastNG[] hits = search(screen, "", "", "clara meer");
		assertTrue(hits.length > 0);
		for (BroadcastNG hit : hits) {
			assertTrue(hit.title, hit.title.equals("Wunder der Tiefsee") || hit.title.equals("Planet der Vögel"));
			// Each hit's channel must be one of the selected group's channels.
			assertTrue(Arrays.stream(privateChannels).anyMatch(c -> c == hit.channelId));
		}

		screen.findViewById(R.id.buttonSearchReset).performClick();
		assertEquals("", ((TextView) screen.findViewById(R.id.searchActor)).getText().toString());
		// Reset empties the form and also drops the actor from the screen's intent, so a later
		// recreation does not bring it back.
		assertNull(screen.getIntent().getStringExtra(SearchActivityTablet.EXTRA_SEARCH_ACTOR));
	}

	@Test
	public void anEmptySearchFormIsRefused() throws Exception {
		final SearchActivityTablet screen = (SearchActivityTablet) open(program(), KlackViewEnum.search);
		final BroadcastDataNG before = screen.aDataCurrentBroadcasts;
		((TextView) screen.findViewById(R.id.searchTitle)).setText(" ");
		// A title of only a space counts as empty: the short message appears and the data stays
		// the same object.
		screen.findViewById(R.id.searchSubmit).performClick();
		assertEquals("Mindestens ein Suchfeld muss ausgef\u00fcllt sein.", ((TextView) screen.findViewById(R.id.shortmessage)).getText().toString());
		assertTrue(before == screen.aDataCurrentBroadcasts);
	}

	@Test
	public void theSearchLinkSearchesAllFields() throws Exception {
		program();
		final Activity link = Robolectric.buildActivity(LinkCatcherActivity.class,
			new Intent(Intent.ACTION_VIEW, Uri.parse("dalvodex.tvdirekt://suche/Tiefsee"))).setup().get();
		// The search link puts its term into every field of the forwarded search, so a
		// description-only match is still found.
		final Intent forward = shadowOf(link).getNextStartedActivity();
		final SearchActivityTablet screen = Robolectric.buildActivity(SearchActivityTablet.class, forward).setup().get();
		awaitLoaded(screen);
		final BroadcastNG[] hits = broadcasts(screen.aDataCurrentBroadcasts);
		assertTrue(hits.length > 0);
		for (BroadcastNG hit : hits) assertEquals("Wunder der Tiefsee", hit.title);
	}

	@Test
	public void imprintLoadsTheImprintPage() throws Exception {
		final Activity screen = open(program(), KlackViewEnum.impressum);
		// The URL must be set, so that the equality below compares a real address.
		assertNotNull(AbstractAppConfig.getImprintUrl());
		assertEquals(AbstractAppConfig.getImprintUrl(), shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
		// The imprint hides the privacy button that the privacy screen shows.
		assertEquals(View.GONE, screen.findViewById(R.id.group_btn_privacy).getVisibility());
	}

	@Test
	public void privacyLoadsThePrivacyPageAndOffersTheConsentSettings() throws Exception {
		final Activity screen = open(program(), KlackViewEnum.privacy);
		assertNotNull(AbstractAppConfig.getPrivacyUrl());
		assertEquals(AbstractAppConfig.getPrivacyUrl(), shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(screen.findViewById(R.id.btn_privacy).isShown());
	}

	/** A text a view draws: its characters, where it starts and the middle of its glyphs, on the view. */
	private static final class Drawn {
		/**
		 * The drawn characters, kept to match them against titles, times and hour marks.
		 */
		final String text;
		/**
		 * left is the mapped start point of the text, x and y the mapped centre of its glyph
		 * bounds, all in the view's pixels.
		 */
		final float left, x, y;

		Drawn(final String pText, final float pLeft, final float pX, final float pY) {
			text = pText;
			left = pLeft;
			x = pX;
			y = pY;
		}
	}

	/** The texts the view draws as the screen shows it (at its scroll position), in drawing order. */
	private static List<Drawn> drawn(final View pView) {
		final List<Drawn> texts = new ArrayList<>();
		final Rect bounds = new Rect();
		// A Canvas that records each text instead of relying on drawn pixels. Drawing still
		// reaches the bitmap sized like the view, but the texts are collected as the view draws
		// them.
		final Canvas canvas = new Canvas(Bitmap.createBitmap(pView.getWidth(), pView.getHeight(), Bitmap.Config.ARGB_8888)) {
			private void add(final String pText, final float pX, final float pY, final Paint pPaint) {
				pPaint.getTextBounds(pText, 0, pText.length(), bounds);
				// The bounds are measured from the baseline start, so their centre is added to the
				// start point. Text at (10, 40) with bounds left 0, top -12, right 30, bottom 0
				// has its centre at (25, 34).
				final float[] at = {pX, pY, pX + bounds.exactCenterX(), pY + bounds.exactCenterY()};
				// The current matrix holds the translations and scroll applied so far, so mapping
				// gives positions on the view rather than in the child's own space.
				getMatrix().mapPoints(at);
				texts.add(new Drawn(pText, at[0], at[2], at[3]));
			}

			@Override
			public void drawText(final String pText, final float pX, final float pY, final Paint pPaint) {
				add(pText, pX, pY, pPaint);
			}

			@Override
			public void drawTextRun(final char[] pText, final int pIndex, final int pCount, final int pContextIndex, final int pContextCount,
				final float pX, final float pY, final boolean pRtl, final Paint pPaint) {
				add(new String(pText, pIndex, pCount), pX, pY, pPaint);
			}

			@Override
			public void drawTextRun(final CharSequence pText, final int pStart, final int pEnd, final int pContextStart, final int pContextEnd,
				final float pX, final float pY, final boolean pRtl, final Paint pPaint) {
				add(pText.subSequence(pStart, pEnd).toString(), pX, pY, pPaint);
			}
		};
		// Shifting by the scroll makes positions match what the screen shows after scrollToTime.
		canvas.translate(-pView.getScrollX(), -pView.getScrollY());
		pView.draw(canvas);
		return texts;
	}

	private static Drawn find(final List<Drawn> pTexts, final String pText) {
		for (Drawn text : pTexts) if (text.text.equals(pText)) return text;
		// Failing with the missing text names it, rather than a later null pointer.
		throw new AssertionError("\"" + pText + "\" not drawn");
	}

	/** How many pixels of the view, as the screen shows it, differ from its top left one. */
	private static int ink(final View pView) {
		final View root = pView.getRootView();
		// The whole window is drawn, so overlapping layers are counted as seen.
		final Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		final int[] at = new int[2];
		// The view's offset in the window, where its pixels begin in the screen bitmap.
		pView.getLocationInWindow(at);
		int count = 0;
		for (int x = 0; x < pView.getWidth(); x++) {
			// The top left pixel serves as background; every pixel that differs from it counts as
			// ink.
			for (int y = 0; y < pView.getHeight(); y++) if (screen.getPixel(at[0] + x, at[1] + y) != screen.getPixel(at[0], at[1])) count++;
		}
		return count;
	}

	/** The first tile's texts: its channel and time, then its broadcast's title. */
	private static void assertFirstTileShows(final View pRaster, final BroadcastNG pBroadcast) {
		final StringBuilder texts = new StringBuilder();
		for (Drawn text : drawn(pRaster)) texts.append(text.text);
		// The texts are joined in drawing order, so the title's position tells what was drawn
		// before it.
		final int title = texts.indexOf(pBroadcast.getCleanTitle());
		// The title must appear, and not at the start, so something is drawn ahead of it.
		assertTrue(texts.toString(), title > 0);
		final String head = texts.substring(0, title);
		// What comes before the title must include the channel's clean name and the broadcast's
		// time.
		assertTrue(head, head.contains(AbstractSession.getChannelById(pBroadcast.channelId).getNameClean()) && head.contains(pBroadcast.getNormalizedTimeString()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void highlightTilesShowChannelTimeAndTitleOfTheirBroadcasts() throws Exception {
		// The rail is checked on the programme, then the same tile layout on the highlights
		// screen.
		final ProgramActivityTablet start = program();
		assertFirstTileShows(start.aRasterHighlightView, start.aDataCurrentHighlights.rows[0].broadcasts[0]);

		// The purchase lets the highlights screen open rather than the pay hint.
		BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("premium_yearly", "order-1", "token-1")));
		final HighlightsActivityTablet screen = (HighlightsActivityTablet) open(start, KlackViewEnum.highlights);
		awaitLoaded(screen);
		assertFirstTileShows(screen.aRasterBroadcastView, screen.aDataCurrentBroadcasts.rows[0].broadcasts[0]);
	}

	/** The first broadcast of the first channel that begins on the hour, after the day's first. */
	private static BroadcastNG onTheHour(final BroadcastDataNG pData) {
		// Starting at 1 skips the day's first broadcast. A row without any start on the hour ends
		// the test with an index error.
		int k = 1;
		while (!pData.rows[0].broadcasts[k].getNormalizedTimeString().endsWith(":00")) k++;
		return pData.rows[0].broadcasts[k];
	}

	private static String hourMark(final BroadcastNG pBroadcast, final int pLater) {
		// The hour of the time string plus pLater, so "20:15" with 1 gives "21:00".
		return (Integer.parseInt(pBroadcast.getNormalizedTimeString().substring(0, 2)) + pLater) + ":00";
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void timeBarsShowTheirMarksAndTheOverviewsHourMarkStandsWhereItsBroadcastsBegin() throws Exception {
		final ProgramActivityTablet start = program();
		// The programme's time bar must draw its marks: more than 100 pixels differ from its
		// background.
		assertTrue(ink(start.aRasterTimeView) > 100);

		final OverviewActivityTablet screen = (OverviewActivityTablet) open(start, KlackViewEnum.overview);
		awaitLoaded(screen);
		final BroadcastNG broadcast = onTheHour(screen.aDataCurrentBroadcasts);
		// The broadcast's start is mapped to local time before scrolling, so its hour mark lies in
		// view.
		screen.aRasterBroadcastView.scrollToTime(BroadcastFactoryNG.mapTimeByFieldsFromRemoteToLocal(broadcast.time), true);
		assertTrue(ink(screen.aRasterTimeView) > 100);
		final List<Drawn> marks = drawn(screen.aRasterTimeView);
		final Drawn hour = find(marks, hourMark(broadcast, 0));
		// The distance between the centres of two consecutive hour marks is one hour in pixels.
		final float hourWidth = find(marks, hourMark(broadcast, 1)).x - hour.x;
		// How far right of its hour mark's centre the title starts.
		final float offset = find(drawn(screen.aRasterBroadcastView), broadcast.getCleanTitle()).left - hour.x;
		// A start on the hour lies right of its mark's centre but within a quarter hour of it; the
		// message shows both numbers.
		assertTrue(offset + " of " + hourWidth, offset > 0 && offset < hourWidth / 4);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void magazineShowsABroadcastsTitleAndTimeBesideTheHourMarkOfItsBeginning() throws Exception {
		final MagazineActivityTablet screen = (MagazineActivityTablet) open(program(), KlackViewEnum.magazine);
		awaitLoaded(screen);
		final BroadcastNG broadcast = onTheHour(screen.aDataCurrentBroadcasts);
		// Scrolling to 1800 seconds, half an hour, before the start keeps the mark and the
		// broadcast both in view.
		screen.aRasterBroadcastView.scrollToTime(BroadcastFactoryNG.mapTimeByFieldsFromRemoteToLocal(broadcast.time - 1800), false);

		assertTrue(ink(screen.aRasterTimeView) > 100);
		final List<Drawn> marks = drawn(screen.aRasterTimeView);
		final Drawn hour = find(marks, hourMark(broadcast, 0));
		// The magazine runs vertically, so an hour is the vertical distance between two
		// consecutive marks.
		final float hourHeight = find(marks, hourMark(broadcast, 1)).y - hour.y;
		final List<Drawn> grid = drawn(screen.aRasterBroadcastView);
		final Drawn title = find(grid, broadcast.getCleanTitle());
		// The title's centre lies below its hour mark's centre and within a quarter hour of it.
		assertTrue(title.y - hour.y + " of " + hourHeight, title.y > hour.y && title.y - hour.y < hourHeight / 4);
		// The broadcast's time is drawn below its title.
		assertTrue(find(grid, broadcast.getNormalizedTimeString()).y > title.y);
	}
}
