package de.evlator.httpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.evlator.jsonx.JsonException;
import de.evlator.jsonx.JsonReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientJsonReaderTaskTest {

	private HttpServer server;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; getUrl reads the real one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the data path answers 200 with the data body; every other path gets 404 and an
			// error body.
			final boolean found = exchange.getRequestURI().getPath().equals("/data.json");
			final byte[] body = (found ? "{\"name\":\"Tagesschau\",\"ids\":[3,4]}" : "{\"error\":1}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private class Task extends HttpClientJsonReaderTask {
		/**
		 * Counted down once by whichever ending comes first.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		final String path;
		String name;
		int idSum;
		int failure;

		Task(final String path) {
			this.path = path;
		}

		@Override
		public URL getUrl() throws MalformedURLException {
			return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
		}

		@Override
		protected void onProcess(final JsonReader reader) throws IOException, JsonException {
			reader.beginObject();
			while (reader.hasNext()) {
				final String key = reader.nextName();
				if ("name".equals(key)) {
					// Keeps the name; any other key holding an array adds its ints to idSum, so
					// [3,4] gives 7.
					name = reader.optString(null);
				} else if (reader.optBeginArray()) {
					while (reader.hasNext()) {
						idSum += reader.optInt(0);
					}
					reader.endArray();
				}
			}
			reader.endObject();
		}

		@Override
		public void onFinish() {
			done.countDown();
		}

		@Override
		protected void onFailure(final int errorCode, final int suggestionCode, final Throwable exception) {
			failure = errorCode;
			done.countDown();
		}
	}

	@Test
	public void jsonIsFetchedAndRead() throws Exception {
		final Task task = new Task("/data.json");
		task.execute(3);
		assertTrue(task.done.await(10, TimeUnit.SECONDS));
		assertEquals(6, task.getState());
		assertEquals(200, task.getLastResponseCode());
		assertEquals("Tagesschau", task.name);
		assertEquals(7, task.idSum);
		assertTrue(task.isFinished());
	}

	@Test
	public void errorStatusFails() throws Exception {
		final Task task = new Task("/missing");
		task.execute(3);
		assertTrue(task.done.await(10, TimeUnit.SECONDS));
		assertEquals(7, task.getState());
		assertEquals(404, task.getLastResponseCode());
		// A 404 fails as an HTTP status error.
		assertEquals(HttpClient.ERROR_HTTP_STATUS, task.failure);
	}

	@Test
	public void unreachableServerFailsAfterItsTries() throws Exception {
		final Task task = new Task("/data.json");
		// With the server down, every connect fails.
		server.stop(0);
		// Two connect tries before the task gives up.
		task.setConnectTriesMax(2);
		task.execute(0);
		// No wait on the latch here: the asserts need the run to be over when execute(0) returns,
		// ending as a connection failure with the last exception kept.
		assertEquals(7, task.getState());
		assertEquals(HttpClient.ERROR_CONNECTION, task.failure);
		assertNotNull(task.getLastHttpClientException());
	}
}
