/*
 * Stand-in for the Amazon In-App Purchasing SDK (a billing service, not served by any registry
 * here): the model the app reads. See PurchasingService.
 */
package com.amazon.device.iap.model;

public enum ProductType {
	CONSUMABLE, ENTITLED, SUBSCRIPTION
}
