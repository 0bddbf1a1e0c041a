/*
 * Runs every feed request on one background thread. enqueue adds the data to the queue and calls
 * next, which takes the next rows, builds the URL and fetches it. deliver then runs on the main
 * thread and applies the answer; it either finishes, asks for the next chunk, or reports the
 * failure. Full channel rows land in a cache keyed by start time, which the find methods read. The
 * time methods convert between device and remote clock fields and find day bounds in either zone.
 */
package de.evlator.gong.model.broadcast;

import android.os.Handler;
import android.os.Looper;

import de.evlator.gong.model.session.AbstractSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads enqueued broadcast data from the feed on a background thread and hands the results to the
 * data and its listeners on the main thread. Multi-channel data is loaded in chunks of rows, first
 * from the row its load direction adapter names. Also holds the time rules: the programme runs in
 * the remote (German) time zone, the device in its local one.
 */
public final class BroadcastFactoryNG {

	private static final TimeZone REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");

	/** rows per request of multi-channel data */
	static final int CHUNK_ROWS = 6;

	/**
	 * One thread, so the requests of all data run one at a time, in the order they were handed
	 * over.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	/** data that is enqueued and not yet complete */
	private static final Set<BroadcastDataNG> QUEUE = new HashSet<>();

	/** complete channel days loaded so far: channel id -> start time -> broadcast */
	private static final Map<Integer, TreeMap<Integer, BroadcastNG>> CACHE = new HashMap<>();

	private BroadcastFactoryNG() {
	}

	/* ---------------- loading ---------------- */

	/** Loads what the data still lacks; does nothing for complete, weak or recycled data. */
	public static void enqueue(final BroadcastDataNG pData) {
		// A failed QUEUE.add means the data is already loading, so the listeners are not told a
		// second start.
		if (pData == null || pData.isRecycled() || pData.isWeak() || pData.done >= pData.rowCount) return;
		if (!QUEUE.add(pData)) return;
		pData.notifyStart();
		next(pData);
	}

	/** Stops loading the data; a request under way is dropped when it returns. */
	public static void remove(final BroadcastDataNG pData) {
		// aLoading is cleared only for data that was queued.
		if (pData != null && QUEUE.remove(pData)) pData.aLoading = false;
	}

	static boolean isEnqueued(final BroadcastDataNG pData) {
		return QUEUE.contains(pData);
	}

	private static void next(final BroadcastDataNG pData) {
		// Rows are taken and marked requested on the calling thread, before the request starts.
		final int[] rows = pData.nextRows(CHUNK_ROWS);
		final String url = pData.createUrl(rows);
		pData.aLoading = true;
		EXECUTOR.execute(() -> {
			JSONObject json = null;
			String message = null;
			int status = 0;
			try (Response response = AbstractSession.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
				status = response.code();
				// A success whose body isn't valid JSON ends in the catch with that status still
				// set; an IOException before the answer leaves status 0.
				if (response.isSuccessful()) json = new JSONObject(response.body().string());
				else message = "Die Programmdaten konnten nicht geladen werden (" + status + ").";
			}
			catch (IOException | JSONException e) {
				message = "Die Programmdaten konnten nicht geladen werden.";
			}
			// Final copies, so the posted lambda can capture them.
			final JSONObject result = json;
			final String failure = message;
			final int httpStatus = status;
			new Handler(Looper.getMainLooper()).post(() -> deliver(pData, rows, result, failure, httpStatus));
		});
	}

	private static void deliver(final BroadcastDataNG pData, final int[] pRows, final JSONObject pJson, final String pMessage, final int pStatus) {
		// Data removed or recycled while its request ran is dropped here without any notification.
		if (!QUEUE.contains(pData) || pData.isRecycled()) return;
		if (pJson == null) {
			// A failure ends the load: the data leaves the queue and is not retried here.
			QUEUE.remove(pData);
			pData.aLoading = false;
			pData.notifyFailed(pMessage, pStatus);
			return;
		}
		pData.apply(pRows, pJson);
		// Complete data gets a last update followed by done. Otherwise the update comes first, and
		// the next chunk follows unless the data was weakened meanwhile.
		if (pData.done >= pData.rowCount) {
			QUEUE.remove(pData);
			pData.aLoading = false;
			pData.notifyUpdate();
			pData.notifyDone();
		}
		else {
			pData.notifyUpdate();
			if (!pData.isWeak()) next(pData);
			else remove(pData);
		}
	}

	/** Keeps a complete channel day for the findBroadcast*Fast look-ups. */
	static void cache(final BroadcastChannelNG pRow) {
		// Sparse rows are only parts of a day and stay out. Entries are keyed by start time, so a
		// reloaded day overwrites the same starts; nothing here ever removes entries.
		if (pRow.sparse) return;
		TreeMap<Integer, BroadcastNG> channel = CACHE.get(pRow.channelId);
		if (channel == null) CACHE.put(pRow.channelId, channel = new TreeMap<>());
		for (final BroadcastNG broadcast : pRow.broadcasts) channel.put(broadcast.time, broadcast);
	}

	static BroadcastNG[] parseBroadcasts(final JSONArray pArray) {
		if (pArray == null) return BroadcastNG.EMPTY;
		final BroadcastNG[] result = new BroadcastNG[pArray.length()];
		// Each array entry becomes one BroadcastNG, in the array's order.
		for (int i = 0; i < result.length; i++) result[i] = new BroadcastNG(pArray.optJSONObject(i));
		return result;
	}

	/** The loaded broadcast running at the remote time on the channel, or null. */
	public static BroadcastNG findBroadcastFast(final int pChannelId, final int pTime) {
		final TreeMap<Integer, BroadcastNG> channel = CACHE.get(pChannelId);
		// floorEntry finds the last broadcast starting at or before the time, and it counts only
		// if it ends after that time. Example: starts 100 (end 200) and 200 (end 300): time 250
		// gives the one at 200, and time 300 gives null.
		final Map.Entry<Integer, BroadcastNG> entry = channel == null ? null : channel.floorEntry(pTime);
		return entry != null && entry.getValue().timeEnd > pTime ? entry.getValue() : null;
	}

	/** The loaded broadcast following on the same channel, or null. */
	public static BroadcastNG findBroadcastAfterFast(final BroadcastNG pBroadcast) {
		final TreeMap<Integer, BroadcastNG> channel = pBroadcast == null ? null : CACHE.get(pBroadcast.channelId);
		// Neighbours are found by start time among cached broadcasts only, so a day not yet loaded
		// gives null.
		final Map.Entry<Integer, BroadcastNG> entry = channel == null ? null : channel.higherEntry(pBroadcast.time);
		return entry == null ? null : entry.getValue();
	}

	/** The loaded broadcast before it on the same channel, or null. */
	public static BroadcastNG findBroadcastBeforeFast(final BroadcastNG pBroadcast) {
		final TreeMap<Integer, BroadcastNG> channel = pBroadcast == null ? null : CACHE.get(pBroadcast.channelId);
		final Map.Entry<Integer, BroadcastNG> entry = channel == null ? null : channel.lowerEntry(pBroadcast.time);
		return entry == null ? null : entry.getValue();
	}

	/* ---------------- time rules ---------------- */

	public static TimeZone getRemoteTimeZone() {
		return REMOTE_TIME_ZONE;
	}

	public static Calendar getRemoteCalendar() {
		return Calendar.getInstance(REMOTE_TIME_ZONE);
	}

	public static Calendar getLocalCalendar() {
		return Calendar.getInstance();
	}

	private static ZoneId local() {
		return ZoneId.systemDefault();
	}

	private static ZoneId remote() {
		return REMOTE_TIME_ZONE.toZoneId();
	}

	/** The time with the same date and clock fields in the remote zone as the local time has here. */
	public static int mapTimeByFieldsFromLocalToRemote(final int pTime) {
		// Example: device in UTC, local 20:15 in winter: the same date at 20:15 in Berlin is 19:15
		// UTC, so the result is 3600 less.
		return (int) LocalDateTime.ofInstant(Instant.ofEpochSecond(pTime), local()).atZone(remote()).toEpochSecond();
	}

	/** The time with the same date and clock fields here as the remote time has in the remote zone. */
	public static int mapTimeByFieldsFromRemoteToLocal(final int pTime) {
		return (int) LocalDateTime.ofInstant(Instant.ofEpochSecond(pTime), remote()).atZone(local()).toEpochSecond();
	}

	/** Start of the local day of the time. */
	public static int alignLocalDay(final int pTime) {
		return alignDay(pTime, local());
	}

	/** Start of the remote day of the time. */
	static int alignRemoteDay(final int pTime) {
		return alignDay(pTime, remote());
	}

	private static int alignDay(final int pTime, final ZoneId pZone) {
		// Takes the calendar date in the zone and returns its first instant there.
		return (int) Instant.ofEpochSecond(pTime).atZone(pZone).toLocalDate().atStartOfDay(pZone).toEpochSecond();
	}

	/** The local day (its start) of a remote broadcast time, as the device shows the day. */
	public static int getLocalDay(final int pTime) {
		// Maps to local clock fields first, so a broadcast at 23:30 remote time falls on that date
		// here even when the zones differ.
		return alignLocalDay(mapTimeByFieldsFromRemoteToLocal(pTime));
	}

	/** Hours of the local day of the time: 23 or 25 on the days the clocks change, else 24. */
	public static int getLocalHoursOfDay(final int pTime) {
		return hoursOfDay(pTime, local());
	}

	/** Hours of the remote day of the time. */
	public static int getRemoteHoursOfDay(final int pTime) {
		return hoursOfDay(pTime, remote());
	}

	private static int hoursOfDay(final int pTime, final ZoneId pZone) {
		final java.time.LocalDate day = Instant.ofEpochSecond(pTime).atZone(pZone).toLocalDate();
		// Example: on the Berlin spring change day, the next midnight comes 23 hours after this
		// one, giving 23.
		return (int) ((day.plusDays(1).atStartOfDay(pZone).toEpochSecond() - day.atStartOfDay(pZone).toEpochSecond()) / 3600);
	}

	/** End (start of the next day) of the remote day of the time. */
	static int endOfRemoteDay(final int pTime) {
		final java.time.LocalDate day = Instant.ofEpochSecond(pTime).atZone(remote()).toLocalDate();
		// Example: a remote time of 21:00 gives the next remote midnight.
		return (int) day.plusDays(1).atStartOfDay(remote()).toEpochSecond();
	}
}
