/*
 * Drives DownloadService against a local HTTP server. Its paths give a gzip text reply, a ranged
 * file reply, an empty body, a 404 and a reply that stalls until released. Services come per group
 * from getInstance. Text downloads use runTask(url), and file downloads use runTask(url, file) or
 * addTask with a status callback. Every request's Range header is logged in ranges, which shows
 * whether a download asked to resume.
 */
package de.evlator.base.net.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A 100000-byte body whose bytes vary with position, so a copy from a wrong offset fails
	 * assertArrayEquals.
	 */
	private static final byte[] FILE = new byte[100000];
	static {
		for (int i = 0; i < FILE.length; i++) {
			FILE[i] = (byte) (i * 31);
		}
	}

	private HttpServer server;
	/**
	 * Written from server threads, hence synchronized. A missing header is logged as the string
	 * null through String.valueOf.
	 */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds the /stalled reply until stopServer counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", exchange -> {
			ranges.add(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
			final ByteArrayOutputStream gzip = new ByteArrayOutputStream();
			// Closing the GZIPOutputStream writes the gzip trailer before toByteArray is read.
			try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
				out.write("{\"sender\":\"Das Erste\"}".getBytes(StandardCharsets.UTF_8));
			}
			// The header marks the body as gzip, and the test expects runTask to return it
			// decompressed.
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			send(exchange, 200, gzip.toByteArray());
		});
		// answers a Range request with the rest of the file from the asked offset
		server.createContext("/file", exchange -> {
			final String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			if (range == null) {
				send(exchange, 200, FILE);
				return;
			}
			// "bytes=500-" gives from = 500, a 99500-byte rest, Content-Range "bytes
			// 500-99999/100000" and status 206.
			final int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (FILE.length - 1) + "/" + FILE.length);
			final byte[] rest = new byte[FILE.length - from];
			System.arraycopy(FILE, from, rest, 0, rest.length);
			send(exchange, 206, rest);
		});
		server.createContext("/empty", exchange -> {
			// A length of -1 tells HttpExchange that there is no body at all.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.createContext("/missing", exchange -> send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8)));
		// sends the first part of the file, then stalls until the test releases it
		server.createContext("/stalled", exchange -> {
			// The full length is announced but only 1000 bytes follow, so the client sees an open
			// download at 1%.
			exchange.sendResponseHeaders(200, FILE.length);
			final OutputStream out = exchange.getResponseBody();
			try {
				out.write(FILE, 0, 1000);
				out.flush();
				// Waits up to 10 seconds for release, then closes the exchange with the body
				// incomplete.
				release.await(10, TimeUnit.SECONDS);
				exchange.close();
			}
			catch (InterruptedException | IOException e) {
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Releasing first lets a stalled handler return before stop(0) shuts the server.
		release.countDown();
		server.stop(0);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		// Closing the body stream completes the exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Each test uses its own group, so the instances do not share queues.
	 */
	private static DownloadService service(int group) {
		return DownloadService.getInstance(group, RuntimeEnvironment.getApplication());
	}

	@Test
	public void runTaskReturnsTheUnzippedTextOfAGzipReply() throws InterruptedException {
		assertEquals("{\"sender\":\"Das Erste\"}", service(DownloadService.GROUP_SETTINGS).runTask(url("/text")));
		// a text download cannot resume, so it asks for no range
		assertEquals(Collections.singletonList("null"), ranges);
	}

	@Test
	public void fileTaskAsksForARangeAndStoresThePartialContentReply() throws Exception {
		final File file = new File(folder.getRoot(), "magazines/1.zip");
		final List<DownloadTaskStatus> statuses = Collections.synchronizedList(new ArrayList<DownloadTaskStatus>());
		final DownloadService service = service(DownloadService.GROUP_MAGAZINES);

		final IDownloadTask task = service.addTask(url("/file"), file, new IDownloadTaskCallback() {
			@Override
			public void onStatusChange(IDownloadTask t) {
				statuses.add(t.getStatus());
			}
		});
		service.waitUntilEmpty();

		// A file task asks for "bytes=0-" even with no partial file, and the server then answers
		// 206 from offset 0.
		assertEquals(Collections.singletonList("bytes=0-"), ranges);
		// The callback sees every status in order, ending with DONE.
		assertEquals(List.of(DownloadTaskStatus.PENDING, DownloadTaskStatus.RUNNING, DownloadTaskStatus.FINISHING, DownloadTaskStatus.DONE), statuses);
		assertEquals(100, task.getProgressInPercent());
		assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void anEmptyReplyFailsAndTheServiceStillDownloadsTheNext() throws InterruptedException {
		final DownloadService service = service(DownloadService.GROUP_PROGRAMDATA);

		// An empty body yields null rather than an empty string.
		assertNull(service.runTask(url("/empty")));
		// The same group's service still completes the next request after the failure.
		assertEquals("{\"sender\":\"Das Erste\"}", service.runTask(url("/text")));
	}

	@Test
	public void failedFileDownloadLeavesNoFile() throws Exception {
		final File file = new File(folder.getRoot(), "missing.zip");

		// runTask with a file returns false on a 404.
		assertFalse(service(DownloadService.GROUP_IMAGES).runTask(url("/missing"), file));
		// No file remains, not even holding the error text.
		assertFalse(file.exists());
	}

	@Test
	public void abortStopsARunningDownloadAndDeletesItsFile() throws Exception {
		final File file = new File(folder.getRoot(), "stalled.zip");
		final DownloadService service = service(DownloadService.GROUP_PROGRAMS);
		final IDownloadTask task = service.addTask(url("/stalled"), file);

		// One 10-second deadline bounds both polling loops together.
		final long deadline = System.currentTimeMillis() + 10000;
		while (task.getProgressInPercent() <= 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		// 1000 of 100000 bytes is exactly 1 percent, reported while the reply stalls.
		assertEquals(1, task.getProgressInPercent());
		task.abort();
		while (!DownloadService.isEmpty(DownloadService.GROUP_PROGRAMS) && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}

		// After the abort, the task has left its group, is marked aborted, has no service, and its
		// partial file is gone.
		assertTrue(DownloadService.isEmpty(DownloadService.GROUP_PROGRAMS));
		assertTrue(task.isAborted());
		assertNull(task.getService());
		assertFalse(file.exists());
	}

}
