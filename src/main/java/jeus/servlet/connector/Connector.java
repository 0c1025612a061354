package jeus.servlet.connector;

import static jeus.servlet.logger.message.JeusMessage_WebContainer10.*;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import jeus.io.Selector;
import jeus.io.SocketListener;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.ChannelConnector;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.protocol.ssl.SSLConfig;
import jeus.servlet.connector.protocol.tmax.TMAXWebConnector;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

/**
 * An implementation of {@link SocketListener}. It opens connections and registers a stream handler for each connected socket with the selector.
 */
public class Connector implements SocketListener {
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
	 * The {@link jeus.io.Connector} opening outgoing connections
	 */
	private jeus.io.Connector jeusConnector = null;


	private static final int INVALID_PORT = -1;

	/**
	 * The {@link WebConnector} having this connector
	 */
	private WebConnector connector;

	/**
	 * Both timeouts are passed to jeusConnector.connect for each worker connection opened in init.
	 */
	private int connectionTimeout = 60000;
    
    private int readTimeout = 20000;


	/**
	 * SSLContext initialized by {@link WebConnector}
	 */
	private SSLContext sslContext = null;

	/**
	 * {@link SSLConfig} used in this connector
	 */
	private static final SSLConfig sslConfig = new SSLConfig();

	/*
	 * Setting context mode & client auth
	 */
	static {
		sslConfig.setUseClientMode(false);
		sslConfig.setClientAuth(SSLConfig.ClientAuth.NEED);
	}

	/**
	 * A constructor of this class.
	 * @param connector the supervisor {@link WebConnector}.
	 * @param jeusSelector a {@link Selector} of JEUS.
	 * @param useSSL ssl using flag.
	 */
	public Connector(WebConnector connector, Selector jeusSelector, boolean useSSL) {
		if (logger.isLoggable(_10217_LEVEL)) {
			logger.log(_10217_LEVEL, _10217, new Object[] {
				connector, jeusSelector, String.valueOf(useSSL)
			});
		}

		destroyed = false;
		this.connector = connector;
		this.jeusSelector = jeusSelector;
	}

	/**
	 * Initializes the Connector.
	 * For a {@link TMAXWebConnector}, opens the minimum number of worker connections to the web server and registers them.
	 * @param name name for the Connector.
	 * @param ip IP address(name) for connector address. 
	 * @param port port for connector address.
	 * @throws IOException if the port is not valid or no content handler creator is given.
	 */
	public void init(String name, String ip, int port, WebContentHandlerCreator webContentHandlerCreator)
			throws IOException {

		// The port argument is only validated here; TMAX connections use the connector's own
		// getPort() instead.
		if ((port <= 0) || (port > 65535)) {
			IOException ie = new IOException("accept port is not valid");
			if (logger.isLoggable(_10207_LEVEL)) {
				logger.log(_10207_LEVEL, _10207, new Object[] {
					name, String.valueOf(port)
				});
			}
			throw ie;
		}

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

		// A repeated init reuses the existing ChannelConnector.
		if (jeusConnector == null) {
			jeusConnector = new ChannelConnector();
		}
		
		// Only TMAX connectors open connections eagerly; for other types init only stores the
		// creator.
		if (connector instanceof TMAXWebConnector) {
			String host = connector.getConnectionDescriptor().getWebServerAddress();
			// Opens getMinWorkerThreads() connections. The first failure aborts init with an
			// IOException, and sockets already opened stay registered.
			for (int i = 0; i < connector.getMinWorkerThreads(); i++) {
				int clhPort = ((TMAXWebConnector)connector).getPort();
				Socket socket = connectOnly(host, clhPort, connectionTimeout, readTimeout);
				if (socket == null) {
					throw new IOException("could not connect to web server " + host + ":" + clhPort);
				}
				// Out-channel slots come after the in-channel ones. With a minimum of 10,
				// in-channel sockets fill slots 0 to 9 and out-channel sockets fill slots 10 to
				// 19.
				if(((TMAXWebConnector) connector).isOutChannel()){
					((TMAXWebConnector) connector).registerCLH(i + connector.getMinWorkerThreads(),socket);
				}else{
					((TMAXWebConnector) connector).registerCLH(i,socket);
				}
				// registerCLH runs before onSocket, so the slot already holds the socket when its
				// handler is registered with the selector.
				this.onSocket(socket);
			}
		}
	}
	
	/**
	 * 
	 * Create a socket which can be used later.
	 * 
	 * @param host host name or ip address to connect
	 * @param port port number to connect
	 * @return the connected socket, or null if connecting failed
	 */
	public Socket connectOnly(String host, int port, int connectionTimeout, int readTimeout) {
		// Returns null on IOException instead of throwing, so callers must check for null.
		Socket socket = null;
		try{
			socket = jeusConnector.connect(host, port, null, connectionTimeout, readTimeout);
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
		return socket;
	}
	
	/**
	 * True only means the connect succeeded; onSocket may still drop the socket after destroy() or
	 * on an IOException.
	 */
	public boolean connect(String host, int port, int connectionTimeout, int readTimeout) {
		Socket socket = null;
		try{
			socket = jeusConnector.connect(host, port, null, connectionTimeout, readTimeout);
			this.onSocket(socket);
			return true;
		} catch(IOException ioe){
			return false;
		}
	}

	/**
	 * Receiving a connected socket and registering it with the selector.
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

			final StreamHandler handler = new NIOStreamHandler(contentReceiver, webContentHandlerCreator, JeusNetProperties.WRITE_LIMIT,
					JeusNetProperties.WRITE_RESTART, JeusNetProperties.WRITE_REPEAT_COUNT);
			handler.setSocket(socket);

			if (logger.isLoggable(_10214_LEVEL)) {
				logger.log(_10214_LEVEL, _10214, new Object[] {
					handler, jeusSelector
				});
			}
			handler.registerTo(jeusSelector);
			
			//Register StreamHandler to WebConnector
			connector.addHandlerList(handler);
			
			// Outgoing connections are counted in the same total as accepted ones.
			connector.incrementTotalAcceptCount();
		} catch (IOException e) {
			if (logger.isLoggable(_10215_LEVEL)) {
				logger.log(_10215_LEVEL, _10215, socket, e);
			}
		}
	}

	/**
	 * Releases resources of the Connector.
	 */
	public synchronized void destroy() {
		if (logger.isLoggable(_10216_LEVEL)) {
			logger.log(_10216_LEVEL, _10216, String.valueOf(getServerSocketPort()));
		}

		// Only marks this Connector destroyed and drops its references; opened sockets stay with
		// their handlers.
		destroyed = true;

		connector = null;
		sslContext = null;
		jeusSelector = null;
		webContentHandlerCreator = null;

	}

	public int getServerSocketPort() {
		// Always -1, because a Connector opens outgoing connections and has no listening socket.
		return INVALID_PORT;
	}
}
