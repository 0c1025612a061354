/*
 * Response for the TCP connector that keeps the dispatcher config, a raw header array set by the
 * caller, and a close-on-exit flag; its start time is read from the associated request.
 */
package jeus.servlet.tcp;

import java.io.IOException;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.io.TmaxOutputStream;
import jeus.servlet.engine.io.WebServerOutputStream;

/**
 * JEUS TCP Connector implementation class of HttpServletResponse interface.
 * 
 */

public class TmaxServletResponse extends HttpServletResponseImpl {
	
	protected transient TCPDispatcherConfig config;
	protected byte[] tmaxHeader; // tmax-specific
	
	protected boolean doClose;
	
	
	public TmaxServletResponse(WebContainerManager webContainerMngr, TCPDispatcherConfig config, WebServerOutputStream out) {
		super(webContainerMngr, out);
		this.config = config;
	}
	public byte[] getTmaxHeader() {
		return tmaxHeader;
	}
	public void setTmaxHeader(byte[] header)  {
		this.tmaxHeader = header;
	}

	public void closeOnExit() throws IOException {
		// Only records the flag that isCloseOnExit reports; nothing is closed here.
		doClose = true;
	}

	public boolean isCloseOnExit() {
		return doClose;
	}

	public void clearing() {
	}

	public void clearing(boolean socketReused) {
		((TmaxOutputStream) out).clearing(socketReused);
		// Clears the output stream, which must be a TmaxOutputStream, before clearing the
		// superclass state with the same flag.
		super.clearing(socketReused);
	}

	public void setStartTime(long startTime) {
	}
	
	/**
	 * setStartTime discards its argument, so this value always comes from the request.
	 */
	public long getStartTime() {
		return request.getStartTime();
	}
}
