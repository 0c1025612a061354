/*
 * Web server stream for a direct TCP connection that uses no web server header: the header size is
 * 0 and the header and finish hooks do nothing.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

public class TCPOutputStream extends WebServerOutputStream {

	public TCPOutputStream(OutputStream os, int bufSize, int timeOut) {
		super(os, bufSize, timeOut, false, false);
		initializeAdaptor();
	}

	public final int getWebServerHeaderSize() {
		return 0;
	}

	public void clearing() {
	}

	/**
	 * Closes the underlying stream only when the connection is not being pooled. Close errors are
	 * ignored.
	 */
	public void clearing(boolean isPool) {
		try {
			if (!isPool && out != null) {
				out.close();
				out = null;				
			}
		} catch (IOException ioe) {}
	}

    protected final void webServerFinish() {}

    public final void setWebServerHeader(boolean finished, int length, int statusCode, byte[] wjpHeader) {}
}
