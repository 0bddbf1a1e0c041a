package de.evlator.jsonx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonReaderWriterTest {

	@Test
	public void nestedDocumentWithEscapesIsRead() throws Exception {
		final JsonReader reader = new JsonReader("{\"list\":[1,{\"text\":\"a\\\"b\\\\c\\u0041\\n\"},-2.5e1],\"flag\":true,\"none\":null,\"skip\":{\"x\":[[]]},\"n\":\"7\"}");
		assertTrue(reader.optBeginObject());
		assertEquals("list", reader.nextName());
		assertTrue(reader.optBeginArray());
		assertEquals(1, reader.optInt(0));
		assertTrue(reader.optBeginObject());
		assertEquals("text", reader.nextName());
		assertEquals("a\"b\\cA\n", reader.optString(null));
		reader.endObject();
		assertEquals(-25.0, reader.optDouble(0), 0);
		reader.endArray();
		assertEquals("flag", reader.nextName());
		assertTrue(reader.optBoolean(false));
		assertEquals("none", reader.nextName());
		assertNull(reader.optString("default"));
		assertEquals("skip", reader.nextName());
		reader.skipValue();
		assertEquals("n", reader.nextName());
		assertEquals(7, reader.optInt(0));
		assertFalse(reader.hasNext());
		reader.endObject();
		reader.close();
	}

	@Test
	public void malformedInputIsRefused() throws Exception {
		for (final String json : new String[] { "{\"a\":}", "[1,]", "[-]", "{\"a\" 1}", "[tru]", "[\"open", "{'a':1}", "[1 2]" }) {
			final JsonReader reader = new JsonReader(json);
			try {
				reader.skipValue();
				fail(json);
			} catch (final Exception e) {
				assertTrue(json, e instanceof JsonException);
			}
		}
	}

	@Test
	public void closeChecksTrailingData() throws Exception {
		try {
			final JsonReader reader = new JsonReader("{} x");
			reader.skipValue();
			reader.close();
			fail();
		} catch (final Exception e) {
			assertTrue(e.getCause() instanceof MalformedJsonException);
		}
		try {
			final JsonReader reader = new JsonReader("[1, 2]");
			reader.beginArray();
			reader.close();
			fail();
		} catch (final Exception e) {
			assertTrue(e.getCause() instanceof JsonExpectException);
		}
		final JsonReader unchecked = new JsonReader("{} x", false);
		unchecked.skipValue();
		unchecked.close();
	}

	@Test
	public void writtenDocumentReadsBack() throws Exception {
		final JsonStringer stringer = new JsonStringer();
		final StringWriter stream = new StringWriter();
		final JsonStreamWriter streamWriter = new JsonStreamWriter(stream);
		for (final JsonWriter writer : new JsonWriter[] { stringer, streamWriter }) {
			writer.beginObject().name("text").value("q\"\\\n\t\u0001\u2028")
					.name("list").beginArray().value(3).value(4L).value(false, false).nullValue().endArray()
					.name("empty").beginObject().endObject()
					.name("yes").value(true)
					.endObject();
		}
		stringer.close();
		streamWriter.close();
		assertEquals(stringer.toString(), stream.toString());

		final JsonReader reader = new JsonReader(stringer.toString());
		reader.beginObject();
		assertEquals("text", reader.nextName());
		assertEquals("q\"\\\n\t\u0001\u2028", reader.optString(null));
		assertEquals("list", reader.nextName());
		reader.beginArray();
		assertEquals(3, reader.optInt(0));
		assertEquals(4L, reader.optLong(0));
		assertFalse(reader.optBoolean(true));
		assertNull(reader.optString("x"));
		reader.endArray();
		assertEquals("empty", reader.nextName());
		reader.beginObject();
		reader.endObject();
		assertEquals("yes", reader.nextName());
		assertTrue(reader.optBoolean(false));
		reader.endObject();
		reader.close();
	}

	@Test
	public void writerRefusesWhatDoesNotFitTheScope() throws Exception {
		final JsonStringer stringer = new JsonStringer();
		try {
			stringer.name("top");
			fail();
		} catch (final JsonExpectException expected) {
			// a name outside an object
		}
		stringer.beginObject().name("a");
		try {
			stringer.endObject();
			fail();
		} catch (final JsonExpectException expected) {
			// a name without value
		}
		try {
			stringer.close();
			fail();
		} catch (final IOException e) {
			assertTrue(e.getCause() instanceof JsonExpectException);
		}
	}
}
