/*
 * Plain holder for the entry last copied or cut: its row id, its name and whether a paste copies
 * or moves it.
 */
package com.solsavio.springcleaningchecklistfrgoog.model;

import android.content.Context;

/**
 * Holds what the three kinds of pasteable share; the subclass tells which kind was copied.
 */
public abstract class Pasteable implements IPasteable {
	private long id;
	private String name;
	/**
	 * 1 means copy and 2 means move, as the paste tests use it.
	 */
	private int copyOrMove;
	private Context context;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCopyOrMove() {
		return copyOrMove;
	}

	public void setCopyOrMove(int copyOrMove) {
		this.copyOrMove = copyOrMove;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
