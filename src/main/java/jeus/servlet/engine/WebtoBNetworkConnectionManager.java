/*
 * Creates TCP connections to WebtoB at the descriptor's web server address, on the base port plus
 * hthId. The socket comes unconnected, from the secure factory when one is given and otherwise
 * plain. registerToWebtoB connects it.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.net.Socket;

import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.connection.WebtoBSecureClientSocketFactory;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.webtob.NetworkWebtoB;
import jeus.servlet.webtob.WebtoBConnection;

public class WebtoBNetworkConnectionManager extends WebtoBConnectionManager {
	/**
	 * When this is null, plain sockets are used; backup managers are always built with null.
	 */
	private WebtoBSecureClientSocketFactory secureClientSocketFactory;
	private NetworkWebtoB webtob;

	public WebtoBNetworkConnectionManager(WebtoBConnector connector,
										  WebtoBConnectionDescriptor connectionDescriptor,
										  WebtoBConnectionDescriptor backupDescriptor,
										  int hthId, WebtoBSecureClientSocketFactory secureClientSocketFactory) {
		super(connector, connectionDescriptor, backupDescriptor, hthId);
		this.secureClientSocketFactory = secureClientSocketFactory;
		// Built once per manager. With port 9900 and hthId 2 it targets 9902, the same value as
		// hthPort.
		webtob = new NetworkWebtoB(connectionDescriptor.getWebServerAddress(),
				connectionDescriptor.getPort() + hthId);
	}

	@Override
	protected WebtoBConnection getWebtoBConnection(WebtoBConnection.Request request) throws IOException {
		Socket socket;
		if (secureClientSocketFactory != null) {
			socket = secureClientSocketFactory.getSocket();
		} else {
			socket = new Socket();
		}
		return new WebtoBConnection(webtob, socket, hthId);
	}
}
