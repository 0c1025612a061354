package jeus.servlet.tcp;

import java.net.Socket;

/**
 * a handshake method for client connection
 */
public interface ConnectionHandshaker {
	/**
	 * do client handshake
	 * 
	 * @param clientSocket
	 *            a socket for handshake. The socket must not be closed at this
	 *            method and later.
	 * @return handshake result. ( true : do session dealing, false : not do
	 *         session dealing)
	 */
	public boolean doHandshake(Socket clientSocket);
}
