/*
 * Builds the per-connection content readers for the HTTP unified connector. The creator holds a
 * thread pool manager, HTTP/2 server settings and an HTTP/2 write processor for its lifetime. It
 * hands each of them, with the timeout action kept by the base class, to every new
 * HTTPUnifiedConnectorContentReader.
 */
package jeus.servlet.connection.unified;

import java.io.IOException;

import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamHandler;
import jeus.servlet.connection.unified.http2.Http2Settings;
import jeus.servlet.connection.unified.http2.Http2WriteProcessor;
import jeus.servlet.engine.ThreadPoolManager;

public class HTTPUnifiedConnectorHandlerCreator extends UnifiedConnectorHandlerCreator {
	private final ThreadPoolManager poolManager;
	private final Http2Settings serverSettings;
	private final Http2WriteProcessor http2WriteProcessor;

	public HTTPUnifiedConnectorHandlerCreator(UnifiedConnectorTimeoutAction timeoutAction, ThreadPoolManager manager,
	                                          Http2Settings settings, Http2WriteProcessor http2WriteProcessor) {
		super(timeoutAction);
		this.poolManager = manager;
		this.serverSettings = settings;
        this.http2WriteProcessor = http2WriteProcessor;
    }

	/**
	 * Makes a new reader on each call and ignores initialRegisterOp, so every reader it makes
	 * shares the same timeout action object and the same HTTP/2 settings and write processor.
	 */
	public StreamContentReader createContentReader(StreamHandler streamHandler, int initialRegisterOp)
			throws IOException {
		return new HTTPUnifiedConnectorContentReader(streamHandler, unifiedConnectorTimeoutAction, poolManager,
				serverSettings, http2WriteProcessor);
	}
}
