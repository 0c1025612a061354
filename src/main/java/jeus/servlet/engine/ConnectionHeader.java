package jeus.servlet.engine;

/**
 * Tokens of the HTTP <code>Connection</code> header that decide whether a connection is kept alive.
 */
public enum ConnectionHeader {
	CLOSE("close"),
	KEEP_ALIVE("keep-alive");

	private final String token;

	ConnectionHeader(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return token;
	}
}
