package jeus.servlet.engine;

import java.util.concurrent.Executor;

import javax.servlet.http.HttpUpgradeHandler;

import jeus.servlet.engine.io.ServletInputStreamImpl;

/**
 * Read event processor for an upgraded connection.
 */
public class UpgradeReadRequestProcessor extends NonblockingReadEventProcessor {

    private final HttpUpgradeHandler httpUpgradeHandler;

    /**
     * @param processEventExecutor Executor
     * @param httpUpgradeHandler HttpUpgradeHandler
     * @param servletInputStreamImpl ServletInputStreamImpl
     * @param eventType eventType
     * @param isSetBlockingToSocket isSetBlockingToSocket
     * @param throwable throwable
     */
    public UpgradeReadRequestProcessor(Executor processEventExecutor, HttpUpgradeHandler httpUpgradeHandler,
                                       ServletInputStreamImpl servletInputStreamImpl, NIO_EVENT_TYPE eventType,
                                       boolean isSetBlockingToSocket, Throwable throwable) {
        super(processEventExecutor, servletInputStreamImpl, eventType, isSetBlockingToSocket, throwable);
        this.httpUpgradeHandler = httpUpgradeHandler;
    }

    /**
     * Destroys the upgrade handler; any Throwable is ignored so termination always completes.
     */
    @Override
    public void terminate() {
        try {
            httpUpgradeHandler.destroy();
        } catch (Throwable ignored) {
        }
    }

}
