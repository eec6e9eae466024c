package com.solsavio.springcleaningchecklistfrgoog.googleiap;

/**
 * Stand-in for the in-app billing service's record of one purchase.
 */
public class Purchase {
	private final String sku;
	private final String orderId;
	private final long purchaseTime;
	private final String developerPayload;

	/**
	 * The real class parses these fields from the billing service's purchase JSON; here they are
	 * passed in directly.
	 */
	public Purchase(String sku, String orderId, long purchaseTime, String developerPayload) {
		this.sku = sku;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String toString() {
		return "Purchase: " + sku + ", order " + orderId;
	}
}
