package jeus.servlet.engine;

/**
 * Events delivered to the read and write listeners of non-blocking I/O.
 */
public enum NIO_EVENT_TYPE {
	/** data can be read, or written */
	AVAILABLE,
	/** all the request body has been read */
	ALL_READ,
	/** an error occurred */
	ERROR
}
