package com.solsavio.springcleaningchecklistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solsavio.springcleaningchecklistfrgoog.R;
import com.solsavio.springcleaningchecklistfrgoog.constants.Constants;
import com.solsavio.springcleaningchecklistfrgoog.model.Category;
import com.solsavio.springcleaningchecklistfrgoog.model.FileRow;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DBHelper {

	private SQLiteDatabase db;

	/**
	 * Gets all categories and items in sorted order as a string to be shared
	 */
	public String getAllCategoriesAndItemsForSharing(Context ctx,
			String myListsLinkId, String listTitle) {

		Cursor cursor = null;
		Cursor cursor2 = null;
		StringBuilder strb = new StringBuilder();
		strb.append(listTitle);
		strb.append("\n");
		strb.append("\n");
		try {
			cursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			if (cursor == null || cursor.getCount() <= 0) {
				return strb.toString();
			} else {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					// Add the category title
					String category = cursor.getString(cursor
							.getColumnIndex("O_TITLE"));
					strb.append(category);
					strb.append("\n");
					String categoryLinkId = cursor.getString(cursor
							.getColumnIndex("C_ID"));
					cursor.moveToNext();
					cursor2 = getAllItemsCursorInSortedOrder(categoryLinkId, 3);

					if (cursor2 != null && cursor2.getCount() > 0) {
						cursor2.moveToFirst();
						while (!cursor2.isAfterLast()) {
							ItemList item = extractListItemFromCursor(cursor2);
							strb.append("   ");
							if (cursor2.getInt(cursor2
									.getColumnIndex("STATE")) == 1) {
								strb.append("[x]");
							} else {
								strb.append("[ ]");
							}
							strb.append(" " + item.getTitle());
							strb.append("\n");
							boolean measurementExist = false;
							if (GeneralUtility.isValid(item.getQuantity())) {
								strb.append("       ");
								measurementExist = true;
								strb.append(item.getQuantity());
								strb.append(" ");
								strb.append(ctx.getResources().getText(
										R.string.qtyinitemscreen));
								strb.append("    ");
							}
							if (GeneralUtility.isValid(item
									.getMeasurementAmount())) {
								if (!measurementExist) {
									strb.append("       ");
									measurementExist = true;
								}
								strb.append(item.getMeasurementAmount());
								if (GeneralUtility.isValid(item
										.getMeasurementUnit())) {
									strb.append(" ");
									strb.append(item.getMeasurementUnit());
								}
							}

							if (measurementExist == true) {
								strb.append("\n");
							}
							if (GeneralUtility.isValid(item.getNotes())) {
								strb.append("       ");
								strb.append(item.getNotes());
								strb.append("\n");
							}
							cursor2.moveToNext();
						}
						cursor2.close();
						strb.append("\n");
					}

				}
			}
		} catch (Exception e) {
			Log.e("uc_cat_query",
					"Unable to query for categories and items ", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (cursor2 != null && !cursor2.isClosed()) {
				cursor2.close();
			}
		}

		return strb.toString();
	}

	public boolean isPasswordSet() {
		return GeneralUtility.isValid(getPersonalPassword());
	}

	public boolean isAppBetaExpired() {
		String betaPeriod = getBetaValue();
		if (GeneralUtility.isValid(betaPeriod)) {
			try {
				long betaDate = Long.valueOf(betaPeriod);
				long currentTime = Calendar.getInstance().getTimeInMillis();
				if (currentTime >= betaDate) {
					// update beta expiration
					long twoDaysFromNow = currentTime + (2 * 24 * 60 * 60 * 1000);
					updateBetaValue(twoDaysFromNow);
					return true;
				}
			} catch (Exception e) {
				// ignore this issue, it is not a long value
			}
		}
		return false;
	}

	public boolean isItTimeToCheckTime() {
		long lastTimeCheck = getLastTimeCheck();
		if (lastTimeCheck == -1) {
			return true;
		}
		long currentTime = GeneralUtility.getCurrentTime();
		long timeCheckInterval = getTimeCheckInterval();
		long diff = currentTime - lastTimeCheck;
		if (diff < timeCheckInterval) {
			return false;
		}
		return true;
	}

	public String getBetaValue() {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "scl_settings", null,
					"SE_KEY = 'beta'", null, null,
					null, null, null);

			if (cursor == null || cursor.getCount() > 1
					|| cursor.getCount() < 1) {
				return null;
			} else {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				}
				if (cursor
						.getColumnIndex("SE_VALUE") == -1) {
					return null;
				}
				String betaValue = cursor.getString(cursor
						.getColumnIndex("SE_VALUE"));
				return betaValue;
			}
		} catch (Exception e) {
			Log.e("uc_settings_query",
					"Unable to query for beta value", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return null;
	}

	public long getLastTimeCheck() {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "scl_settings", null,
					"SE_KEY = 'l_ts'", null,
					null, null, null, null);

			if (cursor == null || cursor.getCount() > 1
					|| cursor.getCount() < 1) {
				return -1;
			} else {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				}
				if (cursor
						.getColumnIndex("SE_VALUE") == -1) {
					return -1;
				}
				long latestTimestamp = cursor.getLong(cursor
						.getColumnIndex("SE_VALUE"));
				return latestTimestamp;
			}
		} catch (Exception e) {
			Log.e("uc_settings_query",
					"Unable to query for last time check value", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return -1;
	}

	public long getTimeCheckInterval() {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "scl_settings", null,
					"SE_KEY = 'ts_i'",
					null, null, null, null, null);

			if (cursor == null || cursor.getCount() > 1
					|| cursor.getCount() < 1) {
				return -1;
			} else {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				}
				if (cursor
						.getColumnIndex("SE_VALUE") == -1) {
					return -1;
				}
				long interval = cursor.getLong(cursor
						.getColumnIndex("SE_VALUE"));
				return interval;
			}
		} catch (Exception e) {
			Log.e("uc_settings_query",
					"Unable to query for time check interval", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return -1;
	}

	public void clearGoogleIAPPurchaseRecord() {
		try {
			db.delete("scl_settings",
					"SE_KEY = 'com.solsavio.springcleaningchecklistfrgoog.google.unlt'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password",
					e);
		}
	}

	public void insertGoogleIAPPurchaseRecord(String iapReceipt) {

		try {
			clearGoogleIAPPurchaseRecord();

			ContentValues newSetting = new ContentValues();
			newSetting.put("SE_KEY",
					"com.solsavio.springcleaningchecklistfrgoog.google.unlt");
			newSetting.put("SE_VALUE", iapReceipt);

			db.insert("scl_settings", null, newSetting);

		} catch (Exception e) {
			Log.e("uc_settings_query",
					"Unable to insert Google IAP purchase", e);
		}
	}

	public void populateGoogleIAPPurchaseStatus() {
		Cursor cursor = null;
		try {
			Constants.GOOGLE_IAP_STATUS = 3;
			cursor = db.query(false, "scl_settings", null,
					"SE_KEY = 'com.solsavio.springcleaningchecklistfrgoog.google.unlt'", null,
					null, null, null, null);

			if (cursor == null || cursor.getCount() > 1
					|| cursor.getCount() < 1) {
				return;
			} else {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				}
				if (cursor
						.getColumnIndex("SE_VALUE") == -1) {
					return;
				}
				String latestPassword = cursor.getString(cursor
						.getColumnIndex("SE_VALUE"));
				if (GeneralUtility.isValid(latestPassword)) {
					Constants.GOOGLE_IAP_STATUS = 1;
				} else {
					clearGoogleIAPPurchaseRecord();
				}
			}
		} catch (Exception e) {
			Log.e("uc_settings_query",
					"Unable to query for Google IAP Status = ", e);
			Constants.GOOGLE_IAP_STATUS = 4;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return;
	}

	public String getPersonalPassword() {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "scl_settings", null,
					"SE_KEY = 'p_p'", null,
					null, null, null, null);

			if (cursor == null || cursor.getCount() > 1
					|| cursor.getCount() < 1) {
				return null;
			} else {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
				}
				if (cursor
						.getColumnIndex("SE_VALUE") == -1) {
					return null;
				}
				String latestPassword = cursor.getString(cursor
						.getColumnIndex("SE_VALUE"));
				return latestPassword;
			}
		} catch (Exception e) {
			Log.e("uc_settings_query",
					"Unable to query for password = ", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	public List<FileRow> getAllCategoriesAndItems(String myListsLinkId) {
		Cursor cursor = null;
		Cursor cursor2 = null;
		List<FileRow> fileRows = new ArrayList<FileRow>();
		try {
			cursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			if (cursor == null || cursor.getCount() <= 0) {
				return fileRows;
			} else {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					// Add the category
					String category = cursor.getString(cursor
							.getColumnIndex("O_TITLE"));
					FileRow fileRow = new FileRow();
					fileRow.setCategory(category);
					fileRows.add(fileRow);
					String categoryLinkId = cursor.getString(cursor
							.getColumnIndex("C_ID"));
					cursor.moveToNext();
					cursor2 = getAllItemsCursorInSortedOrder(categoryLinkId, 3);
					if (cursor2 != null && cursor2.getCount() > 0) {
						cursor2.moveToFirst();
						while (!cursor2.isAfterLast()) {

							// Add all the items for a category
							ItemList item = extractListItemFromCursor(cursor2);
							FileRow fileItemRow = new FileRow();
							fileItemRow.setItem(item.getTitle());
							fileItemRow.setMeasurementAmount(item
									.getMeasurementAmount());
							fileItemRow.setMeasurementUnit(item
									.getMeasurementUnit());
							fileItemRow.setNotes(item.getNotes());
							fileItemRow.setQuantity(item.getQuantity());
							if (item.getState() == 1) {
								fileItemRow.setChecked(true);
							} else {
								fileItemRow.setChecked(false);
							}

							fileRows.add(fileItemRow);

							cursor2.moveToNext();
						}
						cursor2.close();
					}
				}
			}
		} catch (Exception e) {
			Log.e("uc_cat_query",
					"Unable to query for categories and items ", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (cursor2 != null && !cursor2.isClosed()) {
				cursor2.close();
			}
		}

		return fileRows;
	}

	public boolean authorizeUser(String accessCode) {
		if (accessCode != null) {
			String dbCode = getPersonalPassword();
			if (dbCode == null) {
				// no password stored, access is allowed
				return true;
			}
			String incomingCode = GeneralUtility.md5(accessCode);
			if (dbCode.equals(incomingCode)) {
				updateLastAccessed();
				return true;
			}
		}
		return false;
	}

	public void updateListName(Long id, String newName) {
		db.beginTransaction();
		try {

			MyList myList = getMyList(id);
			String myListsLinkId = myList.getMyListsLinkId();

			long currentClientDelta = getCurrentLatestClientDelta(myListsLinkId);
			long newClientDelta = currentClientDelta + 1;
			long newEditTimestamp = GeneralUtility.getCurrentTime();

			ContentValues listToUpdate = new ContentValues();
			listToUpdate.put("O_TITLE", newName);
			listToUpdate.put("O_TITLE_DELTA", newClientDelta);
			listToUpdate.put("O_TITLE_LMD",
					newEditTimestamp);
			listToUpdate.put("ML_MAX_DELTA", newClientDelta);
			db.update("scl_my_lists", listToUpdate,
					"_id = " + id, null);

			// update the current latest client delta of the list
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,
					newClientDelta);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_mylists_query",
					"Exception while trying to update an list name with id ="
							+ id, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Updates the current latest client delta of a list
	 * 
	 * @param myListsLinkId
	 * @param newCurrentLatestClientDelta
	 */
	public void updateCurrentLatestClientDeltaWithoutTransaction(
			String myListsLinkId, long newCurrentLatestClientDelta) {
		ContentValues categoryToUpdate = new ContentValues();
		categoryToUpdate.put(
				"ML_CURR_LATEST_CLIENT_DELTA",
				newCurrentLatestClientDelta);
		db.update("scl_my_lists", categoryToUpdate,
				"ML_ID = ?",
				new String[] { String.valueOf(myListsLinkId) });
	}

	/**
	 * Updates the client delta synced with the server
	 * 
	 * @param myListsLinkId
	 * @param newMaxClientDeltaReceivedFromServer
	 */
	public void updateClientDeltaSyncedWithServer(String myListsLinkId,
			long newMaxClientDeltaReceivedFromServer) {
		ContentValues categoryToUpdate = new ContentValues();
		categoryToUpdate.put("ML_CLIENT_DELTA_SYNC_SERVER",
				newMaxClientDeltaReceivedFromServer);
		db.update("scl_my_lists", categoryToUpdate,
				"ML_ID = ?",
				new String[] { String.valueOf(myListsLinkId) });
	}

	/**
	 * Used to update the client delta sent to the server
	 * 
	 * @param myListsLinkId
	 * @param newCurrentLatestClientDelta
	 */
	public void updateClientDeltaSentToServer(String myListsLinkId,
			long newCurrentLatestClientDelta) {
		ContentValues categoryToUpdate = new ContentValues();
		categoryToUpdate
				.put("ML_CLIENT_DELTA_SENT_SERVER", newCurrentLatestClientDelta);
		db.update("scl_my_lists", categoryToUpdate,
				"ML_ID = ?",
				new String[] { String.valueOf(myListsLinkId) });
	}

	/**
	 * Returns true if successful
	 * 
	 * @param listId
	 * @param copyOrMove
	 * @return true if successful
	 */
	public boolean copyOrMoveList(Long listId, int copyOrMove) {
		db.beginTransaction();
		try {
			clearCopyMoveTableWithException();

			MyList list = getMyList(listId);
			if (list == null) {
				return false;
			}

			ContentValues contentValue = new ContentValues();
			contentValue.put("CM_CP_MV", copyOrMove);
			contentValue.put("CM_TY_NAME", list.getTitle());
			contentValue.put("CM_TY", 1);
			contentValue.put("CM_TY_ID", listId);

			db.insert("scl_copmov", null, contentValue);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update",
					"Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Returns true if successful
	 * 
	 * @param categoryId
	 * @param copyOrMove
	 * @return true if successful
	 */
	public boolean copyOrMoveCategory(Long categoryId, int copyOrMove) {
		db.beginTransaction();
		try {
			clearCopyMoveTableWithException();

			Category category = getCategory(categoryId);
			if (category == null) {
				return false;
			}
			String categoryTitle = category.getTitle();

			ContentValues contentValue = new ContentValues();
			contentValue.put("CM_CP_MV", copyOrMove);
			contentValue.put("CM_TY_NAME", categoryTitle);
			contentValue.put("CM_TY", 2);
			contentValue.put("CM_TY_ID", categoryId);

			db.insert("scl_copmov", null, contentValue);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update",
					"Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Returns true if successful
	 * 
	 * @param itemId
	 * @param copyOrMove
	 * @return true if successful
	 */
	public boolean copyOrMoveItem(Long itemId, int copyOrMove) {
		db.beginTransaction();
		try {
			clearCopyMoveTableWithException();

			ItemList item = getItem(itemId);
			if (item == null) {
				return false;
			}
			String itemTitle = item.getTitle();

			ContentValues contentValue = new ContentValues();
			contentValue.put("CM_CP_MV", copyOrMove);
			contentValue.put("CM_TY_NAME", itemTitle);
			contentValue.put("CM_TY", 3);
			contentValue.put("CM_TY_ID", itemId);

			db.insert("scl_copmov", null, contentValue);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update",
					"Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Copies a list under a new name and places the copy after the original
	 * 
	 * @param listIdToDuplicate
	 * @return true if successful
	 */
	public boolean duplicateList(Long listIdToDuplicate) {
		db.beginTransaction();
		try {

			MyList fromDuplicateList = getMyList(listIdToDuplicate);
			if (fromDuplicateList == null) {
				return false;
			}
			String currentNameOfList = fromDuplicateList.getTitle();
			String newNameOfList = currentNameOfList + " Copy";

			// Append " Copy" until the name is not taken
			while (isListNameExists(newNameOfList)) {
				newNameOfList += " Copy";
			}

			// Create a new clean list
			String toMyListsLinkId = createNewEmptyListWithException(newNameOfList);
			MyList toMyList = getMyList(toMyListsLinkId);

			boolean pasteCategoryIntoToList = pasteListIntoList(
					listIdToDuplicate, toMyList.getId(), 1);
			if (!pasteCategoryIntoToList) {
				return pasteCategoryIntoToList;
			}

			int fromMyListOrder = fromDuplicateList.getOrder();
			int toMyListOrder = toMyList.getOrder();

			// Move the new list up until it takes the order of the list
			// following the original one
			MyList nextMyList = getNextMyList(fromMyListOrder);
			int nextMyListOrder = nextMyList.getOrder();
			while (toMyListOrder != nextMyListOrder) {
				if (toMyListOrder > 0) {
					toMyListOrder = moveUpMyList(toMyList.getId());
				} else {
					break;
				}
			}

			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e("uc_mylists_query",
					"Exception while trying to duplicate list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	/**
	 * Copies a category under a new name and places the copy after the
	 * original
	 * 
	 * @param categoryIdToDuplicate
	 * @return true if successful
	 */
	public boolean duplicateCategory(Long categoryIdToDuplicate) {
		db.beginTransaction();
		try {

			Category fromCategory = getCategory(categoryIdToDuplicate);
			if (fromCategory == null) {
				return false;
			}
			String myListLink = fromCategory.getMyListsLinkId();
			String currentNameOfCategory = fromCategory.getTitle();
			String newNameOfCategory = currentNameOfCategory + " Copy";

			// Create a new clean category
			String toCategoryLinkId = addNewCategory(myListLink,
					newNameOfCategory);
			Category toCategory = getCategory(toCategoryLinkId);

			boolean pasteCategoryIntoToCategory = pasteCategoryIntoCategory(
					categoryIdToDuplicate, toCategory.getId(),
					1);
			if (!pasteCategoryIntoToCategory) {
				return pasteCategoryIntoToCategory;
			}

			int fromCategoryOrder = fromCategory.getOrder();
			int toCategoryOrder = toCategory.getOrder();

			// Move the new category up until it takes the order of the
			// category following the original one
			Category nextCategory = getNextCategory(myListLink,
					fromCategoryOrder);
			int nextCategoryOrder = nextCategory.getOrder();
			while (toCategoryOrder != nextCategoryOrder) {
				if (toCategoryOrder > 0) {
					toCategoryOrder = moveUpCategory(toCategory.getId());
				} else {
					break;
				}
			}

			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e("uc_cat_update",
					"Exception while trying to duplicate category = ", e);
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

}
