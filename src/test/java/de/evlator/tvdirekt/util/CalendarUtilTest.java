/*
 * Tests CalendarUtil's day and time labels and its Monday-based weekday index. at() gives epoch
 * seconds for a day offset and a clock time, and the labels are compared with the strings a user
 * sees.
 */
package de.evlator.tvdirekt.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import de.evlator.gong.model.Time;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalendarUtilTest {

	/**
	 * Only hour and minute are set, so seconds and milliseconds stay as the current ones. For
	 * example, at(1, 8, 0) is tomorrow at 08:00 plus those seconds.
	 */
	private static int at(final int pDaysAhead, final int pHour, final int pMinute) {
		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, pDaysAhead);
		calendar.set(Calendar.HOUR_OF_DAY, pHour);
		calendar.set(Calendar.MINUTE, pMinute);
		return (int) (calendar.getTimeInMillis() / 1000);
	}

	@Test
	public void dayLabelsNameNearDaysAndWeekdaysOfLaterOnes() {
		final Context context = RuntimeEnvironment.getApplication();
		// The same instant gives two labels, because the Time argument picks the wording.
		assertEquals("Heute 20:15", CalendarUtil.formatDayTimeSelection(context, at(0, 20, 15), Time.PrimeTime));
		assertEquals("Jetzt", CalendarUtil.formatDayTimeSelection(context, at(0, 20, 15), Time.Now));
		assertEquals("Morgen", CalendarUtil.formatDaySelection(context, at(1, 8, 0), null));

		final Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_YEAR, 4);
		// The expected weekday name comes from the same resource array, indexed with the
		// Monday-based index, so the test holds in any week.
		final String weekday = context.getResources().getStringArray(de.gong.base.R.array.dateDayShort)[CalendarUtil.getDayOfWeekStartingMonday(later.getTimeInMillis())];
		assertEquals(String.format("%s %02d.%02d. 06:05", weekday, later.get(Calendar.DAY_OF_MONTH), later.get(Calendar.MONTH) + 1),
		        CalendarUtil.formatDayTimeSelection(context, at(4, 6, 5), null));

		final Calendar monday = Calendar.getInstance();
		// The set day is a Monday, so the index is 0; six days later is Sunday, which gives 6, the
		// top of the range.
		monday.set(2024, Calendar.MARCH, 4, 12, 0);
		assertEquals(0, CalendarUtil.getDayOfWeekStartingMonday(monday.getTimeInMillis()));
		monday.add(Calendar.DAY_OF_YEAR, 6);
		assertEquals(6, CalendarUtil.getDayOfWeekStartingMonday(monday.getTimeInMillis()));
	}
}
