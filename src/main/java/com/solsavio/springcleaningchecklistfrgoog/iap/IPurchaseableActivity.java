/*
 * Contract an activity implements so the purchasing helper can reach it and report purchase
 * outcomes.
 */
package com.solsavio.springcleaningchecklistfrgoog.iap;

import android.app.Activity;

public interface IPurchaseableActivity {
	public Activity getActivity();
	public void onPurchaseSuccess();
	public void onPurchaseFail();
	public void onUserPreviouslyBoughtUpgrade();
}
