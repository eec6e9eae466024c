package com.solsavio.springcleaningchecklistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.springcleaningchecklistfrgoog.model.Category;
import com.solsavio.springcleaningchecklistfrgoog.model.FileRow;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the single writable SQLite database. Deletes here are mostly soft: rows get status 2 and a
 * client delta one above their list's latest, and that delta is then recorded for the list. Only
 * the purge methods remove rows outright. Methods named WithoutTransaction open no transaction and
 * rely on the caller's.
 */
public class DBHelper {
    private Context ctx;											// context variable to reuse
    private final DBOpenHelper dbOpenHelper;			// reference to db open helper will be used to get reference to database

    private SQLiteDatabase db;										// reference to database

    private static DBHelper dbHelper;

    private DBHelper(Context context) {
        dbOpenHelper = new DBOpenHelper(context, "j_scl_checklist", null, 5);
        // establishDb does not use ctx, so opening before ctx is assigned works.
        establishDb();
        ctx = context;
    }

    // This static method should be used to get access to an instance of DBHelper.
    public static DBHelper getDBHelper(Context context)
    {
        // create the dbHelper instance only if it is null.
        if(dbHelper == null)
        {
            // Only the first caller's context is used. Later calls get this same instance whatever
            // context they pass, until cleanup() clears it.
            dbHelper = new DBHelper(context);
        }
        return dbHelper;
    }

    // This static method should be used to destroy/cleanup the instance of DBHelper.
    public static void cleanup()
    {
        // clean up only if an instance exists.
        if(dbHelper != null)
        {
            // Cleared before close() because the delete needs the open database.
            dbHelper.clearCopyMoveTable();

            // close() nulls db and the next line nulls the instance, so a later getDBHelper builds
            // a new helper and reopens the database.
            dbHelper.close();

            // force the dbHelper to null.
            dbHelper = null;
        }
    }

    /**
     * Method to clear the COPY/MOVE table used for copy-paste operations.
     */
    public void clearCopyMoveTable()
    {
        // Failures are logged and swallowed so cleanup() still reaches close(). The paste methods
        // call the throwing variant instead, so a failed clear rolls back their transaction.
        try
        {
            // call the method to clear the copy-move table.
            clearCopyMoveTableWithException();
        }
        catch(Exception e)
        {
            Log.e("uc_cop_mov", "Exception while trying to delete entries in copy move table", e);
        }
    }

    /**
     * Method to clear the COPY/MOVE table used for copy-paste operations.
     */
    public void clearCopyMoveTableWithException()
    {
        // delete all entries in copy move table.
        db.delete("scl_copmov", null, null);
    }

    /**
     * Method to close an existing database object.
     */
    private	void close()
    {
        // The null check makes a second close() do nothing. Nulling db lets establishDb() open a
        // fresh connection afterwards.
        if(db != null)
        {
            db.close();
            db = null;
        }
    }

    /**
     * Create, if needed, and open the database.
     */
    public void establishDb()
    {
        // Opens at most once per open/close cycle; repeated calls keep the same writable database.
        if ( db == null )
        {
            db = dbOpenHelper.getWritableDatabase();
        }
    }

    /**
     * Method to paste a list into another list. Will be used to implement the paste functionality of a list.
     * If copyOrMove is 2, the operation is a move; otherwise it is a copy.
     *
     * @return boolean value, true indicates success and false otherwise.
     */
    public boolean pasteListIntoList(Long fromListId, Long toListId, int copyOrMove)
    {
        // declare a boolean flag.
        boolean operationSuccess = false;

        // begin a transaction.
        db.beginTransaction();

        // Any exception, including one from clearing the copy-move table, reaches the catch
        // without setTransactionSuccessful. All inserts and deletes of the paste then roll back
        // together. The early returns also pass through finally, which ends the transaction
        // uncommitted.
        try
        {
            // Get my list details for the from list to copy. This is needed for obtaining link id
            // and use it to query for all categories and items under it.
            MyList fromMyList = getMyList(fromListId);

            // if from my list is null, then return false.
            if(fromMyList == null)
                return false;

            // Get my list details for the to list to copy. This is needed for obtaining link id
            // and use it to copy all categories and items into this list.
            MyList toMyList = getMyList(toListId);

            // if to my list is null, then return false.
            if(toMyList == null)
                return false;

            // get the myListsLinkId for from list and to list.
            String fromMyListsLinkId = fromMyList.getMyListsLinkId();
            String toMyListsLinkId = toMyList.getMyListsLinkId();

            // get the latest client delta which can then be used to add new categories and items at the next value.
            long currentLatestClientDelta = getCurrentLatestClientDelta(toMyListsLinkId);
            // Every row inserted by this paste shares one delta, one above the destination's
            // latest. For example, a latest of 7 stamps all copies with 8, and 8 is recorded as
            // the new latest after the inserts.
            long clientDelta = currentLatestClientDelta + 1;

            // Query for all categories and items for the from my list id given by fromMyListsLinkId
            List<FileRow> allRows = getAllCategoriesAndItems(fromMyListsLinkId);

            // iterate through each row and perform copy operation into the to list.
            // the variants without transaction are used so that everything stays inside this single transaction.
            String copiedCategoryLinkId = null;
            // Rows are handled in the order getAllCategoriesAndItems returns them. Each item is
            // filed under the category most recently inserted by this loop, so
            // copiedCategoryLinkId carries across iterations. An item row that comes before any
            // category row is inserted with a null category link id.
            for(FileRow fileRow : allRows)
            {
                // get the category title, if it is not null, then add a category in the destination list.
                String category = fileRow.getCategory();
                if(category != null)
                {
                    copiedCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toMyListsLinkId, category, clientDelta);
                }

                // get item and perform insert only if the item is valid.
                String itemTitle = fileRow.getItem();
                if(GeneralUtility.isValid(itemTitle))
                {
                    // get the item details for insert into destination. use the copied category link id as the parent category.
                    addNewItemWithExceptionWithoutTransaction(itemTitle, copiedCategoryLinkId, toMyListsLinkId,
                            fileRow.getNotes(), fileRow.getQuantity(), fileRow.getMeasurementAmount(), fileRow.getMeasurementUnit(), clientDelta);
                }
            }

            // if the operation is a move operation, then delete the categories and items.
            if(copyOrMove == 2)
            {
                // delete all categories and items in from list.
                long fromDeleteClientDelta = getCurrentLatestClientDelta(fromMyListsLinkId) + 1;
                // The delete draws one above the source list's own latest delta, independent of
                // the value used for the copies. Here the destination's new delta is recorded only
                // after this block; the other paste methods record it before the move.
                deleteListWithoutTransaction(fromMyListsLinkId, fromDeleteClientDelta);

                updateCurrentLatestClientDeltaWithoutTransaction(fromMyListsLinkId, fromDeleteClientDelta);
            }

            // clear the contents of the copy move table.
            clearCopyMoveTableWithException();

            // update the current latest client delta.
            updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId, clientDelta);

            // set flag value to true.
            operationSuccess = true;

            // set the transaction as successful.
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            // set the value of success flag to false.
            operationSuccess = false;
        }
        finally
        {
            // end the transaction. if the transaction is not set as successful, this does a rollback.
            db.endTransaction();
        }

        return operationSuccess;
    }

    /**
     * Method to paste a category (with all items within category) into another category in another list.
     * This will be used to implement the paste functionality for category.
     * If copyOrMove is 2, the operation is a move; otherwise it is a copy.
     *
     * @return boolean value, true indicates success and false otherwise.
     */
    public boolean pasteCategoryIntoCategory(Long fromCategoryId, Long toCategoryId, int copyOrMove)
    {
        // declare a boolean flag.
        boolean operationSuccess = false;

        // begin a transaction.
        db.beginTransaction();

        try
        {
            // first get category details for the from category to copy. This is needed for obtaining link id
            // and use it to query for all items under it.
            Category fromCategory = getCategory(fromCategoryId);

            // if from category is null, then return false.
            if(fromCategory == null)
                return false;

            // get category details for the to category under which copied items will be added. This is needed for obtaining link id
            // and use it to copy all items into this category and list.
            Category toCategory = getCategory(toCategoryId);

            // if to category is null, then return false.
            if(toCategory == null)
                return false;

            // get the link id of the from and to category and my list id for both categories.
            String fromCategoryLinkId = fromCategory.getListLinkId();
            String fromCategoryMyListsLinkId = fromCategory.getMyListsLinkId();
            String toCategoryLinkId = toCategory.getListLinkId();
            String toCategoryMyListsLinkId = toCategory.getMyListsLinkId();

            // get the latest client delta which can then be used to add new categories and items at the next value.
            long currentLatestClientDelta = getCurrentLatestClientDelta(toCategoryMyListsLinkId);
            // Same rule as in pasteListIntoList: all copies share one delta above the destination
            // list's latest.
            long clientDelta = currentLatestClientDelta + 1;

            // Query for all items for the from category link id given by fromCategoryLinkId.
            // the variants without transaction are used so that everything stays inside this single transaction.
            List<ItemList> allItems = getAllItems(fromCategoryLinkId);

            // return from here. the transaction is not set as successful, so it is rolled back.
            if(allItems == null)
            {
                // getAllItems returns null only when no cursor was obtained. An empty category
                // yields an empty list, so the paste still commits, updates the delta and clears
                // the copy-move table.
                return false;
            }

            // iterate over the items available and copy them over to destination category.
            String itemTitle = null;
            // Items with a null title are skipped. These locals are reused on every pass and set
            // only for items that get inserted.
            Float quantity = null, measurementAmount = null;
            String measurementUnit = null;
            String notes = null;
            for(ItemList itemList : allItems)
            {
                // get the item title, if it is not null, then add an item in the destination list.
                itemTitle = itemList.getTitle();
                if(itemTitle != null)
                {
                    // get the item details for insert into destination.
                    notes = itemList.getNotes();
                    quantity = itemList.getQuantity();
                    measurementAmount = itemList.getMeasurementAmount();
                    measurementUnit = itemList.getMeasurementUnit();

                    // insert the item in destination.
                    addNewItemWithExceptionWithoutTransaction(itemTitle, toCategoryLinkId, toCategoryMyListsLinkId,
                            notes, quantity, measurementAmount, measurementUnit, clientDelta);
                }
            }

            // update the current latest client delta.
            updateCurrentLatestClientDeltaWithoutTransaction(toCategoryMyListsLinkId, clientDelta);

            // if the operation is a move operation, then delete the category and its items.
            if(copyOrMove == 2)
            {
                // delete the from category and its items.
                long fromDeleteClientDelta = getCurrentLatestClientDelta(fromCategoryMyListsLinkId) + 1;
                // The source category and its items are soft-deleted by link id. The delete uses
                // one above the source list's own latest delta, which is read after the
                // destination's delta was recorded above.
                deleteCategoryWithoutTransaction(fromCategoryLinkId, fromDeleteClientDelta);

                updateCurrentLatestClientDeltaWithoutTransaction(fromCategoryMyListsLinkId, fromDeleteClientDelta);
            }

            // clear the contents of the copy move table.
            clearCopyMoveTableWithException();

            // set flag value to true.
            operationSuccess = true;

            // set the transaction as successful.
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            // set the value of success flag to false.
            operationSuccess = false;
        }
        finally
        {
            // end the transaction. if the transaction is not set as successful, this does a rollback.
            db.endTransaction();
        }

        return operationSuccess;
    }

    /**
     * Method to paste an item into another category in another list.
     * This will be used to implement the paste functionality for item.
     * If copyOrMove is 2, the operation is a move; otherwise it is a copy.
     *
     * @return boolean value, true indicates success and false otherwise.
     */
    public boolean pasteItemIntoCategory(Long fromItemId, Long toCategoryId, int copyOrMove)
    {
        // declare a boolean flag.
        boolean operationSuccess = false;

        // begin a transaction.
        db.beginTransaction();

        try
        {
            // first get the item details for the from item to copy.
            ItemList fromItemList = getItem(fromItemId);

            // if from item is null, then return false.
            if(fromItemList == null)
                return false;

            // get category details for the to category under which copied items will be added. This is needed for obtaining link id
            // and use to copy the item into this category and my lists of the to category.
            Category toCategory = getCategory(toCategoryId);

            // if to category is null, then return false.
            if(toCategory == null)
                return false;

            // get the link id of the to category and my list id for to category.
            String toCategoryLinkId = toCategory.getListLinkId();
            String toCategoryMyListsLinkId = toCategory.getMyListsLinkId();

            // get the latest client delta which can then be used to add new categories and items at the next value.
            long currentLatestClientDelta = getCurrentLatestClientDelta(toCategoryMyListsLinkId);
            long clientDelta = currentLatestClientDelta + 1;

            // get the details of the item and then perform an insert into destination.
            // the variant without transaction is used so that everything stays inside this single transaction.
            String itemTitle = null;
            Float quantity = null, measurementAmount = null;
            String measurementUnit = null;
            String notes = null;

            // get the item title, if it is not null, then add an item in the destination list.
            itemTitle = fromItemList.getTitle();
            // With a null title nothing is inserted, yet the delta update, the move delete and the
            // clearing below still run and commit.
            if(itemTitle != null)
            {
                // get the item details for insert into destination.
                notes = fromItemList.getNotes();
                quantity = fromItemList.getQuantity();
                measurementAmount = fromItemList.getMeasurementAmount();
                measurementUnit = fromItemList.getMeasurementUnit();

                // insert the item in destination.
                addNewItemWithExceptionWithoutTransaction(itemTitle, toCategoryLinkId, toCategoryMyListsLinkId,
                        notes, quantity, measurementAmount, measurementUnit, clientDelta);
            }

            // update the current latest client delta.
            updateCurrentLatestClientDeltaWithoutTransaction(toCategoryMyListsLinkId, clientDelta);

            // if the operation is a move operation, then delete the source item.
            if(copyOrMove == 2)
            {
                // delete the from item.
                String fromMyListsLinkId = fromItemList.getMyListsLinkId();
                long fromDeleteClientDelta = getCurrentLatestClientDelta(fromMyListsLinkId) + 1;
                // The source item is addressed by row id and changes only while its status is 1.
                // An already deleted item updates 0 rows, but the source delta is still recorded.
                deleteItemWithoutTransaction(fromItemList.getId(), fromDeleteClientDelta);

                updateCurrentLatestClientDeltaWithoutTransaction(fromMyListsLinkId, fromDeleteClientDelta);
            }

            // clear the contents of the copy move table.
            clearCopyMoveTableWithException();

            // set flag value to true.
            operationSuccess = true;

            // set the transaction as successful.
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            // set the value of success flag to false.
            operationSuccess = false;
        }
        finally
        {
            // end the transaction. if the transaction is not set as successful, this does a rollback.
            db.endTransaction();
        }

        return operationSuccess;
    }

    /**
     * Method to paste a category (with all items within it) into a list.
     * This will be used to implement the paste functionality for category.
     * If copyOrMove is 2, the operation is a move; otherwise it is a copy.
     *
     * @return boolean value, true indicates success and false otherwise.
     */
    public boolean pasteCategoryIntoList(Long fromCategoryId, Long toListId, int copyOrMove)
    {
        // declare a boolean flag.
        boolean operationSuccess = false;

        // begin a transaction.
        db.beginTransaction();

        try
        {
            // First get my list detail for the list into which category with items needs to be copied.
            MyList toMyList = getMyList(toListId);

            // if the my list details for to list is null, then return false.
            if(toMyList == null)
                return false;

            // get the list links id for the to list.
            String toMyListsLinkId = toMyList.getMyListsLinkId();

            // get category details for the from category to copy. from the category, we need the title, link id.
            // so that a new insert is done for category into destination list and item copy is performed
            // using the newly generated category link id.
            Category fromCategory = getCategory(fromCategoryId);

            // if from category details is null, then return false.
            if(fromCategory == null)
                return false;

            // get the title and category link id from the category.
            String categoryTitle = fromCategory.getTitle();
            String fromCategoryLinkId = fromCategory.getListLinkId();

            // get the latest client delta which can then be used to add new categories and items at the next value.
            long currentLatestClientDelta = getCurrentLatestClientDelta(toMyListsLinkId);
            long clientDelta = currentLatestClientDelta + 1;

            // add the category details and get the category link id.
            // the variants without transaction are used so that everything stays inside this single transaction.
            String copiedCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toMyListsLinkId, categoryTitle, clientDelta);

            // now query for all items in the from category.
            // this list will be iterated upon to copy each item into the destination category.
            List<ItemList> allItems = getAllItems(fromCategoryLinkId);

            // return from here. the transaction is not set as successful, so it is rolled back.
            if(allItems == null)
            {
                // The category copy is already inserted at this point. Returning without marking
                // success rolls that insert back.
                return false;
            }

            // iterate over the items available and copy them over to destination category.
            String itemTitle = null;
            Float quantity = null, measurementAmount = null;
            String measurementUnit = null;
            String notes = null;
            for(ItemList itemList : allItems)
            {
                // get the item title, if it is not null, then add an item in the destination list.
                itemTitle = itemList.getTitle();
                if(itemTitle != null)
                {
                    // get the item details for insert into destination. use the copied category link id as the parent category.
                    notes = itemList.getNotes();
                    quantity = itemList.getQuantity();
                    measurementAmount = itemList.getMeasurementAmount();
                    measurementUnit = itemList.getMeasurementUnit();

                    // insert the item in destination.
                    addNewItemWithExceptionWithoutTransaction(itemTitle, copiedCategoryLinkId, toMyListsLinkId, notes,
                            quantity, measurementAmount, measurementUnit, clientDelta);
                }
            }

            // update the current latest client delta.
            updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId, clientDelta);

            // if the operation is a move operation, then delete the category and its items.
            if(copyOrMove == 2)
            {
                // delete the from category and its items.
                String fromMyListsLinkId = fromCategory.getMyListsLinkId();
                long fromDeleteClientDelta = getCurrentLatestClientDelta(fromMyListsLinkId) + 1;
                // The delete uses the source list's delta sequence, separate from the value
                // stamped on the copies.
                deleteCategoryWithoutTransaction(fromCategoryLinkId, fromDeleteClientDelta);

                updateCurrentLatestClientDeltaWithoutTransaction(fromMyListsLinkId, fromDeleteClientDelta);
            }

            // clear the contents of the copy move table.
            clearCopyMoveTableWithException();

            // set flag value to true.
            operationSuccess = true;

            // set the transaction as successful.
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            // set the value of success flag to false.
            operationSuccess = false;
        }
        finally
        {
            // end the transaction. if the transaction is not set as successful, this does a rollback.
            db.endTransaction();
        }

        return operationSuccess;
    }

    /**
     * Method to delete a category and items under it.
     *
     * @param categoryId - the id of the category to delete.
     * @param categoryLinkId - the link id of the category.
     */
    public void deleteCategory(Long categoryId, String categoryLinkId)
    {
        // Open transaction so that if there are any errors, we can rollback.
        db.beginTransaction();

        // If no category matches the link id, reading its my lists link id throws. The catch only
        // logs it and the transaction rolls back, so the caller gets no signal. categoryId is used
        // only in the log message.
        try
        {
            // get category details for obtaining the my lists link id of the category.
            Category category = getCategory(categoryLinkId);
            String myListsLinkId = category.getMyListsLinkId();

            // get the latest client delta and use the next value.
            long currentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId);
            // Unlike deleteList, the delta is recorded here even when no row changed.
            long clientDelta = currentLatestClientDelta + 1;

            // call delete category method without transaction.
            deleteCategoryWithoutTransaction(categoryLinkId, clientDelta);

            // update the current latest client delta.
            updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, clientDelta);

            // mark the transaction as successful.
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            Log.e("uc_item_update", "Exception while trying to delete category and items under it for category id = " + categoryId, e);
        }
        finally
        {
            // call transaction end.
            // if the transaction is not set as successful, this does a rollback.
            db.endTransaction();
        }
    }

    /*
     * Query to get all items under given category and in sorted order.
     * Parameter passed into the method is the category link id.
     * Returns null if no cursor could be obtained.
     */
    public List<ItemList> getAllItems(String categoryLinkId)
    {
        // call the method to get a cursor for category items, regardless of checked status.
        Cursor c = getAllItemsCursorInSortedOrder(categoryLinkId, 3);

        // if cursor is null, then return null from here.
        if(c == null)
        {
            // Null means no cursor could be obtained; the paste methods treat it as failure, while
            // an empty list is a normal result.
            return null;
        }

        // the list variable that will be returned.
        List<ItemList> allItems = null;

        try
        {
            // instantiate the list variable that will be returned.
            allItems = new ArrayList<ItemList>();

            // if cursor count is greater than zero, then perform rest of the operations.
            if(c.getCount() > 0)
            {
                // positioning at first record and start a loop to process list.
                c.moveToFirst();

                ItemList itemList = null;
                while(!c.isAfterLast())
                {
                    // get data out of cursor and form list element. add each list element to list.
                    itemList = extractListItemFromCursor(c);
                    allItems.add(itemList);

                    // make sure to move to next record, else there will be an infinite loop.
                    c.moveToNext();
                }
            }
        }
        catch(Exception e)
        {
            // the items read so far are still returned.
            Log.e("uc_item_query", "Exception while trying to query items for category link id = " + categoryLinkId, e);
        }
        finally
        {
            // if cursor object is not closed, then we must close the cursor.
            if(c != null && !c.isClosed())
            {
                c.close();
            }
        }

        // return from here.
        return allItems;
    }

    /**
     * Method to delete a my list with the list name specified.
     * The given list name will be checked in the my lists of user,
     * if found, then the my list, categories and items under it are marked as deleted.
     *
     * If not found, nothing is deleted.
     *
     * @param listName
     *          Name of the my list to delete.
     */
    public void deleteListWithListName(String listName)
    {
        // Open transaction so that if there are any errors, we can rollback.
        db.beginTransaction();

        // The transaction is marked successful even when no list has this name; nothing changes in
        // that case.
        try
        {
            // first, get the my list links id using list name.
            String myListsLinkId = getMyListsLinkId(listName);

            // if list link id is not null, then get latest cdd and perform a delete.
            if(myListsLinkId != null)
            {
                // get the latest cdd value.
                long currentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId);
                // The delta is recorded below only when some row changed. Deleting an already
                // deleted list therefore consumes no delta value.
                long clientDelta = currentLatestClientDelta + 1;

                // delete the my lists, categories and items under it.
                int itemsDeleted = deleteListWithoutTransaction(myListsLinkId, clientDelta);

                // if the number of rows deleted is greater than 0, then we need to update the CDD value.
                if(itemsDeleted > 0)
                {
                    // update the cdd value.
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, clientDelta);
                }
            }

            // mark the transaction as successful.
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            Log.e("uc_item_update", "Exception while trying to delete category, items and lists for list name = " + listName, e);
        }
        finally
        {
            // call transaction end.
            // if the transaction is not set as successful, this does a rollback.
            db.endTransaction();
        }
    }

    /**
     * Method to delete an item. The item is marked as deleted (status = 2) in lists table.
     * No transaction is opened by this method.
     *
     * @param itemId - the id of the item to be deleted.
     * @param clientDelta - the client delta which will be used for this operation.
     *
     * @return int - the number of rows updated.
     */
    public int deleteItemWithoutTransaction(Long itemId, long clientDelta)
    {
        // get current time.
        long currentTimeInMillis = GeneralUtility.getCurrentTime();

        // create the ContentValues object and add the field and values.
        ContentValues cv = new ContentValues();
        // Status 2 marks the item deleted. The where clause touches only rows with status 1, so a
        // repeat call updates 0 rows. The same delta goes into both the status delta and the max
        // delta.
        cv.put("I_STATUS", 2);
        cv.put("I_STATUS_DELTA", clientDelta);
        cv.put("I_STATUS_LMD", currentTimeInMillis);
        cv.put("I_MAX_DELTA", clientDelta);

        // update the list.
        int updatedRows = db.update("scl_list", cv, "_id = " + itemId + " and I_STATUS = 1", null);

        return updatedRows;
    }

    /**
     * Method to purge all the lists whose share with the user has been removed.
     *
     * @return int - the number of rows in all tables that were deleted.
     */
    public int purgeNotSharedLists()
    {
        // Get the email id of the user to match with from the share details.
        String emailId = getUsername();

        int totalCountOfRecordsDeleted = 0;

        // declare a cursor to hold the reference to the opened cursor.
        Cursor c = null;

        // the my lists link ids to purge.
        List<String> listOfMyListsLinkIdForPurgeOperation = new ArrayList<String>();

        // Open transaction so that if there are any errors, we can rollback.
        db.beginTransaction();

        // String.valueOf turns a null email id into the text "null", so the query then looks for
        // that text instead of failing. On failure the rollback undoes every purge, but the count
        // accumulated before the failure is still returned.
        try
        {
            // Query with the condition that the user share status is deleted for the login user.
            c = db.query(false,						// should results be unique or not. ask for all possible results.
                    "scl_user_list",						// table name
                    null,									// String array of columns you want to query for. means query for all columns
                    "UL_EMAIL_ID = ? and UL_STATUS = 2",	// where clause
                    new String[] { String.valueOf(emailId) },	// where values
                    null,									// group by clause
                    null,									// having clause
                    null,									// order by clause
                    null);									// specify the row limit. send null, so results for all rows is returned

            // collect the my list link id of every row found.
            if(c != null && c.getCount() > 0)
            {
                boolean hasDataInCursor = c.moveToFirst();
                String myListsLinkId = null;

                // while there are rows, get my list link id and add it to our list variable.
                while(hasDataInCursor)
                {
                    myListsLinkId = c.getString(c.getColumnIndex("ML_ID"));

                    // add the link id to our list variable.
                    listOfMyListsLinkIdForPurgeOperation.add(myListsLinkId);

                    // move the cursor to next row and set whether cursor is at end or not.
                    hasDataInCursor = c.moveToNext();
                }
            }

            // for each user list details to purge (delete), call the method to delete the my lists,
            // categories and items.
            int listDeleteCount = 0;
            // The ids are collected first, and the cursor is only read before any delete. Each
            // purge also deletes the scl_user_list rows that query selected.
            for(String myListsLinkIdForPurgeOperation : listOfMyListsLinkIdForPurgeOperation)
            {
                // call the method to delete list items.
                listDeleteCount = purgeMyListsWithoutTransaction(myListsLinkIdForPurgeOperation);

                totalCountOfRecordsDeleted = totalCountOfRecordsDeleted + listDeleteCount;
            }

            // mark the transaction as successful.
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            Log.e("uc_ulist_query", "Unable to query for user lists for which access is removed ", e);
        }
        finally
        {
            // call transaction end.
            // if the transaction is not set as successful, this does a rollback.
            db.endTransaction();

            // release the cursor resource by calling close method on it.
            if(c != null)
            {
                // only when the cursor is not yet closed, we need to close it.
                if(!c.isClosed())
                    c.close();
            }
        }

        // return from here
        return totalCountOfRecordsDeleted;
    }

    /**
     * Method to delete a my list, its categories, items and shares.
     * This method only performs the deletion from the local storage.
     *
     * @param myListsLinkId - the my lists links id for which delete needs to be performed.
     */
    public int purgeMyListsWithoutTransaction(String myListsLinkId)
    {
        // Keep a count of the rows which were deleted.
        int recordsDeleted = 0;

        // delete all items in the list.
        recordsDeleted = recordsDeleted + db.delete("scl_list", "ML_ID = '" + myListsLinkId + "'", null);

        // delete all categories in the list.
        recordsDeleted = recordsDeleted + db.delete("scl_category", "ML_ID = '" + myListsLinkId + "'", null);

        // delete the list itself.
        recordsDeleted = recordsDeleted + db.delete("scl_my_lists", "ML_ID = '" + myListsLinkId + "'", null);

        // delete any permission on the list.
        recordsDeleted = recordsDeleted + db.delete("scl_user_list", "ML_ID = '" + myListsLinkId + "'", null);

        // return the total number of rows deleted.
        return recordsDeleted;
    }

    /**
     * Method to mark the user-list share as deleted and update its client delta values.
     *
     * @param emailId - the email id of the user with which my list is shared.
     * @param myListsLinkId - the my lists links id of the my list thats shared.
     * @param clientDelta - the client delta for share operation.
     *
     * @return int - returns the number of rows updated.
     */
    public int deleteUserShareWithoutTransaction(String emailId, String myListsLinkId, long clientDelta)
    {
        // get current time.
        long currentTimeInMillis = GeneralUtility.getCurrentTime();

        // create the ContentValues object and add the field and values.
        ContentValues cv = new ContentValues();
        // Status 2 marks the share deleted. For the login user's email id, these are the rows
        // purgeNotSharedLists later selects and hard-deletes along with their list. The where
        // clause does not check the current status, so an already deleted share is stamped again.
        cv.put("UL_STATUS", 2);
        cv.put("UL_STATUS_DELTA", clientDelta);
        cv.put("UL_STATUS_LMD", currentTimeInMillis);
        cv.put("UL_MAX_DELTA", clientDelta);

        // update the list.
        int updatedRows = db.update("scl_user_list", cv, "UL_EMAIL_ID = ? and ML_ID = ?",
                new String[] { String.valueOf(emailId), String.valueOf(myListsLinkId) });

        // return the number of rows that were updated.
        return updatedRows;
    }

    /**
     * Method to delete permit status in my lists table for the my lists with given link id.
     * No transaction is opened by this method.
     *
     * @param myListsId - the link id of the my lists for which permit needs to be deleted.
     *
     * @return int - the number of rows updated.
     */
    public int deletePermitStatusInMyListsWithoutTransaction(String myListsId)
    {
        // create the ContentValues object and add the field and values.
        ContentValues cv = new ContentValues();
        // Only the permit column changes; no delta, timestamp or max delta is written, unlike the
        // status deletes.
        cv.put("ML_PERMIT", 2);

        // update the list.
        int updatedRows = db.update("scl_my_lists", cv, "ML_ID = '" + myListsId + "'", null);

        return updatedRows;
    }

    /**
     * Method to delete Category. The category and its items are marked as deleted (status = 2).
     * No transaction is opened by this method.
     *
     * @param categoryId
     * - the link id of the category to be deleted.
     * @param clientDelta
     * - the client delta which will be used for this operation.
     *
     * @return int - the number of rows updated.
     */
    public int deleteCategoryWithoutTransaction(String categoryId, long clientDelta)
    {
        // get current time.
        long currentTimeInMillis = GeneralUtility.getCurrentTime();

        // declare a variable for tracking rows updated.
        int recordsUpdated = 0;

        // create the ContentValues object and add the field and values.
        ContentValues cv = new ContentValues();
        // Items are marked first, then the category. Items use the I_ columns, the category the O_
        // columns and C_MAX_DELTA. Both updates skip rows already at status 2, so the return
        // counts only rows that changed, e.g. 3 items plus the category gives 4.
        cv.put("I_STATUS", 2);
        cv.put("I_STATUS_DELTA", clientDelta);
        cv.put("I_STATUS_LMD", currentTimeInMillis);
        cv.put("I_MAX_DELTA", clientDelta);

        // update all items under the category with the clientDelta.
        recordsUpdated = recordsUpdated
                + db.update("scl_list", cv, "C_ID = '" + categoryId + "' and I_STATUS = 1", null);

        // create the ContentValues object for the category.
        ContentValues cvc = new ContentValues();
        cvc.put("O_STATUS", 2);
        cvc.put("O_STATUS_DELTA", clientDelta);
        cvc.put("O_STATUS_LMD", currentTimeInMillis);
        cvc.put("C_MAX_DELTA", clientDelta);

        // update the category.
        recordsUpdated = recordsUpdated
                + db.update("scl_category", cvc, "C_ID = '" + categoryId + "' and O_STATUS = 1", null);

        // return the total number of rows updated.
        return recordsUpdated;
    }

    /**
     * Method to delete List. This method is a delete all for category, items under category and mylists.
     * The records are marked as deleted (status = 2) in each of the tables.
     * No transaction is opened by this method.
     *
     * @param myListsLinkId
     * - the id for my lists table, used for querying for categories and items.
     * @param clientDelta
     * - the client delta which will be used for this operation.
     *
     * @return int - the number of rows updated.
     */
    public int deleteListWithoutTransaction(String myListsLinkId, long clientDelta)
    {
        // get current time.
        long currentTimeInMillis = GeneralUtility.getCurrentTime();

        // keep a count of total number of rows updated in all tables.
        int totalRowsUpdated = 0;

        // declare and instantiate a content value object.
        ContentValues cv = new ContentValues();

        // update the items to deleted status.
        cv.put("I_STATUS", 2);
        // Items, categories and the list row are marked in that order, each with the same delta
        // and time and only where still at status 1. Items are matched by list, so items under any
        // category of the list are included. The return is the sum, e.g. 4 items + 2 categories +
        // 1 list = 7.
        cv.put("I_STATUS_DELTA", clientDelta);
        cv.put("I_STATUS_LMD", currentTimeInMillis);
        cv.put("I_MAX_DELTA", clientDelta);

        // update all items under the list with the clientDelta.
        totalRowsUpdated = totalRowsUpdated
                + db.update("scl_list", cv, "ML_ID = '" + myListsLinkId + "' and I_STATUS = 1", null);

        // update the categories to deleted status.
        // initialize the content values object again.
        cv = new ContentValues();
        // A fresh ContentValues is needed because each table takes different columns. Reusing cv
        // would send the item columns to scl_category.
        cv.put("O_STATUS", 2);
        cv.put("O_STATUS_DELTA", clientDelta);
        cv.put("O_STATUS_LMD", currentTimeInMillis);
        cv.put("C_MAX_DELTA", clientDelta);

        // update all categories under the list with the clientDelta.
        totalRowsUpdated = totalRowsUpdated
                + db.update("scl_category", cv, "ML_ID = '" + myListsLinkId + "' and O_STATUS = 1", null);

        // update the my list to deleted status.
        cv = new ContentValues();
        // The list row takes ML_MAX_DELTA where categories take C_MAX_DELTA.
        cv.put("O_STATUS", 2);
        cv.put("O_STATUS_DELTA", clientDelta);
        cv.put("O_STATUS_LMD", currentTimeInMillis);
        cv.put("ML_MAX_DELTA", clientDelta);

        // update the list.
        totalRowsUpdated = totalRowsUpdated
                + db.update("scl_my_lists", cv, "ML_ID = '" + myListsLinkId + "' and O_STATUS = 1", null);

        // returning the total number of rows deleted.
        return totalRowsUpdated;
    }

    /**
     * Method to delete a list, items and categories under the list, given the list row id.
     *
     * @param listId - the row id of the list to delete.
     */
    public void deleteList(long listId)
    {
        // Open database transaction, so that if there are any errors, we can rollback.
        db.beginTransaction();

        String myListsLinkId = null;

        // When no list is found, myListsLinkId stays null. Nothing is changed and the transaction
        // still commits.
        try
        {
            // first, get the details for the list.
            MyList myList = getMyList(listId);

            // get the mylists links id from list and use for deleting items.
            if(myList != null)
            {
                myListsLinkId = myList.getMyListsLinkId();
            }

            // if list link id is not null, then get latest cdd and perform a delete.
            if(myListsLinkId != null)
            {
                // get the latest cdd value.
                long currentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId);
                long clientDelta = currentLatestClientDelta + 1;

                // delete the lists and categories and items.
                int itemsDeleted = deleteListWithoutTransaction(myListsLinkId, clientDelta);

                // if the number of rows deleted is greater than 0, then we need to update the CDD value.
                if(itemsDeleted > 0)
                {
                    // update the cdd value.
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, clientDelta);
                }
            }

            // mark the transaction as successful.
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            Log.e("uc_item_update", "Exception while trying to delete category, items and lists for list  = " + listId, e);
        }
        finally
        {
            // call transaction end.
            // if the transaction is not set as successful, this does a rollback.
            db.endTransaction();
        }
    }

    /**
     * Method to move an existing MyList one position up by swapping order with the previous MyList.
     *
     * @param myListId
     *          The MyList id for which update has to be done.
     *
     * @return int - the new order of the MyList, or -1 if nothing was updated.
     */
    public int moveUpMyList(Long myListId)
    {
        // declare a variable to hold a return value for success of this method.
        // preset its value to -1.
        int returnValue = -1;

        // two my list entries are updated, so both updates run in one transaction.
        db.beginTransaction();

        // If getMyList gives null, getOrder throws. The catch returns -1 and nothing commits.
        try
        {
            // get the details for the my list for which an update is required.
            MyList myList = getMyList(myListId);

            // get the order for this MY LIST and check for scenarios where no update is needed.
            int orderForThisMyList = myList.getOrder();

            // if order for this my list is less than or equal to 1, then return -1 from here.
            if(orderForThisMyList <= 1)
            {
                // Order 1 is the top, so there is nothing to swap. Returning here ends the
                // transaction in finally without committing.
                return returnValue;
            }

            // get the details of the previous my list.
            MyList previousMyList = getPreviousMyList(orderForThisMyList);

            // if there is no previous my list, nothing to do.
            if(previousMyList == null)
            {
                return returnValue;
            }

            // first update this my list with the order of previous my list.
            long currentLatestClientDelta = getCurrentLatestClientDelta(myList.getMyListsLinkId());
            long clientDelta = currentLatestClientDelta + 1;

            // The two lists swap orders, each stamped from its own list's delta sequence. For
            // example, this list at 4 and the previous at 3 become 3 and 4, and 3 is returned.
            int thisMyListUpdatedRows = editMyListsOrderWithoutTransaction(myList.getMyListsLinkId(), previousMyList.getOrder(), clientDelta);
            // A delta is recorded only when the row actually changed. The second update still runs
            // even if this one changed nothing.
            if(thisMyListUpdatedRows > 0)
            {
                updateCurrentLatestClientDeltaWithoutTransaction(myList.getMyListsLinkId(), clientDelta);
            }

            // now update previous my list with order of this My List.
            long currentLatestClientDeltaPreviousMyList = getCurrentLatestClientDelta(previousMyList.getMyListsLinkId());
            long clientDeltaPreviousMyList = currentLatestClientDeltaPreviousMyList + 1;

            int previousMyListUpdatedRows = editMyListsOrderWithoutTransaction(previousMyList.getMyListsLinkId(), orderForThisMyList, clientDeltaPreviousMyList);
            if(previousMyListUpdatedRows > 0)
            {
                updateCurrentLatestClientDeltaWithoutTransaction(previousMyList.getMyListsLinkId(), clientDeltaPreviousMyList);
            }

            // since we have reached till here, we can set the operation as successful.
            db.setTransactionSuccessful();

            // set the return value and return to caller.
            returnValue = previousMyList.getOrder();
        }
        catch(Exception e)
        {
            Log.e("uc_mylists_query", "Exception while trying to update order of MY LIST with id = " + myListId, e);

            // set the return value to -1 indicating that update operation did not happen successfully.
            returnValue = -1;
        }
        finally
        {
            // commits if the transaction was marked successful, otherwise rolls back.
            db.endTransaction();
        }

        return returnValue;
    }


}
