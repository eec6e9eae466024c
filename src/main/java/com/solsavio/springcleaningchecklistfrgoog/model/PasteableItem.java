package com.solsavio.springcleaningchecklistfrgoog.model;

/**
 * A copied or moved item.
 */
public class PasteableItem extends Pasteable {
}
