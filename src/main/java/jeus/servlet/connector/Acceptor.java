package jeus.servlet.connector;

import static jeus.servlet.logger.message.JeusMessage_WebContainer10.*;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import jeus.io.Selector;
import jeus.io.SocketListener;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.nio.ChannelAcceptor;
import jeus.io.impl.nio.NonBlockingChannelAcceptor;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.protocol.ssl.SSLConfig;
import jeus.servlet.tcp.ConnectionHandshaker;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

/**
 * An implementation of {@link SocketListener}. It accepts sockets and registers a stream handler for each of them with the selector.
 */
public class Acceptor implements SocketListener {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connector");

	/**
	 * Localizable content data creator
	 */
	private WebContentHandlerCreator webContentHandlerCreator = null;

	/**
	 * The {@link Selector} dealing with all Socket I/O across JEUS
	 */
	private Selector jeusSelector;

	private boolean destroyed;

	/**
	 * The {@link jeus.io.Acceptor} listening specific port
	 */
	private jeus.io.Acceptor jeusAcceptor = null;

	/**
	 * The actual thread for processing acceptor
	 */
	private Thread acceptorThread = null;

	private static final int INVALID_PORT = -1;

	/**
	 * The {@link WebConnector} having this acceptor
	 */
	protected WebConnector connector;

	/**
	 * SSLContext initialized by {@link WebConnector}
	 */
	private SSLContext sslContext = null;

	/**
	 * {@link SSLConfig} used in this acceptor
	 */
	private static final SSLConfig sslConfig = new SSLConfig();

	/*
	 * Setting context mode & client auth
	 */
	static {
		// sslConfig is static, so this server-mode, no-client-auth setup is shared by every
		// Acceptor in the JVM.
		sslConfig.setUseClientMode(false);
		sslConfig.setClientAuth(SSLConfig.ClientAuth.NOT_NEED);
	}

	/**
	 * A constructor of this class.
	 * @param connector the supervisor {@link WebConnector}.
	 * @param jeusSelector a {@link Selector} of JEUS.
	 * @param useSSL ssl using flag.
	 */
	public Acceptor(WebConnector connector, Selector jeusSelector, boolean useSSL) {
		if (logger.isLoggable(_10217_LEVEL)) {
			logger.log(_10217_LEVEL, _10217, new Object[] {
				connector, jeusSelector, String.valueOf(useSSL)
			});
		}

		destroyed = false;
		this.connector = connector;
		this.jeusSelector = jeusSelector;

		// sslContext is left null for non-secure descriptors, which makes onSocket skip the
		// client-auth setting.
		if (connector.getConnectionDescriptor().isSecure()) {
			sslContext = connector.getSSLContext();
		}
	}

	/**
	 * Initializes and starts up the Acceptor listening on the given port.
	 * @param name name for the Acceptor.
	 * @param ip IP address(name) for acceptor address. 
	 * @param port port for acceptor address.
	 * @throws IOException if the port is not valid or no content handler creator is given.
	 */
	public void init(String name, String ip, int port, WebContentHandlerCreator webContentHandlerCreator, int backlog)
			throws IOException {

		// Only TCP ports 1 to 65535 are accepted; 0 is rejected.
		if ((port <= 0) || (port > 65535)) {
			IOException ie = new IOException("accept port is not valid");
			if (logger.isLoggable(_10207_LEVEL)) {
				logger.log(_10207_LEVEL, _10207, new Object[] {
					name, String.valueOf(port)
				});
			}
			throw ie;
		}

		// Checked before the acceptor starts, so onSocket never runs with a missing creator after
		// a successful init.
		if (webContentHandlerCreator == null) {
			IOException ie = new IOException("WebContentHandlerCreator must be initialized");
			if (logger.isLoggable(_10207_LEVEL)) {
				logger.log(_10207_LEVEL, _10207, new Object[] {
					name, String.valueOf(port)
				});
			}
			throw ie;
		}

		this.webContentHandlerCreator = webContentHandlerCreator;

		if (logger.isLoggable(_10208_LEVEL)) {
			logger.log(_10208_LEVEL, _10208, new Object[] {
				name, String.valueOf(port)
			});
		}

		// A repeated init reuses the existing acceptor and only starts it again.
		if (jeusAcceptor == null) {
			if (JeusNetProperties.NONBLOCKING_ACCEPTOR) {
				jeusAcceptor = new NonBlockingChannelAcceptor(port, this, backlog, null);
			} else {
				jeusAcceptor = new ChannelAcceptor(port, this, backlog, null);
			}
		}
		jeusAcceptor.start(name);
		if (acceptorThread != null) {
			acceptorThread.setDaemon(true);
			acceptorThread.start();
		}
	}

	/**
	 * Can be a hook before a socket is pushed into pipeline.
	 * Called in {@link #onSocket(Socket)} before the socket is handled.
	 * @param socket socket object coming in through {@link #onSocket(Socket)}.
	 * @return if returned value is false, {@link #onSocket(Socket)} stops.
	 */
	protected boolean onSocketHook(Socket socket) {
		// The default accepts every socket. When an override returns false, onSocket returns
		// without closing the socket, so the hook must close it or keep it.
		return true;
	}

	/**
	 * Receiving accepted socket and registering it with the selector.
	 * If {@link WebContainerManager#checkAllowedClientCounts(String)} method returns false, stops connection with that socket.
	 */
	public synchronized void onSocket(final Socket socket) {
		// Sockets arriving after destroy() are logged and dropped, because connector and selector
		// are already null.
		if (destroyed) {
			if (logger.isLoggable(_10209_LEVEL)) {
				logger.log(_10209_LEVEL, _10209, socket);
			}
			return;
		}

		// Failing to set TCP_NODELAY is not fatal; the socket is still processed.
		try {
			socket.setTcpNoDelay(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!onSocketHook(socket)) {
			return;
		}

		// Client limits are counted per host address, and a rejected socket is closed before any
		// handler exists for it.
		String remoteAddr = socket.getInetAddress().getHostAddress();
		if (!connector.webContainerMngr.checkAllowedClientCounts(remoteAddr)) {
			try {
				socket.close();
			} catch (IOException e) {
				if (logger.isLoggable(_10232_LEVEL)) {
					logger.log(_10232_LEVEL, _10232, socket, e);
				}
			}
			return;
		}

		// The handshake runs inside this synchronized method, so a slow handshake holds up every
		// other socket on this Acceptor.
		ConnectionHandshaker handshaker = connector.getHandshaker();
		if (handshaker != null && !handshaker.doHandshake(socket)) {
			if (logger.isLoggable(_10231_LEVEL)) {
				logger.log(_10231_LEVEL, _10231, socket);
			}
			try {
				socket.close();
			} catch (IOException ioe) {
				if (logger.isLoggable(_10232_LEVEL)) {
					logger.log(_10232_LEVEL, _10232, socket, ioe);
				}
			}
			return;
		}

		try {
			// Disable SO_LINGER so that close() returns immediately
			if (logger.isLoggable(_10210_LEVEL)) {
				logger.log(_10210_LEVEL, _10210, socket);
			}
			socket.setSoLinger(false, 0);

			if (logger.isLoggable(_10211_LEVEL)) {
				logger.log(_10211_LEVEL, _10211, socket);
			}

			final StreamContentReceiver contentReceiver = new WebStreamContentReceiver(connector);
			if (sslContext != null) {
				if (connector.getClientAuth()) {
					// Because sslConfig is static, the value written last applies to every
					// Acceptor that shares it.
					sslConfig.put("needClientAuth", Boolean.TRUE);
				} else {
					sslConfig.put("needClientAuth", Boolean.FALSE);
				}
			}

			if (logger.isLoggable(_10212_LEVEL)) {
				logger.log(_10212_LEVEL, _10212, socket);
			}

			if (webContentHandlerCreator == null) {
				IOException ie = new IOException("content handler creator must be initialized.");
				if (logger.isLoggable(_10213_LEVEL)) {
					logger.log(_10213_LEVEL, _10213, socket, ie);
				}
				throw ie;
			}

			final NIOStreamHandler handler = new NIOStreamHandler(contentReceiver, webContentHandlerCreator, JeusNetProperties.WRITE_LIMIT,
					JeusNetProperties.WRITE_RESTART, JeusNetProperties.WRITE_REPEAT_COUNT);
			handler.setSocket(socket);

			if (logger.isLoggable(_10214_LEVEL)) {
				logger.log(_10214_LEVEL, _10214, new Object[] {
					handler, jeusSelector
				});
			}
			// The handler is registered before the listener is called, so connectionEstablished
			// receives a handler that can already do I/O.
			handler.registerTo(jeusSelector);

			WebConnectionListener connListener = connector.getConnectionListener();
			Object connectionContext = null;
			if (connListener != null) {
				if (logger.isLoggable(_10234_LEVEL)) {
					logger.log(_10234_LEVEL, _10234, connListener);
				}

				connectionContext = connListener.connectionEstablished(handler);

				if (connectionContext != null) {
					if (logger.isLoggable(_10235_LEVEL)) {
						logger.log(_10235_LEVEL, _10235, new Object[] {
							connectionContext, connListener
						});
					}

					// Contexts are kept by handler only when the listener returns one that is not
					// null.
					connector.connectionContextMap.put(handler, connectionContext);
				}
			}
			// Counted only when registration fully succeeds; the IOException path skips the count.
			connector.incrementTotalAcceptCount();
		} catch (IOException e) {
			if (logger.isLoggable(_10215_LEVEL)) {
				logger.log(_10215_LEVEL, _10215, socket, e);
			}
		}
	}

	/**
	 * Releases resources and stops the Acceptor.
	 */
	public synchronized void destroy() {
		if (logger.isLoggable(_10216_LEVEL)) {
			// The port is read before jeusAcceptor is stopped and cleared; afterwards it would
			// show -1.
			logger.log(_10216_LEVEL, _10216, String.valueOf(getServerSocketPort()));
		}

		// destroy() and onSocket share the monitor, so this waits for any onSocket in progress.
		// Later calls then see the flag.
		destroyed = true;

		connector = null;
		sslContext = null;
		jeusSelector = null;
		webContentHandlerCreator = null;

		if (jeusAcceptor != null) {
			jeusAcceptor.stop();
			jeusAcceptor = null;
		}
		if (acceptorThread != null) {
			acceptorThread.interrupt();
			acceptorThread = null;
		}
	}

	/**
	 * Returns -1 before init and after destroy.
	 */
	public int getServerSocketPort() {
		if (jeusAcceptor != null) {
			return jeusAcceptor.getListenPort();
		}

		return INVALID_PORT;
	}
}
