package com.solsavio.springcleaningchecklistfrgoog.constants;

/**
 * Values shared across the app.
 */
public class Constants {
	/** 0 until known; then 1 purchased, 2 billing ready, 3 billing unavailable, 4 status unreadable. */
	public static int GOOGLE_IAP_STATUS = 0;

	/** The billing public key. Not set here: the purchasing helper applies its own fallback. */
	public static String DOODLY_APP;
}
