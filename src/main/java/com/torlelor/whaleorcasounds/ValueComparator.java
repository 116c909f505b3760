/*
 * Compares two possibly null values; two nulls count as equal.
 */
package com.torlelor.whaleorcasounds;

public class ValueComparator {

	// Null-safe equality
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
