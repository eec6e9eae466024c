/*
 * Thin wrapper over opencsv's CSVReader: rows come back as cell arrays until null at the end,
 * malformed quoting surfaces as CsvValidationException, and close also closes the wrapped reader.
 */
package com.solsavio.springcleaningchecklistfrgoog.utility;

import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads CSV rows from a reader; the parsing is opencsv's.
 */
public class CsvReader {
	private final CSVReader reader;

	public CsvReader(Reader reader) {
		this.reader = new CSVReader(reader);
	}

	/** The next row's cells, or null at the end. */
	public String[] readNext() throws IOException, CsvValidationException {
		return reader.readNext();
	}

	public void close() throws IOException {
		reader.close();
	}
}
