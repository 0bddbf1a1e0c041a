/*
 * Exercises broadcast reminders against TestServer with a session. The test class is its own
 * WatchItemListener and collects each ModificationResult in aResults, so the tests wait on its
 * size to know a server call has returned. The first test remembers a broadcast with a five-minute
 * alert, checks the alarm time, fires the receiver by hand and checks the notification. The second
 * shows that notifications switched off suppress the alarm, switching them on schedules it, and
 * forgetting the broadcast removes the item and the alarm.
 */
package de.evlator.epg.organizer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchItemManagerTest implements SessionHandler.WatchItemListener {

	private final List<ModificationResult> aResults = new ArrayList<>();

	/**
	 * Success and failure both record the result, so a failure still ends the wait and shows up in
	 * the result check rather than as a timeout.
	 */
	public void onWatchItemSuccess(String message, ModificationResult result) { aResults.add(result); }
	public void onWatchItemFailure(String message, ModificationResult result) { aResults.add(result); }

	@Test
	public void rememberedBroadcastGetsAnAlarmWhoseNotificationShowsWhenItFires() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		TestServer.startWithSession();
		// The channel is prepared before any alarm fires, because on Android 8 and later a
		// notification is only posted on an existing channel.
		WatchItemManager.prepareNotificationChannel(context, Color.BLUE);
		final BroadcastNG broadcast = TestServer.tomorrowsBroadcast(1);

		SessionHandler.getInstance().watchItem(broadcast.id, 0, RememberType.Alert5, this);
		TestServer.await(() -> !aResults.isEmpty());

		assertEquals(ModificationResult.Added, aResults.get(0));
		assertTrue(WatchItemManager.hasItem(broadcast.id));
		assertTrue(WatchItemManager.hasItemAlert(broadcast.id));
		final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// broadcast.time is in seconds: Alert5 moves it back 300 s, and multiplying by 1000L gives
		// milliseconds. For a time of 1,000,000 s the alarm is due at 999,700,000 ms.
		assertEquals((broadcast.time - 5 * 60) * 1000L, alarm.triggerAtTime);

		// Hands the intent saved in the alarm's PendingIntent straight to the receiver, as the
		// alarm manager would when the time comes.
		new WatchItemManager.AlarmReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());

		final NotificationManager notifications = context.getSystemService(NotificationManager.class);
		final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(broadcast.title, shadowOf(notification).getContentTitle().toString());
		// The notification text is expected to name the broadcast's channel, id 1, by its cleaned
		// name.
		assertTrue(shadowOf(notification).getContentText().toString().contains(AbstractSession.getChannelById(1).getNameClean()));
	}

	@Test
	public void forgottenBroadcastLosesItsAlarmAndRemindersOffSetNone() {
		final Context context = RuntimeEnvironment.getApplication();
		// This test declares no checked exception, so an IOException from starting the server is
		// rethrown as an AssertionError.
		try {
			TestServer.startWithSession();
		}
		catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		final BroadcastNG broadcast = TestServer.tomorrowsBroadcast(1);
		final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

		// With notifications off, remembering still adds the item but schedules no alarm.
		WatchItemManager.setNotificationEnabled(context, false);
		SessionHandler.getInstance().watchItem(broadcast.id, 0, RememberType.Alert15, this);
		TestServer.await(() -> aResults.size() == 1);
		assertTrue(WatchItemManager.hasItem(broadcast.id));
		assertNull(alarms.getNextScheduledAlarm());

		WatchItemManager.setNotificationEnabled(context, true);
		// Switching notifications on is expected to schedule alarms for items already held;
		// Alert15 puts the alarm 900 s before the broadcast.
		assertEquals((broadcast.time - 15 * 60) * 1000L, alarms.getNextScheduledAlarm().triggerAtTime);

		// Forget goes through the same watchItem call, and the arrival of the second result is
		// what the wait looks for.
		SessionHandler.getInstance().watchItem(broadcast.id, 0, RememberType.Forget, this);
		TestServer.await(() -> aResults.size() == 2);
		assertEquals(ModificationResult.Removed, aResults.get(1));
		assertFalse(WatchItemManager.hasItem(broadcast.id));
		assertNull(alarms.getNextScheduledAlarm());
	}
}
