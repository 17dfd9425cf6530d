/*
 * Stand-in for the Amazon In-App Purchasing SDK (a billing service, not served by any registry
 * here): the model the app reads. See PurchasingService.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener {
	void onProductDataResponse(ProductDataResponse response);

	void onPurchaseResponse(PurchaseResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);

	void onUserDataResponse(UserDataResponse response);
}
