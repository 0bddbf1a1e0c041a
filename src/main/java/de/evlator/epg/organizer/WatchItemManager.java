/*
 * Keeps the user's watch list of broadcasts as JSON objects in an insertion-ordered map, mirrored
 * as one JSON array string in private preferences. Each change loads the map lazily once per
 * process, edits it, writes the whole array back and tells the observers, then sets or cancels
 * that item's alarm. An alarm reaches AlarmReceiver, which hands the item id to notify; that posts
 * a notification built from the stored item if it is still kept and reminders are on. Two
 * preference flags, the user's and the app's, must both be true for any alarm or notification.
 */
package de.evlator.epg.organizer;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.evlator.app.AlarmManagerCompat;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The TV planner: the remembered broadcasts (kept in the preferences), their reminder alarms
 * through AlarmManagerCompat, and the reminder notifications with their channel. An item is
 * {id, channelId, time, timeEnd, title, alert}; alert is the minutes before the start at which the
 * reminder fires, -1 for none.
 */
public final class WatchItemManager {

	/**
	 * The same id creates the channel and builds each notification; from Android 8 on, a
	 * notification on a channel that doesn't exist isn't shown.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "watch_items";

	/** extra of the intent a reminder opens: the broadcast's id */
	public static final String EXTRA_ALARM_BROADCAST_ID = "alarmBroadcastId";

	/** most items the planner keeps */
	static final int MAX_ITEMS = 50;

	private static final String PREFS = "watch_items";

	/**
	 * Keyed by item id; insertion order is both the order getItems returns and the order saved.
	 * Guarded by the class lock.
	 */
	private static final LinkedHashMap<Long, JSONObject> ITEMS = new LinkedHashMap<>();

	/**
	 * Copy-on-write, so an observer may register or unregister from inside onWatchItemsChanged
	 * without breaking the loop in save.
	 */
	private static final CopyOnWriteArrayList<WatchItemObserver> OBSERVERS = new CopyOnWriteArrayList<>();

	/**
	 * Set before parsing, so a failed parse isn't retried; the map stays empty until the next save
	 * overwrites the stored string.
	 */
	private static boolean sLoaded;

	private WatchItemManager() {
	}

	/** Told when items come or go. */
	public interface WatchItemObserver {
		void onWatchItemsChanged();
	}

	public static void registerObserver(final WatchItemObserver pObserver) {
		// A second registration is ignored so one observer isn't told twice per change.
		if (!OBSERVERS.contains(pObserver)) OBSERVERS.add(pObserver);
	}

	public static void unregisterObserver(final WatchItemObserver pObserver) {
		OBSERVERS.remove(pObserver);
	}

	private static SharedPreferences prefs(final Context pContext) {
		return pContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static synchronized void load(final Context pContext) {
		if (sLoaded) return;
		sLoaded = true;
		try {
			final JSONArray array = new JSONArray(prefs(pContext).getString("items", "[]"));
			// A duplicate id keeps the later object at the first one's position.
			for (int i = 0; i < array.length(); i++) ITEMS.put(array.getJSONObject(i).getLong("id"), array.getJSONObject(i));
		}
		catch (JSONException e) {
			// Bad stored JSON drops every item, including those parsed before the error, rather
			// than keeping part of the list.
			ITEMS.clear();
		}
	}

	private static void save(final Context pContext) {
		// apply() writes in the background; observers are told right away on the calling thread,
		// while callers still hold the class lock.
		prefs(pContext).edit().putString("items", new JSONArray(ITEMS.values()).toString()).apply();
		for (final WatchItemObserver observer : OBSERVERS) observer.onWatchItemsChanged();
	}

	public static synchronized boolean hasItem(final long pId) {
		return ITEMS.containsKey(pId);
	}

	/** True if the item has a reminder. */
	public static synchronized boolean hasItemAlert(final long pId) {
		final JSONObject item = ITEMS.get(pId);
		// A missing alert counts as -1; 0 means a reminder at the start time itself.
		return item != null && item.optInt("alert", -1) >= 0;
	}

	/** The remembered broadcasts in the order they were kept. */
	public static synchronized JSONObject[] getItems(final Context pContext) {
		load(pContext);
		return ITEMS.values().toArray(new JSONObject[0]);
	}

	public static synchronized boolean isFull() {
		return ITEMS.size() >= MAX_ITEMS;
	}

	/** Keeps the item (of the server's answer) with its reminder and sets the reminder's alarm. */
	public static synchronized void putItem(final Context pContext, final JSONObject pItem, final int pAlertMinutes) {
		if (pItem == null) return;
		load(pContext);
		try {
			// The alert is written into the caller's object, which the map then holds, so the
			// caller's later changes to it show up in the planner.
			pItem.put("alert", pAlertMinutes);
		}
		catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		// An item without an id is stored under 0; putting an existing id replaces the old item
		// and re-sets its alarm.
		ITEMS.put(pItem.optLong("id"), pItem);
		save(pContext);
		schedule(pContext, pItem);
	}

	public static synchronized void removeItem(final Context pContext, final long pId) {
		load(pContext);
		final JSONObject item = ITEMS.remove(pId);
		if (item == null) return;
		// Cancelling is harmless if the alarm already fired or was never set.
		cancel(pContext, item);
		save(pContext);
	}

	/** After login: the user's items of the server take the place of the planner's. */
	public static synchronized void setItems(final Context pContext, final JSONArray pItems) {
		if (pItems == null) return;
		load(pContext);
		// Old alarms are cancelled first so items missing from the new list leave none behind.
		for (final JSONObject item : ITEMS.values()) cancel(pContext, item);
		ITEMS.clear();
		for (int i = 0; i < pItems.length(); i++) {
			final JSONObject item = pItems.optJSONObject(i);
			ITEMS.put(item.optLong("id"), item);
			schedule(pContext, item);
		}
		save(pContext);
	}

	/* ---------------- reminders ---------------- */

	/** Whether reminders fire: the user's choice, unless the app has switched them off. */
	public static boolean isNotificationEnabled(final Context pContext) {
		final SharedPreferences prefs = prefs(pContext);
		// Both default to true, so reminders fire until either switch is turned off.
		return prefs.getBoolean("notification", true) && prefs.getBoolean("notificationSystem", true);
	}

	/** The user's choice; the alarms of all items follow it. */
	public static void setNotificationEnabled(final Context pContext, final boolean pEnabled) {
		prefs(pContext).edit().putBoolean("notification", pEnabled).apply();
		// Each item's alarm is set or cancelled to match; turning reminders back on restores only
		// those still in the future.
		rescheduleAll(pContext);
	}

	/** The app's switch (e.g. off while the paywall is used); kept apart from the user's choice. */
	public static void setNotificationEnabledBySystem(final Context pContext, final boolean pEnabled) {
		prefs(pContext).edit().putBoolean("notificationSystem", pEnabled).apply();
		rescheduleAll(pContext);
	}

	private static synchronized void rescheduleAll(final Context pContext) {
		load(pContext);
		for (final JSONObject item : ITEMS.values()) schedule(pContext, item);
	}

	/** Makes the notification channel of the reminders and loads the planner. */
	public static void prepareNotificationChannel(final Context pContext, final int pColor) {
		load(pContext);
		// Channels exist only from API 26; creating one that already exists just updates it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "TV-Planer", NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("Erinnerungen an gemerkte Sendungen");
			channel.enableLights(true);
			channel.setLightColor(pColor);
			pContext.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}

	private static PendingIntent alarmIntent(final Context pContext, final long pId) {
		final Intent intent = new Intent(pContext, AlarmReceiver.class).putExtra(EXTRA_ALARM_BROADCAST_ID, pId);
		// The request code is derived from the id, so the same item always yields the same
		// PendingIntent: setting it again replaces its alarm, and cancel finds it.
		return PendingIntent.getBroadcast(pContext, (int) pId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Sets the alarm of the item's reminder, or cancels it if none is due. */
	private static void schedule(final Context pContext, final JSONObject pItem) {
		final int alert = pItem.optInt("alert", -1);
		// time is in seconds, so alert minutes are multiplied by 60 before the × 1000: time
		// 1,000,000 with alert 15 gives (1,000,000 − 900) × 1000 = 999,100,000 ms.
		final long at = (pItem.optLong("time") - alert * 60L) * 1000L;
		// No reminder, a moment already past, or reminders off all cancel instead, so an alarm
		// left from an earlier state can't fire.
		if (alert < 0 || at <= System.currentTimeMillis() || !isNotificationEnabled(pContext)) {
			cancel(pContext, pItem);
			return;
		}
		AlarmManagerCompat.newInstance(pContext).set(AlarmManager.RTC_WAKEUP, at, alarmIntent(pContext, pItem.optLong("id")));
	}

	private static void cancel(final Context pContext, final JSONObject pItem) {
		AlarmManagerCompat.newInstance(pContext).cancel(alarmIntent(pContext, pItem.optLong("id")));
	}

	/** Shows the reminder of the item, if it is still in the planner and reminders are on. */
	static synchronized void notify(final Context pContext, final long pId) {
		load(pContext);
		final JSONObject item = ITEMS.get(pId);
		// An alarm for an item removed since, or with reminders switched off since, shows nothing.
		if (item == null || !isNotificationEnabled(pContext)) return;
		final Channel channel = AbstractSession.getChannelById(item.optInt("channelId"));
		// The start time with " Uhr", then " auf " and the channel name only if the session knows
		// the channel.
		final String text = BroadcastNG.getNormalizedTimeStringWithPoint(item.optInt("time")) + " Uhr"
				+ (channel != null ? " auf " + channel.getNameClean() : "");
		// The application context must be an AbstractApplication, or this cast throws.
		final Intent open = new Intent(pContext, ((AbstractApplication) pContext.getApplicationContext()).getRememberPushActivity());
		open.putExtra(EXTRA_ALARM_BROADCAST_ID, pId);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(pContext, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(item.optString("title"))
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(pContext, (int) pId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		try {
			// The notification id is derived from the item id, like the alarm's request code, so a
			// second reminder for one item replaces the first.
			NotificationManagerCompat.from(pContext).notify((int) pId, builder.build());
		}
		catch (SecurityException e) {
			// notifications not permitted
		}
	}

	/** Receives the reminder alarms. */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context pContext, final Intent pIntent) {
			// -1 when the extra is missing, which matches no item unless one has that id.
			WatchItemManager.notify(pContext, pIntent.getLongExtra(EXTRA_ALARM_BROADCAST_ID, -1));
		}
	}
}
