package com.solsavio.springcleaningchecklistfrgoog.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.springcleaningchecklistfrgoog.dto.CategoryDto;
import com.solsavio.springcleaningchecklistfrgoog.dto.ItemDto;
import com.solsavio.springcleaningchecklistfrgoog.dto.ListDto;
import com.solsavio.springcleaningchecklistfrgoog.dto.UserListDto;
import com.solsavio.springcleaningchecklistfrgoog.model.Category;
import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;
import com.solsavio.springcleaningchecklistfrgoog.model.UserList;
import com.solsavio.springcleaningchecklistfrgoog.utility.GeneralUtility;
import java.util.List;

/**
 * Holds local sync logic over the scl_my_lists, scl_category, scl_list and scl_user_list tables.
 */
public class DBHelper {

    private SQLiteDatabase db;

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
                                long serverCategoryGuidLmd = Long.parseLong(itemDto.getCategoryGuidLmd());;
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

                long ownerEmailIdLmd;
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
                                ownerEmailIdLmd = Long.parseLong(userListDto.getOwnerStatusLmd());
                                if (dbUserList.getOwnerStatusLmd() < ownerEmailIdLmd) {
                                    userListOldValues.put(
                                            "UL_O_STATUS",
                                            Integer.parseInt(userListDto.getOwnerStatus()));
                                    userListOldValues.put(
                                            "UL_O_STATUS_DELTA",
                                            clientDeltaSyncedWithServer);
                                    userListOldValues.put(
                                            "UL_O_STATUS_LMD",
                                            ownerEmailIdLmd);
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
}
