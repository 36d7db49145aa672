package com.melreTia.helpers;

/**
 * A price read from an MWS response: the Amount text and its CurrencyCode text.
 */
public class ProductPrice {

	String price;
	String currency;

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
}
