/*
 * Parses programme time strings into epoch seconds and counts calendar days between today and a
 * time, all through java.time with the remote zone from BroadcastFactoryNG.
 */
package de.evlator.gong.model.broadcast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/** Day differences and time strings of the programme. */
public final class TimeUtil {

	private static final DateTimeFormatter[] DATE_TIME_FORMATS = {
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
	};

	private TimeUtil() {
	}

	/**
	 * Seconds of a "yyyy-MM-dd HH:mm[:ss]" or "yyyy-MM-dd" string in the remote (German) time,
	 * or -1 if there is none or it doesn't parse.
	 */
	public static int convertTimeFormatStringToTimeStamp(final String pText) {
		if (pText == null) return -1;
		final String text = pText.trim();
		final ZoneId zone = BroadcastFactoryNG.getRemoteTimeZone().toZoneId();
		// The formats are tried in order and the first that parses wins: a string with minutes but
		// no seconds fails the first two and matches the third. Only a bare date reaches
		// LocalDate.parse below, which counts from midnight.
		for (final DateTimeFormatter format : DATE_TIME_FORMATS) {
			try {
				return (int) LocalDateTime.parse(text, format).atZone(zone).toEpochSecond();
			}
			catch (DateTimeParseException e) {
				// next format
			}
		}
		try {
			return (int) LocalDate.parse(text).atStartOfDay(zone).toEpochSecond();
		}
		catch (DateTimeParseException e) {
			return -1;
		}
	}

	/** Days from today to the day of the local time (yesterday -1, tomorrow 1). */
	public static int getLocalDayDiff(final int pTimeLocal) {
		return dayDiff(pTimeLocal, ZoneId.systemDefault());
	}

	/**
	 * Days from today to the day of the remote time in the remote time zone; today is the local date, as local times
	 * map to remote ones by their fields (mapTimeByFieldsFromLocalToRemote).
	 */
	public static int getRemoteDayDiff(final int pTimeRemote) {
		return dayDiff(pTimeRemote, BroadcastFactoryNG.getRemoteTimeZone().toZoneId());
	}

	private static int dayDiff(final int pTime, final ZoneId pZone) {
		final LocalDate today = LocalDate.now(ZoneId.systemDefault());
		final LocalDate day = Instant.ofEpochSecond(pTime).atZone(pZone).toLocalDate();
		// DAYS.between counts whole dates, so any time yesterday gives -1 whatever the hour, and
		// past days give negative results.
		return (int) ChronoUnit.DAYS.between(today, day);
	}
}
