/*
 * Exercises DBHelper's list calls, starting from the two seeded lists, Help then Spring Cleaning
 * List. Titles are read back through getAllLists, whose order follows the list sort setting. List
 * contents are read back through getAllCategoriesAndItems. Deletes are checked through the list's
 * delta counter: one change uses one delta for every row it touches, and a call that changes
 * nothing uses none.
 */
package com.solsavio.springcleaningchecklistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.springcleaningchecklistfrgoog.model.FileRow;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Jobs 3, 4 and 5: lists, their order and their duplicates, and the rules they rest on.
 */
public class ListsTest extends AppTestBase {

	private List<String> listTitles() {
		List<String> titles = new ArrayList<String>();
		for (MyList list : db.getAllLists()) {
			titles.add(list.getTitle());
		}
		return titles;
	}

	private List<String> rowTitles(String myListsLinkId) {
		List<String> titles = new ArrayList<String>();
		for (FileRow row : db.getAllCategoriesAndItems(myListsLinkId)) {
			// Category and item titles in one flat sequence, enough to compare a list with its
			// copy.
			titles.add(row.getCategory() != null ? row.getCategory() : row.getItem());
		}
		return titles;
	}

	@Test
	public void createsRenamesFindsAndDeletesLists() {
		db.createNewEmptyList("Garage");
		assertEquals(3, db.getTotalNumberOfLists());
		// The name check ignores case.
		assertTrue(db.isListNameExists("garage"));
		String link = db.getMyListsLinkId("Garage");
		MyList garage = db.getMyList(link);
		// Appended after the two seeded lists, with orders counting from 1.
		assertEquals(3, garage.getOrder());
		assertEquals("Garage", db.getMyList(garage.getId()).getTitle());
		assertEquals("Garage", db.getListName(link));
		assertEquals(0, db.getTotalNumberOfItemsInList(link));

		db.updateListName(garage.getId(), "Shed");
		assertFalse(db.isListNameExists("Garage"));
		// Renaming keeps the link id.
		assertEquals(link, db.getMyListsLinkId("Shed"));
		assertEquals(List.of("Help", "Spring Cleaning List", "Shed"), listTitles());

		db.deleteList(garage.getId());
		db.deleteListWithListName("Help");
		assertEquals(List.of("Spring Cleaning List"), listTitles());
		assertEquals(1, db.getTotalNumberOfLists());
		assertFalse(db.isListNameExists("Shed"));
	}

	@Test
	public void reordersLists() {
		MyList shed = newList("Shed");
		MyList help = db.getMyList(db.getMyListsLinkId("Help"));
		MyList spring = db.getMyList(db.getMyListsLinkId("Spring Cleaning List"));

		// Shed was third, so it swaps with Spring Cleaning List and returns its new order, 2.
		assertEquals(2, db.moveUpMyList(shed.getId()));
		assertEquals(List.of("Help", "Shed", "Spring Cleaning List"), listTitles());

		Map<Integer, Integer> order = new HashMap<Integer, Integer>();
		order.put((int) spring.getId(), 1);
		order.put((int) shed.getId(), 2);
		order.put((int) help.getId(), 3);
		// Keys are list row ids cast to int; the call reports success.
		assertTrue(db.updateOrderForAllMyLists(order));
		assertEquals(List.of("Spring Cleaning List", "Shed", "Help"), listTitles());
	}

	@Test
	public void duplicatesAListAfterTheOriginal() {
		MyList help = db.getMyList(db.getMyListsLinkId("Help"));
		assertTrue(db.duplicateList(help.getId()));

		assertEquals(List.of("Help", "Help Copy", "Spring Cleaning List"), listTitles());
		String copyLink = db.getMyListsLinkId("Help Copy");
		assertEquals(rowTitles(help.getMyListsLinkId()), rowTitles(copyLink));
		assertEquals(db.getTotalNumberOfItemsInList(help.getMyListsLinkId()), db.getTotalNumberOfItemsInList(copyLink));

		// a second copy takes the next free name
		assertTrue(db.duplicateList(help.getId()));
		// "Help Copy" is taken, so the new name gets a second " Copy"; the new copy still goes
		// right after Help, ahead of the first copy.
		assertEquals(List.of("Help", "Help Copy Copy", "Help Copy", "Spring Cleaning List"), listTitles());
	}

	@Test
	public void deletesAreSoftAndStampTheListDelta() {
		MyList garage = newList("Garage");
		String link = garage.getMyListsLinkId();
		String category = db.addNewCategory(link, "Tools");
		long itemId = db.addNewItem("Rake", category, link, null, 1f, 2f, "kg");
		long delta = db.getMyList(link).getCurrentLatestClientDelta();
		// Three changes (the list, its category and its item) have each taken the next delta.
		assertEquals(3, delta);

		db.deleteList(garage.getId());
		MyList deleted = db.getMyList(link);
		assertEquals(2, deleted.getStatus());
		// The delete takes one new delta, 4, and stamps it on the list's status, its maxDelta and
		// the counter, and on the item's maxDelta.
		assertEquals(delta + 1, deleted.getStatusDelta());
		assertEquals(delta + 1, deleted.getMaxDelta());
		assertEquals(delta + 1, deleted.getCurrentLatestClientDelta());
		ItemList item = db.getItem(itemId);
		assertEquals(2, item.getStatus());
		assertEquals(delta + 1, item.getMaxDelta());
		// The category is soft-deleted along with the list.
		assertEquals(2, db.getCategory(category).getStatus());

		// deleting it again changes no row, so no delta is used
		db.deleteListWithListName("Garage");
		db.deleteList(garage.getId());
		assertEquals(delta + 1, db.getMyList(link).getCurrentLatestClientDelta());
		// an unknown list changes nothing
		db.deleteList(9999L);
		// Garage was already deleted, so the two seeded lists remain.
		assertEquals(2, db.getTotalNumberOfLists());
	}

	@Test
	public void movingTheFirstListUpChangesNothing() {
		MyList help = db.getMyList(db.getMyListsLinkId("Help"));
		assertEquals(-1, db.moveUpMyList(help.getId()));
		// Both the first list and an unknown id give -1.
		assertEquals(-1, db.moveUpMyList(9999L));
		assertEquals(List.of("Help", "Spring Cleaning List"), listTitles());
		assertEquals(help.getCurrentLatestClientDelta(), db.getMyList(help.getId()).getCurrentLatestClientDelta());
		assertNull(db.getMyList(9999L));
	}

	@Test
	public void listSortTypesOrderByTitleOrByOrder() {
		newList("attic");
		db.updateMyListsSortType(0);
		// Sort 0 is by title, ignoring case: "attic" comes first although lowercase a follows
		// uppercase H in character codes.
		assertEquals(List.of("attic", "Help", "Spring Cleaning List"), listTitles());
		db.updateMyListsSortType(1);
		// Sort 1 is the reverse of that.
		assertEquals(List.of("Spring Cleaning List", "Help", "attic"), listTitles());
		db.updateMyListsSortType(2);
		// Sort 2 is the stored order, with attic appended last.
		assertEquals(List.of("Help", "Spring Cleaning List", "attic"), listTitles());
	}
}
