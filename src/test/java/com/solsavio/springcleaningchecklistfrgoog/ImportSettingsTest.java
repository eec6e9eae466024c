/*
 * Drives DBHelper's import and settings calls. CSV files written into the app's cache dir are
 * imported under a list name, and each setting is written and then read back. Several checks allow
 * a minute of slack around System.currentTimeMillis. One check ages the last-access time through a
 * second SQLite connection.
 */
package com.solsavio.springcleaningchecklistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solsavio.springcleaningchecklistfrgoog.db.DBHelper;
import com.solsavio.springcleaningchecklistfrgoog.model.FileRow;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Job 9, importing and reloading lists, and jobs 11 to 14: settings, the password lock, beta
 * expiry and the time-check schedule, and the cloud account settings.
 */
public class ImportSettingsTest extends AppTestBase {

	/**
	 * Always the same file name, so each call overwrites the previous content; the returned path
	 * is what the import calls take.
	 */
	private String writeCsv(String content) throws IOException {
		File file = new File(activity.getCacheDir(), "import.csv");
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file.getPath();
	}

	private List<String> rows(String myListsLinkId) {
		List<String> rows = new ArrayList<String>();
		for (FileRow row : db.getAllCategoriesAndItems(myListsLinkId)) {
			// Category rows carry a category and no item, so items get two spaces of indent and
			// the flat result still shows the nesting.
			rows.add(row.getCategory() != null ? row.getCategory() : "  " + row.getItem());
		}
		return rows;
	}

	private String firstCategoryLink(String myListsLinkId) {
		Cursor c = db.getAllCategoriesCursorInSortedOrder(myListsLinkId);
		c.moveToFirst();
		String link = c.getString(c.getColumnIndex("C_ID"));
		c.close();
		return link;
	}

	@Test
	public void importsACsvFileAndReloadsABundledList() throws IOException {
		String oldList = db.getMyListsLinkId("Spring Cleaning List");
		// A category row fills only the first cell; an item row leaves it empty and the item joins
		// the current category.
		String path = writeCsv("Category,Item,Checked,Notes,Quantity,Amount,Unit\n"
				+ "Tools\n"
				+ ",Rake,y,Hang it up,2,,kg\n"
				+ ",Saw,Y\n"
				+ "Paint\n"
				+ ",Brushes,,,3,500,g\n");
		// Importing under an existing name replaces that list, soft-deleting the old one as
		// checked below.
		assertTrue(db.populatePersonalList(path, "Spring Cleaning List"));

		assertEquals(2, db.getMyList(oldList).getStatus());
		String imported = db.getMyListsLinkId("Spring Cleaning List");
		// The header line does not come through as a row.
		assertEquals(List.of("Tools", "  Rake", "  Saw", "Paint", "  Brushes"), rows(imported));
		List<ItemList> tools = db.getAllItems(firstCategoryLink(imported));
		ItemList rake = tools.get(0);
		assertEquals(1, rake.getState());
		assertEquals("Hang it up", rake.getNotes());
		assertEquals(2f, rake.getQuantity(), 0f);
		// a unit without an amount is dropped
		assertFalse(GeneralUtility.isValid(rake.getMeasurementAmount()));
		assertNull(rake.getMeasurementUnit());
		// only a lowercase y checks an item
		assertEquals(0, tools.get(1).getState());
		FileRow brushes = db.getAllCategoriesAndItems(imported).get(4);
		assertEquals(500f, brushes.getMeasurementAmount(), 0f);
		assertEquals("g", brushes.getMeasurementUnit());
		// Still two lists: the replaced one no longer counts.
		assertEquals(2, db.getTotalNumberOfLists());

		String help = db.getMyListsLinkId("Help");
		// Dropping Help's checked item leaves 7 rows, so the reload's count of 8 comes from the
		// bundled resource and not from the old list.
		db.deleteAllCheckedItems(help, null);
		assertTrue(db.populateFactoryList(R.raw.help, "Help"));
		assertEquals(2, db.getMyList(help).getStatus());
		assertEquals(8, db.getTotalNumberOfItemsInList(db.getMyListsLinkId("Help")));
	}

	@Test
	public void aRowWithoutCategoryOrItemEndsTheImport() throws IOException {
		String path = writeCsv("Tools\n,Rake\n,\n,Saw\n");
		assertFalse(db.populatePersonalList(path, "Garage"));
		// Rake is imported before the empty row stops the import and is kept. Saw, after it, never
		// is. The list is created even though the call reports false.
		assertEquals(List.of("Tools", "  Rake"), rows(db.getMyListsLinkId("Garage")));

		// a missing file keeps the list it was to replace
		String help = db.getMyListsLinkId("Help");
		assertFalse(db.populatePersonalList(new File(activity.getCacheDir(), "missing.csv").getPath(), "Help"));
		assertEquals(help, db.getMyListsLinkId("Help"));
	}

	@Test
	public void keepsSettings() {
		db.updateMyListsSortType(0);
		db.updateCategorySortType(1);
		db.updateItemSortType(0);
		db.updateCheckedBehavior(2);
		db.updateDefaultMeasurementUnitIndex(4);
		assertEquals(0, db.getMyListsSortType());
		assertEquals(1, db.getCategorySortType());
		assertEquals(0, db.getItemSortType());
		assertEquals(2, db.getCheckedBehavior());
		assertEquals(4, db.getDefaultMeasurementUnitIndex());

		assertEquals(DBHelper.getDefaultExternalStorageDirectory(), db.getCurrentExportPath());
		assertTrue(db.getCurrentExportPath().endsWith("/acmeapps/"));
		db.updateExportPath("/storage/lists/");
		assertEquals("/storage/lists/", db.getCurrentExportPath());

		long now = System.currentTimeMillis();
		// the first backup is due a week after the start
		assertTrue(Long.parseLong(db.getLastBackupTime()) > now + 604800000L - 60000L);
		db.updateLastBackup();
		assertTrue(Math.abs(Long.parseLong(db.getLastBackupTime()) - now) < 60000L);
	}

	@Test
	public void locksWithAPersonalPassword() {
		assertFalse(db.isPasswordSet());
		assertTrue(db.isAccessGranted());
		assertTrue(db.authorizeUser("anything"));

		// The caller hashes: the stored value is exactly the MD5 hex passed in, while
		// authorizeUser takes the plain text.
		db.insertPersonalPassword(GeneralUtility.md5("1234"));
		assertTrue(db.isPasswordSet());
		assertEquals("81aaec388138a8a2b5d0e79943c660c6", db.getPersonalPassword());
		assertFalse(db.authorizeUser("0000"));
		// Null input is refused rather than throwing.
		assertFalse(db.authorizeUser(null));
		assertTrue(db.authorizeUser("1234"));
		assertTrue(db.isAccessGranted());

		db.updatePersonalPassword(GeneralUtility.md5("5678"));
		assertFalse(db.authorizeUser("1234"));
		assertTrue(db.authorizeUser("5678"));

		// five minutes after the last access the window is closed, until the next access
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(activity.getDatabasePath("j_scl_checklist").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		raw.execSQL("UPDATE scl_settings SET SE_VALUE = ? WHERE SE_KEY = 'l_a'", new Object[] { System.currentTimeMillis() - 300000L });
		raw.close();
		assertFalse(db.isAccessGranted());
		db.updateLastAccessed();
		assertTrue(db.isAccessGranted());

		db.clearPersonalPassword();
		assertFalse(db.isPasswordSet());
		// Clearing the password also resets the last-access time to -1.
		assertEquals(-1, db.getLastAccessed());
		assertTrue(db.isAccessGranted());
	}

	@Test
	public void betaExpiryAndTimeCheckSchedule() {
		long now = System.currentTimeMillis();
		// the seeded beta date has passed: expired, and the date moves two days ahead
		assertTrue(db.isAppBetaExpired());
		long moved = Long.parseLong(db.getBetaValue());
		// 172800000 ms is 2 × 86400000; the minute of slack covers the gap between the call and
		// now.
		assertTrue(Math.abs(moved - now - 172800000L) < 60000L);
		assertFalse(db.isAppBetaExpired());

		// Due before any check has been recorded in this test.
		assertTrue(db.isItTimeToCheckTime());
		db.updateLastTimeCheck(now);
		assertEquals(172800000L, db.getTimeCheckInterval());
		assertFalse(db.isItTimeToCheckTime());
		db.updateLastTimeCheck(now - 172800000L);
		// A last check exactly one interval before now is already due, since at least the interval
		// has passed by the time the call reads the clock.
		assertTrue(db.isItTimeToCheckTime());
	}

	@Test
	public void keepsTheCloudAccountSettings() {
		// Sync status starts at 1 and moves to 2 once an account is stored below.
		assertEquals(1, db.getCloudSyncStatus());
		assertEquals("TEMPPASS", db.getCloudPassword());
		String list = db.getMyListsLinkId("Help");

		db.updateUsernamePassword("ann@example.com", "secret");
		assertEquals("ann@example.com", db.getUsername());
		assertEquals("secret", db.getCloudPassword());
		assertEquals(2, db.getCloudSyncStatus());
		// Once an account is stored, amIListOwner answers true for the seeded Help list.
		assertTrue(db.amIListOwner(list));
		db.updateCloudPassword("changed");
		assertEquals("changed", db.getCloudPassword());

		assertTrue(db.getCloudServerLoginUrl().endsWith("/account/login"));
		assertTrue(db.getCloudServerForgotPasswordUrl().endsWith("/account/forgotPassword"));
		assertTrue(db.getCloudServerCreateAccountUrl().endsWith("/account/createAccount"));
		assertTrue(db.getCloudServerChangePasswordUrl().endsWith("/account/changePassword"));
		assertTrue(db.getCloudServerSyncUrl().endsWith("/sync/sync"));
		assertTrue(db.getCloudServerTimeCheckUrl().endsWith("/time/time"));

		// Arguments run: time-check interval, then the time, sync, change-password,
		// create-account, forgot-password and login URLs.
		db.updateCloudSettings("86400000", "http://localhost/time", "http://localhost/sync", "http://localhost/password",
				"http://localhost/create", "http://localhost/forgot", "http://localhost/login");
		assertEquals(86400000L, db.getTimeCheckInterval());
		assertEquals("http://localhost/time", db.getCloudServerTimeCheckUrl());
		assertEquals("http://localhost/sync", db.getCloudServerSyncUrl());
		assertEquals("http://localhost/password", db.getCloudServerChangePasswordUrl());
		assertEquals("http://localhost/create", db.getCloudServerCreateAccountUrl());
		assertEquals("http://localhost/forgot", db.getCloudServerForgotPasswordUrl());
		assertEquals("http://localhost/login", db.getCloudServerLoginUrl());
		// blank values leave a setting as it is
		db.updateCloudSettings(" ", null, "", null, null, null, null);
		assertEquals(86400000L, db.getTimeCheckInterval());
		assertEquals("http://localhost/sync", db.getCloudServerSyncUrl());
	}
}
