/*
 * Tests the app's alarms.AlarmManager against Robolectric's system alarm and notification shadows.
 * create advances the clock one second before scheduling so each alarm gets a distinct id, then
 * returns the last scheduled alarm. id reads the alarmId extra from that alarm's PendingIntent,
 * and row looks the id up in the alarms database. fire runs the alarm and idles the main looper,
 * so the receiver posts its notification and updates the row. The tests cover the stored row, the
 * posted notification, both clear calls, rescheduling after boot, and an intent that lacks its
 * text.
 */
package com.dalbelio.doodleeverything.alarms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Fully qualified because this package's own AlarmManager takes the short name.
	 */
	private final android.app.AlarmManager system = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	private final ShadowAlarmManager alarms = shadowOf(system);
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Schedules an alarm through AlarmManager and returns what the system was asked to fire. */
	private ScheduledAlarm create(String title, long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // ids come from the clock
		AlarmManager.createAndScheduleAlarm(context, title, title + " text", title + " ticker", seconds);
		List<ScheduledAlarm> all = alarms.getScheduledAlarms();
		// The test takes the last entry as the alarm just scheduled.
		return all.get(all.size() - 1);
	}

	private static int id(ScheduledAlarm alarm) {
		// The extra defaults to 0 when it is missing.
		return shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarmId", 0);
	}

	private AlarmRow row(ScheduledAlarm alarm) {
		// A new data source for each lookup, closed after reading; readRowById gives null once the
		// row is deleted, which the clear tests rely on.
		AlarmsDataSource db = new AlarmsDataSource(context, true);
		AlarmRow row = db.readRowById(id(alarm));
		db.close();
		return row;
	}

	private void fire(ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createSetsAlarmAtNowPlusSecondsAndStoresRow() {
		ScheduledAlarm alarm = create("A", 3600);
		long now = ShadowSystem.currentTimeMillis();
		assertEquals(android.app.AlarmManager.RTC_WAKEUP, alarm.getType());
		// 3600 seconds is added to the shadowed clock's now as 3,600,000 ms.
		assertEquals(now + 3_600_000, alarm.getTriggerAtMs());
		AlarmRow row = row(alarm);
		assertEquals("A", row.title);
		assertEquals("A text", row.text);
		assertEquals("A ticker", row.ticker);
		assertEquals(now + 3_600_000, row.triggerAtTimeMillis);
		assertEquals(AlarmRow.STATE_ALARM_SCHEDULED, row.state);
	}

	@Test
	public void firedAlarmPostsNotificationOpeningGameAndMarksRowShown() {
		ScheduledAlarm alarm = create("A", 60);
		fire(alarm);
		Notification n = notifications.getNotification(1);
		assertEquals("A", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("A ticker", n.tickerText.toString());
		assertEquals(R.drawable.ic_notification, n.icon);
		// The content intent may hold several intents; the last one must open GameActivity with
		// launchFromAlarm set.
		Intent[] opened = shadowOf(n.contentIntent).getSavedIntents();
		Intent game = opened[opened.length - 1];
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getBooleanExtra("launchFromAlarm", false));
		assertEquals(AlarmRow.STATE_NOTIFICATION_SHOWN, row(alarm).state);
	}

	@Test
	public void clearsCancelAndDeleteOnlyTheirOwnRows() {
		ScheduledAlarm shown = create("A", 60), scheduled = create("B", 60);
		fire(shown);
		// clearAllAlarms cancels the system alarms and deletes only rows still scheduled; the
		// shown alarm keeps its row and its notification.
		AlarmManager.clearAllAlarms(context);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertNull(row(scheduled));
		assertNotNull(row(shown));
		assertEquals(1, notifications.size());

		ScheduledAlarm later = create("C", 60);
		// clearAllNotifications removes notifications and deletes only shown rows, leaving C's row
		// and its system alarm in place.
		AlarmManager.clearAllNotifications(context);
		assertEquals(0, notifications.size());
		assertNull(row(shown));
		assertNotNull(row(later));
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void bootSetsScheduledRowsAgainButNotShownOnes() {
		ScheduledAlarm shown = create("A", 60), scheduled = create("B", 120);
		fire(shown);
		system.cancelAll(); // a reboot drops every alarm
		// Only B, still scheduled, is set again, at its original trigger time rather than a new
		// now plus seconds.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(1, set.size());
		assertEquals(id(scheduled), id(set.get(0)));
		assertEquals(scheduled.getTriggerAtMs(), set.get(0).getTriggerAtMs());
	}

	@Test
	public void alarmIntentWithoutTextDoesNothing() {
		ScheduledAlarm alarm = create("A", 60);
		// A copy of the alarm's own intent without alarmText; the receiver must post nothing and
		// leave the row scheduled.
		Intent intent = new Intent(shadowOf(alarm.operation).getSavedIntent());
		intent.removeExtra("alarmText");
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.size());
		assertEquals(AlarmRow.STATE_ALARM_SCHEDULED, row(alarm).state);
	}
}
