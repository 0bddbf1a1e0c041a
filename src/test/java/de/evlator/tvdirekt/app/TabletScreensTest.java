package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.ui.util.ViewUtil;

import dalvodex.tvdirekt.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tablet screens, each reached from the app's start through the top navigation, on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
public class TabletScreensTest {

	@BeforeClass
	public static void serveTheFeed() throws IOException {
		LauncherStart.startServer();
	}

	@After
	public void unpaid() {
		BillingClient.setPurchasesForTest(Collections.<Purchase>emptyList());
	}

	/** The tablet programme, as the app starts, with its data loaded. */
	private static ProgramActivityTablet program() throws Exception {
		final ProgramActivityTablet screen = (ProgramActivityTablet) LauncherStart.start();
		LauncherStart.awaitBroadcasts(screen);
		awaitLoaded(screen);
		return screen;
	}

	/** Taps the navigation item of the view and builds the screen it starts (null when none starts). */
	private static Activity open(final Activity pFrom, final KlackViewEnum pView) throws Exception {
		ViewUtil.findViewByTag(pFrom.findViewById(R.id.navigation), R.id.klackViewTag, pView).performClick();
		return shadowOf(pFrom).peekNextStartedActivity() == null ? null : LauncherStart.follow(pFrom);
	}

	private static boolean loaded(final BroadcastDataNG pData) {
		return pData != null && !pData.isLoading() && pData.done == pData.rowCount;
	}

	private static void awaitLoaded(final AbstractBroadcastActivityTablet pScreen) {
		shadowOf(Looper.getMainLooper()).idle();
		TestServer.await(() -> loaded(pScreen.aDataCurrentBroadcasts) && (pScreen.aRasterHighlightView == null || loaded(pScreen.aDataCurrentHighlights)));
	}

	/** A finger's tap at the point of the view. */
	private static void tap(final View pView, final float pX, final float pY) {
		final long now = SystemClock.uptimeMillis();
		pView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pX, pY, 0));
		pView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pX, pY, 0));
	}

	/** The broadcast the details in the more frame show, or null when they are hidden. */
	private static Long shownDetails(final AbstractTabletKlackActivity pScreen) {
		final View details = pScreen.findViewById(R.id.broadcast_details);
		if (details == null || !details.isShown()) return null;
		return ViewUtil.findViewByClass(details, ListView.class).getAdapter().getItemId(0);
	}

	private static BroadcastNG[] broadcasts(final BroadcastDataNG pData) {
		return Arrays.stream(pData.rows).flatMap(row -> Arrays.stream(row.broadcasts)).toArray(BroadcastNG[]::new);
	}

	@Test
	public void programmeShowsNowAndNextOfTheGroupAndTheRailDrawsTheDaysHighlights() throws Exception {
		final ProgramActivityTablet screen = program();

		final BroadcastDataNG grid = screen.aDataCurrentBroadcasts;
		assertTrue(Arrays.equals(screen.getCurrentChannelGroup().getChannels(), grid.rowChannelIds));
		final int now = (int) (System.currentTimeMillis() / 1000L);
		for (BroadcastChannelNG row : grid.rows) {
			assertTrue(row.broadcasts.length <= 2);
			if (row.broadcasts.length > 1) assertEquals(row.broadcasts[0].timeEnd, row.broadcasts[1].time);
		}
		final BroadcastNG[] highlights = screen.aDataCurrentHighlights.rows[0].broadcasts;
		assertTrue(highlights.length > 1);

		// the rail's first tile is drawn where a tap finds it
		tap(screen.aRasterHighlightView, 20, 20);
		assertEquals(Long.valueOf(highlights[0].id), shownDetails(screen));
	}

	@Test
	public void tappingABroadcastShowsItsDetailsAndTappingItAgainClosesThem() throws Exception {
		final ProgramActivityTablet screen = program();
		final View grid = screen.aRasterBroadcastView;
		final BroadcastNG first = screen.aDataCurrentBroadcasts.rows[0].broadcasts[0];

		tap(grid, 200, 20);
		assertEquals(Long.valueOf(first.id), shownDetails(screen));
		tap(grid, 200, 20);
		assertNull(shownDetails(screen));
	}

	@Test
	public void aGenreFiltersTheProgrammeAndTheCornerDropsTheFilter() throws Exception {
		final ProgramActivityTablet screen = program();
		ViewUtil.findViewByTag(screen.findViewById(R.id.navigation), R.id.klackViewTag, KlackViewEnum.genres).performClick();
		final ListView genres = ViewUtil.findViewByClass(screen.findViewById(R.id.menu_genres), ListView.class);
		int position = 0;
		while (!(genres.getItemAtPosition(position) instanceof Genre) || ((Genre) genres.getItemAtPosition(position)).getId() != 2) position++;
		genres.performItemClick(null, position, genres.getItemIdAtPosition(position));
		awaitLoaded(screen);

		final BroadcastNG[] series = broadcasts(screen.aDataCurrentBroadcasts);
		assertTrue(series.length > 0);
		for (BroadcastNG broadcast : series) assertEquals(broadcast.title, 1 << 1, broadcast.genres & (1 << 1));
		assertTrue(screen.findViewById(R.id.klack_corner_layout).isShown());
		assertEquals("Auswahl: Serien", ((TextView) screen.findViewById(R.id.klack_corner_text)).getText().toString());

		screen.findViewById(R.id.on_corner_click_view).performClick();
		awaitLoaded(screen);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.klack_corner_layout).getVisibility());
		assertEquals(screen.getCurrentChannelGroup().getChannels().length, screen.aDataCurrentBroadcasts.rows.length);
	}

	@Test
	public void theDetailsLinkOfAnAlarmOpensTheProgrammeWithTheBroadcastsDetails() throws Exception {
		final long id = program().aDataCurrentBroadcasts.rows[0].broadcasts[0].id;

		final Activity link = Robolectric.buildActivity(LinkCatcherActivity.class,
			new Intent(Intent.ACTION_VIEW, Uri.parse("dalvodex.tvdirekt://details/" + id))).setup().get();
		final Intent forward = shadowOf(link).getNextStartedActivity();
		final ProgramActivityTablet screen = Robolectric.buildActivity(ProgramActivityTablet.class, forward).setup().get();
		TestServer.await(() -> shownDetails(screen) != null);
		assertEquals(Long.valueOf(id), shownDetails(screen));
	}

	@Test
	public void overviewShowsTheGroupsDayPerChannelBesideTheHighlights() throws Exception {
		final OverviewActivityTablet screen = (OverviewActivityTablet) open(program(), KlackViewEnum.overview);
		awaitLoaded(screen);

		final BroadcastDataNG day = screen.aDataCurrentBroadcasts;
		assertTrue(Arrays.equals(screen.getCurrentChannelGroup().getChannels(), day.rowChannelIds));
		for (BroadcastChannelNG row : day.rows) {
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
		start.onChannelGroupSelected(group);

		final MagazineActivityTablet screen = (MagazineActivityTablet) open(start, KlackViewEnum.magazine);
		awaitLoaded(screen);
		assertEquals(R.layout.mainframe_magazine, screen.getMainFrameLayoutId());
		assertTrue(Arrays.equals(group.getChannels(), screen.aDataCurrentBroadcasts.rowChannelIds));
		assertTrue(broadcasts(screen.aDataCurrentBroadcasts).length > group.getChannels().length);
	}

	@Test
	public void highlightsShowThePayHintWhileUnpaid() throws Exception {
		assertNull(open(program(), KlackViewEnum.highlights));
		final Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		assertNotNull(hint.findViewById(de.tabjet.base.R.id.popupdialog_button_yes));
	}

	@Test
	public void highlightsShowTheDaysHighlightsToASubscriber() throws Exception {
		BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("premium_yearly", "order-1", "token-1")));
		final HighlightsActivityTablet screen = (HighlightsActivityTablet) open(program(), KlackViewEnum.highlights);
		awaitLoaded(screen);
		final BroadcastNG[] highlights = screen.aDataCurrentBroadcasts.rows[0].broadcasts;
		assertTrue(highlights.length > 1);
		tap(screen.aRasterBroadcastView, 20, 20);
		assertEquals(Long.valueOf(highlights[0].id), shownDetails(screen));
	}

	/** Fills the search form and submits it; returns the loaded hits. */
	private static BroadcastNG[] search(final SearchActivityTablet pScreen, final String pTitle, final String pDescription, final String pActor) {
		((TextView) pScreen.findViewById(R.id.searchTitle)).setText(pTitle);
		((TextView) pScreen.findViewById(R.id.searchDescription)).setText(pDescription);
		((TextView) pScreen.findViewById(R.id.searchActor)).setText(pActor);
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
		assertTrue(screen.aRasterBroadcastView.getData() == screen.aDataCurrentBroadcasts);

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
		int position = 0;
		while (!(groups.getItemAtPosition(position) instanceof ChannelGroup) || ((ChannelGroup) groups.getItemAtPosition(position)).getId() != 2) position++;
		groups.setSelection(position);
		final int[] privateChannels = ((ChannelGroup) groups.getItemAtPosition(position)).getChannels();
		final BroadcastNG[] hits = search(screen, "", "", "clara meer");
		assertTrue(hits.length > 0);
		for (BroadcastNG hit : hits) {
			assertTrue(hit.title, hit.title.equals("Wunder der Tiefsee") || hit.title.equals("Planet der Vögel"));
			assertTrue(Arrays.stream(privateChannels).anyMatch(c -> c == hit.channelId));
		}

		screen.findViewById(R.id.buttonSearchReset).performClick();
		assertEquals("", ((TextView) screen.findViewById(R.id.searchActor)).getText().toString());
		assertNull(screen.getIntent().getStringExtra(SearchActivityTablet.EXTRA_SEARCH_ACTOR));
	}

	@Test
	public void anEmptySearchFormIsRefused() throws Exception {
		final SearchActivityTablet screen = (SearchActivityTablet) open(program(), KlackViewEnum.search);
		final BroadcastDataNG before = screen.aDataCurrentBroadcasts;
		((TextView) screen.findViewById(R.id.searchTitle)).setText(" ");
		screen.findViewById(R.id.searchSubmit).performClick();
		assertEquals("Mindestens ein Suchfeld muss ausgef\u00fcllt sein.", ((TextView) screen.findViewById(R.id.shortmessage)).getText().toString());
		assertTrue(before == screen.aDataCurrentBroadcasts);
	}

	@Test
	public void theSearchLinkSearchesAllFields() throws Exception {
		program();
		final Activity link = Robolectric.buildActivity(LinkCatcherActivity.class,
			new Intent(Intent.ACTION_VIEW, Uri.parse("dalvodex.tvdirekt://suche/Tiefsee"))).setup().get();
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
		assertNotNull(AbstractAppConfig.getImprintUrl());
		assertEquals(AbstractAppConfig.getImprintUrl(), shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(View.GONE, screen.findViewById(R.id.group_btn_privacy).getVisibility());
	}

	@Test
	public void privacyLoadsThePrivacyPageAndOffersTheConsentSettings() throws Exception {
		final Activity screen = open(program(), KlackViewEnum.privacy);
		assertNotNull(AbstractAppConfig.getPrivacyUrl());
		assertEquals(AbstractAppConfig.getPrivacyUrl(), shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(screen.findViewById(R.id.btn_privacy).isShown());
	}
}
