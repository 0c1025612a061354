/*
 * Holds prebuilt HTTP header and body byte arrays plus an unlimited-buffering flag in final
 * fields; the arrays are stored and returned as given, so every caller shares the same array
 * instances.
 */
package jeus.servlet.engine.io;

public class ReusableResponseObjects {
	private final byte[] httpHeader;
	private final byte[] httpBody;

	private final boolean forceUnlimitedBuffering; // we might not want to limit buffering 

	public ReusableResponseObjects(byte[] httpHeader, byte[] httpBody, boolean forceUnlimitedBuffering) {
		this.httpHeader = httpHeader;
		this.httpBody = httpBody;
		this.forceUnlimitedBuffering = forceUnlimitedBuffering;
	}

	public byte[] getHttpHeader() {
		return httpHeader;
	}

	public byte[] getHttpBody() {
		return httpBody;
	}

	public boolean isForceUnlimitedBuffering() {
		return forceUnlimitedBuffering;
	}
}
