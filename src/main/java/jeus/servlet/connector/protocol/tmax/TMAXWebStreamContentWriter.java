/*
 * Combines the TMAX protocol constants with the generic web stream writer, keeping only the
 * dispatcher configuration passed at construction.
 */
package jeus.servlet.connector.protocol.tmax;

import jeus.io.handler.StreamContentBuffer;
import jeus.io.impl.StreamHandlerImpl;
import jeus.servlet.connector.WebStreamContentWriter;
import jeus.servlet.tcp.TCPDispatcherConfig;

public class TMAXWebStreamContentWriter extends WebStreamContentWriter implements TMAXMessageConstant {
	private TCPDispatcherConfig dispatcherConfig;
	private byte[] header;
	private byte[] body;
	private int readState = 1;

	public TMAXWebStreamContentWriter(StreamHandlerImpl streamHandler, StreamContentBuffer buffer,
			TCPDispatcherConfig dispatcherConfig) {
		this.dispatcherConfig = dispatcherConfig;
	}
	
}
