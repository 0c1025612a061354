package jeus.servlet.engine;

/**
 * Thrown when a request can not be served as it is. It carries the HTTP status code
 * that the error response is sent with.
 */
public class AbnormalRequestException extends Exception {
	private static final long serialVersionUID = 70L;

	private final int errorCode;

	/**
	 * errorCode is an HTTP status such as 400 or 505. Its range is not checked.
	 */
	public AbnormalRequestException(int errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	public AbnormalRequestException(int errorCode, String msg, Throwable cause) {
		super(msg, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
