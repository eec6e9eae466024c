/*
 * Starts the app's database and billing in onCreate, sends activity results to the purchasing
 * helper first, and releases both in onDestroy. The IPurchaseableActivity purchase callbacks are
 * passed straight back to the same helper.
 */
package com.solsavio.springcleaningchecklistfrgoog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solsavio.springcleaningchecklistfrgoog.db.DBHelper;
import com.solsavio.springcleaningchecklistfrgoog.iap.IPurchaseableActivity;
import com.solsavio.springcleaningchecklistfrgoog.iap.SolsavioPurchasingHelper;

/**
 * The launcher: opens the database (creating and seeding it on the first start), reads the
 * purchase status and sets billing up, restoring an earlier purchase.
 */
public class MainActivity extends Activity implements IPurchaseableActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the billing setup on the next line, and both run every time the activity is
		// created, not only on the first start.
		DBHelper.getDBHelper(this).populateGoogleIAPPurchaseStatus();
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).initializeFirstTime();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns true when it consumed the result; only otherwise does the platform's
		// default handling run.
		if (!SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).destroy();
		DBHelper.cleanup();
		super.onDestroy();
	}

	/**
	 * Hands the helper this activity through the IPurchaseableActivity interface.
	 */
	public Activity getActivity() {
		return this;
	}

	public void onPurchaseSuccess() {
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokeOnPurchaseSuccess();
	}

	public void onPurchaseFail() {
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokeOnPurchaseFailed();
	}

	public void onUserPreviouslyBoughtUpgrade() {
	}
}
