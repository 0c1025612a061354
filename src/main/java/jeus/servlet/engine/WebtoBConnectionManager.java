/*
 * Keeps a queue of registered connections from this server to one WebtoB handler thread,
 * identified by hthId. Subclasses create the raw, unconnected connection in getWebtoBConnection.
 * createConnection then sets socket options, connects, sends a WJP registration message and reads
 * the reply, and only after that records the connection and offers it to the queue that
 * getConnection takes from and returnConnection refills. On an IOException it closes the
 * connection, asks the connector for another connect, waits the reconnect interval and returns
 * null. A backup manager built from the backup descriptor shares this manager's queue, and
 * FailbackCheckTask probes the primary WebtoB and moves the connector back to it.
 */
package jeus.servlet.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.connection.WebtoBSecureClientSocketFactory;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.DomainSocketWebtoB;
import jeus.servlet.webtob.WebtoB;
import jeus.servlet.webtob.WebtoBConnection;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.net.PipeSocket;
import jeus.util.pool.ScheduleTask;

public abstract class WebtoBConnectionManager {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger
			.getLogger("jeus.servlet.connection.webtob");

	/**
	 * In milliseconds; can be overridden by a system property. It is used both as the connect
	 * timeout and as the read timeout while waiting for the registration reply.
	 */
	private final static int WEBTOB_REGISTRATION_TIMEOUT = Integer
			.getInteger("jeus.servlet.webtobRegistrationTimeout", 5000);

	/**
	 * Milliseconds given to closeAllConnection on failback, so reads on backup connections end
	 * with a timeout instead of closing the sockets at once.
	 */
	private final static int BACKUP_MANAGER_CLOSE_TIMEOUT = Integer
			.getInteger("jeus.servlet.connection.webtob.backupCloseTimeout",
					1000);

	protected final WebtoBConnector webtobConnector;
	protected final WebtoBConnectionDescriptor connectionDescriptor;
	protected final WebtoBConnectionDescriptor backupDescriptor;
	protected final int hthId;
	protected final int hthPort;
	/**
	 * Registered connections that are ready for use. A backup manager has this field replaced with
	 * its primary's queue, so connections from either WebtoB reach the same consumers.
	 */
	private BlockingQueue<WebtoBConnection> webtobConnectionQueue;
	protected boolean connectionType;
	private WJPRegistration wjpRegistration;
	/**
	 * Supplies connection ids, starting at 0 for each manager, when a request carries a negative
	 * id.
	 */
	private final AtomicInteger webtobConnectionIdGenerator = new AtomicInteger();

	protected WebtoBConnectionManager backupConnectionManager;
	/**
	 * Holds each connection registered by this manager so that closeAllConnection can reach it.
	 */
	private Set<WebtoBConnection> connectionSet;

	public WebtoBConnectionManager(WebtoBConnector webtobConnector,
			WebtoBConnectionDescriptor connectionDescriptor,
			WebtoBConnectionDescriptor backupDescriptor, int hthId) {
		this.webtobConnector = webtobConnector;
		this.connectionDescriptor = connectionDescriptor;
		this.backupDescriptor = backupDescriptor;
		this.hthId = hthId;
		// For example, base port 9900 and hthId 2 give 9902.
		this.hthPort = connectionDescriptor.getPort() + hthId;
		this.connectionSet = new HashSet<WebtoBConnection>();
		this.webtobConnectionQueue = new LinkedBlockingQueue<WebtoBConnection>();
	}

	public boolean requestConnection(WebtoBConnection.Request request) {
		// NEW_REQUEST is a shared marker compared by identity. It is replaced with a fresh request
		// bound to this handler thread. The method returns true whatever the connector does.
		if (request == WebtoBConnection.NEW_REQUEST) {
			request = new WebtoBConnection.Request(hthId);
		}
		webtobConnector.requestConnect(request);
		return true;
	}

	public WebtoBConnection getConnection() {
		WebtoBConnection webtobConnection;
		try {
			// Blocks until a connection is queued. An interrupt makes the method return null, so
			// callers must handle null.
			webtobConnection = webtobConnectionQueue.take();
		} catch (InterruptedException e) {
			webtobConnection = null;
		}
		return webtobConnection;
	}

	public void returnConnection(WebtoBConnection connection) {
		// The queue is created without a capacity bound, so the offer is accepted.
		webtobConnectionQueue.offer(connection);
	}

	public WebtoBConnection createConnection(
			WebtoBConnection.Request request) {
		WebtoBConnection webtobConnection = null;
		try {
			// Registration must succeed before the connection is added to the set and the queue,
			// so a consumer never takes an unregistered connection.
			webtobConnection = getWebtoBConnection(request);
			registerToWebtoB(webtobConnection, request);
			connectionSet.add(webtobConnection);
			webtobConnectionQueue.offer(webtobConnection);
			return webtobConnection;
		} catch (IOException e) {
			// A SocketException is logged at level 3347 without a stack trace. Any other
			// IOException is logged at level 3346 with its stack trace. Both branches run only
			// when level 3346 is loggable.
			if (logger.isLoggable(JeusMessage_WebContainer2._3346_LEVEL)) {
				if (e instanceof SocketException) {
					if (logger
							.isLoggable(JeusMessage_WebContainer2._3347_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3347_LEVEL,
								JeusMessage_WebContainer2._3347,
								webtobConnection, e.toString());
					}
				} else if (logger
						.isLoggable(JeusMessage_WebContainer2._3346_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3346_LEVEL,
							JeusMessage_WebContainer2._3346, webtobConnection,
							e.toString(), e);
				}
			}

			// connection failure, request a reconnection
			WebtoBConnection.Request newRequest = request;

			// A null connection means getWebtoBConnection itself threw, so the original request is
			// sent again. Otherwise the retry request is taken from the failed connection.
			if (webtobConnection != null) {
				// preserve connection id assignd to webtob
				webtobConnection.setConnectionId(request.getConnectionId());
				webtobConnection.close();
				newRequest = webtobConnection.getConnectionRequest();
			}
			webtobConnector.requestConnect(newRequest);

			// wait for the reconnect interval before retrying
			try {
				// Pauses before returning null so that a failing WebtoB is not retried in a tight
				// loop. An interrupt only cuts the wait short.
				Thread.sleep(connectionDescriptor.getReconnectInterval());
			} catch (InterruptedException ignore) {
			}
			return null;
		}
	}

	/**
	 * Does nothing here; it is a hook for subclasses.
	 */
	public void start() {
	}

	protected abstract WebtoBConnection getWebtoBConnection(
			WebtoBConnection.Request request) throws IOException;

	/**
	 * Created on first use from backupDescriptor and cached for later calls.
	 */
	public WebtoBConnectionManager getBackupConnectionManager() {
		if (backupConnectionManager == null) {
			backupConnectionManager = getBackupManager(backupDescriptor);
		}
		return backupConnectionManager;
	}

	/**
	 * TCP_NODELAY is set on every call. A buffer size is changed only when the descriptor gives a
	 * positive value that differs from the current one. The log reads the size back after setting
	 * it, because the operating system may adjust the requested value.
	 */
	private void setSocketOptions(Socket socket) throws SocketException {
		socket.setTcpNoDelay(true);
		int sendBufferSize = connectionDescriptor.getSocketSendBufferSize();
		if (sendBufferSize > 0) {
			int prevSendBufferSize = socket.getSendBufferSize();
			if (prevSendBufferSize != sendBufferSize) {
				socket.setSendBufferSize(sendBufferSize);
				if (logger.isLoggable(JeusMessage_WebContainer2._3349_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3349_LEVEL,
							JeusMessage_WebContainer2._3349,
							prevSendBufferSize, socket.getSendBufferSize());
				}
			}
		}

		int receiveBufferSize = connectionDescriptor
				.getSocketReceiveBufferSize();
		if (receiveBufferSize > 0) {
			int prevReceiveBufferSize = socket.getReceiveBufferSize();
			if (prevReceiveBufferSize != receiveBufferSize) {
				socket.setReceiveBufferSize(receiveBufferSize);

				if (logger.isLoggable(JeusMessage_WebContainer2._3350_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3350_LEVEL,
							JeusMessage_WebContainer2._3350,
							prevReceiveBufferSize,
							socket.getReceiveBufferSize());
				}
			}
		}
	}

	private WJPRegistration makeWJPRegistration() {
		String registerId = connectionDescriptor.getRegistrationId();
		String serverGroupName;
		String serverName;
		// Splits at the first colon. "group1:server1" gives group "group1" and server "server1".
		// "server1" gives a null group and server "server1".
		int separatorIndex = registerId.indexOf(':');
		if (separatorIndex >= 0) {
			serverGroupName = registerId.substring(0, separatorIndex);
			serverName = registerId.substring(separatorIndex + 1);
		} else {
			serverGroupName = null;
			serverName = registerId;
		}

		int wjpVersion = connectionDescriptor.getWjpVersion();
		// Only WJP versions 1 and 2 are accepted; any other value throws IllegalStateException.
		// Version 2 also sends the minimum thread count from the descriptor's thread pool.
		switch (wjpVersion) {
		case 1:
			return new WJPV1Registration(connectionDescriptor,
					webtobConnector.getEncodedSessionRoutingName(),
					serverGroupName, serverName);
		case 2:
			return new WJPV2Registration(connectionDescriptor,
					webtobConnector.getEncodedSessionRoutingName(),
					serverGroupName, serverName, connectionDescriptor.getThreadPoolDescriptor().getMinThreadNum());
		default:
			throw new IllegalStateException(JeusMessageBundles
					.getMessage(JeusMessage_WebContainer2._3386));
		}
	}

	/**
	 * Order matters: socket options are set and the socket connected before the streams are
	 * opened, and the reply is read only after the header is flushed.
	 */
	private void registerToWebtoB(WebtoBConnection webtobConnection,
			WebtoBConnection.Request request) throws IOException {
		WebtoB webtob = webtobConnection.getWebtoB();
		Socket socket = webtobConnection.getSocket();

		setSocketOptions(socket);

		if (logger.isLoggable(JeusMessage_WebContainer2._3382_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3382_LEVEL,
					JeusMessage_WebContainer2._3382, webtob,
					WEBTOB_REGISTRATION_TIMEOUT);
		}
		webtobConnection.connect(WEBTOB_REGISTRATION_TIMEOUT);

		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();

		int connectionId = request.getConnectionId();
		// A negative id marks a new connection, which receives the next generated id. A
		// non-negative id is reused, as on reconnect.
		if (connectionId < 0) {
			connectionId = webtobConnectionIdGenerator.getAndIncrement();
		}

		// TCP connections register in big-endian order. A Windows IPC domain socket uses
		// little-endian, and any other domain socket uses the opposite of PipeSocket.BIG_ENDIAN.
		boolean isLittleEndian = false;
		if (webtob instanceof DomainSocketWebtoB) {
			boolean isWinIPCSocket = ((DomainSocketWebtoB) webtob)
					.isWindowIpc();
			if (isWinIPCSocket)		//if win ipc, byte order little-endian
				isLittleEndian = true;
			else
				isLittleEndian = !PipeSocket.BIG_ENDIAN;
		}
		WJPRegistration wjpRegistration = getWJPRegistration();
		byte[] registrationHeader = wjpRegistration.makeRegistrationMessage(
				isLittleEndian, connectionId, request.getSvri(), (webtob instanceof DomainSocketWebtoB));
		out.write(registrationHeader);
		out.flush();
		// Bounds the wait for the reply, so a WebtoB that accepts the connection but never answers
		// fails after the registration timeout instead of blocking this thread.
		socket.setSoTimeout(WEBTOB_REGISTRATION_TIMEOUT);
		WJPRegistration.Reply reply = wjpRegistration.readRegstrationReply(in,
				registrationHeader);

		// connection registration request reply processing
		webtobConnection.setConnectionId(connectionId);
		webtobConnection.setReply(reply);
		webtobConnection.setSvri(reply.getSvri());
		// These flags are stored on the shared connector, so each successful registration
		// overwrites the values set by the previous one.
		webtobConnector.setSupportSuspend(reply.isSuspendSupported());
		webtobConnector.setSupportLongTypeLengthBody(reply
				.isLongTypeLengthSupported());

		// set socket option
		int readTimeout = connectionDescriptor
.getReadTimeout();
		// A negative read timeout keeps the registration timeout on the socket. Zero means reads
		// never time out, as defined by Socket.setSoTimeout.
		if (readTimeout >= 0) {
			socket.setSoTimeout(readTimeout);
		}
		
		if (logger.isLoggable(JeusMessage_WebContainer2._3383_LEVEL))
			logger.log(JeusMessage_WebContainer2._3383_LEVEL,
					JeusMessage_WebContainer2._3383,
					webtobConnection);
	}

	public int getHthId() {
		return hthId;
	}

	/**
	 * Built once per manager from connectionDescriptor and then reused for every registration.
	 */
	public WJPRegistration getWJPRegistration() {
		if (wjpRegistration == null)
			wjpRegistration = makeWJPRegistration();
		return wjpRegistration;
	}

	/**
	 * Domain sockets take priority over cloud addresses, and plain network connections are the
	 * fallback. Only the network and cloud managers receive the secure socket factory.
	 */
	public static WebtoBConnectionManager getManager(WebtoBConnector connector,
			WebtoBConnectionDescriptor descriptor,
			WebtoBConnectionDescriptor backupDescriptor,
			WebtoBSecureClientSocketFactory secureClientSocketFactory, int hthId) {
		// get connection type from default connection descriptor
		boolean useDomainSocket = descriptor.isUseDomainSocket();
		boolean useCloudAddress = descriptor.isUseCloudAddress();
		if (useDomainSocket) {
			return new WebtoBDomainConnectionManager(connector, descriptor,
					backupDescriptor, hthId);
		} else if (useCloudAddress) {
			return new WebtoBCloudConnectionManager(connector, descriptor,
					backupDescriptor, hthId, secureClientSocketFactory);
		} else {
			return new WebtoBNetworkConnectionManager(connector, descriptor,
					backupDescriptor, hthId, secureClientSocketFactory);
		}
	}

	/**
	 * A backup manager is only ever a domain or a plain network manager, never a cloud one. It
	 * gets no backup descriptor and no secure socket factory.
	 */
	protected WebtoBConnectionManager getBackupManager(
			WebtoBConnectionDescriptor descriptor) {
		// get connection type from backup connection descriptor
		boolean useDomainSocket = descriptor.isUseDomainSocket();
		WebtoBConnectionManager backupManager;
		if (useDomainSocket) {
			backupManager = new WebtoBDomainConnectionManager(webtobConnector,
					descriptor, null, hthId);
		} else {
			backupManager = new WebtoBNetworkConnectionManager(webtobConnector,
					descriptor, null, hthId, null);
		}

		// Sharing the queue lets getConnection on the primary return connections registered with
		// the backup WebtoB.
		backupManager.setWebtobConnectionQueue(webtobConnectionQueue);
		return backupManager;
	}

	void setWebtobConnectionQueue(BlockingQueue<WebtoBConnection> queue) {
		this.webtobConnectionQueue = queue;
	}

	/**
	 * A negative timeout closes each socket at once. Otherwise only SO_TIMEOUT is changed, so
	 * blocked reads end after that many milliseconds; zero removes the timeout. Errors on
	 * individual sockets are ignored.
	 */
	void closeAllConnection(int timeout) {
		boolean forcible = false;
		if (timeout < 0) {
			forcible = true;
		}
		for (WebtoBConnection connection : connectionSet) {
			Socket socket = connection.getSocket();
			try {
				if (forcible) {
					socket.close();
				} else {
					socket.setSoTimeout(timeout);
				}
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Each run registers a throwaway connection with the primary manager. On success it switches
	 * the connector off the backup, shortens the read timeouts on all backup connections and
	 * cancels itself. On an IOException it only logs and stays scheduled.
	 */
	public static class FailbackCheckTask extends ScheduleTask {
		private WebtoBConnector connector;
		private WebtoBConnectionManager connectionManager;

		public FailbackCheckTask(WebtoBConnector connector,
				WebtoBConnectionManager connectionManager) {
			this.connector = connector;
			this.connectionManager = connectionManager;
		}

		public void run() {
			WebtoBConnection.Request request = WebtoBConnection.NEW_REQUEST;
			try {
				WebtoBConnection webtobConnection = connectionManager
						.getWebtoBConnection(request);
				connectionManager.registerToWebtoB(webtobConnection, request);
				// The probe connection is closed without being added to the set or the queue.
				webtobConnection.close();

				connector.useBackupWebtoB(false);
				// close the connections of the backup managers
				for (WebtoBConnectionManager connectionManager: connector.getConnectionManagers()) {
					// If no backup manager exists yet, this call creates one.
					WebtoBConnectionManager backupManager = connectionManager.getBackupConnectionManager();
					backupManager.closeAllConnection(BACKUP_MANAGER_CLOSE_TIMEOUT);
				}
				cancel();
				if (logger.isLoggable(JeusMessage_WebContainer0._1046_LEVEL)) {
					logger.log(JeusMessage_WebContainer0._1046_LEVEL, JeusMessage_WebContainer0._1046,
							connector);
				}
			} catch (IOException e) {
				if (logger.isLoggable(JeusMessage_WebContainer0._1045_LEVEL)) {
					logger.log(JeusMessage_WebContainer0._1045_LEVEL, JeusMessage_WebContainer0._1045,
							connector);
				}
			}
		}
	}

	/**
	 * Does nothing in this class; a subclass may override it.
	 */
	public void addWebtoBAddress(String address, int port) {
	}

	public void removeWebtoBAddress(String address, int port) {
	}
}
