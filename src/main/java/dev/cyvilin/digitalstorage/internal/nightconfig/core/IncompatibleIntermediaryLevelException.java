/*
 * Unchecked exception that carries only a message, with no cause.
 */
package dev.cyvilin.digitalstorage.internal.nightconfig.core;

public final class IncompatibleIntermediaryLevelException extends RuntimeException {

	public IncompatibleIntermediaryLevelException(String msg) {
		super(msg);
	}
}
