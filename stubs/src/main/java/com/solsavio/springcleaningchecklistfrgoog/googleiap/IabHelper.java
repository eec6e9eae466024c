package com.solsavio.springcleaningchecklistfrgoog.googleiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-app billing service's client: Google Play billing is not rebuilt here.
 * Setup answers ready. It answers unpaid: the inventory holds no purchase and a purchase flow
 * finishes at once as failed, unless a test's own call to setOwnedPurchase has put a purchase in.
 * No key is checked.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** What billing holds, by SKU; only tests put anything here. */
	private static final Map<String, Purchase> ownedPurchases = new HashMap<String, Purchase>();

	private int pendingRequestCode = -1;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: billing then holds this purchase, or nothing when it is null. */
	public static void setOwnedPurchase(Purchase purchase) {
		ownedPurchases.clear();
		if (purchase != null) {
			ownedPurchases.put(purchase.getSku(), purchase);
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."),
				new Inventory(new HashMap<String, Purchase>(ownedPurchases)));
	}

	/**
	 * The real helper starts Play's purchase screen and calls the listener from
	 * handleActivityResult; this one calls it before returning, so handleActivityResult here only
	 * clears the request code.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		pendingRequestCode = requestCode;
		Purchase purchase = ownedPurchases.get(sku);
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(IabResult.ITEM_UNAVAILABLE, "Item unavailable."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success."), purchase);
		}
	}

	/** True when the result answers the purchase flow this helper launched. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != pendingRequestCode) {
			return false;
		}
		pendingRequestCode = -1;
		return true;
	}

	public void dispose() {
		pendingRequestCode = -1;
	}
}
