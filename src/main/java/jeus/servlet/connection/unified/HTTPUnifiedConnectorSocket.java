/*
 * A unified connector socket that also stores a flag for whether the selector is working on it,
 * and the RequestHeader that is being parsed on the connection. Both are plain fields with no
 * synchronization, and both start out false and null until a caller sets them.
 */
package jeus.servlet.connection.unified;

import java.io.IOException;
import java.io.InputStream;

import jeus.servlet.engine.RequestHeader;
import jeus.transport.unification.UnifiedTransportSocket;

public class HTTPUnifiedConnectorSocket extends UnifiedConnectorSocket implements SelectorWorking, RequestHeaderSocket {
	private RequestHeader requestHeader;
	private boolean isSelectorWorking;

	public HTTPUnifiedConnectorSocket(UnifiedTransportSocket uTSocket, UnifiedConnector connector, InputStream inputStream) throws IOException {
		super(uTSocket, connector, inputStream);
	}

	@Override
	public boolean isSelectorWorking() {
		return this.isSelectorWorking;
	}

	@Override
	public void setSelectorWorking(boolean selectorWorking) {
		this.isSelectorWorking = selectorWorking;
	}

	public RequestHeader getRequestHeader() {
		return requestHeader;
	}

	/**
	 * Keeping the header on the socket lets the parsing state live from one read callback to the
	 * next on the same connection.
	 */
	public void setRequestHeader(RequestHeader requestHeader) {
		this.requestHeader = requestHeader;
	}
}
