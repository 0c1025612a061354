package jeus.servlet.engine;

import javax.servlet.http.HttpServletResponse;

/**
 * Thrown when the HTTP version of a request is not supported (505).
 */
public class HttpVersionNotSupportedException extends AbnormalRequestException {
	private static final long serialVersionUID = 70L;

	public HttpVersionNotSupportedException(String msg) {
		// The status is always 505.
		super(HttpServletResponse.SC_HTTP_VERSION_NOT_SUPPORTED, msg);
	}
}
