/*
 * Joins a list's own text properties with its nested categories, items and user lists. It converts
 * the whole tree to and from JSON by handing each nested list to SyncDto's array helpers together
 * with the matching dto converter. The delta properties split by direction:
 * clientsServerDeltaBeforeSync and clientsClientDeltaSentToServer have only setters, so the app
 * sets them for sending. clientDeltaSyncedWithServer, serverDeltaAfterSync and syncStatus have
 * only getters and get their values only through fromJsonObject.
 */
package com.solsavio.springcleaningchecklistfrgoog.dto;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One list in a sync payload or answer: its changed fields, the delta counters and, in an
 * answer, its sync status, with the changed categories, items and user lists.
 */
public class ListDto {
	private String listGuid;
	private String title;
	private String titleLmd;
	private String status;
	private String statusLmd;
	private String clientsServerDeltaBeforeSync;
	private String clientsClientDeltaSentToServer;
	private String clientDeltaSyncedWithServer;
	private String serverDeltaAfterSync;
	private String syncStatus;
	/**
	 * A null nested list is left out of the JSON, while an empty list is written as an empty
	 * array. Reading gives null for a missing array rather than an empty list, so callers of these
	 * getters must handle null.
	 */
	private List<CategoryDto> categories;
	private List<ItemDto> items;
	private List<UserListDto> userLists;

	public String getListGuid() {
		return listGuid;
	}

	public void setListGuid(String listGuid) {
		this.listGuid = listGuid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleLmd() {
		return titleLmd;
	}

	public void setTitleLmd(String titleLmd) {
		this.titleLmd = titleLmd;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusLmd() {
		return statusLmd;
	}

	public void setStatusLmd(String statusLmd) {
		this.statusLmd = statusLmd;
	}

	public void setClientsServerDeltaBeforeSync(String clientsServerDeltaBeforeSync) {
		this.clientsServerDeltaBeforeSync = clientsServerDeltaBeforeSync;
	}

	public void setClientsClientDeltaSentToServer(String clientsClientDeltaSentToServer) {
		this.clientsClientDeltaSentToServer = clientsClientDeltaSentToServer;
	}

	public String getClientDeltaSyncedWithServer() {
		return clientDeltaSyncedWithServer;
	}

	public String getServerDeltaAfterSync() {
		return serverDeltaAfterSync;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public List<CategoryDto> getCategories() {
		return categories;
	}

	public void setCategories(List<CategoryDto> categories) {
		this.categories = categories;
	}

	public List<ItemDto> getItems() {
		return items;
	}

	public void setItems(List<ItemDto> items) {
		this.items = items;
	}

	public List<UserListDto> getUserLists() {
		return userLists;
	}

	public void setUserLists(List<UserListDto> userLists) {
		this.userLists = userLists;
	}

	/** Every property that is set, under its own name. */
	JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.putOpt("listGuid", listGuid);
		json.putOpt("title", title);
		json.putOpt("titleLmd", titleLmd);
		json.putOpt("status", status);
		json.putOpt("statusLmd", statusLmd);
		json.putOpt("clientsServerDeltaBeforeSync", clientsServerDeltaBeforeSync);
		json.putOpt("clientsClientDeltaSentToServer", clientsClientDeltaSentToServer);
		json.putOpt("clientDeltaSyncedWithServer", clientDeltaSyncedWithServer);
		json.putOpt("serverDeltaAfterSync", serverDeltaAfterSync);
		json.putOpt("syncStatus", syncStatus);
		// Each nested list goes through toJsonArray, and putOpt skips its null result. For
		// example, a list with two items and no categories writes an items array of two objects
		// and no categories key.
		json.putOpt("categories", SyncDto.toJsonArray(categories, CategoryDto::toJsonObject));
		json.putOpt("items", SyncDto.toJsonArray(items, ItemDto::toJsonObject));
		json.putOpt("userLists", SyncDto.toJsonArray(userLists, UserListDto::toJsonObject));
		return json;
	}

	/**
	 * Rebuilds the dto and its nested dtos in one pass. If an element of a nested array is not a
	 * JSON object, getJSONObject throws and the JSONException leaves this method.
	 */
	static ListDto fromJsonObject(JSONObject json) throws JSONException {
		ListDto dto = new ListDto();
		dto.listGuid = json.optString("listGuid", null);
		dto.title = json.optString("title", null);
		dto.titleLmd = json.optString("titleLmd", null);
		dto.status = json.optString("status", null);
		dto.statusLmd = json.optString("statusLmd", null);
		// The outgoing delta properties are read too, so a dto read back from toJsonObject output
		// keeps them.
		dto.clientsServerDeltaBeforeSync = json.optString("clientsServerDeltaBeforeSync", null);
		dto.clientsClientDeltaSentToServer = json.optString("clientsClientDeltaSentToServer", null);
		dto.clientDeltaSyncedWithServer = json.optString("clientDeltaSyncedWithServer", null);
		dto.serverDeltaAfterSync = json.optString("serverDeltaAfterSync", null);
		dto.syncStatus = json.optString("syncStatus", null);
		dto.categories = SyncDto.fromJsonArray(json.optJSONArray("categories"), CategoryDto::fromJsonObject);
		dto.items = SyncDto.fromJsonArray(json.optJSONArray("items"), ItemDto::fromJsonObject);
		dto.userLists = SyncDto.fromJsonArray(json.optJSONArray("userLists"), UserListDto::fromJsonObject);
		return dto;
	}
}
