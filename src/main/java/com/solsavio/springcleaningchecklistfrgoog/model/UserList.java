/*
 * Plain data holder with no checks of its own. Each synced value (order, ownerStatus, status,
 * appId) sits beside its own Delta and Lmd fields, so each one can be stamped on its own. Numbers
 * that are never set read 0.
 */
package com.solsavio.springcleaningchecklistfrgoog.model;

/**
 * The share of a list with one user, one row of scl_user_list. Owner status 1 is the owner;
 * status 2 is a removed share.
 */
public class UserList {
	private long id;
	private String emailId;
	/**
	 * Text link id of the shared list: the same kind of key the tests pass to address a list,
	 * instead of its row id.
	 */
	private String myListsLinkId;
	/**
	 * Set independently of the per-value Delta fields; nothing here keeps them in step, so the
	 * caller must.
	 */
	private long maxDelta;
	/**
	 * orderDelta and orderLmd belong to this value alone.
	 */
	private int order;
	private long orderDelta;
	private long orderLmd;
	private int ownerStatus;
	private long ownerStatusDelta;
	private long ownerStatusLmd;
	/**
	 * Kept apart from ownerStatus, each with its own stamps, so removing a share and changing
	 * ownership are tracked separately.
	 */
	private int status;
	private long statusDelta;
	private long statusLmd;
	private int appId;
	private long appIdDelta;
	private long appIdLmd;

	public void setId(long id) {
		this.id = id;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public void setMyListsLinkId(String myListsLinkId) {
		this.myListsLinkId = myListsLinkId;
	}

	public long getMaxDelta() {
		return maxDelta;
	}

	public void setMaxDelta(long maxDelta) {
		this.maxDelta = maxDelta;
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

	public int getOwnerStatus() {
		return ownerStatus;
	}

	public void setOwnerStatus(int ownerStatus) {
		this.ownerStatus = ownerStatus;
	}

	public long getOwnerStatusDelta() {
		return ownerStatusDelta;
	}

	public void setOwnerStatusDelta(long ownerStatusDelta) {
		this.ownerStatusDelta = ownerStatusDelta;
	}

	public long getOwnerStatusLmd() {
		return ownerStatusLmd;
	}

	public void setOwnerStatusLmd(long ownerStatusLmd) {
		this.ownerStatusLmd = ownerStatusLmd;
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

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public long getAppIdDelta() {
		return appIdDelta;
	}

	public void setAppIdDelta(long appIdDelta) {
		this.appIdDelta = appIdDelta;
	}

	public long getAppIdLmd() {
		return appIdLmd;
	}

	public void setAppIdLmd(long appIdLmd) {
		this.appIdLmd = appIdLmd;
	}
}
