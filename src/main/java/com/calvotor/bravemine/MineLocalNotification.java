/*
 * Schedules and cancels one-shot local notifications through AlarmManager broadcasts to
 * LocalNotificationReceiver, keyed by notification id. The id is also the PendingIntent request
 * code, which is how cancelling finds a scheduled alarm. When the singleton is created, the
 * message, stamina and rescue flags are set to enabled if absent. They are stored through
 * MineAndroidUtil in the package-named preferences.
 */
package com.calvotor.bravemine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

public class MineLocalNotification {

	Activity activity;

	static private MineLocalNotification instance;

	static public MineLocalNotification getInstance() {
		return instance == null ? instance = new MineLocalNotification() : instance ;
	}

	private MineLocalNotification() {
		activity = Mine.getInstance();

		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// -1 marks a missing key. Stored values are only ever 1 or 0, so a saved opt-out is never
		// overwritten.
		int noticeFlag = prefs.getInt("NoticeMessage", -1);
		if(noticeFlag == -1){
			saveNotificationJni("NoticeMessage", true);
		}
		noticeFlag = prefs.getInt("NoticeStamina", -1);
		if(noticeFlag == -1){
			saveNotificationJni("NoticeStamina", true);
		}
		noticeFlag = prefs.getInt("NoticeRescue", -1);
		if(noticeFlag == -1){
			saveNotificationJni("NoticeRescue", true);
		}

	}

	/**
	 * delay is in seconds from now. For example, 3600 fires one hour later. RTC_WAKEUP wakes the
	 * device when the alarm fires.
	 */
	private void scheduleNotification(String message, int delay, int notificationId) {
		logDebug("scheduleLocalNotification(" + message + ", " + delay + ", " + notificationId + ")");

		Intent notificationIntent = new Intent(activity.getApplicationContext(), LocalNotificationReceiver.class);
		notificationIntent.putExtra("notification_id", notificationId);
		notificationIntent.putExtra("message", message);

		// The id is the request code, because PendingIntent matching ignores extras. A rescheduled
		// id replaces its alarm and carries the new message.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		//指定秒後
		calendar.add(Calendar.SECOND, delay);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() , pendingIntent);
	}

	private void cancelNotification(int notificationId) {
		logDebug("cancelLocalNotification(" + notificationId + ")");

		// Matches by component and request code (the id), not by extras, so only this id's alarm
		// is cancelled.
		PendingIntent pendingIntent = createPendingIntent(null, notificationId);

		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Uses flags 0, unlike scheduling. Because extras are ignored when matching, the null message
	 * still finds the alarm scheduled with a real one.
	 */
	private PendingIntent createPendingIntent(String message, int notificationId) {
		Intent notificationIntent = new Intent(activity.getApplicationContext(), LocalNotificationReceiver.class);
		notificationIntent.putExtra("notification_id", notificationId);
		notificationIntent.putExtra("message", message);

		return PendingIntent.getBroadcast(activity, notificationId, notificationIntent, 0);
	}

	static public void scheduleLocalNotificationJni(String message, int delay, int notificationId) {
		getInstance().scheduleNotification(message, delay, notificationId);
	}

	static public void cancelLocalNotificationJni(int notificationId) {
		getInstance().cancelNotification(notificationId);
	}

	/**
	 * Delegates so that these flags share the same preferences store as MineAndroidUtil.
	 */
	static public void saveNotificationJni(String key, boolean value) {
		MineAndroidUtil.saveNotificationJni(key, value);
	}

	/**
	 * Logs only when the activity reports debug mode.
	 */
	private void logDebug(final String msg){
		if(Mine.getInstance().isDebug()){
			Log.d("Notification", "[LocalNotif] " + msg);
		}
	}

}
