package com.solsavio.springcleaningchecklistfrgoog.model;

/**
 * A copied or moved list.
 */
public class PasteableList extends Pasteable {
}
