package com.solsavio.springcleaningchecklistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solsavio.springcleaningchecklistfrgoog.R;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DBHelper {

	/**
	 * Opens the upgrade database, migrates it step by step from schema version 2, 3 or 4 to 5, and
	 * seeds data from raw resources.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {
		/**
		 * Any failure while reading or inserting is logged and swallowed, so a bad resource never
		 * aborts the schema upgrade that called this.
		 */
		public void prepopulateDb(SQLiteDatabase db, int fileId, String helpListName) {
			BufferedReader reader = null;
			InputStream inputStream = null;
			try {
				// Read the raw resource and insert its contents as a list.
				inputStream = context.getResources().openRawResource(fileId);
				reader = new BufferedReader(new InputStreamReader(inputStream), 1016688);
				insertListFromReader(reader, helpListName, db);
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

						ContentValues values1 = new ContentValues();
						values1.put("O_TITLE", title);
						// M_TITLE is cleared to an empty string rather than NULL after its value
						// moves into O_TITLE.
						values1.put("M_TITLE", "");
						db.update("scl_list", values1, "_id = " + id, null);
						moreItems = mListItemsCursor.moveToNext();
					}
					// Each cursor is closed before the variable is reused; the finally block can
					// only close the last one assigned.
					mListItemsCursor.close();
				}

				// Move the modified title to original title place holder for category.
				mListItemsCursor = db.query(false, "scl_category", null, 
						"M_TITLE IS NOT NULL", null, null, null, null, null);
				if ( mListItemsCursor != null && mListItemsCursor.getCount() > 0) {
					boolean moreItems = mListItemsCursor.moveToFirst();
					while(moreItems) {
						String title = mListItemsCursor.getString(mListItemsCursor.getColumnIndex("M_TITLE"));
						long id = mListItemsCursor.getLong(mListItemsCursor.getColumnIndex("_id"));

						ContentValues values1 = new ContentValues();
						values1.put("O_TITLE", title);
						values1.put("M_TITLE", "");
						db.update("scl_category", values1, "_id = " + id, null);
						moreItems = mListItemsCursor.moveToNext();
					}
					mListItemsCursor.close();
				}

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

		private Context context;
	}
}
