/*
 * Describes one request for broadcasts and collects its answer. An obtain method builds the
 * request. BroadcastFactoryNG asks nextRows and createUrl for each feed call, hands each answer to
 * apply on the main thread, and then tells the listeners through the notify methods. Multi-channel
 * types (2, 3) fill their per-channel rows chunk by chunk and count done per row; all other types
 * are complete after one answer. rowPositions holds, per row, the index of the broadcast to show,
 * or -1 for none.
 */
package de.evlator.gong.model.broadcast;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import de.evlator.gong.model.session.AbstractSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Broadcasts asked of the feed, in rows. type 1: the day of one channel (one row); 2: current and
 * next broadcast per channel; 3: the day of several channels (a row each, from its first
 * broadcast); 4: highlights, all in one row; 5: details by broadcast ids; 6: one genre's broadcasts and
 * 7: search hits, one (sparse) row per broadcast. rowCount counts the parts to load, done the parts
 * loaded. BroadcastFactoryNG loads it once enqueued.
 */
public class BroadcastDataNG implements Parcelable {

	public final int type;
	/** the asked (local) time */
	public int date;
	/** start of the remote day of the asked time */
	public final int day;
	/**
	 * Per row, the loaded channel, or null while its part is pending. Types 4, 6 and 7 replace the
	 * whole array when their answer comes.
	 */
	public BroadcastChannelNG[] rows;
	/**
	 * Types 2 and 3 count one part per channel, type 5 one per asked id, and all others 1.
	 */
	public final int rowCount;
	public int done;
	public int[] rowChannelIds;
	public int[] rowPositions;
	public long[] broadcastIds;
	/** type 5 with one id: the broadcast once loaded */
	public BroadcastNG broadcast;
	/**
	 * The single asked id, or Long.MIN_VALUE when the request holds none or several.
	 */
	public final long broadcastId;
	public final int genre;
	public final int[] inChannelIds;
	public final String searchTitle;
	public final String searchText;
	public final String searchPerson;
	public final String searchAll;

	/** list from the asked time on instead of from the start of its day */
	private final boolean aFromTime;
	/** type 5: load the full details */
	private final boolean aFull;

	private final ArrayList<IBroadcastDataNGListener> aListeners = new ArrayList<>();
	private IBroadcastLoadDirectionAdapter aLoadDirectionAdapter;
	private boolean aWeak;
	private boolean aRecycled;
	/**
	 * Set and cleared by BroadcastFactoryNG while a request is running.
	 */
	boolean aLoading;
	/** rows of a multi-channel type requested and not yet answered */
	private boolean[] aRowsRequested;

	private BroadcastDataNG(final int pType, final int pDate, final boolean pFromTime, final int[] pChannels, final int pGenre,
			final String pTitle, final String pText, final String pPerson, final String pAll, final long[] pIds, final boolean pFull) {
		type = pType;
		date = pDate;
		// The asked local time is first read as the same clock time in the remote zone, then cut
		// to the start of that remote day.
		day = BroadcastFactoryNG.alignRemoteDay(BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(pDate));
		aFromTime = pFromTime;
		inChannelIds = pChannels == null ? new int[0] : pChannels.clone();
		genre = pGenre;
		searchTitle = pTitle;
		searchText = pText;
		searchPerson = pPerson;
		searchAll = pAll;
		broadcastIds = pIds == null ? new long[0] : pIds;
		broadcastId = broadcastIds.length == 1 ? broadcastIds[0] : Long.MIN_VALUE;
		aFull = pFull;
		// Every channel gets a row. rowPositions start at -1, meaning nothing to show until apply
		// fills the row. rowChannelIds shares the inChannelIds array.
		if (isMultiChannel()) {
			rowCount = inChannelIds.length;
			rows = new BroadcastChannelNG[rowCount];
			rowChannelIds = inChannelIds;
			rowPositions = new int[rowCount];
			Arrays.fill(rowPositions, -1);
			aRowsRequested = new boolean[rowCount];
		}
		else if (type == 1 || type == 4) {
			rowCount = 1;
			rows = new BroadcastChannelNG[1];
			rowChannelIds = inChannelIds;
			rowPositions = new int[] { 0 };
		}
		else if (type == 5) {
			// a row for each asked broadcast, in the order asked
			rowCount = broadcastIds.length;
			rows = new BroadcastChannelNG[rowCount];
			rowChannelIds = new int[rowCount];
			rowPositions = new int[rowCount];
		}
		else {
			rowCount = 1;
			rows = BroadcastChannelNG.EMPTY;
			rowChannelIds = new int[0];
			rowPositions = new int[0];
		}
	}

	private boolean isMultiChannel() {
		return type == 2 || type == 3;
	}

	public static BroadcastDataNG obtainProgramByStation(final int pTime, final boolean pFromTime, final int pChannelId) {
		return new BroadcastDataNG(1, pTime, pFromTime, new int[] { pChannelId }, 0, null, null, null, null, null, false);
	}

	public static BroadcastDataNG obtainProgramByStation(final int pTime, final boolean pFromTime, final int[] pChannelIds) {
		return new BroadcastDataNG(3, pTime, pFromTime, pChannelIds, 0, null, null, null, null, null, false);
	}

	public static BroadcastDataNG obtainProgramByGenre(final int pTime, final boolean pFromTime, final int pGenreId, final int[] pChannelIds) {
		return new BroadcastDataNG(6, pTime, pFromTime, pChannelIds, pGenreId, null, null, null, null, null, false);
	}

	public static BroadcastDataNG obtainCurrentNext(final int pTime, final int[] pChannelIds) {
		// Current-next always asks from the asked time rather than from the start of its day.
		return new BroadcastDataNG(2, pTime, true, pChannelIds, 0, null, null, null, null, null, false);
	}

	/** Search in title, description, persons or all of them; null criteria are not used. */
	public static BroadcastDataNG obtainProgramBySearch(final int pTime, final boolean pFromTime, final String pTitle, final String pText,
			final String pPerson, final String pAll, final int[] pChannelIds) {
		return new BroadcastDataNG(7, pTime, pFromTime, pChannelIds, 0, pTitle, pText, pPerson, pAll, null, false);
	}

	public static BroadcastDataNG obtainHighlights(final int pTime) {
		return new BroadcastDataNG(4, pTime, false, null, 0, null, null, null, null, null, false);
	}

	/** Details of one broadcast; full adds description, persons, reruns and more episodes. */
	public static BroadcastDataNG obtainDetails(final long pId, final int pChannelId, final int pTime, final boolean pFull) {
		// A time of -1 is replaced by the current time in epoch seconds; channel 0 leaves the
		// channel list empty.
		return new BroadcastDataNG(5, pTime == -1 ? (int) (System.currentTimeMillis() / 1000L) : pTime, false,
				pChannelId == 0 ? null : new int[] { pChannelId }, 0, null, null, null, null, new long[] { pId }, pFull);
	}

	/** The list of reruns or episodes to page through in the details. */
	public static BroadcastDataNG obtainDetails(final SubBroadcastNG[] pBroadcasts) {
		final long[] ids = new long[pBroadcasts.length];
		for (int i = 0; i < ids.length; i++) ids[i] = pBroadcasts[i].id;
		// The first entry's time is the asked time. An empty array gives zero parts, which enqueue
		// treats as already complete.
		return new BroadcastDataNG(5, pBroadcasts.length > 0 ? pBroadcasts[0].time : (int) (System.currentTimeMillis() / 1000L), false,
				null, 0, null, null, null, null, ids, true);
	}

	/* ---------------- loading (BroadcastFactoryNG) ---------------- */

	/** Rows of the next request: up to pMax unloaded rows from the load direction on; empty for one-part types. */
	int[] nextRows(final int pMax) {
		if (!isMultiChannel()) return new int[0];
		// The adapter's row is clamped to the valid rows, and the search wraps round from there.
		// Chosen rows are marked requested, so the next call skips them until apply clears the
		// mark. Example: 10 rows, adapter 8, pMax 6, none loaded: rows 8, 9, 0, 1, 2, 3.
		final int start = aLoadDirectionAdapter == null ? 0 : Math.max(0, Math.min(rowCount - 1, aLoadDirectionAdapter.calulateLoadDirection(this)));
		final int[] result = new int[pMax];
		int n = 0;
		for (int k = 0; k < rowCount && n < pMax; k++) {
			final int row = (start + k) % rowCount;
			if (rows[row] == null && !aRowsRequested[row]) {
				result[n++] = row;
				aRowsRequested[row] = true;
			}
		}
		return Arrays.copyOf(result, n);
	}

	String createUrl(final int[] pRows) {
		final Uri.Builder builder = Uri.parse(AbstractSession.getDataRequestUrl()).buildUpon().appendEncodedPath("epg/list");
		final int remote = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(date);
		// Details ask only by ids, with "full" when set; the channel and time play no part in
		// their URL.
		if (type == 5) {
			builder.appendQueryParameter("ids", join(broadcastIds));
			if (aFull) builder.appendQueryParameter("full", "1");
			return builder.build().toString();
		}
		final int[] channels;
		if (isMultiChannel()) {
			channels = new int[pRows.length];
			// Multi-channel data asks only for the channels of the given rows. Example: rows [0,
			// 2] of channels {5, 7, 9} ask for 5,9.
			for (int i = 0; i < pRows.length; i++) channels[i] = inChannelIds[pRows[i]];
		}
		else channels = inChannelIds;
		if (type != 4) builder.appendQueryParameter("channels", join(channels));
		// Without aFromTime the list starts at the remote day's start. Searches (type 7) get no
		// upper bound; the others end where the remote day of the asked time ends.
		builder.appendQueryParameter("from", Integer.toString(aFromTime ? remote : day));
		if (type != 7) builder.appendQueryParameter("to", Integer.toString(BroadcastFactoryNG.endOfRemoteDay(remote)));
		if (type == 6) builder.appendQueryParameter("genre", Integer.toString(genre));
		if (type == 4) builder.appendQueryParameter("highlights", "1");
		if (searchTitle != null) builder.appendQueryParameter("title", searchTitle);
		if (searchText != null) builder.appendQueryParameter("text", searchText);
		if (searchPerson != null) builder.appendQueryParameter("person", searchPerson);
		if (searchAll != null) builder.appendQueryParameter("all", searchAll);
		return builder.build().toString();
	}

	private static String join(final int[] pValues) {
		final StringBuilder sb = new StringBuilder();
		// Example: {5, 9} gives "5,9".
		for (final int value : pValues) sb.append(sb.length() > 0 ? "," : "").append(value);
		return sb.toString();
	}

	private static String join(final long[] pValues) {
		final StringBuilder sb = new StringBuilder();
		for (final long value : pValues) sb.append(sb.length() > 0 ? "," : "").append(value);
		return sb.toString();
	}

	/** Takes the answer {"broadcasts":[…]} of a request for the rows (main thread). */
	void apply(final int[] pRows, final JSONObject pJson) {
		// Multi-channel answers may hold several channels, so each requested row keeps only its
		// own broadcasts. Every full row goes to the cache before type 2 trims it.
		final BroadcastNG[] all = BroadcastFactoryNG.parseBroadcasts(pJson.optJSONArray("broadcasts"));
		final int remote = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(date);
		if (isMultiChannel()) {
			for (final int row : pRows) {
				final BroadcastNG[] own = ofChannel(all, inChannelIds[row]);
				BroadcastChannelNG channel = new BroadcastChannelNG(inChannelIds[row], own, false);
				BroadcastFactoryNG.cache(channel);
				// the grids (overview, magazine) index a row of the day (type 3) from its first broadcast
				int position = 0;
				// Current-next keeps the running broadcast and the one after it. Example: ends
				// 100, 200 and 300 with remote time 150: running is 1, the row holds the
				// broadcasts at 1 and 2, and the position is 0. If nothing runs or follows, the
				// row is empty and the position is -1.
				if (type == 2) {
					final int running = channel.findPosition(remote);
					channel = new BroadcastChannelNG(channel.channelId, running < 0 ? BroadcastNG.EMPTY
							: Arrays.copyOfRange(own, running, Math.min(own.length, running + 2)), false);
					position = running < 0 ? -1 : 0;
				}
				rows[row] = channel;
				rowPositions[row] = position;
				// Clearing the request mark and counting the row lets BroadcastFactoryNG tell when
				// all rows are in.
				aRowsRequested[row] = false;
				done++;
			}
			return;
		}
		if (type == 1) {
			final BroadcastChannelNG channel = new BroadcastChannelNG(inChannelIds[0], ofChannel(all, inChannelIds[0]), false);
			BroadcastFactoryNG.cache(channel);
			rows[0] = channel;
		}
		else if (type == 5) {
			// a broadcast the feed no longer has leaves its row empty
			for (int i = 0; i < broadcastIds.length; i++) {
				for (final BroadcastNG b : all) {
					if (b.id == broadcastIds[i]) {
						// Each asked id gets a one-broadcast sparse row at its own index, so the
						// rows follow the asked order, not the answer's.
						rows[i] = new BroadcastChannelNG(b.channelId, new BroadcastNG[] { b }, true);
						rowChannelIds[i] = b.channelId;
						if (b.id == broadcastId) broadcast = b;
					}
				}
			}
		}
		else if (type == 4) setListRows(new ArrayList<>(Arrays.asList(new BroadcastChannelNG(0, all, true))));
		else {
			// Genre and search hits become one sparse row per broadcast, in the answer's order.
			// Highlights, above, share a single row under channel id 0.
			final ArrayList<BroadcastChannelNG> found = new ArrayList<>();
			for (final BroadcastNG b : all) found.add(new BroadcastChannelNG(b.channelId, new BroadcastNG[] { b }, true));
			setListRows(found);
		}
		// One answer completes every type that is not multi-channel.
		done = rowCount;
	}

	private void setListRows(final ArrayList<BroadcastChannelNG> pRows) {
		rows = pRows.toArray(BroadcastChannelNG.EMPTY);
		rowChannelIds = new int[rows.length];
		rowPositions = new int[rows.length];
		// rowPositions stay 0, so getBroadcastIds takes the first broadcast of each row.
		for (int i = 0; i < rows.length; i++) rowChannelIds[i] = rows[i].channelId;
	}

	private static BroadcastNG[] ofChannel(final BroadcastNG[] pAll, final int pChannelId) {
		final ArrayList<BroadcastNG> result = new ArrayList<>();
		for (final BroadcastNG b : pAll) {
			if (b.channelId == pChannelId) result.add(b);
		}
		return result.toArray(BroadcastNG.EMPTY);
	}

	/* ---------------- state ---------------- */

	/** The ids in the order shown: all of a channel's day, else the broadcast of each row. */
	public long[] getBroadcastIds() {
		// Details return the asked ids, found or not.
		if (type == 5) return broadcastIds;
		if (type == 1 || type == 4) {
			if (rows[0] == null) return new long[0];
			final long[] ids = new long[rows[0].broadcasts.length];
			for (int i = 0; i < ids.length; i++) ids[i] = rows[0].broadcasts[i].id;
			return ids;
		}
		final long[] ids = new long[rows.length];
		int n = 0;
		for (int i = 0; i < rows.length; i++) {
			// Rows not loaded yet, or with position -1, are skipped. Example: current-next over
			// three channels with nothing running on the second gives two ids.
			if (rows[i] != null && rowPositions[i] >= 0 && rowPositions[i] < rows[i].broadcasts.length) {
				ids[n++] = rows[i].broadcasts[rowPositions[i]].id;
			}
		}
		return Arrays.copyOf(ids, n);
	}

	public boolean isSameLocalDay(final int pTime) {
		// Compares local day starts, so two times on the same device date match whatever their
		// hour.
		return BroadcastFactoryNG.alignLocalDay(pTime) == BroadcastFactoryNG.alignLocalDay(date);
	}

	public boolean isLoading() {
		return aLoading;
	}

	public boolean isWeak() {
		return aWeak;
	}

	boolean isRecycled() {
		return aRecycled;
	}

	/** While weak (not shown), the data is not loaded further. */
	public void weaken() {
		// BroadcastFactoryNG checks this both in enqueue and after each partial answer, where it
		// drops the data from its queue.
		aWeak = true;
	}

	public void strengthen() {
		// Loading resumes only when enqueue is called again after this.
		aWeak = false;
	}

	/** Done with: no more loading, no more listeners. */
	public void recycle() {
		// Leaving the queue first means an answer still under way is dropped in deliver.
		BroadcastFactoryNG.remove(this);
		aRecycled = true;
		aListeners.clear();
		aLoadDirectionAdapter = null;
	}

	public void setLoadDirectionAdapter(final IBroadcastLoadDirectionAdapter pAdapter) {
		aLoadDirectionAdapter = pAdapter;
	}

	public void addListener(final IBroadcastDataNGListener pListener) {
		// Null, and a listener already present, are ignored.
		if (pListener != null && !aListeners.contains(pListener)) aListeners.add(pListener);
	}

	public void removeListener(final IBroadcastDataNGListener pListener) {
		aListeners.remove(pListener);
	}

	private IBroadcastDataNGListener[] listeners() {
		// A copy, so a listener may remove itself or others while being told.
		return aListeners.toArray(new IBroadcastDataNGListener[0]);
	}

	void notifyStart() {
		for (final IBroadcastDataNGListener listener : listeners()) listener.onBroadcastDataStart(this);
	}

	void notifyUpdate() {
		for (final IBroadcastDataNGListener listener : listeners()) listener.onBroadcastDataUpdate(this);
	}

	void notifyDone() {
		for (final IBroadcastDataNGListener listener : listeners()) listener.onBroadcastDataDone(this);
	}

	void notifyFailed(final String pMessage, final int pStatus) {
		for (final IBroadcastDataNGListener listener : listeners()) listener.onBroadcastDataFailed(this, pMessage, pStatus);
	}

	@Override
	public String toString() {
		return "type=" + type + " date=" + date + " channels=" + Arrays.toString(inChannelIds) + " genre=" + genre
				+ " search=" + searchTitle + "/" + searchText + "/" + searchPerson + "/" + searchAll + " " + done + "/" + rowCount;
	}

	/* ---------------- Parcelable: the request travels, the rows are loaded again ---------------- */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel pOut, final int pFlags) {
		// Only the request is written; rows, done, listeners and the weak state start fresh on the
		// other side.
		pOut.writeInt(type);
		pOut.writeInt(date);
		pOut.writeInt(aFromTime ? 1 : 0);
		pOut.writeIntArray(inChannelIds);
		pOut.writeInt(genre);
		pOut.writeString(searchTitle);
		pOut.writeString(searchText);
		pOut.writeString(searchPerson);
		pOut.writeString(searchAll);
		pOut.writeLongArray(broadcastIds);
		pOut.writeInt(aFull ? 1 : 0);
	}

	public static final Creator<BroadcastDataNG> CREATOR = new Creator<BroadcastDataNG>() {
		@Override
		public BroadcastDataNG createFromParcel(final Parcel pIn) {
			// Java evaluates arguments left to right, so these reads follow the write order in
			// writeToParcel; both must change together.
			return new BroadcastDataNG(pIn.readInt(), pIn.readInt(), pIn.readInt() != 0, pIn.createIntArray(), pIn.readInt(),
					pIn.readString(), pIn.readString(), pIn.readString(), pIn.readString(), pIn.createLongArray(), pIn.readInt() != 0);
		}

		@Override
		public BroadcastDataNG[] newArray(final int pSize) {
			return new BroadcastDataNG[pSize];
		}
	};
}
