/*
 * Serves HTTP listeners on the unified transport, with optional HTTP/2. Construction installs an
 * HTTP thread pool manager and, only when the descriptor carries HTTP/2 settings, builds the
 * settings and a write processor named after the listener. These, with a timeout action bound to
 * this connector, are handed to the handler creator. Accepted transport sockets become HTTP
 * connector sockets reading the stream without added buffering.
 */
package jeus.servlet.connection.unified;

import java.io.IOException;
import java.io.InputStream;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.unified.http2.Http2Settings;
import jeus.servlet.connection.unified.http2.Http2WriteProcessor;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.HttpThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.Http2Descriptor;
import jeus.servlet.engine.descriptor.HttpConnectionDescriptor;
import jeus.transport.unification.UnifiedTransportSocket;
import jeus.transport.unification.protocol.HTTP;
import jeus.transport.unification.protocol.NetworkProtocol;

public class HTTPUnifiedConnector extends UnifiedConnector {

	// Both stay null when no HTTP/2 descriptor is configured for the listener.
	private final Http2Settings serverSettings;
	private final Http2WriteProcessor http2WriteProcessor;

	public HTTPUnifiedConnector(final WebContainerManager webContainerMngr,
								final ConnectionDescriptor connDesc) throws ContainerException {
		super(webContainerMngr, connDesc, true);
		poolManager = new HttpThreadPoolManager(webContainerMngr, connDesc);
		// The descriptor must be an HttpConnectionDescriptor, or this cast throws
		// ClassCastException and the connector is never built.
		final Http2Descriptor http2Descriptor = ((HttpConnectionDescriptor)connDesc).getHttp2Descriptor();
		if(http2Descriptor != null) {
			serverSettings = new Http2Settings(http2Descriptor);
			http2WriteProcessor = new Http2WriteProcessor("Http2WriteProcessor for listener "+connDesc.getListenerId());
		} else {
			serverSettings = null;
			http2WriteProcessor = null;
		}
	}

	/**
	 * Same setup as the public constructor, which always passes true, but lets code in this
	 * package choose whether a workspace directory is needed.
	 */
	HTTPUnifiedConnector(final WebContainerManager webContainerMngr,
						 final ConnectionDescriptor connDesc,
						 final boolean needWorkspaceDirectory) throws ContainerException {
		super(webContainerMngr, connDesc, needWorkspaceDirectory);
		poolManager = new HttpThreadPoolManager(webContainerMngr, connDesc);
		final Http2Descriptor http2Descriptor = ((HttpConnectionDescriptor)connDesc).getHttp2Descriptor();
		if(http2Descriptor != null) {
			serverSettings = new Http2Settings(http2Descriptor);
			http2WriteProcessor = new Http2WriteProcessor("Http2WriteProcessor for listener "+connDesc.getListenerId());
		} else {
			serverSettings = null;
			http2WriteProcessor = null;
		}
	}

	@Override
	protected UnifiedConnectorHandlerCreator newUnifiedConnectorHandlerCreator() {
		// serverSettings and http2WriteProcessor are passed even when null, so the handler creator
		// sees HTTP/2 as off for this listener.
		return new HTTPUnifiedConnectorHandlerCreator(
				new HTTPUnifiedConnectorTimeoutAction(connDesc.getListenerId(), this),
				poolManager, serverSettings, http2WriteProcessor);
	}

	// Offers "h2" via ALPN only on secure listeners with HTTP/2 configured.
	@Override
	public String getNameForALPN() {
		if(isSecure() && serverSettings != null) {
			return "h2";
		} else {
			return super.getNameForALPN();
		}
	}

	@Override
	protected InputStream makeBufferedInputStream(final InputStream originalInputStream) {
		// Returns the original stream unwrapped, and makeUnifiedSocket receives it as its
		// bufferedInputStream argument.
		return originalInputStream;
	}

	@Override
	public boolean requireSequentialProcess() {
		// Answers false for every HTTP listener, whether or not HTTP/2 is configured.
		return false;
	}

	public NetworkProtocol getProtocol() {
		return HTTP.getInstance();
	}

	@Override
	protected UnifiedConnectorSocket makeUnifiedSocket(final UnifiedTransportSocket unifiedTransportSocket,
														final InputStream bufferedInputStream) throws IOException {
		return new HTTPUnifiedConnectorSocket(unifiedTransportSocket, this, bufferedInputStream);
	}
}
