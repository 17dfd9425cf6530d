/*
 * Stand-in for the Amazon In-App Purchasing SDK's service (a billing service, not rebuilt here).
 * Every request is answered on the main thread to the registered listener, from a catalogue that
 * the run fills with addProduct. A purchase is unpaid (FAILED) unless a test's own call to
 * letPay(true) lets it pay; an unknown SKU is INVALID_SKU. Paid purchases are owned, and purchase
 * updates page through them PAGE at a time.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
	static final int PAGE = 2;

	private static PurchasingListener listener;
	private static final Map<String, Product> catalogue = new HashMap<String, Product>();
	private static final List<Receipt> owned = new ArrayList<Receipt>();
	private static final UserData user = new UserData(UUID.randomUUID().toString(), "US");
	private static boolean paid;
	private static int updatesFrom;
	private static final Handler main = new Handler(Looper.getMainLooper());

	private PurchasingService() {
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	/** Fills the catalogue (the store's side). */
	public static void addProduct(Product product) {
		catalogue.put(product.getSku(), product);
	}

	/** Only a test's own call lets a purchase pay. */
	public static void letPay(boolean pay) {
		paid = pay;
	}

	public static void getUserData() {
		answer(new Runnable() {
			public void run() {
				listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, user));
			}
		});
	}

	public static void getProductData(Set<String> skus) {
		final Map<String, Product> found = new HashMap<String, Product>();
		final Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				found.put(sku, catalogue.get(sku));
			} else {
				unavailable.add(sku);
			}
		}
		answer(new Runnable() {
			public void run() {
				listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable));
			}
		});
	}

	public static void purchase(String sku) {
		PurchaseResponse.RequestStatus status;
		Receipt receipt = null;
		if (!catalogue.containsKey(sku)) {
			status = PurchaseResponse.RequestStatus.INVALID_SKU;
		} else if (!paid) {
			status = PurchaseResponse.RequestStatus.FAILED;
		} else {
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
			receipt = new Receipt(UUID.randomUUID().toString(), sku);
			owned.add(receipt);
		}
		final PurchaseResponse response = new PurchaseResponse(status, user, receipt);
		answer(new Runnable() {
			public void run() {
				listener.onPurchaseResponse(response);
			}
		});
	}

	public static void getPurchaseUpdates(boolean reset) {
		if (reset) {
			updatesFrom = 0;
		}
		int end = Math.min(updatesFrom + PAGE, owned.size());
		final List<Receipt> page = new ArrayList<Receipt>(owned.subList(updatesFrom, end));
		final boolean hasMore = end < owned.size();
		updatesFrom = end;
		answer(new Runnable() {
			public void run() {
				listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, page, hasMore));
			}
		});
	}

	private static void answer(Runnable response) {
		main.post(response);
	}
}
