/*
 * Base for HTTP connectors that take connections from a shared unified transport server instead of
 * listening on their own socket. The constructor can prepare a per-listener workspace directory.
 * initParameters picks the transport server and builds an IO component creator and a selector, and
 * startConnector registers the connector as an accept listener. onAccept wraps each accepted
 * socket in a UnifiedConnectorSocket and registers a connector-level NIO handler on the
 * connector's own selector. When that handler reports content, receiveContent may move the socket
 * to the transport server's selector, then runs or queues a request processor.
 */
package jeus.servlet.connection.unified;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;

import jeus.io.Selector;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamHandler;
import jeus.io.helper.IOComponentCreator;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.server.Server;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.Connector;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.EmulatedBlockingOutputStream;
import jeus.servlet.engine.io.ExtendedBufferedInputStream;
import jeus.servlet.engine.io.ParsedServletInputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.transport.Transport;
import jeus.transport.TransportServer;
import jeus.transport.unification.UnifiedServerTransport;
import jeus.transport.unification.UnifiedTransportAcceptListener;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.UnifiedTransportSocket;
import jeus.util.LeftTime;
import jeus.util.file.FileUtils;
import jeus.util.message.JeusMessageBundles;
import jeus.util.server.JeusEnvironment;

public abstract class UnifiedConnector extends Connector implements UnifiedTransportAcceptListener, StreamContentReceiver {
	public static final String CONTENT_LEGNTH_BODY_FILE_EXT = ".tmp";
	
	/**
	 * This is the per-listener directory under the server's web NIO path, or null when the
	 * subclass passes false for needWorkspaceDirectory. onAccept hands it to every accepted
	 * socket.
	 */
	final File bodySavingDirectory;
	protected ThreadPoolManager poolManager;
	protected UnifiedTransportServer unifiedTransportServer;
	protected IOComponentCreator creator;
	/**
	 * This is the connector's own selector, created in initParameters. It is distinct from
	 * unifiedTransportServer.getSelector(), which getSelector returns.
	 */
	protected Selector selector;

	/**
	 * Each onAccept overwrites this field, so it holds only the handler of the most recently
	 * accepted connection.
	 */
	private StreamHandler unifiedConnectorStreamHandler;

	protected UnifiedConnector(WebContainerManager manager, ConnectionDescriptor desc, boolean needWorkspaceDirectory) throws ContainerException {
		super(manager, desc);
		
		if (needWorkspaceDirectory) {
			 String webNioDirPath = JeusEnvironment.currentServerContext().getWebNioDirPath();
			 // For listener id L the path is the server's web NIO directory plus the separator
			 // plus L, so each listener gets its own subdirectory.
			 webNioDirPath += File.separator + desc.getListenerId();
			 bodySavingDirectory = new File(webNioDirPath);
			 
			 // An existing directory is passed to deleteDirectoryRecursively with false. A missing
			 // one must be created by mkdirs, or construction fails with a ContainerException
			 // naming the path.
			 boolean exists = bodySavingDirectory.exists();
			 if(!exists && !bodySavingDirectory.mkdirs()) {
				 throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1029, new Object[]{webNioDirPath}));
			 }
			 if (exists) {
				 try {
					 FileUtils.deleteDirectoryRecursively(bodySavingDirectory, false);
				 } catch (IOException e) {
					 throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1049, new Object[]{webNioDirPath}), e);
				 }
			 }
		} else {
			bodySavingDirectory = null;
		}
	}

	@Override
	protected void initParameters(ConnectionDescriptor desc) throws ContainerException {
		connDesc = desc;

		String listenerRefName = connDesc.getServerListenerRefName();
		// An unknown listener reference name gives null here, and the code then falls back to the
		// server's base unified transport server.
		unifiedTransportServer = UnifiedTransportServer.getUnifiedTransportServer(listenerRefName);
		UnifiedTransportServer baseUnifiedTransportServer = Server.getInstance().getBaseUnifiedTransportServer();

		if (unifiedTransportServer == null) {
			unifiedTransportServer = baseUnifiedTransportServer;
		}
		
		// listeners on the base server listener or the SSL web admin listener are admin HTTP listeners
		if (baseUnifiedTransportServer == unifiedTransportServer || listenerRefName.equals("SSL_WEBADMIN")) {
			// listenerType comes from the superclass. A TCPListener on an admin listener aborts
			// initialization instead of being marked as admin HTTP.
			if ("TCPListener".equals(listenerType)) {
				throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1018, new Object[]{listenerId})); 
			}
			desc.setAdminHttp(true);
		}

		creator = unifiedTransportServer.createIOComponentCreator(connDesc.getListenerId());
		try {
			// Any Throwable, including errors, is rethrown as a ContainerException carrying the
			// listener id.
			selector = creator.createSelector(null, 1, false);
		} catch (Throwable t) {
			throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1051,
			                                        new Object[]{listenerId}), t);
		}
	}

	/**
	 * The port and SSL setting come from the shared transport server's config, not from the
	 * connection descriptor.
	 */
	@Override
	public int getPort() {
		return unifiedTransportServer.getConfig().getPort();
	}

	@Override
	public boolean isSecure() {
		return unifiedTransportServer.getConfig().isEnableSSL();
	}

	@Override
	public ThreadPoolManager[] getThreadPoolManager() {
		return new ThreadPoolManager[]{poolManager};
	}

	@Override
	public void init() throws ContainerException {
		// poolManager is never assigned in this class. A subclass must set it before init, destroy
		// or waitUntilWorkersDone run, or they throw NullPointerException.
		poolManager.createPool();
	}

	/**
	 * Registers this connector as an accept listener of the unified transport server.
	 */
	@Override
	public void startConnector() {
		unifiedTransportServer.register(this);
	}

	/**
	 * Connections are accepted by the unified transport server, so there is nothing to run here.
	 */
	@Override
	public void run() { }

	/**
	 * Unregisters this connector from the unified transport server and destroys the pool.
	 */
	@Override
	public void destroy() {
		// Unregistering first stops new accepts from reaching this connector before its pool is
		// destroyed.
		unifiedTransportServer.unregister(this);
		poolManager.destroy();
	}

	@Override
	public void waitUntilWorkersDone(LeftTime shutdownLeftTime) {
		poolManager.waitWorkerDestroy(shutdownLeftTime);
	}

	public boolean isSelectable() {
		return true;
	}

	public boolean needDirectDispatch() {
		return true;
	}

	public void onAccept(TransportServer transportServer, Transport transport) {
		UnifiedTransportSocket unifiedTransportSocket = ((UnifiedServerTransport) transport).getSocket();

		try {
			// The buffer size depends on isSecure; see makeBufferedInputStream.
			InputStream bufferedInputStream = makeBufferedInputStream(unifiedTransportSocket.getInputStream());

			UnifiedConnectorSocket connectorSocket = makeUnifiedSocket(unifiedTransportSocket, bufferedInputStream);
			connectorSocket.setBodySavingDirectory(bodySavingDirectory);

			// Passing this as the content receiver means reads on the new handler come back to
			// receiveContent. The new timeout action comes from newUnifiedConnectorHandlerCreator.
			NIOStreamHandler unifiedConnectorStreamHandler = creator.createStreamHandler(connectorSocket, this, newUnifiedConnectorHandlerCreator(), null);

			unifiedConnectorStreamHandler.setContinuousMessageRead(false);	// every thread get message.
			connectorSocket.setUnifiedConnectorStreamHandler(unifiedConnectorStreamHandler);	// for emulated blocking mode stream handling

			((UnifiedServerTransport) transport).separate();	// socket stream handler of unified transport server is removed.
			transport.start();	// Transport(and socket stream handler) state setting

			// Registration comes last, so the selector only sees a handler whose socket, output
			// stream and transport are already set up.
			unifiedConnectorStreamHandler.registerTo(selector);

			this.unifiedConnectorStreamHandler = unifiedConnectorStreamHandler;
		} catch (Throwable t) {
			// Failures are logged with the throwable at FINE, or without it at the message's own
			// level. If the transport was started it is stopped, and the exception is not
			// rethrown.
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, JeusMessage_WebContainer0._1050, unifiedTransportSocket, t);
			} else if (logger.isLoggable(JeusMessage_WebContainer0._1050_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1050_LEVEL, JeusMessage_WebContainer0._1050, unifiedTransportSocket);
			}

			if (transport.isRunning()) {
				try {
					transport.stop();
				} catch (Throwable ignore) { /* ignore error */ }
			}
		}
	}

	/**
	 * This is an override point for subclasses. receiveContent checks whether the returned socket
	 * implements SelectorWorking.
	 */
	protected UnifiedConnectorSocket makeUnifiedSocket(UnifiedTransportSocket unifiedTransportSocket, InputStream bufferedInputStream) throws IOException {
		return new UnifiedConnectorSocket(unifiedTransportSocket, this, bufferedInputStream);
	}

	StreamHandler getUnifiedConnectorStreamHandler() {
		return unifiedConnectorStreamHandler;
	}

	/**
	 * Creates the handler creator for the connector-level stream handler.
	 */
	protected UnifiedConnectorHandlerCreator newUnifiedConnectorHandlerCreator() {
		// This is called once per accepted connection. Each connection gets its own timeout
		// action, which its handler creator and all readers it builds share.
		return new UnifiedConnectorHandlerCreator(new UnifiedConnectorTimeoutAction(connDesc.getListenerId(), this));
	}

	/**
	 * get the protocol(name for ALPN) type for SSL connector
	 *
	 * @return protocol type for SSL connector
	 */
	public String getNameForALPN() {
		return null;
	}

	/**
	 * Wraps the original input stream in an {@link ExtendedBufferedInputStream},
	 * using the secure buffer size for SSL connectors.
	 */
	protected InputStream makeBufferedInputStream(InputStream originalInputStream) {
		return new ExtendedBufferedInputStream(
		                originalInputStream,
		                isSecure() ? ParsedServletInputStream.DEFAULT_SECURE_BUFFER_SIZE : ParsedServletInputStream.DEFAULT_BUFFER_SIZE);
	}

	public boolean requireSequentialProcess() {
		return true;
	}

	/**
	 * Hands a readable socket over to a request processor.
	 */
	public void receiveContent(Object obj, StreamHandler streamHandler, byte[] header) {
		UnifiedConnectorSocket unifiedConnectorSocket = (UnifiedConnectorSocket) obj;
		// UnifiedConnectorContentReader.parseMessage sets this flag to true before returning the
		// socket as obj.
		if (unifiedConnectorSocket.isNeedStreamHandlerExchange()) {
			// switch from the connector-level stream handler to the transport socket's stream handler
			streamHandler.unregister();
			NIOStreamHandler unifiedTransportStreamHandler;
			try {
				unifiedTransportStreamHandler = unifiedConnectorSocket.getStreamHandler();
				unifiedTransportStreamHandler.registerTo(unifiedTransportServer.getSelector());
			} catch (IOException e) {
				// If the move fails, the connector handler is closed with the cause and no request
				// processor is started.
				streamHandler.close(e);
				return;
			}

			// exchanging the streamHandler of the EmulatedBlockingOutputStream object
			OutputStream outputStream = unifiedConnectorSocket.getOutputStream();
			if (outputStream instanceof EmulatedBlockingOutputStream) {
				EmulatedBlockingOutputStream emulatedBlockingOutputStream = (EmulatedBlockingOutputStream) outputStream;
				// setUnifiedConnectorStreamHandler built this stream on the connector handler.
				// Repointing it sends later writes through the handler that now owns the socket.
				emulatedBlockingOutputStream.changeStreamHandler(unifiedTransportStreamHandler);
			}
		} else {
			// The swap succeeds only from BEFORE_RESPONSE_FINISHED. Once it succeeds, the worker's
			// later checkIfCloseSocketOrScheduleSocketByWorker returns SCHEDULE_SOCKET, and no
			// processor is started here.
			if (unifiedConnectorSocket.compareAndSetScheduleSocketState()) {
				if (logger.isLoggable(JeusMessage_WebContainer1._2211_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2211_LEVEL, JeusMessage_WebContainer1._2211, unifiedConnectorSocket);
				}

				return;
			}
		}

		// The selector-working flag is cleared only after the processor's run returns. Any socket
		// without that flag is queued on the pool.
		if (unifiedConnectorSocket instanceof SelectorWorking && ((SelectorWorking) unifiedConnectorSocket).isSelectorWorking()) {
			// process directly on the current thread
			poolManager.newRequestProcessor(unifiedConnectorSocket).run();

			((SelectorWorking) unifiedConnectorSocket).setSelectorWorking(false);
		} else {
			poolManager.offerRequestProcessor((Socket) obj);
		}
	}

	/**
	 * Logs an exception raised while reading from the stream handler.
	 */
	public void receiveException(Exception excep, StreamHandler reader) {
		// At the detailed level the full exception is logged. Otherwise only the listener id, the
		// handler and the exception's toString are logged.
		if (logger.isLoggable(JeusMessage_WebContainer1._2209_LEVEL)) {
			logger.log(JeusMessage_WebContainer1._2209_LEVEL, JeusMessage_WebContainer1._2209, reader, excep);
		} else if (logger.isLoggable(JeusMessage_WebContainer1._2210_LEVEL)) {
			logger.log(JeusMessage_WebContainer1._2210_LEVEL, JeusMessage_WebContainer1._2210, listenerId, reader, excep.toString());
		}
	}

	public IOComponentCreator getIOComponentCreator() {
		return creator;
	}

	public Selector getSelector() {
		// This returns the transport server's selector, not the selector field that onAccept
		// registers handlers with.
		return unifiedTransportServer.getSelector();
	}
}
