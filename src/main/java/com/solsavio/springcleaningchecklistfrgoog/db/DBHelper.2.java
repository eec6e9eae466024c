package com.solsavio.springcleaningchecklistfrgoog.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.springcleaningchecklistfrgoog.model.Category;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;

/**
 * Reads and writes checklist rows through the held database. Changes follow one pattern: read the
 * list's latest client delta, add one, stamp the changed rows with it, then store it back as the
 * new latest only if a row changed. All of this runs in one transaction, so the counter and the
 * rows commit or roll back together. Methods named WithoutTransaction leave transactions, and
 * usually the counter, to the caller.
 */
public class DBHelper {

	private SQLiteDatabase db;

	/**
	 * Called when the user clicks on the move up menu option of category. This
	 * operation is only allowed if it is not the first category. the order of
	 * the selected category is swapped with its previous allowed record
	 * 
	 * @param categoryId
	 *            : the category id which is requested to move up
	 * @return the previous categories order if swap is successful, -1 otherwise
	 */
	public int moveUpCategory(Long categoryId) {
		// Both order updates and the counter update share this transaction. An early return or an
		// exception ends it without setTransactionSuccessful, so nothing written here is kept.
		db.beginTransaction();
		try {
			int swapWith = -1;
			Category selectedCategory = getCategory(categoryId);
			int currentSelectedCategoryOrder = selectedCategory.getOrder();
			// Order 1 or lower is already at the top, so there is nothing above to swap with.
			if (currentSelectedCategoryOrder <= 1) {
				return swapWith;
			}
			// Finds the nearest active category with a lower order in the same list, which is not
			// necessarily order - 1. For example, with orders 3 and 5 active and 4 inactive,
			// moving 5 up swaps it with 3.
			Category previousCategory = getPreviousCategory(
					selectedCategory.getMyListsLinkId(),
					currentSelectedCategoryOrder);
			if (previousCategory == null) {
				return swapWith;
			}
			// One new delta, latest plus one, stamps both swapped rows and becomes the list's new
			// latest. For example, a latest of 41 gives 42 for both rows and for the counter.
			long newCurrentLatestClientDeltaForCategory = getCurrentLatestClientDelta(selectedCategory
					.getMyListsLinkId()) + 1;
			// The selected category takes the neighbour's order and the neighbour takes the
			// selected one's old order, so the set of orders in the list does not change.
			int rowUpdateCount = editCategoryOrderWithoutTransaction(
					selectedCategory.getId(), previousCategory.getOrder(),
					newCurrentLatestClientDeltaForCategory);
			rowUpdateCount += editCategoryOrderWithoutTransaction(
					previousCategory.getId(),
					currentSelectedCategoryOrder,
					newCurrentLatestClientDeltaForCategory);
			// at least 1 row has been updated
			if (rowUpdateCount > 0) {
				// The counter only advances when a row actually changed, so a swap that touches
				// nothing does not use up a delta.
				updateCurrentLatestClientDeltaWithoutTransaction(
						selectedCategory.getMyListsLinkId(),
						newCurrentLatestClientDeltaForCategory);
			}
			db.setTransactionSuccessful();
			// previousCategory still holds its old order, which is now the selected category's
			// order, and that value is returned. This runs after setTransactionSuccessful, so the
			// finally block commits.
			swapWith = previousCategory.getOrder();
			return swapWith;
		} catch (Exception e) {
			// Any failure is logged and the transaction rolls back; the caller then gets -1.
			Log.e("uc_cat_update",
					"Exception while trying to update order of category with id = "
							+ categoryId, e);
		} finally {
			db.endTransaction();
		}
		return -1;
	}

	/**
	 * Called when the user clicks on the move down menu option of category. This
	 * operation is only allowed if it is not the last category. the order of
	 * the selected category is swapped with its next allowed record
	 * 
	 * @param categoryId
	 *            : the category id which is requested to move down
	 */
	public void moveDownCategory(Long categoryId) {
		db.beginTransaction();
		try {
			Category toSwapWithCategory = getCategory(categoryId);
			int currentMovedCategoryOrder = toSwapWithCategory.getOrder();
			// Finds the nearest active category with a higher order in the same list, skipping
			// inactive rows just as moving up does.
			Category nextCategory = getNextCategory(
					toSwapWithCategory.getMyListsLinkId(),
					currentMovedCategoryOrder);
			// There is no bound check before this; a last category has no next row, so the method
			// returns without writing.
			if (nextCategory == null) {
				return;
			}
			long newCurrentLatestClientDeltaForCategory = getCurrentLatestClientDelta(toSwapWithCategory
					.getMyListsLinkId()) + 1;
			int rowUpdateCount = editCategoryOrderWithoutTransaction(
					toSwapWithCategory.getId(), nextCategory.getOrder(),
					newCurrentLatestClientDeltaForCategory);
			rowUpdateCount += editCategoryOrderWithoutTransaction(
					nextCategory.getId(), currentMovedCategoryOrder,
					newCurrentLatestClientDeltaForCategory);
			// at least 1 row has been updated
			if (rowUpdateCount > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(
						toSwapWithCategory.getMyListsLinkId(),
						newCurrentLatestClientDeltaForCategory);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update",
					"Exception while trying to update order of category with id = "
							+ categoryId, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Finds the active, fully permitted list directly before the given order.
	 * 
	 * @param currentMyListsOrder
	 *            : the order of the current list
	 * @return the previous list, or null if there is none
	 */
	private MyList getPreviousMyList(int currentMyListsOrder) {
		MyList myList = null;
		Cursor mainCursor = null;
		try {
			// Descending order with limit 1 picks the nearest lower ML_ORDER, not necessarily
			// order - 1.
			mainCursor = db.query(false, "scl_my_lists", null, "ML_ORDER"
					+ " < '" + currentMyListsOrder + "' and " + "O_STATUS"
					+ " = 1 and " + "ML_PERMIT" + " = "
					+ 1, null, null, null, "ML_ORDER"
					+ " DESC ", "1");
			// With limit 1 the count is 0 or 1. Zero means there is no neighbour and gives null,
			// and the same holds in the other neighbour lookups.
			if (mainCursor == null || mainCursor.getCount() > 1
					|| mainCursor.getCount() < 1) {
				return null;
			}
			if (mainCursor.getCount() > 0) {
				mainCursor.moveToFirst();
			}
			myList = extractMyListFromCursor(mainCursor);
		} catch (Exception e) {
			Log.e("uc_mylists_query",
					"Unable to query for previous my list with current order as ="
							+ currentMyListsOrder, e);
		} finally {
			if (mainCursor != null && !mainCursor.isClosed()) {
				mainCursor.close();
			}
		}
		return myList;
	}

	/**
	 * Returns the nearest category with O_STATUS 1 in the given list whose order is below
	 * currentCategoryOrder. Returns null when there is none or the query fails.
	 */
	private Category getPreviousCategory(String myListLinkId,
			int currentCategoryOrder) {
		Category category = null;
		Cursor mainCursor = null;
		try {
			mainCursor = db.query(false, "scl_category", null, "C_ORDER" + " < '"
					+ currentCategoryOrder + "' and " + "ML_ID" + " = ?"
					+ " and " + "O_STATUS" + " = 1",
					new String[] { String.valueOf(myListLinkId) }, null, null,
					"C_ORDER" + " DESC ", "1");
			if (mainCursor == null || mainCursor.getCount() > 1
					|| mainCursor.getCount() < 1) {
				return null;
			}
			if (mainCursor.getCount() > 0) {
				mainCursor.moveToFirst();
			}
			category = extractCategoryFromCursor(mainCursor);
		} catch (Exception e) {
			Log.e("uc_cat_query",
					"Unable to query for previous category with current order as ="
							+ currentCategoryOrder, e);
		} finally {
			if (mainCursor != null && !mainCursor.isClosed()) {
				mainCursor.close();
			}
		}
		return category;
	}

	/**
	 * Reads the row the cursor is positioned on. The query must include every column named here;
	 * the lookups in this class pass null to select all columns.
	 */
	private static Category extractCategoryFromCursor(Cursor mainCursor) {
		Category category = new Category();
		category.setId(mainCursor.getLong(mainCursor.getColumnIndex("_id")));
		// The C_ID column is stored as the category's list link id.
		category.setListLinkId(mainCursor.getString(mainCursor
				.getColumnIndex("C_ID")));
		category.setMyListsLinkId(mainCursor.getString(mainCursor
				.getColumnIndex("ML_ID")));
		category.setMyListsLinkIdDelta(mainCursor.getLong(mainCursor
				.getColumnIndex("ML_ID_DELTA")));
		category.setMyListsLinkIdLmd(mainCursor.getLong(mainCursor
				.getColumnIndex("ML_ID_LMD")));
		category.setMaxDelta(mainCursor.getLong(mainCursor
				.getColumnIndex("C_MAX_DELTA")));
		category.setTitle(mainCursor.getString(mainCursor
				.getColumnIndex("O_TITLE")));
		category.setTitleDelta(mainCursor.getLong(mainCursor
				.getColumnIndex("O_TITLE_DELTA")));
		category.setTitleLmd(mainCursor.getLong(mainCursor
				.getColumnIndex("O_TITLE_LMD")));
		category.setStatus(mainCursor.getInt(mainCursor
				.getColumnIndex("O_STATUS")));
		category.setStatusDelta(mainCursor.getLong(mainCursor
				.getColumnIndex("O_STATUS_DELTA")));
		category.setStatusLmd(mainCursor.getLong(mainCursor
				.getColumnIndex("O_STATUS_LMD")));
		category.setOrder(mainCursor.getInt(mainCursor
				.getColumnIndex("C_ORDER")));
		category.setOrderDelta(mainCursor.getLong(mainCursor
				.getColumnIndex("C_ORDER_DELTA")));
		category.setOrderLmd(mainCursor.getLong(mainCursor
				.getColumnIndex("C_ORDER_LMD")));
		return category;
	}

	/**
	 * Mirrors getPreviousMyList: returns the nearest active, permitted list with a higher order,
	 * or null.
	 */
	private MyList getNextMyList(int currentMyListsOrder) {
		MyList myList = null;
		Cursor myListsCursor = null;
		try {
			myListsCursor = db.query(false, "scl_my_lists", null,
					"ML_ORDER" + " > '" + currentMyListsOrder + "' and "
							+ "O_STATUS" + " = 1 and "
							+ "ML_PERMIT" + " = " + 1,
					null, null, null, "ML_ORDER" + " ASC ", "1");
			if (myListsCursor == null || myListsCursor.getCount() > 1
					|| myListsCursor.getCount() < 1) {
				return null;
			}
			if (myListsCursor.getCount() > 0) {
				myListsCursor.moveToFirst();
			}
			myList = extractMyListFromCursor(myListsCursor);
		} catch (Exception e) {
			Log.e("uc_mylists_query",
					"Unable to query for next my list with current order as ="
							+ currentMyListsOrder, e);
		} finally {
			if (myListsCursor != null && !myListsCursor.isClosed()) {
				myListsCursor.close();
			}
		}
		return myList;
	}

	/**
	 * Mirrors getPreviousCategory: returns the nearest active category with a higher order in the
	 * same list, or null.
	 */
	private Category getNextCategory(String myListsLinkId,
			int currentCategoryOrder) {
		Category category = null;
		Cursor mainCursor = null;
		try {
			mainCursor = db.query(false, "scl_category", null, "C_ORDER" + " > '"
					+ currentCategoryOrder + "' and " + "ML_ID" + " = ?"
					+ " and " + "O_STATUS" + " = 1",
					new String[] { String.valueOf(myListsLinkId) }, null,
					null, "C_ORDER" + " ASC ", "1");
			if (mainCursor == null || mainCursor.getCount() > 1
					|| mainCursor.getCount() < 1) {
				return null;
			}
			if (mainCursor.getCount() > 0) {
				mainCursor.moveToFirst();
			}
			category = extractCategoryFromCursor(mainCursor);

		} catch (Exception e) {
			Log.e("uc_cat_query",
					"Unable to query for next category with current order as ="
							+ currentCategoryOrder, e);
		} finally {
			if (mainCursor != null && !mainCursor.isClosed()) {
				mainCursor.close();
			}
		}
		return category;

	}

	/**
	 * Retrieves the cloud sync status from the DB
	 * 
	 * @return 1 when the user is local only (no cloud sync), 2 when logged in
	 *         and able to sync with the cloud
	 */
	public int getCloudSyncStatus() {
		// The comparison ignores case, so any casing of TEMP means local only.
		String email = getUsername();
		if (email.equalsIgnoreCase("TEMP")) {
			return 1;
		} else {
			return 2;
		}
	}

	public int getMyListsSortType() {
		return getSortType("myl_s");
	}

	public int getCategorySortType() {
		return getSortType("c_s");
	}

	public int getItemSortType() {
		return getSortType("i_s");
	}

	public int getDefaultMeasurementUnitIndex() {
		Cursor mainCursor = null;
		try {
			mainCursor = db.query(false, "scl_settings", null, "SE_KEY"
					+ " = '" + "l_mu" + "'", null, null, null,
					null, null);
			// A settings key with no row or with more than one row gives -1, and so does a query
			// error. A stored -1 therefore cannot be told apart from a missing setting.
			if (mainCursor == null || mainCursor.getCount() > 1
					|| mainCursor.getCount() < 1) {
				return -1;
			}
			if (mainCursor.getCount() > 0) {
				mainCursor.moveToFirst();
			}
			return mainCursor
					.getInt(mainCursor
							.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query",
					"Unable to query for sort type " , e);
		} finally {
			if (mainCursor != null && !mainCursor.isClosed()) {
				mainCursor.close();
			}
		}
		return -1;
	}

	/**
	 * Returns SE_VALUE for the given settings key, or -1 when the key is absent, appears more than
	 * once, or the query fails.
	 */
	public int getSortType(String listType) {
		Cursor settingsCursor = null;
		try {
			settingsCursor = db.query(false, "scl_settings", null, "SE_KEY"
					+ " = ?", new String[] { String.valueOf(listType) }, null, null, null, null);
			if (settingsCursor == null || settingsCursor.getCount() > 1
					|| settingsCursor.getCount() < 1) {
				return -1;
			}
			if (settingsCursor.getCount() > 0) {
				settingsCursor.moveToFirst();
			}
			return settingsCursor.getInt(settingsCursor
					.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query",
					"Unable to query for sort type ", e);
		} finally {
			if (settingsCursor != null && !settingsCursor.isClosed()) {
				settingsCursor.close();
			}
		}
		return -1;
	}

	public int getCheckedBehavior() {
		Cursor mainCursor = null;
		try {
			mainCursor = db.query(false, "scl_settings", null, "SE_KEY"
					+ " = '" + "i_cb" + "'", null, null, null, null,
					null);
			if (mainCursor == null || mainCursor.getCount() > 1
					|| mainCursor.getCount() < 1) {
				return -1;
			}
			if (mainCursor.getCount() > 0) {
				mainCursor.moveToFirst();
			}
			return mainCursor.getInt(mainCursor
					.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query",
					"Unable to query for checked behavior type ", e);
		} finally {
			if (mainCursor != null && !mainCursor.isClosed()) {
				mainCursor.close();
			}
		}
		return -1;
	}

	public String getCurrentExportPath() {
		Cursor mainCursor = null;
		try {
			mainCursor = db.query(false, "scl_settings", null, "SE_KEY"
					+ " = '" + "ex_p" + "'", null, null, null, null, null);
			// A missing key, a duplicated key or an error all give null.
			if (mainCursor == null || mainCursor.getCount() > 1
					|| mainCursor.getCount() < 1) {
				return null;
			}
			if (mainCursor.getCount() > 0) {
				mainCursor.moveToFirst();
			}
			return mainCursor.getString(mainCursor
					.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query",
					"Unable to query for export path ", e);
		} finally {
			if (mainCursor != null && !mainCursor.isClosed()) {
				mainCursor.close();
			}
		}
		return null;
	}

	public String getLastBackupTime() {
		Cursor mainCursor = null;
		try {
			mainCursor = db.query(false, "scl_settings", null, "SE_KEY"
					+ " = '" + "l_b" + "'", null, null, null, null, null);
			if (mainCursor == null || mainCursor.getCount() > 1
					|| mainCursor.getCount() < 1) {
				return null;
			}
			if (mainCursor.getCount() > 0) {
				mainCursor.moveToFirst();
			}
			return mainCursor.getString(mainCursor
					.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query",
					"Unable to query for last backup ", e);
		} finally {
			if (mainCursor != null && !mainCursor.isClosed()) {
				mainCursor.close();
			}
		}
		return null;

	}

	/**
	 * The caller must already hold a transaction and pass in the delta to stamp. This method does
	 * not bump the list's latest client delta or catch exceptions. It returns the moved item's new
	 * order, or -1 when the item is first or has no active item above it in its category.
	 */
	public int moveUpItemListWithoutTransaction(Long itemListId,
			long latestClientDelta) {
		int swapWith = -1;
		// get the item being moved up
		ItemList selectedItemList = getItem(itemListId);
		int currentSelectedItemOrder = selectedItemList.getOrder();
		if (currentSelectedItemOrder <= 1) {
			return swapWith;
		}
		// Neighbours are limited to the same category and to items with I_STATUS 1.
		ItemList previousItemList = getPreviousItemList(
				currentSelectedItemOrder, selectedItemList.getCategoryLinkId());
		if (previousItemList == null) {
			return swapWith;
		}
		// Unlike the transactional moves, the row counts are not checked here.
		editItemOrderWithoutTransaction(selectedItemList.getId(),
				previousItemList.getOrder(), latestClientDelta);
		editItemOrderWithoutTransaction(previousItemList.getId(),
				currentSelectedItemOrder, latestClientDelta);
		swapWith = previousItemList.getOrder();
		return swapWith;
	}

	public void moveDownItemList(Long itemListId) {
		db.beginTransaction();
		try {
			ItemList selectedItemList = getItem(itemListId);
			int currentSelectedItemOrder = selectedItemList.getOrder();
			ItemList nextItemList = getNextItemList(currentSelectedItemOrder, selectedItemList.getCategoryLinkId());
			if (nextItemList == null) {
				return;
			}
			// The delta comes from the item's list (ML_ID), not from its category, so items and
			// categories in one list share one counter.
			long newCurrentLatestClientDeltaForItem = getCurrentLatestClientDelta(selectedItemList
					.getMyListsLinkId());
			newCurrentLatestClientDeltaForItem = newCurrentLatestClientDeltaForItem + 1;
			int rowUpdateCount = editItemOrderWithoutTransaction(selectedItemList.getId(),
					nextItemList.getOrder(), newCurrentLatestClientDeltaForItem);
			rowUpdateCount += editItemOrderWithoutTransaction(nextItemList.getId(),
					currentSelectedItemOrder, newCurrentLatestClientDeltaForItem);
			// at least 1 row has been updated
			if (rowUpdateCount > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(selectedItemList
						.getMyListsLinkId(), newCurrentLatestClientDeltaForItem);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update",
					"Exception while trying to update order of item with id = "
							+ itemListId, e);
		} finally {
			db.endTransaction();
		}
	}

	private ItemList getPreviousItemList(int currentSelectedItemOrder,
			String categoryLinkId) {
		ItemList itemList = null;
		Cursor mainCursor = null;
		try {
			mainCursor = db.query(false, "scl_list", null, "I_ORDER"
					+ " < '" + currentSelectedItemOrder
					+ "' and " + "C_ID" + " = ?"
					+ " and " + "I_STATUS" + " = 1",
					new String[] { String.valueOf(categoryLinkId) }, null,
					null, "I_ORDER" + " DESC ", "1");
			if (mainCursor == null || mainCursor.getCount() > 1 || mainCursor.getCount() < 1) {
				return null;
			}
			if (mainCursor.getCount() > 0) {
				mainCursor.moveToFirst();
			}
			itemList = extractListItemFromCursor(mainCursor);
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for previous item list with current order as =" + currentSelectedItemOrder, e);
		} finally {
			if (mainCursor != null && !mainCursor.isClosed()) {
				mainCursor.close();
			}
		}
		return itemList;
	}

	private ItemList getNextItemList(int currentSelectedItemOrder,
			String categoryLinkId) {
		ItemList itemList = null;
		Cursor mainCursor = null;
		try {
			mainCursor = db.query(false, "scl_list", null, "I_ORDER"
					+ " > '" + currentSelectedItemOrder
					+ "' and " + "C_ID" + " = ?"
					+ " and " + "I_STATUS" + " = 1",
					new String[] { String.valueOf(categoryLinkId) }, null,
					null, "I_ORDER" + " ASC ", "1");
			if (mainCursor == null || mainCursor.getCount() > 1 || mainCursor.getCount() < 1) {
				return null;
			}
			if (mainCursor.getCount() > 0) {
				mainCursor.moveToFirst();
			}
			itemList = extractListItemFromCursor(mainCursor);
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for next item list with current order as =" + currentSelectedItemOrder, e);
		} finally {
			if (mainCursor != null && !mainCursor.isClosed()) {
				mainCursor.close();
			}
		}
		return itemList;
	}

	/**
	 * The cursor must be on a row and carry every column read below.
	 */
	public static ItemList extractListItemFromCursor(Cursor mainCursor) {
		ItemList listItem;
		listItem = new ItemList();
		listItem.setId(mainCursor.getLong(mainCursor.getColumnIndex("_id")));
		listItem.setItemId(mainCursor.getString(mainCursor.getColumnIndex("I_ID")));
		listItem.setMaxDelta(mainCursor.getLong(mainCursor.getColumnIndex("I_MAX_DELTA")));
		listItem.setCategoryLinkId(mainCursor.getString(mainCursor.getColumnIndex("C_ID")));
		listItem.setCategoryLinkIdDelta(mainCursor.getLong(mainCursor.getColumnIndex("C_ID_DELTA")));
		listItem.setCategoryLinkIdLmd(mainCursor.getLong(mainCursor.getColumnIndex("C_ID_LMD")));
		listItem.setMyListsLinkId(mainCursor.getString(mainCursor.getColumnIndex("ML_ID")));
		listItem.setMyListsLinkIdDelta(mainCursor.getLong(mainCursor.getColumnIndex("ML_ID_DELTA")));
		listItem.setMyListsLinkIdLmd(mainCursor.getLong(mainCursor.getColumnIndex("ML_ID_LMD")));
		listItem.setTitle(mainCursor.getString(mainCursor.getColumnIndex("O_TITLE")));
		listItem.setTitleDelta(mainCursor.getLong(mainCursor.getColumnIndex("O_TITLE_DELTA")));
		listItem.setTitleLmd(mainCursor.getLong(mainCursor.getColumnIndex("O_TITLE_LMD")));
		listItem.setState(mainCursor.getInt(mainCursor.getColumnIndex("STATE")));
		listItem.setStateDelta(mainCursor.getLong(mainCursor.getColumnIndex("STATE_DELTA")));
		listItem.setStateLmd(mainCursor.getLong(mainCursor.getColumnIndex("STATE_LMD")));
		listItem.setOrder(mainCursor.getInt(mainCursor.getColumnIndex("I_ORDER")));
		listItem.setOrderDelta(mainCursor.getLong(mainCursor.getColumnIndex("I_ORDER_DELTA")));
		listItem.setOrderLmd(mainCursor.getLong(mainCursor.getColumnIndex("I_ORDER_LMD")));
		listItem.setNotes(mainCursor.getString(mainCursor.getColumnIndex("I_NOTES")));
		listItem.setNotesDelta(mainCursor.getLong(mainCursor.getColumnIndex("I_NOTES_DELTA")));
		listItem.setNotesLmd(mainCursor.getLong(mainCursor.getColumnIndex("I_NOTES_LMD")));
		listItem.setQuantity(mainCursor.getFloat(mainCursor.getColumnIndex("I_QTY")));
		listItem.setQuantityDelta(mainCursor.getLong(mainCursor.getColumnIndex("I_QTY_DELTA")));
		listItem.setQuantityLmd(mainCursor.getLong(mainCursor.getColumnIndex("I_QTY_LMD")));
		listItem.setMeasurementAmount(mainCursor.getFloat(mainCursor.getColumnIndex("I_MSR_A")));
		listItem.setMeasurementAmountDelta(mainCursor.getLong(mainCursor.getColumnIndex("I_MSR_A_DELTA")));
		listItem.setMeasurementAmountLmd(mainCursor.getLong(mainCursor.getColumnIndex("I_MSR_A_LMD")));
		listItem.setMeasurementUnit(mainCursor.getString(mainCursor.getColumnIndex("I_MSR_U")));
		listItem.setMeasurementUnitDelta(mainCursor.getLong(mainCursor.getColumnIndex("I_MSR_U_DELTA")));
		listItem.setMeasurementUnitLmd(mainCursor.getLong(mainCursor.getColumnIndex("I_MSR_U_LMD")));
		listItem.setStatus(mainCursor.getInt(mainCursor.getColumnIndex("I_STATUS")));
		listItem.setStatusDelta(mainCursor.getLong(mainCursor.getColumnIndex("I_STATUS_DELTA")));
		listItem.setStatusLmd(mainCursor.getLong(mainCursor.getColumnIndex("I_STATUS_LMD")));
		return listItem;
	}

	public void deleteItem(Long itemId) {
		db.beginTransaction();
		try {
			ItemList itemListToDeleted = getItem(itemId);
			long newCurrentLatestClientDeltaForItem = getCurrentLatestClientDelta(itemListToDeleted.getMyListsLinkId());
			newCurrentLatestClientDeltaForItem = newCurrentLatestClientDeltaForItem + 1;
			// The delete is stamped with latest plus one, and the counter advances only if a row
			// was affected.
			int rowUpdateCount = deleteItemWithoutTransaction(itemId, newCurrentLatestClientDeltaForItem);
			// at least 1 row has been updated
			if (rowUpdateCount > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(itemListToDeleted.getMyListsLinkId(),
						newCurrentLatestClientDeltaForItem);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to delete an item with id =" + itemId, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * A null myListsLinkId skips all writes, but the empty transaction is still marked successful.
	 */
	public void deleteUserShare(String emailId, String myListsLinkId) {
		db.beginTransaction();
		try {
			if (myListsLinkId != null) {
				long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId);
				newCurrentLatestClientDelta = newCurrentLatestClientDelta + 1;
				int rowUpdateCount = deleteUserShareWithoutTransaction(emailId, myListsLinkId, newCurrentLatestClientDelta);
				// at least 1 row has been updated
				if (rowUpdateCount > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Exception while trying to delete user share =" + emailId + " and myListsLinkId =" + myListsLinkId, e);
		} finally {
			db.endTransaction();
		}
	}

	public void deleteMyUserShare(String emailId, String myListsLinkId) {
		db.beginTransaction();
		try {
			if (myListsLinkId != null) {
				long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId);
				newCurrentLatestClientDelta = newCurrentLatestClientDelta + 1;
				int rowUpdateCount = deleteUserShareWithoutTransaction(emailId, myListsLinkId, newCurrentLatestClientDelta);
				// at least 1 row has been updated
				if (rowUpdateCount > 0) {
					// The list's permit status is cleared only when a share row was actually
					// removed. It shares the transaction with the counter update, so both changes
					// commit or neither does.
					deletePermitStatusInMyListsWithoutTransaction(myListsLinkId);
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Exception while trying to delete user share =" + emailId + " and myListsLinkId =" + myListsLinkId, e);
		} finally {
			db.endTransaction();
		}
	}
}
