package com.solsavio.springcleaningchecklistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import com.solsavio.springcleaningchecklistfrgoog.utility.CsvReader;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;
import java.io.IOException;
import java.io.Reader;
import java.util.Date;

public class DBHelper {

   private static class DBOpenHelper extends SQLiteOpenHelper {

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

                       cv.put("ML_ID_DELTA", 1);
                       cv.put("ML_ID_LMD", currentTime);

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

    }
}
