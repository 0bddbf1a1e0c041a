/*
 * Robolectric tests for search, highlights, the programme's genre, group and time drawers, the
 * info pages, calls from web pages and links from outside. Every test starts the app with
 * LauncherStart.start and picks up the activities it starts with follow. Paid features are
 * switched on by initialising PaymentVault with a yearly subscription and handing the billing
 * client a matching purchase, and @After empties the purchases again so each test begins unpaid.
 * The helpers open drawers, pick adapter items and idle the main looper so posted refreshes run.
 * They also read the pay-hint dialog or the short message, which tells a refused action from one
 * that started a screen.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.gong.ui.WebView;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;
import de.evlator.ui.DateTimePickerView;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import dalvodex.tvdirekt.R;

import static de.evlator.tvdirekt.app.LauncherStart.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The phone's search, highlights, drawer filters, info and web pages, and links, each reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSearchAndPagesTest {

	@BeforeClass
	public static void serveTheFeed() throws IOException {
		// Runs once per class; the server keeps serving for every test.
		LauncherStart.startServer();
	}

	/** Opens the navigation drawer with the menu button and taps its entry of the view. */
	private static void tapNavigation(final Activity pScreen, final KlackViewEnum pView) {
		// The drawer opens through the menu button before its entries can be clicked.
		assertTrue(pScreen.findViewById(R.id.button_menu).performClick());
		// The tag id here comes from de.gong.base resources, and the entry is matched by the enum
		// value stored under it.
		final View entry = ViewUtil.findViewByTag(pScreen.findViewById(R.id.navigationbar_left), de.gong.base.R.id.klackViewTag, pView);
		assertNotNull("no drawer entry " + pView, entry);
		assertTrue(entry.performClick());
	}

	private static String shortMessage(final Activity pScreen) {
		final TextView message = pScreen.findViewById(R.id.shortmessage);
		// Returns null while the message view is hidden, so a stale text never counts as shown.
		return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
	}

	/** Opens the navigation drawer, types into its quick search and taps its button. */
	private static void quickSearch(final Activity pScreen, final String pText) {
		assertTrue(pScreen.findViewById(R.id.button_menu).performClick());
		final TextView field = pScreen.findViewById(R.id.quicksearch);
		field.setText(pText);
		// The search button must be the second child of the field's parent; this relies on that
		// layout order.
		assertTrue(((android.view.ViewGroup) field.getParent()).getChildAt(1).performClick());
		// Idling runs the search the click posted, so the started results screen is recorded.
		idle();
	}

	private static int titlesFound(final Activity pResults, final String pPart) {
		int found = 0;
		// Every broadcast of every loaded block is counted, and the first title without the part
		// fails the test, so a positive count means only matches and at least one of them.
		for (BroadcastDataNG data : LauncherStart.awaitBroadcasts(pResults)) {
			for (BroadcastChannelNG row : data.rows) {
				for (BroadcastNG broadcast : row.broadcasts) {
					assertTrue(broadcast.title, broadcast.title.contains(pPart));
					found++;
				}
			}
		}
		return found;
	}

	@After
	public void unpaid() {
		// Reset after every test, because purchases set by buyTheSubscription would otherwise
		// carry over to the next test and make it paid.
		BillingClient.setPurchasesForTest(Collections.<Purchase>emptyList());
	}

	/** The test's own purchase of the yearly subscription (the billing stand-in answers unpaid otherwise). */
	private static void buyTheSubscription() {
		// The vault is initialised with the premium_yearly product first, because the purchase
		// handed over next names that same product id.
		PaymentVault.INSTANCE.onAppInit(RuntimeEnvironment.getApplication(), new PaymentSettings.Builder().setFeatureSubscriptionEnabled(true)
			.setSubscriptionsInformation(Collections.singletonList(new PaymentSettings.Subscription("premium_yearly", 365))).build());
		BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("premium_yearly", "order-1", "token-1")));
	}

	/** The text of the pay-hint dialog on screen, or null. */
	private static String payHint() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog still recorded but no longer showing gives null, as does a dialog without the
		// message view.
		final TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(de.tabjet.base.R.id.popupdialog_message) : null;
		return message != null ? message.getText().toString() : null;
	}

	/** Picks the item in the list of the drop-down drawer, as a tap on its row does. */
	private static void pick(final Activity pScreen, final int pDrawer, final Object pItem) {
		final AdapterView<?> list = ViewUtil.findViewByClass(pScreen.findViewById(pDrawer), AdapterView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by equals, so pItem must be of the adapter's item type, such as a
			// Genre, ChannelGroup or Time.
			if (pItem.equals(list.getItemAtPosition(i))) {
				// No view is passed, only the position and its id.
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				// Idling lets the screen run the refresh the pick posted before the caller checks
				// the intent.
				idle();
				return;
			}
		}
		// Reached only when no item matched, which names the missing item.
		fail("no " + pItem + " in the drawer");
	}

	/** Runs what the screen posted (its refresh). */
	private static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static Intent intentOf(final Activity pScreen) {
		return pScreen.getIntent();
	}

	/** The web page loaded last in the view tree. */
	private static String pageOf(final View pView) {
		final WebView web = ViewUtil.findViewByClass(pView, WebView.class);
		assertNotNull("no web view", web);
		// Returns the URL last loaded into the first web view found under pView.
		return shadowOf(web).getLastLoadedUrl();
	}

	private static Activity startPaid() throws ClassNotFoundException {
		// Buys first, so the screen started next already sees the subscription.
		buyTheSubscription();
		return LauncherStart.start();
	}

	/* ---------------- search ---------------- */

	@Test
	public void quickSearchInTheDrawerListsTheMatchingBroadcasts() throws Exception {
		final Activity start = LauncherStart.start();
		quickSearch(start, "Kommissar");
		final Activity results = follow(start);
		// The quick search leads straight to the results screen, not to the search form.
		assertEquals(SearchResultNGActivity.class, results.getClass());
		assertTrue(titlesFound(results, "Kommissar") > 0);
	}

	@Test
	public void searchFormFromTheDrawerListsTheTitlesMatches() throws Exception {
		final Activity start = LauncherStart.start();
		tapNavigation(start, KlackViewEnum.search);
		final Activity form = follow(start);
		assertEquals(SearchActivity.class, form.getClass());
		((TextView) form.findViewById(R.id.searchTitle)).setText("Raupe");
		assertTrue(form.findViewById(R.id.searchSubmit).performClick());
		final Activity results = follow(form);
		assertEquals(SearchResultNGActivity.class, results.getClass());
		// The typed title travels on as the searchTitle extra.
		assertEquals("Raupe", results.getIntent().getStringExtra("searchTitle"));
		assertTrue(titlesFound(results, "Raupe") > 0);
	}

	@Test
	public void aSearchWithoutMatchShowsTheNoResultText() throws Exception {
		final Activity start = LauncherStart.start();
		quickSearch(start, "Zzyzx");
		final Activity results = follow(start);
		final TextView noResult = results.findViewById(R.id.subframe_no_result);
		// The no-result text becomes visible only after the search answer, hence the wait.
		standin.TestServer.await(() -> noResult.getVisibility() == View.VISIBLE);
		assertEquals("Es wurden keine passenden Sendungen gefunden.", noResult.getText().toString());
	}

	/** Quick search and form refuse what has less than two characters besides spaces and '*'; an empty one does nothing. */
	@Test
	public void searchRefusesEmptyAndOneCharacterQueries() throws Exception {
		final Activity start = LauncherStart.start();
		// " * " holds nothing besides spaces and stars, so it is dropped quietly with no message.
		quickSearch(start, " * ");
		assertNull(shortMessage(start));
		// "a *" keeps one real character, which gives the short message and starts nothing.
		quickSearch(start, "a *");
		assertEquals("Suchfeld muss mindestens zwei Zeichen beinhalten.", shortMessage(start));
		assertNull(shadowOf(start).getNextStartedActivity());
		// "a b" has two characters besides the space, so the results screen starts.
		quickSearch(start, "a b");
		assertEquals(SearchResultNGActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		tapNavigation(start, KlackViewEnum.search);
		final Activity form = follow(start);
		// Submitting the form with every field empty gives its own message.
		assertTrue(form.findViewById(R.id.searchSubmit).performClick());
		assertEquals("Mindestens ein Suchfeld muss ausgef\u00fcllt sein.", shortMessage(form));
		((TextView) form.findViewById(R.id.searchActor)).setText("x**");
		assertTrue(form.findViewById(R.id.searchSubmit).performClick());
		assertEquals("Schauspieler muss mindestens zwei Zeichen beinhalten.", shortMessage(form));
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void searchStringsAreTrimmedOfSpacesAndStarsAndTheirRunsFolded() {
		// Leading and trailing spaces and stars are cut, and the tab and space run inside folds to
		// one space.
		assertEquals("Der Kommissar", Helper.mangleSearchString(" **Der\t\t Kommissar** ", false));
		// A run of stars folds to one, and "\n\r" folds to a single space.
		assertEquals("a*b c", Helper.mangleSearchString("a***b\n\rc", false));
		// With true, the line break is kept as it is.
		assertEquals("a\nb", Helper.mangleSearchString("a\nb", true));
		// Input of only spaces, stars and tabs, or empty input, gives null rather than an empty
		// string.
		assertNull(Helper.mangleSearchString(" *\t* ", false));
		assertNull(Helper.mangleSearchString("", false));
	}

	/* ---------------- highlights ---------------- */

	@Test
	public void highlightsAskForTheSubscriptionWhileUnpaid() throws Exception {
		final Activity start = LauncherStart.start();
		tapNavigation(start, KlackViewEnum.highlights);
		assertEquals("Sie m\u00f6chten die Tagestipps nutzen?", payHint());
		// Unpaid, the drawer entry shows the hint and starts no highlights screen.
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void highlightsShowTheDaysListEachInItsWebPage() throws Exception {
		final Activity start = startPaid();
		tapNavigation(start, KlackViewEnum.highlights);
		// Paid, no hint appears and the highlights screen starts.
		assertNull(payHint());
		final Activity highlights = follow(start);
		assertEquals(HighlightsActivity.class, highlights.getClass());
		final AdapterView<?> pager = ViewUtil.findViewByClass(highlights.findViewById(R.id.mainframe), AdapterView.class);
		standin.TestServer.await(() -> pager.getAdapter() != null && pager.getCount() > 0);
		// The date parameter is today's epoch day times 86400, in seconds; for example, day 3
		// gives date=259200.
		assertTrue(highlights.getIntent().getStringExtra("url").contains("date=" + java.time.LocalDate.now().toEpochDay() * 86400));
		// each page shows its broadcast's web page
		final java.util.Set<String> pages = new java.util.HashSet<>();
		// Builds the expected path prefix "web/highlight/<id>?" for every page's item id.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) pages.add("web/highlight/" + pager.getItemIdAtPosition(i) + "?");
		for (WebView web : WebView.getWebViews(pager)) {
			final String url = shadowOf(web).getLastLoadedUrl();
			// Keeps the URL from "web/highlight/" up to and including the first '?', so host and
			// query do not affect the match.
			assertTrue(url, pages.contains(url.substring(url.indexOf("web/highlight/"), url.indexOf('?') + 1)));
		}
		// Makes sure the loop above did not pass with no web views at all.
		assertFalse(WebView.getWebViews(pager).isEmpty());
	}

	@Test
	public void theDayPickerOfTheHighlightsLoadsTheChosenDay() throws Exception {
		final Activity start = startPaid();
		tapNavigation(start, KlackViewEnum.highlights);
		final Activity highlights = follow(start);
		final View date = highlights.findViewById(R.id.textDateTimeSelected);
		assertNotNull("no day picker in the highlights' top bar", date);
		assertTrue(date.performClick());
		assertTrue(((de.evlator.gong.ui.DrawerView) highlights.findViewById(R.id.klack_date)).isDrawerOpen());
		final AdapterView<?> days = ViewUtil.findViewByClass(highlights.findViewById(R.id.klack_date), AdapterView.class);
		// Position 1 is the day after today in the day list.
		days.performItemClick(null, 1, days.getItemIdAtPosition(1));
		idle();
		// Items are milliseconds, and dividing by 1000 gives seconds.
		final int tomorrow = (int) ((Long) days.getItemAtPosition(1) / 1000L);
		// The seconds are cut to the start of their day: for example, 90000 gives 90000 - 90000 %
		// 86400 = 86400.
		assertTrue(highlights.getIntent().getStringExtra("url").contains("date=" + (tomorrow - tomorrow % 86400)));
		assertEquals("Morgen", ((TextView) highlights.findViewById(R.id.navigation_top_title_secondary)).getText().toString());
		final AdapterView<?> pager = ViewUtil.findViewByClass(highlights.findViewById(R.id.mainframe), AdapterView.class);
		standin.TestServer.await(() -> pager.getCount() > 0);
	}

	@Test
	public void highlightsJustAfterAGermanMidnightShowThatDay() throws Exception {
		final java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// The default zone is switched so the app's calendar works in German time, and finally
		// restores it even when an assertion fails.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
		try {
			final Activity start = startPaid();
			// the programme's time, tomorrow 00:01 in Germany, goes along to the highlights
			final java.time.LocalDate tomorrow = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Berlin")).plusDays(1);
			// At 00:01 in Germany the UTC day is still the day before, so cutting the seconds to a
			// UTC day would give the wrong date; the expected URL uses the German date.
			start.getIntent().putExtra("time", (int) tomorrow.atTime(0, 1).atZone(java.time.ZoneId.of("Europe/Berlin")).toEpochSecond());
			tapNavigation(start, KlackViewEnum.highlights);
			final Activity highlights = follow(start);
			assertTrue(highlights.getIntent().getStringExtra("url").contains("date=" + tomorrow.toEpochDay() * 86400));
			assertEquals("Morgen", ((TextView) highlights.findViewById(R.id.navigation_top_title_secondary)).getText().toString());
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	/* ---------------- the programme's drawers ---------------- */

	@Test
	public void theGenreDrawerFiltersTheProgramme() throws Exception {
		final Activity start = LauncherStart.start();
		// Opens the genre drawer before its list is picked from.
		start.findViewById(R.id.textGenreSelected).performClick();
		final Genre series = AbstractSession.getGenreById(2);
		pick(start, R.id.menu_genres, series);
		assertEquals(2, intentOf(start).getIntExtra("genre", -1));
		assertEquals(series.getNameClean(), ((TextView) start.findViewById(R.id.textGenreSelected)).getText().toString());
		for (BroadcastDataNG data : LauncherStart.awaitBroadcasts(start)) {
			for (BroadcastChannelNG row : data.rows) {
				// Every broadcast loaded after the pick must carry genre 2; its title is the
				// failure message.
				for (BroadcastNG broadcast : row.broadcasts) assertEquals(broadcast.title, 2, broadcast.genres);
			}
		}
	}

	@Test
	public void theChannelGroupDrawerSwitchesTheProgrammesChannels() throws Exception {
		final Activity start = LauncherStart.start();
		assertTrue(start.findViewById(R.id.textChannelGroupSelected).performClick());
		ChannelGroup privates = null;
		// Searches the session's groups for the one named "Private".
		for (ChannelGroup group : ((AbstractPhoneKlackActivity) start).getSession().getCurrentAllChannelGroups()) {
			if ("Private".equals(group.getNameClean())) privates = group;
		}
		pick(start, R.id.klack_channelgroups, privates);
		assertEquals(privates.getId(), intentOf(start).getIntExtra("channelgroup", -1));
		assertEquals(privates.getNameClean(), ((TextView) start.findViewById(R.id.textChannelGroupSelected)).getText().toString());
		for (BroadcastDataNG data : LauncherStart.awaitBroadcasts(start)) {
			// Every row loaded for the private group must have a channel id from 5 to 8.
			for (BroadcastChannelNG row : data.rows) assertTrue(row.channelId + "", row.channelId >= 5 && row.channelId <= 8);
		}
	}

	/** Seconds of now moved by days and hours, at the hour and minute when given (>= 0), without seconds. */
	private static int localTime(final int pDays, final int pHours, final int pHour, final int pMinute) {
		final Calendar time = Calendar.getInstance();
		time.add(Calendar.DAY_OF_YEAR, pDays);
		time.add(Calendar.HOUR_OF_DAY, pHours);
		if (pHour >= 0) time.set(Calendar.HOUR_OF_DAY, pHour);
		if (pMinute >= 0) time.set(Calendar.MINUTE, pMinute);
		time.set(Calendar.SECOND, 0);
		// Milliseconds are not cleared, but dividing by 1000 drops them. For example, localTime(0,
		// 0, 20, 15) gives today at 20:15:00 in seconds.
		return (int) (time.getTimeInMillis() / 1000L);
	}

	/** Each choice of the time drawer sets the programme's time: in an hour, 20:15, 22:00, a day on or back, this minute. */
	@Test
	public void theTimeDrawerSetsTheProgrammesTime() throws Exception {
		final Activity start = LauncherStart.start();
		// Each expected time is computed before its pick happens, so a minute can pass in between.
		final Object[][] choices = {
			{ Time.Soon, localTime(0, 1, -1, -1) }, { Time.PrimeTime, localTime(0, 0, 20, 15) }, { Time.NightTime, localTime(0, 0, 22, 0) },
			{ Time.Tomorrow, localTime(1, 0, -1, -1) }, { Time.Yesterday, localTime(-1, 0, -1, -1) },
		};
		for (Object[] choice : choices) {
			assertTrue(start.findViewById(R.id.textDateTimeSelected).performClick());
			pick(start, R.id.klack_time, choice[0]);
			// within the minute the test may cross
			assertEquals(choice[0].toString(), (Integer) choice[1], intentOf(start).getIntExtra("timeUsed", -1), 60);
			// The time hint stored is the ordinal of the Time chosen.
			assertEquals(((Time) choice[0]).ordinal(), intentOf(start).getIntExtra("timeHint", -1));
			// The drawer closes after each pick, so the next pass opens it again with a click.
			assertFalse(((de.evlator.gong.ui.DrawerView) start.findViewById(R.id.klack_time)).isDrawerOpen());
		}
		pick(start, R.id.klack_time, Time.Now);
		// Now removes the fixed time extra, while timeUsed still holds the current time.
		assertFalse(intentOf(start).hasExtra("time"));
		assertEquals(localTime(0, 0, -1, -1), intentOf(start).getIntExtra("timeUsed", -1), 60);
		LauncherStart.awaitBroadcasts(start);
	}

	/** Sets the embedded date and time picker to the day from today at 18:30 and confirms. */
	private static void pickOtherDateTime(final Activity pScreen, final int pDays) {
		assertTrue(pScreen.findViewById(R.id.textDateTimeSelected).performClick());
		pick(pScreen, R.id.klack_time, Time.OtherDateTime);
		final View frame = pScreen.findViewById(R.id.subframe_datetime_picker);
		assertEquals(View.VISIBLE, frame.getVisibility());
		final DateTimePickerView picker = ViewUtil.findViewByClass(frame, DateTimePickerView.class);
		final Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, pDays);
		// The date is set through the embedded DatePicker, using the Calendar's zero-based month
		// as updateDate expects.
		ViewUtil.findViewByClass(picker, DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		ViewUtil.findViewByClass(picker, TimePicker.class).setCurrentHour(18);
		ViewUtil.findViewByClass(picker, TimePicker.class).setCurrentMinute(30);
		// The picker's last child is its button row, and the second button confirms.
		final android.view.ViewGroup buttons = (android.view.ViewGroup) picker.getChildAt(picker.getChildCount() - 1);
		assertTrue(buttons.getChildAt(1).performClick());
		idle();
	}

	private static void assertProgrammeAt(final Activity pScreen, final int pDays, final int pHour, final int pMinute) {
		// Compared exactly, with no delta, since the picker fixes 18:30 and the seconds are zero.
		assertEquals(localTime(pDays, 0, pHour, pMinute), intentOf(pScreen).getIntExtra("timeUsed", -1));
	}

	@Test
	public void anOtherDateAndTimeFromThePickerSetsTheProgrammesTime() throws Exception {
		final Activity start = LauncherStart.start();
		pickOtherDateTime(start, 1);
		// One day ahead is free, so no hint appears.
		assertNull(payHint());
		assertProgrammeAt(start, 1, 18, 30);
		LauncherStart.awaitBroadcasts(start);
	}

	/** Two days back or on are free; a third day asks for the subscription and keeps the time, unless it is bought. */
	@Test
	public void daysBeyondTwoFromTodayNeedTheSubscription() throws Exception {
		final Activity start = LauncherStart.start();
		pickOtherDateTime(start, -2);
		assertNull(payHint());
		assertProgrammeAt(start, -2, 18, 30);
		// Three days ahead is refused while unpaid.
		pickOtherDateTime(start, 3);
		assertEquals("Sie m\u00f6chten wissen, was an diesem Tag im TV l\u00e4uft?", payHint());
		// The time stays at the earlier pick two days back.
		assertProgrammeAt(start, -2, 18, 30);
		// Dismissing the dialog makes payHint read null afterwards unless a new hint opens.
		ShadowDialog.getLatestDialog().dismiss();

		// Buying in the middle of the test, without restarting the screen, is enough for the same
		// pick to pass.
		buyTheSubscription();
		pickOtherDateTime(start, 3);
		assertNull(payHint());
		assertProgrammeAt(start, 3, 18, 30);
	}

	@Test
	public void meineSenderAsksForTheSubscriptionWhileUnpaid() throws Exception {
		final Activity start = LauncherStart.start();
		assertTrue(start.findViewById(R.id.navigation_button_channelgroup_mode).performClick());
		assertEquals("Sie m\u00f6chten eigene Senderlisten zusammen stellen?", payHint());
		// The refused switch leaves the session on the normal channel groups.
		assertFalse(((AbstractPhoneKlackActivity) start).getSession().isCurrentUserChannelGroups());
	}

	@Test
	public void meineSenderWithoutOwnGroupsOffersToMakeThem() throws Exception {
		final Activity start = startPaid();
		assertTrue(start.findViewById(R.id.navigation_button_channelgroup_mode).performClick());
		assertNull(payHint());
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(((AbstractPhoneKlackActivity) start).getSession().isCurrentUserChannelGroups());
		// The dialog's first button closes it and starts the settings screen.
		assertTrue(dialog.findViewById(R.id.popupdialog_button_0).performClick());
		assertFalse(dialog.isShowing());
		assertEquals(SettingsActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	/* ---------------- info ---------------- */

	@Test
	public void imprintFromTheDrawerShowsTheImprintPage() throws Exception {
		final Activity start = LauncherStart.start();
		tapNavigation(start, KlackViewEnum.impressum);
		final Activity info = follow(start);
		assertEquals(InfoActivity.class, info.getClass());
		assertTrue(pageOf(info.findViewById(R.id.mainframe)), pageOf(info.findViewById(R.id.mainframe)).contains("imprint"));
		// The privacy consent group stays hidden on the imprint page.
		assertEquals(View.GONE, info.findViewById(R.id.group_btn_privacy).getVisibility());
	}

	@Test
	public void privacyFromTheDrawerShowsThePageAndTheConsentButton() throws Exception {
		final Activity start = LauncherStart.start();
		tapNavigation(start, KlackViewEnum.privacy);
		final Activity info = follow(start);
		assertTrue(pageOf(info.findViewById(R.id.mainframe)), pageOf(info.findViewById(R.id.mainframe)).contains("privacy"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.group_btn_privacy).getVisibility());
		assertTrue(info.findViewById(R.id.btn_privacy).performClick());
		// The consent button's effect is only seen through log lines under the CMPWrapper tag.
		assertFalse(ShadowLog.getLogsForTag("CMPWrapper").isEmpty());
	}

	@Test
	public void contactFromTheDrawerWritesAMailWithTheAppsVersion() throws Exception {
		final Activity start = LauncherStart.start();
		tapNavigation(start, KlackViewEnum.contact);
		final Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The mail is started as a mailto URI, which MailTo parses into recipient and subject.
		final android.net.MailTo mailTo = android.net.MailTo.parse(mail.getDataString());
		assertEquals("service@127.0.0.1", mailTo.getTo());
		// The subject must be the app name and version.
		assertEquals(Application.getAppNameAndVersion(start), mailTo.getSubject());
	}

	/* ---------------- web pages to the app ---------------- */

	/** A call of the page in the web view of the screen, as a tapped pit:// link. */
	private static void pageCalls(final Activity pScreen, final String pCall) {
		final WebView web = ViewUtil.findViewByClass(pScreen.findViewById(R.id.mainframe), WebView.class);
		// True means the client handled the call itself instead of loading it into the page.
		assertTrue(GenericWebViewClient.getInstance().shouldOverrideUrlLoading(web, pCall));
	}

	private static Activity highlightPage() throws ClassNotFoundException {
		final Activity start = startPaid();
		tapNavigation(start, KlackViewEnum.highlights);
		final Activity highlights = follow(start);
		final AdapterView<?> pager = ViewUtil.findViewByClass(highlights.findViewById(R.id.mainframe), AdapterView.class);
		// Also waits for a web view, because pageCalls needs one to pass along.
		standin.TestServer.await(() -> pager.getCount() > 0 && ViewUtil.findViewByClass(pager, WebView.class) != null);
		return highlights;
	}

	@Test
	public void aPageOpensTheBroadcastsDetails() throws Exception {
		final Activity page = highlightPage();
		// The first page's item id is the broadcast id that pages pass in their calls.
		final long id = ((AdapterView<?>) ViewUtil.findViewByClass(page.findViewById(R.id.mainframe), AdapterView.class)).getItemIdAtPosition(0);
		pageCalls(page, "pit://details/" + id);
		final Intent details = shadowOf(page).getNextStartedActivity();
		assertEquals(ProgramDetailActivity.class.getName(), details.getComponent().getClassName());
		// The detail receives the id as the "id" extra.
		assertEquals(id, details.getLongExtra("id", -1));
	}

	@Test
	public void aPageOpensTheRerunsPage() throws Exception {
		final Activity page = highlightPage();
		final long id = ((AdapterView<?>) ViewUtil.findViewByClass(page.findViewById(R.id.mainframe), AdapterView.class)).getItemIdAtPosition(0);
		pageCalls(page, "pit://repetition/" + id);
		final Activity reruns = follow(page);
		assertEquals(RepetitionActivity.class, reruns.getClass());
		// With this paid start, the reruns page URL carries the id followed by abo=1.
		assertTrue(pageOf(reruns.findViewById(R.id.mainframe)), pageOf(reruns.findViewById(R.id.mainframe)).contains("web/repetition/" + id + "?abo=1"));
	}

	@Test
	public void aPageSharesItsText() throws Exception {
		final Activity page = highlightPage();
		// Uri.encode keeps the spaces intact in the query, and the shared text arrives decoded.
		pageCalls(page, "pit://share?type=broadcast&text=" + Uri.encode("Seht euch das an"));
		final Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Seht euch das an", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aPageSwitchesTheView() throws Exception {
		final Activity page = highlightPage();
		pageCalls(page, "pit://view/sender");
		assertEquals(ChannelsActivity.class, follow(page).getClass());
	}

	@Test
	public void aLinkOfAPageToAnotherSiteOpensTheInAppBrowser() throws Exception {
		final Activity page = highlightPage();
		pageCalls(page, "http://example.org/info");
		final Activity browser = follow(page);
		assertEquals(InAppBrowserActivity.class, browser.getClass());
		assertEquals("http://example.org/info", pageOf(browser.getWindow().getDecorView()));
		((InAppBrowserActivity) browser).onClose(null);
		// Closing the browser finishes it.
		assertTrue(browser.isFinishing());
	}

	@Test
	public void aPitLinkFromOutsideReachesThePagesCallback() throws Exception {
		final Activity start = LauncherStart.start();
		// setPackage limits resolution to the app itself.
		final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pit://view/sender")).setPackage(start.getPackageName());
		start.startActivity(link);
		final Activity bridge = follow(start);
		assertEquals(PITBridgeActivity.class, bridge.getClass());
		// The bridge finishes at once after forwarding the call to the channels screen.
		assertTrue(bridge.isFinishing());
		assertEquals(ChannelsActivity.class.getName(), shadowOf(bridge).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pokeCreatesTheAppAndFinishes() throws Exception {
		// Sets up the providers first, because this activity is built directly without
		// LauncherStart.
		standin.TestServer.createProviders();
		final Activity poke = Robolectric.buildActivity(PokeActivity.class).setup().get();
		assertTrue(poke.getApplication() instanceof Application);
		assertTrue(poke.isFinishing());
	}

	/* ---------------- links ---------------- */

	/** Opens the app's link as a browser hands it to the app. */
	private static Activity openLink(final String pLink) throws ClassNotFoundException {
		LauncherStart.start();
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pLink)).addCategory(Intent.CATEGORY_BROWSABLE);
		// The BROWSABLE category together with MATCH_DEFAULT_ONLY resolves the link the way a
		// browser would, so the manifest's filters pick the class.
		final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Builds the resolved class itself, which must turn out to be the link catcher.
		final Activity catcher = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
		assertEquals(LinkCatcherActivity.class, catcher.getClass());
		return follow(catcher);
	}

	@Test
	public void aSearchLinkListsTheMatches() throws Exception {
		final Activity results = openLink("dalvodex.tvdirekt://suche/Tiefsee");
		assertEquals(SearchResultNGActivity.class, results.getClass());
		assertTrue(titlesFound(results, "Tiefsee") > 0);
		// A one-character query opens the search form instead of the results.
		assertEquals(SearchActivity.class, openLink("dalvodex.tvdirekt://suche/T").getClass());
	}

	@Test
	public void werbefreiAndSubscriptionLinksOpenTheSubscriptionPage() throws Exception {
		for (String link : new String[] { "dalvodex.tvdirekt://werbefrei", "dalvodex.tvdirekt://subscription?coupon=1" }) {
			final Activity programme = openLink(link);
			assertEquals(ProgramNGActivity.class, programme.getClass());
			final Intent next = shadowOf(programme).getNextStartedActivity();
			assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
			// The extras are compared through toString, because Bundle has no equals on its
			// contents.
			assertEquals(SettingsActivity.createSubscriptionIntent(programme).getExtras().toString(), next.getExtras().toString());
		}
	}
}
