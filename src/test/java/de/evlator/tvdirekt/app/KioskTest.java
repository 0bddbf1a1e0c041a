/*
 * Drives the tablet kiosk end to end under Robolectric: each test launches the app through
 * LauncherStart, clicks the top navigation's kiosk item and waits on the main looper until both
 * catalogue rows are bound, then taps buttons inside issue rows. Rows are found by the Magazine
 * each list child carries as its tag, and a button is asserted visible before it is clicked, so a
 * tap never lands on a control the row has hidden. Billing purchases are cleared after every test,
 * so a subscription bought in one test never changes what the next one sees.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;

import de.evlator.base.kiosk.Configuration;
import de.evlator.base.kiosk.Magazine;
import de.evlator.base.net.download.DownloadService;
import de.evlator.engine.internal.AbstractEngineView;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.widget.ScaleFitImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import dalvodex.tvdirekt.R;
import standin.TestServer;

import static de.evlator.tvdirekt.app.LauncherStart.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk of the running tablet app, reached through the top navigation: the stand-in's issues 1002 (02/2024,
 * with a preview) and 1001 (11/2023, a legacy plist issue), their download, progress, abort, update and delete,
 * and "view", which opens an issue in the reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
public class KioskTest {

	/**
	 * Runs once before all tests, so the first kiosk load finds the server up.
	 */
	@BeforeClass
	public static void serveTheKiosk() throws Exception {
		LauncherStart.startServer();
	}

	/**
	 * Runs after every test, failed ones included; a leftover subscription would make a later
	 * unpaid test see the full download instead of the preview.
	 */
	@After
	public void dropPurchases() {
		BillingClient.setPurchasesForTest(Collections.<Purchase>emptyList());
	}

	/** Runs the main looper, its frames included, until the condition holds. */
	private static void await(final BooleanSupplier pCondition) {
		// Each time the supplier is evaluated, the paused main looper first advances by 20 ms of
		// simulated time, which runs posted messages and frame callbacks; without it, results
		// posted back from background work would never reach the views.
		TestServer.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return pCondition.getAsBoolean();
		});
	}

	/**
	 * Depth-first search for the view whose klackViewTag tag equals the given navigation entry, in
	 * child order; returns null when none carries it, and callers click the result directly, so a
	 * missing item fails with a NullPointerException.
	 */
	private static View navigationItem(final View pView, final KlackViewEnum pKlackView) {
		if (pKlackView.equals(pView.getTag(R.id.klackViewTag))) return pView;
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				final View found = navigationItem(((ViewGroup) pView).getChildAt(i), pKlackView);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Starts the app, taps the top navigation's kiosk item and waits until the kiosk lists the catalogue. */
	static KioskActivityTablet openKiosk() throws IOException, ClassNotFoundException {
		// the kiosk asks the server when it shows: serve it here if the run that served it has ended
		LauncherStart.startServer();
		final Activity start = LauncherStart.start();
		// The click only records the kiosk intent on the start activity's shadow; follow builds
		// the activity from it, because Robolectric does not launch started activities by itself.
		navigationItem(start.getWindow().getDecorView(), KlackViewEnum.kiosk).performClick();
		final KioskActivityTablet kiosk = (KioskActivityTablet) follow(start);
		// Two children means both catalogue issues are bound; row throws for an issue without a
		// laid-out child, so the other helpers rely on this wait.
		await(() -> list(kiosk).getChildCount() == 2);
		return kiosk;
	}

	/**
	 * The first AdapterView found depth first under the mainframe container is taken as the
	 * kiosk's issue list.
	 */
	private static AdapterView<?> list(final Activity pKiosk) {
		return find(pKiosk.findViewById(R.id.mainframe), AdapterView.class);
	}

	/**
	 * Returns the first view, pView itself included, that is an instance of pType, searching depth
	 * first, or null.
	 */
	private static <T> T find(final View pView, final Class<T> pType) {
		if (pType.isInstance(pView)) return pType.cast(pView);
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				final T found = find(((ViewGroup) pView).getChildAt(i), pType);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The row of the issue in the kiosk's list. */
	private static View row(final Activity pKiosk, final long pIssue) {
		// Only children currently laid out are scanned, not the adapter, so an issue without a
		// bound row fails here.
		final AdapterView<?> list = list(pKiosk);
		for (int i = 0; i < list.getChildCount(); i++) {
			final Object item = list.getChildAt(i).getTag();
			if (item instanceof Magazine && ((Magazine) item).getId() == pIssue) return list.getChildAt(i);
		}
		throw new AssertionError("no row of issue " + pIssue);
	}

	/**
	 * True only when the view itself is VISIBLE; unlike View.isShown, a hidden parent does not
	 * make this false.
	 */
	private static boolean shown(final Activity pKiosk, final long pIssue, final int pId) {
		return row(pKiosk, pIssue).findViewById(pId).getVisibility() == View.VISIBLE;
	}

	/**
	 * performClick returns true only when a click listener ran, so the second assertion also fails
	 * for a button with no handler.
	 */
	private static void tap(final Activity pKiosk, final long pIssue, final int pId) {
		assertTrue(shown(pKiosk, pIssue, pId));
		assertTrue(row(pKiosk, pIssue).findViewById(pId).performClick());
	}

	/** A subscription bought, as only a test may set it: the billing stand-in answers unpaid. */
	static void buySubscription() {
		// Tests call this before openKiosk, so the kiosk's first binding already sees a
		// subscriber.
		BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("premium_yearly", "order-1", "token-1")));
	}

	/** Downloads the issue from the kiosk's row (the full issue with a subscription, else its preview). */
	private static void download(final Activity pKiosk, final long pIssue) {
		tap(pKiosk, pIssue, R.id.btn_download_start);
		// done once the row shows "view" and no longer its progress (the two may change in separate bindings)
		await(() -> shown(pKiosk, pIssue, R.id.btn_view) && !shown(pKiosk, pIssue, R.id.store_frame_progress));
	}

	/** Taps "view" on the downloaded issue and returns the reader's engine view. */
	private static AbstractEngineView view(final Activity pKiosk, final long pIssue) throws ClassNotFoundException {
		// The tap records the reader's intent on the kiosk; follow builds the reader, and idling
		// lets it finish before the content view's first child is taken as the engine view.
		tap(pKiosk, pIssue, R.id.btn_view);
		final Activity reader = follow(pKiosk);
		shadowOf(Looper.getMainLooper()).idle();
		return (AbstractEngineView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** From the app's start with a subscription: the kiosk, the issue's download and "view"; the reader's engine view. */
	public static AbstractEngineView openIssueInTheReader(final long pIssue) throws IOException, ClassNotFoundException {
		// Set before the kiosk is built, so the row offers the full download rather than the
		// preview.
		buySubscription();
		final KioskActivityTablet kiosk = openKiosk();
		download(kiosk, pIssue);
		return view(kiosk, pIssue);
	}

	private static Context app() {
		// The Robolectric application, used as the context for Configuration's storage paths.
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void navigationOpensTheKioskListingTheStandInsIssuesNewestFirstWithCovers() throws Exception {
		final KioskActivityTablet kiosk = openKiosk();

		// Collected in the list's child order, so the assertion checks both the labels and that
		// the newer issue comes first.
		final List<String> editions = new ArrayList<>();
		final AdapterView<?> list = list(kiosk);
		for (int i = 0; i < list.getChildCount(); i++) {
			editions.add(((TextView) list.getChildAt(i).findViewById(R.id.item_edition_year)).getText().toString());
		}
		assertEquals(List.of("02/2024", "11/2023"), editions);
		final ScaleFitImageView cover = row(kiosk, 1002).findViewById(R.id.cover);
		// Covers load asynchronously; a drawable on the cover view shows that the image for 1002
		// arrived.
		await(() -> cover.getDrawable() != null);
	}

	@Test
	public void unpaidDownloadFetchesThePreviewOnlyAndViewOpensItInTheReader() throws Exception {
		final KioskActivityTablet kiosk = openKiosk();
		// Without a purchase the start button carries the preview label.
		assertEquals("Vorschau", ((TextView) row(kiosk, 1002).findViewById(R.id.btn_download_start)).getText().toString());

		download(kiosk, 1002);

		// The preview lands under the preview path in a folder named after the issue id with a
		// _preview suffix, while the data path gets no folder for 1002.
		assertTrue(new File(Configuration.getPreviewPath(app()), "1002_preview/index.json").isFile());
		assertFalse(new File(Configuration.getDataPath(app()), "1002").exists());
		// the preview's index names two of the issue's three pages
		assertEquals(2, view(kiosk, 1002).getDocument().getGroupCount());
	}

	@Test
	public void subscriberDownloadsTheFullIssueAndViewOpensIt() throws Exception {
		buySubscription();
		final KioskActivityTablet kiosk = openKiosk();
		// With the purchase the same button carries the full issue's label.
		assertEquals("Download", ((TextView) row(kiosk, 1002).findViewById(R.id.btn_download_start)).getText().toString());

		download(kiosk, 1002);

		// A freshly downloaded issue is current, so no update is offered; three groups against the
		// preview's two show the full issue was stored.
		assertFalse(shown(kiosk, 1002, R.id.btn_update));
		assertEquals(3, view(kiosk, 1002).getDocument().getGroupCount());
	}

	@Test
	public void queuedDownloadShowsItsProgressAndAbortLeavesNoFolder() throws Exception {
		buySubscription();
		final KioskActivityTablet kiosk = openKiosk();
		// the kiosk's downloads run one after another: one that stalls holds 1002 in the queue
		final CountDownLatch stall = new CountDownLatch(1);
		// Port 0 lets the system pick a free port; the handler blocks each request until the latch
		// opens or ten seconds pass, then answers with a one-byte body.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				stall.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, 1);
			exchange.getResponseBody().write('.');
			exchange.close();
		});
		server.start();
		try {
			// The blocking task goes into the magazines download queue ahead of the issue, so 1002
			// must wait behind it.
			DownloadService.getMagazinesInstance(app()).addTask("http://127.0.0.1:" + server.getAddress().getPort() + "/", new ByteArrayOutputStream());
			tap(kiosk, 1002, R.id.btn_download_start);
			// While queued, the start button switches to the abort label and the progress frame
			// shows the queue label.
			await(() -> "Abbruch".contentEquals(((TextView) row(kiosk, 1002).findViewById(R.id.btn_download_start)).getText()));
			assertTrue(shown(kiosk, 1002, R.id.store_frame_progress));
			assertEquals("Warteschlange", ((TextView) row(kiosk, 1002).findViewById(R.id.progress_label_task)).getText().toString());

			// The second tap on the same button aborts 1002; only afterwards is the stall
			// released, so the blocking task can finish and the queue drain.
			tap(kiosk, 1002, R.id.btn_download_start);
			stall.countDown();
			// Done only when the magazines group holds no task and the row's button is back to its
			// download label.
			await(() -> DownloadService.isEmpty(DownloadService.GROUP_MAGAZINES)
					&& "Download".contentEquals(((TextView) row(kiosk, 1002).findViewById(R.id.btn_download_start)).getText()));
		}
		finally {
			// Repeated so the handler thread is released even when an assertion above fails; a
			// second countDown leaves the count at zero.
			stall.countDown();
			server.stop(0);
		}

		assertFalse(shown(kiosk, 1002, R.id.store_frame_progress));
		// An aborted download leaves no data folder for the issue.
		assertFalse(new File(Configuration.getDataPath(app()), "1002").exists());
	}

	@Test
	public void updateLoadsAChangedIssueAgain() throws Exception {
		buySubscription();
		final KioskActivityTablet kiosk = openKiosk();
		download(kiosk, 1002);
		// the issue on disk is older than the catalogue's change; back to the programme and to the kiosk again
		final File folder = new File(Configuration.getDataPath(app()), "1002");
		// setLastModified returns false when the file system refuses the change, so this assertion
		// guards the premise of the test.
		assertTrue(folder.setLastModified(0));
		// Leaving and re-entering builds a new kiosk activity, which binds its rows afresh against
		// the changed timestamp.
		kiosk.findViewById(R.id.buttonKioskBack).performClick();
		final Activity programme = follow(kiosk);
		navigationItem(programme.getWindow().getDecorView(), KlackViewEnum.kiosk).performClick();
		final Activity again = follow(programme);
		// The new activity's list must be bound before row can find 1002 in it.
		await(() -> list(again).getChildCount() == 2 && shown(again, 1002, R.id.btn_update));

		tap(again, 1002, R.id.btn_update);
		await(() -> !shown(again, 1002, R.id.btn_update) && shown(again, 1002, R.id.btn_view));

		// The update rewrote the folder, so its time is no longer the epoch set above.
		assertTrue(folder.lastModified() > 0);
	}

	@Test
	public void deleteAsksAndRemovesTheIssueOnYes() throws Exception {
		buySubscription();
		final KioskActivityTablet kiosk = openKiosk();
		download(kiosk, 1002);

		// The delete button's id comes from the base library's R class, not the app's.
		tap(kiosk, 1002, de.gong.base.R.id.btn_delete);
		// The confirmation is the most recent dialog Robolectric recorded.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Diese Ausgabe wirklich löschen?", ((TextView) dialog.findViewById(R.id.popupdialog_message)).getText().toString());
		dialog.findViewById(R.id.popupdialog_button_yes).performClick();
		// Once the issue is gone the row shows the start button again.
		await(() -> shown(kiosk, 1002, R.id.btn_download_start));

		assertFalse(dialog.isShowing());
		assertFalse(new File(Configuration.getDataPath(app()), "1002").exists());
		// Deleting must not open another screen, such as the reader.
		assertNull(shadowOf(kiosk).getNextStartedActivity());
	}
}
