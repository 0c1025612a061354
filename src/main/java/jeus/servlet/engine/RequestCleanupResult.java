/*
 * Carries the outcome of cleaning up a request together with the error behind it, if any. The two
 * shared constants cover the outcomes that have no error.
 */
package jeus.servlet.engine;

/**
 * The result of {@link RequestProcessor#cleanupRequest}: the outcome and the error that caused it, if any.
 */
public class RequestCleanupResult {
	/**
	 * Both constants have a null error, so toString prints only the value for them.
	 */
	public static final RequestCleanupResult OKAY = new RequestCleanupResult(RequestCleanupResultValues.OKAY, null);
	public static final RequestCleanupResult OKAY_BUT_DO_NOT_HANDLE_CONNECTION =
			new RequestCleanupResult(RequestCleanupResultValues.OKAY_BUT_DO_NOT_HANDLE_CONNECTION, null);

	private final RequestCleanupResultValues value;
	private final Throwable error;

	public RequestCleanupResult(RequestCleanupResultValues value, Throwable error) {
		this.value = value;
		this.error = error;
	}

	public RequestCleanupResultValues getValue() {
		return value;
	}

	public Throwable getError() {
		return error;
	}

	@Override
	public String toString() {
		return "RequestCleanupResult[" + value + (error != null ? ", " + error : "") + "]";
	}
}
