/*
 * Drives the upgrade purchase through SolsavioPurchasingHelper's dialogs under Robolectric.
 * IabHelper's static purchase map decides what billing owns. Each test reads two results: the
 * static Constants.GOOGLE_IAP_STATUS and the purchase row in scl_settings. The asserts show the
 * status as 2 when nothing is bought, 1 once bought, and 3 when the purchase is shown as
 * unavailable. A purchase must be put in with setOwnedPurchase before the flow or the restartApp
 * that should find it.
 */
package com.solsavio.springcleaningchecklistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.solsavio.springcleaningchecklistfrgoog.constants.Constants;
import com.solsavio.springcleaningchecklistfrgoog.googleiap.IabHelper;
import com.solsavio.springcleaningchecklistfrgoog.googleiap.Purchase;
import com.solsavio.springcleaningchecklistfrgoog.iap.SolsavioPurchasingHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 18 and 19: the upgrade purchase and restoring an earlier one, through the billing
 * stand-in, which answers unpaid unless a test puts a purchase in.
 */
public class PurchaseTest extends AppTestBase {
	/**
	 * Used both as the SKU that billing is asked for and as the settings key of the purchase row,
	 * so the two lookups must agree.
	 */
	private static final String SKU = "com.solsavio.springcleaningchecklistfrgoog.google.unlt";
	/**
	 * A purchase is recorded only when its developer payload equals this value.
	 */
	private static final String PAYLOAD = "com.solsavio.springcleaningchecklistfrgoog.goog";

	/**
	 * The owned purchase is held in a static map, so unless it is cleared it carries over into the
	 * next test.
	 */
	@After
	public void emptyBilling() {
		IabHelper.setOwnedPurchase(null);
	}

	private SolsavioPurchasingHelper helper() {
		return SolsavioPurchasingHelper.getSolsavioPurchasingHelper();
	}

	private String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/** Shows the upgrade dialog and answers yes, as a person would; returns the dialog shown next. */
	private AlertDialog buyUpgrade() {
		helper().invokePurchaseOption();
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.upgradeoptiontitle), title(upgrade));
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button's click reaches the dialog listener through a main-looper message, so the
		// looper is idled to run it and the purchase flow before the newest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The purchase record kept in the settings, or null. */
	private String purchaseRecord() {
		// Opened read-only and apart from the app's own connection, so it sees only what the app
		// has written to the file; when no row matches, the method gives null.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(activity.getDatabasePath("j_scl_checklist").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = raw.rawQuery("SELECT SE_VALUE FROM scl_settings WHERE SE_KEY = ?", new String[] { SKU });
		String record = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		raw.close();
		return record;
	}

	@Test
	public void anUnpaidPurchaseFailsAndUnreadyBillingIsUnavailable() {
		assertEquals(2, Constants.GOOGLE_IAP_STATUS);
		AlertDialog failed = buyUpgrade();
		assertEquals(activity.getString(R.string.unlockmoretemplatesfailedpurchasetitle), title(failed));
		assertEquals(2, Constants.GOOGLE_IAP_STATUS);
		assertNull(purchaseRecord());

		// the flow's answer comes back through onActivityResult
		assertTrue(helper().onActivityResult(146, Activity.RESULT_OK, null));
		// IabHelper answers true only for the request code still pending from the launched flow,
		// and then clears it; the test expects 146 to be that code and 7 not.
		assertFalse(helper().onActivityResult(7, Activity.RESULT_OK, null));

		Constants.GOOGLE_IAP_STATUS = 3;
		helper().displayPurchaseOption();
		assertEquals(activity.getString(R.string.unlockmoretemplatesunavailabletitle), title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void restoresAnEarlierPurchase() {
		// restartApp reruns startup, whose inventory query finds this purchase with the right
		// payload and stores the order id and purchase time joined by a comma.
		IabHelper.setOwnedPurchase(new Purchase(SKU, "GPA.1", 1700000000000L, PAYLOAD));
		restartApp();
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
		assertEquals("GPA.1,1700000000000", purchaseRecord());

		// the record alone keeps the upgrade once billing no longer reports it
		IabHelper.setOwnedPurchase(null);
		restartApp();
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
		// Only after the record is cleared and the status recomputed does it drop to 3.
		db.clearGoogleIAPPurchaseRecord();
		db.populateGoogleIAPPurchaseStatus();
		assertEquals(3, Constants.GOOGLE_IAP_STATUS);
	}

	@Test
	public void onlyAPurchaseWithTheRightPayloadIsRecorded() {
		IabHelper.setOwnedPurchase(new Purchase(SKU, "GPA.2", 1700000000000L, "someone else's"));
		assertEquals(activity.getString(R.string.unlockmoretemplatesfailedpurchasetitle), title(buyUpgrade()));
		assertEquals(2, Constants.GOOGLE_IAP_STATUS);
		assertNull(purchaseRecord());

		IabHelper.setOwnedPurchase(new Purchase(SKU, "GPA.3", 1700000000001L, PAYLOAD));
		AlertDialog latest = buyUpgrade();
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
		assertEquals("GPA.3,1700000000001", purchaseRecord());
		// once bought, no upgrade dialog shows
		helper().invokePurchaseOption();
		// assertSame shows that invokePurchaseOption created no new dialog.
		assertSame(latest, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aDestroyedHelperHandlesNoActivityResult() {
		buyUpgrade();
		helper().destroy();
		// buyUpgrade left its request code pending; after destroy, that same code is no longer
		// handled.
		assertFalse(helper().onActivityResult(146, Activity.RESULT_OK, null));
	}
}
