/*
 * Checks StreamUtil.pump against in-memory streams. It must copy every byte and count them in a
 * BytePassProgress, and it may report the end only once the count reaches the announced length. An
 * abort set during a read must stop the loop before the next read. The bytes helper fills an array
 * with the low eight bits of each index, so a dropped or shifted chunk shows up in the array
 * comparison.
 */
package de.evlator.base.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamUtilTest {

	private static byte[] bytes(int count) {
		final byte[] data = new byte[count];
		for (int i = 0; i < count; i++) {
			data[i] = (byte) i;
		}
		return data;
	}

	@Test
	public void pumpCountsEveryByteAndEndsAtTheKnownLength() throws IOException {
		final byte[] data = bytes(20000);
		final StreamUtil.BytePassProgress progress = new StreamUtil.BytePassProgress();
		// Announcing one byte more than the 20000 sent makes the first pump end short, so isEnd
		// must stay false.
		progress.setLength(data.length + 1);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		StreamUtil.pump(new ByteArrayInputStream(data), out, progress);

		assertArrayEquals(data, out.toByteArray());
		assertEquals(data.length, progress.getProgressed());
		// the stream ended one byte short of the announced length
		assertFalse(progress.isEnd());

		// a resumed reply announces only the rest; the count goes on from what has passed
		progress.setResumeable(true);
		progress.setLength(1);
		StreamUtil.pump(new ByteArrayInputStream(new byte[] { 7 }), out, progress);
		// With resumeable set, setLength(1) is expected to add to the 20000 bytes already passed,
		// giving 20001. The one extra byte pumped then brings the count up to exactly that length.
		assertEquals(data.length + 1, progress.getLength());
		assertTrue(progress.isEnd());

		// a reply that cannot resume sends everything again, so the count restarts
		progress.setResumeable(false);
		assertEquals(0, progress.getProgressed());
	}

	@Test
	public void abortStopsPumpBeforeTheNextRead() throws IOException {
		final byte[] data = bytes(50000);
		final StreamUtil.BytePassProgress progress = new StreamUtil.BytePassProgress();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A one-element array, so the anonymous stream can count its reads; a plain local int
		// could not be changed from inside it.
		final int[] reads = new int[1];

		StreamUtil.pump(new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int read(byte[] b) throws IOException {
				reads[0]++;
				// Aborting inside the first read still lets that chunk through, and pump must
				// check the flag before reading again. That is why one read and a non-empty but
				// partial output are expected. The partial size relies on pump asking for fewer
				// than 50000 bytes per read.
				progress.abort();
				return super.read(b);
			}
		}, out, progress);

		assertEquals(1, reads[0]);
		assertTrue(out.size() > 0 && out.size() < data.length);
		assertEquals(out.size(), progress.getProgressed());
		assertArrayEquals(Arrays.copyOf(data, out.size()), out.toByteArray());
		assertTrue(progress.isAborted());
		assertFalse(progress.isEnd());
	}

}
