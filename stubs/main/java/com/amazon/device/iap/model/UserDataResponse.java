/*
 * Stand-in for the Amazon In-App Purchasing SDK (a billing service, not served by any registry
 * here): the model the app reads. See PurchasingService.
 */
package com.amazon.device.iap.model;

public final class UserDataResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestStatus status;
	private final UserData userData;

	public UserDataResponse(RequestStatus status, UserData userData) {
		this.status = status;
		this.userData = userData;
	}

	public RequestStatus getRequestStatus() { return status; }

	public UserData getUserData() { return userData; }
}
