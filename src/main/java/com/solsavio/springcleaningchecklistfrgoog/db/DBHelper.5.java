package com.solsavio.springcleaningchecklistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.springcleaningchecklistfrgoog.dto.CategoryDto;
import com.solsavio.springcleaningchecklistfrgoog.dto.ItemDto;
import com.solsavio.springcleaningchecklistfrgoog.dto.ListDto;
import com.solsavio.springcleaningchecklistfrgoog.dto.SyncDto;
import com.solsavio.springcleaningchecklistfrgoog.dto.UserListDto;
import com.solsavio.springcleaningchecklistfrgoog.model.Category;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;
import com.solsavio.springcleaningchecklistfrgoog.model.UserList;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

/**
 * Local database operations for editing items and ordering, building the JSON
 * payload for cloud sync, and applying the sync results returned by the server.
 */
public class DBHelper {

	private final DBOpenHelper dbOpenHelper;

	private SQLiteDatabase db;

	public void editItem(Long itemId, String itemTitle, String itemNotes, float itemQuantity, float measurementAmount, String measurementUnit) {
		db.beginTransaction();
		try {
			ItemList item = getItem(itemId); 
			// Get a 'delta' for this operation
			String myListsLinkId = item.getMyListsLinkId();
			// The new delta is one past the list's counter, e.g. a counter of 41 stamps this edit
			// 42. If the list row is missing or the lookup fails, the counter reads as 0 and the
			// edit is stamped 1.
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			long timeStamp = GeneralUtility.getCurrentTime();
			ContentValues initialValues = new ContentValues();
			// Assigning each column's delta and timestamp with the same delta/value
			initialValues.put("O_TITLE", itemTitle);
			// All five edited fields get the same delta even if their values did not change, so
			// all of them go out in the next sync. I_MAX_DELTA marks the row for the sync queries.
			initialValues.put("O_TITLE_DELTA", newCurrentLatestClientDelta);
			initialValues.put("O_TITLE_LMD", timeStamp);
			initialValues.put("I_NOTES", itemNotes);
			initialValues.put("I_NOTES_DELTA", newCurrentLatestClientDelta);
			initialValues.put("I_NOTES_LMD", timeStamp);
			initialValues.put("I_QTY", itemQuantity);
			initialValues.put("I_QTY_DELTA", newCurrentLatestClientDelta);
			initialValues.put("I_QTY_LMD", timeStamp);
			initialValues.put("I_MSR_A", measurementAmount);
			initialValues.put("I_MSR_A_DELTA", newCurrentLatestClientDelta);
			initialValues.put("I_MSR_A_LMD", timeStamp);
			initialValues.put("I_MSR_U", measurementUnit);
			initialValues.put("I_MSR_U_DELTA", newCurrentLatestClientDelta);
			initialValues.put("I_MSR_U_LMD", timeStamp);
			initialValues.put("I_MAX_DELTA", newCurrentLatestClientDelta);
			
			int totalRowsAffected = db.update("scl_list", initialValues, "_id = " + itemId, null);
			if (totalRowsAffected > 0) {
				// The list counter moves only when a row really changed, so it stays equal to the
				// highest delta stamped in that list. Both writes share one transaction, so the
				// read, increment and write land together or not at all.
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			}
			// If this is not reached, endTransaction rolls back the whole edit. Exceptions are
			// only logged, so the caller gets no sign of failure.
			db.setTransactionSuccessful();
		} catch (Exception objException) {
			Log.e("uc_item_update", "Unable to update item with id =" + itemId, objException);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The caller must hold the transaction and advance the list counter. Returns the number of
	 * rows updated, which is 0 when no item has this id.
	 */
	private int editItemOrderWithoutTransaction(Long itemId, int order, long newCurrentLatestClientDelta) {
		long timeStamp = GeneralUtility.getCurrentTime();
		ContentValues initialValues = new ContentValues();
		// Assigning each column's delta and timestamp with the same delta/value
		initialValues.put("I_ORDER", order);
		initialValues.put("I_ORDER_DELTA", newCurrentLatestClientDelta);
		initialValues.put("I_ORDER_LMD", timeStamp);
		initialValues.put("I_MAX_DELTA", newCurrentLatestClientDelta);
		
		int totalRowsAffected = db.update("scl_list", initialValues, "_id = " + itemId, null);
		return totalRowsAffected;
	}

	/**
	 * Sorting descending with a limit of 1 returns the highest order. It returns 0 both for a list
	 * with no categories and for a failed query.
	 */
	private int getMaxCategoryOrder(String myListsLinkId) {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "scl_category", null, "ML_ID = ?", new String[] { myListsLinkId }, null, null, "C_ORDER DESC ", "1");
			if (cursor == null || cursor.getCount() < 1) {
			    return 0;
			}
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
			}
			return cursor.getInt(cursor.getColumnIndex("C_ORDER"));
		} catch (Exception exception) {
			Log.e("uc_cat_query", "Unable to query for maximum category order ", exception);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		return 0;
	}

	private long getCurrentLatestClientDelta(String myListsLinkId) {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "scl_my_lists", null, "ML_ID = ?", new String[] { myListsLinkId }, null, null, null, null);
			if (cursor == null || cursor.getCount() < 1) {
			    return 0;
			}
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
			}
			return cursor.getLong(cursor.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA"));
		} catch (Exception exception) {
			Log.e("uc_mylists_query", "Unable to query for current latest client delta ", exception);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		return 0;
	}
	
	public String getUsername() {
		return dbOpenHelper.getUsername(db);
	}
	
	public String getCloudPassword() {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "scl_settings", null, "SE_KEY = 'p'", null, null, null, null, null);
			// Returns null unless exactly one settings row matches.
			if (cursor == null || cursor.getCount() > 1 || cursor.getCount() < 1) {
				return null;
			}
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
			}
			return cursor.getString(cursor.getColumnIndex("SE_VALUE"));
		} catch (Exception exception) {
			Log.e("uc_settings_query", "Unable to query for cloud password ", exception);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		return null;
	}
	
	/**
	 * This writes to the database while building the payload, because each list's sent or synced
	 * marker is updated as it is visited. Every number goes into the JSON as a string.
	 */
	public String getSyncableContent() {
		SyncDto syncDto = new SyncDto();
		List<ListDto> myListDtos = new ArrayList<ListDto>();
		syncDto.setMyLists(myListDtos);
		List<MyList> allLists = getAllListsForSync();
		for (MyList myList : allLists) {
			ListDto listDto = new ListDto();
			myListDtos.add(listDto);
			listDto.setListGuid(myList.getMyListsLinkId());
			listDto.setClientsServerDeltaBeforeSync(myList.getServerDeltaAlreadySyncedWithClient() + "");
			boolean isChangesAvailable = false;
			// A field is sent only when its delta is above the last delta synced with the server.
			// For example, with synced 40 and counter 43, a title stamped 42 is sent and a status
			// stamped 38 is not.
			if (myList.getCurrentLatestClientDelta() > myList.getClientDeltaSyncedWithServer()) {
				long sinceDelta = myList.getClientDeltaSyncedWithServer();
				if (myList.getMaxDelta() > sinceDelta) {
					if (myList.getTitleDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setTitle(myList.getTitle());
						listDto.setTitleLmd(myList.getTitleLmd() + "");
					}
					if (myList.getStatusDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setStatus("" + myList.getStatus());
						listDto.setStatusLmd(myList.getStatusLmd() + "");
					}
				}
				// Collect category table's differences
				List<CategoryDto> syncableCategoryDtos = getSyncableCategoryUpdates(sinceDelta, myList.getMyListsLinkId());
				if (syncableCategoryDtos != null && syncableCategoryDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setCategories(syncableCategoryDtos);
				}
				// Collect item table's differences
				List<ItemDto> syncableItemDtos = getSyncableItemUpdates(sinceDelta, myList.getMyListsLinkId());
				if (syncableItemDtos != null && syncableItemDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setItems(syncableItemDtos);
				}
				// Collect userlists table's differences
				List<UserListDto> syncableUserListDtos = getSyncableUserListUpdates(sinceDelta, myList.getMyListsLinkId());
				if (syncableUserListDtos != null && syncableUserListDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setUserLists(syncableUserListDtos);
				}
			}
			// A list with nothing to send is marked as synced up to its current counter right
			// away. A list with changes records only what was sent; its synced-with-server marker
			// is not moved here.
			if (!isChangesAvailable) {
				updateClientDeltaSyncedWithServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
			} else {
				listDto.setClientsClientDeltaSentToServer(myList.getCurrentLatestClientDelta() + "");
				updateClientDeltaSentToServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
			}
		}
		return syncDto.toJson();
	}
	
	private List<CategoryDto> getSyncableCategoryUpdates(long sinceDelta, String listGuid) {
		List<CategoryDto> categoryDtos = new ArrayList<CategoryDto>();
		List<Category> allDbCategories = getAllCategoriesForSync(sinceDelta, listGuid);
		for (Category dbCategory : allDbCategories) {
			CategoryDto categoryDto = new CategoryDto();
			// The GUID is always set so the server can identify the row. Fields whose delta is not
			// above sinceDelta stay unset.
			categoryDto.setCategoryGuid(dbCategory.getListLinkId());
			if (dbCategory.getMyListsLinkIdDelta() > sinceDelta) {
				categoryDto.setListGuidLmd("" + dbCategory.getMyListsLinkIdLmd());
			}
			if (dbCategory.getTitleDelta() > sinceDelta) {
				categoryDto.setTitle(dbCategory.getTitle());
				categoryDto.setTitleLmd(dbCategory.getTitleLmd() + "");
			}
			if (dbCategory.getOrderDelta() > sinceDelta) {
				categoryDto.setSortOrder(dbCategory.getOrder() + "");
				categoryDto.setSortOrderLmd(dbCategory.getOrderLmd() + "");
			}
			if (dbCategory.getStatusDelta() > sinceDelta) {
				categoryDto.setStatus(dbCategory.getStatus() + "");
				categoryDto.setStatusLmd(dbCategory.getStatusLmd() + "");
			}
			categoryDtos.add(categoryDto);
		}
		return categoryDtos;
	}

	private List<ItemDto> getSyncableItemUpdates(long sinceDelta, String listGuid) {
		List<ItemDto> itemDtos = new ArrayList<ItemDto>();
		List<ItemList> allDbItems = getAllItemsForSync(sinceDelta, listGuid);
		for (ItemList dbItem : allDbItems) {
			ItemDto itemDto = new ItemDto();
			itemDto.setItemGuid(dbItem.getItemId());
			if (dbItem.getCategoryLinkIdDelta() > sinceDelta) {
				itemDto.setCategoryGuid(dbItem.getCategoryLinkId());
				itemDto.setCategoryGuidLmd("" + dbItem.getCategoryLinkIdLmd());
			}
			if (dbItem.getMyListsLinkIdDelta() > sinceDelta) {
				itemDto.setListGuidLmd("" + dbItem.getMyListsLinkIdLmd());
			}
			if (dbItem.getTitleDelta() > sinceDelta) {
				itemDto.setTitle(dbItem.getTitle());
				itemDto.setTitleLmd(dbItem.getTitleLmd() + "");
			}
			if (dbItem.getOrderDelta() > sinceDelta) {
				itemDto.setSortOrder(dbItem.getOrder() + "");
				itemDto.setSortOrderLmd(dbItem.getOrderLmd() + "");
			}
			if (dbItem.getNotesDelta() > sinceDelta) {
				itemDto.setNotes(dbItem.getNotes());
				itemDto.setNotesLmd(dbItem.getNotesLmd() + "");
			}
			if (dbItem.getStateDelta() > sinceDelta) {
				itemDto.setState(dbItem.getState() + "");
				itemDto.setStateLmd(dbItem.getStateLmd() + "");
			}
			if (dbItem.getQuantityDelta() > sinceDelta) {
				itemDto.setQuantity(dbItem.getQuantity() + "");
				itemDto.setQuantityLmd(dbItem.getQuantityLmd() + "");
			}
			if (dbItem.getMeasurementAmountDelta() > sinceDelta) {
				itemDto.setMeasurementAmount(dbItem.getMeasurementAmount() + "");
				itemDto.setMeasurementAmountLmd(dbItem.getMeasurementAmountLmd() + "");
			}
			if (dbItem.getMeasurementUnitDelta() > sinceDelta) {
				itemDto.setMeasurementUnit(dbItem.getMeasurementUnit());
				itemDto.setMeasurementUnitLmd(dbItem.getMeasurementUnitLmd() + "");
			}
			if (dbItem.getStatusDelta() > sinceDelta) {
				itemDto.setStatus(dbItem.getStatus() + "");
				itemDto.setStatusLmd(dbItem.getStatusLmd() + "");
			}
			itemDtos.add(itemDto);
		}
		return itemDtos;
	}

	private List<UserListDto> getSyncableUserListUpdates(long sinceDelta, String listGuid) {
		List<UserListDto> userListDtos = new ArrayList<UserListDto>();
		List<UserList> allUserLists = getAllUserListsForSync(sinceDelta, listGuid);
		for (UserList dbUserList : allUserLists) {
			UserListDto userListDto = new UserListDto();
			userListDto.setEmailId(dbUserList.getEmailId());
			if (dbUserList.getOrderDelta() > sinceDelta) {
				userListDto.setSortOrder(dbUserList.getOrder() + "");
				userListDto.setSortOrderLmd(dbUserList.getOrderLmd() + "");
			}
			if (dbUserList.getOwnerStatusDelta() > sinceDelta) {
				userListDto.setOwnerStatus(dbUserList.getOwnerStatus() + "");
				userListDto.setOwnerStatusLmd(dbUserList.getOwnerStatusLmd() + "");
			}
			if (dbUserList.getStatusDelta() > sinceDelta) {
				userListDto.setStatus(dbUserList.getStatus() + "");
				userListDto.setStatusLmd(dbUserList.getStatusLmd() + "");
			}
			if (dbUserList.getAppIdDelta() > sinceDelta) {
				userListDto.setAppId(dbUserList.getAppId() + "");
				userListDto.setAppIdLmd(dbUserList.getAppIdLmd() + "");
			}
			userListDtos.add(userListDto);
		}
		return userListDtos;
	}

	/**
	 * When the global status is not 55, nothing is applied and that status is returned as is. A
	 * null or non-numeric status makes parseInt throw out of this method.
	 */
	public int applyCloudSyncChanges(String syncContent) {
		SyncDto syncDto = new SyncDto();
		syncDto.fromJson(syncContent);
		int syncGlobalStatus = Integer.parseInt(syncDto.getSyncStatus());
		// 55: sync succeeded
		if (syncGlobalStatus == 55) {
			List<ListDto> myListDtos = syncDto.getMyLists();
			if (myListDtos != null) {
				for (ListDto myListDto : myListDtos) {
					int currentSyncStatus = Integer.parseInt(myListDto.getSyncStatus());
					// Changes are still applied for a list whose own status is not 55; the status
					// only feeds into the returned result.
					if (currentSyncStatus != 55) {
						syncGlobalStatus = getConsolidatedSyncStatus(syncGlobalStatus, currentSyncStatus);
					}
					// A failure in one list is folded into the result and does not stop the
					// remaining lists.
					try {
						updateServerSyncUpdates(myListDto);
					} catch (Exception exception) {
						// 57: error while applying the server changes
						syncGlobalStatus = getConsolidatedSyncStatus(syncGlobalStatus, 57);
					}
				}
			}
		}
		return syncGlobalStatus;
	}
}
