package com.solsavio.springcleaningchecklistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.springcleaningchecklistfrgoog.model.Category;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;
import com.solsavio.springcleaningchecklistfrgoog.model.UserList;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the database queries for lists, categories, items and user lists,
 * and the edits that update them.
 */
public class DBHelper {
    private SQLiteDatabase db;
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
        MyList MyList = null;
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
            MyList = extractMyListFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for mylist id "+id, e);
        } finally {
            if (c != null && !c.isClosed()) 
                c.close();
        }
        return MyList;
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
        MyList MyList = new MyList();
        MyList.setId(c.getLong(c.getColumnIndex("_id")));
        MyList.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        MyList.setOrder(c.getInt(c.getColumnIndex("ML_ORDER")));
        MyList.setMaxDelta(c.getLong(c.getColumnIndex("ML_MAX_DELTA")));
        MyList.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
        MyList.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
        MyList.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
        MyList.setStatus(c.getInt(c.getColumnIndex("O_STATUS")));
        MyList.setStatusDelta(c.getLong(c.getColumnIndex("O_STATUS_DELTA")));
        MyList.setStatusLmd(c.getLong(c.getColumnIndex("O_STATUS_LMD")));
        MyList.setCurrentLatestClientDelta(c.getLong(c.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA")));
        MyList.setClientDeltaSentToServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SENT_SERVER")));
        MyList.setClientDeltaSyncedWithServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SYNC_SERVER")));
        MyList.setServerDeltaAlreadySyncedWithClient(c.getLong(c.getColumnIndex("ML_SERVER_DELTA")));
        return MyList;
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
        ContentValues args1 = new ContentValues();
        args1.put("UL_MAX_DELTA", latestDelta);
        args1.put("UL_ORDER", order);
        args1.put("UL_ORDER_DELTA", latestDelta);
        args1.put("UL_ORDER_LMD", currentTime);
        // Only the current user's row for this list is updated. Other users' rows for the same
        // list keep their order.
        rowsAffected += db.update("scl_user_list", 
                args1, "ML_ID = ? and UL_EMAIL_ID = ?",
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
}
