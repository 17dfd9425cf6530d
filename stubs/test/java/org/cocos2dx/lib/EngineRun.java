/*
 * Stand-in for the native engine's run of the program (the C++ engine is not in this repo): starts
 * Mine in Robolectric as Android does, plays the engine's part by calling a few of the static *Jni
 * entry points, and prints what the engine stand-in (EngineNatives) received. The README's start
 * command runs it; the test suite does not.
 */
package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBilling;
import com.calvotor.bravemine.Mine;
import com.calvotor.bravemine.MineAndroidBrowser;
import com.calvotor.bravemine.MineAndroidUtil;
import com.calvotor.bravemine.MineLocalNotification;
import com.calvotor.bravemine.MineNoahWrapper;
import com.calvotor.bravemine.MinePurchaseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineRun {
	@Test
	public void run() throws Exception {
		Mine mine = Robolectric.buildActivity(Mine.class).setup().get();
		// the device's Play Store
		PlayStoreBilling store = new PlayStoreBilling(mine);
		store.addProduct("gem_small", "¥120", 120000000L, "Small gems (BraveMine)", "10 gems");
		shadowOf(mine.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);

		MinePurchaseController.setupJni();
		shadowOf(Looper.getMainLooper()).idle();
		MinePurchaseController.addItemNameJni(0, "gem_small");
		MinePurchaseController.requestProductsInfoJni();
		MineNoahWrapper.connectJni(1);
		MineNoahWrapper.showBannerJni();
		MineAndroidBrowser.createView("mine:top", 0, 0, 320, 480, true);
		MineLocalNotification.scheduleLocalNotificationJni("Stamina is full", 3600, 1);
		System.out.println("engine asked: user agent " + MineAndroidUtil.getUserAgent() + ", version "
				+ MineAndroidUtil.getAppVersionJni() + ", Amazon device " + MineAndroidUtil.getInstance().isAmazonKindle());

		for (int i = 0; i < 200 && !MinePurchaseController.isProductsRequestCompletedJni(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(200);
		System.out.println("engine stand-in received:");
		for (String call : EngineNatives.CALLS) {
			System.out.println("  " + call);
		}
	}
}
