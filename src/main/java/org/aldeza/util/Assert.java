package org.aldeza.util;

/**
 * Checks that throw AssertionFailedError when they fail.
 */
public final class Assert {
	private Assert() {
	}

	public static void assert_(String message, boolean condition) {
		if (!condition) {
			throw new AssertionFailedError(message);
		}
	}

	public static void notNull(Object o) {
		assert_("null", o != null);
	}
}
