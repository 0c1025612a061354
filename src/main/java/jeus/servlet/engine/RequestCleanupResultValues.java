package jeus.servlet.engine;

/**
 * The outcome of cleaning up a request after its processing.
 */
public enum RequestCleanupResultValues {
	/** the response was finished; the connection can be handled as usual */
	OKAY,
	/** the response was not completely finished by this thread; the connection must be left alone */
	OKAY_BUT_DO_NOT_HANDLE_CONNECTION,
	/** an I/O error occurred while finishing the response */
	IO_EXCEPTION,
	/** an unexpected error occurred while finishing the response */
	SYSTEM_ERROR
}
