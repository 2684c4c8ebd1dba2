/*
 * Defines an Error subclass that carries only a message string.
 */
package org.aldeza.util;

public class AssertionFailedError extends Error {

	public AssertionFailedError(String msg) {
		super(msg);
	}
}
