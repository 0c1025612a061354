package jeus.servlet.engine;

/**
 * HTTP protocol versions of a request. The value orders the versions
 * (e.g. a value below {@link #HTTP11} means an HTTP/1.0 or older request) and
 * the string is the protocol token as it appears in the request line.
 */
public enum ProtocolVersion {
	/** a request line without protocol token (treated like HTTP/0.9) */
	EMPTY(0, ""),
	HTTP09(9, "HTTP/0.9"),
	HTTP10(10, "HTTP/1.0"),
	HTTP11(11, "HTTP/1.1"),
	HTTP20(20, "HTTP/2.0"),
	/** a protocol token that is not recognized */
	UNKNOWN(-1, "UNKNOWN");

	/**
	 * UNKNOWN has -1, which is below every known version, so a check such as "value below HTTP11"
	 * includes it.
	 */
	private final int value;
	private final String string;

	ProtocolVersion(int value, String string) {
		this.value = value;
		this.string = string;
	}

	public int getValue() {
		return value;
	}

	public String getString() {
		return string;
	}

	@Override
	public String toString() {
		// The protocol token is returned, for example "HTTP/1.1" for HTTP11.
		return string;
	}
}
