/*
 * Unchecked exception carrying only a message, also marked with the NoStackTraceException
 * interface.
 */
package jeus.servlet.session.exception;

import jeus.servlet.common.NoStackTraceException;

public class SessionCreationException extends RuntimeException implements NoStackTraceException {
	public SessionCreationException(String msg) {
		super(msg);
	}
}
