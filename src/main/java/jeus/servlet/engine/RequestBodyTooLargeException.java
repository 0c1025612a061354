package jeus.servlet.engine;

import javax.servlet.http.HttpServletResponse;

/**
 * Thrown when the body of a request is larger than what the container accepts (413).
 */
public class RequestBodyTooLargeException extends AbnormalRequestException {
	private static final long serialVersionUID = 70L;

	public RequestBodyTooLargeException(String msg) {
		// The status is always 413; only the message varies.
		super(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, msg);
	}
}
