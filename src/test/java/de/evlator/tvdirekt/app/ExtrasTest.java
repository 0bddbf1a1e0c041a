/*
 * Checks the app's extras, each reached from a launcher start: ads in the detail, list, grid,
 * sticky footer and image gallery, the full-screen ad layer and the rating invitation named by the
 * remote config, the home-screen widget's list items, and sharing a detail. Ads are set up by
 * handing the session a JSON ad config. Its custom recipe rows load their data from this class's
 * own server, and AdsFactory.setMinimumAppStarts(1) lets one start count as enough starts for ads.
 * Each test starts again from the launcher, and shared state such as purchases, the session's ad
 * config and the app-start count is set at the top of each test. Banner slots with no fill must
 * take no height, and subscribers must get no ad rows.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import de.evlator.ads.AdsContainer;
import de.evlator.ads.AdsFactory;
import de.evlator.appwidget.ListWidgetUpdateService;
import de.evlator.base.ui.widget.ViewPager;
import de.evlator.gong.app.FullscreenInteractionActivity;
import de.evlator.gong.app.RatingInvitationActivity;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.util.ViewUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.EpgServer;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads, the remote config's ad layer, the home-screen widget and share, each reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
// the widget's items are texts drawn into bitmaps
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtrasTest {

	/** this class's own stand-in server for the custom ad's data (the shared port may serve another worktree's) */
	private static EpgServer sAdServer;

	/**
	 * The shared feed server and a separate server for the recipe data both start once, before any
	 * test.
	 */
	@BeforeClass
	public static void serveTheFeed() throws IOException {
		LauncherStart.startServer();
		sAdServer = new EpgServer(Paths.get("stubs/server/data/programme.txt"));
		// The port is given as 0, and the tests read the real one back from port() when they build
		// the data URLs.
		sAdServer.start(0);
	}

	@AfterClass
	public static void stopAdServer() {
		// Only the ad data server is stopped here; the shared feed server is left running.
		sAdServer.stop();
	}

	@Before
	public void createProviders() {
		// Providers are created fresh before each test.
		TestServer.createProviders();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}


	/** The programme's first broadcast opened as the list does, its detail page laid out. */
	private static Activity detailFromTheStart() throws Exception {
		final Activity screen = LauncherStart.start();
		// -1 marks that no broadcast has been found yet, and if none is found it is passed on as
		// the id.
		long id = -1;
		for (BroadcastDataNG data : LauncherStart.awaitBroadcasts(screen)) {
			// The id == -1 test keeps the first row that has broadcasts, even when later data sets
			// have some too.
			if (id == -1 && data.rows[0] != null && data.rows[0].broadcasts.length > 0) id = data.rows[0].broadcasts[0].id;
		}
		ProgramDetailActivity.startActivity(screen, id, null);
		final Activity detail = LauncherStart.follow(screen);
		// The detail counts as laid out once its first ad slot exists and carries a tag; before
		// that the slots cannot be checked.
		TestServer.await(() -> detail.findViewById(dalvodex.tvdirekt.R.id.ad1) != null
			&& ((ViewGroup) detail.findViewById(dalvodex.tvdirekt.R.id.ad1)).getTag() != null);
		return detail;
	}

	@Test
	public void detailAdsStayOffBelowTheAppStartCountAndAboveItTheRecipeRowShowsAndANoFillCollapses() throws Exception {
		// the app's start read the remote config's defaults: they name no ads
		shadowOf(Looper.getMainLooper()).idle();
		// The remote config's defaults name no ads, so ads start out disabled.
		assertTrue(!AdsFactory.isEnabled());
		// an ad config as the remote config hands it to the session: recipes below the detail, a GAM banner under them
		AbstractSession.setAppDataAdConfig(new JSONObject("{\"custom_data_url\":\"http://127.0.0.1:" + sAdServer.port() + "/ads/recipes\","
			+ "\"views\":[{\"type\":8,\"positions\":[{\"position\":1,\"custom_ad_id\":\"recipes\"},"
			+ "{\"position\":2,\"gam_size\":\"banner\",\"gam_id\":\"/1/detail\"}]}]}"));

		// the first app start is below the app's count of 10: the slots stay empty
		Activity detail = detailFromTheStart();
		// Below the required number of app starts nothing is added to ad1, and ad2 is hidden.
		assertEquals(0, ((ViewGroup) detail.findViewById(dalvodex.tvdirekt.R.id.ad1)).getChildCount());
		assertEquals(View.GONE, detail.findViewById(dalvodex.tvdirekt.R.id.ad2).getVisibility());

		// the count reached (as on the 10th start): the providers are asked
		AdsFactory.setMinimumAppStarts(1);
		detail = detailFromTheStart();
		final RecyclerView row = recipeRow(detail, dalvodex.tvdirekt.R.id.ad1);
		// The row is measured 1000 px wide and unbounded in height, then laid out, so the
		// RecyclerView creates its item views and the first one can be read.
		row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		row.layout(0, 0, 1000, row.getMeasuredHeight());
		assertEquals("Kürbissuppe mit Ingwer", ((TextView) row.getChildAt(0).findViewById(dalvodex.tvdirekt.R.id.custom_ad_title)).getText().toString());

		// the GAM stand-in has no fill: its slot takes no room
		final ViewGroup banner = detail.findViewById(dalvodex.tvdirekt.R.id.ad2);
		// The banner slot still gets its container, even though the ad returns no fill.
		assertTrue(banner.getChildAt(0) instanceof AdsContainer);
		banner.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		// A container without fill measures to zero height, so the empty banner takes no room.
		assertEquals(0, banner.getChildAt(0).getMeasuredHeight());
	}

	/** The recipe row of a detail's ad slot, once its data is there. */
	private static RecyclerView recipeRow(final Activity pDetail, final int pSlot) {
		final ViewGroup slot = pDetail.findViewById(pSlot);
		// The slot's first child is the AdsContainer, and the recipe row lies inside its ad view.
		final RecyclerView row = ((AdsContainer) slot.getChildAt(0)).getAdView().findViewById(dalvodex.tvdirekt.R.id.custom_ad_container);
		// Three items means the recipe data has arrived; the test data serves three recipes.
		TestServer.await(() -> row.getAdapter().getItemCount() == 3);
		return row;
	}

	@Test
	public void twoRecipeRowsOfOtherAdIdsOnTheSameDataUrlBothShowTheRecipes() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		AdsFactory.setMinimumAppStarts(1);
		// both positions take the data url the config gives to all; their ids are this test's own, so nothing is cached for them
		AbstractSession.setAppDataAdConfig(new JSONObject("{\"custom_data_url\":\"http://127.0.0.1:" + sAdServer.port() + "/ads/recipes\","
			+ "\"views\":[{\"type\":8,\"positions\":[{\"position\":1,\"custom_ad_id\":\"recipes-above\"},"
			+ "{\"position\":2,\"custom_ad_id\":\"recipes-below\"}]}]}"));

		// Two different ad ids on one data URL must each get their own data; recipeRow waits for
		// three items in each slot.
		final Activity detail = detailFromTheStart();
		recipeRow(detail, dalvodex.tvdirekt.R.id.ad1);
		recipeRow(detail, dalvodex.tvdirekt.R.id.ad2);
	}

	@Test
	public void stickyFooterAdAboveTheAppStartCountAsksItsProviderAndANoFillTakesNoRoom() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		AbstractSession.setAppDataAdConfig(new JSONObject("{\"views\":[{\"type\":128,\"positions\":[{\"position\":0,\"gam_size\":\"banner\",\"gam_id\":\"/1/footer\"}]}]}"));
		// The minimum app starts has not been lowered yet, so the footer container stays empty.
		final ViewGroup below = LauncherStart.start().findViewById(dalvodex.tvdirekt.R.id.sticky_ad_footer_container);
		assertEquals(0, below.getChildCount());

		AdsFactory.setMinimumAppStarts(1);
		final ViewGroup footer = LauncherStart.start().findViewById(dalvodex.tvdirekt.R.id.sticky_ad_footer_container);
		assertTrue(footer.getChildAt(0) instanceof AdsContainer);
		footer.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		// With no fill, the whole footer container measures to zero height as well.
		assertEquals(0, footer.getMeasuredHeight());
	}

	@Test
	public void shareOfTheDetailOpensTheChooser() throws Exception {
		final Activity detail = detailFromTheStart();
		detail.findViewById(dalvodex.tvdirekt.R.id.item_share).performClick();
		// Share starts the system chooser rather than a particular app.
		final Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The text to share is in the intent wrapped inside the chooser, and it must contain the
		// detail share URL.
		final String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(detail.getString(dalvodex.tvdirekt.R.string.url_detail_share)));
	}

	@Test
	public void adLayerOfTheAppStartShowsOnceAndItsYesOpensTheSubscription() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// readAdLayerConfig is private, so it is reached by reflection to load an ad layer config
		// as the remote config would.
		final Method read = AbstractAppConfig.class.getDeclaredMethod("readAdLayerConfig", String.class);
		read.setAccessible(true);
		// as the remote config's ad_layer_config names it: on the first app start
		read.invoke(AbstractAppConfig.getInstance(), "{\"adLayerInfo\":[{\"id\":\"L1\",\"imgUrl\":\"http://127.0.0.1:18080/img/genre/1_1.png\",\"showOnLaunch\":1}]}");

		final Activity screen = LauncherStart.start();
		// The ad layer config makes the launcher start the full-screen interaction activity first.
		final Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(FullscreenInteractionActivity.class.getName(), started.getComponent().getClassName());
		// open runs the started intent as an activity, whose yes button is then clicked.
		final Activity layer = LauncherStart.open(started);
		layer.findViewById(de.evlator.gong.base.R.id.popupdialog_button_yes).performClick();
		assertTrue(layer.isFinishing());

		// the screen comes back: it opens the subscription page, and the layer does not come again on this start
		final Activity again = LauncherStart.start();
		final Intent next = shadowOf(again).getNextStartedActivity();
		// filterEquals compares action, data, type, class and categories but not extras, so this
		// shows the subscription page was opened.
		assertTrue(String.valueOf(next), SettingsActivity.createSubscriptionIntent(again).filterEquals(next));
		// Nothing further is queued, so the layer is not started a second time.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void ratingInvitationTheRemoteConfigAsksForShowsOnceAndItsYesOpensTheStore() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// show_rating_popup as the remote config hands it to the session at the app's start, before a screen is up
		AbstractSession.getInstance().setRatingPopupEnabled(true);
		LauncherStart.start();
		// The invitation is started from the application context, so its intent is read from the
		// application's shadow, not the screen's.
		final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RatingInvitationActivity.class.getName(), started.getComponent().getClassName());
		// The same intent is opened twice, once to answer no and once to answer yes; both answers
		// close the invitation.
		final Activity no = LauncherStart.open(started);
		no.findViewById(de.evlator.gong.base.R.id.popupdialog_button_no).performClick();
		assertTrue(no.isFinishing());
		final Activity yes = LauncherStart.open(started);
		yes.findViewById(de.evlator.gong.base.R.id.popupdialog_button_yes).performClick();
		// Yes opens the store link found in the app's resources.
		assertEquals(app().getString(de.evlator.gong.base.R.string.play_store_link), shadowOf(yes).getNextStartedActivity().getDataString());
		assertTrue(yes.isFinishing());

		// shown once: the next start does not show it again
		LauncherStart.start();
		final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The next start may launch nothing or something else, but it must not be the invitation
		// again.
		assertTrue(next == null || !RatingInvitationActivity.class.getName().equals(next.getComponent().getClassName()));
	}

	/** A field of the platform's widget internals. */
	private static Object field(final Object pObject, final Class<?> pClass, final String pName) throws ReflectiveOperationException {
		// With no class given, the object's runtime class is used. getDeclaredField only sees
		// fields declared on that class itself, so inherited fields need their declaring class
		// passed in, as RemoteViews is for mActions.
		final Field field = (pClass != null ? pClass : pObject.getClass()).getDeclaredField(pName);
		field.setAccessible(true);
		return field.get(pObject);
	}

	/** The widget's list item at the position clicked: the screen it opens. */
	private static Activity clickWidgetItem(final int pWidget, final int pPosition) throws Exception {
		final Context app = app();
		final RemoteViews item = Robolectric.setupService(ListWidgetUpdateService.class).onGetViewFactory(new Intent()).getViewAt(pPosition);
		// the item's fill-in intent, as the widget host's list hands it to the template on a click
		final Intent fillIn = (Intent) field(field(((List<?>) field(item, RemoteViews.class, "mActions")).get(1), null, "mResponse"), null, "mFillIntent");
		// The click carries the widget's start action and a data URI holding the widget id, and it
		// is limited to this package.
		final Intent click = new Intent(app.getPackageName() + ".APP_WIDGET_START_ACTIVITY", android.net.Uri.parse(app.getPackageName() + "://widget/" + pWidget))
			.setPackage(app.getPackageName());
		// fillIn with flags 0 copies only the fill-in's fields that the click does not set yet,
		// and it merges in the extras. The item's time or genre extras therefore reach the click,
		// while its action and data stay.
		click.fillIn(fillIn, 0);
		// delivered as the platform does: to the manifest's receiver of the click
		final List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(click, 0);
		// Exactly one receiver in the manifest must take the click, or the widget could not open
		// anything.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, click);
		return LauncherStart.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void widgetItemsOpenTheProgrammeAtTheirTimeOrGenre() throws Exception {
		final Context app = app();
		// the manifest names the provider with its widget xml, and the list's service
		final ResolveInfo provider = app.getPackageManager().queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
			.setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
		assertEquals(PhoneAppWidgetProvider.class.getName(), provider.activityInfo.name);
		assertEquals(dalvodex.tvdirekt.R.xml.widget_provider, provider.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		assertNotNull(app.getPackageManager().resolveService(new Intent(app, ListWidgetUpdateService.class), 0));

		// createWidget binds a widget of this provider and layout and returns its id, which goes
		// into each click's URI.
		final int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PhoneAppWidgetProvider.class, de.gong.base.R.layout.widget_mainlayout);
		// the list's items 20:15 and Filme, clicked
		final Activity primeTime = clickWidgetItem(widget, 1);
		assertEquals(ActivityDistributor.getDACByView(app, KlackViewEnum.program), primeTime.getClass());
		// The item asks for a time and carries Time.PrimeTime's ordinal, and the programme shows
		// 20:15.
		assertEquals(Time.PrimeTime.ordinal(), primeTime.getIntent().getIntExtra("timeHint", -1));
		assertTrue(((TextView) primeTime.findViewById(dalvodex.tvdirekt.R.id.textDateTimeSelected)).getText().toString().contains("20:15"));
		final Activity movies = clickWidgetItem(widget, 4);
		// The genre item carries genre 1, which the programme shows as "Filme".
		assertEquals(1, movies.getIntent().getIntExtra("genre", -1));
		assertEquals("Filme", ((TextView) movies.findViewById(dalvodex.tvdirekt.R.id.textGenreSelected)).getText().toString());
	}

	/** The user's drag over the view from one point to another, and the main looper run until its paging or scroll is done. */
	private static void drag(final View pView, final int pX0, final int pY0, final int pX1, final int pY1) {
		final long now = SystemClock.uptimeMillis();
		// Step 0 is the down, step 20 the up, and 19 moves lie between them, 5 ms apart. Positions
		// are interpolated linearly, so a drag from y 300 to -900 is at 300 + (-1200) × 10 / 20 =
		// -300 at step 10.
		for (int step = 0; step <= 20; step++) {
			final int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pView.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 5, action, pX0 + (pX1 - pX0) * step / 20, pY0 + (pY1 - pY0) * step / 20, 0));
		}
		// Two seconds of main looper time let a fling or page settle finish before the view is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The child of the broadcast list or grid that holds the ad of the slot, or null. */
	private static ViewGroup adSlot(final ViewGroup pRaster, final int pPosition) {
		for (int i = 0; i < pRaster.getChildCount(); i++) {
			// Slot children are tagged with their Integer position. equals matches a boxed tag of
			// the same value and never matches a null or non-Integer tag.
			if (Integer.valueOf(pPosition).equals(pRaster.getChildAt(i).getTag())) return (ViewGroup) pRaster.getChildAt(i);
		}
		return null;
	}

	@Test
	public void programmeListShowsTheRecipeRowAndItsNoFillRowAndTheOverviewsGridRowTakeNoRoom() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		AdsFactory.setMinimumAppStarts(1);
		// Type 1 names a recipe row at position 1 and a banner at 2; type 32 names a single banner
		// at position 0.
		AbstractSession.setAppDataAdConfig(new JSONObject("{\"custom_data_url\":\"http://127.0.0.1:" + sAdServer.port() + "/ads/recipes\",\"views\":["
			+ "{\"type\":1,\"positions\":[{\"position\":1,\"custom_ad_id\":\"recipes\"},{\"position\":2,\"gam_size\":\"banner\",\"gam_id\":\"/1/list\"}]},"
			+ "{\"type\":32,\"positions\":[{\"position\":0,\"gam_size\":\"banner\",\"gam_id\":\"/1/overview\"}]}]}"));

		final Activity programme = LauncherStart.start();
		LauncherStart.awaitBroadcasts(programme);
		final ViewGroup list = programme.findViewById(dalvodex.tvdirekt.R.id.rasterBroadcastView);
		// Slot 2 is added to the list once the broadcasts are in, and the test waits for it before
		// looking at slot 1.
		TestServer.await(() -> adSlot(list, 2) != null);
		final RecyclerView recipes = adSlot(list, 1).findViewById(dalvodex.tvdirekt.R.id.custom_ad_container);
		// The recipe row counts only once its three items have arrived and it has a height, which
		// means it has been laid out.
		TestServer.await(() -> recipes.getAdapter().getItemCount() == 3 && recipes.getHeight() > 0);
		assertTrue(adSlot(list, 1).getChildAt(0) instanceof AdsContainer);
		// the banner's stand-in has no fill: its row takes no room in the list
		assertTrue(adSlot(list, 2).getChildAt(0) instanceof AdsContainer);
		// The banner slot stays in the list as a child of zero height.
		assertEquals(0, adSlot(list, 2).getHeight());

		AccountTest.navigate(programme, KlackViewEnum.overview);
		final Activity overview = LauncherStart.follow(programme);
		LauncherStart.awaitBroadcasts(overview);
		final ViewGroup grid = overview.findViewById(dalvodex.tvdirekt.R.id.rasterBroadcastView);
		// the grid's ad row lies below the channels' rows: it loads as the user drags up to it
		drag(grid, 100, 300, 100, -900);
		TestServer.await(() -> adSlot(grid, 0) != null);
		assertTrue(adSlot(grid, 0).getChildAt(0) instanceof AdsContainer);
		// Measuring at 1000 x 1000 px exactly gives the ad row a measured height to check, which
		// must be zero for a slot with no fill.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		assertEquals(0, adSlot(grid, 0).getMeasuredHeight());
	}

	/** The list of a programme started from the launcher, once its broadcasts are there. */
	private static ViewGroup programmeList() throws Exception {
		final Activity programme = LauncherStart.start();
		LauncherStart.awaitBroadcasts(programme);
		// Idling after the broadcasts arrive lets pending layout and ad rows settle before the
		// list is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return programme.findViewById(dalvodex.tvdirekt.R.id.rasterBroadcastView);
	}

	@Test
	public void subscribersGetNoAdRowInTheProgrammeAndTheRowComesBackWithoutTheSubscription() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		AdsFactory.setMinimumAppStarts(1);
		AbstractSession.setAppDataAdConfig(new JSONObject("{\"custom_data_url\":\"http://127.0.0.1:" + sAdServer.port() + "/ads/recipes\","
			+ "\"views\":[{\"type\":1,\"positions\":[{\"position\":2,\"gam_size\":\"banner\",\"gam_id\":\"/1/list\"}]},"
			+ "{\"type\":32,\"positions\":[{\"position\":0,\"custom_ad_id\":\"recipes\"}]}]}"));
		final ViewGroup unpaid = programmeList();
		// While unpaid, the programme list gets its banner row at position 2.
		TestServer.await(() -> adSlot(unpaid, 2) != null);

		// This class has no @After, so the finally block below clears the purchase even if an
		// assertion fails.
		BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("premium_yearly", "order-1", "token-1")));
		final Activity overview;
		final ViewGroup grid;
		try {
			final Activity programme = LauncherStart.start();
			LauncherStart.awaitBroadcasts(programme);
			shadowOf(Looper.getMainLooper()).idle();
			// With a subscription, the programme adds no banner row at position 2, and ads as a
			// whole are off.
			assertNull(adSlot(programme.findViewById(dalvodex.tvdirekt.R.id.rasterBroadcastView), 2));
			assertTrue(!AdsFactory.isEnabled());
			AccountTest.navigate(programme, KlackViewEnum.overview);
			overview = LauncherStart.follow(programme);
			LauncherStart.awaitBroadcasts(overview);
			grid = overview.findViewById(dalvodex.tvdirekt.R.id.rasterBroadcastView);
			drag(grid, 100, 300, 100, -900);
			shadowOf(Looper.getMainLooper()).idle();
			// Even after a drag to the grid's end, a subscriber's overview adds no recipe row.
			assertNull(adSlot(grid, 0));
		} finally {
			BillingClient.setPurchasesForTest(Collections.<Purchase>emptyList());
		}
		// the purchase is gone: the overview, resumed at the grid's end, asks its recipe row again and lays it out below the channels' rows
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(overview);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(overview);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The row must both exist and have a height, so it has loaded and been laid out.
		TestServer.await(() -> adSlot(grid, 0) != null && adSlot(grid, 0).getHeight() > 0);
		// A top above zero puts the row below the channels' rows rather than at the top of the
		// grid.
		assertTrue(adSlot(grid, 0).getTop() > 0);
		// A new start after the purchase is gone also brings the list's banner row back.
		final ViewGroup lapsed = programmeList();
		TestServer.await(() -> adSlot(lapsed, 2) != null);
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
	public void theTabletProgrammeAsksItsAdRowAgainWhenTheSubscriptionEnds() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		AdsFactory.setMinimumAppStarts(1);
		AbstractSession.setAppDataAdConfig(new JSONObject("{\"custom_data_url\":\"http://127.0.0.1:" + sAdServer.port() + "/ads/recipes\","
			+ "\"views\":[{\"type\":1,\"positions\":[{\"position\":2,\"custom_ad_id\":\"recipes\"}]}]}"));
		BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("premium_yearly", "order-1", "token-1")));
		final ViewGroup list;
		final Activity programme;
		try {
			list = programmeList();
			// The list's context is its activity, which is then paused and resumed once the
			// purchase is gone.
			programme = (Activity) list.getContext();
			assertNull(adSlot(list, 2));
		} finally {
			BillingClient.setPurchasesForTest(Collections.<Purchase>emptyList());
		}
		// Resuming after the purchase is cleared makes the tablet programme ask its ad row again.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(programme);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(programme);
		// the recipe row is laid out before its broadcast, below the first rows
		TestServer.await(() -> adSlot(list, 2) != null && adSlot(list, 2).getHeight() > 0);
		assertTrue(adSlot(list, 2).getTop() > 0);
	}

	@Test
	public void galleryOfFiveImagesGetsTheAdPageTheConfigNamesAndItsNoFillPageHidesTheShare() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		AdsFactory.setMinimumAppStarts(1);
		// The gallery's config places a medium rectangle at position 2.
		AbstractSession.setAppDataAdConfig(new JSONObject("{\"views\":[{\"type\":512,\"positions\":[{\"position\":2,\"gam_size\":\"medium_rectangle\",\"gam_id\":\"/1/gallery\"}]}]}"));
		final Activity screen = LauncherStart.start();
		LauncherStart.awaitBroadcasts(screen);
		// the stand-in's Wunder der Tiefsee (channel 1, 21:45) has five images, as many as the remote config's default minimum for ads
		ProgramDetailActivity.startActivity(screen, PhoneBrowsingTest.broadcastId(0, 1, 6), null);
		final ProgramDetailActivity detail = (ProgramDetailActivity) LauncherStart.follow(screen);
		final ViewPager<?> pager = ViewUtil.findViewByClass(PhoneBrowsingTest.pageView(detail, dalvodex.tvdirekt.R.id.pager_frame), ViewPager.class);
		// Six pages are the five images plus the ad page.
		TestServer.await(() -> pager.getAdapter().getCount() == 6);
		// Item 2 holds the ad page's marker string instead of an image URL, matching the config's
		// position 2.
		assertEquals("pit://ad", pager.getAdapter().getItem(2));
		// Each drag from x 240 to 0 moves one page forward, so two drags bring the pager from page
		// 0 to page 2.
		drag(pager, 240, 100, 0, 100);
		drag(pager, 240, 100, 0, 100);
		assertEquals(2, pager.getSelectedItemPosition());
		// the GAM stand-in has no fill: the page keeps its empty ad, the share button is hidden on it
		final ViewGroup ad = pager.getSelectedView().findViewById(dalvodex.tvdirekt.R.id.ad);
		// The ad page keeps its slot visible with the container inside, even with no fill.
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(ad.getChildAt(0) instanceof AdsContainer);
		// On the ad page the share button is hidden, since there is no image to share.
		assertEquals(View.GONE, PhoneBrowsingTest.pageView(detail, dalvodex.tvdirekt.R.id.item_share).getVisibility());
	}
}
