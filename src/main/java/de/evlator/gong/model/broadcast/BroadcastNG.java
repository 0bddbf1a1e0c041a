/*
 * Turns one broadcast object of the feed's JSON into immutable fields and formats its times for
 * display. The constructor reads every key with a default, so absent keys give 0, -1 or null
 * rather than an exception. Text goes through text, string arrays through strings, and reruns and
 * episodes through SubBroadcastNG.fromJson. Every time string comes from formatRemote, which
 * renders epoch seconds in the remote zone of BroadcastFactoryNG, so the clock time is the same on
 * any device.
 */
package de.evlator.gong.model.broadcast;

import de.evlator.gong.model.Genre;
import de.evlator.gong.model.session.AbstractSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * A broadcast of the feed. Times are epoch seconds of the remote (German) programme. flags: 0x7
 * tip level, 0x8 stereo, 0x30 dolby, 0x40 subtitles, 0x80 live, 0x100 16:9, 0x200 b/w, 0x400 dual
 * channel, 0x1000 HD, 0x2000 audio comment, 0x10000 image gallery, 0x800000 streaming.
 */
public class BroadcastNG {

	public static final BroadcastNG[] EMPTY = new BroadcastNG[0];

	public final long id;
	public final int channelId;
	public final int time;
	public final int timeEnd;
	public final String title;
	public final String episodeTitle;
	public final String season;
	public final String episode;
	public final String year;
	public final String country;
	/** genre text shown with the broadcast */
	public final String genre;
	/** genre ids as bits: bit id-1 */
	public final int genres;
	public final int flags;
	public final String description;
	public final String image;
	public final String imageDetail;
	/** name/role pairs */
	public final String[] persons;
	/** label/value pairs */
	public final String[] moreInfo;
	public final String[] ratingsStr;
	public final byte[] ratingsInt;
	public final String imdbLink;
	public final String streamWSELink;
	public final long afterId;
	public final int afterTime;
	private final String afterTitle;
	private final int fsk;
	private final String extra;
	public final SubBroadcastNG[] rebroadcasts;
	public final SubBroadcastNG[] moreEpisodes;

	/** The text under the name; null where it is absent or JSON null (optString would give "null"). */
	static String text(final JSONObject pJson, final String pName) {
		// optString turns a non-string value into its text, so a numeric season 3 gives "3".
		return pJson.isNull(pName) ? null : pJson.optString(pName);
	}

	public BroadcastNG(final JSONObject pJson) {
		id = pJson.optLong("id");
		// channelId, afterId and fsk default to -1 when absent; the other numbers default to 0.
		channelId = pJson.optInt("channelId", -1);
		time = pJson.optInt("time");
		timeEnd = pJson.optInt("timeEnd");
		title = text(pJson, "title");
		episodeTitle = text(pJson, "episodeTitle");
		season = text(pJson, "season");
		episode = text(pJson, "episode");
		year = text(pJson, "year");
		country = text(pJson, "country");
		genre = text(pJson, "genre");
		genres = pJson.optInt("genres");
		flags = pJson.optInt("flags");
		description = text(pJson, "description");
		image = text(pJson, "image");
		imageDetail = text(pJson, "imageDetail");
		persons = strings(pJson.optJSONArray("persons"));
		moreInfo = strings(pJson.optJSONArray("moreInfo"));
		ratingsStr = strings(pJson.optJSONArray("ratingsStr"));
		final JSONArray ratings = pJson.optJSONArray("ratingsInt");
		// ratingsInt stays null without the key; each entry is narrowed to a byte, so only values
		// from -128 to 127 keep their value.
		ratingsInt = ratings == null ? null : new byte[ratings.length()];
		for (int i = 0; ratingsInt != null && i < ratingsInt.length; i++) ratingsInt[i] = (byte) ratings.optInt(i);
		imdbLink = text(pJson, "imdbLink");
		streamWSELink = text(pJson, "streamWSELink");
		afterId = pJson.optLong("afterId", -1);
		afterTime = pJson.optInt("afterTime");
		afterTitle = text(pJson, "afterTitle");
		fsk = pJson.optInt("fsk", -1);
		extra = text(pJson, "extra");
		rebroadcasts = SubBroadcastNG.fromJson(pJson.optJSONArray("rebroadcasts"));
		moreEpisodes = SubBroadcastNG.fromJson(pJson.optJSONArray("moreEpisodes"));
	}

	private static String[] strings(final JSONArray pArray) {
		// No array gives null, not an empty one; a JSON null entry stays null instead of becoming
		// "null".
		if (pArray == null) return null;
		final String[] result = new String[pArray.length()];
		for (int i = 0; i < result.length; i++) result[i] = pArray.isNull(i) ? null : pArray.optString(i);
		return result;
	}

	static String formatRemote(final String pPattern, final int pTime) {
		// A new SimpleDateFormat per call shares no formatter state between threads; the German
		// locale gives German day names for EE.
		final SimpleDateFormat format = new SimpleDateFormat(pPattern, Locale.GERMAN);
		format.setTimeZone(BroadcastFactoryNG.getRemoteTimeZone());
		// 1000L makes the product a long; in int arithmetic it would overflow beyond about 24 days
		// of seconds.
		return format.format(new Date(pTime * 1000L));
	}

	private static String clean(final String pText) {
		// Trims and folds each run of whitespace, line breaks included, to one space, so "  A\n  B
		// " becomes "A B"; null stays null.
		return pText == null ? null : pText.trim().replaceAll("\\s+", " ");
	}

	public String getCleanTitle() {
		return clean(title);
	}

	public String getCleanAfterTitle() {
		return clean(afterTitle);
	}

	/** Length in minutes. */
	public int getDuration() {
		// Integer division truncates: 5400 seconds give 90 and 119 seconds give 1; with timeEnd
		// absent (0) the result is negative.
		return (timeEnd - time) / 60;
	}

	/** Age rating (0, 6, 12, 16, 18) or -1 if none. */
	public int getFSK() {
		return fsk;
	}

	public boolean hasExtra() {
		return extra != null && extra.length() > 0;
	}

	public String getExtra() {
		return extra;
	}

	/** The ids of the broadcast's genres that are shown with a broadcast. */
	public int[] getGenreFiltered() {
		// Fills a buffer of 32 ids and trims it with copyOf. For genres 0b101, bits 0 and 2 are
		// set, giving ids 1 and 3. Each is kept unless its Genre is known and hidden, so ids
		// unknown to the session, as before the base data arrive, are kept.
		final int[] ids = new int[32];
		int n = 0;
		for (int id = 1; id <= 32; id++) {
			if ((genres & (1 << (id - 1))) != 0) {
				final Genre genreItem = AbstractSession.getGenreById(id);
				if (genreItem == null || !genreItem.isHiddenForBroadcast()) ids[n++] = id;
			}
		}
		return Arrays.copyOf(ids, n);
	}

	/** The day of the start, e.g. "Mo 05.05.". */
	public String getNormalizedDateString() {
		return formatRemote("EE dd.MM.", time);
	}

	/** The day of the start with its year, e.g. "Mo 05.05.2025". */
	public String getNormalizedDateYearString() {
		return formatRemote("EE dd.MM.yyyy", time);
	}

	public String getNormalizedTimeString() {
		return formatRemote("HH:mm", time);
	}

	public String getNormalizedTimeEndString() {
		return formatRemote("HH:mm", timeEnd);
	}

	/** The time as "20.15". */
	public static String getNormalizedTimeStringWithPoint(final int pTime) {
		return formatRemote("HH.mm", pTime);
	}

	@Override
	public String toString() {
		return id + " " + getNormalizedDateString() + " " + getNormalizedTimeString() + " " + title;
	}
}
