package jeus.servlet.connector;

import java.io.IOException;

/**
 * This is the extension to IOException intended to stop web connector thread.
 */
public class CancelThreadException extends IOException {
	/**
	 * the default constructor that creates a new CancelThreadException instance
	 */
	public CancelThreadException() {
		// As an IOException, this passes through plain catch(IOException) blocks unless they check
		// for this type first.
		super();
	}

	/*
	 * the constructor that initialize a new CancelThreadException instance with specified message
	 * @param message the message for this exception
	 */
	public CancelThreadException(String message) {
		super(message);
	}
}
