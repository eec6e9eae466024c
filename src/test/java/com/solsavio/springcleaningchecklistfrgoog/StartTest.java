/*
 * Starts the app, prints the seeded lists with their item counts and the main settings, then
 * checks the values a fresh install must hold.
 */
package com.solsavio.springcleaningchecklistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solsavio.springcleaningchecklistfrgoog.constants.Constants;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;

import java.util.List;

import org.junit.Test;

/**
 * Job 1: the start. README's start command runs this test alone; it prints what the started
 * app holds.
 */
public class StartTest extends AppTestBase {

	@Test
	public void startCreatesAndSeedsTheDatabase() {
		List<MyList> lists = db.getAllLists();
		System.out.println("Started. Lists:");
		for (MyList list : lists) {
			System.out.println("  " + list.getOrder() + ". " + list.getTitle() + ": "
					+ db.getTotalNumberOfItemsInList(list.getMyListsLinkId()) + " items, "
					+ db.getTotalNumberOfUnCheckedItemsInList(list.getMyListsLinkId()) + " unchecked");
		}
		System.out.println("Sort types (lists, categories, items): " + db.getMyListsSortType() + ", "
				+ db.getCategorySortType() + ", " + db.getItemSortType());
		System.out.println("Checked behaviour: " + db.getCheckedBehavior() + ", measurement unit: "
				+ db.getDefaultMeasurementUnitIndex() + ", export path: " + db.getCurrentExportPath());
		System.out.println("User: " + db.getUsername() + ", cloud sync status: " + db.getCloudSyncStatus());
		System.out.println("Purchase status: " + Constants.GOOGLE_IAP_STATUS);

		assertEquals(2, lists.size());
		assertEquals("Help", lists.get(0).getTitle());
		assertEquals(8, db.getTotalNumberOfItemsInList(lists.get(0).getMyListsLinkId()));
		assertEquals("Spring Cleaning List", lists.get(1).getTitle());
		assertEquals(16, db.getTotalNumberOfItemsInList(lists.get(1).getMyListsLinkId()));
		// Help has 8 items and 7 of them unchecked, so exactly one seeded Help item starts
		// checked.
		assertEquals(7, db.getTotalNumberOfUnCheckedItemsInList(lists.get(0).getMyListsLinkId()));
		assertEquals(2, db.getMyListsSortType());
		assertEquals(3, db.getCheckedBehavior());
		assertEquals(13, db.getDefaultMeasurementUnitIndex());
		assertEquals("TEMP", db.getUsername());
		assertEquals(1, db.getCloudSyncStatus());
		assertNull(db.getPersonalPassword());
		// billing set up and ready, nothing bought
		assertEquals(2, Constants.GOOGLE_IAP_STATUS);
	}
}
