/*
 * Holds one user's share entry for a list as nine text properties and converts it to and from JSON
 * under the same key names. Unset properties are left out when writing, and missing keys are read
 * back as null. Instances sit in the userLists of a ListDto, which reaches the two converters
 * through SyncDto's array helpers.
 */
package com.solsavio.springcleaningchecklistfrgoog.dto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The share of a list with one user, as sent to and received from the sync server.
 */
public class UserListDto {
	/**
	 * emailId has no Lmd companion, unlike sortOrder, ownerStatus, status and appId.
	 */
	private String emailId;
	private String sortOrder;
	private String sortOrderLmd;
	private String ownerStatus;
	private String ownerStatusLmd;
	private String status;
	private String statusLmd;
	private String appId;
	private String appIdLmd;

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getSortOrderLmd() {
		return sortOrderLmd;
	}

	public void setSortOrderLmd(String sortOrderLmd) {
		this.sortOrderLmd = sortOrderLmd;
	}

	public String getOwnerStatus() {
		return ownerStatus;
	}

	public void setOwnerStatus(String ownerStatus) {
		this.ownerStatus = ownerStatus;
	}

	public String getOwnerStatusLmd() {
		return ownerStatusLmd;
	}

	public void setOwnerStatusLmd(String ownerStatusLmd) {
		this.ownerStatusLmd = ownerStatusLmd;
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

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppIdLmd() {
		return appIdLmd;
	}

	public void setAppIdLmd(String appIdLmd) {
		this.appIdLmd = appIdLmd;
	}

	/** Every property that is set, under its own name. */
	JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		// With only emailId and status set, the object has those two keys, because the seven null
		// properties write nothing.
		json.putOpt("emailId", emailId);
		json.putOpt("sortOrder", sortOrder);
		json.putOpt("sortOrderLmd", sortOrderLmd);
		json.putOpt("ownerStatus", ownerStatus);
		json.putOpt("ownerStatusLmd", ownerStatusLmd);
		json.putOpt("status", status);
		json.putOpt("statusLmd", statusLmd);
		json.putOpt("appId", appId);
		json.putOpt("appIdLmd", appIdLmd);
		return json;
	}

	/**
	 * Package-private; ListDto reaches it as a Reader.
	 */
	static UserListDto fromJsonObject(JSONObject json) throws JSONException {
		UserListDto dto = new UserListDto();
		// optString returns the null fallback only for a missing key, so an emailId absent from
		// the answer reads as null.
		dto.emailId = json.optString("emailId", null);
		dto.sortOrder = json.optString("sortOrder", null);
		dto.sortOrderLmd = json.optString("sortOrderLmd", null);
		dto.ownerStatus = json.optString("ownerStatus", null);
		dto.ownerStatusLmd = json.optString("ownerStatusLmd", null);
		dto.status = json.optString("status", null);
		dto.statusLmd = json.optString("statusLmd", null);
		dto.appId = json.optString("appId", null);
		dto.appIdLmd = json.optString("appIdLmd", null);
		return dto;
	}
}
