/*
 * Exercises the phone app from its launcher start through the drawer, links handed to the link
 * catcher, and the programme grid, overview, channels and broadcast detail screens, against a
 * local EPG feed on TestServer.PORT. Before each test it probes the port, starts a feed server
 * from the programme file only if nothing answers, and waits for the session's base data. The
 * helpers share one pattern: an action (a click, a tap or a link) makes a screen start the next
 * one, LauncherStart.follow returns that screen, and TestServer.await polls until its data or
 * detail page is loaded. broadcastId rebuilds the feed's ids from a day offset, a channel and a
 * slot, so tests can name a broadcast without looking it up.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.evlator.base.ui.widget.ViewPager;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.tvdirekt.model.AbstractDetailsNGAdapter;
import de.evlator.ui.util.ViewUtil;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.EpgServer;
import standin.TestServer;

import dalvodex.tvdirekt.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's overview grid, channels and broadcast detail, each reached from the app's start as a user goes. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBrowsingTest {

	@BeforeClass
	public static void serveTheFeed() throws IOException {
		LauncherStart.startServer();
	}

	/**
	 * Serves the feed again when the other test run that served it on the port has ended, and waits for the session's base
	 * data: a screen that starts before it shows no channel group.
	 */
	@Before
	public void serveAndAwaitTheBaseData() throws IOException {
		// Connecting succeeds only if something is listening on the port. Try-with-resources
		// closes the probe at once.
		try (Socket probe = new Socket("127.0.0.1", TestServer.PORT)) {
			// served
		}
		catch (IOException e) {
			// A refused connection means no server is running, so a new one is started on the same
			// port.
			new EpgServer(Paths.get("stubs/server/data/programme.txt")).start(TestServer.PORT);
		}
		TestServer.startWithSession();
	}

	/** Clicks the drawer's entry of the view. */
	static void navigate(final Activity pFrom, final KlackViewEnum pView) {
		// Finds the view under the navigation view whose klackViewTag tag equals the enum value.
		// If there is no such entry, the assertion below fails with the view's name.
		final View entry = ViewUtil.findViewByTag(pFrom.findViewById(R.id.navigation), R.id.klackViewTag, pView);
		assertNotNull("no drawer entry " + pView, entry);
		assertTrue(entry.performClick());
	}

	/** Runs the main looper until the screen's first row of broadcasts is loaded, and returns the screen's data. */
	static BroadcastDataNG loaded(final AbstractBroadcastActivity pScreen) {
		// All four checks are needed: the data object exists, the rows array is not empty, its
		// first row is filled, and no load is in progress. A row can still be null before its
		// content arrives.
		TestServer.await(() -> pScreen.aDataCurrentBroadcasts != null && pScreen.aDataCurrentBroadcasts.rows.length > 0
			&& pScreen.aDataCurrentBroadcasts.rows[0] != null && !pScreen.aDataCurrentBroadcasts.isLoading());
		return pScreen.aDataCurrentBroadcasts;
	}

	/** Taps the view at the point. */
	static void tap(final View pView, final float pX, final float pY) {
		final long now = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at one point. Idling the main looper afterwards runs the click
		// handlers and any screen start they trigger.
		pView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pX, pY, 0));
		pView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pX, pY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the detail's selected page shows its broadcast, and returns that page. */
	static AbstractDetailsNGAdapter.AbstractDetailHolder shown(final ProgramDetailActivity pDetail) {
		// The detail's pages are the first AdapterView under the main frame, and its selected view
		// is the page on screen.
		final AdapterView<?> pages = ViewUtil.findViewByClass(pDetail.findViewById(R.id.mainframe), AdapterView.class);
		final AbstractDetailsNGAdapter.AbstractDetailHolder[] page = new AbstractDetailsNGAdapter.AbstractDetailHolder[1];
		TestServer.await(() -> {
			// Recomputed on each poll because the adapter and the selection can appear later. The
			// array carries the last holder out of the lambda.
			page[0] = pDetail.aAdapter == null ? null : pDetail.aAdapter.getDetailHolder(pages.getSelectedView());
			return page[0] != null && page[0].getBroadcast() != null;
		});
		return page[0];
	}

	/** Opens the detail of the programme's first broadcast as the user does, by tapping it. */
	static ProgramDetailActivity detailFromTheProgramme() throws ClassNotFoundException {
		final ProgramNGActivity programme = (ProgramNGActivity) LauncherStart.start();
		final BroadcastDataNG data = loaded(programme);
		// (5, 5) lies in the grid's top-left corner. The assertion below checks only that the
		// opened id is one of the loaded broadcasts, not which one.
		tap(programme.findViewById(R.id.rasterBroadcastView), 5, 5);
		final ProgramDetailActivity detail = (ProgramDetailActivity) LauncherStart.follow(programme);
		final long id = detail.getIntent().getLongExtra(ProgramDetailActivity.EXTRA_DETAILS_ID, -1);
		assertTrue(Arrays.stream(data.rows).anyMatch(r -> r != null && Arrays.stream(r.broadcasts).anyMatch(b -> b.id == id)));
		return detail;
	}

	@Test
	public void detailFromTheProgrammeShowsTheBroadcast() throws Exception {
		final ProgramDetailActivity detail = detailFromTheProgramme();
		final BroadcastNG broadcast = shown(detail).getBroadcast();
		assertEquals(detail.getIntent().getLongExtra(ProgramDetailActivity.EXTRA_DETAILS_ID, -1), broadcast.id);
		// the broadcast runs now: its progress against the server time shows
		assertEquals(View.VISIBLE, pageView(detail, R.id.item_indicator).getVisibility());
	}

	/** The id of the stand-in's broadcast: the day from today (Berlin), the channel, the slot of the channel's day. */
	static long broadcastId(final int pDay, final int pChannel, final int pSlot) {
		// Channel and slot each get two decimal digits. For example, with epoch day 20000,
		// broadcastId(1, 1, 5) is ((20000 + 1) * 100 + 1) * 100 + 5 = 200010105. Values of 100 or
		// more would spill into the next field.
		return ((LocalDate.now(ZoneId.of("Europe/Berlin")).toEpochDay() + pDay) * 100 + pChannel) * 100 + pSlot;
	}

	/** Opens the app's link while the app runs, as the system hands it to the link catcher, and returns the screen it forwards to. */
	static Activity link(final String pPath) throws ClassNotFoundException {
		// The app is started first so the link arrives while it is running. The link's scheme is
		// the package name. The catcher must finish itself after forwarding, and follow returns
		// the screen it started.
		final Activity running = LauncherStart.start();
		final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(running.getPackageName() + "://" + pPath));
		final Activity catcher = LauncherStart.open(view);
		assertTrue(catcher.isFinishing());
		return LauncherStart.follow(catcher);
	}

	/** The view of the detail's page shown. */
	static View pageView(final ProgramDetailActivity pDetail, final int pId) {
		// Each call goes through shown again, so the page is loaded before the lookup.
		return shown(pDetail).findViewById(pId);
	}

	/** The pay hint dialog shown last, or null. */
	static CharSequence payHint() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown or the latest one is closed; otherwise the text of
		// the popup's message view.
		return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(de.tabjet.base.R.id.popupdialog_message)).getText();
	}

	@Test
	public void detailLinkShowsTitleTimeDescriptionPersonsFactsMoreInfoAndAfterwards() throws Exception {
		final long id = broadcastId(1, 1, 5);
		final ProgramDetailActivity detail = (ProgramDetailActivity) link("details/" + id);
		final BroadcastNG broadcast = shown(detail).getBroadcast();
		assertEquals(id, broadcast.id);
		assertEquals("Der Kommissar", broadcast.title);
		for (int view : new int[] { R.id.item_title, R.id.item_description, R.id.item_person_actors,
				R.id.broadcast_details_facts_fsk, R.id.item_more_info, R.id.item_after }) {
			// The resource entry name serves as the failure message, so a failure names the
			// missing row.
			assertEquals(detail.getResources().getResourceEntryName(view), View.VISIBLE, pageView(detail, view).getVisibility());
		}
		assertTrue(((TextView) pageView(detail, R.id.item_description)).getText().toString().startsWith("Kommissar Kern ermittelt"));

		// The afterwards row opens the following broadcast, which must be the afterId of the shown
		// one.
		assertTrue(pageView(detail, R.id.item_after).performClick());
		final ProgramDetailActivity after = (ProgramDetailActivity) LauncherStart.follow(detail);
		assertEquals(broadcast.afterId, shown(after).getBroadcast().id);
		// the documentary's follower, the film at 23:00, is rated, and its rating stands in the afterwards row
		final View afterwards = pageView(after, R.id.item_after);
		final Bitmap rating = ((BitmapDrawable) after.getResources().getDrawable(R.drawable.ic_broadcast_detail_rating)).getBitmap();
		// Polled because the row can draw before its data or image is ready. The canvas overrides
		// both drawBitmap variants, records whether any drawn bitmap is pixel-equal to the rating
		// icon, and still draws normally.
		TestServer.await(() -> {
			final boolean[] drawn = new boolean[1];
			afterwards.draw(new Canvas(Bitmap.createBitmap(afterwards.getWidth(), afterwards.getHeight(), Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawBitmap(final Bitmap pBitmap, final float pLeft, final float pTop, final Paint pPaint) {
					drawn[0] |= pBitmap.sameAs(rating);
					super.drawBitmap(pBitmap, pLeft, pTop, pPaint);
				}

				@Override
				public void drawBitmap(final Bitmap pBitmap, final Rect pSource, final Rect pTarget, final Paint pPaint) {
					drawn[0] |= pBitmap.sameAs(rating);
					super.drawBitmap(pBitmap, pSource, pTarget, pPaint);
				}
			});
			return drawn[0];
		});
	}

	@Test
	public void aRerunRowOpensThatRerunAndAnEpisodeRowThatEpisode() throws Exception {
		final ProgramDetailActivity detail = (ProgramDetailActivity) link("details/" + broadcastId(0, 1, 2));
		final BroadcastNG broadcast = shown(detail).getBroadcast();
		final View reruns = pageView(detail, R.id.item_rebroadcasts);
		// More than three reruns, so the list holds rows beyond the ones tapped below.
		assertTrue(broadcast.rebroadcasts.length > 3);
		// the second row, one row height below the first
		tap(reruns, 10, reruns.getPaddingTop() + 1.5f * (reruns.getHeight() - reruns.getPaddingTop() - reruns.getPaddingBottom()) / 3);
		final ProgramDetailActivity rerun = (ProgramDetailActivity) LauncherStart.follow(detail);
		assertEquals(broadcast.rebroadcasts[1].id, shown(rerun).getBroadcast().id);

		final ProgramDetailActivity series = (ProgramDetailActivity) link("details/" + broadcastId(0, 1, 5));
		final BroadcastNG episode = shown(series).getBroadcast();
		tap(pageView(series, R.id.item_more_episodes), 10, 5);
		final ProgramDetailActivity other = (ProgramDetailActivity) LauncherStart.follow(series);
		assertEquals(episode.moreEpisodes[0].id, shown(other).getBroadcast().id);
		// A different episode title shows the row opened another episode, not the same one again.
		assertFalse(episode.episodeTitle.equals(shown(other).getBroadcast().episodeTitle));
	}

	@Test
	public void aRerunBeyondTwoDaysShowsThePayHintInsteadOfItsDetail() throws Exception {
		final ProgramDetailActivity detail = (ProgramDetailActivity) link("details/" + broadcastId(0, 1, 2));
		final View reruns = pageView(detail, R.id.item_rebroadcasts);
		// the ellipse at the end of the last line unfolds all rows; the last row is three days ahead
		tap(reruns, reruns.getWidth() - 2, reruns.getHeight() - 2);
		// Two px above the bottom padding hits the last row after unfolding.
		tap(reruns, 10, reruns.getHeight() - reruns.getPaddingBottom() - 2);
		// No detail screen starts; the pay hint dialog shows instead.
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertEquals("Sie möchten wissen, was an diesem Tag im TV läuft?", String.valueOf(payHint()));
	}

	@Test
	public void theDetailsImagePagerShowsTheBroadcastImagesOfTheStandIn() throws Exception {
		final ProgramDetailActivity detail = (ProgramDetailActivity) link("details/" + broadcastId(0, 1, 5));
		final View frame = pageView(detail, R.id.pager_frame);
		final ViewPager<?> pager = ViewUtil.findViewByClass(frame, ViewPager.class);
		// one image may show before the broadcast's gallery of three arrives
		TestServer.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, frame.getVisibility());
		// The first image is the broadcast's image path in the feed.
		assertTrue(String.valueOf(pager.getAdapter().getItem(0)).endsWith("/img/broadcast/2_1.png"));
	}

	@Test
	public void theGalleryArrowsPageTheShownBroadcastsImagesAlsoAfterPagingToTheNextBroadcast() throws Exception {
		final ProgramDetailActivity series = (ProgramDetailActivity) link("details/" + broadcastId(0, 1, 5));
		tap(pageView(series, R.id.item_more_episodes), 10, 5);
		final ProgramDetailActivity detail = (ProgramDetailActivity) LauncherStart.follow(series);
		// Runs twice: on the opened episode, then after the outer detail pager moves to the next
		// broadcast, where the arrows must act on the newly shown gallery. pageView is read afresh
		// each round so it targets the current page.
		for (int page = 0; page < 2; page++) {
			final ViewPager<?> gallery = (ViewPager<?>) pageView(detail, R.id.detail_image_pager);
			TestServer.await(() -> gallery.getCount() == 3);
			assertTrue(pageView(detail, R.id.item_pager_next_image).performClick());
			assertEquals(1, gallery.getSelectedItemPosition());
			// A second of looper time lets the paging finish before the opposite arrow is clicked.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			assertTrue(pageView(detail, R.id.item_pager_prev_image).performClick());
			assertEquals(0, gallery.getSelectedItemPosition());
			((ViewPager<?>) ViewUtil.findViewByClass(detail.findViewById(R.id.mainframe), ViewPager.class)).doPagingNext();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		}
	}

	@Test
	public void shareWikipediaImdbAndStreamingHandTheBroadcastToTheChooserAndTheBrowser() throws Exception {
		final long id = broadcastId(0, 1, 5);
		final ProgramDetailActivity detail = (ProgramDetailActivity) link("details/" + id);
		shown(detail);
		assertTrue(pageView(detail, R.id.item_share).performClick());
		// Robolectric's getNextStartedActivity takes the intent off its queue, so each click's
		// intent is read right after that click.
		final Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text must contain both the title and the broadcast id; the text itself is the
		// failure message.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Der Kommissar")
			&& send.getStringExtra(Intent.EXTRA_TEXT).contains(String.valueOf(id)));

		assertTrue(pageView(detail, R.id.btn_wiki).performClick());
		final Intent wiki = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, wiki.getAction());
		assertTrue(wiki.getDataString(), wiki.getDataString().startsWith("http://de.wikipedia.org/wiki?search=Der"));
		assertTrue(pageView(detail, R.id.btn_imdb).performClick());
		final Intent imdb = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, imdb.getAction());
		assertTrue(imdb.getDataString(), imdb.getDataString().contains("/web/imdb/"));
		assertTrue(pageView(detail, R.id.btn_wse).performClick());
		final Intent stream = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The stream link must carry its tracking parameters in the fragment.
		assertTrue(stream.getDataString(), stream.getDataString().contains("/web/stream/") && stream.getDataString().endsWith("#utm_source=tvdirekt&utm_medium=app&utm_campaign=detailspage"));
	}

	@Test
	public void rememberShowsThePayHintWhileUnpaid() throws Exception {
		final ProgramDetailActivity detail = (ProgramDetailActivity) link("details/" + broadcastId(1, 1, 5));
		shown(detail);
		final View remember = detail.findViewById(R.id.navigation_button_tvplaner);
		// The remember button is shown, but while unpaid a click only opens the pay hint and
		// starts no screen.
		assertEquals(View.VISIBLE, remember.getVisibility());
		assertTrue(remember.performClick());
		assertEquals("Sie möchten die Erinnerungsfunktion nutzen?", String.valueOf(payHint()));
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void programmeLinkOpensTheGroupsGenreAtPrimeTime() throws Exception {
		final ProgramNGActivity programme = (ProgramNGActivity) link("programm/2/3/20:15");
		final BroadcastDataNG data = loaded(programme);
		// The path segments map to the channelgroup extra 2 and the data's genre 3; the time
		// segment is not asserted here.
		assertEquals(2, programme.getIntent().getIntExtra("channelgroup", -1));
		assertEquals(3, data.genre);
		// The loaded rows cover exactly the group's channels, in the same order.
		assertArrayEquals(programme.getSession().getCurrentChannelGroup(2).getChannels(), data.inChannelIds);
		for (BroadcastChannelNG row : data.rows) {
			for (BroadcastNG b : row.broadcasts) assertEquals("Sport", b.genre);
		}
	}

	@Test
	public void channelsFromTheDrawerPageTheGroupsAndAChannelOpensItsProgramme() throws Exception {
		final Activity start = LauncherStart.start();
		navigate(start, KlackViewEnum.sender);
		final ChannelsActivity channels = (ChannelsActivity) LauncherStart.follow(start);
		final ViewPager<?> pager = (ViewPager<?>) channels.findViewById(R.id.klack_channels);
		// One pager page per channel group of the session.
		assertEquals(channels.getSession().getCurrentAllChannelGroups().length, pager.getAdapter().getCount());
		// No view is passed. Idling afterwards applies the paging, so the second page is selected.
		channels.onNavigateRight(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getSelectedItemPosition());
		// paging selects the page's group: it is the current one and the header names it
		final ChannelGroup group = (ChannelGroup) pager.getSelectedItem();
		assertEquals(group, channels.getCurrentChannelGroup());
		assertEquals("Sender: " + group.getNameClean(), ((TextView) channels.findViewById(R.id.navigation_top_title_primary)).getText().toString());
		final AdapterView<?> list = ViewUtil.findViewByClass(pager.getSelectedView(), AdapterView.class);
		final Channel channel = (Channel) list.getItemAtPosition(0);
		// Clicking the first channel starts its programme, with the channel's id both as the
		// intent extra and as the first row's channel.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		final ProgramNGActivity programme = (ProgramNGActivity) LauncherStart.follow(channels);
		assertEquals(channel.getId(), programme.getIntent().getIntExtra("channel", -1));
		assertEquals(channel.getId(), loaded(programme).rows[0].channelId);
	}

	@Test
	public void overviewFullscreenIsKeptAndTheListButtonReturnsToTheProgramme() throws Exception {
		final Activity start = LauncherStart.start();
		navigate(start, KlackViewEnum.overview);
		final OverviewActivity overview = (OverviewActivity) LauncherStart.follow(start);
		// the "Maximieren" entry (FullScreenCurrentAllChannelGroupAdapter) hands no group; no layout binds that adapter
		overview.onChannelGroupSelected(null);
		// Selecting no group switches to fullscreen: the top bar hides and the fullscreen flag is
		// stored. The button below undoes both and removes the key rather than storing false.
		assertEquals(View.GONE, overview.findViewById(R.id.navigation_top_default).getVisibility());
		assertTrue(overview.getSharedPreferences("magazine", 0).getBoolean("fullscreen", false));
		final View normal = overview.findViewById(R.id.rasterFullScreen);
		assertEquals(View.VISIBLE, normal.getVisibility());
		assertTrue(normal.performClick());
		assertEquals(View.VISIBLE, overview.findViewById(R.id.navigation_top_default).getVisibility());
		assertFalse(overview.getSharedPreferences("magazine", 0).contains("fullscreen"));

		// The program button in the extra menu leads back to the programme screen.
		overview.findViewById(R.id.menu_extra).findViewById(R.id.button_program).performClick();
		assertEquals(ProgramNGActivity.class, LauncherStart.follow(overview).getClass());
	}

	@Test
	public void overviewFromTheProgrammeShowsTheGroupsGridAndATapOpensTheDetail() throws Exception {
		final Activity programme = LauncherStart.start();
		navigate(programme, KlackViewEnum.overview);
		final OverviewActivity overview = (OverviewActivity) LauncherStart.follow(programme);
		final BroadcastDataNG data = loaded(overview);
		// One row per channel of the current group.
		assertEquals(overview.getCurrentChannelGroup().getChannels().length, data.rowCount);
		// at the day's start, the first row's first broadcast: the grid indexes a row from the day's first broadcast
		final View grid = overview.findViewById(R.id.rasterBroadcastView);
		// Scrolling to the origin makes the tap at (5, 5) hit row 0, broadcast 0.
		grid.scrollTo(0, 0);
		tap(grid, 5, 5);
		final ProgramDetailActivity detail = (ProgramDetailActivity) LauncherStart.follow(overview);
		assertEquals(data.rows[0].broadcasts[0].id, shown(detail).getBroadcast().id);
	}
}
