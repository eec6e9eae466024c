/*
 * Holds one item row in memory, pairing each of its ten synced properties with a Delta and an Lmd
 * value of type long, next to the row id, itemId and maxDelta. The fields are plain storage:
 * setters accept any value, including states, statuses and amounts other than the ones named
 * above, and nothing checks the link ids.
 */
package com.solsavio.springcleaningchecklistfrgoog.model;

/**
 * An item of a list, one row of scl_list. State 1 is checked, status 2 deleted; a quantity or
 * measurement amount of -1999999.0 is not set.
 */
public class ItemList {
	/**
	 * id is the long row id, and itemId is a string id kept separately from it.
	 */
	private long id;
	private String itemId;
	/**
	 * maxDelta is one long for the whole row, beside the ten per-property deltas.
	 */
	private long maxDelta;
	/**
	 * Both link fields are strings, each with its own Delta and Lmd, the same as the content
	 * properties.
	 */
	private String categoryLinkId;
	private long categoryLinkIdDelta;
	private long categoryLinkIdLmd;
	private String myListsLinkId;
	private long myListsLinkIdDelta;
	private long myListsLinkIdLmd;
	private String title;
	private long titleDelta;
	private long titleLmd;
	/**
	 * state and status are separate ints, each with its own Delta and Lmd, so checking an item and
	 * deleting it are held in different fields.
	 */
	private int state;
	private long stateDelta;
	private long stateLmd;
	/**
	 * order is an int, the same type as the order of a Category, with a Delta and an Lmd like the
	 * rest.
	 */
	private int order;
	private long orderDelta;
	private long orderLmd;
	/**
	 * notes is a string that may be null; unlike the float amounts, it has no sentinel value.
	 */
	private String notes;
	private long notesDelta;
	private long notesLmd;
	/**
	 * Worked number for the not-set value: 1999999 is below 2^24 = 16777216, so -1999999.0 is
	 * exactly representable as a float. An equality test against -1999999.0f therefore holds after
	 * storing the value here and reading it back.
	 */
	private float quantity;
	private long quantityDelta;
	private long quantityLmd;
	/**
	 * measurementAmount and measurementUnit are separate fields, so an amount can be stored
	 * without a unit string and a unit without an amount.
	 */
	private float measurementAmount;
	private long measurementAmountDelta;
	private long measurementAmountLmd;
	private String measurementUnit;
	private long measurementUnitDelta;
	private long measurementUnitLmd;
	/**
	 * Like every int and long field here, status is 0 until it is set, which is neither the
	 * checked state nor the deleted status.
	 */
	private int status;
	private long statusDelta;
	private long statusLmd;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public long getMaxDelta() {
		return maxDelta;
	}

	public void setMaxDelta(long maxDelta) {
		this.maxDelta = maxDelta;
	}

	public String getCategoryLinkId() {
		return categoryLinkId;
	}

	public void setCategoryLinkId(String categoryLinkId) {
		this.categoryLinkId = categoryLinkId;
	}

	public long getCategoryLinkIdDelta() {
		return categoryLinkIdDelta;
	}

	public void setCategoryLinkIdDelta(long categoryLinkIdDelta) {
		this.categoryLinkIdDelta = categoryLinkIdDelta;
	}

	public long getCategoryLinkIdLmd() {
		return categoryLinkIdLmd;
	}

	public void setCategoryLinkIdLmd(long categoryLinkIdLmd) {
		this.categoryLinkIdLmd = categoryLinkIdLmd;
	}

	public String getMyListsLinkId() {
		return myListsLinkId;
	}

	public void setMyListsLinkId(String myListsLinkId) {
		this.myListsLinkId = myListsLinkId;
	}

	public long getMyListsLinkIdDelta() {
		return myListsLinkIdDelta;
	}

	public void setMyListsLinkIdDelta(long myListsLinkIdDelta) {
		this.myListsLinkIdDelta = myListsLinkIdDelta;
	}

	public long getMyListsLinkIdLmd() {
		return myListsLinkIdLmd;
	}

	public void setMyListsLinkIdLmd(long myListsLinkIdLmd) {
		this.myListsLinkIdLmd = myListsLinkIdLmd;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getTitleDelta() {
		return titleDelta;
	}

	public void setTitleDelta(long titleDelta) {
		this.titleDelta = titleDelta;
	}

	public long getTitleLmd() {
		return titleLmd;
	}

	public void setTitleLmd(long titleLmd) {
		this.titleLmd = titleLmd;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getStateDelta() {
		return stateDelta;
	}

	public void setStateDelta(long stateDelta) {
		this.stateDelta = stateDelta;
	}

	public long getStateLmd() {
		return stateLmd;
	}

	public void setStateLmd(long stateLmd) {
		this.stateLmd = stateLmd;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public long getOrderDelta() {
		return orderDelta;
	}

	public void setOrderDelta(long orderDelta) {
		this.orderDelta = orderDelta;
	}

	public long getOrderLmd() {
		return orderLmd;
	}

	public void setOrderLmd(long orderLmd) {
		this.orderLmd = orderLmd;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public long getNotesDelta() {
		return notesDelta;
	}

	public void setNotesDelta(long notesDelta) {
		this.notesDelta = notesDelta;
	}

	public long getNotesLmd() {
		return notesLmd;
	}

	public void setNotesLmd(long notesLmd) {
		this.notesLmd = notesLmd;
	}

	public float getQuantity() {
		return quantity;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}

	public long getQuantityDelta() {
		return quantityDelta;
	}

	public void setQuantityDelta(long quantityDelta) {
		this.quantityDelta = quantityDelta;
	}

	public long getQuantityLmd() {
		return quantityLmd;
	}

	public void setQuantityLmd(long quantityLmd) {
		this.quantityLmd = quantityLmd;
	}

	public float getMeasurementAmount() {
		return measurementAmount;
	}

	public void setMeasurementAmount(float measurementAmount) {
		this.measurementAmount = measurementAmount;
	}

	public long getMeasurementAmountDelta() {
		return measurementAmountDelta;
	}

	public void setMeasurementAmountDelta(long measurementAmountDelta) {
		this.measurementAmountDelta = measurementAmountDelta;
	}

	public long getMeasurementAmountLmd() {
		return measurementAmountLmd;
	}

	public void setMeasurementAmountLmd(long measurementAmountLmd) {
		this.measurementAmountLmd = measurementAmountLmd;
	}

	public String getMeasurementUnit() {
		return measurementUnit;
	}

	public void setMeasurementUnit(String measurementUnit) {
		this.measurementUnit = measurementUnit;
	}

	public long getMeasurementUnitDelta() {
		return measurementUnitDelta;
	}

	public void setMeasurementUnitDelta(long measurementUnitDelta) {
		this.measurementUnitDelta = measurementUnitDelta;
	}

	public long getMeasurementUnitLmd() {
		return measurementUnitLmd;
	}

	public void setMeasurementUnitLmd(long measurementUnitLmd) {
		this.measurementUnitLmd = measurementUnitLmd;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getStatusDelta() {
		return statusDelta;
	}

	public void setStatusDelta(long statusDelta) {
		this.statusDelta = statusDelta;
	}

	public long getStatusLmd() {
		return statusLmd;
	}

	public void setStatusLmd(long statusLmd) {
		this.statusLmd = statusLmd;
	}
}
