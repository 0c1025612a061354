/*
 * Builds TCP content readers for the TCP unified connector. Each reader gets a new
 * TCPUnifiedConnectorContentReader with the creator's shared timeout action and its TCP thread
 * pool manager.
 */
package jeus.servlet.connection.unified;

import java.io.IOException;

import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamHandler;
import jeus.servlet.engine.TCPThreadPoolManager;

public class TCPUnifiedConnectorHandlerCreator extends UnifiedConnectorHandlerCreator {
	private final TCPThreadPoolManager poolManager;

    public TCPUnifiedConnectorHandlerCreator(UnifiedConnectorTimeoutAction timeoutAction, TCPThreadPoolManager manager) {
        super(timeoutAction);
        this.poolManager = manager;
	}

	/**
	 * Ignores initialRegisterOp, and all readers made here share one timeout action instance.
	 */
	@Override
	public StreamContentReader createContentReader(StreamHandler readTriggeredHandler, int initialRegisterOp)
			throws IOException {
		return new TCPUnifiedConnectorContentReader(readTriggeredHandler, unifiedConnectorTimeoutAction, poolManager);
	}
}
