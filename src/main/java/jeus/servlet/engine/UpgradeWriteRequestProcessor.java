/*
 * Handles nonblocking write events for an upgraded HTTP connection. All write handling is
 * inherited from NonblockingWriteEventProcessor; the HttpUpgradeHandler is kept only so that
 * terminate can destroy it.
 */
package jeus.servlet.engine;

import java.util.concurrent.Executor;

import javax.servlet.http.HttpUpgradeHandler;

import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.engine.io.WriteListenerWrapper;

public class UpgradeWriteRequestProcessor extends NonblockingWriteEventProcessor {
    private final HttpUpgradeHandler httpUpgradeHandler;

    public UpgradeWriteRequestProcessor(WebServerOutputStream webServerOutputStream, Executor executor, HttpUpgradeHandler httpUpgradeHandler,
                                        WriteListenerWrapper writeListenerWrapper, NIO_EVENT_TYPE requestEventType,
                                        boolean isAsyncSelfDispatch, Throwable throwable) {
        super(webServerOutputStream, executor, writeListenerWrapper, requestEventType, isAsyncSelfDispatch, throwable);
        this.httpUpgradeHandler = httpUpgradeHandler;
    }

    @Override
    public void terminate() {
        // Any Throwable from destroy is swallowed, so terminate never passes a failure from the
        // upgrade handler on to its caller.
        try {
            httpUpgradeHandler.destroy();
        } catch (Throwable ignored) {
            // ignored
        }
    }
}
