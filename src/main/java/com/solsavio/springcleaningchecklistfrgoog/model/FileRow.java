/*
 * Holds one exported row's values in plain fields, with no validation or conversion.
 */
package com.solsavio.springcleaningchecklistfrgoog.model;

/**
 * One row of a list as exported: either a category or an item with its details.
 */
public class FileRow {
	/**
	 * Both names are strings that stay null until they are set.
	 */
	private String category;
	private String item;
	/**
	 * checked is a primitive boolean and is false unless set.
	 */
	private boolean checked;
	private String notes;
	/**
	 * quantity and measurementAmount are primitive floats, so a row that never sets them reads
	 * 0.0, not null.
	 */
	private float quantity;
	private float measurementAmount;
	private String measurementUnit;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public float getQuantity() {
		return quantity;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}

	public float getMeasurementAmount() {
		return measurementAmount;
	}

	public void setMeasurementAmount(float measurementAmount) {
		this.measurementAmount = measurementAmount;
	}

	public String getMeasurementUnit() {
		return measurementUnit;
	}

	public void setMeasurementUnit(String measurementUnit) {
		this.measurementUnit = measurementUnit;
	}
}
