/*
 * Stand-in for the Amazon In-App Purchasing SDK (a billing service, not served by any registry
 * here): the model the app reads. See PurchasingService.
 */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestStatus status;
	private final List<Receipt> receipts;
	private final boolean hasMore;

	public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts, boolean hasMore) {
		this.status = status;
		this.receipts = receipts;
		this.hasMore = hasMore;
	}

	public RequestStatus getRequestStatus() { return status; }

	public List<Receipt> getReceipts() { return receipts; }

	public boolean hasMore() { return hasMore; }
}
