package com.zennera.datasecurityplus.endpoint.utils;

import java.util.Comparator;

/**
 * Orders keys that are mostly numbers written as strings (profile type ids), so "2" comes before
 * "10"; a number comes before a word, and two words compare as text. Only equal strings compare
 * as 0, so a TreeMap keyed by it finds each key again.
 */
public class StringComparator implements Comparator<String> {

	@Override
	public int compare(String first, String second) {
		boolean firstIsNumber = first.matches("\\d+");
		boolean secondIsNumber = second.matches("\\d+");
		if (firstIsNumber && secondIsNumber) {
			// BigInteger, so digit runs longer than a long still compare by value without
			// overflow.
			int result = new java.math.BigInteger(first).compareTo(new java.math.BigInteger(second));
			// Equal values with different text, as "7" and "007", fall back to text order so they
			// stay distinct keys.
			return result != 0 ? result : first.compareTo(second);
		}
		if (firstIsNumber != secondIsNumber) {
			return firstIsNumber ? -1 : 1;
		}
		return first.compareTo(second);
	}
}
