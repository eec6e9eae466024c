package com.solsavio.springcleaningchecklistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.springcleaningchecklistfrgoog.model.Category;
import com.solsavio.springcleaningchecklistfrgoog.model.IPasteable;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;
import com.solsavio.springcleaningchecklistfrgoog.model.PasteableCategory;
import com.solsavio.springcleaningchecklistfrgoog.model.PasteableItem;
import com.solsavio.springcleaningchecklistfrgoog.model.PasteableList;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each change to items, categories or lists is stamped with a per-list delta, one higher than that
 * list's latest client delta. The sync cursors below select rows whose max-delta column exceeds a
 * given value, so every write here sets the row's delta columns and its max delta together.
 */
public class DBHelper {
	private SQLiteDatabase db;
	private Context ctx;

	/**
	 * CLinkId wins over MLinkId when both are given; with both null every list is processed. Any
	 * exception is logged and the transaction ends unmarked, so all updates roll back and the
	 * caller gets no signal.
	 */
	public void deleteAllCheckedItems(String MLinkId, String CLinkId) {
		db.beginTransaction();
		try {				
			if (CLinkId != null) {
				Category category = getCategory(CLinkId);
				String myListsLinkId = category.getMyListsLinkId();
				// One delta per call: every matched row gets the same value. For example, if the
				// latest is 7, rows are stamped 8 and the counter becomes 8.
				long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				
				long currentTime = GeneralUtility.getCurrentTime();
				// Mark checked, active items in this category as deleted
		        ContentValues values = new ContentValues();
		        values.put("I_STATUS", 2);
		        values.put("I_STATUS_DELTA", delta);
		        values.put("I_STATUS_LMD", currentTime);
		        values.put("I_MAX_DELTA", delta);

				int nrows = db.update("scl_list", values, "C_ID = ? AND STATE = 1 AND I_STATUS = 1", new String[] { CLinkId });
				// The counter is raised only when rows changed, so a call that matches nothing
				// leaves it as is and the next call reuses the same number.
				if (nrows > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
				}
			}
			else if (MLinkId != null) {
				long delta = getCurrentLatestClientDelta(MLinkId) + 1;
				
				long currentTime = GeneralUtility.getCurrentTime();
				// Mark checked, active items in all categories of the list as deleted
				ContentValues values = new ContentValues();
				values.put("I_STATUS", 2);
				values.put("I_STATUS_DELTA", delta);
				values.put("I_STATUS_LMD", currentTime);
				values.put("I_MAX_DELTA", delta);
				
				// Unlike the category branch, this matches on ML_ID, so it spans every category of
				// the list.
				int nrows = db.update("scl_list", values, "ML_ID = ? AND STATE = 1 AND I_STATUS = 1", new String[] { MLinkId });
				if (nrows > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(MLinkId, delta);
				}
			}
			else if (MLinkId == null && CLinkId == null) {
				// No list or category given: clear checked items in every list
				List<MyList> myLists = getAllLists();
				// Each list keeps its own counter, so each gets its own delta. All lists share one
				// transaction, so a failure in any list rolls back every list.
				for (MyList actMyList : myLists) {
					long delta = getCurrentLatestClientDelta(actMyList.getMyListsLinkId()) + 1;
					
					long currentTime = GeneralUtility.getCurrentTime();
					ContentValues values = new ContentValues();
					values.put("I_STATUS", 2);
					values.put("I_STATUS_DELTA", delta);
					values.put("I_STATUS_LMD", currentTime);
					values.put("I_MAX_DELTA", delta);
					
					int nrows = db.update("scl_list", values, "ML_ID = ? AND STATE = 1 AND I_STATUS = 1", new String[] { String.valueOf(actMyList.getMyListsLinkId()) });
					if (nrows > 0) {
						updateCurrentLatestClientDeltaWithoutTransaction(actMyList.getMyListsLinkId(), delta);
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to delete all checked items ", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Keys are item ids and values are the new order. The delta and list are taken from the first
	 * item only, so all items in the map are assumed to belong to one list. An empty map changes
	 * nothing and still returns true. Returns false if anything threw, and then nothing is kept.
	 */
	public boolean updateOrderForAllItems(Map<Integer, Integer> updatedItemOrderMap) {
		boolean success = false;
		db.beginTransaction();
		try {
			Set<Integer> keys = updatedItemOrderMap.keySet();
			Iterator<Integer> it = keys.iterator();
			int recordsUpdated = 0;
			Long delta = null;
			String myListsLinkId = null;
			while (it.hasNext()) {
				int itemId = it.next();
				int itemOrder = updatedItemOrderMap.get(itemId);
				// Looked up once because every row in this call shares one delta, which also makes
				// the map's iteration order irrelevant.
				if (delta == null) {
					ItemList item = getItem((long)itemId);
					myListsLinkId = item.getMyListsLinkId();
					delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				}
				// The helper does not open its own transaction; it runs inside this one so the
				// rows and the counter commit or roll back together.
				recordsUpdated += editItemOrderWithoutTransaction((long)itemId, itemOrder, delta);
			}
			if (delta != null && myListsLinkId != null && recordsUpdated > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
			}
			
			db.setTransactionSuccessful();
			success = true;
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while updating order", e);
		} finally {
			db.endTransaction();
		}
		return success;
		
	}

	/**
	 * Same rules as updateOrderForAllItems: ids map to new orders, and the first category fixes
	 * the list and the delta for all of them.
	 */
	public boolean updateOrderForAllCategories(Map<Integer, Integer> updatedCategoryOrderMap) {
		boolean success = false;
		db.beginTransaction();
		try {
			Set<Integer> keys = updatedCategoryOrderMap.keySet();
			Iterator<Integer> it = keys.iterator();
	    	int recordsUpdated = 0;
			Long delta = null;
			String myListsLinkId = null;
			while (it.hasNext()) {
				int categoryId = it.next();
				int categoryOrder = updatedCategoryOrderMap.get(categoryId);
				if (delta == null) {
					Category category = getCategory((long)categoryId);
					myListsLinkId = category.getMyListsLinkId();
					delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				}
				recordsUpdated += editCategoryOrderWithoutTransaction((long)categoryId, categoryOrder, delta);
			}
			if (delta != null && myListsLinkId != null && recordsUpdated > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
			}
			db.setTransactionSuccessful();
			success = true;
		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while updating order", e);
		} finally {
			db.endTransaction();
		}
		return success;
		
	}
	
	/**
	 * Unlike items and categories, each list is bumped against its own counter, so lists from
	 * different owners can be reordered in one call.
	 */
	public boolean updateOrderForAllMyLists(Map<Integer, Integer>updatedMyListsOrderMap) {
		boolean success = false;
		db.beginTransaction();
		try {
			Set<Integer> keys = updatedMyListsOrderMap.keySet();
			Iterator<Integer> it = keys.iterator();
			while (it.hasNext()) {
				int myListId = it.next();
				int myListsOrder = updatedMyListsOrderMap.get(myListId);
				MyList myList = getMyList((long)myListId);
				String myListsLinkId = myList.getMyListsLinkId();
				long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				int records = editMyListsOrderWithoutTransaction(myListsLinkId, myListsOrder, delta);
				if (records > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
				}
			}
			db.setTransactionSuccessful();
			success = true;
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while updating order", e);
		} finally {
			db.endTransaction();
		}
		return success;
	}
	
	/**
	 * state is written to STATE for every row of the category with I_STATUS = 1. checkAllItems
	 * passes 1 and unCheckAllItems passes 0.
	 */
	public void updateAllActiveItems(String categoryLinkId, int state) {
		db.beginTransaction();
		try {

				Category category = getCategory(categoryLinkId);
				String myListsLinkId = category.getMyListsLinkId();
				
				long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				
				long currentTime = GeneralUtility.getCurrentTime();
		        ContentValues values = new ContentValues();
		        values.put("STATE", state);
		        values.put("STATE_DELTA", delta);
		        values.put("STATE_LMD", currentTime);
		        values.put("I_MAX_DELTA", delta);

				// Rows already in the target state are excluded, so they keep their old delta and
				// are not sent again on sync. nrows counts only real changes.
				int nrows = db.update("scl_list", values, "C_ID = ? and STATE != " + state + " and I_STATUS = 1", new String[] { String.valueOf(categoryLinkId) });
				if (nrows > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
				}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to update items with category link id =" + categoryLinkId, e);
		} finally {
			db.endTransaction();
		}
		
	}
	
	/**
	 * Same as updateAllActiveItems but across every category of the list.
	 */
	public void updateAllActiveItemsInList(String myListsLinkId, int state) {
		db.beginTransaction();
		try {
				long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				
				long currentTime = GeneralUtility.getCurrentTime();
		        ContentValues values = new ContentValues();
		        values.put("STATE", state);
		        values.put("STATE_DELTA", delta);
		        values.put("STATE_LMD", currentTime);
		        values.put("I_MAX_DELTA", delta);

				int nrows = db.update("scl_list", values, "ML_ID = ? and STATE != " + state + " and I_STATUS = 1", new String[] { String.valueOf(myListsLinkId) });
				if (nrows > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
				}
				
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to update all items with state =" + state, e);
		} finally {
			db.endTransaction();
		}
	}
	
	public void checkAllItems(String CLinkId) {
		updateAllActiveItems(CLinkId, 1);
	}
	
	public void checkAllItemsInList(String myListsLinkId) {
		updateAllActiveItemsInList(myListsLinkId, 1);
	}
	
	public void unCheckAllItemsInList(String myListsLinkId) {
		updateAllActiveItemsInList(myListsLinkId, 0);
	}
	
	public void unCheckAllItems(String CLinkId) {
		updateAllActiveItems(CLinkId, 0);
	}
	
	/**
	 * Counts rows with I_STATUS = 1 in the category, whatever their STATE. Returns 0 on a null
	 * cursor or on any exception.
	 */
	public int getNumberOfItems(String CLinkId) {
		Cursor c = null;
		int numberOfItems = 0;
		try {
			c = 
				db.query(false, "scl_list", null,
							 "C_ID = ? and I_STATUS = 1"
		                     , new String[] { String.valueOf(CLinkId) }, null, null, null, null);
			if (c == null) {
				return 0;
			}
			numberOfItems = c.getCount();
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for number of items for categoryid " + CLinkId, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return numberOfItems;
		
	}
	
	public int getNumberOfItemsInList(String myListsLinkId) {
		Cursor c = null;
		int numberOfItems = 0;
		try {
			c = 
				db.query(false, "scl_list", null,
							 "ML_ID = ? and I_STATUS = 1"
		                     , new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
			if (c == null) {
				return 0;
			}
			numberOfItems = c.getCount();
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for number of items for list link id " + myListsLinkId, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return numberOfItems;
	}
	
	/**
	 * Counts rows with STATE = 0 and I_STATUS = 1 in the category, 0 on failure.
	 */
	public int getNumberOfUnCheckedItems(String CLinkId) {
		Cursor c = null;
		int numberOfUnCheckedItems = 0;
		try {
			c = 
				db.query(false, "scl_list", null,
							 "C_ID = ? and STATE = 0 and I_STATUS = 1"
		                     , new String[] { String.valueOf(CLinkId) }, null, null, null, null);
			if (c == null) {
				return 0;
			}
			numberOfUnCheckedItems = c.getCount();
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for categoryid " + CLinkId, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return numberOfUnCheckedItems;
		
	}

	public int getNumberOfUnCheckedItemsInMyList(String myListLinkId) {
		Cursor c = null;
		int numberOfUnCheckedItems = 0;
		try {
			c = 
				db.query(false, "scl_list", null,
							 "ML_ID = ? and STATE = 0 and I_STATUS = 1"
		                     , new String[] { String.valueOf(myListLinkId) }, null, null, null, null);
			if (c == null) {
				return 0;
			}
			numberOfUnCheckedItems = c.getCount();
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for my list link id " + myListLinkId, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return numberOfUnCheckedItems;
	}


	/**
	 * scl_copmov is expected to hold exactly one row. Zero rows, more than one row, an unknown
	 * CM_TY or any exception all give null.
	 */
	public IPasteable getPasteable() {
		Cursor c = null;
		IPasteable pasteable = null;
		
		try {
			c =	db.query(false, "scl_copmov", null,
					     null, null, null, null, null, null);
			if (c == null || c.getCount() < 1 || c.getCount() > 1) {
				return null;
			}
			c.moveToFirst();
			int cmty =  c.getInt(c.getColumnIndex("CM_TY"));
			long id = c.getLong(c.getColumnIndex("CM_TY_ID"));
			String name = c.getString(c.getColumnIndex("CM_TY_NAME"));
			int copyOrMove = c.getInt(c.getColumnIndex("CM_CP_MV"));
			// CM_TY picks the concrete type: 1 list, 2 category, 3 item.
			switch (cmty) {
			case 1: pasteable = new PasteableList(); break;
			case 2: pasteable = new PasteableCategory(); break;
			case 3: pasteable = new PasteableItem(); break;
			default: return null;
			}
			pasteable.setCopyOrMove(copyOrMove);
			pasteable.setId(id);
			pasteable.setName(name);
			pasteable.setContext(ctx);
					
		} catch (Exception e) {
			Log.e("uc_cop_mov", "Unable to query for copy move items", e);
			return null;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		
		return pasteable;
		
	}

	public int getTotalNumberOfLists() {
		Cursor c = null;
		int numberOfLists = 0;
		try {
			c = 
				db.query(false, "scl_my_lists", null,
						 "O_STATUS = 1 and ML_PERMIT = 1", null, null, null, null, null);
			if (c == null) {
				return 0;
			}
			numberOfLists = c.getCount();
		} catch (Exception e) {
				Log.e("uc_mylists_query", "Unable to query for total number of lists", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return numberOfLists;
	}
	
	public int getTotalNumberOfItemsInList(String myListsLinkId) {
		Cursor c = null;
		int numberOfItems = 0;
		try {
			c = 
				db.query(false, "scl_list", null,
						 "ML_ID = ? and I_STATUS = 1", new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
			if (c == null) {
				return 0;
			}
			numberOfItems = c.getCount();
		} catch (Exception e) {
				Log.e("uc_item_query", "Unable to query for total number of items", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return numberOfItems;
	}
	
	public int getTotalNumberOfUnCheckedItemsInList(String myListsLinkId) {
		Cursor c = null;
		int numberOfUnCheckedItems = 0;
		try {
			c = db.query(false, "scl_list", null,
						 "STATE = 0 and ML_ID = ? and I_STATUS = 1", 
					     new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
			if (c == null) {
				return 0;
			}
			numberOfUnCheckedItems = c.getCount();
		} catch (Exception e) {
				Log.e("uc_item_query", "Unable to query for total number of unchecked items ", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return numberOfUnCheckedItems;
	}
	
	/**
	 * Sort type 0 is title A to Z and 1 is Z to A, both ignoring case. Any other value uses the
	 * stored C_ORDER. The caller owns the returned cursor and must close it. Null is returned on
	 * failure.
	 */
	public Cursor getAllCategoriesCursorInSortedOrder(String myListsLinkId) {
		Cursor c = null;
		try {
			int sortType = getCategorySortType();
			switch (sortType) {
			case 0: {
				c = 
						db.query(false, "scl_category", null,
								 "ML_ID = ? and O_STATUS = 1", new String[] { String.valueOf(myListsLinkId) }, null, null, "O_TITLE COLLATE NOCASE ASC ", null);				
				break;
			}
			case 1: {
				c = 
						db.query(false, "scl_category", null,
								 "ML_ID = ? and O_STATUS = 1", new String[] { String.valueOf(myListsLinkId) }, null, null, "O_TITLE COLLATE NOCASE DESC ", null);				
				break;				
			}
			default: {
				c = 
						db.query(false, "scl_category", null,
								 "ML_ID = ? and O_STATUS = 1", new String[] { String.valueOf(myListsLinkId) }, null, null, "C_ORDER ASC ", null);
				break;
			}
			}
		} catch (Exception e) {
				Log.e("uc_cat_query", "Unable to query for all active categories ", e);
				if (c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
		}
		return c;		
	}
	
	/**
	 * Same sort rules as for categories, with ML_ORDER as the fallback, and only rows with
	 * O_STATUS = 1 and ML_PERMIT = 1.
	 */
	public Cursor getAllListsCursorInSortedOrder() {
		Cursor c = null;
		try {
			int sortType = getMyListsSortType();
			switch (sortType) {
			case 0: {
				c = 
						db.query(false, "scl_my_lists", null,
								 "O_STATUS = 1 and ML_PERMIT = 1", null, null, null, "O_TITLE COLLATE NOCASE ASC ", null);				
				break;
			}
			case 1: {
				c = 
						db.query(false, "scl_my_lists", null,
								 "O_STATUS = 1 and ML_PERMIT = 1", null, null, null, "O_TITLE COLLATE NOCASE DESC ", null);				
				break;				
			}
			default: {
				c = 
						db.query(false, "scl_my_lists", null,
								 "O_STATUS = 1 and ML_PERMIT = 1", null, null, null, "ML_ORDER ASC ", null);
				break;
			}
			}
		} catch (Exception e) {
				Log.e("uc_cat_query", "Unable to query for all active my lists ", e);
				if (c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
		}
		return c;		
	}
	
	/**
	 * No filter: every list row, whatever its status or permit, is returned so sync can see
	 * deletions too. The caller closes the cursor.
	 */
	public Cursor getAllListsCursorForSync() {
		Cursor c = null;
		try {
				c = 
						db.query(false, "scl_my_lists", null,
								 null, null, null, null, null, null);				
	
		} catch (Exception e) {
				Log.e("uc_mylists_query", "Unable to query for all lists ", e);
				if (c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
		}
		return c;		
	}
	
	/**
	 * Returns the list's categories changed after sinceDelta. For example, sinceDelta 5 returns
	 * rows whose C_MAX_DELTA is 6 or more. The caller closes the cursor. Null is returned on
	 * failure.
	 */
	public Cursor getAllCategoriesCursorForSync(long sinceDelta, String myListsLinkId) {
		Cursor c = null;
		try {
				c = 
						db.query(false, "scl_category", null,
								 "ML_ID = ? and C_MAX_DELTA > " + sinceDelta, new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);				
	
		} catch (Exception e) {
				Log.e("uc_cat_query", "Unable to query for all categories ", e);
				if (c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
		}
		return c;		
	}
	
	/**
	 * Same rule on I_MAX_DELTA. Rows with I_STATUS 2 are included, because deleting sets their max
	 * delta too.
	 */
	public Cursor getAllItemsCursorForSync(long sinceDelta, String myListsLinkId) {
		Cursor c = null;
		try {
				c = 
						db.query(false, "scl_list", null,
								 "ML_ID = ? and I_MAX_DELTA > " + sinceDelta, new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);				
	
		} catch (Exception e) {
				Log.e("uc_item_query", "Unable to query for all items ", e);
				if (c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
		}
		return c;		
	}
	
	public Cursor getAllUserListsCursorForSync(long sinceDelta, String myListsLinkId) {
		Cursor c = null;
		try {
				c = 
						db.query(false, "scl_user_list", null,
								 "ML_ID = ? and UL_MAX_DELTA > " + sinceDelta, new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);				
	
		} catch (Exception e) {
				Log.e("uc_ulist_query", "Unable to query for all User Lists ", e);
				if (c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
		}
		return c;		
	}
	
	/**
	 * Unlike the delta-based query above, this returns every user list of the list with UL_STATUS
	 * = 1, whatever its delta.
	 */
	public Cursor getAllUndeletedUserListsCursorForSync (String myListsLinkId) {
		Cursor c = null;
		try {
				c = 
						db.query(false, "scl_user_list", null,
								 "ML_ID = ? and UL_STATUS = 1", new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);				
	
		} catch (Exception e) {
				Log.e("uc_ulist_query", "Unable to query for all User Lists ", e);
				if (c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
		}
		return c;		
	}
}
