/*
 * Turns widget clicks into a start of the program screen. onReceive sends click intents to
 * startActivity and passes all other intents to the base provider. startActivity maps the clicked
 * button id to a start time, a time hint and optionally a genre. It then tracks a page view and
 * launches the program screen in a fresh task, with these values as extras.
 */
package de.evlator.tvdirekt.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import de.evlator.appwidget.BaseAppWidgetProvider;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.engine.util.Log;

import java.util.Calendar;

public class PhoneAppWidgetProvider extends BaseAppWidgetProvider {

	// Const for debugging
	private static final String TAG = "PhoneAppWidgetProvider";

	// Assign the ids of all clickable items and the upcoming program
	static {
		EXTRA_APPWIDGET_TIME_NOW = 1;
		EXTRA_APPWIDGET_TIME_PRIME = 2;
		EXTRA_APPWIDGET_TIME_LATE = 3;
		EXTRA_APPWIDGET_TIME_TOMORROW = 4;
		EXTRA_APPWIDGET_GENRE_MOVIES = 5;
		EXTRA_APPWIDGET_GENRE_SERIES = 6;
		EXTRA_APPWIDGET_GENRE_SPORT = 7;
		EXTRA_APPWIDGET_GENRE_DOCUS = 8;
		EXTRA_APPWIDGET_BUTTON_COUNT = 8;
		EXTRA_APPWIDGET_TIME_NEXT = 99;
	}

	// Overwrite onReceive method to distribute actions
	@Override
    public void onReceive(Context pContext, Intent pIntent) {
		// we have an action from widget? start our activity!
		if (pContext != null && pIntent != null && isActionStartActivity(pContext, pIntent)) {
			startActivity(pContext, pIntent);
		} else {
	        super.onReceive(pContext, pIntent);
		}
    }

    // If the user clicks a specific button, start activity with a specific state
	private static void startActivity(final Context pContext, final Intent pIntent) {
		Log.d(TAG, "startActivity(...) from widgetId " + pIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		
		// Defaults are the current epoch seconds and the Now hint, used by the Jetzt button and by
		// unknown ids.
		int lTime = (int) (System.currentTimeMillis() / 1000);
		int lTimeHint = Time.Now.ordinal();
		Calendar lCalendar = Calendar.getInstance();
		int lParameter = pIntent.getIntExtra("evlator.klack.phone.extra_appwidget_onclick", -1);
		int lGenre = 0;
		String lPageName = null;

		if (lParameter == EXTRA_APPWIDGET_TIME_PRIME) {
			// Prime time is today's 20:15:00 even if that has already passed; leftover
			// milliseconds are dropped by the division by 1000.
			lCalendar.set(Calendar.HOUR_OF_DAY, 20);
			lCalendar.set(Calendar.MINUTE, 15);
			lCalendar.set(Calendar.SECOND, 0);
			lTime = (int) (lCalendar.getTimeInMillis() / 1000);
			lTimeHint = Time.PrimeTime.ordinal();
			lPageName = "Widget/QuickStart/20:15";
		} else if (lParameter == EXTRA_APPWIDGET_TIME_LATE) {
			lCalendar.set(Calendar.HOUR_OF_DAY, 22);
			lCalendar.set(Calendar.MINUTE, 0);
			lCalendar.set(Calendar.SECOND, 0);
			lTime = (int) (lCalendar.getTimeInMillis() / 1000);
			lTimeHint = Time.NightTime.ordinal();
			lPageName = "Widget/QuickStart/22:00";
		} else if (lParameter == EXTRA_APPWIDGET_TIME_NOW) {
			lPageName = "Widget/QuickStart/Jetzt";
		} else if (lParameter == EXTRA_APPWIDGET_TIME_TOMORROW) {
			// Tomorrow keeps the current hour and minute, e.g. a click at 14:37:22 gives 14:37:00
			// on the next day.
			lCalendar.add(Calendar.DAY_OF_YEAR, 1);
			lCalendar.set(Calendar.SECOND, 0);
			lTime = (int) (lCalendar.getTimeInMillis() / 1000);
			lTimeHint = Time.Tomorrow.ordinal();
			lPageName = "Widget/QuickStart/Morgen";
		} else if (lParameter == EXTRA_APPWIDGET_GENRE_MOVIES) {
			lGenre = 1;
			lPageName = "Widget/QuickStart/Filme";
		} else if (lParameter == EXTRA_APPWIDGET_GENRE_SERIES) {
			lGenre = 2;
			lPageName = "Widget/QuickStart/Serien";
		} else if (lParameter == EXTRA_APPWIDGET_GENRE_SPORT) {
			lGenre = 3;
			lPageName = "Widget/QuickStart/Sport";
		} else if (lParameter == EXTRA_APPWIDGET_GENRE_DOCUS) {
			lGenre = 4;
			lPageName = "Widget/QuickStart/Dokus";
		} else {
			// An unknown id is only logged: tracking then gets a null page name, and the screen
			// still opens at the current time.
			Log.e(TAG, "Error Missing Parameter to start activity");
		}
		
		Application.trackPageView(pContext, lPageName, null, 0);
        Intent lProgramIntent = new Intent(pContext, ActivityDistributor.getDACByView(pContext, KlackViewEnum.program));
        
        lProgramIntent.putExtra("widgetExternal", true);
        lProgramIntent.putExtra("time", lTime);
        // no genre (a time button) is no "genre" extra, as the screens keep it
        if (lGenre != 0) lProgramIntent.putExtra("genre", lGenre);
        lProgramIntent.putExtra("timeHint", lTimeHint);
        // NEW_TASK is needed to start an activity from a receiver's Context; CLEAR_TASK also
        // removes any activities already in that task.
        lProgramIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        Log.d(TAG, "intent ready, start activity");
        
        pContext.startActivity(lProgramIntent);
	}
}
