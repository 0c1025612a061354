/*
 * A unified connector socket that carries the RequestHeader parsed on a TCP connection.
 * TCPUnifiedConnectorContentReader stores the header here so that it lasts from one read callback
 * to the next.
 */
package jeus.servlet.connection.unified;

import java.io.IOException;
import java.io.InputStream;

import jeus.servlet.engine.RequestHeader;
import jeus.transport.unification.UnifiedTransportSocket;

public class TCPUnifiedConnectorSocket extends UnifiedConnectorSocket implements RequestHeaderSocket {
	private RequestHeader requestHeader;

	public TCPUnifiedConnectorSocket(UnifiedTransportSocket uTSocket, UnifiedConnector connector, InputStream inputStream) throws IOException {
		super(uTSocket, connector, inputStream);
	}

	public RequestHeader getRequestHeader() {
		return requestHeader;
	}

	public void setRequestHeader(RequestHeader requestHeader) {
		this.requestHeader = requestHeader;
	}
}
