package com.solsavio.springcleaningchecklistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solsavio.springcleaningchecklistfrgoog.R;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.UserList;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;
import java.io.FileReader;
import java.util.Date;

public class DBHelper{

	private static class DBOpenHelper extends SQLiteOpenHelper{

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
	}

	private SQLiteDatabase db;
	private final DBOpenHelper dbOpenHelper;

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
			ItemList toItem = getItem(Long.valueOf(toItemIdReturned));
			int categoryOrderOrFromOrder = fromItemObject.getOrder();
			int toOrder = toItem.getOrder();

			int toItemOrderInSuffixList = toOrder;

			//get the item that follows the original, the copy is moved up to its order
			ItemList nextLowerItem = getNextItemList(categoryOrderOrFromOrder,categoryLinkId);
			int indexToReach = nextLowerItem.getOrder();
			long newLMD = getCurrentLatestClientDelta(nextLowerItem.getMyListsLinkId())+1;
			while(toItemOrderInSuffixList!=indexToReach){
				if(toItemOrderInSuffixList > 0){
					toItemOrderInSuffixList = moveUpItemListWithoutTransaction(toItem.getId(), newLMD);
				}else{
					break;
				}//end if
			}//end while
			//move complete, update the latest client delta
			updateCurrentLatestClientDeltaWithoutTransaction(nextLowerItem.getMyListsLinkId(),newLMD);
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
			final long newLMD = getCurrentLatestClientDelta(myListsLinkId)+1;
			final long now = GeneralUtility.getCurrentTime();
			ContentValues values = new ContentValues();
			values.put("STATE", status);
			values.put("STATE_DELTA", newLMD);
			values.put("STATE_LMD", now);
			values.put("I_MAX_DELTA",newLMD);
			db.update("scl_list", values, "_id = "+id, null);
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,newLMD);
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
		if(isListNameExists(listName)){
			deleteListWithListName(listName);
		}
		boolean success=true;
		try{
			FileReader reader=new FileReader(importFileName);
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


}//end class
