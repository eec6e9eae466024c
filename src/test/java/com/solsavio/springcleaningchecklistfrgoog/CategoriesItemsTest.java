/*
 * Runs DBHelper's category and item calls against a fresh list made before each test and reads
 * results back as title lists through sorted cursors. Orders start at 1. Moves return the new
 * order, or -1 when nothing moves. Deletes are soft (status 2) and drop rows from the counts.
 */
package com.solsavio.springcleaningchecklistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.solsavio.springcleaningchecklistfrgoog.model.Category;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 6 and 7: categories and items, and the rules their order and checked state rest on.
 */
public class CategoriesItemsTest extends AppTestBase {
	private String list;

	@Before
	public void makeList() {
		// Only the link id is kept: categories and items are addressed by it, while row ids come
		// from getCategory.
		list = newList("Garage").getMyListsLinkId();
	}

	/**
	 * Drains and closes the cursor, so callers get a plain list in the order the data layer sorted
	 * it.
	 */
	private static List<String> titles(Cursor cursor) {
		List<String> titles = new ArrayList<String>();
		while (cursor.moveToNext()) {
			titles.add(cursor.getString(cursor.getColumnIndex("O_TITLE")));
		}
		cursor.close();
		return titles;
	}

	private List<String> categories() {
		return titles(db.getAllCategoriesCursorInSortedOrder(list));
	}

	private List<String> items(String category) {
		return titles(db.getAllItemsCursorInSortedOrder(category, -1));
	}

	private long categoryId(String categoryLinkId) {
		return db.getCategory(categoryLinkId).getId();
	}

	/** Adds an item with no details and returns its id. */
	private long item(String title, String category) {
		// -1999999f is GeneralUtility.NOT_SET, so quantity and amount stay unset; this overload
		// returns the new row id that later calls need.
		return db.addNewItem(title, category, list, null, -1999999f, -1999999f, null);
	}

	private long delta() {
		// The list's latest client delta, which every stamped change advances; comparing it before
		// and after shows whether any row was written.
		return db.getMyList(list).getCurrentLatestClientDelta();
	}

	@Test
	public void managesCategories() {
		String tools = db.addNewCategory(list, "Tools");
		String bikes = db.addNewCategory(list, "Bikes");
		String paint = db.addNewCategory(list, "Paint");
		db.addNewItem("Pump", bikes, list);
		db.addNewItem("Lock", bikes, list);
		assertEquals(List.of("Tools", "Bikes", "Paint"), categories());

		db.editCategory(categoryId(tools), "Hand tools");
		// Paint was third, so moving it up swaps it with the second category and returns its new
		// order, 2.
		assertEquals(2, db.moveUpCategory(categoryId(paint)));
		assertEquals(List.of("Hand tools", "Paint", "Bikes"), categories());
		db.moveDownCategory(categoryId(tools));
		assertEquals(List.of("Paint", "Hand tools", "Bikes"), categories());

		// Keys are category row ids cast to int and values are the new orders; every category gets
		// one.
		Map<Integer, Integer> order = new HashMap<Integer, Integer>();
		order.put((int) categoryId(bikes), 1);
		order.put((int) categoryId(paint), 2);
		order.put((int) categoryId(tools), 3);
		db.updateOrderForAllCategories(order);
		assertEquals(List.of("Bikes", "Paint", "Hand tools"), categories());

		db.duplicateCategory(categoryId(bikes));
		// The copy is named with " Copy" and placed right after its source, pushing later
		// categories down.
		assertEquals(List.of("Bikes", "Bikes Copy", "Paint", "Hand tools"), categories());
		Cursor copy = db.getAllCategoriesCursorInSortedOrder(list);
		copy.moveToPosition(1);
		String copyLink = copy.getString(copy.getColumnIndex("C_ID"));
		copy.close();
		// Duplicating a category copies its items too, in their order.
		assertEquals(List.of("Pump", "Lock"), items(copyLink));

		db.deleteCategory(categoryId(bikes), bikes);
		assertEquals(List.of("Bikes Copy", "Paint", "Hand tools"), categories());
		// The soft delete takes Bikes' items with it, while the copy's two items still count for
		// the list.
		assertEquals(0, db.getNumberOfItems(bikes));
		assertEquals(2, db.getNumberOfItemsInList(list));
	}

	@Test
	public void addsEditsOrdersAndDuplicatesItems() {
		String tools = db.addNewCategory(list, "Tools");
		db.addNewItem("Rake", tools, list);
		long oil = db.addNewItem("Oil", tools, list, "3-in-1", 2f, 250f, "ml");
		// the plain add returns no id: Rake is the row just before Oil
		long rake = oil - 1;
		// Inserted right after Rake, shifting Oil down; the Before variant puts Gloves ahead of
		// Rake the same way.
		long hose = db.addNewItemAfterThis(rake, "Hose", tools, list, null, -1999999f, -1999999f, null);
		long gloves = db.addNewItemBeforeThis(rake, "Gloves", tools, list, "Leather", 2f, -1999999f, null);
		assertEquals(List.of("Gloves", "Rake", "Hose", "Oil"), items(tools));

		db.editItem(oil, "Motor oil", "5W-30", 1f, 500f, "ml");
		ItemList edited = db.getItem(oil);
		assertEquals("Motor oil", edited.getTitle());
		assertEquals("5W-30", edited.getNotes());
		assertEquals(1f, edited.getQuantity(), 0f);
		assertEquals(500f, edited.getMeasurementAmount(), 0f);
		assertEquals("ml", edited.getMeasurementUnit());

		db.moveDownItemList(gloves);
		assertEquals(List.of("Rake", "Gloves", "Hose", "Motor oil"), items(tools));
		// Gloves is second, so it returns to order 1. This variant takes the delta to stamp from
		// the caller, here one past the list's latest.
		assertEquals(1, db.moveUpItemListWithoutTransaction(gloves, delta() + 1));
		assertEquals(List.of("Gloves", "Rake", "Hose", "Motor oil"), items(tools));

		Map<Integer, Integer> order = new HashMap<Integer, Integer>();
		order.put((int) oil, 1);
		order.put((int) hose, 2);
		order.put((int) rake, 3);
		order.put((int) gloves, 4);
		db.updateOrderForAllItems(order);
		assertEquals(List.of("Motor oil", "Hose", "Rake", "Gloves"), items(tools));

		db.duplicateItem(hose);
		// The item copy also lands right after its source.
		assertEquals(List.of("Motor oil", "Hose", "Hose Copy", "Rake", "Gloves"), items(tools));
		assertEquals(5, db.getNumberOfItems(tools));
	}

	@Test
	public void checksCountsAndDeletesItems() {
		String tools = db.addNewCategory(list, "Tools");
		String bikes = db.addNewCategory(list, "Bikes");
		long rake = item("Rake", tools);
		long saw = item("Saw", tools);
		long pump = item("Pump", bikes);
		db.addNewItem("Lock", bikes, list);

		// updateItemStatus writes the checked state read by getState; getStatus is the separate
		// delete flag, set to 2 below.
		db.updateItemStatus(rake, 1);
		assertEquals(1, db.getItem(rake).getState());
		assertEquals(1, db.getNumberOfUnCheckedItems(tools));
		db.updateItemStatus(rake, 0);
		assertEquals(2, db.getNumberOfUnCheckedItems(tools));

		db.checkAllItems(tools);
		assertEquals(0, db.getNumberOfUnCheckedItems(tools));
		assertEquals(2, db.getNumberOfUnCheckedItemsInMyList(list));
		db.unCheckAllItems(tools);
		db.checkAllItemsInList(list);
		assertEquals(0, db.getTotalNumberOfUnCheckedItemsInList(list));
		db.unCheckAllItemsInList(list);
		assertEquals(4, db.getTotalNumberOfUnCheckedItemsInList(list));

		db.deleteItem(saw);
		// The row survives with status 2 and is left out of every count.
		assertEquals(2, db.getItem(saw).getStatus());
		assertEquals(1, db.getNumberOfItems(tools));
		assertEquals(3, db.getNumberOfItemsInList(list));

		// delete all checked: in a category, in a list, in every list
		db.updateItemStatus(rake, 1);
		db.updateItemStatus(pump, 1);
		// A null list with a category limits the delete to that category, so Pump in Bikes
		// survives.
		db.deleteAllCheckedItems(null, tools);
		assertEquals(0, db.getNumberOfItems(tools));
		assertEquals(2, db.getNumberOfItems(bikes));
		// A list with no category covers every category of that list.
		db.deleteAllCheckedItems(list, null);
		assertEquals(1, db.getNumberOfItems(bikes));
		String spring = db.getMyListsLinkId("Spring Cleaning List");
		db.checkAllItemsInList(spring);
		db.checkAllItemsInList(list);
		// Both null reaches every list, including the seeded ones.
		db.deleteAllCheckedItems(null, null);
		assertEquals(0, db.getTotalNumberOfItemsInList(spring));
		assertEquals(0, db.getTotalNumberOfItemsInList(list));
		// Help loses its one checked item
		assertEquals(7, db.getTotalNumberOfItemsInList(db.getMyListsLinkId("Help")));
	}

	@Test
	public void movingTheFirstUpOrTheLastDownChangesNothing() {
		String tools = db.addNewCategory(list, "Tools");
		String bikes = db.addNewCategory(list, "Bikes");
		long rake = item("Rake", tools);
		long saw = item("Saw", tools);
		long before = delta();

		// Tools is already first, so the move returns -1.
		assertEquals(-1, db.moveUpCategory(categoryId(tools)));
		db.moveDownCategory(categoryId(bikes));
		db.moveDownItemList(saw);
		assertEquals(-1, db.moveUpItemListWithoutTransaction(rake, before + 1));
		assertEquals(List.of("Tools", "Bikes"), categories());
		assertEquals(List.of("Rake", "Saw"), items(tools));
		assertEquals(before, delta());
		Category first = db.getCategory(tools);
		assertEquals(1, first.getOrder());
		// An unknown row id gives null rather than an exception.
		assertNull(db.getCategory(9999L));
	}

	@Test
	public void sortTypesAndCheckedBehaviourOrderTheItems() {
		String tools = db.addNewCategory(list, "Tools");
		db.addNewItem("saw", tools, list);
		db.addNewItem("Rake", tools, list);
		long axe = item("Axe", tools);
		db.updateItemStatus(axe, 1);

		// seeded behaviour 3: every item, in the stored order
		assertEquals(List.of("saw", "Rake", "Axe"), items(tools));
		db.updateCheckedBehavior(0);
		// Behaviour 0 hides checked items.
		assertEquals(List.of("saw", "Rake"), items(tools));
		db.updateCheckedBehavior(1);
		assertEquals(List.of("saw", "Rake", "Axe"), items(tools));
		db.updateCheckedBehavior(2);
		// Behaviour 2 puts checked items first.
		assertEquals(List.of("Axe", "saw", "Rake"), items(tools));

		db.updateItemSortType(0);
		// Sort type 0 orders by title within the checked-first grouping; sort type 1 keeps the
		// stored order.
		assertEquals(List.of("Axe", "Rake", "saw"), items(tools));
		db.updateCheckedBehavior(1);
		// Behaviour 1 puts checked items last.
		assertEquals(List.of("Rake", "saw", "Axe"), items(tools));
		db.updateItemSortType(1);
		assertEquals(List.of("saw", "Rake", "Axe"), items(tools));
		db.updateCheckedBehavior(0);
		assertEquals(List.of("saw", "Rake"), items(tools));

		db.addNewCategory(list, "bikes");
		db.updateCategorySortType(0);
		// "bikes" sorts before "Tools" although lowercase b follows uppercase T in character
		// codes, so the title sort ignores case.
		assertEquals(List.of("bikes", "Tools"), categories());
		db.updateCategorySortType(1);
		assertEquals(List.of("Tools", "bikes"), categories());
	}
}
