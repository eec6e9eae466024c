package com.solsavio.springcleaningchecklistfrgoog.googleiap;

import java.util.Map;

/**
 * Stand-in for the in-app billing service's inventory: the purchases the user owns, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = purchases;
	}

	/** The owned purchase of this SKU, or null. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
