/*
 * Lets paste code handle a copied or moved list, category or item through one type by reading and
 * setting its id, name and copy-or-move flag; setContext passes in an Android Context.
 */
package com.solsavio.springcleaningchecklistfrgoog.model;

import android.content.Context;

/**
 * What was copied or moved, as DBHelper.getPasteable reads it back from the copy/move record:
 * the id and name of the list, category or item, and whether it is a copy (1) or a move (2).
 */
public interface IPasteable {
	public long getId();
	public void setId(long id);
	public String getName();
	public void setName(String name);
	public int getCopyOrMove();
	public void setCopyOrMove(int copyOrMove);
	public void setContext(Context context);
}
