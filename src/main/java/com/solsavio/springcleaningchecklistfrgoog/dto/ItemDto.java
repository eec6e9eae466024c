/*
 * Carries one checklist item between the app and the sync server as twenty text properties, which
 * toJsonObject and fromJsonObject map to JSON keys of the same names. Writing drops every null
 * property and reading sets every missing key to null, so a dto keeps all its values through a
 * round trip. Quantity and the measurement values are text here rather than numbers, so a numeric
 * value from the server is kept as its text.
 */
package com.solsavio.springcleaningchecklistfrgoog.dto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item as sent to and received from the sync server; every value is text.
 */
public class ItemDto {
	/**
	 * itemGuid is the only value without an Lmd companion, and every other value is followed by
	 * its Lmd property. listGuidLmd stands alone because the item sits in the items of a ListDto,
	 * which holds listGuid.
	 */
	private String itemGuid;
	private String categoryGuid;
	private String categoryGuidLmd;
	private String listGuidLmd;
	private String title;
	private String titleLmd;
	private String sortOrder;
	private String sortOrderLmd;
	private String notes;
	private String notesLmd;
	private String state;
	private String stateLmd;
	/**
	 * quantity and the measurement properties are plain strings, so this class never parses or
	 * formats numbers; a quantity sent as "2.5" stays "2.5".
	 */
	private String quantity;
	private String quantityLmd;
	private String measurementAmount;
	private String measurementAmountLmd;
	private String measurementUnit;
	private String measurementUnitLmd;
	private String status;
	private String statusLmd;

	public String getItemGuid() {
		return itemGuid;
	}

	public void setItemGuid(String itemGuid) {
		this.itemGuid = itemGuid;
	}

	public String getCategoryGuid() {
		return categoryGuid;
	}

	public void setCategoryGuid(String categoryGuid) {
		this.categoryGuid = categoryGuid;
	}

	public String getCategoryGuidLmd() {
		return categoryGuidLmd;
	}

	public void setCategoryGuidLmd(String categoryGuidLmd) {
		this.categoryGuidLmd = categoryGuidLmd;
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

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getNotesLmd() {
		return notesLmd;
	}

	public void setNotesLmd(String notesLmd) {
		this.notesLmd = notesLmd;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStateLmd() {
		return stateLmd;
	}

	public void setStateLmd(String stateLmd) {
		this.stateLmd = stateLmd;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getQuantityLmd() {
		return quantityLmd;
	}

	public void setQuantityLmd(String quantityLmd) {
		this.quantityLmd = quantityLmd;
	}

	public String getMeasurementAmount() {
		return measurementAmount;
	}

	public void setMeasurementAmount(String measurementAmount) {
		this.measurementAmount = measurementAmount;
	}

	public String getMeasurementAmountLmd() {
		return measurementAmountLmd;
	}

	public void setMeasurementAmountLmd(String measurementAmountLmd) {
		this.measurementAmountLmd = measurementAmountLmd;
	}

	public String getMeasurementUnit() {
		return measurementUnit;
	}

	public void setMeasurementUnit(String measurementUnit) {
		this.measurementUnit = measurementUnit;
	}

	public String getMeasurementUnitLmd() {
		return measurementUnitLmd;
	}

	public void setMeasurementUnitLmd(String measurementUnitLmd) {
		this.measurementUnitLmd = measurementUnitLmd;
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
		// Each call builds a new object, so later changes to the dto do not alter an object that
		// was already returned.
		JSONObject json = new JSONObject();
		// putOpt leaves out null values. An item with itemGuid "i1", title "Soap" and state "1"
		// becomes a three-key object, and the other seventeen properties are absent rather than
		// written as JSON null.
		json.putOpt("itemGuid", itemGuid);
		json.putOpt("categoryGuid", categoryGuid);
		json.putOpt("categoryGuidLmd", categoryGuidLmd);
		json.putOpt("listGuidLmd", listGuidLmd);
		json.putOpt("title", title);
		json.putOpt("titleLmd", titleLmd);
		json.putOpt("sortOrder", sortOrder);
		json.putOpt("sortOrderLmd", sortOrderLmd);
		json.putOpt("notes", notes);
		json.putOpt("notesLmd", notesLmd);
		json.putOpt("state", state);
		json.putOpt("stateLmd", stateLmd);
		json.putOpt("quantity", quantity);
		json.putOpt("quantityLmd", quantityLmd);
		json.putOpt("measurementAmount", measurementAmount);
		json.putOpt("measurementAmountLmd", measurementAmountLmd);
		json.putOpt("measurementUnit", measurementUnit);
		json.putOpt("measurementUnitLmd", measurementUnitLmd);
		json.putOpt("status", status);
		json.putOpt("statusLmd", statusLmd);
		return json;
	}

	/**
	 * Package-private, so it is reached as a Reader through SyncDto.fromJsonArray when ListDto
	 * reads its items.
	 */
	static ItemDto fromJsonObject(JSONObject json) throws JSONException {
		ItemDto dto = new ItemDto();
		// A missing key gives null through the null fallback; a present non-string value such as 3
		// is read as "3".
		dto.itemGuid = json.optString("itemGuid", null);
		dto.categoryGuid = json.optString("categoryGuid", null);
		dto.categoryGuidLmd = json.optString("categoryGuidLmd", null);
		dto.listGuidLmd = json.optString("listGuidLmd", null);
		dto.title = json.optString("title", null);
		dto.titleLmd = json.optString("titleLmd", null);
		dto.sortOrder = json.optString("sortOrder", null);
		dto.sortOrderLmd = json.optString("sortOrderLmd", null);
		dto.notes = json.optString("notes", null);
		dto.notesLmd = json.optString("notesLmd", null);
		dto.state = json.optString("state", null);
		dto.stateLmd = json.optString("stateLmd", null);
		dto.quantity = json.optString("quantity", null);
		dto.quantityLmd = json.optString("quantityLmd", null);
		dto.measurementAmount = json.optString("measurementAmount", null);
		dto.measurementAmountLmd = json.optString("measurementAmountLmd", null);
		dto.measurementUnit = json.optString("measurementUnit", null);
		dto.measurementUnitLmd = json.optString("measurementUnitLmd", null);
		dto.status = json.optString("status", null);
		dto.statusLmd = json.optString("statusLmd", null);
		// Every property of the result is assigned above, so the dto reflects only this JSON
		// object.
		return dto;
	}
}
