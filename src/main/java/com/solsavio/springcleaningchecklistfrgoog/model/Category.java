/*
 * Holds one category row in memory, keeping each synced property together with a Delta and an Lmd
 * value of type long. The link fields are strings and status and order are ints, while a
 * CategoryDto carries its properties as text.
 */
package com.solsavio.springcleaningchecklistfrgoog.model;

/**
 * A category of a list, one row of scl_category. The list link id is the category's own C_ID;
 * myListsLinkId is the ML_ID of the list that holds it.
 */
public class Category {
	/**
	 * id is a long row id, separate from the string link ids.
	 */
	private long id;
	/**
	 * listLinkId has no Delta or Lmd companion; myListsLinkId, title, status and order each have
	 * both.
	 */
	private String listLinkId;
	private String myListsLinkId;
	private long myListsLinkIdDelta;
	private long myListsLinkIdLmd;
	/**
	 * maxDelta is a single long for the whole row, kept beside the per-property deltas.
	 */
	private long maxDelta;
	private String title;
	private long titleDelta;
	private long titleLmd;
	/**
	 * status is an int here, while CategoryDto holds status as a string.
	 */
	private int status;
	private long statusDelta;
	private long statusLmd;
	/**
	 * order is an int with its own Delta and Lmd, and every numeric field is 0 until it is set.
	 */
	private int order;
	private long orderDelta;
	private long orderLmd;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getListLinkId() {
		return listLinkId;
	}

	public void setListLinkId(String listLinkId) {
		this.listLinkId = listLinkId;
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

	public long getMaxDelta() {
		return maxDelta;
	}

	public void setMaxDelta(long maxDelta) {
		this.maxDelta = maxDelta;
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
}
