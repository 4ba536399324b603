package com.telmerex.util;

/**
 * Static String helpers.
 */
public final class StringUtils {

	private StringUtils() {
		//Static helpers only
	}

	/**
	 * @param value text to check
	 * @return true if the value is null or ""
	 */
	public static boolean isEmpty(String value) {
		// Whitespace-only text such as " " counts as not empty.
		return value == null || value.isEmpty();
	}

	/**
	 * @param value text to check
	 * @return true if the value is neither null nor ""
	 */
	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}
}
