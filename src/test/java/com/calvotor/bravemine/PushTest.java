/*
 * Tests how GCM pushes, delivered as RECEIVE broadcasts, are handled. A notification appears only
 * when NoticeMessage is 1. Its text, badge, sound, vibration and launch extra follow the push and
 * whether the game is in front, and NOTIFY_ID picks the slot. A GCMIntentService is started
 * holding a wake lock that it releases, and sendPnote is checked against a local Pnote server.
 */
package com.calvotor.bravemine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.calvotor.pnote.PnoteServer;
import com.calvotor.pnote.PnoteUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends MineTestBase {
	/**
	 * Extras come as key then value pairs.
	 */
	private void push(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mine.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		mine.sendBroadcast(intent);
		idle();
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) mine.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void pushShowsNotificationAndServiceReleasesWakeLock() {
		// NoticeMessage 1 enables push notifications, and the pause puts the game in the
		// background.
		prefs().edit().putInt("NoticeMessage", 1).commit();
		controller.pause();
		push("alert", "Stamina is full", "badge", "3", "sound", "roulette_end", "launch", "quest");

		Notification n = notification(1);
		assertEquals("Stamina is full", n.tickerText.toString());
		assertEquals(3, n.number);
		// A sound the app has as a raw resource becomes the notification sound, so defaults hold
		// vibrate only.
		assertEquals(Uri.parse("android.resource://com.calvotor.bravemine/raw/roulette_end"), n.sound);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		assertEquals("quest", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("launch"));
		// The slot used is stored, so the first push shows in slot 1 and leaves NOTIFY_ID at 1.
		assertEquals(1, prefs().getInt("NOTIFY_ID", 0));

		Intent service = shadowOf(mine.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Running the service's handler releases the lock the receiver took.
		Robolectric.buildIntentService(GCMIntentService.class, service).create().get().onHandleIntent(service);
		assertFalse(lock.isHeld());
	}

	@Test
	public void noticeGateIdCycleAndSoundChoice() {
		push("alert", "off", "badge", "1");
		assertNull(notification(1));
		// With NoticeMessage unset, neither a notification nor the service appears.
		assertNull(shadowOf(mine.getApplication()).getNextStartedService());

		// With NOTIFY_ID at 5 the next push lands in slot 1, so slots cycle back after 5.
		prefs().edit().putInt("NoticeMessage", 1).putInt("NOTIFY_ID", 5).commit();
		controller.pause();
		// a sound the app lacks falls back to the default sound
		push("alert", "A", "badge", "1", "sound", "fanfare");
		assertNull(notification(1).sound);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification(1).defaults);

		// while the game is in front it only vibrates
		controller.resume();
		push("alert", "B", "badge", "2", "sound", "roulette_end");
		// While resumed, even a sound the app has is dropped, and only vibration remains.
		assertNull(notification(2).sound);
		assertEquals(Notification.DEFAULT_VIBRATE, notification(2).defaults);

		// a silent push takes the next slot without keeping it
		push("content-available", "1");
		assertTrue(notification(3).tickerText.toString().startsWith("Receive Silent Noti at "));
		assertEquals(0, notification(3).number);
		// The silent push fills slot 3 with number 0, while NOTIFY_ID stays at 2.
		assertEquals(2, prefs().getInt("NOTIFY_ID", 0));
	}

	@Test
	public void sendPnotePostsRegistration() throws Exception {
		PnoteServer.start(mine);
		PnoteServer.POSTS.clear();
		MineAndroidUtil.sendPnote(1, true);
		// The post is made on a background thread, so the queue is polled for up to 10 s.
		String post = PnoteServer.POSTS.poll(10, TimeUnit.SECONDS);
		// A second register call is expected to return the same id that was posted.
		String regId = GoogleCloudMessaging.getInstance(mine).register(PnoteUtil.getSenderId());
		assertEquals("POST regid=" + regId + "&mode=1&isAffterCourse=true", post);
	}
}
