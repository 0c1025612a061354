package jeus.servlet.connector;

import java.io.IOException;

/**
 * 
 * This exception is thrown when the number of connection is over max size and is not able to make a new connection.
 *
 */
public class MaxConnectionReachedException extends IOException {
	
	/**
	 * Being an IOException, it reaches existing I/O error handlers without extra catch clauses.
	 */
	public MaxConnectionReachedException() {
		super();
	}
	
	public MaxConnectionReachedException(String message) {
		super(message);
	}

}
