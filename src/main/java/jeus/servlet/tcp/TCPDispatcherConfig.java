package jeus.servlet.tcp;

import jeus.annotation.Published;

/**
 * This class defines the request or configuration protocol. This class must
 * implement in order to receive or send request or information protocol with
 * Jeus external system through TCP communication protocol.
 */
@Published
public abstract class TCPDispatcherConfig {
	/**
	 * This is the init method for TCPDispatcherConfig.
	 */
	public abstract void init();

	/**
	 * This method returns the header byte size.
	 * 
	 * @return header byte size.
	 */
	public abstract int getHeaderLength();

	/**
	 * This method returns the length of body.<br>
	 * This value must be positive.<br>
	 * This will return Integer.MAX_VALUE if the value of 'Content-length' is
	 * exceeds the Integer.MAX_VALUE, or not defined at http header of the HTTP
	 * package.
	 * 
	 * @param header
	 *            the header of the requested packet.
	 * @return length of body. (positive or Integer.MAX_VALUE or Integer.MIN_VALUE)
	 * @see #getBodyLengthLong(byte[] header) 
	 */
	public abstract int getBodyLength(byte[] header);

	/**
	 * This method returns the length of body(long type).<br>
	 * This value must be positive.<br>
	 * This will return 0 if the value of 'Content-length' is not defined at http header of the HTTP package.
	 * 
	 * @param header
	 *            the header of the requested packet.
	 * @return length of body. (positive)
	 */
	public abstract long getBodyLengthLong(byte[] header);

	/**
	 * This method returns the Context-Path of request.<br>
	 * 
	 * @param header
	 *            the header of the requested packet.
	 * @return Context-Path of request.<br>
	 *         "" or "/" if there is no context path.
	 */
	public abstract String getContextPath(byte[] header);

	/**
	 * This method returns the Servlet-Path of request.<br>
	 * 
	 * @param header
	 *            the header of the requested packet.
	 * @return Servlet-Path of request.<br>
	 *         "" or "/" if there is no servlet path.
	 */
	public abstract String getServletPath(byte[] header);

	/**
	 * This method returns the path-info of request.<br>
	 * 
	 * @param header
	 *            the header of the requested packet.
	 * @return path-info of request.<br>
	 *         "", "/" or null if there is no path-info.
	 */
	public abstract String getPathInfo(byte[] header);

	/**
	 * This method returns the session id.<br>
	 * 
	 * @param header
	 *            the header of the requested packet.
	 * @return session id.<br>
	 *         null if there is no session id.
	 */
	public abstract String getSessionId(byte[] header);

	/**
	 * This method is used if the connection must not be terminated after the
	 * return of the service servlet method. Default value is false. ( Null
	 * method )
	 * 
	 * @return true if the socket connection must still continue after the
	 *         return of the service servlet method. false if the client
	 *         connection must be terminated.
	 */
	public boolean isPersistentConnection() {
		return false;
	}

	/**
	 * Reads four bytes big-endian as a signed int; buf must hold bytes off to off+3. Example: 00
	 * 00 01 02 gives 258, and FF FF FF FF gives -1.
	 */
	protected int getInt(byte[] buf, int off) {
		int ch1 = buf[off] & 0xff;
		int ch2 = buf[off + 1] & 0xff;
		int ch3 = buf[off + 2] & 0xff;
		int ch4 = buf[off + 3] & 0xff;
		// Adding is equivalent to OR-ing here, because the shifted bytes never overlap.
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
	}
	
	/**
	 * Eight bytes big-endian. The low word is masked so that its sign does not borrow from the
	 * high word. Example: high 1 and low -1 give 4294967296 + 4294967295 = 8589934591.
	 */
	protected long getLong(byte[] buf, int off) {
		return ((long)getInt(buf, off) << 32) + (0xFFFFFFFFL & getInt(buf, off + 4));
	}

	/**
	 * Uses the platform default charset. trim() strips leading and trailing characters up to the
	 * space character, which includes padding NULs.
	 */
	protected String getString(byte[] buf, int off, int len) {
		return new String(buf, off, len).trim();
	}
}
