/*
 * Tests how MineLocalNotification schedules alarms and when the notification receiver shows them.
 * Each id gets its own alarm and notification slot. A notification is shown only while the game is
 * paused and the stamina setting is on. First use writes on for every setting that is not yet
 * saved.
 */
package com.calvotor.bravemine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class LocalNotificationTest extends MineTestBase {
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) mine.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * The content text of the notification shown under this id, or null if none was posted.
	 */
	private String shown(int id) {
		Notification n = shadowOf((NotificationManager) mine.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		return n == null ? null : String.valueOf(shadowOf(n).getContentText());
	}

	@Test
	public void eachIdFiresItsOwnMessageAndCancelsAlone() {
		long now = System.currentTimeMillis();
		// Arguments are message, delay in seconds and id; the 30-second alarm for B is expected
		// first among the scheduled alarms.
		MineLocalNotification.scheduleLocalNotificationJni("A", 60, 1);
		MineLocalNotification.scheduleLocalNotificationJni("B", 30, 2);
		List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(2, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);
		// RTC_WAKEUP with a trigger about 30,000 ms ahead, allowing 2 s of slack for the time
		// taken since now was read.
		assertEquals(now + 30000, scheduled.get(0).triggerAtTime, 2000);

		// Pausing sets MineForeground to 0; while it is 1 the receiver shows nothing.
		controller.pause();
		for (ScheduledAlarm alarm : scheduled) {
			alarms().fireAlarm(alarm);
		}
		idle();
		assertEquals("A", shown(1));
		assertEquals("B", shown(2));

		MineLocalNotification.scheduleLocalNotificationJni("A", 60, 1);
		MineLocalNotification.scheduleLocalNotificationJni("B", 30, 2);
		// Cancelling id 2 removes only its alarm, and id 1's alarm still carries message A.
		MineLocalNotification.cancelLocalNotificationJni(2);
		scheduled = alarms().getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals("A", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("message"));
	}

	@Test
	public void showsOnlyWithStaminaOnAndGameInBackground() throws Exception {
		MineLocalNotification.scheduleLocalNotificationJni("full", 1, 3);
		PendingIntent alarm = alarms().getScheduledAlarms().get(0).operation;
		alarm.send();
		idle();
		// The first firing happens while the game is resumed, so nothing is shown.
		assertNull(shown(3));

		controller.pause();
		// With the game paused but the stamina setting off, the alarm still shows nothing.
		MineAndroidUtil.saveNotificationJni("NoticeStamina", false);
		alarm.send();
		idle();
		assertNull(shown(3));

		// The setting is turned back on through MineLocalNotification, so both classes are
		// expected to write the same preference.
		MineLocalNotification.saveNotificationJni("NoticeStamina", true);
		alarm.send();
		idle();
		assertEquals("full", shown(3));
	}

	@Test
	public void settingsDefaultToOnAndKeepSavedChoices() {
		// Rescue is saved as off before getInstance runs, so its defaults fill only unset keys:
		// the others become 1 and rescue stays 0.
		MineAndroidUtil.saveNotificationJni("NoticeRescue", false);
		MineLocalNotification.getInstance();
		assertEquals(1, prefs().getInt("NoticeMessage", -1));
		assertEquals(1, prefs().getInt("NoticeStamina", -1));
		assertEquals(0, prefs().getInt("NoticeRescue", -1));
	}
}
