/*
 * Stand-in for the Play Store's in-app billing service (a billing service, not rebuilt here). A
 * run binds it for the "com.android.vending" bind intent and fills its catalogue with addProduct.
 * getBuyIntent answers USER_CANCELED (unpaid) unless a test's own call to letPay(true) lets it pay;
 * then it answers OK with a BUY_INTENT whose intent carries the result data (RESPONSE_CODE,
 * INAPP_PURCHASE_DATA with orderId, productId and purchaseToken, INAPP_DATA_SIGNATURE), and the
 * item is owned. Unknown ids are ITEM_UNAVAILABLE, owned ids ITEM_ALREADY_OWNED. getPurchases
 * lists what is owned; consumePurchase is OK for an owned token, else ITEM_NOT_OWNED.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBilling extends IInAppBillingService.Stub {
	static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	/** purchase data by productId */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private boolean paid;
	private int orders;

	public PlayStoreBilling(Context context) {
		this.context = context;
	}

	public synchronized void addProduct(String productId, String price, long priceMicros, String title, String description) throws JSONException {
		catalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp").put("price", price)
				.put("price_amount_micros", String.valueOf(priceMicros)).put("title", title).put("description", description).toString());
	}

	/** Only a test's own call lets a purchase pay. */
	public synchronized void letPay(boolean pay) {
		paid = pay;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(id)) {
				details.add(catalogue.get(id));
			}
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) {
			return response(ITEM_UNAVAILABLE);
		}
		if (owned.containsKey(sku)) {
			return response(ITEM_ALREADY_OWNED);
		}
		if (!paid) {
			return response(USER_CANCELED);
		}
		String data;
		try {
			data = new JSONObject().put("orderId", "GPA." + (++orders)).put("packageName", packageName).put("productId", sku)
					.put("purchaseToken", UUID.randomUUID().toString()).put("developerPayload", developerPayload).toString();
		} catch (JSONException e) {
			return response(6);
		}
		owned.put(sku, data);
		Intent result = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature(data));
		Bundle answer = response(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, result, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(owned.values());
		ArrayList<String> signatures = new ArrayList<String>();
		for (String d : data) {
			signatures.add(signature(d));
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String> item : owned.entrySet()) {
			if (item.getValue().contains("\"" + purchaseToken + "\"")) {
				owned.remove(item.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private static String signature(String data) {
		return "sig-" + Integer.toHexString(data.hashCode());
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
