/* Stand-in for the maker's core module (com.dradavo.core): string checks. */
package com.dradavo.core.util;

public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean isInteger(String value) {
		return value != null && value.matches("-?\\d+");
	}
}
