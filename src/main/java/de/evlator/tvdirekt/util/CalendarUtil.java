/*
 * Turns epoch timestamps into German day labels and Monday-based weekday indexes. Every Calendar
 * here comes from Calendar.getInstance(), so results follow the device's default time zone.
 * daysDiff counts calendar days from today to the chosen moment. Each format method switches on
 * that count: near days get fixed words, and any other day falls back to a weekday name from a
 * string-array resource, indexed through the DAY_OF_WEEK table filled once in the static block.
 */
package de.evlator.tvdirekt.util;

import android.content.Context;

import de.gong.base.R;
import de.evlator.gong.model.Time;
import de.evlator.util.Helper;

import java.util.Calendar;
import java.util.Locale;

//==========================================================================================
public class CalendarUtil {

	/**
	 * Lookup table indexed by the raw Calendar.DAY_OF_WEEK value. Its length is Helper.max over
	 * the seven constants plus one, so the largest constant is still a valid index. Calendar
	 * numbers Sunday 1 and Saturday 7, so SUNDAY maps to 6 and MONDAY (2) maps to 0.
	 */
	private static final int DAY_OF_WEEK[];
	static {
		// maps Calendar.DAY_OF_WEEK values to an index starting with Monday = 0
		DAY_OF_WEEK = new int[Helper.max(Calendar.MONDAY, new int[] { Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY }) + 1];
		// Pre-fill with -1 so a slot that is no weekday, such as index 0, never reads as Monday's
		// 0.
		for (int i = 0; i < DAY_OF_WEEK.length; i++) DAY_OF_WEEK[i] = -1;
		DAY_OF_WEEK[Calendar.MONDAY]    =  0;
		DAY_OF_WEEK[Calendar.TUESDAY]   =  1;
		DAY_OF_WEEK[Calendar.WEDNESDAY] =  2;
		DAY_OF_WEEK[Calendar.THURSDAY]  =  3;
		DAY_OF_WEEK[Calendar.FRIDAY]    =  4;
		DAY_OF_WEEK[Calendar.SATURDAY]  =  5;
		DAY_OF_WEEK[Calendar.SUNDAY]    =  6;
	}

	/**
	 * Same scheme for Calendar.MONTH. Calendar already counts January as 0, so each month maps to
	 * its own value; for example MARCH (2) gives 2.
	 */
	private static final int MONTH[];
	static {
		// maps Calendar.MONTH values to an index starting with January = 0
		MONTH = new int[Helper.max(Calendar.JANUARY, new int[] { Calendar.FEBRUARY, Calendar.MARCH, Calendar.APRIL, Calendar.MAY, Calendar.JUNE, Calendar.JULY, Calendar.AUGUST, Calendar.SEPTEMBER, Calendar.OCTOBER, Calendar.NOVEMBER, Calendar.DECEMBER }) + 1];
		for (int i = 0; i < MONTH.length; i++) MONTH[i] = -1;
		MONTH[Calendar.JANUARY]   =  0;
		MONTH[Calendar.FEBRUARY]  =  1;
		MONTH[Calendar.MARCH]     =  2;
		MONTH[Calendar.APRIL]     =  3;
		MONTH[Calendar.MAY]       =  4;
		MONTH[Calendar.JUNE]      =  5;
		MONTH[Calendar.JULY]      =  6;
		MONTH[Calendar.AUGUST]    =  7;
		MONTH[Calendar.SEPTEMBER] =  8;
		MONTH[Calendar.OCTOBER]   =  9;
		MONTH[Calendar.NOVEMBER]  = 10;
		MONTH[Calendar.DECEMBER]  = 11;
	}

    private CalendarUtil() {
    }

    /**
     * For example, a Sunday gives 6 and a Wednesday gives 2.
     */
    public static int getDayOfWeekStartingMonday(long time) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return DAY_OF_WEEK[calendar.get(Calendar.DAY_OF_WEEK)];
    }
    
    public static int getMonth (long time) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return MONTH[calendar.get(Calendar.MONTH)];
    }
    
    /**
     * Computes the day difference between the two given dates.
     * 
     * @return if from is at the same day (but time doesn't matter) as to, 0 will be returned. If to is the day after from, 1 will be returned.
     */
    public static int daysDiff (Calendar from, Calendar to) {

        // Across a year boundary, the result is the days left in the earlier year plus the
        // day-of-year in the later one. getActualMaximum makes leap years count 366. For example,
        // the last day of a 365-day year to the first day of the next gives 1 + 365 - 365 = 1.
        if (from.get(Calendar.YEAR) != to.get(Calendar.YEAR)) {
            // um den Jahreswechsel zu berücksichtigen,
            // muss die Differenz zum Jahresende + Differenz in des Folgejahr berechnet werden.
            if (to.get(Calendar.YEAR) < from.get(Calendar.YEAR)) {
                // Going backwards, to holds the earlier year, so its length is used and the sum is
                // negated. The first day of a year back to the last day of a 366-day year gives
                // -(1 + 366 - 366) = -1.
                return -(from.get(Calendar.DAY_OF_YEAR) + to.getActualMaximum(Calendar.DAY_OF_YEAR) - to.get(Calendar.DAY_OF_YEAR));
            }
            return to.get(Calendar.DAY_OF_YEAR) + from.getActualMaximum(Calendar.DAY_OF_YEAR) - from.get(Calendar.DAY_OF_YEAR);
        }

        // Tag im Jahr
        return to.get(Calendar.DAY_OF_YEAR) - from.get(Calendar.DAY_OF_YEAR);
    }
    
    /**
     * today is passed first to daysDiff, so past moments give negative counts. Only -1, 0 and 1
     * get words here; every other distance shows weekday, date and time.
     */
    public static String formatDayTimeSelection (final Context context, final int timestampInSeconds) {
        final Calendar today  = Calendar.getInstance();
        final Calendar select = Calendar.getInstance();
        // The long literal makes the multiplication run in long arithmetic. In int, present-day
        // seconds times 1000 would overflow.
        select.setTimeInMillis(timestampInSeconds * 1000l);
        
        switch (daysDiff(today, select)) {
        case -1:
            return String.format(Locale.GERMAN, "Gestern %02d:%02d",
                    select.get(Calendar.HOUR_OF_DAY),
                    select.get(Calendar.MINUTE));
            
        case 0:
            return String.format(Locale.GERMAN, "Heute %02d:%02d",
                    select.get(Calendar.HOUR_OF_DAY),
                    select.get(Calendar.MINUTE));
            
        case 1:
            return String.format(Locale.GERMAN, "Morgen %02d:%02d",
                    select.get(Calendar.HOUR_OF_DAY),
                    select.get(Calendar.MINUTE));
            
        default:
            // The weekday name is read from dateDayShort at the Monday-based index, so that array
            // needs seven entries starting with Monday. The month is shifted to 1-based, so 5
            // March at 14:07 prints the name followed by 05.03. 14:07.
            return String.format(Locale.GERMAN, "%s %02d.%02d. %02d:%02d",
                    context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[select.get(Calendar.DAY_OF_WEEK)]],
                    select.get(Calendar.DAY_OF_MONTH),
                    select.get(Calendar.MONTH) + 1,
                    select.get(Calendar.HOUR_OF_DAY),
                    select.get(Calendar.MINUTE));
        }
        
    }
    
    /**
     * Only today keeps a clock time here. Yesterday, tomorrow and the day after tomorrow become
     * single words.
     */
    public static String formatDayTimeSelection (final Context context, final int timestampInSeconds, final Time time) {
        final Calendar today  = Calendar.getInstance();
        final Calendar select = Calendar.getInstance();
        select.setTimeInMillis(timestampInSeconds * 1000l);
        
        switch (daysDiff(today, select)) {
        case -1:
            return "Gestern";
            
        case 0:
            // Now and Soon apply only to today's timestamps. Any other Time value, null included,
            // falls through to the Heute format.
            if (time == Time.Now) return "Jetzt";
            if (time == Time.Soon) return "Gleich";

        	return String.format(Locale.GERMAN, "Heute %02d:%02d",
                    select.get(Calendar.HOUR_OF_DAY),
                    select.get(Calendar.MINUTE));
            
        case 1:
        	return "Morgen";
            
        case 2:
        	return "Übermorgen";

        default:
            return String.format(Locale.GERMAN, "%s %02d.%02d. %02d:%02d",
                    context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[select.get(Calendar.DAY_OF_WEEK)]],
                    select.get(Calendar.DAY_OF_MONTH),
                    select.get(Calendar.MONTH) + 1,
                    select.get(Calendar.HOUR_OF_DAY),
                    select.get(Calendar.MINUTE));
        }
        
    }
    
    /**
     * Works like the overload above but without clock times: other days print only weekday and
     * date.
     */
    public static String formatDaySelection (final Context context, final int timestampInSeconds, final Time time) {
        final Calendar today  = Calendar.getInstance();
        final Calendar select = Calendar.getInstance();
        select.setTimeInMillis(timestampInSeconds * 1000l);

    	switch (daysDiff(today, select)) {
    	case -1:
            return "Gestern";
            
        case 0:
            if (time == Time.Now) return "Jetzt";
            if (time == Time.Soon) return "Gleich";

        	return "Heute";
            
        case 1:
        	return "Morgen";

        case 2:
        	return "Übermorgen";

        default:
            return String.format(Locale.GERMAN, "%s %02d.%02d.",
                    context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[select.get(Calendar.DAY_OF_WEEK)]],
                    select.get(Calendar.DAY_OF_MONTH),
                    select.get(Calendar.MONTH) + 1);
    	}
    }
    
    /**
     * Ignores Time, and other days take full names from dateDay, with a comma after the name.
     */
    public static String formatLongDaySelection (final Context context, final int timestampInSeconds) {
        final Calendar today  = Calendar.getInstance();
        final Calendar select = Calendar.getInstance();
        select.setTimeInMillis(timestampInSeconds * 1000l);
        
        switch (daysDiff(today, select)) {
            case -1:
                return String.format(Locale.GERMAN, "Gestern");
                
            case 0:
                return "Heute";
                
            case 1:
                return "Morgen";

            case 2:
                return "Übermorgen";

            default:
                return String.format(Locale.GERMAN, "%s, %02d.%02d.",
                        context.getResources().getStringArray(R.array.dateDay)[DAY_OF_WEEK[select.get(Calendar.DAY_OF_WEEK)]],
                        select.get(Calendar.DAY_OF_MONTH),
                        select.get(Calendar.MONTH) + 1);
        }
    }

    /**
     * Always prints the absolute form, without comparing to today.
     */
    public static String formatLongDay (final Context context, final int timestampInSeconds) {
        final Calendar select = Calendar.getInstance();
        select.setTimeInMillis(timestampInSeconds * 1000l);

        return String.format(Locale.GERMAN, "%s, %02d.%02d.",
                context.getResources().getStringArray(R.array.dateDay)[DAY_OF_WEEK[select.get(Calendar.DAY_OF_WEEK)]],
                select.get(Calendar.DAY_OF_MONTH),
                select.get(Calendar.MONTH) + 1);
    }
    
}
