package com.solsavio.springcleaningchecklistfrgoog.model;

/**
 * A copied or moved category.
 */
public class PasteableCategory extends Pasteable {
}
