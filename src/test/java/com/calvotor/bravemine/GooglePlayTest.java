/*
 * Tests MinePurchaseController against a fake Play Store billing service, which Robolectric binds
 * in place of the real one before each test. After setupJni the controller works on background
 * threads, so tests poll with waitFor, await and awaitDialog instead of idling once. Purchases go
 * through an IntentSender with request code 1001, and the test feeds its result back through
 * Mine's onActivityResult. The controller reports products, purchases, failures and finished
 * transactions to the engine.
 */
package com.calvotor.bravemine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBilling;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

public class GooglePlayTest extends MineTestBase {
	private static final String PURCHASE = "MinePurchaseController.onApplePurchaseCompleteJni";
	private static final String FAILED = "MinePurchaseController.onAppPurchaseFailedJni(Cancelled.)";
	private PlayStoreBilling store;

	@Before
	public void bindPlayStore() throws Exception {
		store = new PlayStoreBilling(mine);
		// The third argument is the price in micros: 120000000 / 1,000,000 gives 120; the title
		// carries the app name in parentheses.
		store.addProduct("gem_small", "¥120", 120000000L, "Small gems (BraveMine)", "10 gems");
		store.addProduct("gem_large", "¥480", 480000000L, "Large gems (BraveMine)", "50 gems");
		// Only a bind intent with this action and package reaches the fake, so it has to match
		// what the controller binds with.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(mine.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		MinePurchaseController.setupJni();
		idle();
	}

	/** Starts a buy and plays the Play Store screen: the data it returns for the result. */
	private Intent buy(String id) throws InterruptedException {
		// The previous request is kept so waitFor can tell when the buy, started on a background
		// thread, has produced a new IntentSender request.
		IntentSenderRequest last = shadowOf(mine).getLastIntentSenderRequest();
		MinePurchaseController.requestBuyItemWithIDJni(id);
		waitFor(() -> shadowOf(mine).getLastIntentSenderRequest() != last);
		IntentSenderRequest request = shadowOf(mine).getLastIntentSenderRequest();
		assertEquals(1001, request.requestCode);
		// Sending plays the store screen; the activity it starts carries the purchase data and
		// signature extras used as the result.
		request.send();
		return shadowOf(mine.getApplication()).getNextStartedActivity();
	}

	private void awaitProducts() throws InterruptedException {
		waitFor(MinePurchaseController::isProductsRequestCompletedJni);
		assertTrue(MinePurchaseController.isProductsRequestCompletedJni());
	}

	@Test
	public void productsBuyAndFinishReachEngine() throws Exception {
		// Item numbers 3 and 7 are kept as given, but getItemMaxJni counts the names (2), and
		// getItemNameJni indexes them in the order they were added.
		MinePurchaseController.addItemNameJni(3, "gem_small");
		MinePurchaseController.addItemNameJni(7, "gem_large");
		assertEquals(2, MinePurchaseController.getItemMaxJni());
		assertEquals("gem_large", MinePurchaseController.getItemNameJni(1));
		MinePurchaseController.requestProductsInfoJni();
		awaitProducts();
		assertEquals(2, MinePurchaseController.getItemNumJni());
		// Prices arrive as 120 and 480 from the micros; the title loses " (BraveMine)" except its
		// leading space, which is why "Small gems " ends with a space.
		assertEquals("[MinePurchaseController.addItemInfoJni(3, 120, ¥120, Small gems , 10 gems, gem_small), "
				+ "MinePurchaseController.addItemInfoJni(7, 480, ¥480, Large gems , 50 gems, gem_large)]",
				calls("MinePurchaseController.addItemInfoJni").toString());

		// Before letPay(true) the store refuses the buy, so no screen appears and a cancel is
		// reported.
		MinePurchaseController.requestBuyItemWithIDJni("gem_small");
		await(FAILED, 1);
		awaitDialog("購入をキャンセルしました。");

		store.letPay(true);
		Intent data = buy("gem_small");
		// The OK result with the store's data yields one purchase call carrying the data, the
		// signature and the SKU.
		shadowOf(mine).callOnActivityResult(1001, Activity.RESULT_OK, data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		assertEquals(PURCHASE + "(" + purchaseData + ", " + data.getStringExtra("INAPP_DATA_SIGNATURE") + ", gem_small)",
				calls(PURCHASE).get(0));

		// Finishing by order id consumes the item: the engine gets the LTV call and the success
		// dialog appears, and the store no longer lists the item as owned.
		MinePurchaseController.FinishTransactionJni(new JSONObject(purchaseData).getString("orderId"));
		await("MinePurchaseController.setFoxSendLtvJni(gem_small)", 1);
		awaitDialog("購入しました。");
		assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());

		MinePurchaseController.disposeJni();
		// disposeJni unbinds exactly the one service connection that setupJni made.
		assertEquals(1, shadowOf(mine.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void ownedItemsAreRestoredAndNotBoughtTwice() throws Exception {
		store.letPay(true);
		// The purchase is made in the store directly, so the controller learns of it only through
		// the observer's restore.
		store.getBuyIntent(3, mine.getPackageName(), "gem_large", "inapp", "");
		MinePurchaseController.startPurchaseObserverJni();
		assertTrue(await(PURCHASE, 1).get(0).contains("\"productId\":\"gem_large\""));

		// Buying an owned item fails with its own dialog, and the owned purchase is reported to
		// the engine again as a second purchase call.
		MinePurchaseController.requestBuyItemWithIDJni("gem_large");
		await(FAILED, 1);
		await(PURCHASE, 2);
		awaitDialog("すでにそのアイテムは所持しています。");
	}

	@Test
	public void cancelledScreenAndConsumeOfUnownedItem() throws Exception {
		store.letPay(true);
		Intent data = buy("gem_small");
		// A cancelled screen with no data is a failure, yet the store has already recorded the
		// purchase, so the later restore finds it.
		shadowOf(mine).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
		await(FAILED, 1);
		awaitDialog("購入をキャンセルしました。");
		assertTrue(calls(PURCHASE).isEmpty());

		// restored, then consumed elsewhere before the game finishes it
		MinePurchaseController.startPurchaseObserverJni();
		await(PURCHASE, 1);
		JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
		store.consumePurchase(3, mine.getPackageName(), purchase.getString("purchaseToken"));
		MinePurchaseController.FinishTransactionJni(purchase.getString("orderId"));
		// The expected result is that a call never comes, which cannot be waited for, so the
		// background work gets a fixed 300 ms before the check.
		Thread.sleep(300);
		idle();
		assertTrue(calls("MinePurchaseController.setFoxSendLtvJni").isEmpty());
		// Finishing an item already consumed in the store sends no LTV call and shows the cancel
		// dialog.
		awaitDialog("購入をキャンセルしました。");
	}

	@Test
	public void productQueryAsksForAtMost19Items() throws Exception {
		// 21 products are registered, but the query is expected to report only the first 19, item0
		// to item18.
		for (int i = 0; i < 21; i++) {
			store.addProduct("item" + i, "¥100", 100000000L, "Item (BraveMine)", "item");
			MinePurchaseController.addItemNameJni(i, "item" + i);
		}
		MinePurchaseController.requestProductsInfoJni();
		awaitProducts();
		assertEquals(19, calls("MinePurchaseController.addItemInfoJni").size());
		assertTrue(calls("MinePurchaseController.addItemInfoJni").get(18).endsWith("item18)"));
	}
}
