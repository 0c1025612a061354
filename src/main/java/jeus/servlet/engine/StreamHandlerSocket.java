/*
 * Declares what the engine needs from a socket wrapper: its main StreamHandler, handler-exchange
 * and initialization flags, and an availability check.
 */
package jeus.servlet.engine;

import java.io.IOException;

import jeus.io.handler.StreamHandler;

public interface StreamHandlerSocket {
    StreamHandler getMainStreamHandler();

    void deregisterBlockingModeEmulationStreamHandler();

    boolean isAvailable() throws IOException;

    void setNeedStreamHandlerExchange(boolean needStreamHandlerExchange);

    boolean isNeedStreamHandlerExchange();

    void setInitialized();
}
