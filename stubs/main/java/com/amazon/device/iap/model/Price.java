/*
 * Stand-in for the Amazon In-App Purchasing SDK (a billing service, not served by any registry
 * here): the model the app reads. See PurchasingService.
 */
package com.amazon.device.iap.model;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public final class Price {
	private final BigDecimal value;
	private final String currency;

	public Price(BigDecimal value, String currency) {
		this.value = value;
		this.currency = currency;
	}

	public BigDecimal getValue() {
		return value;
	}

	/** The price as shown to the user, such as "$0.99". */
	@Override
	public String toString() {
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
		format.setCurrency(Currency.getInstance(currency));
		return format.format(value);
	}
}
