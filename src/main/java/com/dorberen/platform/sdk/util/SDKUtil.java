/*
 * Only null and the zero-length string count as empty; a string of spaces does not.
 */
package com.dorberen.platform.sdk.util;

public class SDKUtil {
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
