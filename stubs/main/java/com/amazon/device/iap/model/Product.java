/*
 * Stand-in for the Amazon In-App Purchasing SDK (a billing service, not served by any registry
 * here): the model the app reads. See PurchasingService.
 */
package com.amazon.device.iap.model;

public final class Product {
	private final String sku;
	private final ProductType productType;
	private final String title;
	private final String description;
	private final Price price;
	private final String smallIconUrl;

	public Product(String sku, ProductType productType, String title, String description, Price price, String smallIconUrl) {
		this.sku = sku;
		this.productType = productType;
		this.title = title;
		this.description = description;
		this.price = price;
		this.smallIconUrl = smallIconUrl;
	}

	public String getSku() { return sku; }

	public ProductType getProductType() { return productType; }

	public String getTitle() { return title; }

	public String getDescription() { return description; }

	public Price getPrice() { return price; }

	public String getSmallIconUrl() { return smallIconUrl; }
}
