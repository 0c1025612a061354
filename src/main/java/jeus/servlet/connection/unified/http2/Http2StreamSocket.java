/*
 * Presents a single HTTP/2 stream as a connector socket. It reuses the shared connection's
 * transport socket, connector, input stream and main stream handler, but writes through the shared
 * HTTP/2 output stream. It also carries the stream id, the connection reader and both sides'
 * settings for per-stream code to read.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;

import jeus.io.handler.StreamHandler;
import jeus.servlet.connection.unified.HTTPUnifiedConnectorSocket;
import jeus.servlet.connection.unified.UnifiedConnectorSocket;

public class Http2StreamSocket extends HTTPUnifiedConnectorSocket {
	private final Http2ConnectionOutputStream http2ConnectionOutputStream;
	private final Http2ConnectionReader http2ConnectionReader;

	private final UnifiedConnectorSocket unifiedConnectorSocket;
	private final Http2Settings clientSettings;
	private final Http2Settings serverSettings;
	private final int streamId;

	public Http2StreamSocket(UnifiedConnectorSocket unifiedConnectorSocket,
							 Http2Settings clientSettings, Http2Settings serverSettings,
							 int streamId,
							 Http2ConnectionOutputStream http2ConnectionOutputStream,
							 Http2ConnectionReader http2ConnectionReader) throws IOException {
		// The superclass is built from the underlying socket's own transport, connector and input
		// stream, so every stream socket on a connection reads the same input.
		super(unifiedConnectorSocket.getTransportSocket(),
				unifiedConnectorSocket.getUnifiedConnector(),
				unifiedConnectorSocket.getInputStream());

		this.unifiedConnectorSocket = unifiedConnectorSocket;
		this.clientSettings = clientSettings;
		this.serverSettings = serverSettings;
		this.streamId = streamId;
		this.http2ConnectionOutputStream = http2ConnectionOutputStream;
		this.http2ConnectionReader = http2ConnectionReader;
	}

	@Override
	public Http2ConnectionOutputStream getOutputStream() {
		return http2ConnectionOutputStream;
	}

	@Override
	public StreamHandler getMainStreamHandler() {
		return unifiedConnectorSocket.getMainStreamHandler();
	}

	/**
	 * This override and setInitialized have empty bodies, so the calls change neither this object
	 * nor the underlying connection socket.
	 */
	@Override
	public void setUsingByWorkerThread(boolean usingByWorkerThread) {
	}

	@Override
	public void setInitialized() {
	}

	public Http2Settings getClientSettings() {
		return clientSettings;
	}

	public Http2Settings getServerSettings() {
		return serverSettings;
	}

	public int getStreamId() {
		return streamId;
	}

	public Http2ConnectionReader getConnectionReader() {
		return http2ConnectionReader;
	}
}
