/*
 * Stages of reading a request; RequestHeader stores and compares their int values.
 */
package jeus.servlet.engine;

public enum RequestParsingState {
	INITIAL(0x0), REQUEST_LINE_DONE(0x1), REQUEST_HEADER_DONE(0x2), REQUEST_DONE(0x3);

	private final int value;

	RequestParsingState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
