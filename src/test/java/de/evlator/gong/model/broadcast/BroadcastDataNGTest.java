/*
 * Loads programme data from the local test server through BroadcastFactoryNG and checks what comes
 * back: all channels at a time, a genre filter, a person search and the details of one broadcast.
 * load registers the listener, enqueues the request and blocks until the listener has heard done
 * or a failure, then demands that done was the last event, so a failed load shows its message in
 * the assert. Events pile up in one list per test, which is why a test that loads twice clears it
 * in between.
 */
package de.evlator.gong.model.broadcast;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BroadcastDataNGTest {

	private final List<String> aEvents = new ArrayList<>();

	private final IBroadcastDataNGListener aListener = new IBroadcastDataNGListener() {
		public void onBroadcastDataStart(BroadcastDataNG data) { aEvents.add("start"); }
		public void onBroadcastDataUpdate(BroadcastDataNG data) { aEvents.add("update"); }
		public void onBroadcastDataDone(BroadcastDataNG data) { aEvents.add("done"); }
		public void onBroadcastDataFailed(BroadcastDataNG data, String message, int status) { aEvents.add("failed " + message); }
	};

	/**
	 * Now in epoch seconds, taken once in setUp so every request of a test uses the same time.
	 */
	private int aNow;

	@Before
	public void setUp() throws Exception {
		TestServer.startWithSession();
		aNow = (int) (System.currentTimeMillis() / 1000L);
	}

	private BroadcastDataNG load(final BroadcastDataNG pData) {
		pData.addListener(aListener);
		BroadcastFactoryNG.enqueue(pData);
		TestServer.await(() -> aEvents.contains("done") || aEvents.stream().anyMatch(e -> e.startsWith("failed")));
		assertEquals("done", aEvents.get(aEvents.size() - 1));
		return pData;
	}

	@Test
	public void programmeOfAllChannelsAtTimeIsLoadedInChunksEachRowTheChannelsDayFromItsFirstBroadcast() {
		final int[] channels = ChannelGroup.ALL_MAIN.getChannels();
		final BroadcastDataNG data = load(BroadcastDataNG.obtainProgramByStation(aNow, false, channels));

		// All rows of the channel group are loaded, and done counts up to the row count.
		assertEquals(8, data.rowCount);
		assertEquals(data.rowCount, data.done);
		assertTrue("more rows than one chunk report an update first", aEvents.contains("update"));
		// Broadcast times are German clock time, so the local now is mapped before it is compared
		// with them.
		final int remoteNow = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(aNow);
		for (int row = 0; row < channels.length; row++) {
			final int channel = channels[row];
			// Each row starts at position 0, holds only its own channel's broadcasts, and one of
			// them runs at the mapped now.
			assertEquals(0, data.rowPositions[row]);
			assertTrue(Arrays.stream(data.rows[row].broadcasts).allMatch(b -> b.channelId == channel));
			assertTrue(Arrays.stream(data.rows[row].broadcasts).anyMatch(b -> b.time <= remoteNow && remoteNow < b.timeEnd));
		}
		// One broadcast id per channel row.
		assertEquals(channels.length, data.getBroadcastIds().length);
		final BroadcastNG first = data.rows[0].broadcasts[0];
		// The broadcast after a row's first one is that row's second.
		assertEquals(data.rows[0].broadcasts[1], BroadcastFactoryNG.findBroadcastAfterFast(first));
	}

	@Test
	public void programmeByGenreHoldsOnlyThatGenreInSparseRows() {
		final BroadcastDataNG data = load(BroadcastDataNG.obtainProgramByGenre(aNow, false, 3, ChannelGroup.ALL_MAIN.getChannels()));

		int found = 0;
		for (final BroadcastChannelNG row : data.rows) {
			// Genre 3 rows are sparse, and every broadcast has exactly the bitmask 1 << 2, so no
			// other genre bit may be set.
			assertTrue(row.sparse);
			for (final BroadcastNG broadcast : row.broadcasts) {
				assertEquals(1 << 2, broadcast.genres);
				found++;
			}
		}
		assertTrue(found > 0);
	}

	@Test
	public void searchByPersonFindsTheBroadcastsOfThatPersonOnly() {
		// Only the person argument is set; the first broadcast of every row must be one of the two
		// titles expected for that person.
		final BroadcastDataNG data = load(BroadcastDataNG.obtainProgramBySearch(aNow, false, null, null, "clara meer", null,
				ChannelGroup.ALL_MAIN.getChannels()));

		assertTrue(data.rows.length > 0);
		for (final BroadcastChannelNG row : data.rows) {
			final String title = row.broadcasts[0].title;
			assertTrue(title, title.equals("Wunder der Tiefsee") || title.equals("Planet der Vögel"));
		}
	}

	@Test
	public void detailsCarryDescriptionPersonsAndLaterReruns() {
		// A title search starting one day before now supplies the broadcast id for the details
		// request.
		final BroadcastDataNG search = load(BroadcastDataNG.obtainProgramBySearch(aNow - 86400, false, "Kommissar", null, null, null,
				ChannelGroup.ALL_MAIN.getChannels()));
		final long id = search.rows[0].broadcasts[0].id;
		// Cleared so the next load waits for its own done rather than returning at once on this
		// one.
		aEvents.clear();

		final BroadcastDataNG details = load(BroadcastDataNG.obtainDetails(id, 0, -1, true));

		final BroadcastNG broadcast = details.broadcast;
		assertNotNull(broadcast);
		assertEquals(id, broadcast.id);
		assertNotNull(broadcast.description);
		// The persons list ends with the entry Regie.
		assertEquals("Regie", broadcast.persons[broadcast.persons.length - 1]);
		assertTrue(broadcast.rebroadcasts.length > 0);
		// Every rerun lies later than the broadcast itself.
		for (final SubBroadcastNG rerun : broadcast.rebroadcasts) assertTrue(rerun.time > broadcast.time);
		assertTrue(broadcast.moreEpisodes.length > 0);
		// Details built from the rerun list report the first rerun's id first.
		assertEquals(broadcast.rebroadcasts[0].id, BroadcastDataNG.obtainDetails(broadcast.rebroadcasts).getBroadcastIds()[0]);
	}
}
