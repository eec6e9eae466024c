/*
 * Checks pasting with DBHelper on two lists built before each test. Garage holds Tools with a bare
 * Rake and a checked Oil that has notes and measurements; Shed holds an empty Bins. A paste takes
 * source and target row ids plus 1 to copy or 2 to move. A move soft-deletes the source, and any
 * unknown id makes the paste return false without writing. Results are read back as indented rows,
 * and sharing as plain text.
 */
package com.solsavio.springcleaningchecklistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.springcleaningchecklistfrgoog.model.FileRow;
import com.solsavio.springcleaningchecklistfrgoog.model.IPasteable;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;
import com.solsavio.springcleaningchecklistfrgoog.model.PasteableCategory;
import com.solsavio.springcleaningchecklistfrgoog.model.PasteableItem;
import com.solsavio.springcleaningchecklistfrgoog.model.PasteableList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 8, copy or move then paste, and job 10, sharing a list as text and its rows for export.
 */
public class PasteShareTest extends AppTestBase {
	private MyList garage;
	private MyList shed;
	private String tools;
	private String bins;
	private long rake;
	private long oil;

	@Before
	public void makeLists() {
		garage = newList("Garage");
		shed = newList("Shed");
		tools = db.addNewCategory(garage.getMyListsLinkId(), "Tools");
		rake = db.addNewItem("Rake", tools, garage.getMyListsLinkId(), null, -1999999f, -1999999f, null);
		oil = db.addNewItem("Oil", tools, garage.getMyListsLinkId(), "3-in-1", 2f, 250f, "ml");
		// Oil is checked so the shared text shows both marks.
		db.updateItemStatus(oil, 1);
		bins = db.addNewCategory(shed.getMyListsLinkId(), "Bins");
	}

	private List<String> rows(MyList list) {
		List<String> rows = new ArrayList<String>();
		for (FileRow row : db.getAllCategoriesAndItems(list.getMyListsLinkId())) {
			rows.add(row.getCategory() != null ? row.getCategory() : "  " + row.getItem());
		}
		return rows;
	}

	private long categoryId(String link) {
		return db.getCategory(link).getId();
	}

	@Test
	public void copiesAndPastesEachKind() {
		assertTrue(db.copyOrMoveItem(rake, 1));
		IPasteable item = db.getPasteable();
		assertTrue(item instanceof PasteableItem);
		assertEquals("Rake", item.getName());
		// Pasting needs only the id and mode the pasteable reports. The mark is then cleared, so
		// each later paste below marks again first.
		assertTrue(db.pasteItemIntoCategory(item.getId(), categoryId(bins), item.getCopyOrMove()));
		assertEquals(List.of("Bins", "  Rake"), rows(shed));
		assertNull(db.getPasteable());

		assertTrue(db.copyOrMoveCategory(categoryId(tools), 1));
		IPasteable category = db.getPasteable();
		assertTrue(category instanceof PasteableCategory);
		assertEquals("Tools", category.getName());
		assertTrue(db.pasteCategoryIntoCategory(category.getId(), categoryId(bins), category.getCopyOrMove()));
		// Pasting a category into a category moves in only its items; no Tools category appears in
		// Shed.
		assertEquals(List.of("Bins", "  Rake", "  Rake", "  Oil"), rows(shed));

		assertTrue(db.copyOrMoveCategory(categoryId(tools), 1));
		category = db.getPasteable();
		assertTrue(db.pasteCategoryIntoList(category.getId(), shed.getId(), category.getCopyOrMove()));
		// Pasted into a list, the category itself is added at the end, with its items.
		assertEquals(List.of("Bins", "  Rake", "  Rake", "  Oil", "Tools", "  Rake", "  Oil"), rows(shed));

		assertTrue(db.copyOrMoveList(shed.getId(), 1));
		IPasteable list = db.getPasteable();
		assertTrue(list instanceof PasteableList);
		assertEquals("Shed", list.getName());
		assertEquals(1, list.getCopyOrMove());
		assertTrue(db.pasteListIntoList(list.getId(), garage.getId(), list.getCopyOrMove()));
		// All of Shed's content follows Garage's own Tools.
		assertEquals(List.of("Tools", "  Rake", "  Oil", "Bins", "  Rake", "  Rake", "  Oil", "Tools", "  Rake", "  Oil"), rows(garage));

		// the copies keep the details
		FileRow copiedOil = db.getAllCategoriesAndItems(shed.getMyListsLinkId()).get(3);
		assertEquals("3-in-1", copiedOil.getNotes());
		assertEquals(250f, copiedOil.getMeasurementAmount(), 0f);
		assertEquals("ml", copiedOil.getMeasurementUnit());
	}

	@Test
	public void aMoveLeavesTheSourceDeletedAndACopyLeavesItInPlace() {
		// A paste works with no earlier copyOrMove call.
		assertTrue(db.pasteItemIntoCategory(rake, categoryId(bins), 2));
		assertEquals(2, db.getItem(rake).getStatus());
		assertEquals(List.of("Tools", "  Oil"), rows(garage));

		assertTrue(db.pasteCategoryIntoCategory(categoryId(tools), categoryId(bins), 2));
		assertEquals(2, db.getCategory(tools).getStatus());
		// A deleted category no longer shows, and neither do its items.
		assertEquals(List.of(), rows(garage));
		assertEquals(List.of("Bins", "  Rake", "  Oil"), rows(shed));

		assertTrue(db.pasteCategoryIntoList(categoryId(bins), garage.getId(), 2));
		assertEquals(List.of(), rows(shed));
		assertEquals(List.of("Bins", "  Rake", "  Oil"), rows(garage));

		assertTrue(db.pasteListIntoList(garage.getId(), shed.getId(), 2));
		assertEquals(2, db.getMyList(garage.getId()).getStatus());
		assertEquals(List.of("Bins", "  Rake", "  Oil"), rows(shed));

		MyList help = db.getMyList(db.getMyListsLinkId("Help"));
		List<String> helpRows = rows(help);
		assertTrue(db.pasteListIntoList(help.getId(), shed.getId(), 1));
		assertEquals(helpRows, rows(help));
		// Help's 8 items join the 2 that Shed got from the moves above.
		assertEquals(2 + 8, db.getTotalNumberOfItemsInList(shed.getMyListsLinkId()));
	}

	@Test
	public void aPasteWithAnUnknownIdReturnsFalseAndChangesNothing() {
		assertNull(db.getPasteable());
		assertFalse(db.copyOrMoveItem(9999L, 1));
		assertNull(db.getPasteable());

		// Taken before the failed pastes, so an equal value after them shows nothing was stamped.
		long before = db.getMyList(shed.getId()).getCurrentLatestClientDelta();
		assertFalse(db.pasteItemIntoCategory(9999L, categoryId(bins), 2));
		assertFalse(db.pasteItemIntoCategory(rake, 9999L, 2));
		assertFalse(db.pasteCategoryIntoCategory(9999L, categoryId(bins), 1));
		assertFalse(db.pasteCategoryIntoList(categoryId(tools), 9999L, 2));
		assertFalse(db.pasteListIntoList(garage.getId(), 9999L, 2));
		assertFalse(db.pasteListIntoList(9999L, shed.getId(), 1));
		assertEquals(List.of("Bins"), rows(shed));
		assertEquals(List.of("Tools", "  Rake", "  Oil"), rows(garage));
		assertEquals(before, db.getMyList(shed.getId()).getCurrentLatestClientDelta());
	}

	@Test
	public void sharesAListAsTextAndExportsItsRows() {
		String text = db.getAllCategoriesAndItemsForSharing(activity, garage.getMyListsLinkId(), "Garage");
		// The title and a blank line come first, then each category. Items indent three spaces
		// with [ ] or [x], and an item with details adds a quantity-and-measure line and a notes
		// line. A category with items ends with a blank line.
		assertEquals("Garage\n\nTools\n   [ ] Rake\n   [x] Oil\n       2.0 Qty    250.0 ml\n       3-in-1\n\n", text);

		List<FileRow> rows = db.getAllCategoriesAndItems(garage.getMyListsLinkId());
		assertEquals(3, rows.size());
		assertEquals("Tools", rows.get(0).getCategory());
		// A category row carries no item.
		assertNull(rows.get(0).getItem());
		assertEquals("Oil", rows.get(2).getItem());
		assertEquals(2f, rows.get(2).getQuantity(), 0f);

		// An empty category gets no trailing blank line.
		assertEquals("Shed\n\nBins\n", db.getAllCategoriesAndItemsForSharing(activity, shed.getMyListsLinkId(), "Shed"));
	}
}
