/*
 * Holds one category's text properties for the sync JSON and converts them both ways with the same
 * eight keys, so writing and then reading back keeps every set property and leaves every unset one
 * null. The two converters are package-private and reach ListDto and SyncDto as method references,
 * which build arrays of categories.
 */
package com.solsavio.springcleaningchecklistfrgoog.dto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category as sent to and received from the sync server; every value is text.
 */
public class CategoryDto {
	/**
	 * Each property but categoryGuid is paired with an Lmd property. listGuidLmd has no listGuid
	 * beside it; the category sits in the categories of a ListDto, which holds listGuid.
	 */
	private String categoryGuid;
	private String listGuidLmd;
	private String title;
	private String titleLmd;
	private String sortOrder;
	private String sortOrderLmd;
	private String status;
	private String statusLmd;

	public String getCategoryGuid() {
		return categoryGuid;
	}

	public void setCategoryGuid(String categoryGuid) {
		this.categoryGuid = categoryGuid;
	}

	public String getListGuidLmd() {
		return listGuidLmd;
	}

	public void setListGuidLmd(String listGuidLmd) {
		this.listGuidLmd = listGuidLmd;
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

	/** Every property that is set, under its own name. */
	JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		// putOpt skips a null value, so a category with only categoryGuid "a" and title "Home" is
		// written as just those two keys.
		json.putOpt("categoryGuid", categoryGuid);
		json.putOpt("listGuidLmd", listGuidLmd);
		json.putOpt("title", title);
		json.putOpt("titleLmd", titleLmd);
		json.putOpt("sortOrder", sortOrder);
		json.putOpt("sortOrderLmd", sortOrderLmd);
		json.putOpt("status", status);
		json.putOpt("statusLmd", statusLmd);
		return json;
	}

	static CategoryDto fromJsonObject(JSONObject json) throws JSONException {
		CategoryDto dto = new CategoryDto();
		// optString with a null fallback yields null for a missing key; a non-text value such as a
		// number is read as its text form.
		dto.categoryGuid = json.optString("categoryGuid", null);
		dto.listGuidLmd = json.optString("listGuidLmd", null);
		dto.title = json.optString("title", null);
		dto.titleLmd = json.optString("titleLmd", null);
		dto.sortOrder = json.optString("sortOrder", null);
		dto.sortOrderLmd = json.optString("sortOrderLmd", null);
		dto.status = json.optString("status", null);
		dto.statusLmd = json.optString("statusLmd", null);
		return dto;
	}
}
