package com.solsavio.springcleaningchecklistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.solsavio.springcleaningchecklistfrgoog.R;
import com.solsavio.springcleaningchecklistfrgoog.constants.Constants;
import com.solsavio.springcleaningchecklistfrgoog.dto.CategoryDto;
import com.solsavio.springcleaningchecklistfrgoog.dto.ItemDto;
import com.solsavio.springcleaningchecklistfrgoog.dto.ListDto;
import com.solsavio.springcleaningchecklistfrgoog.dto.SyncDto;
import com.solsavio.springcleaningchecklistfrgoog.dto.UserListDto;
import com.solsavio.springcleaningchecklistfrgoog.model.Category;
import com.solsavio.springcleaningchecklistfrgoog.model.FileRow;
import com.solsavio.springcleaningchecklistfrgoog.model.IPasteable;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;
import com.solsavio.springcleaningchecklistfrgoog.model.PasteableCategory;
import com.solsavio.springcleaningchecklistfrgoog.model.PasteableItem;
import com.solsavio.springcleaningchecklistfrgoog.model.PasteableList;
import com.solsavio.springcleaningchecklistfrgoog.model.UserList;
import com.solsavio.springcleaningchecklistfrgoog.utility.CsvReader;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps the single writable SQLite database. Deletes here are mostly soft: rows get status 2 and a
 * client delta one above their list's latest, and that delta is then recorded for the list. Only
 * the purge methods remove rows outright. Methods named WithoutTransaction open no transaction and
 * rely on the caller's.
 *
 * Reads and writes checklist rows through the held database. Changes follow one pattern: read the
 * list's latest client delta, add one, stamp the changed rows with it, then store it back as the
 * new latest only if a row changed. All of this runs in one transaction, so the counter and the
 * rows commit or roll back together. Methods named WithoutTransaction leave transactions, and
 * usually the counter, to the caller.
 *
 * Each change to items, categories or lists is stamped with a per-list delta, one higher than that
 * list's latest client delta. The sync cursors below select rows whose max-delta column exceeds a
 * given value, so every write here sets the row's delta columns and its max delta together.
 *
 * Runs the database queries for lists, categories, items and user lists,
 * and the edits that update them.
 *
 * Local database operations for editing items and ordering, building the JSON
 * payload for cloud sync, and applying the sync results returned by the server.
 *
 * Holds local sync logic over the scl_my_lists, scl_category, scl_list and scl_user_list tables.
 *
 * Reads and writes the checklist tables. Every synced field is stored as a triple: the value, a
 * _DELTA column holding the list's change counter, and an _LMD column holding the time of the
 * change.
 */
public class DBHelper {
    private Context ctx;											// context variable to reuse
    private final DBOpenHelper dbOpenHelper;			// reference to db open helper will be used to get reference to database

    /**
     * Shared by every method. The ...WithoutTransaction methods rely on their caller having
     * already begun a transaction on this handle.
     */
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
     * @param myListsLinkId - the link id of the my lists for which permit needs to be deleted.
     *
     * @return int - the number of rows updated.
     */
    public int deletePermitStatusInMyListsWithoutTransaction(String myListsLinkId)
    {
        // create the ContentValues object and add the field and values.
        ContentValues cv = new ContentValues();
        // Only the permit column changes; no delta, timestamp or max delta is written, unlike the
        // status deletes.
        cv.put("ML_PERMIT", 2);

        // update the list.
        int updatedRows = db.update("scl_my_lists", cv, "ML_ID = '" + myListsLinkId + "'", null);

        return updatedRows;
    }

    /**
     * Method to delete Category. The category and its items are marked as deleted (status = 2).
     * No transaction is opened by this method.
     *
     * @param categoryLinkId
     * - the link id of the category to be deleted.
     * @param clientDelta
     * - the client delta which will be used for this operation.
     *
     * @return int - the number of rows updated.
     */
    public int deleteCategoryWithoutTransaction(String categoryLinkId, long clientDelta)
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
                + db.update("scl_list", cv, "C_ID = '" + categoryLinkId + "' and I_STATUS = 1", null);

        // create the ContentValues object for the category.
        ContentValues cvc = new ContentValues();
        cvc.put("O_STATUS", 2);
        cvc.put("O_STATUS_DELTA", clientDelta);
        cvc.put("O_STATUS_LMD", currentTimeInMillis);
        cvc.put("C_MAX_DELTA", clientDelta);

        // update the category.
        recordsUpdated = recordsUpdated
                + db.update("scl_category", cvc, "C_ID = '" + categoryLinkId + "' and O_STATUS = 1", null);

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
		ItemList listItem = new ItemList();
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
			ItemList itemListToDelete = getItem(itemId);
			long newCurrentLatestClientDeltaForItem = getCurrentLatestClientDelta(itemListToDelete.getMyListsLinkId());
			newCurrentLatestClientDeltaForItem = newCurrentLatestClientDeltaForItem + 1;
			// The delete is stamped with latest plus one, and the counter advances only if a row
			// was affected.
			int rowUpdateCount = deleteItemWithoutTransaction(itemId, newCurrentLatestClientDeltaForItem);
			// at least 1 row has been updated
			if (rowUpdateCount > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(itemListToDelete.getMyListsLinkId(),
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

    /**
     * Returns an open cursor that the caller must close, or null if the sort settings or the query
     * throw. Only rows with I_STATUS = 1 are ever returned. The cursor's rows are not copied, so
     * the caller reads them while the cursor stays open.
     */
    public Cursor getAllItemsCursorInSortedOrder(String categoryLinkId, int checked) {
        Cursor cursor = null;
        try {
            int sortType = getItemSortType();
            // -1 means: use the stored checked behavior
            int checkedOption = checked == -1 ? getCheckedBehavior() : checked;
            // String.valueOf on a null String gives the text "null". A null link id therefore
            // matches only a C_ID stored as that text, never a NULL column.
            String[] selectionArgs = { String.valueOf(categoryLinkId) };
            // sort type 0 and 1 order by title ascending and descending, any other by manual order
            switch (sortType) {
                case 0:
                    // Checked option 0 keeps only STATE = 0 rows. Option 1 puts lower STATE values
                    // first and option 2 puts higher ones first. Any other value returns every
                    // STATE with no STATE ordering, so an unknown stored behavior still lists all
                    // rows. The same three rules repeat under each sort type.
                    switch (checkedOption) {
                        case 0:
                            cursor = db.query(false, "scl_list",
                                    null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs,
                                    null, null, "O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        case 1:
                            cursor = db.query(false, "scl_list",
                                    null, "C_ID = ? and I_STATUS = 1", selectionArgs,
                                    null, null, "STATE ASC, O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        case 2:
                            cursor = db.query(false, "scl_list",
                                    null, "C_ID = ? and I_STATUS = 1", selectionArgs,
                                    null, null, "STATE DESC, O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        default:
                            cursor = db.query(false, "scl_list",
                                    null, "C_ID = ? and I_STATUS = 1", selectionArgs,
                                    null, null, "O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                    }
                    break;
                case 1:
                    switch (checkedOption) {
                        case 0:
                            cursor = db.query(false, "scl_list",
                                    null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs,
                                    null, null, "O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                        case 1:
                            cursor = db.query(false, "scl_list",
                                    null, "C_ID = ? and I_STATUS = 1", selectionArgs,
                                    null, null, "STATE ASC, O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                        case 2:
                            cursor = db.query(false, "scl_list",
                                    null, "C_ID = ? and I_STATUS = 1", selectionArgs,
                                    null, null, "STATE DESC, O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                        default:
                            cursor = db.query(false, "scl_list",
                                    null, "C_ID = ? and I_STATUS = 1", selectionArgs,
                                    null, null, "O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                    }
                    break;
                default:
                    switch (checkedOption) {
                        case 0:
                            cursor = db.query(false, "scl_list",
                                    null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs,
                                    null, null, "I_ORDER ASC ", null);
                            break;
                        case 1:
                            cursor = db.query(false, "scl_list",
                                    null, "C_ID = ? and I_STATUS = 1", selectionArgs,
                                    null, null, "STATE ASC, I_ORDER ASC ", null);
                            break;
                        case 2:
                            cursor = db.query(false, "scl_list",
                                    null, "C_ID = ? and I_STATUS = 1", selectionArgs,
                                    null, null, "STATE DESC, I_ORDER ASC ", null);
                            break;
                        default:
                            cursor = db.query(false, "scl_list",
                                    null, "C_ID = ? and I_STATUS = 1", selectionArgs,
                                    null, null, "I_ORDER ASC ", null);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for all active items", e);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }
    /**
     * The id is concatenated into the selection. A null id gives "_id = null", which SQL never
     * matches, so the method returns null.
     */
    public MyList getMyList(Long id) {
        Cursor c = null;
        MyList myList = null;
        try {
            c = db.query(false, "scl_my_lists", null,
                    "_id = " + id, null, null, null, null, null);
            // Exactly one matching row is required. Zero rows or duplicates both give null rather
            // than the first match. Returning from inside try still runs the finally block, so the
            // cursor is closed.
            if (c == null || c.getCount() > 1 || c.getCount() < 1)
                return null;
            // Always true after the check above; it only positions the cursor on the single row.
            if (c.getCount() > 0)
                c.moveToFirst();
            // If reading a column throws, the error is logged and null is returned, the same as
            // when nothing is found.
            myList = extractMyListFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for mylist id "+id, e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return myList;
    }
    public MyList getMyList(String myListsLinkId) {
        Cursor c = null;
        MyList myList = null;
        try {
            c = db.query(false, "scl_my_lists", null,
                    "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1)
                return null;
            if (c.getCount() > 0)
                c.moveToFirst();
            myList = extractMyListFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for mylist link id "+myListsLinkId, e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return myList;
    }
    public Category getCategory(String categoryListLinkId) {
        Cursor c = null;
        Category category = null;
        try {
            c = db.query(false, "scl_category", null,
                    "C_ID = ?", new String[] { String.valueOf(categoryListLinkId) }, null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1)
                return null;
            if (c.getCount() > 0)
                c.moveToFirst();
            category = extractCategoryFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for categoryListLinkId " +categoryListLinkId, e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return category;
    }
    /**
     * A null id matches no row, because the id is concatenated into the selection. Zero or several
     * matches give null.
     */
    public Category getCategory(Long id) {
        Cursor c = null;
        Category category = null;
        try {
            c = db.query(false, "scl_category", null,
                    "_id = " + id, null, null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1)
                return null;
            if (c.getCount() > 0)
                c.moveToFirst();
            category = extractCategoryFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for categoryid " +id, e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return category;
    }
    /**
     * The row is found by the pair of email id and list link id. The same list under another email
     * is a different row.
     */
    public UserList getUserList(String emailId, String myListsLinkId) {
        Cursor c = null;
        UserList userList = null;
        try {
            c = db.query(false, "scl_user_list", null,
                    "UL_EMAIL_ID = ? and ML_ID = ?",
                    new String[] { String.valueOf(emailId), String.valueOf(myListsLinkId) }, null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1)
                return null;
            if (c.getCount() > 0)
                c.moveToFirst();
            userList = extractUserListFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Unable to query for userlist for email id ="+emailId, e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return userList;
    }

    /**
     * Never returns null. With no rows, or if the query fails before any row is read, the list is
     * empty. If reading fails partway, the rows already read are returned, so a short list does
     * not prove the table is shorter.
     */
    public List<MyList> getAllLists() {
        Cursor c = null;
        List<MyList> allLists = new ArrayList<MyList>();
        try {
            c = getAllListsCursorInSortedOrder();
            if (c == null || c.getCount() < 1)
                return allLists;
            if (c.getCount() > 0) {
                boolean rowsAvailable = c.moveToFirst();
                while(rowsAvailable) {
                    MyList myList = extractMyListFromCursor(c);
                    allLists.add(myList);
                    rowsAvailable = c.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for all lists ", e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return allLists;
    }
    /**
     * Same result rules as getAllLists: empty rather than null, and partial if reading stops on an
     * error.
     */
    public List<MyList> getAllListsForSync() {
        Cursor c = null;
        List<MyList> allLists = new ArrayList<MyList>();
        try {
            c = getAllListsCursorForSync();
            if (c == null || c.getCount() < 1)
                return allLists;
            if (c.getCount() > 0) {
                boolean rowsAvailable = c.moveToFirst();
                while(rowsAvailable) {
                    MyList myList = extractMyListFromCursor(c);
                    allLists.add(myList);
                    rowsAvailable = c.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for all lists ", e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return allLists;
    }
    /**
     * Returns an empty list when nothing matches or the query fails. Categories read before a
     * failure are still returned.
     */
    public List<Category> getAllCategoriesForSync(long sinceDelta, String myListsLinkId) {
        Cursor c = null;
        List<Category> allCategories = new ArrayList<Category>();
        try {
            c = getAllCategoriesCursorForSync(sinceDelta, myListsLinkId);
            if (c == null || c.getCount() < 1)
                return allCategories;
            if (c.getCount() > 0) {
                boolean rowsAvailable = c.moveToFirst();
                while(rowsAvailable) {
                    Category category = extractCategoryFromCursor(c);
                    allCategories.add(category);
                    rowsAvailable = c.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for all categories ", e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return allCategories;
    }
    /**
     * Returns an empty list when nothing matches or the query fails. Items read before a failure
     * are still returned.
     */
    public List<ItemList> getAllItemsForSync(long sinceDelta, String myListsLinkId) {
        Cursor c = null;
        List<ItemList> allItems = new ArrayList<ItemList>();
        try {
            c = getAllItemsCursorForSync(sinceDelta, myListsLinkId);
            if (c == null || c.getCount() < 1)
                return allItems;
            if (c.getCount() > 0) {
                boolean rowsAvailable = c.moveToFirst();
                while(rowsAvailable) {
                    ItemList itemList = extractListItemFromCursor(c);
                    allItems.add(itemList);
                    rowsAvailable = c.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for all items ", e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return allItems;
    }

    /**
     * A list counts as shared only with two or more undeleted user-list rows; a single row gives
     * false. A failed query yields an empty list, so errors also read as not shared.
     */
    public boolean isListShared(String myListsLinkId) {
        List<UserList> allSharedUserLists = getAllUnDeletedUserListsForSync(myListsLinkId);
        return (allSharedUserLists != null && allSharedUserLists.size() > 1);
    }
    public List<UserList> getAllUnDeletedUserListsForSync(String myListsLinkId) {
        Cursor c = null;
        List<UserList> allUserLists = new ArrayList<UserList>();
        try {
            c = getAllUndeletedUserListsCursorForSync(myListsLinkId);
            if (c == null || c.getCount() < 1)
                return allUserLists;
            if (c.getCount() > 0) {
                boolean rowsAvailable = c.moveToFirst();
                while(rowsAvailable) {
                    UserList userList = extractUserListFromCursor(c);
                    allUserLists.add(userList);
                    rowsAvailable = c.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Unable to query for all user lists ", e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return allUserLists;
    }
    /**
     * Returns an empty list when nothing matches or the query fails. Rows read before a failure
     * are still returned.
     */
    public List<UserList> getAllUserListsForSync(long sinceDelta, String myListsLinkId) {
        Cursor c = null;
        List<UserList> allUserLists = new ArrayList<UserList>();
        try {
            c = getAllUserListsCursorForSync(sinceDelta, myListsLinkId);
            if (c == null || c.getCount() < 1)
                return allUserLists;
            if (c.getCount() > 0) {
                boolean rowsAvailable = c.moveToFirst();
                while(rowsAvailable) {
                    UserList userList = extractUserListFromCursor(c);
                    allUserLists.add(userList);
                    rowsAvailable = c.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Unable to query for all user lists ", e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return allUserLists;
    }
    /**
     * Reads the row the cursor is positioned on and does not move it. The caller must first call
     * moveToFirst or moveToNext successfully. getColumnIndex returns -1 for an absent column, and
     * the getter then throws.
     */
    private static MyList extractMyListFromCursor(Cursor c) {
        MyList myList = new MyList();
        myList.setId(c.getLong(c.getColumnIndex("_id")));
        myList.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        myList.setOrder(c.getInt(c.getColumnIndex("ML_ORDER")));
        myList.setMaxDelta(c.getLong(c.getColumnIndex("ML_MAX_DELTA")));
        myList.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
        myList.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
        myList.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
        myList.setStatus(c.getInt(c.getColumnIndex("O_STATUS")));
        myList.setStatusDelta(c.getLong(c.getColumnIndex("O_STATUS_DELTA")));
        myList.setStatusLmd(c.getLong(c.getColumnIndex("O_STATUS_LMD")));
        myList.setCurrentLatestClientDelta(c.getLong(c.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA")));
        myList.setClientDeltaSentToServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SENT_SERVER")));
        myList.setClientDeltaSyncedWithServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SYNC_SERVER")));
        myList.setServerDeltaAlreadySyncedWithClient(c.getLong(c.getColumnIndex("ML_SERVER_DELTA")));
        return myList;
    }
    /**
     * Public, so callers outside this class must also pass a cursor already placed on a row of
     * scl_user_list, with all these columns in its projection.
     */
    public static UserList extractUserListFromCursor(Cursor c) {
        UserList userList = new UserList();
        userList.setId(c.getLong(c.getColumnIndex("_id")));
        userList.setEmailId(c.getString(c.getColumnIndex("UL_EMAIL_ID")));
        userList.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        userList.setMaxDelta(c.getLong(c.getColumnIndex("UL_MAX_DELTA")));
        userList.setOrder(c.getInt(c.getColumnIndex("UL_ORDER")));
        userList.setOrderDelta(c.getLong(c.getColumnIndex("UL_ORDER_DELTA")));
        userList.setOrderLmd(c.getLong(c.getColumnIndex("UL_ORDER_LMD")));
        userList.setOwnerStatus(c.getInt(c.getColumnIndex("UL_O_STATUS")));
        userList.setOwnerStatusDelta(c.getLong(c.getColumnIndex("UL_O_STATUS_DELTA")));
        userList.setOwnerStatusLmd(c.getLong(c.getColumnIndex("UL_O_STATUS_LMD")));
        userList.setStatus(c.getInt(c.getColumnIndex("UL_STATUS")));
        userList.setStatusDelta(c.getLong(c.getColumnIndex("UL_STATUS_DELTA")));
        userList.setStatusLmd(c.getLong(c.getColumnIndex("UL_STATUS_LMD")));
        userList.setAppId(c.getInt(c.getColumnIndex("UL_APP_ID")));
        userList.setAppIdDelta(c.getLong(c.getColumnIndex("UL_APP_ID_DELTA")));
        userList.setAppIdLmd(c.getLong(c.getColumnIndex("UL_APP_ID_LMD")));
        return userList;
    }
    /**
     * A null id gives "_id = null", which matches nothing, so null is returned. Two or more
     * matches also give null.
     */
    public ItemList getItem(Long id) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            c = db.query(false, "scl_list", null,
                    "_id = " + id, null, null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1)
                return null;
            if (c.getCount() > 0)
                c.moveToFirst();
            listItem = extractListItemFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for itemid " +id, e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return listItem;
    }
    /**
     * Needs exactly one row with this I_ID. Duplicate I_ID values make the item unreadable here,
     * and null is returned.
     */
    public ItemList getItem(String itemGuid) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            c = db.query(false, "scl_list", null,
                    "I_ID = ?", new String[] { String.valueOf(itemGuid) }, null, null, null, null);
            if (c == null || c.getCount() > 1 || c.getCount() < 1)
                return null;
            if (c.getCount() > 0)
                c.moveToFirst();
            listItem = extractListItemFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for itemid " +itemGuid, e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return listItem;
    }
    
    /**
     * Opens no transaction of its own, so the caller must wrap it with the other writes that share
     * latestDelta. The value is stored as given and not incremented here. The result adds the rows
     * changed in both tables, e.g. 1 list row plus 1 user-list row gives 2.
     */
    private int editMyListsOrderWithoutTransaction(String myListsLinkId, int order, long latestDelta) {
        int rowsAffected = 0;
        ContentValues args = new ContentValues();
        args.put("ML_ORDER", order);
        // The scl_my_lists row gets only the new order, with no delta or modification time. The
        // change is tracked through the user-list columns below.
        rowsAffected += db.update("scl_my_lists", 
                args, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
        String currentEmailId = getUsername();
        long currentTime = GeneralUtility.getCurrentTime();
        ContentValues userListArgs = new ContentValues();
        userListArgs.put("UL_MAX_DELTA", latestDelta);
        userListArgs.put("UL_ORDER", order);
        userListArgs.put("UL_ORDER_DELTA", latestDelta);
        userListArgs.put("UL_ORDER_LMD", currentTime);
        // Only the current user's row for this list is updated. Other users' rows for the same
        // list keep their order.
        rowsAffected += db.update("scl_user_list", 
                userListArgs, "ML_ID = ? and UL_EMAIL_ID = ?",
                new String[] { String.valueOf(myListsLinkId), String.valueOf(currentEmailId) });
        return rowsAffected;
    }
    /**
     * Stamps the new title with one more than the list's current client delta. For example, a
     * counter at 41 gives 42 on O_TITLE_DELTA and C_MAX_DELTA, and the counter then moves to 42.
     * All writes share one transaction.
     */
    public void editCategory(Long id, String title) {
        db.beginTransaction();
        try {
            Category category = getCategory(id);
            String myListsLinkId = category.getMyListsLinkId();
            // An unknown id makes getCategory return null, so this line throws. The exception is
            // only logged. setTransactionSuccessful is then skipped, so endTransaction rolls back
            // and nothing is written.
            long latestDelta = getCurrentLatestClientDelta(myListsLinkId)+1L;
            long currentTime = GeneralUtility.getCurrentTime();
            ContentValues args = new ContentValues();
            args.put("O_TITLE", title);
            args.put("O_TITLE_DELTA", latestDelta);
            args.put("O_TITLE_LMD", currentTime);
            args.put("C_MAX_DELTA", latestDelta);
            int rowsAffected = db.update("scl_category", 
                    args, "_id = "+id, null);
            // The counter moves only when a category row really changed. This keeps it from
            // advancing past any delta actually stored.
            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, latestDelta);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_cat_update", "Unable to update category with id =" +id, e);
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Like editMyListsOrderWithoutTransaction, this needs a caller-held transaction and a
     * caller-chosen delta. It does not advance the list's client delta counter, so the caller must
     * do that.
     */
    private int editCategoryOrderWithoutTransaction(Long id, int order, long latestDelta) {
        long currentTime = GeneralUtility.getCurrentTime();
        ContentValues args = new ContentValues();
        args.put("C_ORDER", order);
        args.put("C_ORDER_DELTA", latestDelta);
        args.put("C_ORDER_LMD", currentTime);
        args.put("C_MAX_DELTA", latestDelta);
        int rowsAffected = db.update("scl_category", 
                args, "_id = "+id, null);
        return rowsAffected;
    }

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

    // Applies a server list snapshot to the local database, updating or inserting the list,
    // its categories, items and user lists in one transaction.
    private void updateServerSyncUpdates(ListDto serverListDto) throws Exception{
        // A null snapshot is ignored, and no transaction is opened.
        if(serverListDto != null){
            boolean shouldIUpdateMaxDelta;
            // One transaction covers list, categories, items and user lists, so a partial snapshot
            // is never left behind.
            db.beginTransaction();
            try {
                String myListsLinkId = serverListDto.getListGuid();
                MyList dbMyList = getMyList(myListsLinkId);
                ContentValues myListOldValues;
                ContentValues myListNewValues;
                ContentValues itemOldValues;
                ContentValues itemNewValues;
                // Every *_DELTA and *_MAX_DELTA written in this pass, for the list and for its
                // categories, items and user lists, gets this one value. It is 1 for a list not
                // yet stored locally. For a stored list it is the local
                // ML_CLIENT_DELTA_SYNC_SERVER, replaced below by the server's value when that
                // value is valid.
                long clientDeltaSyncedWithServer = 1;
                if (dbMyList != null) {
                    // If the server omits its own value, the locally stored delta stands for this
                    // pass.
                    clientDeltaSyncedWithServer = dbMyList.getClientDeltaSyncedWithServer();
                    shouldIUpdateMaxDelta = false;

                    myListOldValues = new ContentValues();
                    // This must run before the title and status blocks so their delta columns get
                    // the server's value. Example: local 4, server "7" gives
                    // ML_CLIENT_DELTA_SYNC_SERVER 7 and O_TITLE_DELTA 7 if the title changes.
                    if(GeneralUtility.isValid(serverListDto.getClientDeltaSyncedWithServer())) {
                        clientDeltaSyncedWithServer = Long.parseLong(serverListDto.getClientDeltaSyncedWithServer());
                        // The column is written only when it differs, so an unchanged value adds
                        // nothing to the update.
                        if (dbMyList.getClientDeltaSyncedWithServer() != clientDeltaSyncedWithServer) {
                            myListOldValues.put("ML_CLIENT_DELTA_SYNC_SERVER", clientDeltaSyncedWithServer);
                        }
                    }

                    if(GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync())) {
                        long serverDeltaAfterSync = Long.parseLong(serverListDto.getServerDeltaAfterSync());
                        if (dbMyList.getServerDeltaAlreadySyncedWithClient() != serverDeltaAfterSync) {
                            myListOldValues.put("ML_SERVER_DELTA", serverDeltaAfterSync);
                        }
                    }

                    if(GeneralUtility.isValid(serverListDto.getTitleLmd())) {
                        long serverTitleLmd = Long.parseLong(serverListDto.getTitleLmd());
                        // The server wins only when its timestamp is strictly newer, and a tie
                        // keeps the local value. Example: local 1000 and server "1000" leaves the
                        // title alone; "1001" replaces it.
                        if (dbMyList.getTitleLmd() < serverTitleLmd) {
                            shouldIUpdateMaxDelta = true;
                            myListOldValues.put("O_TITLE", serverListDto.getTitle());
                            myListOldValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                            myListOldValues.put("O_TITLE_LMD", serverTitleLmd);
                        }
                    }

                    if(GeneralUtility.isValid(serverListDto.getStatusLmd())) {
                        long serverStatusLmd = Long.parseLong(serverListDto.getStatusLmd());
                        if (dbMyList.getStatusLmd() < serverStatusLmd) {
                            shouldIUpdateMaxDelta = true;
                            myListOldValues.put("O_STATUS",
                                    Integer.parseInt(serverListDto.getStatus()));
                            myListOldValues.put("O_STATUS_DELTA", clientDeltaSyncedWithServer);
                            myListOldValues.put("O_STATUS_LMD", serverStatusLmd);
                        }
                    }

                    // ML_MAX_DELTA is raised only when the title or status changed. A change to
                    // ML_CLIENT_DELTA_SYNC_SERVER or ML_SERVER_DELTA alone does not raise it.
                    if (shouldIUpdateMaxDelta) {
                        // The max delta only grows. Local 9 with a sync delta of 7 stays 9.
                        if(dbMyList.getMaxDelta() < clientDeltaSyncedWithServer) {
                            myListOldValues.put("ML_MAX_DELTA", clientDeltaSyncedWithServer);
                        }
                    }

                    // Skipped when nothing differs, because SQLiteDatabase.update rejects empty
                    // values with an IllegalArgumentException.
                    if(myListOldValues.size() > 0){
                        db.update("scl_my_lists",
                                myListOldValues,
                                "ML_ID = ?",
                                new String[]{String.valueOf(myListsLinkId)});
                    }
                } else {//If current list is not available in local list table, need to add new
                    //Insert new my list

                    myListNewValues = new ContentValues();
                    // A list that is new locally starts with all three client delta columns at the
                    // same value, 1, because clientDeltaSyncedWithServer was not taken from the
                    // server.
                    myListNewValues.put("ML_ID", myListsLinkId);
                    myListNewValues.put("ML_CURR_LATEST_CLIENT_DELTA", clientDeltaSyncedWithServer);
                    myListNewValues.put("ML_CLIENT_DELTA_SENT_SERVER", clientDeltaSyncedWithServer);
                    myListNewValues.put("ML_CLIENT_DELTA_SYNC_SERVER", clientDeltaSyncedWithServer);

                    if(GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync())) {
                        myListNewValues.put("ML_SERVER_DELTA", Long.parseLong(serverListDto.getServerDeltaAfterSync()));
                    }
                    // With no local row there is nothing to compare, so max delta equals the sync
                    // delta.
                    myListNewValues.put("ML_MAX_DELTA", clientDeltaSyncedWithServer);

                    if(GeneralUtility.isValid(serverListDto.getTitleLmd())) {
                        myListNewValues.put("O_TITLE", serverListDto.getTitle());
                        myListNewValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                        myListNewValues.put("O_TITLE_LMD",
                                Long.parseLong(serverListDto.getTitleLmd()));
                    }

                    if(GeneralUtility.isValid(serverListDto.getStatusLmd())) {
                        myListNewValues.put("O_STATUS",
                                Integer.parseInt(serverListDto.getStatus()));
                        myListNewValues.put("O_STATUS_DELTA",
                                clientDeltaSyncedWithServer);
                        myListNewValues.put("O_STATUS_LMD",
                                Long.parseLong(serverListDto.getStatusLmd()));
                    }
                    // ML_ORDER and ML_PERMIT start at 1. A user-list entry for the getUsername()
                    // email later in this pass may overwrite them.
                    myListNewValues.put("ML_ORDER", 1);
                    myListNewValues.put("ML_PERMIT", 1);

                    db.insert("scl_my_lists", null, myListNewValues);


                }
                ContentValues categoryOldValues;
                ContentValues categoryNewValues;

                List<CategoryDto> categoryDtos = serverListDto.getCategories();
                // A null category list is skipped. Categories absent from the snapshot are left
                // untouched, not deleted.
                if (categoryDtos != null) {
                    for (CategoryDto categoryDto : categoryDtos) {
                        String categoryGuid = categoryDto.getCategoryGuid();
                        // Categories are matched by GUID alone, not by list, so a stored category
                        // is updated rather than inserted again.
                        Category dbCategory = getCategory(categoryGuid);
                        long serverListGuidLmd;
                        long serverTitleLmd;
                        long serverStatusLmd;
                        long serverSortOrderLmd;

                        if (dbCategory != null) {
                            categoryOldValues = new ContentValues();
                            if(GeneralUtility.isValid(categoryDto.getListGuidLmd())) {
                                serverListGuidLmd = Long.parseLong(categoryDto.getListGuidLmd());
                                if (dbCategory.getMyListsLinkIdLmd() < serverListGuidLmd) {
                                    // The category is re-pointed at the list being synced. The
                                    // DTO's own list guid is never read, only its timestamp.
                                    categoryOldValues.put("ML_ID", myListsLinkId);
                                    categoryOldValues.put("ML_ID_DELTA",
                                            clientDeltaSyncedWithServer);
                                    categoryOldValues.put("ML_ID_LMD",
                                            serverListGuidLmd);
                                }
                            }

                            if(GeneralUtility.isValid(categoryDto.getTitleLmd())) {
                                serverTitleLmd = Long.parseLong(categoryDto.getTitleLmd());
                                if (dbCategory.getTitleLmd() < serverTitleLmd) {
                                    categoryOldValues.put("O_TITLE",
                                            categoryDto.getTitle());
                                    categoryOldValues.put("O_TITLE_DELTA",
                                            clientDeltaSyncedWithServer);
                                    categoryOldValues.put("O_TITLE_LMD", serverTitleLmd);
                                }
                            }

                            if(GeneralUtility.isValid(categoryDto.getStatusLmd())) {
                                serverStatusLmd = Long.parseLong(categoryDto.getStatusLmd());
                                if (dbCategory.getStatusLmd() < serverStatusLmd) {
                                    categoryOldValues.put("O_STATUS",
                                            Integer.parseInt(categoryDto.getStatus()));
                                    categoryOldValues.put("O_STATUS_DELTA",
                                            clientDeltaSyncedWithServer);
                                    categoryOldValues.put("O_STATUS_LMD", serverStatusLmd);
                                }
                            }

                            if(GeneralUtility.isValid(categoryDto.getSortOrderLmd())) {
                                serverSortOrderLmd = Long.parseLong(categoryDto.getSortOrderLmd());
                                if (dbCategory.getOrderLmd() < serverSortOrderLmd) {
                                    categoryOldValues.put("C_ORDER",
                                            Integer.parseInt(categoryDto.getSortOrder()));
                                    categoryOldValues.put("C_ORDER_DELTA",
                                            clientDeltaSyncedWithServer);
                                    categoryOldValues.put("C_ORDER_LMD",
                                            serverSortOrderLmd);
                                }
                            }
                            // C_MAX_DELTA is added only alongside a real field change and never
                            // lowered. Example: local 9 and sync delta 7 leaves 9.
                            if (categoryOldValues.size() > 0) {
                                if(dbCategory.getMaxDelta() < clientDeltaSyncedWithServer) {
                                    categoryOldValues.put("C_MAX_DELTA",
                                            clientDeltaSyncedWithServer);
                                }
                            }
                            // An empty set means the server had nothing newer, so no row is
                            // touched.
                            if(categoryOldValues.size() > 0){
                                db.update("scl_category",
                                        categoryOldValues,
                                        "C_ID = ?",
                                        new String[]{String.valueOf(categoryGuid)});
                            }
                        } else {
                            //Insert new category
                            categoryNewValues = new ContentValues();
                            categoryNewValues.put("C_ID", categoryGuid);

                            if(GeneralUtility.isValid(categoryDto.getListGuidLmd())) {
                                // On insert, ML_ID is set only when the server sent a valid list
                                // timestamp. Otherwise the column is left to its default.
                                categoryNewValues.put("ML_ID", myListsLinkId);
                                categoryNewValues.put("ML_ID_DELTA", clientDeltaSyncedWithServer);
                                categoryNewValues.put("ML_ID_LMD",
                                        Long.parseLong(categoryDto.getListGuidLmd()));
                            }

                            // A new category is stamped with the sync delta whatever other fields
                            // arrive.
                            categoryNewValues.put("C_MAX_DELTA", clientDeltaSyncedWithServer);

                            if(GeneralUtility.isValid(categoryDto.getTitleLmd())) {
                                categoryNewValues.put("O_TITLE", categoryDto.getTitle());
                                categoryNewValues.put("O_TITLE_DELTA",
                                        clientDeltaSyncedWithServer);
                                categoryNewValues.put("O_TITLE_LMD",
                                        Long.parseLong(categoryDto.getTitleLmd()));
                            }

                            if(GeneralUtility.isValid(categoryDto.getStatusLmd())) {
                                categoryNewValues.put("O_STATUS",
                                        Integer.parseInt(categoryDto.getStatus()));
                                categoryNewValues.put("O_STATUS_DELTA",
                                        clientDeltaSyncedWithServer);
                                categoryNewValues.put("O_STATUS_LMD",
                                        Long.parseLong(categoryDto.getStatusLmd()));
                            }

                            if(GeneralUtility.isValid(categoryDto.getSortOrderLmd())) {
                                categoryNewValues.put("C_ORDER",
                                        Integer.parseInt(categoryDto.getSortOrder()));
                                categoryNewValues.put("C_ORDER_DELTA",
                                        clientDeltaSyncedWithServer);
                                categoryNewValues.put("C_ORDER_LMD",
                                        categoryDto.getSortOrderLmd());
                            }

                            // Rows created from a server snapshot are marked as created by
                            // "_guest".
                            categoryNewValues.put("CREATED_BY",
                                    "_guest");

                            db.insert("scl_category", null, categoryNewValues);
                        }
                    }
                }
                ContentValues userListOldValues;
                ContentValues userListNewValues;

                List<ItemDto> itemDtos = serverListDto.getItems();
                // A null item list is skipped. Local items missing from the snapshot are kept.
                if (itemDtos != null) {
                    for (ItemDto itemDto : itemDtos) {
                        String itemGuid = itemDto.getItemGuid();
                        // Items are matched by GUID in scl_list regardless of which list or
                        // category the DTO names.
                        ItemList dbItem = getItem(itemGuid);
                        long serverTitleLmd;

                        if (dbItem != null) {
                            itemOldValues = new ContentValues();

                            if(GeneralUtility.isValid(itemDto.getCategoryGuidLmd())) {
                                long serverCategoryGuidLmd = Long.parseLong(itemDto.getCategoryGuidLmd());
                                if (dbItem.getCategoryLinkIdLmd() < serverCategoryGuidLmd) {
                                    // Unlike ML_ID, the item's category link comes from the DTO's
                                    // own category guid.
                                    itemOldValues.put("C_ID",
                                            itemDto.getCategoryGuid());
                                    itemOldValues.put("C_ID_DELTA",
                                            clientDeltaSyncedWithServer);
                                    itemOldValues.put("C_ID_LMD",
                                            serverCategoryGuidLmd);
                                }
                            }

                            if(GeneralUtility.isValid(itemDto.getListGuidLmd())) {
                                long serverListGuidLmd = Long.parseLong(itemDto.getListGuidLmd());
                                if (dbItem.getMyListsLinkIdLmd() < serverListGuidLmd) {
                                    // The item's list link is set to the list being synced, not to
                                    // a guid from the item DTO.
                                    itemOldValues.put(
                                            "ML_ID",
                                            myListsLinkId);
                                    itemOldValues.put(
                                            "ML_ID_DELTA",
                                            clientDeltaSyncedWithServer);
                                    itemOldValues.put(
                                            "ML_ID_LMD",
                                            serverListGuidLmd);
                                }
                            }

                            if(GeneralUtility.isValid(itemDto.getTitleLmd())) {
                                serverTitleLmd = Long.parseLong(itemDto.getTitleLmd());
                                if (dbItem.getTitleLmd() < serverTitleLmd) {
                                    itemOldValues.put("O_TITLE",
                                            itemDto.getTitle());
                                    itemOldValues.put("O_TITLE_DELTA",
                                            clientDeltaSyncedWithServer);
                                    itemOldValues.put("O_TITLE_LMD", serverTitleLmd);
                                }
                            }

                            if(GeneralUtility.isValid(itemDto.getSortOrderLmd())) {
                                long serverSortOrderLmd = Long.parseLong(itemDto.getSortOrderLmd());
                                if (dbItem.getOrderLmd() < serverSortOrderLmd) {
                                    itemOldValues.put("I_ORDER",
                                            Integer.parseInt(itemDto.getSortOrder()));
                                    itemOldValues.put("I_ORDER_DELTA",
                                            clientDeltaSyncedWithServer);
                                    itemOldValues.put("I_ORDER_LMD", serverSortOrderLmd);
                                }
                            }

                            if(GeneralUtility.isValid(itemDto.getNotesLmd())) {
                                long serverNotesLmd = Long.parseLong(itemDto.getNotesLmd());
                                if (dbItem.getNotesLmd() < serverNotesLmd) {
                                    itemOldValues.put("I_NOTES",
                                            itemDto.getNotes());
                                    itemOldValues.put("I_NOTES_DELTA",
                                            clientDeltaSyncedWithServer);
                                    itemOldValues.put("I_NOTES_LMD", serverNotesLmd);
                                }
                            }

                            if(GeneralUtility.isValid(itemDto.getStateLmd())) {
                                long serverStateLmd = Long.parseLong(itemDto.getStateLmd());
                                if (dbItem.getStateLmd() < serverStateLmd) {
                                    itemOldValues.put("STATE",
                                            Integer.parseInt(itemDto.getState()));
                                    itemOldValues.put("STATE_DELTA",
                                            clientDeltaSyncedWithServer);
                                    itemOldValues.put("STATE_LMD", serverStateLmd);
                                }
                            }

                            if(GeneralUtility.isValid(itemDto.getQuantityLmd())) {
                                long serverQuantityLmd = Long.parseLong(itemDto.getQuantityLmd());
                                if (dbItem.getQuantityLmd() < serverQuantityLmd) {
                                    // Quantity and measurement amount are stored as floats. A
                                    // value that fails to parse throws and rolls back the whole
                                    // snapshot, including rows already written above.
                                    itemOldValues.put("I_QTY",
                                            Float.parseFloat(itemDto.getQuantity()));
                                    itemOldValues.put("I_QTY_DELTA",
                                            clientDeltaSyncedWithServer);
                                    itemOldValues.put("I_QTY_LMD", serverQuantityLmd);
                                }
                            }

                            if(GeneralUtility.isValid(itemDto.getMeasurementAmountLmd())) {
                                long serverMeasurementAmountLmd = Long.parseLong(itemDto.getMeasurementAmountLmd());
                                if (dbItem.getMeasurementAmountLmd() < serverMeasurementAmountLmd) {
                                    itemOldValues.put("I_MSR_A",
                                            Float.parseFloat(itemDto.getMeasurementAmount()));
                                    itemOldValues.put("I_MSR_A_DELTA",
                                            clientDeltaSyncedWithServer);
                                    itemOldValues.put("I_MSR_A_LMD",
                                            serverMeasurementAmountLmd);
                                }
                            }

                            if(GeneralUtility.isValid(itemDto.getMeasurementUnitLmd())) {
                                long serverMeasurementUnitLmd = Long.parseLong(itemDto.getMeasurementUnitLmd());
                                if (dbItem.getMeasurementUnitLmd() < serverMeasurementUnitLmd) {
                                    itemOldValues.put("I_MSR_U",
                                            itemDto.getMeasurementUnit());
                                    itemOldValues.put("I_MSR_U_DELTA",
                                            clientDeltaSyncedWithServer);
                                    itemOldValues.put("I_MSR_U_LMD",
                                            serverMeasurementUnitLmd);
                                }
                            }

                            if(GeneralUtility.isValid(itemDto.getStatusLmd())) {
                                long serverStatusLmd = Long.parseLong(itemDto.getStatusLmd());
                                if (dbItem.getStatusLmd() < serverStatusLmd) {
                                    itemOldValues.put("I_STATUS",
                                            Integer.parseInt(itemDto.getStatus()));
                                    itemOldValues.put("I_STATUS_DELTA",
                                            clientDeltaSyncedWithServer);
                                    itemOldValues.put("I_STATUS_LMD", serverStatusLmd);
                                }
                            }

                            // I_MAX_DELTA follows the same rule as the category: it is raised only
                            // with a real change and never lowered.
                            if (itemOldValues.size() > 0) {
                                if(dbItem.getMaxDelta() < clientDeltaSyncedWithServer) {
                                    itemOldValues.put("I_MAX_DELTA",
                                            clientDeltaSyncedWithServer);
                                }
                            }
                            if(itemOldValues.size() > 0){
                                // Items live in scl_list, keyed by I_ID.
                                db.update("scl_list",
                                        itemOldValues,
                                        "I_ID = ?",
                                        new String[]{String.valueOf(itemGuid)});
                            }

                        } else {
                            //Insert new item
                            itemNewValues = new ContentValues();
                            // The row key is the item GUID from the DTO, the same value used for
                            // the lookup above.
                            itemNewValues.put("I_ID", itemDto.getItemGuid());

                            if(GeneralUtility.isValid(itemDto.getCategoryGuidLmd())) {
                                itemNewValues.put("C_ID",
                                        itemDto.getCategoryGuid());
                                itemNewValues.put("C_ID_DELTA",
                                        clientDeltaSyncedWithServer);
                                itemNewValues.put("C_ID_LMD",
                                        Long.parseLong(itemDto.getCategoryGuidLmd()));
                            }

                            itemNewValues.put("I_MAX_DELTA", clientDeltaSyncedWithServer);

                            if(GeneralUtility.isValid(itemDto.getListGuidLmd())) {
                                itemNewValues.put("ML_ID",
                                        myListsLinkId);
                                itemNewValues.put("ML_ID_DELTA",
                                        clientDeltaSyncedWithServer);
                                itemNewValues.put("ML_ID_LMD",
                                        Long.parseLong(itemDto.getListGuidLmd()));
                            }

                            if(GeneralUtility.isValid(itemDto.getTitleLmd())) {
                                itemNewValues.put("O_TITLE", itemDto.getTitle());
                                itemNewValues.put("O_TITLE_DELTA",
                                        clientDeltaSyncedWithServer);
                                itemNewValues.put("O_TITLE_LMD",
                                        Long.parseLong(itemDto.getTitleLmd()));
                            }

                            if(GeneralUtility.isValid(itemDto.getSortOrderLmd())) {
                                itemNewValues.put("I_ORDER",
                                        Integer.parseInt(itemDto.getSortOrder()));
                                itemNewValues.put("I_ORDER_DELTA",
                                        clientDeltaSyncedWithServer);
                                itemNewValues.put("I_ORDER_LMD",
                                        Long.parseLong(itemDto.getSortOrderLmd()));
                            }

                            if(GeneralUtility.isValid(itemDto.getNotesLmd())) {
                                itemNewValues.put("I_NOTES", itemDto.getNotes());
                                itemNewValues.put("I_NOTES_DELTA",
                                        clientDeltaSyncedWithServer);
                                itemNewValues.put("I_NOTES_LMD",
                                        Long.parseLong(itemDto.getNotesLmd()));
                            }

                            if(GeneralUtility.isValid(itemDto.getStateLmd())) {
                                itemNewValues.put("STATE",
                                        Integer.parseInt(itemDto.getState()));
                                itemNewValues.put("STATE_DELTA",
                                        clientDeltaSyncedWithServer);
                                itemNewValues.put("STATE_LMD",
                                        Long.parseLong(itemDto.getStateLmd()));
                            }

                            if(GeneralUtility.isValid(itemDto.getQuantityLmd())) {
                                itemNewValues.put("I_QTY",
                                        Float.parseFloat(itemDto.getQuantity()));
                                itemNewValues.put("I_QTY_DELTA",
                                        clientDeltaSyncedWithServer);
                                itemNewValues.put("I_QTY_LMD",
                                        Long.parseLong(itemDto.getQuantityLmd()));
                            }

                            if(GeneralUtility.isValid(itemDto.getMeasurementAmountLmd())) {
                                itemNewValues.put("I_MSR_A",
                                        Float.parseFloat(itemDto.getMeasurementAmount()));
                                itemNewValues.put("I_MSR_A_DELTA",
                                        clientDeltaSyncedWithServer);
                                itemNewValues.put("I_MSR_A_LMD",
                                        Long.parseLong(itemDto.getMeasurementAmountLmd()));
                            }

                            if(GeneralUtility.isValid(itemDto.getMeasurementUnitLmd())) {
                                itemNewValues.put("I_MSR_U",
                                        itemDto.getMeasurementUnit());
                                itemNewValues.put("I_MSR_U_DELTA",
                                        clientDeltaSyncedWithServer);
                                itemNewValues.put("I_MSR_U_LMD",
                                        Long.parseLong(itemDto.getMeasurementUnitLmd()));
                            }

                            if(GeneralUtility.isValid(itemDto.getStatusLmd())) {
                                itemNewValues.put("I_STATUS",
                                        Integer.parseInt(itemDto.getStatus()));
                                itemNewValues.put("I_STATUS_DELTA",
                                        clientDeltaSyncedWithServer);
                                itemNewValues.put("I_STATUS_LMD",
                                        Long.parseLong(itemDto.getStatusLmd()));
                            }

                            itemNewValues.put("CREATED_BY",
                                    "_guest");

                            db.insert("scl_list", null, itemNewValues);
                        }
                    }
                }

                long ownerStatusLmd;
                long statusLmd;
                long appIdLmd;
                List<UserListDto> userListDtos = serverListDto.getUserLists();
                // A null user-list collection is skipped, and no purge can happen.
                if (userListDtos != null) {

                    for (UserListDto userListDto : userListDtos) {
                        // This defaults to 1 when the DTO status is not valid, and the same
                        // default decides the purge test.
                        int status = 1;
                        String emailId = userListDto.getEmailId();
                        // The user-list row is keyed by email and list together. The same email
                        // may have rows for other lists.
                        UserList dbUserList = getUserList(emailId, myListsLinkId);
                        String dbAccountEmailId = getUsername();

                        // An invalid server status keeps the default 1, so the purge branch is not
                        // taken.
                        if(GeneralUtility.isValid(userListDto.getStatus())) {
                            status = Integer.parseInt(userListDto.getStatus());
                        }
                        // A status of 2 for the email from getUsername() purges the whole list on
                        // every sync that carries it. The status is read straight from the DTO
                        // here, with no timestamp comparison.
                        if((status == 2) && (emailId.equals(dbAccountEmailId))){
                            // This is called while this method's transaction is open.
                            purgeMyListsWithoutTransaction(myListsLinkId);
                        } else if (dbUserList != null) {
                            userListOldValues = new ContentValues();

                            if(GeneralUtility.isValid(userListDto.getSortOrderLmd())) {
                                long serverSortOrderLmd = Long.parseLong(userListDto.getSortOrderLmd());
                                // The same strictly-newer rule applies: a tie keeps the local sort
                                // order.
                                if (dbUserList.getOrderLmd() < serverSortOrderLmd) {
                                    //Update existing user list field
                                    userListOldValues.put(
                                            "UL_ORDER",
                                            Integer.parseInt(userListDto.getSortOrder()));
                                    userListOldValues.put(
                                            "UL_ORDER_DELTA",
                                            clientDeltaSyncedWithServer);
                                    userListOldValues.put(
                                            "UL_ORDER_LMD",
                                            serverSortOrderLmd);

                                    // For the getUsername() email, the list's own ML_ORDER is kept
                                    // in step with this user-list row. That update runs at once,
                                    // separately from the user-list update below.
                                    if(emailId.equals(dbAccountEmailId)) {
                                        //Update Sort Order in MyLists Table
                                        ContentValues orderValues = new ContentValues();
                                        orderValues.put("ML_ORDER",
                                                Integer.parseInt(userListDto.getSortOrder()));
                                        db.update("scl_my_lists",
                                                orderValues,
                                                "ML_ID = ?",
                                                new String[]{String.valueOf(myListsLinkId)});
                                    }
                                }
                            }

                            if(GeneralUtility.isValid(userListDto.getOwnerStatusLmd())) {
                                ownerStatusLmd = Long.parseLong(userListDto.getOwnerStatusLmd());
                                if (dbUserList.getOwnerStatusLmd() < ownerStatusLmd) {
                                    userListOldValues.put(
                                            "UL_O_STATUS",
                                            Integer.parseInt(userListDto.getOwnerStatus()));
                                    userListOldValues.put(
                                            "UL_O_STATUS_DELTA",
                                            clientDeltaSyncedWithServer);
                                    userListOldValues.put(
                                            "UL_O_STATUS_LMD",
                                            ownerStatusLmd);
                                }
                            }

                            if(GeneralUtility.isValid(userListDto.getStatusLmd())) {
                                statusLmd = Long.parseLong(userListDto.getStatusLmd());
                                // Only a newer status timestamp changes UL_STATUS and, for the
                                // getUsername() email, the list permit.
                                if (dbUserList.getStatusLmd() < statusLmd) {
                                    status = Integer.parseInt(userListDto.getStatus());
                                    userListOldValues.put(
                                            "UL_STATUS",
                                            status);
                                    userListOldValues.put(
                                            "UL_STATUS_DELTA",
                                            clientDeltaSyncedWithServer);
                                    userListOldValues.put(
                                            "UL_STATUS_LMD",
                                            statusLmd);
                                    if(emailId.equals(dbAccountEmailId)) {

                                        //Update Permit field in MyLists Table
                                        ContentValues permitValues =
                                                new ContentValues();
                                        // Only statuses 1 and 2 map to an ML_PERMIT value, each to
                                        // the same number.
                                        if(status == 1) {
                                            permitValues.put("ML_PERMIT",
                                                    1);
                                        } else if (status == 2) {
                                            permitValues.put("ML_PERMIT",
                                                    2);
                                        }
                                        db.update("scl_my_lists",
                                                permitValues,
                                                "ML_ID = ?",
                                                new String[]{String.valueOf(myListsLinkId)});
                                    }
                                }
                            }

                            if(GeneralUtility.isValid(userListDto.getAppIdLmd())) {
                                appIdLmd = Long.parseLong(userListDto.getAppIdLmd());
                                if (dbUserList.getAppIdLmd() < appIdLmd) {
                                    userListOldValues.put(
                                            "UL_APP_ID",
                                            Integer.parseInt(userListDto.getAppId()));
                                    userListOldValues.put(
                                            "UL_APP_ID_DELTA",
                                            clientDeltaSyncedWithServer);
                                    userListOldValues.put(
                                            "UL_APP_ID_LMD",
                                            appIdLmd);
                                }
                            }

                            // The max delta is raised only when a field changed and the stored
                            // value is lower.
                            if ((userListOldValues.size() > 0) && (dbUserList.getMaxDelta() < clientDeltaSyncedWithServer)) {
                                userListOldValues.put(
                                        "UL_MAX_DELTA",
                                        clientDeltaSyncedWithServer);
                            }
                            if(userListOldValues.size() > 0) {
                                // The user-list row is identified by list id and email together.
                                db.update("scl_user_list",
                                        userListOldValues,
                                        "ML_ID = ? and UL_EMAIL_ID = ?",
                                        new String[]{String.valueOf(myListsLinkId), String.valueOf(emailId)});
                            }
                        } else {
                            //Insert new user list value
                            userListNewValues = new ContentValues();
                            // A new user-list row always gets email, list id and max delta. Every
                            // other field depends on a valid timestamp from the server.
                            userListNewValues.put("UL_EMAIL_ID", emailId);
                            userListNewValues.put("ML_ID", myListsLinkId);
                            userListNewValues.put("UL_MAX_DELTA",
                                    clientDeltaSyncedWithServer);
                            if(GeneralUtility.isValid(userListDto.getSortOrderLmd())) {
                                userListNewValues.put("UL_ORDER",
                                        Integer.parseInt(userListDto.getSortOrder()));
                                userListNewValues.put("UL_ORDER_DELTA",
                                        clientDeltaSyncedWithServer);
                                userListNewValues.put("UL_ORDER_LMD",
                                        Long.parseLong(userListDto.getSortOrderLmd()));
                                // For a newly seen row with the getUsername() email, the ML_ORDER
                                // of 1 given to a new list is replaced by the server's order.
                                if(emailId.equals(dbAccountEmailId)) {

                                    //Update Sort Order in MyLists Table
                                    ContentValues orderValues = new ContentValues();
                                    orderValues.put("ML_ORDER",
                                            Integer.parseInt(userListDto.getSortOrder()));
                                    db.update("scl_my_lists",
                                            orderValues,
                                            "ML_ID = ?",
                                            new String[]{String.valueOf(myListsLinkId)});
                                }
                            }

                            if(GeneralUtility.isValid(userListDto.getOwnerStatusLmd())) {
                                userListNewValues.put("UL_O_STATUS",
                                        Integer.parseInt(userListDto.getOwnerStatus()));
                                userListNewValues.put("UL_O_STATUS_DELTA",
                                        clientDeltaSyncedWithServer);
                                userListNewValues.put("UL_O_STATUS_LMD",
                                        Long.parseLong(userListDto.getOwnerStatusLmd()));
                            }

                            if(GeneralUtility.isValid(userListDto.getStatusLmd())) {
                                status = Integer.parseInt(userListDto.getStatus());
                                userListNewValues.put("UL_STATUS", status);
                                userListNewValues.put("UL_STATUS_DELTA",
                                        clientDeltaSyncedWithServer);
                                userListNewValues.put("UL_STATUS_LMD",
                                        Long.parseLong(userListDto.getStatusLmd()));
                                // For the getUsername() email, the permit set on insert of the
                                // list is replaced here from the server status.
                                if(emailId.equals(dbAccountEmailId)) {

                                    //Update Permit field in MyLists Table
                                    ContentValues permitValues =
                                            new ContentValues();
                                    if(status == 1) {
                                        permitValues.put("ML_PERMIT",
                                                1);
                                    } else if (status == 2) {
                                        permitValues.put("ML_PERMIT",
                                                2);
                                    }
                                    db.update("scl_my_lists",
                                            permitValues,
                                            "ML_ID = ?",
                                            new String[]{String.valueOf(myListsLinkId)});
                                }
                            }

                            if(GeneralUtility.isValid(userListDto.getAppIdLmd())) {
                                userListNewValues.put("UL_APP_ID",
                                        Integer.parseInt(userListDto.getAppId()));
                                userListNewValues.put("UL_APP_ID_DELTA",
                                        clientDeltaSyncedWithServer);
                                userListNewValues.put("UL_APP_ID_LMD",
                                        Long.parseLong(userListDto.getAppIdLmd()));
                            }

                            db.insert("scl_user_list", null, userListNewValues);
                        }

                    }

                }

                // This is reached only if every step above succeeded. Any parse failure or null
                // lookup skips it, and the whole snapshot rolls back in endTransaction.
                db.setTransactionSuccessful();
            }catch(Exception e){
                // Logged here so the failure is recorded even if the caller swallows it.
                Log.e("uc_syncupdate",
                        "Exception while trying to update client tables after sync ", e);
                // Rethrown so the caller learns the local tables were left as before this sync.
                throw e;
            } finally {
                // This runs on success and failure alike, so the transaction is always closed.
                // Without a prior setTransactionSuccessful it rolls back.
                db.endTransaction();
            }
        }
    }

    // merges two sync states: 58 always wins, otherwise 52 and then 51 are kept over lower-priority states
    private static int getConsolidatedSyncStatus(int previousSyncStatus, int currentSyncStatus) {
        // Worked cases: (52, 51) gives 52, (51, 52) gives 52, (51, 40) gives 51, (40, 51) gives
        // 51, (52, 58) and (58, 52) give 58. Equal inputs are returned unchanged.
        if (previousSyncStatus != currentSyncStatus && currentSyncStatus != 58) {
            if (previousSyncStatus == 58 || previousSyncStatus == 52) {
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
            categoryLinkId = null;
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
            addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, myListsLinkId, null, GeneralUtility.NOT_SET, GeneralUtility.NOT_SET, null, delta);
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
     * item or the add fails.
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
            ItemList nextItem  = getNextItemList(afterThisItemOrder, categoryLinkId);
            int  nextItemOrder = nextItem.getOrder();

            //move the new item up until it takes the place of the item that followed afterThisItem
            while(newItemOrder != nextItemOrder && newItemOrder > 0) {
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
            // the insert was rolled back, so its id no longer names a row
            newItemId = null;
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
            // the insert was rolled back, so its id no longer names a row
            newItemId = null;
        }
        finally {
            db.endTransaction();
        }
        return newItemId;
    }

    /**
     * Returns the new row id, or -1 if anything failed, as the insert is then rolled back.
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
            newItemId = -1;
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
        long newItemId = db.insert("scl_list", null, dataToInsert);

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

	/**
	 * Gets all categories and items in sorted order as a string to be shared
	 */
	public String getAllCategoriesAndItemsForSharing(Context ctx,
			String myListsLinkId, String listTitle) {

		Cursor cursor = null;
		Cursor itemCursor = null;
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
					itemCursor = getAllItemsCursorInSortedOrder(categoryLinkId, 3);

					if (itemCursor != null && itemCursor.getCount() > 0) {
						itemCursor.moveToFirst();
						while (!itemCursor.isAfterLast()) {
							ItemList item = extractListItemFromCursor(itemCursor);
							strb.append("   ");
							if (itemCursor.getInt(itemCursor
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

							if (measurementExist) {
								strb.append("\n");
							}
							if (GeneralUtility.isValid(item.getNotes())) {
								strb.append("       ");
								strb.append(item.getNotes());
								strb.append("\n");
							}
							itemCursor.moveToNext();
						}
						strb.append("\n");
					}
					if (itemCursor != null) itemCursor.close();

				}
			}
		} catch (Exception e) {
			Log.e("uc_cat_query",
					"Unable to query for categories and items ", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (itemCursor != null && !itemCursor.isClosed()) {
				itemCursor.close();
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
		Cursor itemCursor = null;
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
					itemCursor = getAllItemsCursorInSortedOrder(categoryLinkId, 3);
					if (itemCursor != null && itemCursor.getCount() > 0) {
						itemCursor.moveToFirst();
						while (!itemCursor.isAfterLast()) {

							// Add all the items for a category
							ItemList item = extractListItemFromCursor(itemCursor);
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

							itemCursor.moveToNext();
						}
					}
					if (itemCursor != null) itemCursor.close();
				}
			}
		} catch (Exception e) {
			Log.e("uc_cat_query",
					"Unable to query for categories and items ", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (itemCursor != null && !itemCursor.isClosed()) {
				itemCursor.close();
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
		ContentValues listToUpdate = new ContentValues();
		listToUpdate.put(
				"ML_CURR_LATEST_CLIENT_DELTA",
				newCurrentLatestClientDelta);
		db.update("scl_my_lists", listToUpdate,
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
		ContentValues listToUpdate = new ContentValues();
		listToUpdate.put("ML_CLIENT_DELTA_SYNC_SERVER",
				newMaxClientDeltaReceivedFromServer);
		db.update("scl_my_lists", listToUpdate,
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
		ContentValues listToUpdate = new ContentValues();
		listToUpdate
				.put("ML_CLIENT_DELTA_SENT_SERVER", newCurrentLatestClientDelta);
		db.update("scl_my_lists", listToUpdate,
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

			boolean pasteListIntoToList = pasteListIntoList(
					listIdToDuplicate, toMyList.getId(), 1);
			if (!pasteListIntoToList) {
				return pasteListIntoToList;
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

	public boolean duplicateItem(Long itemIdToDuplicate){
		db.beginTransaction();
		boolean success=true;
		String copyText = " Copy";
		try{
			//get the item to be copied
			ItemList fromItemObject = getItem(itemIdToDuplicate);
			if(fromItemObject==null){
				//item to duplicate got deleted
				return false;
			}//end if
			String categoryLinkId = fromItemObject.getCategoryLinkId();
			String myListsLinkId = fromItemObject.getMyListsLinkId();
			String fromItemString = fromItemObject.getTitle();
			final String toItemString = fromItemString+copyText;

			long toItemIdReturned = addNewItem(toItemString, categoryLinkId, myListsLinkId, fromItemObject.getNotes(), fromItemObject.getQuantity(), 
					fromItemObject.getMeasurementAmount(), fromItemObject.getMeasurementUnit());
			ItemList toItem = getItem(toItemIdReturned);
			int fromOrder = fromItemObject.getOrder();
			int toOrder = toItem.getOrder();

			int toItemOrderInSuffixList = toOrder;

			//get the item that follows the original, the copy is moved up to its order
			ItemList nextLowerItem = getNextItemList(fromOrder,categoryLinkId);
			int indexToReach = nextLowerItem.getOrder();
			long newClientDelta = getCurrentLatestClientDelta(nextLowerItem.getMyListsLinkId())+1;
			while(toItemOrderInSuffixList!=indexToReach){
				if(toItemOrderInSuffixList > 0){
					toItemOrderInSuffixList = moveUpItemListWithoutTransaction(toItem.getId(), newClientDelta);
				}else{
					break;
				}//end if
			}//end while
			//move complete, update the latest client delta
			updateCurrentLatestClientDeltaWithoutTransaction(nextLowerItem.getMyListsLinkId(),newClientDelta);
			db.setTransactionSuccessful();
		}
		catch(Exception ex){
			Log.e("uc_cat_update", "Exception while trying to duplicate category = ", ex);
			success=false;
		}finally{
			db.endTransaction();
		}
		return success;
	}

	
	public void insertPersonalPassword(String password){
		try{
			//insert the personal password in the settings
			ContentValues keyValues=new ContentValues();
			keyValues.put("SE_KEY", "p_p");
			keyValues.put("SE_VALUE", password);
			db.insert("scl_settings", null, keyValues);
			//set the last_accessed_time for the first time
			ContentValues lastAccValues=new ContentValues();
			lastAccValues.put("SE_KEY", "l_a");
			lastAccValues.put("SE_VALUE", new Date().getTime());
			db.insert("scl_settings", null, lastAccValues);
		}catch(Exception ex){
			Log.e("uc_settings_query", "Unable to insert password", ex);
		}
	}

	
	public void updateCloudSettings(String timeCheckInterval, String timeCheckURL, String dbSyncURL, String cloudPasswordChangeURL,
			String accountCreationURL, String cloudForgotPasswordURL, String cloudLoginURL){

		db.beginTransaction();
		try{
			ContentValues keyValues = new ContentValues();
			if(GeneralUtility.isValid(timeCheckInterval)){
				keyValues.put("SE_VALUE", timeCheckInterval.trim());
				db.update("scl_settings", keyValues, "SE_KEY = 'ts_i'", null);
			}//end if
			if(GeneralUtility.isValid(timeCheckURL)){
				ContentValues tc = new ContentValues();
				tc.put("SE_VALUE", timeCheckURL);
				db.update("scl_settings", tc, "SE_KEY = 'tsu'", null); 
			}//end if
			if(GeneralUtility.isValid(dbSyncURL)){
				ContentValues ssu = new ContentValues();
				ssu.put("SE_VALUE", dbSyncURL);
				db.update("scl_settings", ssu, "SE_KEY = 'ssu'", null); 
			}//end if
			if(GeneralUtility.isValid(cloudPasswordChangeURL)){
				ContentValues scp = new ContentValues();
				scp.put("SE_VALUE", cloudPasswordChangeURL);
				db.update("scl_settings", scp, "SE_KEY = 'scp'", null); 
			}//end if
			if(GeneralUtility.isValid(accountCreationURL)){
				ContentValues scu = new ContentValues();
				scu.put("SE_VALUE", accountCreationURL);
				db.update("scl_settings", scu, "SE_KEY = 'scu'", null); 
			}//end if
			if(GeneralUtility.isValid(cloudForgotPasswordURL)){
				ContentValues sfu = new ContentValues();
				sfu.put("SE_VALUE", cloudForgotPasswordURL);
				db.update("scl_settings", sfu, "SE_KEY = 'sfu'", null); 
			}//end if
			if(GeneralUtility.isValid(cloudLoginURL)){
				ContentValues slu = new ContentValues();
				slu.put("SE_VALUE", cloudLoginURL);
				db.update("scl_settings", slu, "SE_KEY = 'slu'", null); 
			}//end if
			db.setTransactionSuccessful();
		}catch(Exception ex){
			Log.e("uc_settings_query", "Unable to update cloud settings", ex);
		}finally{
			db.endTransaction();
		}
	}//end method
	
	
	public void updateLastAccessed(){
		//update the last_accessed_time in the settings
		if(getPersonalPassword()!=null){
			try{
				ContentValues keyValues = new ContentValues();
				keyValues.put("SE_VALUE", new Date().getTime());
				db.update("scl_settings", keyValues, "SE_KEY = 'l_a'", null);
			}catch (Exception e) {
				Log.e("uc_settings_query", "Unable to update last accessed", e);
			}
		}//end if
	}

	public void updateMyListsSortType(int value){
		updateSortType("myl_s", value);
	}
	
	public void updateCategorySortType(int value){
		updateSortType("c_s", value);
	}
	
	public void updateItemSortType(int value){
		updateSortType("i_s", value);
	}
	
	public void updateDefaultMeasurementUnitIndex(int value){
		//update the unit type index
		try{
			ContentValues keyValues = new ContentValues();
			keyValues.put("SE_VALUE", value);
			db.update("scl_settings", keyValues, "SE_KEY = 'l_mu'", null);
		}catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}
	
	public void updateBetaValue(long amt){
		try{
			ContentValues keyValues = new ContentValues();
			keyValues.put("SE_VALUE", amt);
			db.update("scl_settings", keyValues, "SE_KEY = 'beta'", null);
		}catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update beta value", e);
		}		
	}

	public void updateSortType(String key, int value){
		//update the setting stored under the given key
		try{
			ContentValues keyValues = new ContentValues();
			keyValues.put("SE_VALUE", value);
			db.update("scl_settings", keyValues, "SE_KEY = ?", new String[]{String.valueOf(key)});
		}catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	public void updateUsernamePassword(String username, String password){
		db.beginTransaction();
		try{
			//update scl_settings
			ContentValues userNameVal=new ContentValues();
			userNameVal.put("SE_VALUE", username);
			//update user_name
			db.update("scl_settings", userNameVal, "SE_KEY = 'u'", null);
			ContentValues passwordVal=new ContentValues();
			passwordVal.put("SE_VALUE", password);
			db.update("scl_settings", passwordVal, "SE_KEY = 'p'", null);
			//update scl_user_list
			ContentValues userListVal=new ContentValues();
			userListVal.put("UL_EMAIL_ID", username);
			//update for the entire table
			db.update("scl_user_list", userListVal, null, null);
			db.setTransactionSuccessful();
		}catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}finally{
			db.endTransaction();
		}
	}

	public void updateCloudPassword(String password){
		db.beginTransaction();
		try{
			//update scl_settings
			ContentValues passwordVal=new ContentValues();
			passwordVal.put("SE_VALUE", password);
			
			//update cloud_password
			db.update("scl_settings", passwordVal, "SE_KEY = 'p'", null);
			db.setTransactionSuccessful();
		}catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}finally{
			db.endTransaction();
		}
	}

	public void updateCheckedBehavior(int value){
		//update the checked behavior index
		try{
			ContentValues keyValues = new ContentValues();
			keyValues.put("SE_VALUE", value);
			db.update("scl_settings", keyValues, "SE_KEY = 'i_cb'", null);
		}catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}


	
	public void updateLastBackup(){
		//update the last_backup_time in the settings
		try{
			ContentValues keyValues = new ContentValues();
			keyValues.put("SE_VALUE", new Date().getTime());
			db.update("scl_settings", keyValues, "SE_KEY = 'l_b'", null);
		}catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last backup", e);
		}
	}
	
	public void updateLastTimeCheck(long lastTimeCheck){
		//update the last time check in the settings
		try{
			ContentValues keyValues = new ContentValues();
			keyValues.put("SE_VALUE", lastTimeCheck);
			db.update("scl_settings", keyValues, "SE_KEY = 'l_ts'", null);
		}catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last time check", e);
		}
	}

	
	public void updatePersonalPassword(String newPassword){
		try{
			//update the existing personal password in the settings
			ContentValues keyValues=new ContentValues();
			keyValues.put("SE_VALUE", newPassword);
			db.update("scl_settings", keyValues, "SE_KEY = 'p_p'", null);
		}catch(Exception ex){
			Log.e("uc_settings_query", "Unable to update password", ex);
		}
	}

	public void updateExportPath(String exportPath){
		try{
			ContentValues keyValues = new ContentValues();
			keyValues.put("SE_VALUE", exportPath);
			db.update("scl_settings", keyValues, "SE_KEY = 'ex_p'", null);
		}catch (Exception e) {
			Log.e("uc_settings_query", "Exception while trying to update new export path in settings " + exportPath, e);
		}
	}
	
	
	public void clearPersonalPassword(){
		try{
			//delete the personal password in the settings
			db.delete("scl_settings","SE_KEY = 'p_p'" , null);
			//delete the last_accessed_time
			db.delete("scl_settings","SE_KEY = 'l_a'" , null);
		}catch(Exception ex){
			Log.e("uc_settings_query", "Unable to clear password", ex);
		}
	}

	
	public void createNewEmptyList(String newListName){
		try{
			createNewEmptyListWithException(newListName);
		}catch(Exception ex){
			Log.e("uc_mylists_query", "Exception while trying to create an empty list name with name =" + newListName, ex);
		}
	}

	public String createNewEmptyListWithException(String newListName){
		return dbOpenHelper.addNewListWithoutTransaction(newListName, db);
	}

	
	
	public long getLastAccessed(){
		//get the last accessed time in the settings
		long last_accessed_time = -1;
		Cursor cursor = null;
		try{
			cursor=db.query(false,"scl_settings",null,"SE_KEY = 'l_a'",null,null,null,null,null);
			if(cursor!=null && cursor.getCount()<=1 && cursor.getCount()>= 1){
				if(cursor.getCount() > 0)
					cursor.moveToFirst();
				int indexValue=cursor.getColumnIndex("SE_VALUE");
				if(indexValue==-1){
					return last_accessed_time;
				}	
				last_accessed_time=cursor.getLong(cursor.getColumnIndex("SE_VALUE"));
				return last_accessed_time;
			}
		}catch(Exception ex){
			Log.e("uc_settings_query", "Unable to query for last accessed = ", ex);
		}finally{
			if(cursor!=null && !cursor.isClosed())
				cursor.close();
		}
		return last_accessed_time;
	}

	
	public boolean isAccessGranted(){
		if(getPersonalPassword()!=null){
			long last_accessed_time=getLastAccessed();
			if( last_accessed_time == -1){
				//something is wrong in settings table
				return false;
			}else{
				//grace period of 5 mins
				long currentTime=new Date().getTime();
				if(currentTime - last_accessed_time >= 300000)
					return false;
			}
		}//end if
		return true;
	}
	

	public void updateItemStatus(Long id, int status){
		//no order changes
		db.beginTransaction();
		try{
			ItemList item = getItem(id);
			final String myListsLinkId = item.getMyListsLinkId();
			final long newClientDelta = getCurrentLatestClientDelta(myListsLinkId)+1;
			final long now = GeneralUtility.getCurrentTime();
			ContentValues values = new ContentValues();
			values.put("STATE", status);
			values.put("STATE_DELTA", newClientDelta);
			values.put("STATE_LMD", now);
			values.put("I_MAX_DELTA",newClientDelta);
			db.update("scl_list", values, "_id = "+id, null);
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,newClientDelta);
			db.setTransactionSuccessful();
		}catch(Exception ex){
			Log.e("uc_item_update","Exception while trying to update an item with id ="+id,ex);
		}finally{
			db.endTransaction();
		}
	}

	
	public boolean populateFactoryList(int resourceIdentifier, String listName){
		boolean success=true;
		try{
			if(isListNameExists(listName)){
				deleteListWithListName(listName);
			}
			dbOpenHelper.prepopulateDb(db,resourceIdentifier,listName);
		}catch(Exception ex){
			Log.e("uc_cat_update", "Unable to import list ", ex);
			success=false;
		}
		return success;
	}

	
	public boolean isListNameExists(String listName){
		Cursor cur=null;
		try{
			cur=db.query(false,"scl_my_lists",null,"O_TITLE = ? COLLATE NOCASE  and O_STATUS = 1 and ML_PERMIT = 1" ,new String[]{String.valueOf(listName)},null,null,null,null);
			if(cur!=null){
				if(cur.getCount()<1){
					return false;
				}else{
					return true;
				}
			}
			return false;
		}catch(Exception ex){
			Log.e("uc_mylists_query", "Unable to query for list name ="+listName, ex);
			return true;
		}finally{
			if(cur!=null && !cur.isClosed())
				cur.close();
		}
	}
	
	public boolean amIListOwner(String myListsLinkId){
		String myId = getUsername();
		UserList userList = getUserList(myId, myListsLinkId);
		boolean result = false;
		if(userList!=null && userList.getOwnerStatus()==1)
			result = true;
		return result;
	}
	
	
	public boolean populatePersonalList(String importFileName, String listName){
		boolean success=true;
		try{
			// Opened before the old list is deleted, so a missing or unreadable file keeps it.
			FileReader reader=new FileReader(importFileName);
			if(isListNameExists(listName)){
				deleteListWithListName(listName);
			}
			success = dbOpenHelper.insertListFromReader(reader,listName,db);
		}catch(Exception ex){
			Log.e("uc_fileio","Error while reading the input file",ex);
			success=false;
		}
		return success;
	}
	
	public static String getDefaultExternalStorageDirectory(){
		return DBOpenHelper.getDefaultExternalStorageDirectory();
	}

	/**
	 * Opens the upgrade database, migrates it step by step from schema version 2, 3 or 4 to 5, and
	 * seeds data from raw resources.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {
		private Context context;

		public DBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			this.context=context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try{
				db.execSQL("CREATE TABLE scl_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);");
				db.execSQL("CREATE TABLE scl_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);");
				db.execSQL("CREATE TABLE scl_my_lists (_id INTEGER PRIMARY KEY autoincrement, ML_ID TEXT NOT NULL, ML_CURR_LATEST_CLIENT_DELTA INTEGER, ML_CLIENT_DELTA_SENT_SERVER INTEGER, ML_CLIENT_DELTA_SYNC_SERVER INTEGER, ML_SERVER_DELTA INTEGER, ML_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, ML_ORDER INTEGER, ML_PERMIT INTEGER);");
				db.execSQL("CREATE TABLE scl_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, C_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, C_ORDER INTEGER, C_ORDER_DELTA INTEGER, C_ORDER_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
				db.execSQL("CREATE TABLE scl_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, I_MAX_DELTA INTEGER, C_ID TEXT NOT NULL, C_ID_DELTA INTEGER, C_ID_LMD INTEGER, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, I_NOTES TEXT, I_NOTES_DELTA INTEGER, I_NOTES_LMD INTEGER, I_ORDER INTEGER, I_ORDER_DELTA INTEGER, I_ORDER_LMD INTEGER, STATE INTEGER, STATE_DELTA INTEGER, STATE_LMD INTEGER, I_QTY REAL DEFAULT -1999999.0, I_QTY_DELTA INTEGER, I_QTY_LMD INTEGER, I_MSR_A REAL DEFAULT -1999999.0, I_MSR_A_DELTA INTEGER, I_MSR_A_LMD INTEGER, I_MSR_U TEXT, I_MSR_U_DELTA INTEGER, I_MSR_U_LMD INTEGER, I_STATUS INTEGER, I_STATUS_DELTA INTEGER, I_STATUS_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
				db.execSQL("CREATE TABLE scl_user_list (_id INTEGER PRIMARY KEY autoincrement, UL_EMAIL_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, UL_MAX_DELTA INTEGER, UL_ORDER INTEGER, UL_ORDER_DELTA INTEGER, UL_ORDER_LMD INTEGER, UL_O_STATUS INTEGER, UL_O_STATUS_DELTA INTEGER, UL_O_STATUS_LMD INTEGER, UL_APP_ID INTEGER, UL_APP_ID_DELTA INTEGER, UL_APP_ID_LMD INTEGER, UL_STATUS INTEGER, UL_STATUS_DELTA INTEGER, UL_STATUS_LMD INTEGER);");
				db.execSQL("CREATE INDEX SETTINGS_KEY_IX ON scl_settings (SE_KEY ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_LINK_IX ON scl_my_lists (ML_ID ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_MAX_DELTA_IX ON scl_my_lists (ML_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_TITLE_IX ON scl_my_lists (O_TITLE ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON scl_my_lists (ML_ORDER ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_STATUS_IX ON scl_my_lists (O_STATUS ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_PERMIT_IX ON scl_my_lists (ML_PERMIT ASC);");
				db.execSQL("CREATE INDEX LIST_ITEMS_CAT_LINK_IX ON scl_list (C_ID ASC);");
				db.execSQL("CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON scl_list (I_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX LIST_ITEMS_STATE_IX ON scl_list (STATE ASC);");
				db.execSQL("CREATE INDEX LIST_ITEMS_ORDER_IX ON scl_list (I_ORDER ASC);");
				db.execSQL("CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON scl_list (ML_ID ASC);");
				db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON scl_list (O_TITLE ASC);");
				db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON scl_list (I_NOTES ASC);");
				db.execSQL("CREATE INDEX LIST_ITEM_STATUS_IX ON scl_list (I_STATUS ASC);");
				db.execSQL("CREATE INDEX CAT_MAX_DELTA_IX ON scl_category (C_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX CAT_ORDER_IX ON scl_category (C_ORDER ASC);");
				db.execSQL("CREATE INDEX CAT_MY_LISTS_LINK_IX ON scl_category (ML_ID ASC);");
				db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON scl_category (O_TITLE ASC);");
				db.execSQL("CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON scl_category (C_ID ASC);");
				db.execSQL("CREATE INDEX CATEGORY_STATUS_IX ON scl_category (O_STATUS ASC);");
				db.execSQL("CREATE INDEX USER_LIST_EMAIL_ID_IX ON scl_user_list (UL_EMAIL_ID ASC);");
				db.execSQL("CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON scl_user_list (ML_ID ASC);");
				db.execSQL("CREATE INDEX USER_LIST_MAX_DELTA_IX ON scl_user_list (UL_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX USER_LIST_ORDER_IX ON scl_user_list (UL_ORDER ASC);");
				prepopulateSettingsTable(db);
				prepopulateDb(db, R.raw.help,"Help");
				prepopulateDb(db, R.raw.householdchores,"Spring Cleaning List");
			}catch(SQLException ex){
				Log.e("uc_oncreate", "Error while creating DB for the first time.", ex);
			}
		}

       public void prepopulateSettingsTableWithCloudServerUrls (SQLiteDatabase db) {
           // sync server urls
           ContentValues cv = new ContentValues ();
           // Each URL is stored under a short key; code that reads these settings must use exactly
           // these keys.
           cv.put("SE_KEY", "slu");
           cv.put("SE_VALUE", "https://sync.acmeapps.example/AcmeSyncServer/account/login");
           db.insert ("scl_settings", null, cv);

           // A fresh ContentValues for each row keeps keys from an earlier row out of the next
           // insert.
           cv = new ContentValues ();
           cv.put("SE_KEY", "sfu");
           cv.put("SE_VALUE", "https://sync.acmeapps.example/AcmeSyncServer/account/forgotPassword");
           db.insert ("scl_settings", null, cv);

           cv = new ContentValues ();
           cv.put("SE_KEY", "scu");
           cv.put("SE_VALUE", "https://sync.acmeapps.example/AcmeSyncServer/account/createAccount");
           db.insert ("scl_settings", null, cv);

           cv = new ContentValues ();
           cv.put("SE_KEY", "scp");
           cv.put("SE_VALUE", "https://sync.acmeapps.example/AcmeSyncServer/account/changePassword");
           db.insert ("scl_settings", null, cv);

           cv = new ContentValues ();
           cv.put("SE_KEY", "ssu");
           cv.put("SE_VALUE", "https://sync.acmeapps.example/AcmeSyncServer/sync/sync");
           db.insert ("scl_settings", null, cv);

           // tsu - time server url
           cv = new ContentValues ();
           cv.put("SE_KEY", "tsu");
           cv.put("SE_VALUE", "http://sync.acmeapps.example/AcmeSyncServer/time/time");
           db.insert ("scl_settings", null, cv);

       }

       public void prepopulateSettingsTableWithCheckedBehavior (SQLiteDatabase db) {
           // i_cb - item checked behavior
           ContentValues cv = new ContentValues ();
           cv.put("SE_KEY", "i_cb");
           // Stored as an integer, while l_mu and beta below are stored as text; readers of
           // scl_settings must cope with both.
           cv.put("SE_VALUE", 3);
           db.insert ("scl_settings", null, cv);
       }

       public void prepopulateSettingsTableWithBetaFlag (SQLiteDatabase db) {
           // beta flag, stored as a time in milliseconds
           ContentValues cv = new ContentValues ();
           cv.put("SE_KEY", "beta");

           // Kept as a string of milliseconds, not a long, so readers have to parse it.
           cv.put("SE_VALUE", "1416027600000");

           db.insert ("scl_settings", null, cv);
       }

       public void prepopulateSettingsTableWithUserNamePassword (SQLiteDatabase db) {
           ContentValues cv = new ContentValues ();
           cv.put("SE_KEY", "u");
           cv.put("SE_VALUE", "TEMP");
           db.insert ("scl_settings", null, cv);

           cv = new ContentValues ();
           cv.put("SE_KEY", "p");
           cv.put("SE_VALUE", "TEMPPASS");
           db.insert ("scl_settings", null, cv);
       }

       public void prepopulateSettingsTableWithSortTypes (SQLiteDatabase db) {
           // my lists sort type
           ContentValues cv = new ContentValues ();
           cv.put("SE_KEY", "myl_s");
           cv.put("SE_VALUE", 2);
           db.insert ("scl_settings", null, cv);

           // categories sort order
           cv = new ContentValues ();
           cv.put("SE_KEY", "c_s");
           cv.put("SE_VALUE", 2);
           db.insert ("scl_settings", null, cv);

           // list item sort type
           cv = new ContentValues ();
           cv.put("SE_KEY", "i_s");
           cv.put("SE_VALUE", 2);
           db.insert ("scl_settings", null, cv);
       }

       public void prepopulateSettingsTableWithDefaultMeasurementUnit (SQLiteDatabase db) {
           // default measurement type (l_mu) = 13
           ContentValues cv = new ContentValues ();
           cv.put("SE_KEY", "l_mu");
           // Stored as the text "13", not the integer used for the sort types.
           cv.put("SE_VALUE", "13");
           db.insert ("scl_settings", null, cv);
       }

       public static String getDefaultExternalStorageDirectory () {
           String defaultStorageLocation = Environment.getExternalStorageDirectory().getAbsolutePath ();
           // The trailing slash is part of the stored path, so callers can append file names
           // directly.
           defaultStorageLocation = defaultStorageLocation + "/acmeapps/";

           return defaultStorageLocation;
       }

       public void prepopulateSettingsTableWithExportLocation (SQLiteDatabase db) {
           // ex_p - exported location
           ContentValues cv = new ContentValues ();

           String externalStorageDirectory = getDefaultExternalStorageDirectory();

           cv.put("SE_KEY", "ex_p");
           cv.put("SE_VALUE", externalStorageDirectory);
           db.insert ("scl_settings", null, cv);
       }

       public void prepopulateSettingsTableWithLastBackupTime (SQLiteDatabase db) {
           // l_b - last backup time
           ContentValues cv = new ContentValues ();

           // last backup time is set to current date and time plus a week.
           cv.put("SE_KEY", "l_b");
           // 604800000 ms = 7 days × 24 h × 3600 s × 1000 ms, so the first backup is not due until
           // a week after the settings are created.
           cv.put("SE_VALUE", new Date().getTime() + 604800000L);
           db.insert ("scl_settings", null, cv);
       }

       public void prepopulateSettingsTableWithTimeCheckValues (SQLiteDatabase db) {
           // l_ts - last time check
           ContentValues cv = new ContentValues ();

           cv.put("SE_KEY", "l_ts");
           // -1 is stored rather than a real timestamp, since no time check has happened yet.
           cv.put("SE_VALUE", -1);
           db.insert ("scl_settings", null, cv);

           // ts_i - time interval between successive time checks (two days)
           cv = new ContentValues ();
           cv.put("SE_KEY", "ts_i");
           // 172800000 ms = 2 days × 24 h × 3600 s × 1000 ms.
           cv.put("SE_VALUE", 172800000L);
           db.insert ("scl_settings", null, cv);
       }

       /**
        * All settings are inserted under one try, so an exception in one step skips every step
        * after it while earlier rows stay. SQLiteDatabase.insert reports failure by returning -1
        * rather than throwing, so a failed insert does not stop the sequence.
        */
       public void prepopulateSettingsTable (SQLiteDatabase db) {
           try {
               prepopulateSettingsTableWithExportLocation (db);
               prepopulateSettingsTableWithLastBackupTime (db);
               prepopulateSettingsTableWithSortTypes (db);
               prepopulateSettingsTableWithDefaultMeasurementUnit (db);
               prepopulateSettingsTableWithCheckedBehavior (db);
               prepopulateSettingsTableWithBetaFlag (db);
               prepopulateSettingsTableWithUserNamePassword (db);
               prepopulateSettingsTableWithTimeCheckValues (db);
               prepopulateSettingsTableWithCloudServerUrls (db);
           }  catch (Exception ex) {
               Log.e("uc_oncreate", "Error while creating settings table", ex);
           }

       }

       // returns the my lists link id.
       public String addNewListWithoutTransaction (String listName, SQLiteDatabase db) {
           // insert into my lists table
           int maxMyListOrder = getMaxMyListsOrder(db);
           // With an empty table the max is 0, so the first list gets order 1. The same order is
           // written to both tables so they sort alike.
           int newMyListOrder = maxMyListOrder + 1;
           String myListsLinkId = GeneralUtility.getUUID();
           long currentTime = GeneralUtility.getCurrentTime();

           ContentValues cv = new ContentValues ();
           cv.put ("ML_ID", myListsLinkId);
           cv.put("ML_CURR_LATEST_CLIENT_DELTA", 1);

           cv.put("ML_CLIENT_DELTA_SENT_SERVER", 0);
           cv.put("ML_CLIENT_DELTA_SYNC_SERVER", 0);
           cv.put("ML_SERVER_DELTA", 0);
           cv.put("ML_MAX_DELTA", 1);

           cv.put("O_TITLE", listName);
           cv.put("O_TITLE_DELTA", 1);
           cv.put("O_TITLE_LMD", currentTime);

           cv.put("O_STATUS", 1);
           cv.put("O_STATUS_DELTA", 1);
           cv.put("O_STATUS_LMD", currentTime);

           cv.put("ML_ORDER", newMyListOrder);
           cv.put("ML_PERMIT", 1);
           db.insert ("scl_my_lists", null, cv);

           // insert into user list table
           cv = new ContentValues ();

           // Null unless the settings table holds exactly one "u" row, so the settings must be
           // prepopulated before lists are added.
           cv.put("UL_EMAIL_ID", getUsername (db));
           cv.put("ML_ID", myListsLinkId);
           cv.put("UL_MAX_DELTA", 1);

           cv.put("UL_ORDER", newMyListOrder);
           cv.put("UL_ORDER_DELTA", 1);
           cv.put("UL_ORDER_LMD", currentTime);

           cv.put("UL_O_STATUS", 1);
           cv.put("UL_O_STATUS_DELTA", 1);
           cv.put("UL_O_STATUS_LMD", currentTime);

           cv.put("UL_STATUS", 1);
           cv.put("UL_STATUS_DELTA", 1);
           cv.put("UL_STATUS_LMD", currentTime);

           // UL_APP_ID and its delta and timestamp are set together, like every other tracked
           // field here.
           cv.put("UL_APP_ID", 53);
           cv.put("UL_APP_ID_DELTA", 1);
           cv.put("UL_APP_ID_LMD", currentTime);

           db.insert("scl_user_list", null, cv);

           return myListsLinkId;
       }

       /**
        * Returns the highest ML_ORDER, or 0 when the table is empty or the query fails, so a
        * failure is indistinguishable from an empty table.
        */
       private int getMaxMyListsOrder (SQLiteDatabase db) {
           int maxOrder = 0;
           Cursor c = null;

           try {
               // Sorted descending with limit "1", so at most one row comes back and it holds the
               // maximum.
               c = db.query(false, "scl_my_lists", null, null, null, null, null, "ML_ORDER DESC ", "1");
               if (c == null || c.getCount() < 1) {
                   return maxOrder;
               }

               // the first row holds the highest order
               if (c.getCount() > 0) {
                   c.moveToFirst();
               }

               maxOrder = c.getInt(c.getColumnIndex("ML_ORDER"));
           } catch (Exception ex) {
               // log and carry on
               Log.e("uc_mylists_query", "Unable to query for maximum my lists order ", ex);
           } finally {
               // Closed in finally so an early return or an exception does not leak the cursor.
               if (c != null && (!c.isClosed())) {
                   c.close();
               }
           }

           return  maxOrder;
       }

       /**
        * Returns the value stored under key "u", or null when there is no such row, more than one,
        * or the query fails.
        */
       private String getUsername (SQLiteDatabase db) {
           String username = null;
           Cursor c = null;
           try {
               // The key is a fixed literal, so it is inlined rather than passed as a selection
               // argument.
               c = db.query(false, "scl_settings", null, "SE_KEY = 'u'", null, null, null, null, null);
               if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                   return username;
               }

               // grab the first item - only one item expected anyway
               if (c.getCount() > 0) {
                   c.moveToFirst();
               }

               username = c.getString(c.getColumnIndex("SE_VALUE"));
           } catch (Exception ex) {
               // log this exception and carry on
               Log.e("uc_settings_query", "Unable to query for username ", ex);
           } finally {
               if (c != null && !c.isClosed()) {
                   c.close();
               }
           }

           return username;
       }

       /**
        * Reads CSV rows into a new list: a non-empty first column starts a category, otherwise
        * column 1 is an item name and columns 2-6 are checked flag, notes, quantity, measure
        * amount and measure unit. Returns false on a malformed row or any exception; rows inserted
        * before that point are not removed here.
        */
       public boolean insertListFromReader (Reader reader, String listName, SQLiteDatabase db) {
           String myListsLinkId;
           String currentCategoryLinkId = null;
           long currentTime;
           int categoryOrder = 1;
           int listItemOrder = 1;
           boolean successfulOperation = true;

           CsvReader csvReader = null;

           try {
               csvReader = new CsvReader(reader);
               myListsLinkId = addNewListWithoutTransaction(listName, db);
               if (myListsLinkId == null) {
                   return false;
               }

               String[] inputRow;
               while ((inputRow = csvReader.readNext()) != null) {
                   // A row whose first cell is "category" in any case, with surrounding spaces, is
                   // taken as a header and skipped, so a category literally named that cannot be
                   // imported.
                   if (inputRow.length > 0 && inputRow[0].toLowerCase().trim().equals("category")) {
                       //ignore it
                       continue;
                   }

                   String catName = null;
                   String itemName = null;
                   String itemCheckedStatus = null;
                   String itemNotes = null;
                   String itemQuantity = null;
                   String itemMeasureAmount = null;
                   String itemMeasureUnit = null;

                   // first column is category only. other stuff is item
                   if (inputRow.length > 0 && !inputRow[0].trim().equals("")) {
                       catName = inputRow[0].trim();
                   } else if (inputRow.length > 1 && !inputRow[1].trim().equals("")) {
                       itemName = inputRow[1].trim();
                       if (inputRow.length > 2 && !inputRow[2].trim().equals("")) {
                           itemCheckedStatus = inputRow[2].trim();
                       }

                       if (inputRow.length > 3 && !inputRow[3].trim().equals("")) {
                           itemNotes = inputRow[3].trim();
                       }

                       if (inputRow.length > 4 && !inputRow[4].trim().equals("")) {
                           itemQuantity = inputRow[4].trim();
                       }

                       if (inputRow.length > 5 && !inputRow[5].trim().equals("")) {
                           itemMeasureAmount = inputRow[5].trim();
                       }

                       if (inputRow.length > 6 && !inputRow[6].trim().equals("")) {
                           itemMeasureUnit = inputRow[6].trim();
                       }
                   } else {
                       // A row with both the category and item name columns empty stops the whole
                       // import, not just that row.
                       successfulOperation = false;
                       break;
                   }

                   ContentValues cv;
                   if (catName != null) {
                       currentCategoryLinkId = GeneralUtility.getUUID();

                       // add category
                       cv = new ContentValues();
                       currentTime = GeneralUtility.getCurrentTime();

                       cv.put("O_TITLE", catName);
                       cv.put("O_TITLE_DELTA", 1);
                       cv.put("O_TITLE_LMD", currentTime);

                       cv.put("C_ORDER", categoryOrder);
                       cv.put("C_ORDER_DELTA", 1);
                       cv.put("C_ORDER_LMD", currentTime);
                       categoryOrder = categoryOrder + 1;

                       cv.put("C_ID", currentCategoryLinkId);
                       cv.put("ML_ID", myListsLinkId);

                       cv.put("ML_ID_DELTA", 1);
                       cv.put("ML_ID_LMD", currentTime);

                       cv.put("C_MAX_DELTA", 1);

                       cv.put("O_STATUS", 1);
                       cv.put("O_STATUS_DELTA", 1);
                       cv.put("O_STATUS_LMD", currentTime);

                       cv.put("CREATED_BY", "_acmeapps");

                       db.insert("scl_category", null, cv);

                       // Item order restarts at 1 under each new category, while category order
                       // keeps counting across the file.
                       listItemOrder = 1;
                   } else {
                       if (itemName != null) {
                           // add item

                           String currentListItemLinkId = GeneralUtility.getUUID();
                           cv = new ContentValues();

                           currentTime = GeneralUtility.getCurrentTime();

                           cv.put("I_MAX_DELTA", 1);

                           // Items that come before the first category row get a null category id.
                           cv.put("C_ID", currentCategoryLinkId);
                           cv.put("C_ID_DELTA", 1);
                           cv.put("C_ID_LMD", currentTime);

                           cv.put("ML_ID", myListsLinkId);
                           cv.put("ML_ID_DELTA", 1);
                           cv.put("ML_ID_LMD", currentTime);

                           cv.put("I_ID", currentListItemLinkId);

                           // Only an exact lowercase "y" marks the item checked; "Y", "yes" or "1"
                           // all import as unchecked.
                           if (itemCheckedStatus != null && "y".equals(itemCheckedStatus)) {
                               cv.put("STATE", 1);
                           } else {
                               cv.put("STATE", 0);
                           }

                           cv.put("STATE_DELTA", 1);
                           cv.put("STATE_LMD", currentTime);

                           cv.put("I_ORDER", listItemOrder);
                           cv.put("I_ORDER_DELTA", 1);
                           cv.put("I_ORDER_LMD", currentTime);
                           listItemOrder = listItemOrder + 1;

                           cv.put("O_TITLE", itemName);
                           cv.put("O_TITLE_DELTA", 1);
                           cv.put("O_TITLE_LMD", currentTime);

                           cv.put("CREATED_BY", "_acmeapps");

                           if (GeneralUtility.isValid(itemNotes)) {
                               cv.put("I_NOTES", itemNotes);
                               cv.put("I_NOTES_DELTA", 1);
                               cv.put("I_NOTES_LMD", currentTime);
                           } else {
                               cv.put("I_NOTES_DELTA", 0);
                               cv.put("I_NOTES_LMD", 0);
                           }

                           // Quantity is always written, even when the cell is empty; the delta
                           // and timestamp of 0 below mark it as not set.
                           float qty = GeneralUtility.getFloatValue(itemQuantity);
                           cv.put("I_QTY", qty);

                           if (GeneralUtility.isValid(itemQuantity)) {
                               cv.put("I_QTY_DELTA", 1);
                               cv.put("I_QTY_LMD", currentTime);
                           } else {
                               cv.put("I_QTY_DELTA", 0);
                               cv.put("I_QTY_LMD", 0);
                           }

                           float measurementAmount = GeneralUtility.getFloatValue(itemMeasureAmount);
                           if (GeneralUtility.isValid(measurementAmount)) {
                               cv.put("I_MSR_A", measurementAmount);
                               cv.put("I_MSR_A_DELTA", 1);
                               cv.put("I_MSR_A_LMD", currentTime);

                               // A unit is stored only alongside a valid amount; a unit given
                               // without an amount is dropped.
                               if (GeneralUtility.isValid(itemMeasureUnit)) {
                                   cv.put("I_MSR_U", itemMeasureUnit);
                                   cv.put("I_MSR_U_DELTA", 1);
                                   cv.put("I_MSR_U_LMD", currentTime);
                               } else {
                                   cv.put("I_MSR_U_DELTA", 0);
                                   cv.put("I_MSR_U_LMD", 0);
                               }
                           } else {
                               cv.put("I_MSR_A_DELTA", 0);
                               cv.put("I_MSR_A_LMD", 0);
                               cv.put("I_MSR_U_DELTA", 0);
                               cv.put("I_MSR_U_LMD", 0);
                           }

                           cv.put("I_STATUS", 1);
                           cv.put("I_STATUS_DELTA", 1);
                           cv.put("I_STATUS_LMD", currentTime);

                           db.insert("scl_list", null, cv);
                       } else {
                           successfulOperation = false;
                           break;
                       }
                   }

               }
           } catch (Exception ex) {
               // log this exception and carry on
               successfulOperation = false;
               Log.e("uc_fileio", "Error while reading the input file", ex);
           } finally {
               if (csvReader != null) {
                   try {
                       csvReader.close();
                   } catch (IOException ex) {
                       // do nothing
                   }
               }
           }

           return successfulOperation;
       }

		/**
		 * Any failure while reading or inserting is logged and swallowed, so a bad resource never
		 * aborts the schema upgrade that called this.
		 */
		public void prepopulateDb(SQLiteDatabase db, int fileId, String listName) {
			BufferedReader reader = null;
			InputStream inputStream = null;
			try {
				// Read the raw resource and insert its contents as a list.
				inputStream = context.getResources().openRawResource(fileId);
				reader = new BufferedReader(new InputStreamReader(inputStream), 1016688);
				insertListFromReader(reader, listName, db);
			} catch (Exception e) {
				Log.e("uc_fileio", "Error while reading the input file", e);
			} finally {
				// Closing the reader also closes the wrapped stream, so the second close below is
				// a no-op that only covers a failure before the reader was built.
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {}
				}
			}
		}

		/**
		 * Relies on version 4 already being applied, because the user-list step reads ML_ORDER,
		 * which only performVersion4Changes adds.
		 */
		public void performVersion5Changes(SQLiteDatabase db) throws SQLException {

			// Perform all the changes to database version 5.
			Cursor mListItemsCursor = null;
			try {

				// Get the current time from the system.
				long currentTime = GeneralUtility.getCurrentTime();

				// Add Delta Sync related column for List Name.
				db.execSQL("ALTER TABLE scl_my_lists ADD ML_CURR_LATEST_CLIENT_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_my_lists ADD ML_CLIENT_DELTA_SENT_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE scl_my_lists ADD ML_CLIENT_DELTA_SYNC_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE scl_my_lists ADD ML_SERVER_DELTA INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE scl_my_lists ADD ML_MAX_DELTA INTEGER DEFAULT 1;");

				// Add sync related fields for List Name title, status and permit.
				db.execSQL("ALTER TABLE scl_my_lists ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				// The time is concatenated as a literal because a column DEFAULT must be a
				// constant expression.
				db.execSQL("ALTER TABLE scl_my_lists ADD O_TITLE_LMD INTEGER DEFAULT " + currentTime + ";");
				db.execSQL("ALTER TABLE scl_my_lists ADD O_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_my_lists ADD O_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_my_lists ADD O_STATUS_LMD INTEGER DEFAULT " + currentTime + ";");
				db.execSQL("ALTER TABLE scl_my_lists ADD ML_PERMIT INTEGER DEFAULT 1;");

				// Add sync related columns for Category Table.   
				db.execSQL("ALTER TABLE scl_category ADD ML_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_category ADD ML_ID_LMD INTEGER DEFAULT " + currentTime + ";");

				// Add Delta Sync related column for Category Name.
				db.execSQL("ALTER TABLE scl_category ADD C_MAX_DELTA INTEGER DEFAULT 1;");

				// Add sync related fields for Category Title.
				db.execSQL("ALTER TABLE scl_category ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_category ADD O_TITLE_LMD INTEGER DEFAULT " + currentTime + ";");
				db.execSQL("ALTER TABLE scl_category ADD O_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_category ADD O_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_category ADD O_STATUS_LMD INTEGER DEFAULT " + currentTime + ";");
				
				// Add sync related for Category Order.
				db.execSQL("ALTER TABLE scl_category ADD C_ORDER_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_category ADD C_ORDER_LMD INTEGER DEFAULT " + currentTime + ";");

				// Add Delta Sync related column for List-Item table.
				db.execSQL("ALTER TABLE scl_list ADD I_MAX_DELTA INTEGER DEFAULT 1;");

				// Add sync related for List-Items Category.
				db.execSQL("ALTER TABLE scl_list ADD C_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_list ADD C_ID_LMD INTEGER DEFAULT " + currentTime + ";");

				// Add sync related for List-Items MyListId.
				db.execSQL("ALTER TABLE scl_list ADD ML_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_list ADD ML_ID_LMD INTEGER DEFAULT " + currentTime + ";");


				// Add sync related fields for Lists-Item ListTitle
				db.execSQL("ALTER TABLE scl_list ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_list ADD O_TITLE_LMD INTEGER DEFAULT " + currentTime + ";");

				// Add sync related fields for Lists-Item notes
				db.execSQL("ALTER TABLE scl_list ADD I_NOTES_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_list ADD I_NOTES_LMD INTEGER DEFAULT " + currentTime + ";");
				// Add sync related fields for Lists-Item order and state
				db.execSQL("ALTER TABLE scl_list ADD I_ORDER_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_list ADD I_ORDER_LMD INTEGER DEFAULT " + currentTime + ";");
				db.execSQL("ALTER TABLE scl_list ADD STATE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_list ADD STATE_LMD INTEGER DEFAULT " + currentTime + ";");

				// Add sync related fields for List-Item Quantity and Measurements
				db.execSQL("ALTER TABLE scl_list ADD I_QTY_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_list ADD I_QTY_LMD INTEGER DEFAULT " + currentTime + ";");
				db.execSQL("ALTER TABLE scl_list ADD I_MSR_A_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_list ADD I_MSR_A_LMD INTEGER DEFAULT " + currentTime + ";");
				db.execSQL("ALTER TABLE scl_list ADD I_MSR_U_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_list ADD I_MSR_U_LMD INTEGER DEFAULT " + currentTime + ";");

				// Add sync related fields for List-Item status.
				db.execSQL("ALTER TABLE scl_list ADD I_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_list ADD I_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE scl_list ADD I_STATUS_LMD INTEGER DEFAULT " + currentTime + ";");

				// Create the User-List table.
				db.execSQL("CREATE TABLE scl_user_list (" 
						+ "_id INTEGER PRIMARY KEY autoincrement, "
						+ "UL_EMAIL_ID TEXT NOT NULL, "
						+ "ML_ID TEXT NOT NULL, "
						+ "UL_MAX_DELTA INTEGER, "
						+ "UL_ORDER INTEGER, "
						+ "UL_ORDER_DELTA INTEGER, "
						+ "UL_ORDER_LMD INTEGER, "
						+ "UL_O_STATUS INTEGER, "
						+ "UL_O_STATUS_DELTA INTEGER, "
						+ "UL_O_STATUS_LMD INTEGER, "
						+ "UL_APP_ID INTEGER, "
						+ "UL_APP_ID_DELTA INTEGER, "
						+ "UL_APP_ID_LMD INTEGER, "
						+ "UL_STATUS INTEGER, "
						+ "UL_STATUS_DELTA INTEGER, "
						+ "UL_STATUS_LMD INTEGER" + ");");

				// Create User-List Entries for existing myLists
				mListItemsCursor = db.query(false, "scl_my_lists", null,
						"O_STATUS = 1 and ML_PERMIT = 1", null, null, null, "ML_ORDER ASC ", null);
				// O_STATUS and ML_PERMIT were just added with DEFAULT 1, so at this point every
				// existing list passes the filter and gets one user-list row.
				if ( mListItemsCursor != null && mListItemsCursor.getCount() > 0) {

					// Every migrated list is owned by this placeholder user name.
					String ownerUserName = "TEMP";

					boolean moreItems = mListItemsCursor.moveToFirst();
					while(moreItems) {
						// getColumnIndex returns -1 for a missing column, so ML_ID and ML_ORDER
						// must exist in scl_my_lists before this runs.
						String listLinkId = mListItemsCursor.getString(mListItemsCursor.getColumnIndex("ML_ID"));
						int myListsOrder = mListItemsCursor.getInt(mListItemsCursor.getColumnIndex("ML_ORDER"));

						ContentValues userListValues = new ContentValues();
						userListValues.put("UL_EMAIL_ID", ownerUserName);
						userListValues.put("ML_ID", listLinkId);
						userListValues.put("UL_MAX_DELTA", 1);
						userListValues.put("UL_ORDER", myListsOrder);
						userListValues.put("UL_ORDER_DELTA", 1);
						userListValues.put("UL_ORDER_LMD", currentTime);
						userListValues.put("UL_O_STATUS", 1);
						userListValues.put("UL_O_STATUS_DELTA", 1);
						userListValues.put("UL_O_STATUS_LMD", currentTime);
						userListValues.put("UL_STATUS", 1);
						userListValues.put("UL_STATUS_DELTA", 1);
						userListValues.put("UL_STATUS_LMD", currentTime);
						userListValues.put("UL_APP_ID", 53);	
						userListValues.put("UL_APP_ID_DELTA", 1);	
						userListValues.put("UL_APP_ID_LMD", currentTime);
						db.insert("scl_user_list", null, userListValues);

						moreItems = mListItemsCursor.moveToNext();

					}
				}

				// Create indexes on v5 tables
				db.execSQL("CREATE INDEX MY_LISTS_MAX_DELTA_IX ON scl_my_lists (ML_MAX_DELTA ASC);");

				db.execSQL("CREATE INDEX MY_LISTS_STATUS_IX ON scl_my_lists (O_STATUS ASC);");

				db.execSQL("CREATE INDEX MY_LISTS_PERMIT_IX ON scl_my_lists (ML_PERMIT ASC);");

				db.execSQL("CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON scl_list (I_MAX_DELTA ASC);");

				db.execSQL("CREATE INDEX LIST_ITEM_STATUS_IX ON scl_list (I_STATUS ASC);");

				db.execSQL("CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON scl_category (C_ID ASC);");

				db.execSQL("CREATE INDEX CATEGORY_STATUS_IX ON scl_category (O_STATUS ASC);");

				db.execSQL("CREATE INDEX USER_LIST_EMAIL_ID_IX ON scl_user_list (UL_EMAIL_ID ASC);");

				db.execSQL("CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON scl_user_list (ML_ID ASC);");

				db.execSQL("CREATE INDEX USER_LIST_MAX_DELTA_IX ON scl_user_list (UL_MAX_DELTA ASC);");

				db.execSQL("CREATE INDEX USER_LIST_ORDER_IX ON scl_user_list (UL_ORDER ASC);");

				// Insert User credentials
				prepopulateSettingsTableWithUserNamePassword(db);

				// Insert time check related values in the settings table
				prepopulateSettingsTableWithTimeCheckValues(db);

				// Insert cloud server urls
				prepopulateSettingsTableWithCloudServerUrls(db);

				// Prepopulate the data base with the help file for the new version.
				prepopulateDb(db, R.raw.help, "Help For Updated Version");

			} catch (SQLException ex) {
				throw ex;
			} finally {
				// Closed here rather than in the loop so the cursor is released even when an
				// insert or index creation throws.
				if ( mListItemsCursor != null && !mListItemsCursor.isClosed() ) {
					mListItemsCursor.close();
				}
			}
		}

		/**
		 * Relies on scl_my_lists already existing, which holds for a version 3 database and after
		 * the version 2 steps in onUpgrade.
		 */
		public void performVersion4Changes(SQLiteDatabase db) throws SQLException {

			// Perform all the changes to database version 4.
			Cursor mListItemsCursor = null;
			try {

				// Move the modified title to original title place holder for list items.
				mListItemsCursor = db.query(false, "scl_list", null, 
						"M_TITLE IS NOT NULL", null, null, null, null, null);
				if ( mListItemsCursor != null && mListItemsCursor.getCount() > 0) {
					boolean moreItems = mListItemsCursor.moveToFirst();
					while(moreItems) {
						String title = mListItemsCursor.getString(mListItemsCursor.getColumnIndex("M_TITLE"));
						long id = mListItemsCursor.getLong(mListItemsCursor.getColumnIndex("_id"));

						ContentValues values = new ContentValues();
						values.put("O_TITLE", title);
						// M_TITLE is cleared to an empty string rather than NULL after its value
						// moves into O_TITLE.
						values.put("M_TITLE", "");
						db.update("scl_list", values, "_id = " + id, null);
						moreItems = mListItemsCursor.moveToNext();
					}
				}
				// Each cursor is closed before the variable is reused, empty or not; the finally
				// block can only close the last one assigned.
				if (mListItemsCursor != null) mListItemsCursor.close();

				// Move the modified title to original title place holder for category.
				mListItemsCursor = db.query(false, "scl_category", null, 
						"M_TITLE IS NOT NULL", null, null, null, null, null);
				if ( mListItemsCursor != null && mListItemsCursor.getCount() > 0) {
					boolean moreItems = mListItemsCursor.moveToFirst();
					while(moreItems) {
						String title = mListItemsCursor.getString(mListItemsCursor.getColumnIndex("M_TITLE"));
						long id = mListItemsCursor.getLong(mListItemsCursor.getColumnIndex("_id"));

						ContentValues values = new ContentValues();
						values.put("O_TITLE", title);
						values.put("M_TITLE", "");
						db.update("scl_category", values, "_id = " + id, null);
						moreItems = mListItemsCursor.moveToNext();
					}
				}
				if (mListItemsCursor != null) mListItemsCursor.close();

				// Since the data migration part is over, create new indexes
				db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON scl_list (O_TITLE ASC);");
				db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON scl_category (O_TITLE ASC);");

				// Add Order to the my-lists table
				db.execSQL("ALTER TABLE scl_my_lists ADD ML_ORDER INTEGER;");
				db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON scl_my_lists (ML_ORDER ASC);");

				// Fill up the complete order with the list of lists in ascending order of title
				mListItemsCursor = db.query(false, "scl_my_lists", null, 
						null, null, null, null, "O_TITLE ASC ", null);
				if ( mListItemsCursor != null && mListItemsCursor.getCount() > 0) {
					// Map each list id to its position in title order
					mListItemsCursor.moveToPosition(-1);
					Map<Long, Integer> listNamesIDMap = new HashMap<Long, Integer>();
					// Positions start at 1 in ascending title order. For example, titles Bath,
					// Attic and Car get ML_ORDER 2, 1 and 3.
					int orderPos =1;
					while ( mListItemsCursor.moveToNext()) {
						listNamesIDMap.put(mListItemsCursor.getLong(mListItemsCursor.getColumnIndex("_id")),
								orderPos);
						orderPos = orderPos + 1;
					}

					// Close the cursor.
					mListItemsCursor.close();

					// Set the order of the lists
					Set<Long> ids = listNamesIDMap.keySet();
					// HashMap order is irrelevant because each id carries its precomputed
					// position.
					for (long id : ids) {
						ContentValues listValues = new ContentValues();
						listValues.put("ML_ORDER", listNamesIDMap.get(id));
						db.update("scl_my_lists", listValues, "_id = " + id, null);
					}
				}

				// Insert value for sort types
				prepopulateSettingsTableWithSortTypes(db);

				// Add columns to the list table for saving notes, quantity and measurement.
				db.execSQL("ALTER TABLE scl_list ADD I_NOTES TEXT;");
				// Existing rows receive this default for quantity and measurement amount.
				db.execSQL("ALTER TABLE scl_list ADD I_QTY REAL DEFAULT -1999999.0;");
				db.execSQL("ALTER TABLE scl_list ADD I_MSR_A REAL DEFAULT -1999999.0;");
				db.execSQL("ALTER TABLE scl_list ADD I_MSR_U TEXT;");
				db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON scl_list (I_NOTES ASC);");

				// Default measurement insert
				prepopulateSettingsTableWithDefaultMeasurementUnit(db);

				// Insert value for settings table for checked or not selected items
				prepopulateSettingsTableWithCheckedBehavior(db);

				// Insert value for settings table indicating beta user or not.
				prepopulateSettingsTableWithBetaFlag(db);

			} catch (SQLException ex) {
				throw ex;
			} finally {
				if ( mListItemsCursor != null && !mListItemsCursor.isClosed() ) {
					mListItemsCursor.close();
				}
			}
		}

		/**
		 * Only the paths 2→5, 3→5 and 4→5 are handled. Any other version pair leaves the schema
		 * untouched.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Cursor mListItemsCursor= null;
			if (oldVersion == 2 && newVersion == 5 ) {
				// Each path runs in one transaction. A thrown SQLException skips
				// setTransactionSuccessful, so every step rolls back, and SQLiteOpenHelper keeps
				// the stored version at the old value.
				db.beginTransaction();
				try {
					// Create the new tables.
					db.execSQL("CREATE TABLE scl_copmov (" 
							+ "_id INTEGER PRIMARY KEY autoincrement, "
							+ "CM_TY INTEGER, "
							+ "CM_TY_ID INTEGER, "
							+ "CM_TY_NAME TEXT, "
							+ "CM_CP_MV INTEGER);");
					db.execSQL("CREATE TABLE scl_settings (" 
							+ "_id INTEGER PRIMARY KEY autoincrement, "
							+ "SE_KEY TEXT NOT NULL, "
							+ "SE_VALUE TEXT NOT NULL" + ");");
					db.execSQL("CREATE TABLE scl_my_lists (" 
							+ "_id INTEGER PRIMARY KEY autoincrement, "
							+ "O_TITLE TEXT NOT NULL, "
							+ "ML_ID TEXT NOT NULL" + ");");
					// SQLite only allows adding a NOT NULL column when it has a non-NULL default,
					// and existing rows take 'defaultLink' until the update below.
					db.execSQL("ALTER TABLE scl_category ADD ML_ID TEXT NOT NULL DEFAULT 'defaultLink';");
					db.execSQL("ALTER TABLE scl_list ADD ML_ID TEXT NOT NULL DEFAULT 'defaultLink';");

					db.execSQL("CREATE INDEX SETTINGS_KEY_IX ON scl_settings (SE_KEY ASC);");
					db.execSQL("CREATE INDEX MY_LISTS_TITLE_IX ON scl_my_lists (O_TITLE ASC);");
					db.execSQL("CREATE INDEX MY_LISTS_LINK_IX ON scl_my_lists (ML_ID ASC);");
					db.execSQL("CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON scl_list (ML_ID ASC);");
					db.execSQL("CREATE INDEX CAT_MY_LISTS_LINK_IX ON scl_category (ML_ID ASC);");

					// Insert values into the new settings table.
					// Value for path of where the last backup is saved
					prepopulateSettingsTableWithExportLocation(db);
					// Value for the time of the last backup.
					prepopulateSettingsTableWithLastBackupTime(db);

					// Create a default list. Get the old default list name if it exists
					String defaultListName = "Spring Cleaning List";
					// Category rows with C_ID 0.0 carry the old default list's title. Only the
					// first row's title is used, but all such rows are deleted.
					mListItemsCursor = db.query(false, "scl_category", null, 
							"C_ID = 0.0", null, null, null, null, null);
					if ( mListItemsCursor != null && mListItemsCursor.getCount() > 0) {
						// Retrieve the category title for the default list
						mListItemsCursor.moveToFirst();
						defaultListName = mListItemsCursor.getString(mListItemsCursor.getColumnIndex("O_TITLE"));

						// Delete the categories
						db.delete("scl_category", "C_ID = 0.0", null);
					}

					// Create list ID
					String mListLinkId = System.currentTimeMillis() + "." + (int)(Math.random()*100);
					ContentValues listValues = new ContentValues();
					listValues.put("ML_ID", mListLinkId );
					listValues.put("O_TITLE", defaultListName );
					db.insert("scl_my_lists", null, listValues);

					// Update the MyListsLink ID
					listValues = new ContentValues();
					listValues.put("ML_ID", mListLinkId );
					// A null where clause updates every row, so all existing items and categories
					// join the single new list.
					db.update("scl_list", listValues, null, null);
					listValues = new ContentValues();
					listValues.put("ML_ID", mListLinkId );
					db.update("scl_category", listValues, null, null);

					// Remove the entries in the table which were marked for deletion.
					db.delete("scl_list", "STATE = 2", null);
					db.delete("scl_category", "STATE = 1", null);

					// Must follow the table creation above and precede the version 5 changes,
					// which read ML_ORDER added here.
					performVersion4Changes(db);
					performVersion5Changes(db);

					db.setTransactionSuccessful();

				} catch (SQLException ex) {
					// Logged and rethrown so the caller still sees the failure after the rollback.
					Log.e("uc_onupdate", "Error while updating DB from version =" + oldVersion + " to version =" + newVersion, ex);
					throw ex;
				} finally {
					if ( mListItemsCursor != null && !mListItemsCursor.isClosed() ) {
						mListItemsCursor.close();
					}
					db.endTransaction();
				}
			} else if (oldVersion == 3 && newVersion == 5) {
				db.beginTransaction();
				try {
					performVersion4Changes(db);
					performVersion5Changes(db);
					db.setTransactionSuccessful();
				} catch (SQLException ex) {
					Log.e("uc_onupdate", "Error while updating DB from version =" + oldVersion + " to version =" + newVersion, ex);
					throw ex;
				} finally {
					db.endTransaction();
				}
			} else if (oldVersion == 4 && newVersion == 5) {
				db.beginTransaction();
				try {
					performVersion5Changes(db);
					db.setTransactionSuccessful();
				} catch (SQLException ex) {
					Log.e("uc_onupdate", "Error while updating DB from version =" + oldVersion + " to version =" + newVersion, ex);
					throw ex;
				} finally {
					db.endTransaction();
				}
			}
		}
	}
}
