/*
 * Drives a magazine adapter against a local HTTP server that serves a kiosk catalogue from a
 * directory, covering sync, the stored catalogue, preview and issue downloads, abort and delete.
 * Each test starts a fresh server on a free loopback port and stops it afterwards. It writes the
 * catalogue URL into a static field that every Adapter reads, so adapters work only after
 * startServer has run. Responses pass through a wrapping stream: while the gate latch is closed,
 * each write sends at most its first 100 bytes and then blocks until the latch opens or ten
 * seconds pass. Result collects listener and callback events in a synchronized list that the tests
 * poll through TestServer.await.
 */
package de.evlator.base.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import de.evlator.base.net.download.DownloadService;
import de.evlator.base.net.download.IDownloadTask;
import de.evlator.base.util.GenericCallback;
import de.evlator.engine.internal.Document;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.KioskServer;
import standin.TestServer;

/**
 * The kiosk jobs against the kiosk part of the stand-in server, which holds issue 1001 (11/2023)
 * and issue 1002 (02/2024, with a preview).
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineAdapterTest {

	/** An adapter of the catalogue that the test's server serves. */
	static final class Adapter extends AbstractMagazineAdapter {
		/**
		 * Static so that every adapter built during a test, including fresh ones that simulate a
		 * new start, reaches the current server. startServer sets it for each test because the
		 * port changes.
		 */
		static String sUrl;

		Adapter(final Application pContext) {
			super(pContext);
		}

		@Override
		protected Uri getUrl() {
			// Parsed on each call, so the value startServer set most recently is the one used.
			return Uri.parse(sUrl);
		}

		@Override
		public View getView(final int pPosition, final View pView, final ViewGroup pParent) {
			// Returns the passed view as is; the tests read items and never render rows.
			return pView;
		}
	}

	/** Records how a sync or a download ended. */
	static final class Result implements IMagazineSyncListener, GenericCallback {
		/**
		 * Synchronized because callbacks add to it while the test thread polls it. Entries stay in
		 * arrival order, and onError adds the message text itself rather than a fixed word.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void onMagazineSyncSuccessful(final AbstractMagazineAdapter pAdapter) {
			events.add("synced");
		}

		@Override
		public void onMagazineSyncFailed(final AbstractMagazineAdapter pAdapter) {
			events.add("sync failed");
		}

		@Override
		public void onFinish() {
			events.add("finished");
		}

		@Override
		public void onError(final String pMessage) {
			events.add(pMessage);
		}
	}

	private final Application context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/** While closed, answers stall after their first 100 bytes. */
	private volatile CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void startServer() throws IOException {
		final KioskServer kiosk = new KioskServer(Paths.get("stubs/server/data/kiosk"));
		// Port 0 lets the system pick a free port, which getAddress reports once the server is
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/kiosk/", exchange -> {
			// Read once per exchange, so replacing gate affects only responses that begin after
			// the change. The volatile field makes the new latch visible to the server thread.
			final CountDownLatch latch = gate;
			// A null first argument leaves the request stream unchanged, so only the response body
			// is wrapped and every write by the kiosk handler passes through the stalling filter.
			exchange.setStreams(null, new FilterOutputStream(exchange.getResponseBody()) {
				@Override
				public void write(final byte[] pData, final int pOffset, final int pLength) throws IOException {
					// With the latch open, head is 0, await returns at once and the whole chunk is
					// written below. With it closed, a 4096-byte write sends 100 bytes, flushes
					// them so the client sees progress, waits, then sends the remaining 3996.
					final int head = latch.getCount() > 0 ? Math.min(100, pLength) : 0;
					out.write(pData, pOffset, head);
					out.flush();
					try {
						// The result of the wait is ignored: after ten seconds the rest is written
						// even if the latch is still closed.
						latch.await(10, TimeUnit.SECONDS);
					}
					catch (InterruptedException e) {
						throw new IOException(e);
					}
					out.write(pData, pOffset + head, pLength - head);
				}
			});
			// Called after the streams are swapped, so its output already goes through the filter.
			kiosk.handle(exchange);
		});
		server.start();
		Adapter.sUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/kiosk/catalog.json";
	}

	@After
	public void stopServer() {
		// Opens the gate first so an exchange still stalled in the filter finishes instead of
		// holding a server thread for up to ten seconds.
		gate.countDown();
		// A delay of 0 stops at once without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Fails if triggerSync refuses to start, or if the first events recorded are anything other
	 * than exactly one "synced".
	 */
	private Adapter synced() {
		final Adapter adapter = new Adapter(context);
		final Result result = new Result();
		assertTrue(adapter.triggerSync(true, result));
		TestServer.await(() -> !result.events.isEmpty());
		assertEquals(List.of("synced"), result.events);
		return adapter;
	}

	private static void await(final Result pResult, final String pEvent) {
		TestServer.await(() -> pResult.events.contains(pEvent));
	}

	@Test
	public void syncListsTheIssuesNewestFirst() {
		final Adapter adapter = synced();

		assertEquals(2, adapter.getCount());
		assertEquals(1002, adapter.getItem(0).getId());
		assertEquals(1001, adapter.getItem(1).getId());
		assertEquals(Uri.parse(Adapter.sUrl).buildUpon().path("/kiosk/covers/1002.png").toString(), adapter.getItem(0).getCoverUrl());
	}

	@Test
	public void failedSyncKeepsTheStoredCatalogue() {
		synced();
		// the catalogue is stored after the listeners hear of the sync
		TestServer.await(() -> new File(Configuration.getMetaPath(context), "data.json").exists());
		// With the server gone, the next sync cannot connect.
		server.stop(0);

		// a new start reads the stored catalogue
		final Adapter adapter = new Adapter(context);
		assertEquals(2, adapter.getCount());
		final Result result = new Result();
		// The return value is not asserted; only the reported failure matters here.
		adapter.triggerSync(true, result);
		await(result, "sync failed");

		// Both the count and the stored file outlast the failed sync.
		assertEquals(2, adapter.getCount());
		assertTrue(new File(Configuration.getMetaPath(context), "data.json").exists());
	}

	@Test
	public void storedIssueKeepsItsStructureAndMenuUrls() throws JSONException {
		final Adapter adapter = new Adapter(context);
		// Stores an issue built straight from JSON, with no sync. The checks below each build a
		// fresh adapter, so they read back what was stored rather than the in-memory item.
		adapter.saveMagazine(new Magazine(adapter, new JSONObject("{\"id\":7,\"structure\":\"issues/7.json\",\"menuUrl\":\"issues/7_menu.zip\"}")));

		assertTrue(new Adapter(context).getItemById(7).isAltDownloadable());
		assertTrue(new Adapter(context).getItemById(7).hasMenu());
	}

	@Test
	public void previewDownloadsAndUnpacks() throws IOException {
		final Magazine issue = synced().getItemById(1002);
		final Result result = new Result();

		assertTrue(issue.downloadPreviewRequest(new View(context), result));
		await(result, "finished");

		// Only the preview counts as downloaded; the full issue does not.
		assertTrue(issue.isPreviewDownloaded(context));
		assertFalse(issue.isDownloaded(context));
		// the preview's index names two of the issue's three pages
		assertEquals(2, Document.load(context, new File(Configuration.getPreviewPath(context), "1002_preview")).getGroupCount());
	}

	@Test
	public void issueDownloadUnpacksAndIsUpToDate() {
		final Magazine issue = synced().getItemById(1002);
		final Result result = new Result();

		assertTrue(issue.downloadrequest(new View(context), result));
		await(result, "finished");

		final File folder = new File(Configuration.getDataPath(context), "1002");
		assertTrue(new File(folder, "doc.pdf").isFile());
		assertTrue(new File(folder, "data/p2.json").isFile());
		// An issue just downloaded from the current catalogue reports no update.
		assertFalse(issue.isUpdateable(context));
	}

	@Test
	public void abortLeavesNoFolder() {
		final Magazine issue = synced().getItemById(1002);
		final Result result = new Result();
		// Closed gate: the preview response stalls after its first 100 bytes, so the task shows
		// some progress but cannot finish before the abort.
		gate = new CountDownLatch(1);

		assertTrue(issue.downloadPreviewRequest(new View(context), result));
		final IDownloadTask task = issue.getDownloadTask(context);
		assertNotNull(task);
		TestServer.await(() -> task.getProgressInPercent() > 0);
		task.abort();
		// Opened only after the abort, so the stalled write completes and the task can wind down.
		gate.countDown();
		// Waits until the magazines group of the download service holds no task, meaning the
		// aborted task has been removed.
		TestServer.await(() -> DownloadService.isEmpty(DownloadService.GROUP_MAGAZINES));

		// Only the abort message is reported, with no "finished" event.
		assertEquals(List.of("Task aborted"), result.events);
		assertFalse(issue.isPreviewDownloaded(context));
		// Not even the preview directory itself remains.
		assertFalse(Configuration.getPreviewPath(context).exists());
	}

	@Test
	public void deleteRemovesTheIssue() {
		final Magazine issue = synced().getItemById(1002);
		final Result result = new Result();
		issue.downloadrequest(new View(context), result);
		await(result, "finished");

		assertTrue(issue.delete(context));

		assertFalse(issue.isDownloaded(context));
		assertFalse(new File(Configuration.getDataPath(context), "1002").exists());
	}
}
