/*
 * Checks the time rules of BroadcastFactoryNG and TimeUtil: a device time maps to the same clock
 * time in Berlin and back, days align to local midnight, the Berlin days of clock change have 23
 * and 25 hours, day differences count calendar days and time strings read as Berlin time. Tests
 * that change the default time zone rely on tearDown to restore the one saved when the test object
 * was built.
 */
package de.evlator.gong.model.broadcast;

import org.junit.After;
import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** The time rules: the programme is German time, the device may be elsewhere. */
public class BroadcastFactoryNGTest {

	private final TimeZone aDefault = TimeZone.getDefault();

	@After
	public void tearDown() {
		TimeZone.setDefault(aDefault);
	}

	private static int at(final String pDateTime, final String pZone) {
		// Epoch seconds of a wall-clock time read in the given zone.
		return (int) LocalDateTime.parse(pDateTime).atZone(ZoneId.of(pZone)).toEpochSecond();
	}

	@Test
	public void localTimeMapsToTheSameClockTimeInGermanyAndBack() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		final int localPrimeTime = at("2024-03-05T20:15:00", "America/New_York");

		// The mapping keeps the clock fields: 20:15 in New York becomes 20:15 in Berlin, six hours
		// earlier in absolute time, and mapping back returns the original value.
		final int remote = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(localPrimeTime);

		assertEquals(at("2024-03-05T20:15:00", "Europe/Berlin"), remote);
		assertEquals("20.15", BroadcastNG.getNormalizedTimeStringWithPoint(remote));
		assertEquals(localPrimeTime, BroadcastFactoryNG.mapTimeByFieldsFromRemoteToLocal(remote));
		// Aligning returns local midnight of the same day.
		assertEquals(at("2024-03-05T00:00:00", "America/New_York"), BroadcastFactoryNG.alignLocalDay(localPrimeTime));
	}

	@Test
	public void daysOfClockChangeHaveTwentyThreeAndTwentyFiveHours() {
		// Measured at noon, away from the switch hour; the day after the autumn switch is back to
		// 24.
		assertEquals(23, BroadcastFactoryNG.getRemoteHoursOfDay(at("2024-03-31T12:00:00", "Europe/Berlin")));
		assertEquals(25, BroadcastFactoryNG.getRemoteHoursOfDay(at("2024-10-27T12:00:00", "Europe/Berlin")));
		assertEquals(24, BroadcastFactoryNG.getRemoteHoursOfDay(at("2024-10-28T00:00:00", "Europe/Berlin")));
	}

	@Test
	public void dayDifferenceCountsCalendarDaysFromToday() {
		// Noon of today keeps steps of whole 86400 s inside the intended calendar day even across
		// a 23- or 25-hour day.
		final int noon = BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000L)) + 12 * 3600;

		assertEquals(0, TimeUtil.getLocalDayDiff(noon));
		assertEquals(2, TimeUtil.getLocalDayDiff(noon + 2 * 86400));
		assertEquals(-1, TimeUtil.getLocalDayDiff(noon - 86400));
		final int remoteNoon = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(noon);
		assertEquals(3, TimeUtil.getRemoteDayDiff(remoteNoon + 3 * 86400));
	}

	@Test
	public void timeStringsAreGermanTimeAndUnreadableOnesGiveMinusOne() {
		assertEquals(at("2024-06-01T20:15:00", "Europe/Berlin"), TimeUtil.convertTimeFormatStringToTimeStamp("2024-06-01 20:15:00"));
		assertEquals(at("2024-06-01T00:00:00", "Europe/Berlin"), TimeUtil.convertTimeFormatStringToTimeStamp("2024-06-01"));
		// Text that parses neither as date with time nor as date alone gives -1, and so does null.
		assertEquals(-1, TimeUtil.convertTimeFormatStringToTimeStamp("morgen"));
		assertEquals(-1, TimeUtil.convertTimeFormatStringToTimeStamp(null));
	}
}
