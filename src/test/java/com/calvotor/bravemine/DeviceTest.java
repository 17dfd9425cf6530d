/*
 * Checks the device-facing helpers the engine calls. The tests cover the loading indicator's show,
 * position and hide, and MineAndroidUtil's URL opening, clipboard, free space, package name, user
 * agent, version and device check. They also cover the exit confirmation dialog and the lifetime
 * of ProgressDialogActivity's dialog.
 */
package com.calvotor.bravemine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

public class DeviceTest extends MineTestBase {
	@Test
	public void indicatorShowsMovesAndHides() {
		MiIndicatorController.showJni();
		assertTrue(MiIndicatorController.isShowJni());
		View bar = MiIndicatorController.getInstance().progressBar;
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.VISIBLE, MiIndicatorController.getInstance().frameLayout.getVisibility());

		// Positions are fractions of the display size, not pixels.
		MiIndicatorController.setPosJni(0.5f, 1.0f);
		AbsoluteLayout.LayoutParams place = (AbsoluteLayout.LayoutParams) bar.getLayoutParams();
		int width = mine.getWindowManager().getDefaultDisplay().getWidth();
		int height = mine.getWindowManager().getDefaultDisplay().getHeight();
		assertEquals((int) (0.5f * width), place.x);
		// A y fraction of 1.0 is expected to land at 0.99 of the height, not at the full height.
		assertEquals((int) (height * 0.99f), place.y);

		MiIndicatorController.hideJni();
		assertFalse(MiIndicatorController.isShowJni());
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void deviceUtilitiesAnswerTheEngine() {
		MineAndroidUtil.openUrl("http://localhost/help");
		Intent view = shadowOf(mine.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/help", view.getDataString());

		MineAndroidUtil.copyTextJni("FRIEND-1234");
		ClipboardManager clipboard = (ClipboardManager) mine.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("FRIEND-1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		ShadowStatFs.registerStats(mine.getCacheDir(), 2000000, 1500000, 1000000);
		// The expected value is the 1,000,000 available blocks times a 4096-byte block, which is
		// 4,096,000,000 bytes; the total and free counts do not enter it.
		assertEquals(4096000000L, MineAndroidUtil.getUsableMemoryJni());

		assertEquals("com.calvotor.bravemine", MineAndroidUtil.getPackageName());
		ShadowBuild.setModel("Model X");
		// The user agent is built as android_, the model with its space turned into an underscore,
		// then _SDK_ and the platform level.
		assertEquals("android_Model_X_SDK_35", MineAndroidUtil.getUserAgent());
		assertEquals("1.0", MineAndroidUtil.getAppVersionJni());

		assertFalse(MineAndroidUtil.getInstance().isAmazonKindle());
		ShadowBuild.setManufacturer("Amazon");
		// The Kindle check follows the build manufacturer, so setting it to Amazon flips the
		// answer.
		assertTrue(MineAndroidUtil.getInstance().isAmazonKindle());
	}

	@Test
	public void finishAsksFirstThenEndsTheApp() {
		MineAndroidUtil.finishMineAppJni();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("アプリケーションを終了します。", dialogMessage());
		// The negative button only closes the dialog, and the activity keeps running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(mine.isFinishing());

		MineAndroidUtil.finishMineAppJni();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(mine.isFinishing());
		// The positive button both finishes the activity and kills the process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void progressScreenSpinsUntilDismissed() {
		ProgressDialogActivity screen = Robolectric.buildActivity(ProgressDialogActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		screen.dismissDialog();
		assertFalse(dialog.isShowing());
		// A second dismiss after the dialog is gone is expected to pass without an exception.
		screen.dismissDialog();
	}

	@Test
	public void progressDialogGoesWithItsScreen() {
		// Destroying the activity must also close its progress dialog.
		Robolectric.buildActivity(ProgressDialogActivity.class).setup().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
