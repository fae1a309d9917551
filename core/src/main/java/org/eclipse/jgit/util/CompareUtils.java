package org.eclipse.jgit.util;

/**
 * Various equality helpers.
 *
 */
public class CompareUtils {

	/**
	 * A {@code null}-safe equality comparison of the given objects; returning
	 * {@code true} if both are {@code null} or equal via {@link Object#equals(Object)},
	 * {@code false} otherwise.
	 *
	 * @param <E>
	 *            type of object being compared
	 * @param obj1
	 *            object 1
	 * @param obj2
	 *            object 2
	 * @return true if {@code obj1.equals(obj2)} or if both args are null;
	 *         false otherwise
	 */
	public static <E> boolean areEqual(E obj1, E obj2) {
		// && binds tighter than ||, so equals() is only reached when obj1 is non-null. == covers
		// both-null and same instance.
		return obj1 == obj2 || obj1 != null && obj1.equals(obj2);
	}

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private CompareUtils() {
		// empty constructor
	}
}
