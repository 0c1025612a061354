package jeus.servlet.engine;

/**
 * The result of parsing a part of a request: an HTTP status code (0 when there is no
 * error), the HTTP/2 error code to reset the stream or the connection with (0 when
 * there is none), and a message describing the error.
 */
public class ErrorCodeAndMessage {
	/**
	 * Instances are immutable, so this one instance serves every parse without error.
	 */
	public static final ErrorCodeAndMessage OK = new ErrorCodeAndMessage(0, 0, null);

	private final int code;
	private final int http2Code;
	private final String message;

	/**
	 * For errors with no HTTP/2 code, which is then 0.
	 */
	public ErrorCodeAndMessage(int code, String message) {
		this(code, 0, message);
	}

	public ErrorCodeAndMessage(int code, int http2Code, String message) {
		this.code = code;
		this.http2Code = http2Code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public int getHttp2Code() {
		return http2Code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "ErrorCodeAndMessage[code=" + code + ", http2Code=" + http2Code + ", message=" + message + "]";
	}
}
