package com.solsavio.springcleaningchecklistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.UserList;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;

/**
 * Reads and writes the checklist tables. Every synced field is stored as a triple: the value, a
 * _DELTA column holding the list's change counter, and an _LMD column holding the time of the
 * change.
 */
public class DBHelper {

    /**
     * Shared by every method. The ...WithoutTransaction methods rely on their caller having
     * already begun a transaction on this handle.
     */
    private SQLiteDatabase db;

    // merges two sync states: 58 always wins, otherwise 52 and then 51 are kept over lower-priority states
    private static int getConsolidatedSyncStatus(int previousSyncStatus, int currentSyncStatus) {
        // Worked cases: (52, 51) gives 52, (51, 52) gives 52, (51, 40) gives 51, (40, 51) gives
        // 51, and (52, 58) gives 58. Equal inputs are returned unchanged.
        if (previousSyncStatus != currentSyncStatus && currentSyncStatus != 58) {
            if (previousSyncStatus == 52) {
                currentSyncStatus = previousSyncStatus;
            } else if (previousSyncStatus == 51 && currentSyncStatus != 52) {
                currentSyncStatus = previousSyncStatus;
            }
        }
        return currentSyncStatus;
    }

    /**
     * Returns a value only when exactly one settings row has this key. No row, several rows, or a
     * query failure all give null, and the cursor is closed in every case.
     */
    public String getCloudServerLoginUrl() {
        Cursor c = null;
        try {
            String where = "SE_KEY = 'slu'";

            c = db.query(
                    false,
                    "scl_settings",
                    null, where, null, null, null, null, null);

            if(c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }

                return c.getString(c.getColumnIndex("SE_VALUE"));
            }
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for username ", e);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return null;
    }

    public String getCloudServerCreateAccountUrl() {
        Cursor c = null;
        try {
            String where = "SE_KEY = 'scu'";

            c = db.query(
                    false,
                    "scl_settings",
                    null, where, null, null, null, null, null);

            if(c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }

                return c.getString(c.getColumnIndex("SE_VALUE"));
            }
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for username ", e);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return null;
    }

    public String getCloudServerForgotPasswordUrl() {
        Cursor c = null;
        try {
            String where = "SE_KEY = 'sfu'";

            c = db.query(
                    false,
                    "scl_settings",
                    null, where, null, null, null, null, null);

            if(c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }

                return c.getString(c.getColumnIndex("SE_VALUE"));
            }
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for username ", e);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return null;
    }

    public String getCloudServerChangePasswordUrl() {
        Cursor c = null;
        try {
            String where = "SE_KEY = 'scp'";

            c = db.query(
                    false,
                    "scl_settings",
                    null, where, null, null, null, null, null);

            if(c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }

                return c.getString(c.getColumnIndex("SE_VALUE"));
            }
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for username ", e);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return null;
    }

    public String getCloudServerSyncUrl() {
        Cursor c = null;
        try {
            String where = "SE_KEY = 'ssu'";

            c = db.query(
                    false,
                    "scl_settings",
                    null, where, null, null, null, null, null);

            if(c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }

                return c.getString(c.getColumnIndex("SE_VALUE"));
            }
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for username ", e);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return null;
    }

    /**
     * Same one-row rule as the other settings URLs. Only the key and the log text differ.
     */
    public String getCloudServerTimeCheckUrl() {
        Cursor c = null;
        try {
            String where = "SE_KEY = 'tsu'";

            c = db.query(
                    false,
                    "scl_settings",
                    null, where, null, null, null, null, null);

            if(c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }

                return c.getString(c.getColumnIndex("SE_VALUE"));
            }
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to query for time check url ", e);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return null;
    }

    /**
     * Highest I_ORDER in the category, counting rows of every I_STATUS. An empty category or a
     * failed query gives 0, so the first item gets order 1.
     */
    private int getMaxListItemOrder(String categoryLinkId) {
        Cursor c = null;
        try {
            String where = "C_ID = ?";

            // The query sorts descending with a limit of 1, so the single row returned holds the
            // maximum.
            c = db.query(
                    false,
                    "scl_list",
                    null, where, new String[] {String.valueOf(categoryLinkId)}, null, null, "I_ORDER DESC ", "1");

            if(c != null && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }

                return c.getInt(c.getColumnIndex("I_ORDER"));
            }
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for maximum category order ", e);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return 0;
    }

    public String addNewCategory(String myListsLinkId, String categoryTitle) {
        String categoryLinkId = null;
        db.beginTransaction();
        try {
            // Every edit in this call is stamped with the list's next delta. For example, a stored
            // delta of 41 means rows are written with 42 and 42 is then stored back. The read, the
            // insert and the update share one transaction.
            long delta = getCurrentLatestClientDelta(myListsLinkId);
            delta++;
            categoryLinkId = addNewCategoryWithExceptionWithoutTransaction(myListsLinkId, categoryTitle, delta);
            //just after inserting a few rows, update the cmd.
            updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("uc_cat_update", "Unable to add new category ", e);
        }
        finally {
            // If setTransactionSuccessful was not reached, ending the transaction rolls back the
            // insert together with the delta update.
            db.endTransaction();
        }

        return categoryLinkId;
    }

    public void addNewItem(String itemTitle, String categoryLinkId, String myListsLinkId) {
        db.beginTransaction();
        try {
            long delta = getCurrentLatestClientDelta(myListsLinkId);
            delta++;
            addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, null, -1.999999E06F, -1.999999E06F, null, delta);
            //just after inserting a few rows, update the cmd.
            updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("uc_item_update", "Unable to add new item with category id =" + categoryLinkId, e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Both branches stamp the same delta, so a re-added and a new (user, list) pair look the same
     * to the delta counter.
     */
    public void addNewUserList(String emailId, String myListsLinkId) {
        db.beginTransaction();
        try {
            long delta = getCurrentLatestClientDelta(myListsLinkId);
            delta++;

            UserList existingUserList = getUserList(emailId, myListsLinkId);
            //an existing (user,list) row is reactivated instead of inserted again
            if(existingUserList != null) {
                resurrectUserListWithExceptionWithoutTransaction(emailId, myListsLinkId, delta);
            }
            else {
                addNewUserListWithExceptionWithoutTransaction(emailId, myListsLinkId, delta);
            }
            //just after inserting a few rows, update the cmd.
            updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("uc_ulist_query", "Unable to add new user list with emailid =" + emailId + " and mylistslinkId =" + myListsLinkId, e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the row id of the new item, or null when afterThisItemId no longer resolves to an
     * item.
     */
    public Long addNewItemAfterThis(Long afterThisItemId, String itemTitle, String categoryLinkId, String myListsLinkId, String notes, float quantity, float measurementAmount, String measurementUnit) {
        Long newItemId = null;
        db.beginTransaction();
        try {
            ItemList afterThisItem = getItem(afterThisItemId);
            //the item may have been deleted in the meantime; quit quietly then
            if(afterThisItem == null) {
                // Returning here ends the transaction without marking it successful. Nothing has
                // been written at this point.
                return null;
            }
            long delta = getCurrentLatestClientDelta(myListsLinkId);
            delta++;

            newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, notes, quantity, measurementAmount, measurementUnit, delta);

            ItemList newItem = getItem(newItemId);

            int afterThisItemOrder = afterThisItem.getOrder();
            int newItemOrder       = newItem.getOrder();
            // The target order is that of the item directly after afterThisItem in this category.
            // For example, if afterThisItem has order 3 and the next item has order 4, a new item
            // appended at order 8 is moved up until it holds 4.
            ItemList temp  = getNextItemList(afterThisItemOrder, categoryLinkId);
            int  tempOrder = temp.getOrder();

            //move the new item up until it takes the place of the item that followed afterThisItem
            while(newItemOrder != tempOrder && newItemOrder > 0) {
              // Each move returns the item's order after the move. The loop also stops once that
              // order is no longer positive, so it cannot run on if the target is never met.
              newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), delta);
            }

            //just after inserting a few rows, update the cmd.
            updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);

            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
        }
        finally {
            db.endTransaction();
        }
        return newItemId;
    }

    /**
     * Same as addNewItemAfterThis, except the new item takes beforeThisItem's own order, which
     * places it ahead of that item.
     */
    public Long addNewItemBeforeThis(Long beforeThisItemId, String itemTitle, String categoryLinkId, String myListsLinkId, String notes, float quantity, float measurementAmount, String measurementUnit) {
        Long newItemId = null;
        db.beginTransaction();
        try {
            ItemList beforeThisItem = getItem(beforeThisItemId);
            if(beforeThisItem == null) {
                return null;
            }
            long delta = getCurrentLatestClientDelta(myListsLinkId);
            delta++;

            newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, notes, quantity, measurementAmount, measurementUnit, delta);

            ItemList newItem = getItem(newItemId);

            int beforeThisItemOrder = beforeThisItem.getOrder();
            int newItemOrder = newItem.getOrder();

            //move the new item up until it takes the place of beforeThisItem
            while(newItemOrder != beforeThisItemOrder && newItemOrder > 0) {
              newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), delta);
            }

            //just after inserting a few rows, update the cmd.
            updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);

            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
        }
        finally {
            db.endTransaction();
        }
        return newItemId;
    }

    /**
     * Returns the new row id, or -1 if anything failed before the insert returned.
     */
    public long addNewItem(String itemTitle, String categoryLinkId, String myListsLinkId, String notes, float quantity, float measurementAmount, String measurementUnit) {
        long newItemId = -1;
        db.beginTransaction();
        try {
            long delta = getCurrentLatestClientDelta(myListsLinkId);
            delta++;
            newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, notes, quantity, measurementAmount, measurementUnit, delta);
            //just after inserting a few rows, update the cmd.
            updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("uc_item_update", "Unable to add new item with category id =" + categoryLinkId, e);
        }
        finally {
            db.endTransaction();
        }
        return newItemId;
    }

    /**
     * Caller must hold a transaction and handle exceptions. The category goes to the end of the
     * list: if the highest existing order is 4, it gets order 5.
     */
    public String addNewCategoryWithExceptionWithoutTransaction(String myListsLinkId, String categoryTitle, long delta) {

        int categoryOrder = getMaxCategoryOrder(myListsLinkId) + 1;

        //creates a new category with uniqueness guaranteed
        long timeMillis = GeneralUtility.getCurrentTime();

        ContentValues dataToInsert = new ContentValues();
        dataToInsert.put("C_MAX_DELTA"	, delta);
        dataToInsert.put("O_TITLE"		, categoryTitle);
        dataToInsert.put("O_TITLE_DELTA", delta);
        dataToInsert.put("O_TITLE_LMD"	, timeMillis);
        dataToInsert.put("O_STATUS"		, 1);
        dataToInsert.put("O_STATUS_DELTA", delta);
        dataToInsert.put("O_STATUS_LMD"	, timeMillis);
        dataToInsert.put("C_ORDER"		, categoryOrder);
        dataToInsert.put("C_ORDER_DELTA", delta);
        dataToInsert.put("C_ORDER_LMD"	, timeMillis);

        // C_ID is a fresh UUID and is the id other rows link to. The SQLite row id is not
        // returned.
        String categoryLinkId = GeneralUtility.getUUID();
        dataToInsert.put("C_ID", categoryLinkId);
        dataToInsert.put("ML_ID", myListsLinkId);
        dataToInsert.put("ML_ID_DELTA", delta);
        dataToInsert.put("ML_ID_LMD", timeMillis);

        dataToInsert.put("CREATED_BY", "_guest");

        db.insert("scl_category", null, dataToInsert);

        return categoryLinkId;
    }

    /**
     * Caller must hold a transaction. Inserts a new (user, list) row without checking for an
     * existing one, so addNewUserList checks first.
     */
    public void addNewUserListWithExceptionWithoutTransaction(String emailId, String myListsLinkId, long delta) {

        long timeMillis = GeneralUtility.getCurrentTime();

        ContentValues dataToInsert = new ContentValues();
        dataToInsert.put("UL_EMAIL_ID"	            , emailId);
        dataToInsert.put("ML_ID"		            , myListsLinkId);
        dataToInsert.put("UL_MAX_DELTA"             , delta);
        dataToInsert.put("UL_APP_ID"		        , 53);
        dataToInsert.put("UL_APP_ID_DELTA"           , delta);
        dataToInsert.put("UL_APP_ID_LMD"            , timeMillis);
        dataToInsert.put("UL_ORDER"		            , 1);
        dataToInsert.put("UL_ORDER_DELTA"           , delta);
        dataToInsert.put("UL_ORDER_LMD"	            , timeMillis);
        dataToInsert.put("UL_O_STATUS"		        , 2);
        dataToInsert.put("UL_O_STATUS_DELTA"        , delta);
        dataToInsert.put("UL_O_STATUS_LMD"          , timeMillis);
        dataToInsert.put("UL_STATUS"		        , 1);
        dataToInsert.put("UL_STATUS_DELTA"          , delta);
        dataToInsert.put("UL_STATUS_LMD"            , timeMillis);

        db.insert("scl_user_list", null, dataToInsert);

    }

    /**
     * Only the status and the max delta are rewritten. The order and app id fields keep their
     * earlier values and deltas. The row is matched on both ML_ID and UL_EMAIL_ID.
     */
    public void resurrectUserListWithExceptionWithoutTransaction(String emailId, String myListsLinkId, long delta) {

        long timeMillis = GeneralUtility.getCurrentTime();

        ContentValues dataToUpdate = new ContentValues();
        dataToUpdate.put("UL_MAX_DELTA"             , delta);
        dataToUpdate.put("UL_STATUS"		        , 1);
        dataToUpdate.put("UL_STATUS_DELTA"          , delta);
        dataToUpdate.put("UL_STATUS_LMD"            , timeMillis);

        String whereClause = "ML_ID = ? and UL_EMAIL_ID = ?";
        String[] whereArgs = new String[] {String.valueOf(myListsLinkId), String.valueOf(emailId)};

        db.update("scl_user_list", dataToUpdate, whereClause, whereArgs);

    }

    /**
     * Caller must hold a transaction. The item is appended within its category: a highest order of
     * 5 gives 6, and an empty category gives 1.
     */
    public long addNewItemWithExceptionWithoutTransaction(String itemTitle, String categoryLinkId, String myListsLinkId, String notes, float quantity, float measurementAmount, String measurementUnit, long delta) {

        int listItemOrder = getMaxListItemOrder(categoryLinkId) + 1;

        long timeMillis = GeneralUtility.getCurrentTime();

        ContentValues dataToInsert = new ContentValues();

        dataToInsert.put("I_MAX_DELTA"    , delta);
        dataToInsert.put("C_ID"           , categoryLinkId);
        dataToInsert.put("C_ID_DELTA"     , delta);
        dataToInsert.put("C_ID_LMD"       , timeMillis);
        dataToInsert.put("ML_ID"        , myListsLinkId);
        dataToInsert.put("ML_ID_DELTA"        , delta);
        dataToInsert.put("ML_ID_LMD"        , timeMillis);

        String itemLinkId = GeneralUtility.getUUID();
        dataToInsert.put("I_ID"           , itemLinkId);

        dataToInsert.put("CREATED_BY"     , "_guest");

        dataToInsert.put("O_TITLE"        , itemTitle);
        dataToInsert.put("O_TITLE_DELTA"  , delta);
        dataToInsert.put("O_TITLE_LMD"    , timeMillis);

        // New items start with STATE 0 and I_STATUS 1. Both are stamped with this delta like the
        // other fields.
        dataToInsert.put("STATE"          , 0);
        dataToInsert.put("STATE_DELTA"    , delta);
        dataToInsert.put("STATE_LMD"      , timeMillis);

        dataToInsert.put("I_ORDER"        , listItemOrder);
        dataToInsert.put("I_ORDER_DELTA"  , delta);
        dataToInsert.put("I_ORDER_LMD"    , timeMillis);

        // notes and measurementUnit may be null. ContentValues then stores SQL NULL, with the
        // delta and time still set.
        dataToInsert.put("I_NOTES"        , notes);
        dataToInsert.put("I_NOTES_DELTA"  , delta);
        dataToInsert.put("I_NOTES_LMD"    , timeMillis);

        dataToInsert.put("I_QTY"          , quantity);
        dataToInsert.put("I_QTY_DELTA"    , delta);
        dataToInsert.put("I_QTY_LMD"      , timeMillis);

        dataToInsert.put("I_MSR_A"        , measurementAmount);
        dataToInsert.put("I_MSR_A_DELTA"  , delta);
        dataToInsert.put("I_MSR_A_LMD"    , timeMillis);

        dataToInsert.put("I_MSR_U"        , measurementUnit);
        dataToInsert.put("I_MSR_U_DELTA"  , delta);
        dataToInsert.put("I_MSR_U_LMD"    , timeMillis);

        dataToInsert.put("I_STATUS"       , 1);
        dataToInsert.put("I_STATUS_DELTA" , delta);
        dataToInsert.put("I_STATUS_LMD"   , timeMillis);

        // SQLiteDatabase.insert returns the row id, or -1 when the insert fails. This row id, not
        // I_ID, is what getItem is called with.
        Long newItemId = db.insert("scl_list", null, dataToInsert);

        return newItemId;
    }

    /**
     * Matches on ML_ID alone, whatever the list's status. Returns null unless exactly one row
     * matches.
     */
    public String getListName(String myListsLinkId) {

        Cursor c = null;
        try {
            String where = "ML_ID = ?";

            c = db.query(
                    false,
                    "scl_my_lists",
                    null, where, new String[] {String.valueOf(myListsLinkId)}, null, null, null, null);

            if(c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }

                return c.getString(c.getColumnIndex("O_TITLE"));
            }
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for list LINK ID =" + myListsLinkId, e);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return null;
    }

    public String getMyListsLinkId(String listName) {

        Cursor c = null;
        try {
            // Only lists with O_STATUS 1 and ML_PERMIT 1 are found. Two such lists sharing a title
            // give null, as does no match.
            String where = "O_TITLE = ? and O_STATUS = 1 and ML_PERMIT = 1";

            c = db.query(
                    false,
                    "scl_my_lists",
                    null, where, new String[] {String.valueOf(listName)}, null, null, null, null);

            if(c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }

                return c.getString(c.getColumnIndex("ML_ID"));
            }
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for list name =" + listName, e);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return null;
    }

}
