/*
 * Drives MineAmazonIAPController against a fake PurchasingService that holds two consumable
 * products before each test. Results are checked through the recorded native calls and the latest
 * dialog. One test walks through product data, a declined purchase, three paid purchases and the
 * purchase-update pass. The other test checks that buying an unknown SKU is reported as a failure.
 */
package com.calvotor.bravemine;

import static org.junit.Assert.*;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AmazonTest extends MineTestBase {
	/**
	 * Prefixes matched against the recorded calls; FAILED includes its one argument, so it matches
	 * only failures reported as cancelled.
	 */
	private static final String PURCHASE = "AmazonIAPListener.onApplePurchaseCompleteJni";
	private static final String FAILED = "AmazonIAPListener.onAppPurchaseFailedJni(Cancelled.)";

	@Before
	public void fillStore() {
		PurchasingService.addProduct(new Product("gem_small", ProductType.CONSUMABLE, "Small gems", "10 gems",
				new Price(new BigDecimal("0.99"), "USD"), "http://localhost/small.png"));
		PurchasingService.addProduct(new Product("gem_large", ProductType.CONSUMABLE, "Large gems", "50 gems",
				new Price(new BigDecimal("4.99"), "USD"), "http://localhost/large.png"));
	}

	@Test
	public void productsPurchasesAndUpdatesReachEngine() {
		MineAmazonIAPController.requestProductsInfoJni(new String[] {"gem_large", "gem_none", "gem_small"});
		// Still true because the fake answers on the main looper, which has not run yet; idle
		// delivers the answer and the flag clears.
		assertTrue(MineAmazonIAPController.isProductResGetJni());
		idle();
		assertFalse(MineAmazonIAPController.isProductResGetJni());
		// Only positions 0 and 2 appear because gem_none has no product, and the prices 4.99 and
		// 0.99 truncate to 4 and 0.
		assertEquals("[MineAmazonIAPController.addItemInfoJni(0, 4, $4.99, Large gems, 50 gems, gem_large), "
				+ "MineAmazonIAPController.addItemInfoJni(2, 0, $0.99, Small gems, 10 gems, gem_small)]",
				calls("MineAmazonIAPController.addItemInfoJni").toString());

		MineAmazonIAPController.requestBuyItemWithIDJni("gem_small");
		idle();
		// Before letPay(true) the fake store declines, and the controller reports this as a cancel
		// with the cancel dialog.
		assertEquals("購入をキャンセルしました。", dialogMessage());
		assertEquals(1, calls(FAILED).size());

		PurchasingService.letPay(true);
		MineAmazonIAPController.requestBuyItemWithIDJni("gem_small");
		MineAmazonIAPController.requestBuyItemWithIDJni("gem_large");
		MineAmazonIAPController.requestBuyItemWithIDJni("gem_small");
		idle();
		List<String> bought = calls(PURCHASE);
		// One completion per purchase, in request order, so index 1 is the gem_large purchase.
		assertEquals(3, bought.size());
		assertTrue(bought.get(1).contains("\"requestStatus\":\"SUCCESSFUL\"") && bought.get(1).contains("\"sku\":\"gem_large\""));
		// Still one, so none of the three paid purchases produced a failure.
		assertEquals(1, calls(FAILED).size());

		// updates come a page at a time; the listener asks for the rest
		MineAmazonIAPController.startPurchaseObserverJni();
		idle();
		// The first three completions came from the purchases, so the update pass is what follows
		// them; the last update ends with the gem_small SKU followed by two empty arguments.
		List<String> updates = calls(PURCHASE).subList(3, calls(PURCHASE).size());
		assertEquals(3, updates.size());
		assertTrue(updates.get(2).startsWith(PURCHASE + "({\"receiptId\":") && updates.get(2).endsWith("\"sku\":\"gem_small\"}, , )"));
	}

	@Test
	public void unknownSkuIsReportedAsCancelled() {
		PurchasingService.letPay(true);
		MineAmazonIAPController.requestBuyItemWithIDJni("gem_none");
		idle();
		// With payment allowed, an unknown SKU gets a different dialog from a cancel, but it is
		// still reported through the same FAILED call and no purchase call.
		assertEquals("購入できませんでした。", dialogMessage());
		assertEquals(1, calls(FAILED).size());
		assertTrue(calls(PURCHASE).isEmpty());
	}
}
