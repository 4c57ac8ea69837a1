package com.zennera.datasecurityplus.endpoint.utils;

public class EndPointCommonUtil {

	/**
	 * Only static helpers; the private constructor keeps the class from being instantiated.
	 */
	private EndPointCommonUtil() {

	}

	/**
	 * Tidies a name a user typed: leading and trailing white space is dropped and each run of
	 * white space inside it becomes one space, so "  My   Policy " and "My Policy" are the same
	 * name for the duplicate-name checks. A null name stays null.
	 */
	public static String trimAdvanced(String name) {
		if (name == null) {
			return null;
		}
		return name.trim().replaceAll("\\s+", " ");
	}
}
