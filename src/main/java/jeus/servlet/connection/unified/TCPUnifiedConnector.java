/*
 * Sets up the unified connector for a raw TCP servlet listener. It creates a TCP thread pool
 * manager from the descriptor. Its handler creator ties each connection to a TCP timeout action
 * and a TCP content reader. Its network protocol accepts any incoming buffer, and the streams it
 * hands out are the original ones without any wrapping.
 */
package jeus.servlet.connection.unified;

import java.io.IOException;
import java.io.InputStream;

import jeus.io.buffer.Buffer;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.TCPThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.transport.TransportException;
import jeus.transport.unification.UnifiedTransportSocket;
import jeus.transport.unification.protocol.NetworkProtocol;

public class TCPUnifiedConnector extends UnifiedConnector {
	/**
	 * One shared static instance serves as the protocol for every TCPUnifiedConnector.
	 */
	private static final NetworkProtocol instance = new TCPServletProtocol();

	public TCPUnifiedConnector(WebContainerManager webContainerMngr, ConnectionDescriptor desc)
	throws ContainerException {
		super(webContainerMngr, desc, false);
		// This assignment runs after the super constructor, and newUnifiedConnectorHandlerCreator
		// casts this field to TCPThreadPoolManager.
		poolManager = new TCPThreadPoolManager(webContainerMngr, desc);
	}

	@Override
	protected UnifiedConnectorHandlerCreator newUnifiedConnectorHandlerCreator() {
		return new TCPUnifiedConnectorHandlerCreator(
				new TCPUnifiedConnectorTimeoutAction(connDesc.getListenerId(), this),
				(TCPThreadPoolManager)poolManager);
	}

    @Override
    protected InputStream makeBufferedInputStream(InputStream originalInputStream) {
        // The original stream is passed through with no buffering.
        // TCPUnifiedConnectorContentReader later wraps it in a ParsedServletInputStream.
        return originalInputStream;
    }

    public NetworkProtocol getProtocol() {
		return instance;
	}

	private static class TCPServletProtocol implements NetworkProtocol {
		public String getName() { return  "TCP-Servlet"; }
		public boolean isExclusive() { return true; }
		/**
		 * Returns OK for every buffer without looking at it, so this protocol claims each
		 * connection it is asked about.
		 */
		public NetworkProtocol.Result recognize(Buffer buf) throws TransportException {
			return NetworkProtocol.Result.OK;
		}
	}

    protected UnifiedConnectorSocket makeUnifiedSocket(UnifiedTransportSocket uTSocket, InputStream inputStream) throws IOException {
		return new TCPUnifiedConnectorSocket(uTSocket, this, inputStream);
	}
}
