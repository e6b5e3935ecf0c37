/*
 * Equality where two nulls are equal and null never equals non-null.
 */
package fr.hk.cat;

/**
 * Null-safe equality.
 */
public final class ValueEquality {

	private ValueEquality() {}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
