/*
 * Stateless static helpers. One sentinel, NOT_SET, marks an unset number, and the validity check
 * and the float parser agree on it, so bad input and missing input look the same. The rest wrap
 * the clock, random UUIDs and an MD5 hex digest.
 */
package com.solsavio.springcleaningchecklistfrgoog.utility;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Small helpers shared by the data layer and the purchasing helper.
 */
public class GeneralUtility {

	/** The value the schema and addNewItem use for a quantity or amount that is not set. */
	public static final float NOT_SET = -1999999.0F;

	/** Text is valid when it is not null and not blank. */
	public static boolean isValid(String value) {
		// "  " trims to length 0 and is invalid.
		return value != null && value.trim().length() > 0;
	}

	/** A quantity or measurement amount is valid unless it is the "not set" value. */
	public static boolean isValid(float value) {
		// Exact comparison: 0 and any other negative value count as valid.
		return value != NOT_SET;
	}

	/** The number in the text, or the "not set" value for empty or non-numeric text. */
	public static float getFloatValue(String value) {
		if (isValid(value)) {
			try {
				return Float.parseFloat(value.trim());
			} catch (NumberFormatException e) {
				// not a number: not set
			}
		}
		return NOT_SET;
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/** The lowercase hex MD5 of the text's UTF-8 bytes. */
	public static String md5(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the value positive and %032x pads with leading zeros, so the result
			// is always 32 hex characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
