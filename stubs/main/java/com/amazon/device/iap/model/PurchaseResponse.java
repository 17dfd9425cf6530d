/*
 * Stand-in for the Amazon In-App Purchasing SDK (a billing service, not served by any registry
 * here): the model the app reads. See PurchasingService.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

	private final RequestStatus status;
	private final UserData userData;
	private final Receipt receipt;

	public PurchaseResponse(RequestStatus status, UserData userData, Receipt receipt) {
		this.status = status;
		this.userData = userData;
		this.receipt = receipt;
	}

	public RequestStatus getRequestStatus() { return status; }

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("requestStatus", status.name());
		json.put("userId", userData.getUserId());
		json.put("marketplace", userData.getMarketplace());
		if (receipt != null) {
			json.put("receipt", receipt.toJSON());
		}
		return json;
	}
}
