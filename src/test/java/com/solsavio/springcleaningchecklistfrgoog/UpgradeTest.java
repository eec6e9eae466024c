/*
 * Checks the upgrade from schema 3 and 4 to 5. Each test writes an old database file by hand,
 * stamps its version, and starts the app on it. Version 4 differs from 3 only in the list order
 * column, the item detail columns and some extra settings, so one builder serves both.
 * assertUpgraded then reads the file's version directly. Through the app's database it checks that
 * lists, categories and items survived and that the new user rows and settings exist.
 */
package com.solsavio.springcleaningchecklistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Job 2: a database left at schema 3 or 4 is upgraded to 5 when the app starts.
 */
public class UpgradeTest extends AppTestBase {

	/** Stops the app, lays down a database of the given old schema, and starts the app on it. */
	private void restartOnOldDatabase(int version) {
		stopApp();
		// The file is replaced between stopApp and startApp, so the app's next open meets the old
		// schema.
		activity.deleteDatabase("j_scl_checklist");
		File file = activity.getDatabasePath("j_scl_checklist");
		// SQLite does not create missing folders, and the databases folder may not exist yet.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE scl_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);");
		old.execSQL("CREATE TABLE scl_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);");
		// These settings are shared by both old versions; version 4 adds its own further down.
		old.execSQL("INSERT INTO scl_settings (SE_KEY, SE_VALUE) VALUES ('ex_p', '/old/'), ('l_b', '1')");
		String listOrder = version == 4 ? ", ML_ORDER INTEGER" : "";
		// The version 4 rows below are inserted without these columns, so they take the defaults,
		// such as the -1999999.0 quantity that assertUpgraded reads back.
		String itemDetails = version == 4 ? ", I_NOTES TEXT, I_QTY REAL DEFAULT -1999999.0, I_MSR_A REAL DEFAULT -1999999.0, I_MSR_U TEXT" : "";
		old.execSQL("CREATE TABLE scl_my_lists (_id INTEGER PRIMARY KEY autoincrement, O_TITLE TEXT NOT NULL, ML_ID TEXT NOT NULL" + listOrder + ");");
		old.execSQL("CREATE TABLE scl_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, O_TITLE TEXT NOT NULL, M_TITLE TEXT, C_ORDER INTEGER, CREATED_BY TEXT NOT NULL);");
		old.execSQL("CREATE TABLE scl_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, O_TITLE TEXT NOT NULL, M_TITLE TEXT, I_ORDER INTEGER, STATE INTEGER, CREATED_BY TEXT NOT NULL" + itemDetails + ");");
		if (version == 4) {
			old.execSQL("INSERT INTO scl_settings (SE_KEY, SE_VALUE) VALUES ('myl_s', '2'), ('c_s', '2'), ('i_s', '2'), ('l_mu', '13'), ('i_cb', '3'), ('beta', '1416027600000')");
			old.execSQL("INSERT INTO scl_my_lists (O_TITLE, ML_ID, ML_ORDER) VALUES ('Garage', 'g1', 1), ('Attic', 'a1', 2)");
		} else {
			old.execSQL("INSERT INTO scl_my_lists (O_TITLE, ML_ID) VALUES ('Garage', 'g1'), ('Attic', 'a1')");
		}
		old.execSQL("INSERT INTO scl_category (C_ID, ML_ID, O_TITLE, M_TITLE, C_ORDER, CREATED_BY) VALUES ('c1', 'g1', 'Tools', NULL, 1, 'u'), ('c2', 'a1', 'Boxes', 'Old boxes', 1, 'u')");
		// Of c1's two items, i2 is the only checked one (STATE 1), and it carries an edited
		// M_TITLE.
		old.execSQL("INSERT INTO scl_list (I_ID, C_ID, ML_ID, O_TITLE, M_TITLE, I_ORDER, STATE, CREATED_BY) VALUES "
				+ "('i1', 'c1', 'g1', 'Hang rakes', NULL, 1, 0, 'u'), ('i2', 'c1', 'g1', 'Oil hinges', 'Oil door hinges', 2, 1, 'u'), ('i3', 'c2', 'a1', 'Label', NULL, 1, 0, 'u')");
		// setVersion stores the schema number in the file's header as SQLite's user_version, which
		// assertUpgraded later reads back as 5.
		old.setVersion(version);
		old.close();
		startApp();
	}

	private void assertUpgraded(String firstList, String secondList, String itemTitle, String categoryTitle) {
		SQLiteDatabase opened = SQLiteDatabase.openDatabase(activity.getDatabasePath("j_scl_checklist").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(5, opened.getVersion());
		opened.close();

		List<MyList> lists = db.getAllLists();
		assertEquals(3, lists.size());
		assertEquals(firstList, lists.get(0).getTitle());
		assertEquals(secondList, lists.get(1).getTitle());
		// The upgrade appends a help list after the two old ones.
		assertEquals("Help For Updated Version", lists.get(2).getTitle());
		for (MyList list : lists) {
			assertNotNull(db.getUserList("TEMP", list.getMyListsLinkId()));
			assertTrue(db.amIListOwner(list.getMyListsLinkId()));
		}
		// items and categories kept
		assertEquals(2, db.getNumberOfItems("c1"));
		assertEquals(1, db.getNumberOfUnCheckedItems("c1"));
		ItemList edited = db.getItem("i2");
		assertEquals(itemTitle, edited.getTitle());
		assertEquals(-1999999.0f, edited.getQuantity(), 0f);
		assertEquals(categoryTitle, db.getCategory("c2").getTitle());
		assertEquals(1, db.getTotalNumberOfItemsInList("a1"));
		// settings the upgrade adds
		assertEquals("TEMP", db.getUsername());
		assertEquals(-1, db.getLastTimeCheck());
		assertNotNull(db.getCloudServerSyncUrl());
		// The item sort type is 2 for both versions, though only version 4 stored it, so the
		// upgrade must supply 2 for version 3.
		assertEquals(2, db.getItemSortType());
	}

	@Test
	public void upgradesVersion4To5() {
		// With version 4, i2 keeps "Oil hinges" and c2 keeps "Boxes", although both have an
		// M_TITLE.
		restartOnOldDatabase(4);
		// version 4 kept its own list order
		assertUpgraded("Garage", "Attic", "Oil hinges", "Boxes");
	}

	@Test
	public void upgradesVersion3To5() {
		// Attic sorts before Garage, and i2 and c2 take "Oil door hinges" and "Old boxes".
		restartOnOldDatabase(3);
		// version 3 had no list order: lists are ordered by title; edited titles move into place
		assertUpgraded("Attic", "Garage", "Oil door hinges", "Old boxes");
	}
}
