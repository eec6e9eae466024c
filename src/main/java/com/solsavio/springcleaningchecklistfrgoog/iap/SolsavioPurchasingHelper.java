/*
 * Runs the in-app purchase of a single upgrade through the IabHelper billing library. It keeps one
 * shared instance bound to the current IPurchaseableActivity, sets up billing asynchronously, and
 * records progress in Constants.GOOGLE_IAP_STATUS. The purchase flow goes displayPurchaseOption,
 * then the billing screen, then onActivityResult, then mPurchaseFinishedListener, then
 * recordPurchase. A successful purchase or a restored one is written to the database and reported
 * back through the activity callbacks. Setup must finish with status 2 before a purchase can
 * start, and destroy releases the billing connection.
 */
package com.solsavio.springcleaningchecklistfrgoog.iap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.solsavio.springcleaningchecklistfrgoog.R;
import com.solsavio.springcleaningchecklistfrgoog.constants.Constants;
import com.solsavio.springcleaningchecklistfrgoog.db.DBHelper;
import com.solsavio.springcleaningchecklistfrgoog.googleiap.IabHelper;
import com.solsavio.springcleaningchecklistfrgoog.googleiap.IabResult;
import com.solsavio.springcleaningchecklistfrgoog.googleiap.Inventory;
import com.solsavio.springcleaningchecklistfrgoog.googleiap.Purchase;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;

// GOOGLE_IAP_STATUS: 1 = upgrade purchased, 2 = billing set up and ready, 3 = billing unavailable
public class SolsavioPurchasingHelper {
	
	private static SolsavioPurchasingHelper solsavioPurchasingHelper = null;
	private IPurchaseableActivity purchaseableActivity = null;
    private IabHelper mHelper = null;
    
    private SolsavioPurchasingHelper (IPurchaseableActivity pa){
    	purchaseableActivity = pa;
    }
    /**
     * The first call creates the shared instance. Later calls only rebind it to the given
     * activity, so callbacks and dialogs always target the most recent caller. If
     * GeneralUtility.isValid rejects the current Constants.DOODLY_APP, that value is replaced by a
     * fixed literal before IabHelper is built with it.
     */
    public static SolsavioPurchasingHelper getSolsavioPurchasingHelper(IPurchaseableActivity pa){
    	if (solsavioPurchasingHelper == null){
    		solsavioPurchasingHelper = new SolsavioPurchasingHelper(pa);
    		if (!GeneralUtility.isValid(Constants.DOODLY_APP)){
    			Constants.DOODLY_APP = "YOUR_BASE64_ENCODED_PUBLIC_KEY"; 
    		}
    	} else {
    		solsavioPurchasingHelper.purchaseableActivity = pa;
    	}
    	return solsavioPurchasingHelper;
    }
    
    /**
     * Returns null until the one-argument overload has run at least once.
     */
    public static SolsavioPurchasingHelper getSolsavioPurchasingHelper(){
    	return solsavioPurchasingHelper;
    }
    
    /**
     * This is like initialize, but after a successful setup it also queries inventory, so an
     * upgrade bought earlier is restored. Both methods return early once mHelper exists, so
     * whichever runs first decides whether that query happens.
     */
    public void initializeFirstTime (){
    	
    	if (Constants.GOOGLE_IAP_STATUS == 1 ||
    		mHelper != null) return;
		
		try {
	    	mHelper = new IabHelper(purchaseableActivity.getActivity(), Constants.DOODLY_APP);
	    	// Setup is asynchronous; the status stays unchanged until this callback runs.
	    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	    		public void onIabSetupFinished(IabResult result) {
	    			Log.d("uc_google_iap", "Setup finished.");
	    			if (!result.isSuccess()) {
	    				Constants.GOOGLE_IAP_STATUS = 3;
	    			} else {
	    				Constants.GOOGLE_IAP_STATUS= 2;	
	    				// mHelper is rechecked because destroy may have cleared it before the
	    				// callback arrived.
	    				if (mHelper != null){ 
	    					Log.d("uc_google_iap", "Setup successful. Querying inventory.");
	    		            mHelper.queryInventoryAsync(false, mGotInventoryListener);
	    				}
	    			}
	    		}
	    	});
		} catch (Throwable e){
			Constants.GOOGLE_IAP_STATUS = 3;
		}
    }
    
    /**
     * Performs setup only and does not query inventory. The status becomes 2 or 3 once the
     * callback fires.
     */
    public void initialize(){
    	
    	if (Constants.GOOGLE_IAP_STATUS == 1 ||
    		mHelper != null) return;
		
		try {
	    	mHelper = new IabHelper(purchaseableActivity.getActivity(), Constants.DOODLY_APP);
	    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	    		public void onIabSetupFinished(IabResult result) {
	    			Log.d("uc_google_iap", "Setup finished.");
	    			if (!result.isSuccess()) {
	    				Constants.GOOGLE_IAP_STATUS = 3;
	    			} else {
	    				Constants.GOOGLE_IAP_STATUS = 2;	
	    			}
	    		}
	    	});
		} catch (Throwable e){
			Constants.GOOGLE_IAP_STATUS = 3;
		}
    }
    
	/**
	 * Restores a previous purchase once the inventory query completes. If the upgrade is not
	 * owned, getPurchase's result fails verifyDeveloperPayload (a null purchase always fails), so
	 * nothing is recorded and no callback runs.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			try {
				Log.d("uc_google_iap", "Query inventory finished.");
				if (mHelper == null) return; 
	
				if (result.isFailure()) {
					Log.e("uc_google_iap", "**** Failed to query inventory : " + result);
					Constants.GOOGLE_IAP_STATUS = 3;
					return;
				}
				Log.d("uc_google_iap", "Query inventory was successful.");
	
				Purchase premiumPurchase = inventory.getPurchase("com.solsavio.springcleaningchecklistfrgoog.google.unlt");
				if (verifyDeveloperPayload(premiumPurchase)) {
					Log.d("uc_google_iap", "User has purchased upgrade.");
					SolsavioPurchasingHelper.this.recordPurchase(premiumPurchase);
					if (purchaseableActivity != null)
						purchaseableActivity.onUserPreviouslyBoughtUpgrade();
				} 
			} catch (Throwable e2){
				Constants.GOOGLE_IAP_STATUS = 3;
			}
		}
	};	
 
	/**
	 * A purchase can start only when status is 2; any other status, including setup still in
	 * progress, shows an unavailable dialog instead.
	 */
	public void displayPurchaseOption(){
    	
    	if (Constants.GOOGLE_IAP_STATUS == 2){
			
    		try {
    			Log.d("uc_google_iap", "Launching purchase flow for upgrade.");
    			// The request code 146 comes back through onActivityResult to
    			// handleActivityResult. The payload string must equal the one
    			// verifyDeveloperPayload compares against, or a completed purchase is treated as
    			// failed.
    			mHelper.launchPurchaseFlow(purchaseableActivity.getActivity(), "com.solsavio.springcleaningchecklistfrgoog.google.unlt", 146, mPurchaseFinishedListener, "com.solsavio.springcleaningchecklistfrgoog.goog");
    		}catch (Throwable e){
	 			if (purchaseableActivity != null)
					purchaseableActivity.onPurchaseFail();
			}
    	}else {
    		new AlertDialog.Builder(purchaseableActivity.getActivity())
            .setTitle(R.string.unlockmoretemplatesunavailabletitle)
            .setMessage(purchaseableActivity.getActivity().getResources().getText(R.string.unlockmoretemplatesunavailabletext))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    	}
	}   
	
	public void invokeOnPurchaseFailed(){
		new AlertDialog.Builder(purchaseableActivity.getActivity())
        .setTitle(R.string.unlockmoretemplatesfailedpurchasetitle)
        .setMessage(purchaseableActivity.getActivity().getResources().getText(R.string.unlockmoretemplatesfailedpurchasetext))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.ok, null)
        .show();		
	}
	
	public void invokeOnPurchaseSuccess(){
	}
	
	/**
	 * Does nothing once the upgrade is owned. Setup starts here while the confirmation dialog is
	 * shown, so by the time the user taps yes, the status may already be 2.
	 */
	public void invokePurchaseOption(){
		if (Constants.GOOGLE_IAP_STATUS != 1){
			initialize();
			new AlertDialog.Builder(purchaseableActivity.getActivity())
	        .setTitle(R.string.upgradeoptiontitle)
	        .setMessage(purchaseableActivity.getActivity().getResources().getText(R.string.generalupgradeoptiontext))
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	 SolsavioPurchasingHelper.this.displayPurchaseOption();
	            }
	        })
	        .setNegativeButton(android.R.string.no, null).show();
		} 	
	}
	
	/**
	 * Receives the billing outcome. A failure or a payload mismatch calls onPurchaseFail. A
	 * success for the upgrade SKU is recorded and then reported. A success for any other SKU
	 * triggers no callback.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			try {
				Log.d("uc_google_iap", "Purchase finished: " + result + ", purchase: " + purchase);
				// A null mHelper means destroy already ran, so the result is ignored.
				if (mHelper == null) return;
				if (result.isFailure()) {
					Log.d("uc_google_iap", "Error purchasing: " + result);				
					if (purchaseableActivity != null)
						purchaseableActivity.onPurchaseFail();
					return;
				} 
				if (!verifyDeveloperPayload(purchase)) {
					Log.d("uc_google_iap", "Error purchasing. Authenticity verification failed.");
					if (purchaseableActivity != null)
						purchaseableActivity.onPurchaseFail();
					return;
				}
				Log.d("uc_google_iap", "Purchase successful.");
				if (purchase.getSku().equals("com.solsavio.springcleaningchecklistfrgoog.google.unlt")) {
					recordPurchase(purchase);
					Log.d("uc_google_iap", "Purchase is premium upgrade. Congratulating user.");
					if (purchaseableActivity != null){
						purchaseableActivity.onPurchaseSuccess();
					}
				}
			} catch (Throwable e2){
				if (purchaseableActivity != null)
					purchaseableActivity.onPurchaseFail();					
			}
		}
	};
	
	/**
	 * Returns true only for a non-null purchase whose payload passes GeneralUtility.isValid and
	 * exactly equals the payload sent in launchPurchaseFlow.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		boolean isPayloadValid = false;
		if (p != null){
			String payload = p.getDeveloperPayload();
			if (GeneralUtility.isValid(payload)) {
				isPayloadValid = "com.solsavio.springcleaningchecklistfrgoog.goog".equals(payload);
			}
		}
		return isPayloadValid;
	}
	
	/**
	 * Marks the upgrade as owned before the database write. For example, order id "A1" with
	 * purchase time 5000 is stored as "A1,5000".
	 */
	private void recordPurchase(Purchase p){ 
		long purchaseDate = p.getPurchaseTime();
		String orderId = p.getOrderId();
		String recordStr = orderId + "," + purchaseDate;
		Constants.GOOGLE_IAP_STATUS = 1;
		DBHelper.getDBHelper(purchaseableActivity.getActivity()).insertGoogleIAPPurchaseRecord(recordStr);
	}
	
    /**
     * Returns false when billing was never set up, when the helper declines the request, or when
     * an exception is thrown, so the caller must handle the result itself in those cases.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean activityHandled = false;
    	try {
			Log.d("uc_google_iap", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
			if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
				Log.d("uc_google_iap", "onActivityResult handled by IABUtil.");
				activityHandled = true;
			} 
    	} catch (Throwable e){}
    	return activityHandled;
    }	
    
	/**
	 * Clearing mHelper makes pending listeners return early and lets a later initialize build a
	 * new helper.
	 */
	public void destroy(){
		try {
			Log.d("uc_google_iap", "Destroying helper.");
			if (mHelper != null) {
				mHelper.dispose();
				mHelper = null;
			}
		} catch (Throwable e){
			
		}		
	}
}
