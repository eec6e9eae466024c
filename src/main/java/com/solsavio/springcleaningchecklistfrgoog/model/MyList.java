/*
 * Holds one list row in memory: title and status each carry a Delta and an Lmd value, and four
 * long counters sit beside them for sync. clientDeltaSyncedWithServer has the same name as a
 * ListDto property, which holds it as text.
 */
package com.solsavio.springcleaningchecklistfrgoog.model;

/**
 * A list, one row of scl_my_lists, with its client and server delta counters.
 */
public class MyList {
	private long id;
	/**
	 * Category and ItemList reach a list through a string field of the same name.
	 */
	private String myListsLinkId;
	/**
	 * order is an int with no Delta or Lmd companion, unlike the order of a Category or ItemList.
	 */
	private int order;
	/**
	 * maxDelta is a single long for the row, beside the title and status deltas.
	 */
	private long maxDelta;
	private String title;
	private long titleDelta;
	private long titleLmd;
	private int status;
	private long statusDelta;
	private long statusLmd;
	/**
	 * The four counters are longs and start at 0 in a new instance. Nothing here ties them
	 * together, so any relation between them must be kept by the code that sets them.
	 */
	private long currentLatestClientDelta;
	private long clientDeltaSentToServer;
	private long clientDeltaSyncedWithServer;
	private long serverDeltaAlreadySyncedWithClient;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMyListsLinkId() {
		return myListsLinkId;
	}

	public void setMyListsLinkId(String myListsLinkId) {
		this.myListsLinkId = myListsLinkId;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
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

	public long getCurrentLatestClientDelta() {
		return currentLatestClientDelta;
	}

	public void setCurrentLatestClientDelta(long currentLatestClientDelta) {
		this.currentLatestClientDelta = currentLatestClientDelta;
	}

	public void setClientDeltaSentToServer(long clientDeltaSentToServer) {
		this.clientDeltaSentToServer = clientDeltaSentToServer;
	}

	public long getClientDeltaSyncedWithServer() {
		return clientDeltaSyncedWithServer;
	}

	public void setClientDeltaSyncedWithServer(long clientDeltaSyncedWithServer) {
		this.clientDeltaSyncedWithServer = clientDeltaSyncedWithServer;
	}

	public long getServerDeltaAlreadySyncedWithClient() {
		return serverDeltaAlreadySyncedWithClient;
	}

	public void setServerDeltaAlreadySyncedWithClient(long serverDeltaAlreadySyncedWithClient) {
		this.serverDeltaAlreadySyncedWithClient = serverDeltaAlreadySyncedWithClient;
	}
}
